/*
 * Builds the YACL settings category for the dungeon map features, with five groups: map,
 * teammates, secrets display, death counter and crypt counter. create binds each option to a field
 * of DungeonMapConfig through the bool and color helpers, which share one translation key prefix
 * and tooltip suffix. Two SkyMeConfig instances take part. One supplies the value copied into each
 * option when it is built. The other is read and written lazily each time an option's getter or
 * setter runs.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class DungeonMapCategory {
    /**
     * Prefix for every translation key: the option key "map.zoom" becomes
     * "skyme.dungeonmap.map.zoom", and its tooltip key adds ".@Tooltip" after that.
     */
    private static final String KEY = "skyme.dungeonmap.";

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private DungeonMapCategory() {}

    /**
     * The first binding argument of each option, which YACL uses as the reset value, is copied
     * from config while this runs. Later changes to config do not reach options that were already
     * built, so the category must be built again to pick them up.
     */
    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig defaultValues) {
        DungeonMapConfig values = config.dungeonMap;
        // Reading defaultValues.dungeonMap through a supplier delays the lookup until a getter or
        // setter runs. They act on whatever object that field holds at that moment, not the one
        // present when the category was built.
        Supplier<DungeonMapConfig> defaults = () -> defaultValues.dungeonMap;
        // Groups appear in the order they are added. The volume option in the secrets display
        // group comes ready-made from SkyMeSoundOptions for the ROOM_CLEARED sound and is not
        // bound through this config. The zoom slider limits edits to 0.5–5.0 in 0.1 steps, and the
        // 1.1 default falls on that grid (0.5 + 6 × 0.1).
        return ConfigCategory.createBuilder()
                .name(Component.translatable(KEY + "category"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "map"))
                        .option(bool("map.enabled", values.map.enabled, () -> defaults.get().map.enabled, value -> defaults.get().map.enabled = value))
                        .option(bool("map.rotateMap", values.map.rotateMap, () -> defaults.get().map.rotateMap, value -> defaults.get().map.rotateMap = value))
                        .option(bool("map.centerRotationOnPlayer", values.map.centerRotationOnPlayer, () -> defaults.get().map.centerRotationOnPlayer, value -> defaults.get().map.centerRotationOnPlayer = value))
                        .option(bool("map.showPlayerHeads", values.map.showPlayerHeads, () -> defaults.get().map.showPlayerHeads, value -> defaults.get().map.showPlayerHeads = value))
                        .option(bool("map.changeZoomWithKeyboard", values.map.changeZoomWithKeyboard, () -> defaults.get().map.changeZoomWithKeyboard, value -> defaults.get().map.changeZoomWithKeyboard = value))
                        .option(Option.<Float>createBuilder()
                                .name(Component.translatable(KEY + "map.zoom"))
                                .description(OptionDescription.of(Component.translatable(KEY + "map.zoom.@Tooltip")))
                                .binding(values.map.zoom, () -> defaults.get().map.zoom, value -> defaults.get().map.zoom = value)
                                .controller(option -> FloatSliderControllerBuilder.create(option).range(0.5f, 5.0f).step(0.1f))
                                .build())
                        .option(color("map.color", values.map.color, () -> defaults.get().map.color, value -> defaults.get().map.color = value))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "teammates"))
                        .option(bool("map.showCriticalTeammates", values.map.showCriticalTeammates, () -> defaults.get().map.showCriticalTeammates, value -> defaults.get().map.showCriticalTeammates = value))
                        .option(bool("teammateNameOverlay.enabled", values.teammateNameOverlay.enabled, () -> defaults.get().teammateNameOverlay.enabled, value -> defaults.get().teammateNameOverlay.enabled = value))
                        .option(color("teammateNameOverlay.healerColor", values.teammateNameOverlay.healerColor, () -> defaults.get().teammateNameOverlay.healerColor, value -> defaults.get().teammateNameOverlay.healerColor = value))
                        .option(color("teammateNameOverlay.mageColor", values.teammateNameOverlay.mageColor, () -> defaults.get().teammateNameOverlay.mageColor, value -> defaults.get().teammateNameOverlay.mageColor = value))
                        .option(color("teammateNameOverlay.berserkColor", values.teammateNameOverlay.berserkColor, () -> defaults.get().teammateNameOverlay.berserkColor, value -> defaults.get().teammateNameOverlay.berserkColor = value))
                        .option(color("teammateNameOverlay.archerColor", values.teammateNameOverlay.archerColor, () -> defaults.get().teammateNameOverlay.archerColor, value -> defaults.get().teammateNameOverlay.archerColor = value))
                        .option(color("teammateNameOverlay.tankColor", values.teammateNameOverlay.tankColor, () -> defaults.get().teammateNameOverlay.tankColor, value -> defaults.get().teammateNameOverlay.tankColor = value))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "secretsDisplay"))
                        .option(bool("secretsDisplay.enabled", values.secretsDisplay.enabled, () -> defaults.get().secretsDisplay.enabled, value -> defaults.get().secretsDisplay.enabled = value))
                        .option(color("secretsDisplay.color", values.secretsDisplay.color, () -> defaults.get().secretsDisplay.color, value -> defaults.get().secretsDisplay.color = value))
                        .option(bool("secretsDisplay.roomClearedAlert", values.secretsDisplay.roomClearedAlert, () -> defaults.get().secretsDisplay.roomClearedAlert, value -> defaults.get().secretsDisplay.roomClearedAlert = value))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.ROOM_CLEARED))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "deathCounter"))
                        .option(bool("deathCounter.enabled", values.deathCounter.enabled, () -> defaults.get().deathCounter.enabled, value -> defaults.get().deathCounter.enabled = value))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "cryptCounter"))
                        .option(bool("cryptCounter.enabled", values.cryptCounter.enabled, () -> defaults.get().cryptCounter.enabled, value -> defaults.get().cryptCounter.enabled = value))
                        .build())
                .build();
    }

    /**
     * Builds a toggle whose name and tooltip both come from KEY + key; the value, default supplier
     * and setter are passed unchanged to the binding. coloured(true) shows the on/off label in
     * colour.
     */
    private static Option<Boolean> bool(String key, boolean value, Supplier<Boolean> defaultValue, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(value, defaultValue, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Colours are stored as ints but edited as java.awt.Color. new Color(value, true) reads the
     * int's top byte as alpha, both for the initial value and, on each call, for the default.
     * Saving ORs in 0xFF000000 to force full opacity: a picked 0x336699 is stored as 0xFF336699,
     * which is -13408615 as a signed int. allowAlpha(false) hides the alpha channel in the picker,
     * in line with that forced value.
     */
    private static Option<Color> color(String key, int value, Supplier<Integer> defaultValue, Consumer<Integer> setter) {
        return Option.<Color>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(new Color(value, true), () -> new Color(defaultValue.get(), true), color -> setter.accept(color.getRGB() | 0xFF000000))
                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(false))
                .build();
    }
}
