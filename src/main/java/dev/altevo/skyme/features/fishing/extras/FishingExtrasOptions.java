/*
 * Builds the YACL option groups for the fishing extras settings screen from a FishingExtrasConfig.
 * The config passed as c only supplies each option's default value. Every getter and setter
 * instead calls g, so edits land on whatever instance g returns at that moment. The private
 * helpers group, bool and enumOption derive each display name, tooltip and enum value label from
 * one translation key under a shared prefix, so every such key needs a matching language entry.
 * The returned list holds six groups in the order they are added: gear alerts, profit tracker and
 * its tracker group, sea creature tracker and its tracker group, then trophy display.
 */
package dev.altevo.skyme.features.fishing.extras;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.config.CombatCategory;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class FishingExtrasOptions {
    /**
     * Prefix for every key built here. For example, "gearAlerts" becomes the name key
     * "skyme.fishingExtras.gearAlerts" and the tooltip key
     * "skyme.fishingExtras.gearAlerts.@Tooltip".
     */
    private static final String KEY = "skyme.fishingExtras.";

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private FishingExtrasOptions() {
    }

    /**
     * Fields of c are read once, while the options are being built. g is only called later, inside
     * the lambdas, so if g returns null the getter or setter throws when it is used.
     */
    public static List<OptionGroup> groups(FishingExtrasConfig c, Supplier<FishingExtrasConfig> g) {
        List<OptionGroup> groups = new ArrayList<>();
        // Each alert toggle is followed directly by the volume option for the sound that alert
        // plays, so each volume setting sits next to its toggle.
        groups.add(group("gearAlerts")
            .option(bool("gearAlerts.nonFishingArmor", c.gearAlerts.nonFishingArmor, () -> g.get().gearAlerts.nonFishingArmor, v -> g.get().gearAlerts.nonFishingArmor = v))
            .option(SkyMeSoundOptions.volume(SkyMeSound.FISHING_ARMOR_ALERT))
            .option(bool("gearAlerts.baitSackDisabled", c.gearAlerts.baitSackDisabled, () -> g.get().gearAlerts.baitSackDisabled, v -> g.get().gearAlerts.baitSackDisabled = v))
            .option(SkyMeSoundOptions.volume(SkyMeSound.BAIT_SACK_DISABLED_ALERT))
            .option(bool("gearAlerts.sackDropsIntoInventory", c.gearAlerts.sackDropsIntoInventory, () -> g.get().gearAlerts.sackDropsIntoInventory, v -> g.get().gearAlerts.sackDropsIntoInventory = v))
            .option(SkyMeSoundOptions.volume(SkyMeSound.SACK_FULL_ALERT))
            .build());
        groups.add(group("profitTracker")
            .option(bool("profitTracker.enabled", c.profitTracker.enabled, () -> g.get().profitTracker.enabled, v -> g.get().profitTracker.enabled = v))
            .option(bool("profitTracker.showWhenPickup", c.profitTracker.showWhenPickup, () -> g.get().profitTracker.showWhenPickup, v -> g.get().profitTracker.showWhenPickup = v))
            .build());
        // This title key is passed directly rather than through group, so no tooltip key is
        // derived for it here. The group's options come from CombatCategory, bound to the tracker
        // object that g returns.
        groups.add(CombatCategory.trackerGroup(Component.translatable("skyme.fishingExtras.profitTracker.tracker"), c.profitTracker.tracker, () -> g.get().profitTracker.tracker));
        groups.add(group("seaCreatureTracker")
            .option(bool("seaCreatureTracker.enabled", c.seaCreatureTracker.enabled, () -> g.get().seaCreatureTracker.enabled, v -> g.get().seaCreatureTracker.enabled = v))
            .option(bool("seaCreatureTracker.showPercentage", c.seaCreatureTracker.showPercentage, () -> g.get().seaCreatureTracker.showPercentage, v -> g.get().seaCreatureTracker.showPercentage = v))
            .option(bool("seaCreatureTracker.doubleHookStats", c.seaCreatureTracker.doubleHookStats, () -> g.get().seaCreatureTracker.doubleHookStats, v -> g.get().seaCreatureTracker.doubleHookStats = v))
            .option(bool("seaCreatureTracker.countDouble", c.seaCreatureTracker.countDouble, () -> g.get().seaCreatureTracker.countDouble, v -> g.get().seaCreatureTracker.countDouble = v))
            .option(bool("seaCreatureTracker.hideChat", c.seaCreatureTracker.hideChat, () -> g.get().seaCreatureTracker.hideChat, v -> g.get().seaCreatureTracker.hideChat = v))
            .build());
        // This mirrors the profit tracker's group, but for the sea creature tracker's own tracker
        // object.
        groups.add(CombatCategory.trackerGroup(Component.translatable("skyme.fishingExtras.seaCreatureTracker.tracker"), c.seaCreatureTracker.tracker, () -> g.get().seaCreatureTracker.tracker));
        // t only shortens the default lookups; every setter below still writes through g.
        FishingExtrasConfig.TrophyDisplay t = c.trophyDisplay;
        // extraSpace is built inline because no integer helper exists. Its slider accepts whole
        // numbers 0 through 10 in steps of 1, and its key strings are spelled out in full rather
        // than joined with KEY.
        groups.add(group("trophyDisplay")
            .option(bool("trophyDisplay.enabled", t.enabled, () -> g.get().trophyDisplay.enabled, v -> g.get().trophyDisplay.enabled = v))
            .option(enumOption("trophyDisplay.whenToShow", FishingExtrasConfig.WhenToShow.class, t.whenToShow, () -> g.get().trophyDisplay.whenToShow, v -> g.get().trophyDisplay.whenToShow = v))
            .option(bool("trophyDisplay.requireArmor", t.requireArmor, () -> g.get().trophyDisplay.requireArmor, v -> g.get().trophyDisplay.requireArmor = v))
            .option(bool("trophyDisplay.highlightNew", t.highlightNew, () -> g.get().trophyDisplay.highlightNew, v -> g.get().trophyDisplay.highlightNew = v))
            .option(Option.<Integer>createBuilder().name(Component.translatable("skyme.fishingExtras.trophyDisplay.extraSpace"))
                .description(OptionDescription.of(Component.translatable("skyme.fishingExtras.trophyDisplay.extraSpace.@Tooltip")))
                .binding(t.extraSpace, () -> g.get().trophyDisplay.extraSpace, v -> g.get().trophyDisplay.extraSpace = v)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 10).step(1)).build())
            .option(enumOption("trophyDisplay.sortingType", FishingExtrasConfig.TrophySorting.class, t.sortingType, () -> g.get().trophyDisplay.sortingType, v -> g.get().trophyDisplay.sortingType = v))
            .option(bool("trophyDisplay.reverseOrder", t.reverseOrder, () -> g.get().trophyDisplay.reverseOrder, v -> g.get().trophyDisplay.reverseOrder = v))
            .option(bool("trophyDisplay.showCross", t.showCross, () -> g.get().trophyDisplay.showCross, v -> g.get().trophyDisplay.showCross = v))
            .option(bool("trophyDisplay.showCheckmark", t.showCheckmark, () -> g.get().trophyDisplay.showCheckmark, v -> g.get().trophyDisplay.showCheckmark = v))
            .option(enumOption("trophyDisplay.onlyShowMissing", FishingExtrasConfig.HideCaught.class, t.onlyShowMissing, () -> g.get().trophyDisplay.onlyShowMissing, v -> g.get().trophyDisplay.onlyShowMissing = v))
            .option(bool("trophyDisplay.showCaughtHigher", t.showCaughtHigher, () -> g.get().trophyDisplay.showCaughtHigher, v -> g.get().trophyDisplay.showCaughtHigher = v))
            .build());
        return groups;
    }

    /**
     * This returns an unbuilt builder so the caller can chain options and then call build.
     */
    private static OptionGroup.Builder group(String key) {
        return OptionGroup.createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")));
    }

    /**
     * The name, the tooltip and the binding all come from one key plus the default and accessor
     * pair. coloured(true) renders the on and off labels in colour.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(def, getter, setter)
            .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
            .build();
    }

    /**
     * Each constant's label key is the option key plus the constant's name(). For
     * "trophyDisplay.sortingType" and a constant named ABC, that gives
     * "skyme.fishingExtras.trophyDisplay.sortingType.ABC", so renaming a constant needs a new
     * translation entry. cls tells the controller which constants to offer.
     */
    private static <E extends Enum<E>> Option<E> enumOption(String key, Class<E> cls, E def, Supplier<E> getter, Consumer<E> setter) {
        return Option.<E>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(def, getter, setter)
            .controller(o -> EnumControllerBuilder.create(o).enumClass(cls)
                .formatValue(v -> Component.translatable(KEY + key + "." + v.name())))
            .build();
    }

}
