/*
 * Static helpers that route sound-settings actions through one shared prompt. These actions reset
 * volumes, load, update, duplicate or delete presets, and delete regions. Each public action hands
 * its change to confirm as a Runnable, so nothing is changed until the user answers Yes. Preset
 * and region changes call save on their config singleton right after the change, so it is
 * persisted at once. loadPreset skips the prompt when the live volumes already match a saved
 * preset, and duplicatePreset never prompts.
 */
package dev.altevo.skyme.features.sounds.gui;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.config.PresetConfig;
import dev.altevo.skyme.features.sounds.config.PresetData;
import dev.altevo.skyme.features.sounds.config.RegionConfig;
import dev.altevo.skyme.features.sounds.config.VolumeConfig;
import dev.altevo.skyme.features.sounds.region.RegionData;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Builds the confirm prompts for sound settings actions and applies their
 * results. Each remembers the source screen and returns to it.
 */
public final class SoundScreens {
    private SoundScreens() {

    }

    /**
     * Defers VolumeConfig.resetAll until the user confirms, looking up the singleton only inside
     * the callback.
     */
    public static void confirmResetAll(Screen source) {
        confirm(source, Translations.translatableOf("resetAll.confirm.title"),
                Translations.translatableOf("resetAll.confirm.text"),
                () -> VolumeConfig.getInstance().resetAll());
    }

    /**
     * Same pattern as confirmResetAll, but the confirmed action is SkyMeSounds.resetAll.
     */
    public static void confirmResetSkyMe(Screen source) {
        confirm(source, Translations.translatableOf("skyme.resetAll.confirm.title"),
                Translations.translatableOf("skyme.resetAll.confirm.text"),
                SkyMeSounds::resetAll);
    }

    /** Applies a preset, asking first when the current settings match no saved preset. */
    public static void loadPreset(Screen source, PresetData preset) {
        VolumeConfig volumes = VolumeConfig.getInstance();
        // True when no saved preset matches the live volumes; with an empty preset list noneMatch
        // returns true, so the prompt always appears.
        boolean untrackedChanges = PresetConfig.getInstance().getPresets().stream()
                .noneMatch(volumes::matches);

        // The current settings are already stored as a preset, so the new one is applied at once
        // and the source screen is restored without a prompt.
        if (!untrackedChanges) {
            volumes.applyPreset(preset);
            Minecraft.getInstance().gui.setScreen(source);
            return;
        }

        // The preset name is passed as a translation argument, so the message text can place it.
        confirm(source, Translations.translatableOf("preset.load.confirm.title"),
                Component.translatable(Translations.getTranslationKey("preset.load.confirm.text"),
                        preset.getName()),
                () -> volumes.applyPreset(preset));
    }

    /** Overwrites the preset's contents with the live settings, naming unchanged. */
    public static void updatePreset(Screen source, PresetData preset) {
        confirm(source, Translations.translatableOf("preset.update.confirm.title"),
                Component.translatable(Translations.getTranslationKey("preset.update.confirm.text"),
                        preset.getName()),
                () -> {
                    // The snapshot is taken inside the callback, so it holds the volumes at the
                    // moment of confirmation rather than when the prompt opened.
                    preset.setContents(VolumeConfig.getInstance().snapshot(preset.getName()));
                    PresetConfig.getInstance().save();
                });
    }

    /** Duplicates the preset under its copy name, appending a counter while the name is taken. */
    public static PresetData duplicatePreset(PresetData preset) {
        PresetConfig configData = PresetConfig.getInstance();
        String base = Component.translatable(Translations.getTranslationKey("preset.copyName"),
                preset.getName()).getString();
        String name = base;
        // The counter starts at 2: if base "A" and "A 2" are both taken, the loop yields "A 3".
        int n = 2;
        while (nameTaken(name)) {
            name = base + " " + n;
            n++;
        }

        PresetData duplicate = preset.copy(name);
        // Both the original and the copy go to insertPreset; the result is saved and returned with
        // no prompt.
        configData.insertPreset(preset, duplicate);
        configData.save();
        return duplicate;
    }

    /**
     * Exact, case-sensitive comparison against every saved preset name.
     */
    private static boolean nameTaken(String name) {
        return PresetConfig.getInstance().getPresets().stream()
                .anyMatch(preset -> preset.getName().equals(name));
    }

    public static void deletePreset(Screen source, PresetData preset) {
        confirm(source, Translations.translatableOf("preset.delete.confirm.title"),
                Component.literal("\"" + preset.getName() + "\""),
                () -> {
                    PresetConfig.getInstance().removePreset(preset);
                    PresetConfig.getInstance().save();
                });
    }

    public static void deleteRegion(Screen source, RegionData region) {
        confirm(source, Translations.translatableOf("region.delete.confirm.title"),
                Component.literal("\"" + region.getName() + "\""),
                () -> {
                    RegionConfig.getInstance().removeRegion(region);
                    RegionConfig.getInstance().save();
                });
    }

    private static void confirm(Screen source, Component title, Component message,
                                Runnable onConfirm) {
        Minecraft client = Minecraft.getInstance();
        // ConfirmScreen passes true for Yes; on either answer the source screen is restored, so
        // cancelling leaves all settings untouched.
        client.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                onConfirm.run();
            }
            client.gui.setScreen(source);
        }, title, message));
    }
}
