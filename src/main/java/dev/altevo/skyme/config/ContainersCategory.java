/*
 * Builds the containers page of the settings screen with the YACL builder API, and repairs loaded
 * ContainersConfig trees. create reads the first binding argument of each option from config once.
 * Every getter and setter closes over the containers object of editedConfig, so edits made on the
 * screen land there. Every on/off option goes through bool, which derives its translation keys
 * from a short suffix. The sliders, the leap message text field and the room label enum are built
 * inline with their own ranges. fillNulls is independent of the screen: it mutates a config in
 * place, swapping null nested objects for freshly built defaults.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.features.dungeons.map.DungeonMapLabels;
import dev.altevo.skyme.features.superanimations.SuperAnimationsOptions;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Holds no state: each call to create builds a new category object from the two configs passed in.
 */
public final class ContainersCategory {
    /**
     * Prefix for the group, label and tooltip translation keys. Adding a suffix such as
     * "terminals.simpleUi" gives "skyme.config.containers.terminals.simpleUi". bool and the
     * metaphysicalSerums option spell the same prefix out literally, so changing only this
     * constant would split the keys.
     */
    private static final String KEY = "skyme.config.containers.";

    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private ContainersCategory() {
    }

    /**
     * Both configs need non-null containers, terminals, terminalHud, experiments, leapOverlay and
     * dungeonMap objects. The config side is dereferenced while the chain runs, and the edited
     * side is dereferenced whenever a lambda runs, so a null branch throws NullPointerException.
     * Running fillNulls on both configs first satisfies this. Values from config become the first
     * binding argument, which YACL uses as the value an option resets to.
     */
    public static ConfigCategory create(final SkyMeConfig config, final SkyMeConfig editedConfig) {
        // The primitive, String and enum values read from here are copied into the builders when
        // create runs, so later changes to config do not move an option's reset value.
        final var containers = config.containers;
        // Every getter and setter captures this local. The lambdas walk its nested objects on each
        // call, so replacing editedConfig.containers.terminals after create is still seen, but
        // replacing editedConfig.containers itself is not.
        final var editedContainers = editedConfig.containers;

        // Groups appear in call order: terminals, terminal HUD, experiments, leap overlay, its
        // dungeon map, other, menus, then the group from SuperAnimationsOptions.vaultGroup().
        // simpleUiScale runs from 0.6 to 1.6 in 0.05 steps, giving 21 stops. leapOverlay.scale
        // runs from 1.0 to 2.0, also 21 stops, and has no tooltip. metaphysicalSerums allows 0, 1,
        // 2 or 3. The leap message setter stores "" instead of null. Room label values are
        // labelled with KEY plus "leapOverlay.dungeonMap.roomLabelType." plus name(), so renaming
        // an enum constant needs a matching translation key.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.config.containers"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "terminals"))
                        .option(bool("terminals.simpleUi", containers.terminals.simpleUi, () -> editedContainers.terminals.simpleUi, b -> editedContainers.terminals.simpleUi = b))
                        .option(Option.<Float>createBuilder()
                                .name(Component.translatable(KEY + "terminals.simpleUiScale"))
                                .description(OptionDescription.of(Component.translatable(KEY + "terminals.simpleUiScale.@Tooltip")))
                                .binding(containers.terminals.simpleUiScale, () -> editedContainers.terminals.simpleUiScale, f -> editedContainers.terminals.simpleUiScale = f)
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(0.6f, 1.6f)
                                        .step(0.05f))
                                .build())
                        .option(bool("terminals.simpleUiInSimulator", containers.terminals.simpleUiInSimulator, () -> editedContainers.terminals.simpleUiInSimulator, b -> editedContainers.terminals.simpleUiInSimulator = b))
                        .option(bool("terminals.solveColor", containers.terminals.solveColor, () -> editedContainers.terminals.solveColor, b -> editedContainers.terminals.solveColor = b))
                        .option(bool("terminals.solveOrder", containers.terminals.solveOrder, () -> editedContainers.terminals.solveOrder, b -> editedContainers.terminals.solveOrder = b))
                        .option(bool("terminals.solveStartsWith", containers.terminals.solveStartsWith, () -> editedContainers.terminals.solveStartsWith, b -> editedContainers.terminals.solveStartsWith = b))
                        .option(bool("terminals.solveSameColor", containers.terminals.solveSameColor, () -> editedContainers.terminals.solveSameColor, b -> editedContainers.terminals.solveSameColor = b))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "terminalHud"))
                        .option(bool("terminalHud.enableTerminalHud", containers.terminalHud.enableTerminalHud, () -> editedContainers.terminalHud.enableTerminalHud, b -> editedContainers.terminalHud.enableTerminalHud = b))
                        .option(bool("terminalHud.showTerminalStatus", containers.terminalHud.showTerminalStatus, () -> editedContainers.terminalHud.showTerminalStatus, b -> editedContainers.terminalHud.showTerminalStatus = b))
                        .option(bool("terminalHud.showPlayerAtTerminal", containers.terminalHud.showPlayerAtTerminal, () -> editedContainers.terminalHud.showPlayerAtTerminal, b -> editedContainers.terminalHud.showPlayerAtTerminal = b))
                        .option(bool("terminalHud.showTerminals", containers.terminalHud.showTerminals, () -> editedContainers.terminalHud.showTerminals, b -> editedContainers.terminalHud.showTerminals = b))
                        .option(bool("terminalHud.showDevice", containers.terminalHud.showDevice, () -> editedContainers.terminalHud.showDevice, b -> editedContainers.terminalHud.showDevice = b))
                        .option(bool("terminalHud.showLevers", containers.terminalHud.showLevers, () -> editedContainers.terminalHud.showLevers, b -> editedContainers.terminalHud.showLevers = b))
                        .option(bool("terminalHud.showGate", containers.terminalHud.showGate, () -> editedContainers.terminalHud.showGate, b -> editedContainers.terminalHud.showGate = b))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "experiments"))
                        .option(bool("experiments.enableChronomatronSolver", containers.experiments.enableChronomatronSolver, () -> editedContainers.experiments.enableChronomatronSolver, b -> editedContainers.experiments.enableChronomatronSolver = b))
                        .option(bool("experiments.enableSuperpairsSolver", containers.experiments.enableSuperpairsSolver, () -> editedContainers.experiments.enableSuperpairsSolver, b -> editedContainers.experiments.enableSuperpairsSolver = b))
                        .option(bool("experiments.enableUltrasequencerSolver", containers.experiments.enableUltrasequencerSolver, () -> editedContainers.experiments.enableUltrasequencerSolver, b -> editedContainers.experiments.enableUltrasequencerSolver = b))
                        .option(bool("experiments.guardianPetCheck", containers.experiments.guardianPetCheck, () -> editedContainers.experiments.guardianPetCheck, b -> editedContainers.experiments.guardianPetCheck = b))
                        .option(bool("experiments.maxClicksPopup", containers.experiments.maxClicksPopup, () -> editedContainers.experiments.maxClicksPopup, b -> editedContainers.experiments.maxClicksPopup = b))
                        .option(Option.<Integer>createBuilder()
                                .name(RiskMarker.name("skyme.config.containers.experiments.metaphysicalSerums"))
                                .description(RiskMarker.description("skyme.config.containers.experiments.metaphysicalSerums"))
                                .binding(containers.experiments.metaphysicalSerums, () -> editedContainers.experiments.metaphysicalSerums, i -> editedContainers.experiments.metaphysicalSerums = i)
                                .controller(option -> IntegerSliderControllerBuilder.create(option)
                                        .range(0, 3)
                                        .step(1))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "leapOverlay"))
                        .option(bool("leapOverlay.enableLeapOverlay", containers.leapOverlay.enableLeapOverlay, () -> editedContainers.leapOverlay.enableLeapOverlay, b -> editedContainers.leapOverlay.enableLeapOverlay = b))
                        .option(bool("leapOverlay.showMap", containers.leapOverlay.showMap, () -> editedContainers.leapOverlay.showMap, b -> editedContainers.leapOverlay.showMap = b))
                        .option(Option.<Float>createBuilder()
                                .name(Component.translatable(KEY + "leapOverlay.scale"))
                                .binding(containers.leapOverlay.scale, () -> editedContainers.leapOverlay.scale, f -> editedContainers.leapOverlay.scale = f)
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(1.0f, 2.0f)
                                        .step(0.05f))
                                .build())
                        .option(bool("leapOverlay.enableLeapMessage", containers.leapOverlay.enableLeapMessage, () -> editedContainers.leapOverlay.enableLeapMessage, b -> editedContainers.leapOverlay.enableLeapMessage = b))
                        .option(Option.<String>createBuilder()
                                .name(Component.translatable(KEY + "leapOverlay.leapMessage"))
                                .description(OptionDescription.of(Component.translatable(KEY + "leapOverlay.leapMessage.@Tooltip")))
                                .binding(containers.leapOverlay.leapMessage, () -> editedContainers.leapOverlay.leapMessage, s -> editedContainers.leapOverlay.leapMessage = s == null ? "" : s)
                                .controller(StringControllerBuilder::create)
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "leapOverlay.dungeonMap"))
                        .description(OptionDescription.of(Component.translatable(KEY + "leapOverlay.dungeonMap.@Tooltip")))
                        .option(bool("leapOverlay.dungeonMap.showSelfHead", containers.leapOverlay.dungeonMap.showSelfHead, () -> editedContainers.leapOverlay.dungeonMap.showSelfHead, b -> editedContainers.leapOverlay.dungeonMap.showSelfHead = b))
                        .option(bool("leapOverlay.dungeonMap.showRoomLabels", containers.leapOverlay.dungeonMap.showRoomLabels, () -> editedContainers.leapOverlay.dungeonMap.showRoomLabels, b -> editedContainers.leapOverlay.dungeonMap.showRoomLabels = b))
                        .option(Option.<DungeonMapLabels.RoomLabelType>createBuilder()
                                .name(Component.translatable(KEY + "leapOverlay.dungeonMap.roomLabelType"))
                                .description(OptionDescription.of(Component.translatable(KEY + "leapOverlay.dungeonMap.roomLabelType.@Tooltip")))
                                .binding(containers.leapOverlay.dungeonMap.roomLabelType, () -> editedContainers.leapOverlay.dungeonMap.roomLabelType, roomLabelType -> editedContainers.leapOverlay.dungeonMap.roomLabelType = roomLabelType)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(DungeonMapLabels.RoomLabelType.class)
                                        .formatValue(value -> Component.translatable(KEY + "leapOverlay.dungeonMap.roomLabelType." + value.name())))
                                .build())
                        .option(bool("leapOverlay.dungeonMap.hideCheckmarks", containers.leapOverlay.dungeonMap.hideCheckmarks, () -> editedContainers.leapOverlay.dungeonMap.hideCheckmarks, b -> editedContainers.leapOverlay.dungeonMap.hideCheckmarks = b))
                        .option(bool("leapOverlay.dungeonMap.showOutline", containers.leapOverlay.dungeonMap.showOutline, () -> editedContainers.leapOverlay.dungeonMap.showOutline, b -> editedContainers.leapOverlay.dungeonMap.showOutline = b))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "other"))
                        .option(bool("croesusHelper", containers.croesusHelper, () -> editedContainers.croesusHelper, b -> editedContainers.croesusHelper = b))
                        .option(bool("fancyPartyFinder", containers.fancyPartyFinder, () -> editedContainers.fancyPartyFinder, b -> editedContainers.fancyPartyFinder = b))
                        .option(bool("partyMemberStats", containers.partyMemberStats, () -> editedContainers.partyMemberStats, b -> editedContainers.partyMemberStats = b))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "menus"))
                        .option(bool("museumOverlay", containers.museumOverlay, () -> editedContainers.museumOverlay, b -> editedContainers.museumOverlay = b))
                        .option(bool("fancyCraftingTable", containers.fancyCraftingTable, () -> editedContainers.fancyCraftingTable, b -> editedContainers.fancyCraftingTable = b))
                        .option(bool("anvilHelper", containers.anvilHelper, () -> editedContainers.anvilHelper, b -> editedContainers.anvilHelper = b))
                        .build())
                .group(SuperAnimationsOptions.vaultGroup())
                .build();
    }

    /**
     * Returns the same instance it was given, so a caller can repair and use the config in one
     * expression. A full default ContainersConfig is built on every call, even when nothing is
     * null. Only the nested objects, leapMessage and roomLabelType are checked; primitive fields
     * are never touched. The objects taken from defaults are fresh, so the repaired config shares
     * no branch with any other config.
     */
    static ContainersConfig fillNulls(final ContainersConfig config) {
        final var defaults = new ContainersConfig();
        // Top-level branches are fixed first because the checks after leapOverlay dereference it
        // and its dungeonMap.
        if (config.terminals == null) config.terminals = defaults.terminals;
        if (config.terminalHud == null) config.terminalHud = defaults.terminalHud;
        if (config.experiments == null) config.experiments = defaults.experiments;
        if (config.leapOverlay == null) config.leapOverlay = defaults.leapOverlay;
        // Safe only because leapOverlay was made non-null on the line above. If it was just
        // replaced by the default, its message is already set and this test is false.
        if (config.leapOverlay.leapMessage == null) config.leapOverlay.leapMessage = defaults.leapOverlay.leapMessage;
        // Must run before the next line, which reads roomLabelType through this reference.
        if (config.leapOverlay.dungeonMap == null) config.leapOverlay.dungeonMap = defaults.leapOverlay.dungeonMap;
        // A null here becomes ROOM_NAME_AND_SECRETS_FOUND, the default of a fresh LeapDungeonMap.
        if (config.leapOverlay.dungeonMap.roomLabelType == null) config.leapOverlay.dungeonMap.roomLabelType = defaults.leapOverlay.dungeonMap.roomLabelType;
        // The argument itself is returned, not a copy, so callers and holders of the old reference
        // see the same repairs.
        return config;
    }

    /**
     * Builds one on/off toggle. key is the part after "skyme.config.containers.", so
     * "croesusHelper" gives "skyme.config.containers.croesusHelper" for both the name and the
     * description, each passed through RiskMarker. initial becomes the binding's reset value, and
     * getter and setter are handed through unchanged.
     */
    private static Option<Boolean> bool(final String key, final boolean initial, final Supplier<Boolean> getter, final Consumer<Boolean> setter) {
        // coloured(true) asks YACL's boolean controller to draw its on/off text in colour.
        return Option.<Boolean>createBuilder()
                .name(RiskMarker.name("skyme.config.containers." + key))
                .description(RiskMarker.description("skyme.config.containers." + key))
                .binding(initial, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
