/*
 * Builds the YACL screen for the options gated by SafetySwitch, along with the two General-tab
 * options that control access to it. create and open produce no screen while the switch is on.
 * toggle either shows SafetySwitchScreen for confirmation or turns the switch back on at once.
 * Each risk-marked option made by feature routes its writes through SafetySwitch.allowed. build
 * binds every option directly to objects inside the live config from SkyMeConfigManager and saves
 * through SkyMeConfigManager.save.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.StateManager;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.garden.extras.GardenExtrasConfig;
import dev.altevo.skyme.features.misc.party.PartyCommandsConfig;
import dev.altevo.skyme.ui.SafetySwitchScreen;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The "own risk" YACL menu, holding the options that the Safety Switch gates. The menu screen
 * can only be created while the switch is off.
 */
public final class OwnRiskMenu {

    private static final String KEY = "skyme.ownRisk.";

    /**
     * Holds static helpers only and is never instantiated.
     */
    private OwnRiskMenu() {
    }

    /**
     * The menu screen to open, or {@code null} while the Safety Switch is still on.
     */
    public static @Nullable Screen create(@Nullable Screen parent) {
        // The switch is checked on every call rather than cached, so the answer follows the
        // current state. build does not consult the switch itself, which makes this method the
        // gated entry point.
        if (SafetySwitch.on()) return null;
        // A fresh YetAnotherConfigLib is built on each call, so the screen shows the current
        // config values. parent is passed through as the screen to return to.
        return build().generateScreen(parent);
    }

    /** Opens the menu outright if the switch is off, otherwise it is a no-op. */
    public static void open(@Nullable Screen parent) {
        Screen screen = create(parent);
        // A null from create means the switch is on, and in that case nothing is shown.
        if (screen != null) Minecraft.getInstance().gui.setScreen(screen);
    }

    /**
     * Flips the Safety Switch. While it is on, this shows the confirmation screen
     * ({@link SafetySwitchScreen}); while it is off, the switch is turned back on right away.
     *
     * @param onRedo handed to the confirmation screen, or run directly after turning the switch on
     */
    public static void toggle(@Nullable Screen current, Runnable onRedo) {
        // The two branches differ. Leaving the protected state goes through the confirmation
        // screen, which receives onRedo. Returning to it happens immediately, and onRedo runs
        // right away.
        if (SafetySwitch.on()) {
            Minecraft.getInstance().gui.setScreen(new SafetySwitchScreen(current, onRedo));
        } else {
            // The switch is turned on before onRedo runs, so the callback sees the new state. This
            // matters for the General-tab callback, which recomputes availability from
            // SafetySwitch.on().
            SafetySwitch.turnOn();
            onRedo.run();
        }
    }

    /**
     * The General-tab options: the Safety Switch itself, and the entry that opens this menu while
     * the switch is off.
     */
    static List<Option<?>> generalOptions() {
        // Declared before switchOption because that option's callback captures it to update its
        // availability. Its value mirrors the inverse of the switch: it is true while the switch
        // is off. Availability is fixed from the switch state at build time and changes later only
        // through that callback.
        Option<Boolean> toggle = Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.config.general.ownRisk"))
                .description(OptionDescription.of(
                        Component.translatable("skyme.config.general.ownRisk.@Tooltip")))
                .available(!SafetySwitch.on())
                .stateManager(StateManager.createInstant(
                        true,
                        () -> !SafetySwitch.on(),
                        enabled -> {
                            // Setting the entry to false calls open with the currently shown
                            // screen as parent. open still shows nothing while the switch is on.
                            if (!enabled) open(Minecraft.getInstance().gui.screen());
                        }))
                .controller(opt -> BooleanControllerBuilder.create(opt)
                        .formatValue(value -> Component.translatable(
                                "skyme.config.general.ownRisk." + (value ? "open" : "locked"))))
                .build();

        // Reads straight from SafetySwitch::on through an instant state manager, so each change
        // reaches the setter at once instead of waiting for a save. The default is true, meaning
        // the switch is on.
        Option<Boolean> switchOption = Option.<Boolean>createBuilder()
                .name(RiskMarker.name("skyme.config.general.safetySwitch"))
                .description(RiskMarker.description("skyme.config.general.safetySwitch"))
                .stateManager(StateManager.createInstant(
                        true,
                        SafetySwitch::on,
                        want -> {
                            // Nothing to do when the value already matches the switch.
                            if (want == SafetySwitch.on()) return;
                            // Delegates to toggle with the current screen. The redo callback
                            // recomputes the menu entry's availability, so after a switch change
                            // the entry is enabled exactly when the switch is off.
                            toggle(Minecraft.getInstance().gui.screen(), () -> toggle.setAvailable(!SafetySwitch.on()));
                        }))
                .controller(opt -> BooleanControllerBuilder.create(opt)
                        .formatValue(value -> Component.translatable(
                                "skyme.config.general.safetySwitch." + (value ? "on" : "off"))
                                .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED)))
                .build();

