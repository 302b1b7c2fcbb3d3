/*
 * Builds the Rift village settings screen as seven collapsed option groups. Each option takes its
 * default from the `config` argument, but reads and writes through `config2.get()` at the moment
 * the screen asks. The private helpers `bool`, `slider` and `color` build every option except the
 * display-mode enum. They all derive the label key as PREFIX plus the key and the tooltip key as
 * that plus ".@Tooltip". Changes to Gunther's race look-ahead, rainbow flag and monochrome colour
 * also call RiftGunthersRace.updateConfig after the field is written.
 */
package dev.altevo.skyme.features.rift.village;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class RiftVillageOptions {
    /**
     * Every translation key starts with this. For example, "hacking.solver" becomes
     * "skyme.rift.village.hacking.solver" for the name and
     * "skyme.rift.village.hacking.solver.@Tooltip" for the description.
     */
    private static final String PREFIX = "skyme.rift.village.";

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private RiftVillageOptions() {
    }

    /**
     * `config` is read once, while the options are built, and only supplies the default value for
     * each binding. Every getter and setter instead calls `config2.get()` each time, so options
     * follow whichever config instance that supplier returns when the screen loads or saves
     * values, not necessarily `config`. The enum option's value labels are built from the constant
     * name, such as PREFIX + "verminTracker.defaultDisplayMode." + v.name(), so renaming a
     * DefaultDisplayMode constant needs a matching translation key.
     */
    public static List<OptionGroup> groups(RiftVillageConfig config, Supplier<RiftVillageConfig> config2) {
        // Each group's name key is PREFIX plus the group id, and every group starts collapsed. The
        // numeric sliders are bounded inclusively: afkTimeout runs from 0 to 600 and
        // gunthersRace.lookAhead from 1 to 30.
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable(PREFIX + "hacking"))
                        .collapsed(true)
                        .option(bool("hacking.solver", config.hacking.solver, () -> config2.get().hacking.solver, v -> config2.get().hacking.solver = v))
                        .option(bool("hacking.color", config.hacking.color, () -> config2.get().hacking.color, v -> config2.get().hacking.color = v))
                        .option(bool("hacking.waypoints", config.hacking.waypoints, () -> config2.get().hacking.waypoints, v -> config2.get().hacking.waypoints = v))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(PREFIX + "verminTracker"))
                        .collapsed(true)
                        .option(bool("verminTracker.enabled", config.verminTracker.enabled, () -> config2.get().verminTracker.enabled, v -> config2.get().verminTracker.enabled = v))
                        .option(bool("verminTracker.showOutsideWestVillage", config.verminTracker.showOutsideWestVillage, () -> config2.get().verminTracker.showOutsideWestVillage, v -> config2.get().verminTracker.showOutsideWestVillage = v))
                        .option(bool("verminTracker.showWithoutVacuum", config.verminTracker.showWithoutVacuum, () -> config2.get().verminTracker.showWithoutVacuum, v -> config2.get().verminTracker.showWithoutVacuum = v))
                        .option(bool("verminTracker.hideChat", config.verminTracker.hideChat, () -> config2.get().verminTracker.hideChat, v -> config2.get().verminTracker.hideChat = v))
                        .option(Option.<RiftVillageConfig.DefaultDisplayMode>createBuilder()
                                .name(Component.translatable(PREFIX + "verminTracker.defaultDisplayMode"))
                                .description(OptionDescription.of(Component.translatable(PREFIX + "verminTracker.defaultDisplayMode.@Tooltip")))
                                .binding(config.verminTracker.defaultDisplayMode, () -> config2.get().verminTracker.defaultDisplayMode, v -> config2.get().verminTracker.defaultDisplayMode = v)
                                .controller(o -> EnumControllerBuilder.create(o)
                                        .enumClass(RiftVillageConfig.DefaultDisplayMode.class)
                                        .formatValue(v -> Component.translatable(PREFIX + "verminTracker.defaultDisplayMode." + v.name())))
                                .build())
                        .option(bool("verminTracker.showUptime", config.verminTracker.showUptime, () -> config2.get().verminTracker.showUptime, v -> config2.get().verminTracker.showUptime = v))
                        .option(bool("verminTracker.onlyShowSession", config.verminTracker.onlyShowSession, () -> config2.get().verminTracker.onlyShowSession, v -> config2.get().verminTracker.onlyShowSession = v))
                        .option(slider("verminTracker.afkTimeout", config.verminTracker.afkTimeout, () -> config2.get().verminTracker.afkTimeout, v -> config2.get().verminTracker.afkTimeout = v, 0, 600))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(PREFIX + "verminHighlight"))
                        .collapsed(true)
                        .option(bool("verminHighlight.enabled", config.verminHighlight.enabled, () -> config2.get().verminHighlight.enabled, v -> config2.get().verminHighlight.enabled = v))
                        .option(color("verminHighlight.color", config.verminHighlight.color, () -> config2.get().verminHighlight.color, v -> config2.get().verminHighlight.color = v))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(PREFIX + "gunthersRace"))
                        .collapsed(true)
                        .option(bool("gunthersRace.enabled", config.gunthersRace.enabled, () -> config2.get().gunthersRace.enabled, v -> config2.get().gunthersRace.enabled = v))
                        .option(slider("gunthersRace.lookAhead", config.gunthersRace.lookAhead, () -> config2.get().gunthersRace.lookAhead, v -> {
                            // The field is assigned before the refresh call, so RiftGunthersRace
                            // reads the new look-ahead value rather than the old one.
                            config2.get().gunthersRace.lookAhead = v;
                            // Only lookAhead, rainbowColor and monochromeColor trigger this
                            // refresh; toggling gunthersRace.enabled or hidePlayers just stores
                            // the value.
                            RiftGunthersRace.updateConfig();
                        }, 1, 30))
                        .option(bool("gunthersRace.rainbowColor", config.gunthersRace.rainbowColor, () -> config2.get().gunthersRace.rainbowColor, v -> {
                            // Same order as for lookAhead: store first, then refresh.
                            config2.get().gunthersRace.rainbowColor = v;
                            RiftGunthersRace.updateConfig();
                        }))
                        .option(color("gunthersRace.monochromeColor", config.gunthersRace.monochromeColor, () -> config2.get().gunthersRace.monochromeColor, v -> {
                            // The setter receives the packed ARGB int produced by the `color`
                            // helper, then refreshes the race display.
                            config2.get().gunthersRace.monochromeColor = v;
                            RiftGunthersRace.updateConfig();
                        }))
                        .option(bool("gunthersRace.hidePlayers", config.gunthersRace.hidePlayers, () -> config2.get().gunthersRace.hidePlayers, v -> config2.get().gunthersRace.hidePlayers = v))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(PREFIX + "dreadfarm"))
                        .collapsed(true)
                        .option(bool("agaricusCap", config.agaricusCap, () -> config2.get().agaricusCap, v -> config2.get().agaricusCap = v))
                        .option(bool("voltCrux.voltWarning", config.voltCrux.voltWarning, () -> config2.get().voltCrux.voltWarning, v -> config2.get().voltCrux.voltWarning = v))
                        .option(bool("voltCrux.voltRange", config.voltCrux.voltRange, () -> config2.get().voltCrux.voltRange, v -> config2.get().voltCrux.voltRange = v))
                        .option(color("voltCrux.voltColor", config.voltCrux.voltColor, () -> config2.get().voltCrux.voltColor, v -> config2.get().voltCrux.voltColor = v))
                        .option(bool("voltCrux.voltMoodMeter", config.voltCrux.voltMoodMeter, () -> config2.get().voltCrux.voltMoodMeter, v -> config2.get().voltCrux.voltMoodMeter = v))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(PREFIX + "wiltedBerberis"))
                        .collapsed(true)
                        .option(bool("wiltedBerberis.enabled", config.wiltedBerberis.enabled, () -> config2.get().wiltedBerberis.enabled, v -> config2.get().wiltedBerberis.enabled = v))
                        .option(bool("wiltedBerberis.onlyOnFarmland", config.wiltedBerberis.onlyOnFarmland, () -> config2.get().wiltedBerberis.onlyOnFarmland, v -> config2.get().wiltedBerberis.onlyOnFarmland = v))
                        .option(bool("wiltedBerberis.hideParticles", config.wiltedBerberis.hideParticles, () -> config2.get().wiltedBerberis.hideParticles, v -> config2.get().wiltedBerberis.hideParticles = v))
                        .option(bool("wiltedBerberis.muteOthersSounds", config.wiltedBerberis.muteOthersSounds, () -> config2.get().wiltedBerberis.muteOthersSounds, v -> config2.get().wiltedBerberis.muteOthersSounds = v))
                        .option(bool("wiltedBerberis.respawnSequence", config.wiltedBerberis.respawnSequence, () -> config2.get().wiltedBerberis.respawnSequence, v -> config2.get().wiltedBerberis.respawnSequence = v))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(PREFIX + "woodenButtons"))
                        .collapsed(true)
                        .option(bool("woodenButtons.showButtonsHelper", config.woodenButtons.showButtonsHelper, () -> config2.get().woodenButtons.showButtonsHelper, v -> config2.get().woodenButtons.showButtonsHelper = v))
                        .option(bool("woodenButtons.showPathFinder", config.woodenButtons.showPathFinder, () -> config2.get().woodenButtons.showPathFinder, v -> config2.get().woodenButtons.showPathFinder = v))
                        .option(color("woodenButtons.color", config.woodenButtons.color, () -> config2.get().woodenButtons.color, v -> config2.get().woodenButtons.color = v))
                        .build()
        );
    }

    /**
     * Creates an on/off option with a coloured toggle. The key becomes both the name and the
     * tooltip key, so a new boolean setting needs both translations.
     */
    private static Option<Boolean> bool(String key, boolean initial, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(initial, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }

    /**
     * Adapts the primitive IntSupplier and IntConsumer to the boxed binding through method
     * references. The slider moves in steps of 1 between min and max inclusive, so lookAhead
     * offers exactly 30 positions.
     */
    private static Option<Integer> slider(String key, int initial, IntSupplier get, IntConsumer set, int min, int max) {
        return Option.<Integer>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(initial, get::getAsInt, set::accept)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(min, max)
                        .step(1))
                .build();
    }

    /**
     * The config stores colours as packed ints. `new Color(int, true)` reads the top byte as
     * alpha, and `getRGB()` packs the colour back as ARGB, so 0x80FF0000 round-trips as
     * half-transparent red. Passing false instead would force alpha to 255 on every read, undoing
     * what the alpha-enabled picker lets the user set.
     */
    private static Option<Color> color(String key, int initial, IntSupplier get, IntConsumer set) {
        return Option.<Color>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(new Color(initial, true), () -> new Color(get.getAsInt(), true), v -> set.accept(v.getRGB()))
                .controller(o -> ColorControllerBuilder.create(o).allowAlpha(true))
                .build();
    }
}
