/*
 * Builds the minion settings screen as two YACL option groups: general minion features and the
 * Inferno Minion profit tracker. Every option takes its initial value from the passed config
 * object, but its getter and setter call the supplier each time, so they act on whichever config
 * the supplier currently returns. Boolean options go through bool, which labels them with
 * RiskMarker and a coloured toggle. trackerBool wraps it with a "tracker." key prefix and a
 * refresh of InfernoMinionProfitTracker.TRACKER after each change. Names and tooltips come from
 * translation keys built on KEY.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.config.RiskMarker;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** YACL option groups for the minion suite. */
public final class MinionsOptions {

    /**
     * Prefix for every translation key in this class, including its trailing dot. For example,
     * "displayDistance" becomes "skyme.misc.minions.displayDistance", and its tooltip key gets
     * ".@Tooltip" appended.
     */
    private static final String KEY = "skyme.misc.minions.";

    private MinionsOptions() {
    }

    /**
     * The minion option groups; {@code supplier} resolves the live config
     * that the option getters and setters work on.
     */
    public static List<OptionGroup> groups(
            MinionsConfig config, Supplier<MinionsConfig> supplier) {
        // Read once from the passed config, only for the options' initial values. Reads and writes
        // go through trackerSupplier.
        var tracker = config.infernoProfitTracker.tracker;
        // Re-resolves the nested tracker settings through the supplier on each call rather than
        // holding the object read above.
        Supplier<MinionsConfig.ItemTrackerSettings> trackerSupplier =
                () -> supplier.get().infernoProfitTracker.tracker;
        // General group: seven toggles plus a display-distance slider from 3 to 30 in steps of 1.
        var page = OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "group"))
                .description(OptionDescription.of(Component.translatable(KEY + "group.@Tooltip")))
                .option(bool("nameDisplay", config.nameDisplay, () -> supplier.get().nameDisplay,
                        v -> supplier.get().nameDisplay = v))
                .option(bool("nameOnlyTier", config.nameOnlyTier, () -> supplier.get().nameOnlyTier,
                        v -> supplier.get().nameOnlyTier = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "displayDistance"))
                        .description(OptionDescription.of(Component.translatable(KEY + "displayDistance.@Tooltip")))
                        .binding(config.displayDistance, () -> supplier.get().displayDistance,
                                v -> supplier.get().displayDistance = v)
                        .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                                .range(3, 30).step(1))
                        .build())
                .option(bool("minionConfigHelper", config.minionConfigHelper,
                        () -> supplier.get().minionConfigHelper, v -> supplier.get().minionConfigHelper = v))
                .option(bool("waysToImprove", config.waysToImprove,
                        () -> supplier.get().waysToImprove, v -> supplier.get().waysToImprove = v))
                .option(bool("hopperProfitDisplay", config.hopperProfitDisplay,
                        () -> supplier.get().hopperProfitDisplay, v -> supplier.get().hopperProfitDisplay = v))
                .option(bool("xpDisplay", config.xpDisplay,
                        () -> supplier.get().xpDisplay, v -> supplier.get().xpDisplay = v))
                .option(bool("fuelReminder", config.fuelReminder,
                        () -> supplier.get().fuelReminder, v -> supplier.get().fuelReminder = v))
                .build();
        // Inferno tracker group. The first four options bind to InfernoProfitTracker fields
        // through supplier, and the rest bind to its nested ItemTrackerSettings through
        // trackerSupplier. Only the price-source setter and the trackerBool toggles refresh
        // TRACKER. The default display mode, items shown, AFK timeout and the two warning minimums
        // only store their value. Ranges are: stay-after-leaving 1 to 30, items shown 1 to 50, AFK
        // timeout 10 to 300 in steps of 5 (default 60 lands on a step), and both minimums
        // open-ended from 0.
        var tracker0 = OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "infernoProfitTracker"))
                .description(OptionDescription.of(Component.translatable(KEY + "infernoProfitTracker.@Tooltip")))
                .option(bool("infernoProfitTracker.enabled", config.infernoProfitTracker.enabled,
                        () -> supplier.get().infernoProfitTracker.enabled,
                        v -> supplier.get().infernoProfitTracker.enabled = v))
                .option(bool("infernoProfitTracker.showAfterCollection", config.infernoProfitTracker.showAfterCollection,
                        () -> supplier.get().infernoProfitTracker.showAfterCollection,
                        v -> supplier.get().infernoProfitTracker.showAfterCollection = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "infernoProfitTracker.stayAfterLeaving"))
                        .description(OptionDescription.of(Component.translatable(KEY + "infernoProfitTracker.stayAfterLeaving.@Tooltip")))
                        .binding(config.infernoProfitTracker.stayAfterLeaving,
                                () -> supplier.get().infernoProfitTracker.stayAfterLeaving,
                                v -> supplier.get().infernoProfitTracker.stayAfterLeaving = v)
                        .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                                .range(1, 30).step(1))
                        .build())
                .option(bool("infernoProfitTracker.alwaysOnIsland", config.infernoProfitTracker.alwaysOnIsland,
                        () -> supplier.get().infernoProfitTracker.alwaysOnIsland,
                        v -> supplier.get().infernoProfitTracker.alwaysOnIsland = v))
                .option(Option.<MinionsConfig.PriceSource>createBuilder()
                        .name(Component.translatable(KEY + "tracker.priceSource"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tracker.priceSource.@Tooltip")))
                        .binding(tracker.priceSource, () -> trackerSupplier.get().priceSource, v -> {
                            // The new value is stored before the refresh, so the update reads the
                            // chosen source.
                            trackerSupplier.get().priceSource = v;
                            InfernoMinionProfitTracker.TRACKER.update();
                        })
                        .controller(opt -> EnumControllerBuilder.create(opt).enumClass(MinionsConfig.PriceSource.class))
                        .build())
                .option(Option.<MinionsConfig.DefaultDisplayMode>createBuilder()
                        .name(Component.translatable(KEY + "tracker.defaultDisplayMode"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tracker.defaultDisplayMode.@Tooltip")))
                        .binding(tracker.defaultDisplayMode, () -> trackerSupplier.get().defaultDisplayMode,
                                v -> trackerSupplier.get().defaultDisplayMode = v)
                        .controller(opt -> EnumControllerBuilder.create(opt).enumClass(MinionsConfig.DefaultDisplayMode.class))
                        .build())
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "tracker.itemsShown"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tracker.itemsShown.@Tooltip")))
                        .binding(tracker.itemsShown, () -> trackerSupplier.get().itemsShown,
                                v -> trackerSupplier.get().itemsShown = v)
                        .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(1, 50).step(1))
                        .build())
                .option(trackerBool("showRecentDrops", tracker.showRecentDrops,
                        () -> trackerSupplier.get().showRecentDrops, v -> trackerSupplier.get().showRecentDrops = v))
                .option(trackerBool("excludeHiddenItemsInPrice", tracker.excludeHiddenItemsInPrice,
                        () -> trackerSupplier.get().excludeHiddenItemsInPrice,
                        v -> trackerSupplier.get().excludeHiddenItemsInPrice = v))
                .option(trackerBool("profitPerHour", tracker.profitPerHour,
                        () -> trackerSupplier.get().profitPerHour, v -> trackerSupplier.get().profitPerHour = v))
                .option(trackerBool("showUptime", tracker.showUptime,
                        () -> trackerSupplier.get().showUptime, v -> trackerSupplier.get().showUptime = v))
                .option(trackerBool("onlyShowSession", tracker.onlyShowSession,
                        () -> trackerSupplier.get().onlyShowSession, v -> trackerSupplier.get().onlyShowSession = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "tracker.afkTimeout"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tracker.afkTimeout.@Tooltip")))
                        .binding(tracker.afkTimeout, () -> trackerSupplier.get().afkTimeout,
                                v -> trackerSupplier.get().afkTimeout = v)
                        .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(10, 300).step(5))
                        .build())
                .option(trackerBool("hideOutsideInventory", tracker.hideOutsideInventory,
                        () -> trackerSupplier.get().hideOutsideInventory, v -> trackerSupplier.get().hideOutsideInventory = v))
                .option(trackerBool("chatWarning", tracker.chatWarning,
                        () -> trackerSupplier.get().chatWarning, v -> trackerSupplier.get().chatWarning = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "tracker.minimumChat"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tracker.minimumChat.@Tooltip")))
                        .binding(tracker.minimumChat, () -> trackerSupplier.get().minimumChat,
                                v -> trackerSupplier.get().minimumChat = v)
                        .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(0))
                        .build())
                .option(trackerBool("titleWarning", tracker.titleWarning,
                        () -> trackerSupplier.get().titleWarning, v -> trackerSupplier.get().titleWarning = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "tracker.minimumTitle"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tracker.minimumTitle.@Tooltip")))
                        .binding(tracker.minimumTitle, () -> trackerSupplier.get().minimumTitle,
                                v -> trackerSupplier.get().minimumTitle = v)
                        .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(0))
                        .build())
                .build();
        // Returned in this order: the general group first, then the tracker group.
        return List.of(page, tracker0);
    }

    /**
     * Shared builder for every toggle, from both groups. The full key is KEY plus name, so
     * "infernoProfitTracker.enabled" becomes "skyme.misc.minions.infernoProfitTracker.enabled".
     * Name and description come from RiskMarker instead of a plain translatable component. def is
     * the initial value, and get and set form the binding.
     */
    private static Option<Boolean> bool(
            String name, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(RiskMarker.name(KEY + name))
                .description(RiskMarker.description(KEY + name))
                .binding(def, get, set)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    /** Tracker option that refreshes the Inferno tracker on change. */
    private static Option<Boolean> trackerBool(
            String name, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        // Adds "tracker." so toggle keys share the prefix of the other tracker options. For
        // example, "showRecentDrops" becomes "skyme.misc.minions.tracker.showRecentDrops".
        return bool("tracker." + name, def, get, v -> {
            // The setter runs first, so the refresh below already sees the new value.
            set.accept(v);
            InfernoMinionProfitTracker.TRACKER.update();
        });
    }
}
