package dev.altevo.skyme.features.misc.hudqol;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.mixin.misc.hudqol.HudQolMusicManagerAccessor;
import dev.altevo.skyme.mixin.misc.hudqol.HudQolSoundEngineAccessor;
import dev.altevo.skyme.mixin.misc.hudqol.HudQolSoundManagerAccessor;

import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/**
 * Client QOL toggles:
 *
 * <ul>
 *   <li>reduces master volume while the Minecraft window is unfocused;
 *   <li>a blank stand-in for the reconfiguration screen that still ticks the connection;
 *   <li>keybindings (unbound by default) that skip the current music track and toggle music pause.
 * </ul>
 *
 * {@link #onSoundsResumed} re-pauses any music channels that were recreated while music is paused.
 */
public final class Annoyances {
    private static KeyMapping skipMusicKey;
    private static KeyMapping toggleMusicKey;
    /**
     * Set only by the toggle key and cleared by a skip. While it is true, tick() keeps holding the
     * next-song delay.
     */
    private static boolean musicPaused = false;
    /**
     * Last focus state seen by tick(). It is volatile so that whichever thread calls
     * volumeFactor() sees the latest write. It starts true, so an unfocused start is picked up on
     * the first tick.
     */
    private static volatile boolean windowActive = true;

    private Annoyances() {}

    static void init() {
        // Both keys use InputConstants.UNKNOWN, so they stay unbound until the player assigns
        // them.
        skipMusicKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.skipMusic",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                SkyMe.KEYBINDING_CATEGORY));
        toggleMusicKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.toggleMusic",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                SkyMe.KEYBINDING_CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(Annoyances::tick);
    }

    public static HudQolConfig.Annoyances config() {
        return SkyMeConfigManager.get().misc.hudQol.annoyances;
    }

    private static void tick(Minecraft minecraft) {
        boolean active = minecraft.isWindowActive();
        // The category volume is refreshed only on a focus change, not every tick.
        if (active != windowActive) {
            windowActive = active;
            if (config().unfocusedVolumeReducer) {
                // Re-apply the category volume so the unfocused cut takes effect now and the
                // restore lifts it on focus.
                minecraft.getSoundManager().refreshCategoryVolume(SoundSource.MASTER);
            }
        }

        while (skipMusicKey.consumeClick()) skipMusic(minecraft);
        while (toggleMusicKey.consumeClick()) toggleMusic(minecraft);

        // Hold the next-song delay while paused so no new track starts
        if (musicPaused) {
            HudQolMusicManagerAccessor accessor = (HudQolMusicManagerAccessor) minecraft.getMusicManager();
            // This adds one per tick to offset the countdown. The delay stays where it was when
            // paused instead of being reset, so resuming carries on from the same point.
            accessor.skyme$setNextSongDelay(accessor.skyme$getNextSongDelay() + 1);
        }
    }

    /** Volume multiplier applied to every sound by the unfocused-volume-reducer setting. */
    public static float volumeFactor() {
        return volumeFactor(windowActive);
    }

    static float volumeFactor(boolean windowFocused) {
        HudQolConfig.Annoyances config = config();
        if (config.unfocusedVolumeReducer && !windowFocused) {
            // The setting is a percentage, so 20 gives 0.2. Values above 100 clamp to 1 and
            // negatives clamp to 0.
            return Math.clamp(config.unfocusedVolume / 100f, 0f, 1f);
        }
        return 1f;
    }

    /** Test hook: the volume multiplier for an explicit focus state. */
    public static float volumeFactorForTesting(boolean windowFocused) {
        return volumeFactor(windowFocused);
    }

    /** The blank stand-in for the vanilla reconfiguration screen. */
    public static Screen blankReconfigScreen(Connection connection) {
        return new BlankReconfigScreen(connection);
    }

    /**
     * Keeps ticking the connection while it is open and handles its disconnection once it closes.
     */
    public static final class BlankReconfigScreen extends Screen {
        private final Connection connection;

        BlankReconfigScreen(Connection connection) {
            super(Component.empty());
            this.connection = connection;
        }

        @Override
        public void tick() {
            if (this.connection.isConnected()) {
                this.connection.tick();
            } else {
                // This runs on every tick while the connection is closed and this screen is still
                // open.
                this.connection.handleDisconnection();
            }
        }

        @Override
        public boolean shouldCloseOnEsc() {
            // Esc cannot dismiss it, so the screen stays until it is replaced.
            return false;
        }
    }

    private static void skipMusic(Minecraft minecraft) {
        if (minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.translatable("skyme.misc.hudQol.music.skipped"));
        }
        // The situational track starts straight away. When there is none, no new track is started
        // here.
        minecraft.getMusicManager().stopPlaying();
        if (minecraft.getSituationalMusic() != null) {
            minecraft.getMusicManager().startPlaying(minecraft.getSituationalMusic());
        }
        // Skipping also ends the pause, so the delay hold stops and the new track plays unpaused.
        musicPaused = false;
    }

    private static void toggleMusic(Minecraft minecraft) {
        // The flag is flipped first so the channel state and the overlay message both follow the
        // new value.
        musicPaused = !musicPaused;
        pauseMusicChannels(minecraft, musicPaused);
        if (minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.translatable(
                    musicPaused ? "skyme.misc.hudQol.music.paused" : "skyme.misc.hudQol.music.resumed"));
        }
    }

    private static void pauseMusicChannels(Minecraft minecraft, boolean paused) {
        HudQolSoundEngineAccessor engine = (HudQolSoundEngineAccessor)
                ((HudQolSoundManagerAccessor) minecraft.getSoundManager()).skyme$getSoundEngine();
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry
                : engine.skyme$getInstanceToChannel().entrySet()) {
            // Only MUSIC channels are affected; all other sound sources keep playing.
            if (entry.getKey().getSource() == SoundSource.MUSIC) {
                entry.getValue().execute(paused ? Channel::pause : Channel::unpause);
            }
        }
    }

    /** Re-applies pause to any music channels recreated after the sounds were resumed. */
    public static void onSoundsResumed() {
        // This does nothing unless music is paused, so a resume never pauses music the player did
        // not pause.
        if (musicPaused) {
            pauseMusicChannels(Minecraft.getInstance(), true);
        }
    }

    /** Test hook: the music-pause state. */
    public static boolean musicPausedForTesting() {
        return musicPaused;
    }

    /** Test hook: flips the music-pause state exactly like the toggle keybinding. */
    public static void toggleMusicForTesting() {
        toggleMusic(Minecraft.getInstance());
    }
}
