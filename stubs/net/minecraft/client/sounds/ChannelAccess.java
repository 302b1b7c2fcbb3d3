// Stand-in for the game's audio channel pool (game not available here): hands out channel handles; no audio is played.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;
import org.jspecify.annotations.Nullable;

public class ChannelAccess {
    public ChannelHandle createHandle() {
        // Returns a handle at once, and it always has a channel, where the game's createHandle
        // takes a pool and gives a future that can end empty when no channel is free.
        return new ChannelHandle(new Channel());
    }

    /** One playing channel. */
    public class ChannelHandle {
        private @Nullable Channel channel;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Channel> task) {
            if (channel != null) task.accept(channel);
        }

        public boolean isStopped() {
            return channel == null;
        }

        public void release() {
            channel = null;
        }
    }
}