        // List order is display order, so the switch appears above the entry it unlocks.
        return List.of(switchOption, toggle);
    }

    /**
     * Builds the menu without checking the switch. Each option reads and writes the live config
     * objects captured below, and the save action persists them through SkyMeConfigManager.save.
     */
    public static YetAnotherConfigLib build() {
        // A fresh SkyMeConfig supplies reset values for plain settings and for the enum and slider
        // options. Risk-marked features built by feature always reset to false instead.
        SkyMeConfig defaults = new SkyMeConfig();
        // This is the live config object. The locals below are shortcuts to its nested objects,
        // and every getter and setter lambda in the tree captures them once, when the menu is
        // built.
        SkyMeConfig config = SkyMeConfigManager.get();
        ContainersConfig.Terminals terminals = config.containers.terminals;
        ContainersConfig.Experiments experiments = config.containers.experiments;
        DungeonsExtraConfig.PuzzleSolvers puzzles = config.dungeonsExtra.puzzleSolvers;
        DungeonsExtraConfig.Devices devices = config.dungeonsExtra.devices;
        PartyCommandsConfig party = config.misc.partyCommands;
        SkyMeConfig.SmoothAote aote = config.smoothAote;
        GardenExtrasConfig.MouseLock mouseLock = config.garden.extras.mouseLock;
        // These are translation-key prefixes joined by concatenation. For example, p +
        // "triviaBlockIncorrectClicks" gives
        // "skyme.dungeons.config.puzzleSolvers.triviaBlockIncorrectClicks", and setting appends
        // ".@Tooltip" to such a key for its description.
        String p = "skyme.dungeons.config.puzzleSolvers.";
        String d = "skyme.dungeons.config.devices.";
        String pc = "skyme.misc.party.";
        String sa = "skyme.config.smoothAote.";
        // Builds one category holding an intro label and the option groups in display order. Most
        // groups get their titles from group. The party chat commands, smooth AOTE and mouse lock
        // groups set their own names and tooltips instead. The trust level uses an enum controller
        // over PartyCommandsConfig.TrustedUser, and the added-lag value is an integer slider from
        // 0 to 500 in steps of 1. Both write their values directly, as setting does, without going
        // through SafetySwitch.allowed.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.translatable("skyme.ownRisk.title"))
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("skyme.ownRisk.title"))
                        .option(LabelOption.create(Component.translatable("skyme.ownRisk.intro")))
                        .group(group("blockClicks")
                                .option(feature("skyme.config.containers.terminals.blockIncorrectClicks",
                                        () -> terminals.blockIncorrectClicks, v -> terminals.blockIncorrectClicks = v))
                                .option(feature("skyme.config.containers.experiments.blockIncorrectClicks",
                                        () -> experiments.blockIncorrectClicks, v -> experiments.blockIncorrectClicks = v))
                                .option(setting("skyme.config.containers.experiments.allowWrongClicksAfterMaxClicks",
                                        defaults.containers.experiments.allowWrongClicksAfterMaxClicks,
                                        () -> experiments.allowWrongClicksAfterMaxClicks, v -> experiments.allowWrongClicksAfterMaxClicks = v))
                                .option(feature("skyme.config.containers.experiments.blockIncorrectSuperpairsClicks",
                                        () -> experiments.blockIncorrectSuperpairsClicks, v -> experiments.blockIncorrectSuperpairsClicks = v))
                                .build())
                        .group(group("puzzles")
                                .option(feature(p + "threeWeirdosBlockIncorrectClicks",
                                        () -> puzzles.threeWeirdosBlockIncorrectClicks, v -> puzzles.threeWeirdosBlockIncorrectClicks = v))
                                .option(feature(p + "ticTacToeBlockIncorrectClicks",
                                        () -> puzzles.ticTacToeBlockIncorrectClicks, v -> puzzles.ticTacToeBlockIncorrectClicks = v))
                                .option(feature(p + "boulderBlockIncorrectClicks",
                                        () -> puzzles.boulderBlockIncorrectClicks, v -> puzzles.boulderBlockIncorrectClicks = v))
                                .option(feature(p + "triviaBlockIncorrectClicks",
                                        () -> puzzles.triviaBlockIncorrectClicks, v -> puzzles.triviaBlockIncorrectClicks = v))
                                .option(feature(p + "waterboardBlockIncorrectClicks",
                                        () -> puzzles.waterboardBlockIncorrectClicks, v -> puzzles.waterboardBlockIncorrectClicks = v))
                                .build())
                        .group(group("devices")
                                .option(feature(d + "simonSaysBlockIncorrectClicks",
                                        () -> devices.simonSaysBlockIncorrectClicks, v -> devices.simonSaysBlockIncorrectClicks = v))
                                .option(feature(d + "lightsOnBlockIncorrectClicks",
                                        () -> devices.lightsOnBlockIncorrectClicks, v -> devices.lightsOnBlockIncorrectClicks = v))
                                .option(feature(d + "arrowAlignBlockIncorrectClicks",
                                        () -> devices.arrowAlignBlockIncorrectClicks, v -> devices.arrowAlignBlockIncorrectClicks = v))
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable(pc + "group.chatCommands"))
                                .description(OptionDescription.of(
                                        Component.translatable(pc + "group.chatCommands.@Tooltip")))
                                .option(feature(pc + "warpCommand",
                                        () -> party.warpCommand, v -> party.warpCommand = v))
                                .option(feature(pc + "transferCommand",
                                        () -> party.transferCommand, v -> party.transferCommand = v))
                                .option(feature("skyme.config.dungeons.partyQueueCommands",
                                        () -> config.dungeons.partyQueueCommands, v -> config.dungeons.partyQueueCommands = v))
                                .option(Option.<PartyCommandsConfig.TrustedUser>createBuilder()
                                        .name(Component.translatable(pc + "requiredTrustLevel"))
                                        .description(OptionDescription.of(
                                                Component.translatable(pc + "requiredTrustLevel.@Tooltip")))
                                        .binding(defaults.misc.partyCommands.requiredTrustLevel,
                                                () -> party.requiredTrustLevel, v -> party.requiredTrustLevel = v)
                                        .controller(opt -> EnumControllerBuilder.create(opt)
                                                .enumClass(PartyCommandsConfig.TrustedUser.class))
                                        .build())
                                .option(setting(pc + "selfTriggerCommands", defaults.misc.partyCommands.selfTriggerCommands,
                                        () -> party.selfTriggerCommands, v -> party.selfTriggerCommands = v))
                                .option(setting(pc + "showIgnoredReminder", defaults.misc.partyCommands.showIgnoredReminder,
                                        () -> party.showIgnoredReminder, v -> party.showIgnoredReminder = v))
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.smoothAote"))
                                .description(OptionDescription.of(
                                        Component.translatable("skyme.config.smoothAote.@Tooltip")))
                                .option(feature(sa + "enableInstantTransmission",
                                        () -> aote.enableInstantTransmission, v -> aote.enableInstantTransmission = v))
                                .option(feature(sa + "enableEtherTransmission",
                                        () -> aote.enableEtherTransmission, v -> aote.enableEtherTransmission = v))
                                .option(feature(sa + "enableWeirdTransmission",
                                        () -> aote.enableWeirdTransmission, v -> aote.enableWeirdTransmission = v))
                                .option(feature(sa + "enableSinrecallTransmission",
                                        () -> aote.enableSinrecallTransmission, v -> aote.enableSinrecallTransmission = v))
                                .option(feature(sa + "enableWitherImpact",
                                        () -> aote.enableWitherImpact, v -> aote.enableWitherImpact = v))
                                .option(feature(sa + "predictive", () -> aote.predictive, v -> aote.predictive = v))
                                .option(setting(sa + "thirdPerson", defaults.smoothAote.thirdPerson,
                                        () -> aote.thirdPerson, v -> aote.thirdPerson = v))
                                .option(Option.<Integer>createBuilder()
                                        .name(Component.translatable(sa + "maximumAddedLag"))
                                        .description(OptionDescription.of(
                                                Component.translatable(sa + "maximumAddedLag.@Tooltip")))
                                        .binding(defaults.smoothAote.maximumAddedLag,
                                                () -> aote.maximumAddedLag, v -> aote.maximumAddedLag = v)
                                        .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                                                .range(0, 500)
                                                .step(1))
                                        .build())
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.gardenExtras.mouseLock"))
                                .description(OptionDescription.of(
                                        Component.translatable("skyme.gardenExtras.mouseLock.@Tooltip")))
                                .option(feature("skyme.gardenExtras.mouseLock.lockMouseTool",
                                        () -> mouseLock.lockMouseTool, v -> mouseLock.lockMouseTool = v))
                                .option(setting("skyme.gardenExtras.mouseLock.lockMouseGroundOnly",
                                        defaults.garden.extras.mouseLock.lockMouseGroundOnly,
                                        () -> mouseLock.lockMouseGroundOnly, v -> mouseLock.lockMouseGroundOnly = v))
                                .build())
                        .group(group("doubleClicks")
                                .option(feature("skyme.misc.hanniMisc.fixDoubleClicks",
                                        () -> config.misc.hanniMisc.fixDoubleClicks, v -> config.misc.hanniMisc.fixDoubleClicks = v))
                                .build())
                        .group(group("marketGuard")
                                .option(feature("skyme.economy.marketGuard.blockLowSales",
                                        () -> config.auctionBazaar.marketGuard.blockLowSales,
                                        v -> config.auctionBazaar.marketGuard.blockLowSales = v))
                                .build())
                        .group(group("minions")
                                .option(feature("skyme.misc.minions.fuelProtection",
                                        () -> config.misc.minions.fuelProtection, v -> config.misc.minions.fuelProtection = v))
                                .option(feature("skyme.misc.minions.warpToIslandDirectly",
                                        () -> config.misc.minions.warpToIslandDirectly, v -> config.misc.minions.warpToIslandDirectly = v))
                                .build())
                        .build())
                .save(SkyMeConfigManager::save)
                .build();
    }

    /**
     * Every group title comes from one key space: group("minions") is titled by
     * "skyme.ownRisk.group.minions". No description is set.
     */
    private static OptionGroup.Builder group(String name) {
        return OptionGroup.createBuilder().name(Component.translatable("skyme.ownRisk.group." + name));
    }

    /** A risk-marked feature option; every write goes through {@link SafetySwitch#allowed}. */
    private static Option<Boolean> feature(String name, Supplier<Boolean> get, Consumer<Boolean> set) {
        // Name and description come from RiskMarker rather than plain translation, which sets
        // these entries apart from those made by setting. The default is false. The setter stores
        // whatever SafetySwitch.allowed returns for the requested value, not the value itself, so
        // that call decides what reaches the config.
        return Option.<Boolean>createBuilder()
                .name(RiskMarker.name(name))
                .description(RiskMarker.description(name))
                .binding(false, get, v -> set.accept(SafetySwitch.allowed(v)))
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    /** A plain boolean option without the risk marker. */
    private static Option<Boolean> setting(String key, boolean defaultValue, Supplier<Boolean> get, Consumer<Boolean> set) {
        // Uses the same coloured boolean controller as feature, but the caller supplies the
        // default and values are written unchanged. The description key is key + ".@Tooltip".
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(key))
                .description(OptionDescription.of(Component.translatable(key + ".@Tooltip")))
                .binding(defaultValue, get, set)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }
}
