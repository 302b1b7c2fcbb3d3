/*
 * Builds the Mining category of the YACL settings screen from two SkyMeConfig instances. create
 * reads default values from the first instance's mining section and binds the getters and setters
 * it builds to the second, so the screen shows and edits the second while a reset restores the
 * first's values. Most entries are boolean toggles made by bool, which derives the label and
 * tooltip translation keys from KEY plus a relative key; the colour, enum and slider options are
 * built inline. The sound volume rows, the SkyHanni and Scatha groups and an animation group come
 * from other option classes and are added in the order written.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.mining.scatha.ScathaOptions;
import dev.altevo.skyme.features.mining.skyhanni.ShMiningOptions;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;
import dev.altevo.skyme.features.superanimations.SuperAnimationsOptions;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/**
 * Static-only holder: it is final and has a private constructor, so create is always called on the
 * class, and nothing but the constant KEY persists between calls.
 */
public final class MiningCategory {
    /**
     * Prefix for every key that bool builds. The relative key "commissionHighlight" becomes the
     * label key "skyme.mining.config.commissionHighlight" and the tooltip key
     * "skyme.mining.config.commissionHighlight.@Tooltip". The trailing dot is needed because
     * relative keys are appended with no separator. The inline colour, enum and slider options,
     * the category name and the group names spell out their full keys, so changing this prefix
     * would not move them.
     */
    private static final String KEY = "skyme.mining.config.";

    /**
     * Blocks instantiation, since every member is static.
     */
    private MiningCategory() {
    }

