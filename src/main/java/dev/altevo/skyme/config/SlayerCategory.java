/*
 * Builds the YACL settings category for the slayer section of the mod's config, with one option
 * group per topic. The `defaults` object supplies each option's reset value, read once while the
 * screen is built. The live `config` object is read and written through getter and setter lambdas,
 * so edits go to whichever `SlayerConfig` instance it holds at that moment. Small private helpers
 * (`bool`, `slider`, `intField`, `color`, `highlight`, `scope`) build each option from a short
 * key. They add the shared prefix and a tooltip key, and pick the controller for the field type.
 * Some groups also pull in volume options and other groups built by `SkyMeSoundOptions`,
 * `CombatCategory` and `SuperAnimationsOptions`.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;
import dev.altevo.skyme.features.superanimations.SuperAnimationsOptions;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Holds only static builders and is never instantiated; `create` is the single entry point and
 * every other method feeds options or groups into it.
 */
public final class SlayerCategory {
    /**
     * Prefix prepended to every translation key built here, so `"highlightColor"` becomes
     * `"skyme.slayer.config.highlightColor"`, and its tooltip becomes
     * `"skyme.slayer.config.highlightColor.@Tooltip"`. Renaming it would orphan every entry in the
     * language files.
     */
    private static final String KEY = "skyme.slayer.config.";

    /**
     * Private so the class works purely as a namespace for its static factory methods.
     */
    private SlayerCategory() {
    }

