/*
 * Sets up the sound manager only when active() is true. Setup imports the old config once, loads
 * the volume, preset and region settings, and registers a resource reload listener and a tick
 * handler. Each tick, updateRegion finds the first enabled region for the current server and
 * dimension that contains the player and names an existing preset; when that preset changes,
 * sounds already playing are updated. volume is called for each play, and factor picks a
 * multiplier in a fixed order: SkyMe's own sounds, previews, weather mute, region preset, then the
 * settings for the sound id.
 */
package dev.altevo.skyme.features.sounds;

import dev.altevo.skyme.features.clientvisuals.ClientWeather;
import dev.altevo.skyme.features.sounds.config.PresetConfig;
import dev.altevo.skyme.features.sounds.config.PresetData;
import dev.altevo.skyme.features.sounds.config.RegionConfig;
import dev.altevo.skyme.features.sounds.config.VolumeConfig;
import dev.altevo.skyme.features.sounds.region.RegionData;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sound manager: per-sound volume, mute and frequency, SkyMe's own sound volumes, presets, and
 * regions whose preset applies while the player is inside; muted weather sounds play silent. The
 * sound engine hands every play to {@link #volume}.
 */
public final class SoundControl {
    public static final Logger LOGGER = LoggerFactory.getLogger("SkyMe/Sounds");

    /** The preset of the region the player stands in, or null. */
    private static @Nullable PresetData regionPreset;

    private SoundControl() {
    }

    /** Off when the standalone Sound Controller mod is installed, which then does this work. */
    public static boolean active() {
        return !FabricLoader.getInstance().isModLoaded("soundcontroller");
    }

    static Path originalConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("skyme");
    }

    public static void init() {
        if (!active()) {
            return;
        }
        // Runs before the configuration instances below are first fetched.
        SoundImport.importOnce(originalConfigDir(), configDir());
        getConfig();
        PresetConfig.getInstance();
        getRegionConfig();
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloader(SoundReloadListener.ID, new SoundReloadListener());
        ClientTickEvents.END_CLIENT_TICK.register(client -> updateRegion(client));
    }

    public static VolumeConfig getConfig() {
        return VolumeConfig.getInstance();
    }

    public static RegionConfig getRegionConfig() {
        return RegionConfig.getInstance();
    }

    /** The server address in lower case, or "singleplayer". */
    public static String getCurrentServerKey() {
        Minecraft minecraft = Minecraft.getInstance();
        var server = minecraft.getCurrentServer();
        if (server == null || minecraft.hasSingleplayerServer()) {
            return "singleplayer";
        }
        // Lower-cased, so a region only matches if its stored server key is also lower case; the
        // comparison below is exact.
        return server.ip.toLowerCase(Locale.ROOT);
    }

    /** The current world's dimension id, or "" outside a world. */
    public static String getCurrentWorldKey() {
        var level = Minecraft.getInstance().level;
        // For example "minecraft:overworld" in the overworld.
        return level == null ? "" : level.dimension().identifier().toString();
    }

    private static void updateRegion(Minecraft client) {
        // Stays null when there is no player, so leaving a world clears the region preset.
        PresetData found = null;
        if (client.player != null) {
            String server = getCurrentServerKey();
            String world = getCurrentWorldKey();
            for (RegionData region : getRegionConfig().getRegions()) {
                if (region.isEnabled() && region.getServerKey().equals(server) && region.getWorldKey().equals(world)
                        && region.getGeometry().contains(client.player.getX(), client.player.getY(), client.player.getZ())) {
                    // The preset is found by name; a region whose preset name matches none is
                    // passed over and the search goes on.
                    found = PresetConfig.getInstance().getPresets().stream()
                            .filter(preset -> preset.getName().equals(region.getPreset())).findFirst().orElse(null);
                    if (found != null) break;
                }
            }
        }
        // Compared by reference, and playing sounds are updated only when the preset actually
        // changes, not on every tick.
        if (found != regionPreset) {
            regionPreset = found;
            Utils.updateExistingSounds();
        }
    }

    /**
     * The volume a starting sound plays at: SkyMe sounds by their own setting, other sounds by the
     * region preset or their own volume, mute and frequency. Records the play as heard.
     */
    public static float volume(SoundInstance instance, float volume, @Nullable WeighedSoundEvents weighed) {
        if (!active()) {
            // When inactive, the volume is passed through unchanged and nothing is recorded.
            return volume;
        }
        float result = volume * factor(instance);
        // The last argument is true when the play ends up silent (volume zero).
        RecentSounds.onPlay(instance, weighed, result <= 0F);
        return result;
    }

    private static float factor(SoundInstance instance) {
        // SkyMe's own sounds use only their own setting and skip the region and per-sound
        // settings.
        SkyMeSound skyMe = SkyMeSounds.onPlay(instance);
        if (skyMe != null) {
            return SkyMeSounds.factor(instance, skyMe);
        }
        Identifier id = instance.getIdentifier();
        // A preview uses only the configured volume and ignores mute and frequency, so a muted
        // sound can still be heard from its settings.
        if (instance instanceof VolumeData.PreviewSoundInstance) {
            VolumeData data = id == null ? null : getConfig().get(id);
            return data == null ? 1F : data.getVolume();
        }
        if (id == null) {
            return 1F;
        }
        // Weather muting wins over any region or per-sound volume.
        if (ClientWeather.muted(id)) {
            return 0F;
        }
        if (regionPreset != null) {
            // A sound muted in the preset is silent even if the preset gives it a volume; sounds
            // the preset does not list fall through to their own settings.
            if (regionPreset.getMuted().contains(id)) return 0F;
            Float preset = regionPreset.getSounds().get(id);
            if (preset != null) return preset;
        }
        VolumeData data = getConfig().get(id);
        if (data == null) {
            return 1F;
        }
        // Mute is checked first. nextInt(100) gives 0 to 99, so a frequency of 25 lets through
        // only the draws 0 to 24, about one play in four; 100 lets every play through and 0 none.
        if (data.isMuted() || ThreadLocalRandom.current().nextInt(100) >= data.getFrequency()) {
            return 0F;
        }
        return data.getVolume();
    }
}