    /**
     * Returns a newly built category on each call. self supplies only defaults: values such as
     * mining.enableDrillFuel are read once, at build time, and passed by value, so later edits to
     * self don't reach the built options. other supplies live state: the lambdas read or write its
     * fields only when YACL loads or applies an option. If the same instance is passed for both,
     * every default equals the value current at build time. The sound volume rows are created by
     * SkyMeSoundOptions.volume from a SkyMeSound constant alone, so neither config instance is
     * passed to them here.
     */
    public static ConfigCategory create(SkyMeConfig self, SkyMeConfig other) {
        // Section of the defaults config. It appears only as the first argument of each binding
        // and as the first argument to the SkyHanni and Scatha group builders.
        var mining = self.mining;
        // The edited config's section, held as a fixed reference by every getter and setter built
        // in this method. The SkyHanni and Scatha builders instead get suppliers that re-read
        // other.mining on every call. If other.mining is later reassigned, those suppliers reach
        // the new object while the lambdas here keep writing to this one.
        var o = other.mining;
        // Groups and options appear on screen in the order they are added. Group headings don't
        // always match field paths: commissions, commissionRoute and commissionBlocks fields sit
        // under the commissionWaypoints heading, crystalHollows fields and duplicateLobbyAlert sit
        // under crystalsWaypoints, and glacite fields are split between the glaciteMineshafts and
        // glacite headings. The colour field is an int: new Color(value, true) keeps its top byte
        // as alpha and getRGB writes it back, so a translucent colour survives a save. The slider
        // offers 4, 6, 8, 10 and 12. The DyeColor labels reuse Minecraft's own keys, for example
        // "color.minecraft.red" for RED.
        return ConfigCategory.createBuilder()
            .name(Component.translatable("skyme.mining.config"))
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.general"))
                .option(bool("enableDrillFuel", mining.enableDrillFuel, () -> o.enableDrillFuel, v -> o.enableDrillFuel = v))
                .option(bool("commissionHighlight", mining.commissionHighlight, () -> o.commissionHighlight, v -> o.commissionHighlight = v))
                .option(bool("callMismyla", mining.callMismyla, () -> o.callMismyla, v -> o.callMismyla = v))
                .option(bool("redialOnBadSignal", mining.redialOnBadSignal, () -> o.redialOnBadSignal, v -> o.redialOnBadSignal = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.pickobulusHelper"))
                .option(bool("pickobulusHelper.enablePickobulusHelper", mining.pickobulusHelper.enablePickobulusHelper, () -> o.pickobulusHelper.enablePickobulusHelper, v -> o.pickobulusHelper.enablePickobulusHelper = v))
                .option(bool("pickobulusHelper.hideHudOnCooldown", mining.pickobulusHelper.hideHudOnCooldown, () -> o.pickobulusHelper.hideHudOnCooldown, v -> o.pickobulusHelper.hideHudOnCooldown = v))
                .option(bool("pickobulusHelper.cooldownHud", mining.pickobulusHelper.cooldownHud, () -> o.pickobulusHelper.cooldownHud, v -> o.pickobulusHelper.cooldownHud = v))
                .option(bool("pickobulusHelper.readyAlert", mining.pickobulusHelper.readyAlert, () -> o.pickobulusHelper.readyAlert, v -> o.pickobulusHelper.readyAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.PICKOBULUS_READY))
                .option(bool("pickobulusHelper.bestSpotMarker", mining.pickobulusHelper.bestSpotMarker, () -> o.pickobulusHelper.bestSpotMarker, v -> o.pickobulusHelper.bestSpotMarker = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.dwarvenMines"))
                .option(bool("dwarvenMines.solveFetchur", mining.dwarvenMines.solveFetchur, () -> o.dwarvenMines.solveFetchur, v -> o.dwarvenMines.solveFetchur = v))
                .option(bool("dwarvenMines.solvePuzzler", mining.dwarvenMines.solvePuzzler, () -> o.dwarvenMines.solvePuzzler, v -> o.dwarvenMines.solvePuzzler = v))
                .option(bool("dwarvenMines.enableCarpetHighlighter", mining.dwarvenMines.enableCarpetHighlighter, () -> o.dwarvenMines.enableCarpetHighlighter, v -> o.dwarvenMines.enableCarpetHighlighter = v))
                .option(bool("dwarvenMines.redCarpets", mining.dwarvenMines.redCarpets, () -> o.dwarvenMines.redCarpets, v -> o.dwarvenMines.redCarpets = v))
                .option(Option.<Color>createBuilder()
                    .name(Component.translatable("skyme.mining.config.dwarvenMines.carpetHighlightColor"))
                    .description(OptionDescription.of(Component.translatable("skyme.mining.config.dwarvenMines.carpetHighlightColor.@Tooltip")))
                    .binding(new Color(mining.dwarvenMines.carpetHighlightColor, true), () -> new Color(o.dwarvenMines.carpetHighlightColor, true), color -> o.dwarvenMines.carpetHighlightColor = color.getRGB())
                    .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                    .build())
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.commissionWaypoints"))
                .option(Option.<MiningConfig.CommissionWaypointMode>createBuilder()
                    .name(Component.translatable("skyme.mining.config.commissionWaypoints.mode"))
                    .description(OptionDescription.of(Component.translatable("skyme.mining.config.commissionWaypoints.mode.@Tooltip")))
                    .binding(mining.commissionWaypoints.mode, () -> o.commissionWaypoints.mode, mode -> o.commissionWaypoints.mode = mode)
                    .controller(option -> EnumControllerBuilder.create(option).enumClass(MiningConfig.CommissionWaypointMode.class))
                    .build())
                .option(bool("commissionWaypoints.useColor", mining.commissionWaypoints.useColor, () -> o.commissionWaypoints.useColor, v -> o.commissionWaypoints.useColor = v))
                .option(bool("commissionWaypoints.showBaseCamp", mining.commissionWaypoints.showBaseCamp, () -> o.commissionWaypoints.showBaseCamp, v -> o.commissionWaypoints.showBaseCamp = v))
                .option(bool("commissionWaypoints.showEmissary", mining.commissionWaypoints.showEmissary, () -> o.commissionWaypoints.showEmissary, v -> o.commissionWaypoints.showEmissary = v))
                .option(bool("commissionWaypoints.hideEmissaryOnPigeon", mining.commissionWaypoints.hideEmissaryOnPigeon, () -> o.commissionWaypoints.hideEmissaryOnPigeon, v -> o.commissionWaypoints.hideEmissaryOnPigeon = v))
                .option(bool("commissionWaypoints.tracerToClosest", mining.commissionWaypoints.tracerToClosest, () -> o.commissionWaypoints.tracerToClosest, v -> o.commissionWaypoints.tracerToClosest = v))
                .option(bool("commissions.glowKillTargets", mining.commissions.glowKillTargets, () -> o.commissions.glowKillTargets, v -> o.commissions.glowKillTargets = v))
                .option(bool("commissions.completeAlert", mining.commissions.completeAlert, () -> o.commissions.completeAlert, v -> o.commissions.completeAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.COMMISSION_COMPLETE))
                .option(bool("commissionRoute.enabled", mining.commissionRoute.enabled, () -> o.commissionRoute.enabled, v -> o.commissionRoute.enabled = v))
                .option(bool("commissionBlocks.enabled", mining.commissionBlocks.enabled, () -> o.commissionBlocks.enabled, v -> o.commissionBlocks.enabled = v))
                .option(bool("commissionBlocks.sneakQuickToggle", mining.commissionBlocks.sneakQuickToggle, () -> o.commissionBlocks.sneakQuickToggle, v -> o.commissionBlocks.sneakQuickToggle = v))
                .option(bool("commissionBlocks.oreColors", mining.commissionBlocks.oreColors, () -> o.commissionBlocks.oreColors, v -> o.commissionBlocks.oreColors = v))
                .option(Option.<DyeColor>createBuilder()
                    .name(Component.translatable("skyme.mining.config.commissionBlocks.color"))
                    .description(OptionDescription.of(Component.translatable("skyme.mining.config.commissionBlocks.color.@Tooltip")))
                    .binding(mining.commissionBlocks.color, () -> o.commissionBlocks.color, color -> o.commissionBlocks.color = color)
                    .controller(option -> EnumControllerBuilder.create(option).enumClass(DyeColor.class).formatValue(value -> Component.translatable("color.minecraft." + value.getSerializedName())))
                    .build())
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.glaciteMineshafts"))
                .option(bool("glacite.fossilSolver", mining.glacite.fossilSolver, () -> o.glacite.fossilSolver, v -> o.glacite.fossilSolver = v))
                .option(bool("glacite.solveFossilMuncher", mining.glacite.solveFossilMuncher, () -> o.glacite.solveFossilMuncher, v -> o.glacite.solveFossilMuncher = v))
                .option(bool("glacite.enableCorpseFinder", mining.glacite.enableCorpseFinder, () -> o.glacite.enableCorpseFinder, v -> o.glacite.enableCorpseFinder = v))
                .option(bool("glacite.enableParsingChatCorpseFinder", mining.glacite.enableParsingChatCorpseFinder, () -> o.glacite.enableParsingChatCorpseFinder, v -> o.glacite.enableParsingChatCorpseFinder = v))
                .option(bool("glacite.corpseShareButton", mining.glacite.corpseShareButton, () -> o.glacite.corpseShareButton, v -> o.glacite.corpseShareButton = v))
                .option(bool("glacite.enableCorpseProfitTracker", mining.glacite.enableCorpseProfitTracker, () -> o.glacite.enableCorpseProfitTracker, v -> o.glacite.enableCorpseProfitTracker = v))
                .option(bool("glacite.forceEnglishCorpseProfitTracker", mining.glacite.forceEnglishCorpseProfitTracker, () -> o.glacite.forceEnglishCorpseProfitTracker, v -> o.glacite.forceEnglishCorpseProfitTracker = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.crystalsHud"))
                .option(bool("crystalsHud.enabled", mining.crystalsHud.enabled, () -> o.crystalsHud.enabled, v -> o.crystalsHud.enabled = v))
                .option(bool("crystalsHud.showLocations", mining.crystalsHud.showLocations, () -> o.crystalsHud.showLocations, v -> o.crystalsHud.showLocations = v))
                .option(Option.<Integer>createBuilder()
                    .name(Component.translatable("skyme.mining.config.crystalsHud.locationSize"))
                    .description(OptionDescription.of(Component.translatable("skyme.mining.config.crystalsHud.locationSize.@Tooltip")))
                    .binding(mining.crystalsHud.locationSize, () -> o.crystalsHud.locationSize, v -> o.crystalsHud.locationSize = v)
                    .controller(option -> IntegerSliderControllerBuilder.create(option).range(4, 12).step(2))
                    .build())
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.crystalsWaypoints"))
                .option(bool("crystalsWaypoints.enabled", mining.crystalsWaypoints.enabled, () -> o.crystalsWaypoints.enabled, v -> o.crystalsWaypoints.enabled = v))
                .option(bool("crystalsWaypoints.namesOnlyWhenLookedAt", mining.crystalsWaypoints.namesOnlyWhenLookedAt, () -> o.crystalsWaypoints.namesOnlyWhenLookedAt, v -> o.crystalsWaypoints.namesOnlyWhenLookedAt = v))
                .option(bool("crystalsWaypoints.distanceWhenLookedAt", mining.crystalsWaypoints.distanceWhenLookedAt, () -> o.crystalsWaypoints.distanceWhenLookedAt, v -> o.crystalsWaypoints.distanceWhenLookedAt = v))
                .option(bool("crystalsWaypoints.zoneEntrances", mining.crystalsWaypoints.zoneEntrances, () -> o.crystalsWaypoints.zoneEntrances, v -> o.crystalsWaypoints.zoneEntrances = v))
                .option(bool("crystalsWaypoints.waypointList", mining.crystalsWaypoints.waypointList, () -> o.crystalsWaypoints.waypointList, v -> o.crystalsWaypoints.waypointList = v))
                .option(bool("crystalsWaypoints.findInChat", mining.crystalsWaypoints.findInChat, () -> o.crystalsWaypoints.findInChat, v -> o.crystalsWaypoints.findInChat = v))
                .option(bool("crystalsWaypoints.fairyGrottoSharePrompt", mining.crystalsWaypoints.fairyGrottoSharePrompt, () -> o.crystalsWaypoints.fairyGrottoSharePrompt, v -> o.crystalsWaypoints.fairyGrottoSharePrompt = v))
                .option(bool("crystalsWaypoints.shareWithSkyMePlayers", mining.crystalsWaypoints.shareWithSkyMePlayers, () -> o.crystalsWaypoints.shareWithSkyMePlayers, v -> o.crystalsWaypoints.shareWithSkyMePlayers = v))
                .option(bool("crystalsWaypoints.receiveFromSkyMePlayers", mining.crystalsWaypoints.receiveFromSkyMePlayers, () -> o.crystalsWaypoints.receiveFromSkyMePlayers, v -> o.crystalsWaypoints.receiveFromSkyMePlayers = v))
                .option(bool("crystalsWaypoints.skyblockerNetwork", mining.crystalsWaypoints.skyblockerNetwork, () -> o.crystalsWaypoints.skyblockerNetwork, v -> o.crystalsWaypoints.skyblockerNetwork = v))
                .option(bool("crystalsWaypoints.postFoundInChat", mining.crystalsWaypoints.postFoundInChat, () -> o.crystalsWaypoints.postFoundInChat, v -> o.crystalsWaypoints.postFoundInChat = v))
                .option(bool("crystalsWaypoints.allPlacesFoundAlert", mining.crystalsWaypoints.allPlacesFoundAlert, () -> o.crystalsWaypoints.allPlacesFoundAlert, v -> o.crystalsWaypoints.allPlacesFoundAlert = v))
                .option(bool("duplicateLobbyAlert", mining.duplicateLobbyAlert, () -> o.duplicateLobbyAlert, v -> o.duplicateLobbyAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.DUPLICATE_LOBBY))
                .option(SkyMeSoundOptions.volume(SkyMeSound.CRYSTAL_PLACES_FOUND))
                .option(bool("crystalsWaypoints.wishingCompassSolver", mining.crystalsWaypoints.wishingCompassSolver, () -> o.crystalsWaypoints.wishingCompassSolver, v -> o.crystalsWaypoints.wishingCompassSolver = v))
                .option(bool("crystalHollows.metalDetectorHelper", mining.crystalHollows.metalDetectorHelper, () -> o.crystalHollows.metalDetectorHelper, v -> o.crystalHollows.metalDetectorHelper = v))
                .option(bool("crystalHollows.professorRobotParts", mining.crystalHollows.professorRobotParts, () -> o.crystalHollows.professorRobotParts, v -> o.crystalHollows.professorRobotParts = v))
                .option(bool("crystalHollows.kingYolkarEgg", mining.crystalHollows.kingYolkarEgg, () -> o.crystalHollows.kingYolkarEgg, v -> o.crystalHollows.kingYolkarEgg = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.dwarvenWaypoints"))
                .option(bool("dwarvenWaypoints.enabled", mining.dwarvenWaypoints.enabled, () -> o.dwarvenWaypoints.enabled, v -> o.dwarvenWaypoints.enabled = v))
                .option(bool("dwarvenWaypoints.findInChat", mining.dwarvenWaypoints.findInChat, () -> o.dwarvenWaypoints.findInChat, v -> o.dwarvenWaypoints.findInChat = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.mining.config.glacite"))
                .option(bool("glacite.coldOverlay", mining.glacite.coldOverlay, () -> o.glacite.coldOverlay, v -> o.glacite.coldOverlay = v))
                .option(bool("glacite.coldOverlayInSafari", mining.glacite.coldOverlayInSafari, () -> o.glacite.coldOverlayInSafari, v -> o.glacite.coldOverlayInSafari = v))
                .build())
            .groups(ShMiningOptions.groups(mining.skyhanni, () -> other.mining.skyhanni))
            .groups(ScathaOptions.groups(mining.scatha, () -> other.mining.scatha))
            .group(SuperAnimationsOptions.miningGroup())
            .build();
    }

    /**
     * Builds one boolean toggle. key is relative to KEY and may contain dots for nested sections,
     * as in "pickobulusHelper.readyAlert". def is boxed into the binding's default value, while
     * get and set are the live accessors on the edited config. coloured(true) asks YACL to draw
     * the on/off text in colour. Nothing checks that the derived translation keys exist; Minecraft
     * shows a missing key as its raw string.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        // A new Option is built on every call, so each returned object belongs only to the group
        // it is added to. Two calls with the same key would give two separate toggles bound to the
        // same field.
        return Option.<Boolean>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(def, get, set)
            .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
            .build();
    }
}