    /**
     * Returns the whole slayer category, with groups added in the order they are chained below.
     * Each option pairs a default read from `defaults` with lambdas into `config`. Sound volume
     * options are placed directly after the toggle whose alert they voice. A new option needs
     * three matching pieces: a key, a default field and a getter/setter pair on the same path.
     * Otherwise reset and save would touch different fields.
     */
    public static ConfigCategory create(SkyMeConfig defaults, SkyMeConfig config) {
        // The defaults' slayer section is read eagerly, so each option's reset value is fixed at
        // the moment this screen is built.
        SlayerConfig slayer = defaults.slayer;
        // Re-reads `config.slayer` on every call instead of capturing the object once. Every
        // getter and setter below therefore reaches the `SlayerConfig` that `config` holds when
        // the option is read or saved. This holds even if that field is swapped for another
        // instance after the screen is built.
        Supplier<SlayerConfig> cfg = () -> config.slayer;

        // Slider ranges are chosen per option: `focusOpacity` 0 to 100, boss line width 1 to 10,
        // boss transparency 15 to 70, and twin claws delay 0 to 1000. The float threshold and the
        // two enum options not covered by a helper are built inline. The three per-boss vampire
        // groups differ only by their flag: `coopBoss` passes `true` and so gains the co-op
        // members field.
        return ConfigCategory.createBuilder()
            .name(Component.translatable(KEY + "category"))
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "general"))
                .option(highlight("highlightMinis", slayer.highlightMinis, () -> cfg.get().highlightMinis, v -> cfg.get().highlightMinis = v))
                .option(highlight("highlightBosses", slayer.highlightBosses, () -> cfg.get().highlightBosses, v -> cfg.get().highlightBosses = v))
                .option(color("highlightColor", slayer.highlightColor, () -> cfg.get().highlightColor, v -> cfg.get().highlightColor = v))
                .option(bool("enableHud", slayer.enableHud, () -> cfg.get().enableHud, v -> cfg.get().enableHud = v))
                .option(bool("focusMode", slayer.focusMode, () -> cfg.get().focusMode, v -> cfg.get().focusMode = v))
                .option(slider("focusOpacity", slayer.focusOpacity, () -> cfg.get().focusOpacity, v -> cfg.get().focusOpacity = v, 0, 100))
                .option(bool("bossbar", slayer.displayBossbar, () -> cfg.get().displayBossbar, v -> cfg.get().displayBossbar = v))
                .option(bool("bossSpawnAlert", slayer.bossSpawnAlert, () -> cfg.get().bossSpawnAlert, v -> cfg.get().bossSpawnAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SLAYER_BOSS_SPAWN))
                .option(bool("miniBossSpawnAlert", slayer.miniBossSpawnAlert, () -> cfg.get().miniBossSpawnAlert, v -> cfg.get().miniBossSpawnAlert = v))
                .option(bool("alertOtherMinibosses", slayer.alertOtherMinibosses, () -> cfg.get().alertOtherMinibosses, v -> cfg.get().alertOtherMinibosses = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SLAYER_MINIBOSS))
                .option(bool("showMiniBossNameInAlert", slayer.showMiniBossNameInAlert, () -> cfg.get().showMiniBossNameInAlert, v -> cfg.get().showMiniBossNameInAlert = v))
                .option(bool("slainTime", slayer.slainTime, () -> cfg.get().slainTime, v -> cfg.get().slainTime = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SLAYER_PERSONAL_BEST))
                .option(bool("highlightUnclaimedRewards", slayer.highlightUnclaimedRewards, () -> cfg.get().highlightUnclaimedRewards, v -> cfg.get().highlightUnclaimedRewards = v))
                .build())
            .group(alertFilterGroup(slayer.alertFilter, () -> cfg.get().alertFilter))
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "bossLine"))
                .option(bool("bossLine.enabled", slayer.bossLine.enabled, () -> cfg.get().bossLine.enabled, v -> cfg.get().bossLine.enabled = v))
                .option(color("bossLine.color", slayer.bossLine.color, () -> cfg.get().bossLine.color, v -> cfg.get().bossLine.color = v))
                .option(slider("bossLine.width", slayer.bossLine.width, () -> cfg.get().bossLine.width, v -> cfg.get().bossLine.width = v, 1, 10))
                .option(bool("bossLine.onlyWhenVisible", slayer.bossLine.onlyWhenVisible, () -> cfg.get().bossLine.onlyWhenVisible, v -> cfg.get().bossLine.onlyWhenVisible = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "callMaddox"))
                .option(bool("callMaddox.sendMessageOnFail", slayer.callMaddox.sendMessageOnFail, () -> cfg.get().callMaddox.sendMessageOnFail, v -> cfg.get().callMaddox.sendMessageOnFail = v))
                .option(bool("callMaddox.sendMessageOnKill", slayer.callMaddox.sendMessageOnKill, () -> cfg.get().callMaddox.sendMessageOnKill, v -> cfg.get().callMaddox.sendMessageOnKill = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "endermanSlayer"))
                .option(bool("endermanSlayer.enableYangGlyphsNotification", slayer.endermanSlayer.enableYangGlyphsNotification, () -> cfg.get().endermanSlayer.enableYangGlyphsNotification, v -> cfg.get().endermanSlayer.enableYangGlyphsNotification = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.VOIDGLOOM_YANG_GLYPH))
                .option(bool("endermanSlayer.highlightBeacons", slayer.endermanSlayer.highlightBeacons, () -> cfg.get().endermanSlayer.highlightBeacons, v -> cfg.get().endermanSlayer.highlightBeacons = v))
                .option(bool("endermanSlayer.highlightNukekubiHeads", slayer.endermanSlayer.highlightNukekubiHeads, () -> cfg.get().endermanSlayer.highlightNukekubiHeads, v -> cfg.get().endermanSlayer.highlightNukekubiHeads = v))
                .option(bool("endermanSlayer.lazerTimer", slayer.endermanSlayer.lazerTimer, () -> cfg.get().endermanSlayer.lazerTimer, v -> cfg.get().endermanSlayer.lazerTimer = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "vampireSlayer"))
                .option(bool("vampireSlayer.enableEffigyWaypoints", slayer.vampireSlayer.enableEffigyWaypoints, () -> cfg.get().vampireSlayer.enableEffigyWaypoints, v -> cfg.get().vampireSlayer.enableEffigyWaypoints = v))
                .option(bool("vampireSlayer.compactEffigyWaypoints", slayer.vampireSlayer.compactEffigyWaypoints, () -> cfg.get().vampireSlayer.compactEffigyWaypoints, v -> cfg.get().vampireSlayer.compactEffigyWaypoints = v))
                .option(slider("vampireSlayer.effigyUpdateFrequency", slayer.vampireSlayer.effigyUpdateFrequency, () -> cfg.get().vampireSlayer.effigyUpdateFrequency, v -> cfg.get().vampireSlayer.effigyUpdateFrequency = v, 1, 10))
                .option(bool("vampireSlayer.enableHolyIceIndicator", slayer.vampireSlayer.enableHolyIceIndicator, () -> cfg.get().vampireSlayer.enableHolyIceIndicator, v -> cfg.get().vampireSlayer.enableHolyIceIndicator = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.VAMPIRE_TWIN_CLAWS))
                .option(intField("vampireSlayer.holyIceIndicatorTickDelay", slayer.vampireSlayer.holyIceIndicatorTickDelay, () -> cfg.get().vampireSlayer.holyIceIndicatorTickDelay, v -> cfg.get().vampireSlayer.holyIceIndicatorTickDelay = v))
                .option(bool("vampireSlayer.holyIceReminder", slayer.vampireSlayer.holyIceReminder, () -> cfg.get().vampireSlayer.holyIceReminder, v -> cfg.get().vampireSlayer.holyIceReminder = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.VAMPIRE_HOLY_ICE))
                .option(slider("vampireSlayer.holyIceUpdateFrequency", slayer.vampireSlayer.holyIceUpdateFrequency, () -> cfg.get().vampireSlayer.holyIceUpdateFrequency, v -> cfg.get().vampireSlayer.holyIceUpdateFrequency = v, 1, 10))
                .option(bool("vampireSlayer.enableHealingMelonIndicator", slayer.vampireSlayer.enableHealingMelonIndicator, () -> cfg.get().vampireSlayer.enableHealingMelonIndicator, v -> cfg.get().vampireSlayer.enableHealingMelonIndicator = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.VAMPIRE_MELON))
                .option(Option.<Float>createBuilder()
                    .name(Component.translatable(KEY + "vampireSlayer.healingMelonHealthThreshold"))
                    .description(OptionDescription.of(Component.translatable(KEY + "vampireSlayer.healingMelonHealthThreshold.@Tooltip")))
                    .binding(slayer.vampireSlayer.healingMelonHealthThreshold, () -> cfg.get().vampireSlayer.healingMelonHealthThreshold, v -> cfg.get().vampireSlayer.healingMelonHealthThreshold = v)
                    .controller(FloatFieldControllerBuilder::create)
                    .build())
                .option(bool("vampireSlayer.enableSteakStakeIndicator", slayer.vampireSlayer.enableSteakStakeIndicator, () -> cfg.get().vampireSlayer.enableSteakStakeIndicator, v -> cfg.get().vampireSlayer.enableSteakStakeIndicator = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.VAMPIRE_STAKE))
                .option(slider("vampireSlayer.steakStakeUpdateFrequency", slayer.vampireSlayer.steakStakeUpdateFrequency, () -> cfg.get().vampireSlayer.steakStakeUpdateFrequency, v -> cfg.get().vampireSlayer.steakStakeUpdateFrequency = v, 1, 10))
                .option(bool("vampireSlayer.enableManiaIndicator", slayer.vampireSlayer.enableManiaIndicator, () -> cfg.get().vampireSlayer.enableManiaIndicator, v -> cfg.get().vampireSlayer.enableManiaIndicator = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.VAMPIRE_MANIA))
                .option(slider("vampireSlayer.maniaUpdateFrequency", slayer.vampireSlayer.maniaUpdateFrequency, () -> cfg.get().vampireSlayer.maniaUpdateFrequency, v -> cfg.get().vampireSlayer.maniaUpdateFrequency = v, 1, 10))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "blazeSlayer"))
                .option(Option.<SlayerConfig.BlazeSlayer.FirePillar>createBuilder()
                    .name(Component.translatable(KEY + "blazeSlayer.firePillarCountdown"))
                    .description(OptionDescription.of(Component.translatable(KEY + "blazeSlayer.firePillarCountdown.@Tooltip")))
                    .binding(slayer.blazeSlayer.firePillarCountdown, () -> cfg.get().blazeSlayer.firePillarCountdown, v -> cfg.get().blazeSlayer.firePillarCountdown = v)
                    .controller(o -> EnumControllerBuilder.create(o).enumClass(SlayerConfig.BlazeSlayer.FirePillar.class)
                        .formatValue(v -> Component.translatable(KEY + "blazeSlayer.firePillarCountdown." + ((SlayerConfig.BlazeSlayer.FirePillar) v).name())))
                    .build())
                .option(SkyMeSoundOptions.volume(SkyMeSound.BLAZE_FIRE_PILLAR))
                .option(bool("blazeSlayer.attunementHighlights", slayer.blazeSlayer.attunementHighlights, () -> cfg.get().blazeSlayer.attunementHighlights, v -> cfg.get().blazeSlayer.attunementHighlights = v))
                .option(bool("blazeSlayer.daggerAlert", slayer.blazeSlayer.daggerAlert, () -> cfg.get().blazeSlayer.daggerAlert, v -> cfg.get().blazeSlayer.daggerAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.BLAZE_DAGGER))
                .option(bool("blazeSlayer.daggerHotbarHighlight", slayer.blazeSlayer.daggerHotbarHighlight, () -> cfg.get().blazeSlayer.daggerHotbarHighlight, v -> cfg.get().blazeSlayer.daggerHotbarHighlight = v))
                .option(bool("blazeSlayer.clearView", slayer.blazeSlayer.clearView, () -> cfg.get().blazeSlayer.clearView, v -> cfg.get().blazeSlayer.clearView = v))
                .option(bool("blazeSlayer.hideDaggerWarning", slayer.blazeSlayer.hideDaggerWarning, () -> cfg.get().blazeSlayer.hideDaggerWarning, v -> cfg.get().blazeSlayer.hideDaggerWarning = v))
                .option(bool("blazeSlayer.muteBlazeSounds", slayer.blazeSlayer.muteBlazeSounds, () -> cfg.get().blazeSlayer.muteBlazeSounds, v -> cfg.get().blazeSlayer.muteBlazeSounds = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "wolfSlayer"))
                .option(bool("wolfSlayer.hideSvenPupNametag", slayer.wolfSlayer.hideSvenPupNametag, () -> cfg.get().wolfSlayer.hideSvenPupNametag, v -> cfg.get().wolfSlayer.hideSvenPupNametag = v))
                .option(bool("wolfSlayer.muteWolfSounds", slayer.wolfSlayer.muteWolfSounds, () -> cfg.get().wolfSlayer.muteWolfSounds, v -> cfg.get().wolfSlayer.muteWolfSounds = v))
                .option(bool("spiderSlayer.muteSpiderSounds", slayer.spiderSlayer.muteSpiderSounds, () -> cfg.get().spiderSlayer.muteSpiderSounds, v -> cfg.get().spiderSlayer.muteSpiderSounds = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "skyhanni.activeBossTransparency"))
                .option(bool("skyhanni.activeBossTransparency.enabled", slayer.skyhanni.activeBossTransparency.enabled, () -> cfg.get().skyhanni.activeBossTransparency.enabled, v -> cfg.get().skyhanni.activeBossTransparency.enabled = v))
                .option(slider("skyhanni.activeBossTransparency.transparencyLevel", slayer.skyhanni.activeBossTransparency.transparencyLevel, () -> cfg.get().skyhanni.activeBossTransparency.transparencyLevel, v -> cfg.get().skyhanni.activeBossTransparency.transparencyLevel = v, 15, 70))
                .option(bool("skyhanni.activeBossTransparency.applyToPlayers", slayer.skyhanni.activeBossTransparency.applyToPlayers, () -> cfg.get().skyhanni.activeBossTransparency.applyToPlayers, v -> cfg.get().skyhanni.activeBossTransparency.applyToPlayers = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "skyhanni"))
                .option(bool("skyhanni.blockNotSpawnable", slayer.skyhanni.blockNotSpawnable, () -> cfg.get().skyhanni.blockNotSpawnable, v -> cfg.get().skyhanni.blockNotSpawnable = v))
                .option(bool("skyhanni.timeMessages.timeToKill", slayer.skyhanni.timeMessages.timeToKill, () -> cfg.get().skyhanni.timeMessages.timeToKill, v -> cfg.get().skyhanni.timeMessages.timeToKill = v))
                .option(bool("skyhanni.timeMessages.questComplete", slayer.skyhanni.timeMessages.questComplete, () -> cfg.get().skyhanni.timeMessages.questComplete, v -> cfg.get().skyhanni.timeMessages.questComplete = v))
                .option(bool("skyhanni.timeMessages.compact", slayer.skyhanni.timeMessages.compact, () -> cfg.get().skyhanni.timeMessages.compact, v -> cfg.get().skyhanni.timeMessages.compact = v))
                .option(bool("skyhanni.spider.highlightInvincible", slayer.skyhanni.spider.highlightInvincible, () -> cfg.get().skyhanni.spider.highlightInvincible, v -> cfg.get().skyhanni.spider.highlightInvincible = v))
                .option(color("skyhanni.spider.highlightInvincibleColor", slayer.skyhanni.spider.highlightInvincibleColor, () -> cfg.get().skyhanni.spider.highlightInvincibleColor, v -> cfg.get().skyhanni.spider.highlightInvincibleColor = v))
                .option(bool("skyhanni.spider.highlightEggSacs", slayer.skyhanni.spider.highlightEggSacs, () -> cfg.get().skyhanni.spider.highlightEggSacs, v -> cfg.get().skyhanni.spider.highlightEggSacs = v))
                .option(color("skyhanni.spider.eggSacHighlightColor", slayer.skyhanni.spider.eggSacHighlightColor, () -> cfg.get().skyhanni.spider.eggSacHighlightColor, v -> cfg.get().skyhanni.spider.eggSacHighlightColor = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "skyhanni.extra"))
                .option(bool("skyhanni.questWarning", slayer.skyhanni.questWarning, () -> cfg.get().skyhanni.questWarning, v -> cfg.get().skyhanni.questWarning = v))
                .option(bool("skyhanni.questWarningTitle", slayer.skyhanni.questWarningTitle, () -> cfg.get().skyhanni.questWarningTitle, v -> cfg.get().skyhanni.questWarningTitle = v))
                .option(bool("skyhanni.gummyWarning", slayer.skyhanni.gummyWarning, () -> cfg.get().skyhanni.gummyWarning, v -> cfg.get().skyhanni.gummyWarning = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.GUMMY_WARNING))
                .option(bool("skyhanni.beacon.highlightBeacon", slayer.skyhanni.beacon.highlightBeacon, () -> cfg.get().skyhanni.beacon.highlightBeacon, v -> cfg.get().skyhanni.beacon.highlightBeacon = v))
                .option(color("skyhanni.beacon.beaconColor", slayer.skyhanni.beacon.beaconColor, () -> cfg.get().skyhanni.beacon.beaconColor, v -> cfg.get().skyhanni.beacon.beaconColor = v))
                .option(bool("skyhanni.itemsOnGround.enabled", slayer.skyhanni.itemsOnGround.enabled, () -> cfg.get().skyhanni.itemsOnGround.enabled, v -> cfg.get().skyhanni.itemsOnGround.enabled = v))
                .option(intField("skyhanni.itemsOnGround.minimumPrice", slayer.skyhanni.itemsOnGround.minimumPrice, () -> cfg.get().skyhanni.itemsOnGround.minimumPrice, v -> cfg.get().skyhanni.itemsOnGround.minimumPrice = v))
                .option(bool("skyhanni.rngMeterDisplay.enabled", slayer.skyhanni.rngMeterDisplay.enabled, () -> cfg.get().skyhanni.rngMeterDisplay.enabled, v -> cfg.get().skyhanni.rngMeterDisplay.enabled = v))
                .option(bool("skyhanni.rngMeterDisplay.warnEmpty", slayer.skyhanni.rngMeterDisplay.warnEmpty, () -> cfg.get().skyhanni.rngMeterDisplay.warnEmpty, v -> cfg.get().skyhanni.rngMeterDisplay.warnEmpty = v))
                .option(bool("skyhanni.rngMeterDisplay.hideChat", slayer.skyhanni.rngMeterDisplay.hideChat, () -> cfg.get().skyhanni.rngMeterDisplay.hideChat, v -> cfg.get().skyhanni.rngMeterDisplay.hideChat = v))
                .option(bool("skyhanni.profitTracker.enabled", slayer.skyhanni.profitTracker.enabled, () -> cfg.get().skyhanni.profitTracker.enabled, v -> cfg.get().skyhanni.profitTracker.enabled = v))
                .build())
            .group(CombatCategory.trackerGroup(Component.translatable(KEY + "skyhanni.profitTracker.tracker"), slayer.skyhanni.profitTracker.tracker, () -> cfg.get().skyhanni.profitTracker.tracker))
            .group(vampireGroup("ownBoss", slayer.skyhanni.vampire.ownBoss, () -> cfg.get().skyhanni.vampire.ownBoss, false))
            .group(vampireGroup("othersBoss", slayer.skyhanni.vampire.othersBoss, () -> cfg.get().skyhanni.vampire.othersBoss, false))
            .group(vampireGroup("coopBoss", slayer.skyhanni.vampire.coopBoss, () -> cfg.get().skyhanni.vampire.coopBoss, true))
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "skyhanni.vampire"))
                .option(bool("skyhanni.vampire.changeColorWhenCanSteak", slayer.skyhanni.vampire.changeColorWhenCanSteak, () -> cfg.get().skyhanni.vampire.changeColorWhenCanSteak, v -> cfg.get().skyhanni.vampire.changeColorWhenCanSteak = v))
                .option(color("skyhanni.vampire.steakColor", slayer.skyhanni.vampire.steakColor, () -> cfg.get().skyhanni.vampire.steakColor, v -> cfg.get().skyhanni.vampire.steakColor = v))
                .option(slider("skyhanni.vampire.twinclawsDelay", slayer.skyhanni.vampire.twinclawsDelay, () -> cfg.get().skyhanni.vampire.twinclawsDelay, v -> cfg.get().skyhanni.vampire.twinclawsDelay = v, 0, 1000))
                .option(bool("skyhanni.vampire.killerSpringFixSoundSpam", slayer.skyhanni.vampire.killerSpringFixSoundSpam, () -> cfg.get().skyhanni.vampire.killerSpringFixSoundSpam, v -> cfg.get().skyhanni.vampire.killerSpringFixSoundSpam = v))
                .build())
            .group(SuperAnimationsOptions.slayerGroup())
            .build();
    }

    /**
     * Builds the alert filter group of ten `AlertScope` choices, one per alert type. `filter`
     * gives the defaults. `cfg` resolves the live `AlertFilter` on each call, and the caller
     * passes it as `() -> cfg.get().alertFilter`, so it too follows the current `config.slayer`.
     */
    private static OptionGroup alertFilterGroup(SlayerConfig.AlertFilter filter, Supplier<SlayerConfig.AlertFilter> cfg) {
        // The group title uses key `alertFilter`, and each option's key is nested under the same
        // word by `scope`.
        return OptionGroup.createBuilder()
            .name(Component.translatable(KEY + "alertFilter"))
            .option(scope("daggerTitles", filter.daggerTitles, () -> cfg.get().daggerTitles, v -> cfg.get().daggerTitles = v))
            .option(scope("firePillars", filter.firePillars, () -> cfg.get().firePillars, v -> cfg.get().firePillars = v))
            .option(scope("attunementHighlights", filter.attunementHighlights, () -> cfg.get().attunementHighlights, v -> cfg.get().attunementHighlights = v))
            .option(scope("beacons", filter.beacons, () -> cfg.get().beacons, v -> cfg.get().beacons = v))
            .option(scope("nukekubiHeads", filter.nukekubiHeads, () -> cfg.get().nukekubiHeads, v -> cfg.get().nukekubiHeads = v))
            .option(scope("lazerTimer", filter.lazerTimer, () -> cfg.get().lazerTimer, v -> cfg.get().lazerTimer = v))
            .option(scope("vampireAlerts", filter.vampireAlerts, () -> cfg.get().vampireAlerts, v -> cfg.get().vampireAlerts = v))
            .option(scope("tarantulaHighlights", filter.tarantulaHighlights, () -> cfg.get().tarantulaHighlights, v -> cfg.get().tarantulaHighlights = v))
            .option(scope("bossHighlight", filter.bossHighlight, () -> cfg.get().bossHighlight, v -> cfg.get().bossHighlight = v))
            .option(scope("damageIndicator", filter.damageIndicator, () -> cfg.get().damageIndicator, v -> cfg.get().damageIndicator = v))
            .build();
    }

    /**
     * Builds one enum option for an alert scope. The name key is `"alertFilter." + key`, so
     * `"beacons"` becomes `"skyme.slayer.config.alertFilter.beacons"` with a matching `.@Tooltip`
     * key. Value labels come from `"alertFilter.scope." + constant name`. All ten filter options
     * therefore share one set of label translations, and adding a constant to `AlertScope` needs
     * just one new entry.
     */
    private static Option<SlayerConfig.AlertScope> scope(String key, SlayerConfig.AlertScope value, Supplier<SlayerConfig.AlertScope> get, Consumer<SlayerConfig.AlertScope> set) {
        // The enum controller offers every constant of `AlertScope`, and `formatValue` turns each
        // one into its translated label instead of showing the raw constant name.
        return Option.<SlayerConfig.AlertScope>createBuilder()
            .name(Component.translatable(KEY + "alertFilter." + key))
            .description(OptionDescription.of(Component.translatable(KEY + "alertFilter." + key + ".@Tooltip")))
            .binding(value, get, set)
            .controller(o -> EnumControllerBuilder.create(o).enumClass(SlayerConfig.AlertScope.class)
                .formatValue(v -> Component.translatable(KEY + "alertFilter.scope." + ((SlayerConfig.AlertScope) v).name())))
            .build();
    }

    /**
     * Builds a collapsed group for one vampire boss view; `name` sets only the group title. Option
     * keys all use the fixed `"skyhanni.vampire."` prefix, so the own, others and co-op groups
     * share the same option labels and tooltips. Only their titles and bound objects differ. `sub`
     * gives defaults and `cfg` resolves the live `VampireBoss` for that view.
     */
    private static OptionGroup vampireGroup(String name, SlayerConfig.VampireBoss sub, Supplier<SlayerConfig.VampireBoss> cfg, boolean coop) {
        // Shared key prefix, for example name `"coopBoss"` gives title key
        // `"skyme.slayer.config.skyhanni.vampire.coopBoss"`, and option `"highlight"` gives
        // `"skyme.slayer.config.skyhanni.vampire.highlight"`.
        String p = "skyhanni.vampire.";
        // The builder is kept in a variable rather than built in one chain, because the co-op
        // field must be added conditionally before `build`. `collapsed(true)` shows the group
        // folded when the screen opens.
        OptionGroup.Builder b = OptionGroup.createBuilder()
            .name(Component.translatable(KEY + p + name))
            .collapsed(true)
            .option(bool(p + "highlight", sub.highlight, () -> cfg.get().highlight, v -> cfg.get().highlight = v))
            .option(color(p + "highlightColor", sub.highlightColor, () -> cfg.get().highlightColor, v -> cfg.get().highlightColor = v))
            .option(bool(p + "steakAlert", sub.steakAlert, () -> cfg.get().steakAlert, v -> cfg.get().steakAlert = v))
            .option(bool(p + "twinClawsTitle", sub.twinClawsTitle, () -> cfg.get().twinClawsTitle, v -> cfg.get().twinClawsTitle = v));
        // Only the co-op group gets the free text members field, added after the four shared
        // options so it appears last. It binds a `String` through a plain text controller, so the
        // stored text is whatever the user typed, with no parsing here.
        if (coop) b.option(Option.<String>createBuilder()
            .name(Component.translatable(KEY + p + "coopMembers"))
            .description(OptionDescription.of(Component.translatable(KEY + p + "coopMembers.@Tooltip")))
            .binding(sub.coopMembers, () -> cfg.get().coopMembers, v -> cfg.get().coopMembers = v)
            .controller(StringControllerBuilder::create).build());
        // Built only after the optional co-op field has been added, so both variants come out of
        // the same builder.
        return b.build();
    }

    /**
     * Builds the enum option used by both `highlightMinis` and `highlightBosses`. Their value
     * labels share keys of the form `"highlight." + constant name`, for example
     * `"skyme.slayer.config.highlight.<NAME>"`. The name and tooltip still come from the
     * per-option key.
     */
    private static Option<SlayerConfig.HighlightSlayerEntities> highlight(String key, SlayerConfig.HighlightSlayerEntities value, Supplier<SlayerConfig.HighlightSlayerEntities> get, Consumer<SlayerConfig.HighlightSlayerEntities> set) {
        // The controller cycles through every `HighlightSlayerEntities` constant, and the default
        // passed in as `value` is what reset restores.
        return Option.<SlayerConfig.HighlightSlayerEntities>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(value, get, set)
            .controller(o -> EnumControllerBuilder.create(o).enumClass(SlayerConfig.HighlightSlayerEntities.class)
                .formatValue(v -> Component.translatable(KEY + "highlight." + ((SlayerConfig.HighlightSlayerEntities) v).name())))
            .build();
    }

    /**
     * Parameters are key, default, getter and setter, in that order, matching the other field
     * helpers. The config fields are primitive booleans, so the lambdas box and unbox across the
     * `Supplier` and `Consumer`.
     */
    private static Option<Boolean> bool(String k, boolean v, Supplier<Boolean> g, Consumer<Boolean> s) {
        // `coloured(true)` asks the boolean controller to draw its on and off text in colour. The
        // tooltip key is always the option key plus `.@Tooltip`.
        return Option.<Boolean>createBuilder().name(Component.translatable(KEY + k)).description(OptionDescription.of(Component.translatable(KEY + k + ".@Tooltip"))).binding(v, g, s).controller(b -> BooleanControllerBuilder.create(b).coloured(true)).build();
    }

    /**
     * Integer option shown as a slider limited to `min` through `max`. Each caller picks its own
     * range, for example the update frequency sliders use 1 to 10.
     */
    private static Option<Integer> slider(String k, int v, Supplier<Integer> g, Consumer<Integer> s, int min, int max) {
        // The range is inclusive with `step(1)`, so 0 to 100 gives 101 positions. The default
        // passed as `v` is not checked against the range here.
        return Option.<Integer>createBuilder().name(Component.translatable(KEY + k)).description(OptionDescription.of(Component.translatable(KEY + k + ".@Tooltip"))).binding(v, g, s).controller(o -> IntegerSliderControllerBuilder.create(o).range(min, max).step(1)).build();
    }

    /**
     * Integer option typed into a text field with no range given, used where values have no
     * natural upper limit, such as the minimum price and the tick delay.
     */
    private static Option<Integer> intField(String k, int v, Supplier<Integer> g, Consumer<Integer> s) {
        // Uses the field controller's plain `create` without extra settings, unlike the slider
        // helper.
        return Option.<Integer>createBuilder().name(Component.translatable(KEY + k)).description(OptionDescription.of(Component.translatable(KEY + k + ".@Tooltip"))).binding(v, g, s).controller(IntegerFieldControllerBuilder::create).build();
    }

    /**
     * Config stores colours as packed ARGB ints, while the option edits `java.awt.Color`. The
     * binding converts both ways on every read and write. `new Color(v, true)` keeps the top byte
     * as alpha, and `getRGB()` packs it back. For example, `0x80FF0000` becomes red 255 with alpha
     * 128 and returns as `0x80FF0000` unchanged. With `false` instead, the alpha would be forced
     * to 255 on the way in.
     */
    private static Option<Color> color(String k, int v, Supplier<Integer> g, Consumer<Integer> s) {
        // `allowAlpha(true)` lets the picker edit that top byte, matching the `true` flag in both
        // conversions. A new `Color` is built on each read, so the stored int remains the only
        // saved value.
        return Option.<Color>createBuilder().name(Component.translatable(KEY + k)).description(OptionDescription.of(Component.translatable(KEY + k + ".@Tooltip"))).binding(new Color(v, true), () -> new Color(g.get(), true), c -> s.accept(c.getRGB())).controller(o -> ColorControllerBuilder.create(o).allowAlpha(true)).build();
    }
}
