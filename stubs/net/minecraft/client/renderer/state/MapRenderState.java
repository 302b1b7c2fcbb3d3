// Stand-in for the game's map render state (game not available here): the map's decorations.
package net.minecraft.client.renderer.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class MapRenderState {
    public final List<MapDecorationRenderState> decorations = new ArrayList<>();

    /** One marker on a map. */
    public static class MapDecorationRenderState {
        public byte x;
        public byte y;
        public byte rot;
        public boolean renderOnFrame;
        public @Nullable Component name;
    }
}
