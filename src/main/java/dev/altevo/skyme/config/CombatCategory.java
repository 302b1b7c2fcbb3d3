/*
 * Builds the combat section of a YACL settings screen, grouping options for mob highlights, End
 * Island, ghost counter, deployables, Spider's Den, damage indicator, flare, party members and
 * profit trackers. create chains the groups in their on-screen order and hands each option three
 * things: a default read from the defaults config, a getter and a setter that both go through
 * config.combat when called. Small private helpers (bool, slider, intField, enumOption, color)
 * turn a short key into name and tooltip translation keys under one prefix. Set-valued settings
 * are shown as one checkbox per enum constant, and each toggle rebuilds the set before storing it.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Static-only holder for the combat category factory and its option helpers; final with a private
 * constructor so it is never subclassed or instantiated.
 */
public final class CombatCategory {

    /**
     * Translation key prefix shared by the helpers: a helper key such as "flare.enabled" becomes
     * the name key "skyme.combat.config.flare.enabled" and the tooltip key
     * "skyme.combat.config.flare.enabled.@Tooltip".
     */
    private static final String KEY = "skyme.combat.config.";

    /**
     * Blocks instantiation, since every member is static.
     */
    private CombatCategory() {}

    /**
     * Returns the complete combat category; defaults supplies the reset values and config is the
     * live object that the option getters and setters read and write.
     */
    public static ConfigCategory create(SkyMeConfig defaults, SkyMeConfig config) {
        // Default values are read from this object once, while the category is being built, and
        // become each binding's reset value.
        CombatConfig c = defaults.combat;
        // Getters and setters go through this supplier rather than a captured CombatConfig, so
        // they reach whatever object config.combat refers to when YACL calls them, even if that
        // field is replaced after the screen is built.
        Supplier<CombatConfig> cs = () -> config.combat;

        // Group order here is the order shown on screen; the ghost text-line list uses its own key
        // pattern "ghostCounter.line.NAME" for value labels and a setter that copies into a new
        // ArrayList, so the config does not keep the list instance YACL passes in.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.combat.config.category"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "mobs"))
                        .option(bool("mobs.areaBossHighlight", c.mobs.areaBossHighlight, () -> cs.get().mobs.areaBossHighlight, v -> cs.get().mobs.areaBossHighlight = v))
                        .option(bool("mobs.arachneKeeperHighlight", c.mobs.arachneKeeperHighlight, () -> cs.get().mobs.arachneKeeperHighlight, v -> cs.get().mobs.arachneKeeperHighlight = v))
                        .option(bool("mobs.corleoneHighlighter", c.mobs.corleoneHighlighter, () -> cs.get().mobs.corleoneHighlighter, v -> cs.get().mobs.corleoneHighlighter = v))
                        .option(bool("mobs.specialZealotHighlighter", c.mobs.specialZealotHighlighter, () -> cs.get().mobs.specialZealotHighlighter, v -> cs.get().mobs.specialZealotHighlighter = v))
                        .option(bool("mobs.arachneBossHighlighter", c.mobs.arachneBossHighlighter, () -> cs.get().mobs.arachneBossHighlighter , v -> cs.get().mobs.arachneBossHighlighter = v))
                        .option(bool("mobs.showArachneSpawnTimer", c.mobs.showArachneSpawnTimer, () -> cs.get().mobs.showArachneSpawnTimer , v -> cs.get().mobs.showArachneSpawnTimer = v))
                        .option(bool("mobs.arachneKillTimer", c.mobs.arachneKillTimer, () -> cs.get().mobs.arachneKillTimer , v -> cs.get().mobs.arachneKillTimer = v))
                        .option(bool("mobs.endermanTeleportationHider", c.mobs.endermanTeleportationHider, () -> cs.get().mobs.endermanTeleportationHider , v -> cs.get().mobs.endermanTeleportationHider = v))
                        .option(bool("mobs.hideNameTagArachneMinis", c.mobs.hideNameTagArachneMinis, () -> cs.get().mobs.hideNameTagArachneMinis , v -> cs.get().mobs.hideNameTagArachneMinis = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "endIsland"))
                        .option(bool("endIsland.dragon.superiorNotify", c.endIsland.dragon.superiorNotify, () -> cs.get().endIsland.dragon.superiorNotify, v -> cs.get().endIsland.dragon.superiorNotify = v))
                        .option(bool("endIsland.dragon.chat", c.endIsland.dragon.chat, () -> cs.get().endIsland.dragon.chat, v -> cs.get().endIsland.dragon.chat = v))
                        .option(bool("endIsland.endstoneProtectorChat", c.endIsland.endstoneProtectorChat, () -> cs.get().endIsland.endstoneProtectorChat, v -> cs.get().endIsland.endstoneProtectorChat = v))
                        .option(bool("endIsland.dragon.messagePrefix", c.endIsland.dragon.messagePrefix, () -> cs.get().endIsland.dragon.messagePrefix, v -> cs.get().endIsland.dragon.messagePrefix = v))
                        .option(bool("endIsland.draconicSacrificeTracker.enabled", c.endIsland.draconicSacrificeTracker.enabled, () -> cs.get().endIsland.draconicSacrificeTracker.enabled, v -> cs.get().endIsland.draconicSacrificeTracker.enabled = v))
                        .option(bool("endIsland.draconicSacrificeTracker.onlyInVoidSlate", c.endIsland.draconicSacrificeTracker.onlyInVoidSlate, () -> cs.get().endIsland.draconicSacrificeTracker.onlyInVoidSlate, v -> cs.get().endIsland.draconicSacrificeTracker.onlyInVoidSlate = v))
                        .build())
                .group(trackerGroup("draconicTracker", c.endIsland.draconicSacrificeTracker.tracker, () -> cs.get().endIsland.draconicSacrificeTracker.tracker))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "ghostCounter"))
                        .option(bool("ghostCounter.enabled", c.ghostCounter.enabled, () -> cs.get().ghostCounter.enabled, v -> cs.get().ghostCounter.enabled = v))
                        .build())
                .group(ListOption.<CombatConfig.GhostLine>createBuilder()
                        .name(Component.translatable(KEY + "ghostCounter.textLines"))
                        .description(OptionDescription.of(Component.translatable(KEY + "ghostCounter.textLines.@Tooltip")))
                        .binding(c.ghostCounter.textLines, () -> cs.get().ghostCounter.textLines, v -> cs.get().ghostCounter.textLines = new ArrayList<>(v))
                        .controller(o -> EnumControllerBuilder.create(o)
                                .enumClass(CombatConfig.GhostLine.class)
                                .formatValue(item -> Component.translatable(KEY + "ghostCounter.line." + item.name())))
                        .initial(CombatConfig.GhostLine.KILLS)
                        .collapsed(true)
                        .build())
                .group(trackerGroup("ghostTracker", c.ghostCounter.tracker, () -> cs.get().ghostCounter.tracker))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "deployable"))
                        .option(bool("deployable.enabled", c.deployable.enabled, () -> cs.get().deployable.enabled, v -> cs.get().deployable.enabled = v))
                        .option(bool("deployable.highestTierOnly", c.deployable.highestTierOnly, () -> cs.get().deployable.highestTierOnly, v -> cs.get().deployable.highestTierOnly = v))
                        .option(bool("deployable.removedAlert", c.deployable.removedAlert, () -> cs.get().deployable.removedAlert, v -> cs.get().deployable.removedAlert = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.DEPLOYABLE_REMOVED))
                        .option(deployableType(CombatConfig.DeployableType.FLUX, c, cs))
                        .option(deployableType(CombatConfig.DeployableType.LANTERN, c, cs))
                        .option(deployableType(CombatConfig.DeployableType.UMBERELLA, c, cs))
                        .option(deployableType(CombatConfig.DeployableType.BLACK_HOLE, c, cs))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "spidersDen"))
                        .option(bool("broodmother.countdown", c.broodmother.countdown, () -> cs.get().broodmother.countdown, v -> cs.get().broodmother.countdown = v))
                        .option(bool("cocoonOverlay.showCocoonTimerTillHatch", c.cocoonOverlay.showCocoonTimerTillHatch, () -> cs.get().cocoonOverlay.showCocoonTimerTillHatch, v -> cs.get().cocoonOverlay.showCocoonTimerTillHatch = v))
                        .option(bool("cocoonOverlay.showCocoonContainedMobName", c.cocoonOverlay.showCocoonContainedMobName, () -> cs.get().cocoonOverlay.showCocoonContainedMobName, v -> cs.get().cocoonOverlay.showCocoonContainedMobName = v))
                        .build())
                .group(damageIndicatorGroup(c.damageIndicator, () -> cs.get().damageIndicator))
                .group(bossCategoryGroup(c.damageIndicator, () -> cs.get().damageIndicator))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "flare"))
                        .option(bool("flare.enabled", c.flare.enabled, () -> cs.get().flare.enabled, v -> cs.get().flare.enabled = v))
                        .option(enumOption("flare.displayType", CombatConfig.FlareDisplayType.class, c.flare.displayType, () -> cs.get().flare.displayType, v -> cs.get().flare.displayType = v))
                        .option(bool("flare.showManaBuff", c.flare.showManaBuff, () -> cs.get().flare.showManaBuff, v -> cs.get().flare.showManaBuff = v))
                        .option(enumOption("flare.alertType", CombatConfig.FlareAlertType.class, c.flare.alertType, () -> cs.get().flare.alertType, v -> cs.get().flare.alertType = v))
                        .option(slider("flare.warnWhenAboutToExpire", c.flare.warnWhenAboutToExpire, () -> cs.get().flare.warnWhenAboutToExpire, v -> cs.get().flare.warnWhenAboutToExpire = v, 1, 60))
                        .option(bool("flare.expireSound", c.flare.expireSound, () -> cs.get().flare.expireSound, v -> cs.get().flare.expireSound = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.FLARE_EXPIRE))
                        .option(bool("flare.flashScreen", c.flare.flashScreen, () -> cs.get().flare.flashScreen, v -> cs.get().flare.flashScreen = v))
                        .option(color("flare.flashColor", c.flare.flashColor, () -> cs.get().flare.flashColor, v -> cs.get().flare.flashColor = v))
                        .option(enumOption("flare.outlineType", CombatConfig.FlareOutlineType.class, c.flare.outlineType, () -> cs.get().flare.outlineType, v -> cs.get().flare.outlineType = v))
                        .option(color("flare.warningColor", c.flare.warningColor, () -> cs.get().flare.warningColor, v -> cs.get().flare.warningColor = v))
                        .option(color("flare.alertColor", c.flare.alertColor, () -> cs.get().flare.alertColor, v -> cs.get().flare.alertColor = v))
                        .option(color("flare.sosColor", c.flare.sosColor, () -> cs.get().flare.sosColor, v -> cs.get().flare.sosColor = v))
                        .option(bool("flare.hideParticles", c.flare.hideParticles, () -> cs.get().flare.hideParticles, v -> cs.get().flare.hideParticles = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "partyMembers"))
                        .option(bool("partyMembers.enabled", c.partyMembers.enabled, () -> cs.get().partyMembers.enabled, v -> cs.get().partyMembers.enabled = v))
                        .option(color("partyMembers.outlineColor", c.partyMembers.outlineColor, () -> cs.get().partyMembers.outlineColor, v -> cs.get().partyMembers.outlineColor = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "endTrackers"))
                        .option(bool("enderNodeTracker.enabled", c.enderNodeTracker.enabled, () -> cs.get().enderNodeTracker.enabled, v -> cs.get().enderNodeTracker.enabled = v))
                        .option(bool("enderNodeTracker.onlyPickaxe", c.enderNodeTracker.onlyPickaxe, () -> cs.get().enderNodeTracker.onlyPickaxe, v -> cs.get().enderNodeTracker.onlyPickaxe = v))
                        .option(bool("dragonProfitTracker.enabled", c.dragonProfitTracker.enabled, () -> cs.get().dragonProfitTracker.enabled, v -> cs.get().dragonProfitTracker.enabled = v))
                        .option(bool("dragonProfitTracker.countLeechedDragons", c.dragonProfitTracker.countLeechedDragons, () -> cs.get().dragonProfitTracker.countLeechedDragons, v -> cs.get().dragonProfitTracker.countLeechedDragons = v))
                        .build())
                .group(trackerGroup("enderNodeTracker.tracker", c.enderNodeTracker.tracker, () -> cs.get().enderNodeTracker.tracker))
                .group(trackerGroup("dragonProfitTracker.tracker", c.dragonProfitTracker.tracker, () -> cs.get().dragonProfitTracker.tracker))
                .build();
    }

    /**
     * Builds the damage indicator group from one DamageIndicator defaults object and a supplier of
     * the live one; bossCategoryGroup receives the same pair, so both groups edit the same object.
     */
    private static OptionGroup damageIndicatorGroup(CombatConfig.DamageIndicator d, Supplier<CombatConfig.DamageIndicator> cs) {
        // Sub-prefix joined to each option key, so "enabled" resolves to
        // "skyme.combat.config.damageIndicator.enabled" once bool adds KEY.
        String p = "damageIndicator.";
        // The group name is written as a literal that equals KEY plus "damageIndicator"; the
        // option list is flat and its order is the display order.
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.combat.config.damageIndicator"))
                .option(bool(p + "enabled", d.enabled, () -> cs.get().enabled, v -> cs.get().enabled = v))
                .option(enumOption(p + "bossName", CombatConfig.NameVisibility.class, d.bossName, () -> cs.get().bossName, v -> cs.get().bossName = v))
                .option(bool(p + "showDamageOverTime", d.showDamageOverTime, () -> cs.get().showDamageOverTime, v -> cs.get().showDamageOverTime = v))
                .option(bool(p + "bossHpBox", d.bossHpBox, () -> cs.get().bossHpBox, v -> cs.get().bossHpBox = v))
                .option(bool(p + "timeToKillSlayer", d.timeToKillSlayer, () -> cs.get().timeToKillSlayer, v -> cs.get().timeToKillSlayer = v))
                .option(bool(p + "hideDamageSplash", d.hideDamageSplash, () -> cs.get().hideDamageSplash, v -> cs.get().hideDamageSplash = v))
                .option(bool(p + "hideVanillaNametag", d.hideVanillaNametag, () -> cs.get().hideVanillaNametag, v -> cs.get().hideVanillaNametag = v))
                .option(bool(p + "shurikenIndicator", d.shurikenIndicator, () -> cs.get().shurikenIndicator, v -> cs.get().shurikenIndicator = v))
                .option(bool(p + "twilightIndicator", d.twilightIndicator, () -> cs.get().twilightIndicator, v -> cs.get().twilightIndicator = v))
                .option(bool(p + "compactStatusEffects", d.compactStatusEffects, () -> cs.get().compactStatusEffects, v -> cs.get().compactStatusEffects = v))
                .option(bool(p + "endermanPhaseDisplay", d.endermanPhaseDisplay, () -> cs.get().endermanPhaseDisplay, v -> cs.get().endermanPhaseDisplay = v))
                .option(bool(p + "laserPhaseTimer", d.laserPhaseTimer, () -> cs.get().laserPhaseTimer, v -> cs.get().laserPhaseTimer = v))
                .option(bool(p + "showHealthDuringLaser", d.showHealthDuringLaser, () -> cs.get().showHealthDuringLaser, v -> cs.get().showHealthDuringLaser = v))
                .option(bool(p + "blazePhaseDisplay", d.blazePhaseDisplay, () -> cs.get().blazePhaseDisplay, v -> cs.get().blazePhaseDisplay = v))
                .option(bool(p + "blazeShieldName", d.blazeShieldName, () -> cs.get().blazeShieldName, v -> cs.get().blazeShieldName = v))
                .option(bool(p + "spiderShowInvincible", d.spiderShowInvincible, () -> cs.get().spiderShowInvincible, v -> cs.get().spiderShowInvincible = v))
                .option(bool(p + "spiderPhaseDisplay", d.spiderPhaseDisplay, () -> cs.get().spiderPhaseDisplay, v -> cs.get().spiderPhaseDisplay = v))
                .option(bool(p + "zombieBoomDisplay", d.zombieBoomDisplay, () -> cs.get().zombieBoomDisplay, v -> cs.get().zombieBoomDisplay = v))
                .option(bool(p + "vampireHpTillSteak", d.vampireHpTillSteak, () -> cs.get().vampireHpTillSteak, v -> cs.get().vampireHpTillSteak = v))
                .option(bool(p + "vampireManiaCircles", d.vampireManiaCircles, () -> cs.get().vampireManiaCircles, v -> cs.get().vampireManiaCircles = v))
                .option(bool(p + "vampirePercentage", d.vampirePercentage, () -> cs.get().vampirePercentage, v -> cs.get().vampirePercentage = v))
                .option(bool(p + "magmaBossDisplay", d.magmaBossDisplay, () -> cs.get().magmaBossDisplay, v -> cs.get().magmaBossDisplay = v))
                .build();
    }

    /**
     * Shows one coloured checkbox per BossCategory constant, each reporting and changing whether
     * that constant is in bossesToShow; the group starts collapsed.
     */
    private static OptionGroup bossCategoryGroup(CombatConfig.DamageIndicator d, Supplier<CombatConfig.DamageIndicator> cs) {
        // Held in a local so the loop below can add options before the group is built.
        var builder = OptionGroup.createBuilder()
                .name(Component.translatable("skyme.combat.config.damageIndicator.bossesToShow"))
                .collapsed(true);
        // values() returns the constants in declaration order, so adding a constant to the enum
        // adds a checkbox here with name key "skyme.combat.config.damageIndicator.boss.<NAME>" and
        // no other change.
        for (CombatConfig.BossCategory cat : CombatConfig.BossCategory.values()) {
            // Every boss checkbox uses the same tooltip key, and its default is whether the
            // defaults set contains the constant.
            builder.option(Option.<Boolean>createBuilder()
                    .name(Component.translatable("skyme.combat.config.damageIndicator.boss." + cat.name()))
                    .description(OptionDescription.of(Component.translatable("skyme.combat.config.damageIndicator.bossesToShow.@Tooltip")))
                    .binding(d.bossesToShow.contains(cat), () -> cs.get().bossesToShow.contains(cat), v -> {
                        // EnumSet.copyOf cannot copy an empty plain collection, so start from noneOf then
                        var set = cs.get().bossesToShow.isEmpty() ? EnumSet.noneOf(CombatConfig.BossCategory.class) : EnumSet.copyOf(cs.get().bossesToShow);
                        // Works on the copy only; for example, with the set holding two constants
                        // and this one unticked, the copy keeps just the other one, and adding a
                        // constant already present leaves the set unchanged.
                        if (v) set.add(cat); else set.remove(cat);
                        // The new set replaces the field rather than changing the old set in
                        // place, so any code still holding the previous set keeps its earlier
                        // contents.
                        cs.get().bossesToShow = set;
                    })
                    .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                    .build());
        }
        // Builds the group only after the loop has added every option, since the builder cannot
        // take more afterwards.
        return builder.build();
    }

    /**
     * Edits a colour stored as an int with alpha in the high byte; a stored 0x80FF0000 is shown as
     * red with alpha 128.
     */
    private static dev.isxander.yacl3.api.Option<Color> color(String key, int value, Supplier<Integer> get, Consumer<Integer> set) {
        // new Color(int, true) keeps the int's top byte as alpha and getRGB returns the same ARGB
        // layout, so a value read and then saved unchanged comes back as the same int; allowAlpha
        // lets the user change that byte as well.
        return Option.<Color>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(new Color(value, true), () -> new Color(get.get(), true), v -> set.accept(v.getRGB()))
                .controller(o -> ColorControllerBuilder.create(o).allowAlpha(true)).build();
    }

    /**
     * One checkbox for whether a DeployableType is in deployable.displayTypes; create calls this
     * once for each of FLUX, LANTERN, UMBERELLA and BLACK_HOLE, and the key becomes
     * "deployable.type.<NAME>".
     */
    private static dev.isxander.yacl3.api.Option<Boolean> deployableType(CombatConfig.DeployableType t, CombatConfig c, Supplier<CombatConfig> cs) {
        // The default comes from the defaults set and the getter checks the live set, each time
        // through cs so the current config.combat is used.
        return bool("deployable.type." + t.name(), c.deployable.displayTypes.contains(t), () -> cs.get().deployable.displayTypes.contains(t),
                v -> {
                    // EnumSet.copyOf cannot copy an empty plain collection, so start from noneOf then
                    var set = cs.get().deployable.displayTypes.isEmpty() ? EnumSet.noneOf(CombatConfig.DeployableType.class) : EnumSet.copyOf(cs.get().deployable.displayTypes);
                    // Adds or removes only this type in the rebuilt copy; the other types keep
                    // their state.
                    if (v) set.add(t); else set.remove(t);
                    // Stores the new set in place of the old one, the same way bossCategoryGroup
                    // does.
                    cs.get().deployable.displayTypes = set;
                });
    }

    /**
     * Turns a key into the group title key under KEY and passes it on; used for the draconic,
     * ghost, ender node and dragon profit trackers.
     */
    private static OptionGroup trackerGroup(String key, CombatConfig.TrackerSettings t, Supplier<CombatConfig.TrackerSettings> cs) {
        // Only the title depends on key; the option keys inside the group come from the public
        // overload.
        return trackerGroup(Component.translatable(KEY + key), t, cs);
    }

    /**
     * Public overload that takes a ready-made title, so a tracker group can be named with any
     * Component while its options still use the shared "tracker." keys.
     */
    public static OptionGroup trackerGroup(Component name, CombatConfig.TrackerSettings t, Supplier<CombatConfig.TrackerSettings> cs) {
        // Option keys come only from this fixed prefix and not from the group, so every tracker
        // group shows the same option labels and tooltips and differs only in the TrackerSettings
        // it edits.
        String p = "tracker.";
        // List.of keeps the order given, which is the display order; itemsShown allows 1 to 30 and
        // afkTimeout 15 to 600 in steps of 1, while minimumChat and minimumTitle are free integer
        // fields with no range set here.
        return OptionGroup.createBuilder()
                .name(name)
                .collapsed(true)
                .options(List.of(
                        enumOption(p + "defaultDisplayMode", CombatConfig.DefaultDisplayMode.class, t.defaultDisplayMode, () -> cs.get().defaultDisplayMode, v -> cs.get().defaultDisplayMode = v),
                        enumOption(p + "priceSource", CombatConfig.PriceSource.class, t.priceSource, () -> cs.get().priceSource, v -> cs.get().priceSource = v),
                        slider(p + "itemsShown", t.itemsShown, () -> cs.get().itemsShown, v -> cs.get().itemsShown = v, 1, 30),
                        bool(p + "showRecentDrops", t.showRecentDrops, () -> cs.get().showRecentDrops, v -> cs.get().showRecentDrops = v),
                        bool(p + "excludeHiddenItemsInPrice", t.excludeHiddenItemsInPrice, () -> cs.get().excludeHiddenItemsInPrice, v -> cs.get().excludeHiddenItemsInPrice = v),
                        bool(p + "profitPerHour", t.profitPerHour, () -> cs.get().profitPerHour, v -> cs.get().profitPerHour = v),
                        bool(p + "hideOutsideInventory", t.hideOutsideInventory, () -> cs.get().hideOutsideInventory, v -> cs.get().hideOutsideInventory = v),
                        bool(p + "showUptime", t.showUptime, () -> cs.get().showUptime, v -> cs.get().showUptime = v),
                        bool(p + "onlyShowSession", t.onlyShowSession, () -> cs.get().onlyShowSession, v -> cs.get().onlyShowSession = v),
                        slider(p + "afkTimeout", t.afkTimeout, () -> cs.get().afkTimeout, v -> cs.get().afkTimeout = v, 15, 600),
                        bool(p + "warningChat", t.warningChat, () -> cs.get().warningChat, v -> cs.get().warningChat = v),
                        intField(p + "minimumChat", t.minimumChat, () -> cs.get().minimumChat, v -> cs.get().minimumChat = v),
                        bool(p + "warningTitle", t.warningTitle, () -> cs.get().warningTitle, v -> cs.get().warningTitle = v),
                        intField(p + "minimumTitle", t.minimumTitle, () -> cs.get().minimumTitle, v -> cs.get().minimumTitle = v)))
                .build();
    }

    /**
     * Enum dropdown whose value labels come from the option key plus the constant name; for
     * "flare.displayType" and a constant X the label key is
     * "skyme.combat.config.flare.displayType.X".
     */
    private static <E extends Enum<E>> dev.isxander.yacl3.api.Option<E> enumOption(String key, Class<E> cls, E value, Supplier<E> get, Consumer<E> set) {
        // Default, getter and setter go to YACL unchanged; cls tells the controller which
        // constants it can cycle through.
        return Option.<E>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(value, get, set)
                .controller(o -> EnumControllerBuilder.create(o).enumClass(cls).formatValue(item -> Component.translatable(KEY + key + "." + item.name()))).build();
    }

    /**
     * Boolean option shared by most settings in this class; the default is the value read from the
     * defaults config, and the setter runs when YACL applies a change.
     */
    private static dev.isxander.yacl3.api.Option<Boolean> bool(String key, boolean value, Supplier<Boolean> get, Consumer<Boolean> set) {
        // coloured(true) makes the controller colour its true and false labels.
        return Option.<Boolean>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(value, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true)).build();
    }

    /**
     * Integer slider whose bounds are inclusive and whose step is 1; flare.warnWhenAboutToExpire
     * uses 1 to 60, and the tracker options use the ranges given in trackerGroup.
     */
    private static dev.isxander.yacl3.api.Option<Integer> slider(String key, int value, Supplier<Integer> get, Consumer<Integer> set, int min, int max) {
        // Name and tooltip keys follow the same KEY pattern as the other helpers.
        return Option.<Integer>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(value, get, set)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(min, max).step(1)).build();
    }

    /**
     * Integer typed into a text field; no minimum or maximum is given to the controller, so any
     * bounds on the value must come from code that reads it.
     */
    private static dev.isxander.yacl3.api.Option<Integer> intField(String key, int value, Supplier<Integer> get, Consumer<Integer> set) {
        // The method reference passes each option straight to IntegerFieldControllerBuilder.create
        // without further configuration.
        return Option.<Integer>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(value, get, set)
                .controller(IntegerFieldControllerBuilder::create).build();
    }
}
