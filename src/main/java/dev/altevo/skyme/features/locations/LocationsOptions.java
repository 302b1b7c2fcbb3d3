/*
 * Builds the YACL option groups for the location helpers, one group each for the Barn, Rift, End,
 * Crimson Isle and Spider's Den, in that display order. Every option takes its reset value from
 * the snapshot passed as cfg, while its getter and setter go through the cur supplier on each
 * access. This means edits land in whatever config object cur returns at that moment. The shared
 * group and bool helpers derive the name and tooltip translation keys from one key string.
 */
package dev.altevo.skyme.features.locations;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.altevo.skyme.features.helpers.world.waypoint.Waypoint;
import dev.altevo.skyme.features.locations.end.EndProfileStats;
import dev.altevo.skyme.features.locations.end.TheEnd;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Builds the YACL groups for the Barn, Rift, End, Crimson Isle and Spider's Den helper settings. */
public final class LocationsOptions {
    /**
     * Prefix for every translation key; the trailing dot joins it to the passed key, so
     * "barn.solveHungryHiker" becomes "skyme.locations.barn.solveHungryHiker", and its tooltip key
     * gets ".@Tooltip" appended.
     */
    static final String KEY = "skyme.locations.";

    private LocationsOptions() {
    }

    /**
     * cfg is read once, when the groups are built, to supply the values reset restores. The
     * lambdas call cur.get() every time rather than capturing cfg, so they stay bound to the
     * current config even if that object is replaced. Returns a new list in the order the groups
     * are added.
     */
    public static List<OptionGroup> groups(LocationsConfig cfg, Supplier<LocationsConfig> cur) {
        List<OptionGroup> groups = new ArrayList<>();

        groups.add(group("barn")
                .option(bool("barn.enableGlowingMushroomHelper", cfg.barn.enableGlowingMushroomHelper, () -> cur.get().barn.enableGlowingMushroomHelper, v -> cur.get().barn.enableGlowingMushroomHelper = v))
                .option(bool("barn.solveHungryHiker", cfg.barn.solveHungryHiker, () -> cur.get().barn.solveHungryHiker, v -> cur.get().barn.solveHungryHiker = v))
                .option(bool("barn.solveTreasureHunter", cfg.barn.solveTreasureHunter, () -> cur.get().barn.solveTreasureHunter, v -> cur.get().barn.solveTreasureHunter = v))
                .option(bool("barn.callTrevor", cfg.barn.enableCallTrevorMessage, () -> cur.get().barn.enableCallTrevorMessage, v -> cur.get().barn.enableCallTrevorMessage = v))
                .option(bool("barn.enablePeltAnimalHighlighter", cfg.barn.enablePeltAnimalHighlighter, () -> cur.get().barn.enablePeltAnimalHighlighter, v -> cur.get().barn.enablePeltAnimalHighlighter = v))
                .build());

        groups.add(group("rift")
                .option(bool("rift.mirrorverseWaypoints", cfg.rift.mirrorverseWaypoints, () -> cur.get().rift.mirrorverseWaypoints, v -> cur.get().rift.mirrorverseWaypoints = v))
                .option(bool("rift.blobbercystGlow", cfg.rift.blobbercystGlow, () -> cur.get().rift.blobbercystGlow, v -> cur.get().rift.blobbercystGlow = v))
                .option(bool("rift.enigmaSoulWaypoints", cfg.rift.enigmaSoulWaypoints, () -> cur.get().rift.enigmaSoulWaypoints, v -> cur.get().rift.enigmaSoulWaypoints = v))
                .option(bool("rift.highlightFoundEnigmaSouls", cfg.rift.highlightFoundEnigmaSouls, () -> cur.get().rift.highlightFoundEnigmaSouls, v -> cur.get().rift.highlightFoundEnigmaSouls = v))
                .build());

        // The ender node waypoint style is built inline because bool only handles booleans;
        // EnumControllerBuilder offers every Waypoint.Type constant. The reset button does not
        // touch config. Each press stores the value EndProfileStats gets from
        // TheEnd.EndStats.EMPTY.get().
        groups.add(group("end")
                .option(bool("end.enableEnderNodeHelper", cfg.end.enableEnderNodeHelper, () -> cur.get().end.enableEnderNodeHelper, v -> cur.get().end.enableEnderNodeHelper = v))
                .option(Option.<Waypoint.Type>createBuilder()
                        .name(Component.translatable(KEY + "end.enderNodeWaypointType"))
                        .description(OptionDescription.of(Component.translatable(KEY + "end.enderNodeWaypointType.@Tooltip")))
                        .binding(cfg.end.enderNodeWaypointType,
                                () -> cur.get().end.enderNodeWaypointType,
                                v -> cur.get().end.enderNodeWaypointType = v)
                        .controller(o -> EnumControllerBuilder.create(o).enumClass(Waypoint.Type.class))
                        .build())
                .option(bool("end.waypoint", cfg.end.waypoint, () -> cur.get().end.waypoint, v -> cur.get().end.waypoint = v))
                .option(bool("end.muteEndermanSounds", cfg.end.muteEndermanSounds, () -> cur.get().end.muteEndermanSounds, v -> cur.get().end.muteEndermanSounds = v))
                .option(ButtonOption.createBuilder()
                        .name(Component.translatable(KEY + "end.resetStats"))
                        .description(OptionDescription.of(Component.translatable(KEY + "end.resetStats.@Tooltip")))
                        .text(Component.translatable(KEY + "end.resetStats.button"))
                        .action(screen -> EndProfileStats.put(TheEnd.EndStats.EMPTY.get()))
                        .build())
                .build());

        groups.add(group("crimsonIsle")
                .option(bool("crimsonIsle.map", cfg.crimsonIsle.map, () -> cur.get().crimsonIsle.map, v -> cur.get().crimsonIsle.map = v))
                .option(bool("crimsonIsle.showMarkers", cfg.crimsonIsle.showMarkers, () -> cur.get().crimsonIsle.showMarkers, v -> cur.get().crimsonIsle.showMarkers = v))
                .build());

        // Keys here carry the nested "relics." segment so they mirror the spidersDen.relics field
        // path.
        groups.add(group("spidersDen")
                .option(bool("spidersDen.relics.enableRelicsHelper", cfg.spidersDen.relics.enableRelicsHelper, () -> cur.get().spidersDen.relics.enableRelicsHelper, v -> cur.get().spidersDen.relics.enableRelicsHelper = v))
                .option(bool("spidersDen.relics.highlightFoundRelics", cfg.spidersDen.relics.highlightFoundRelics, () -> cur.get().spidersDen.relics.highlightFoundRelics, v -> cur.get().spidersDen.relics.highlightFoundRelics = v))
            .build());

        return groups;
    }

    /**
     * Returns the builder unbuilt so each caller can chain its options and then call build itself.
     */
    static OptionGroup.Builder group(String name) {
        return OptionGroup.createBuilder()
                .name(Component.translatable(KEY + name))
                .description(OptionDescription.of(Component.translatable(KEY + name + ".@Tooltip")));
    }

    /**
     * def is the value reset restores, get and set bind the live field, and coloured(true) tells
     * the boolean controller to draw its on/off text in colour.
     */
    static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(def, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }

}
