/*
 * Builds the YACL config screen's Scatha option groups, each option bound to one field of a
 * ScathaConfig. The groups method assembles them from the private bool, slider and stat helpers,
 * plus enum options written out inline and sound-volume options taken from SkyMeSoundOptions.
 * Every helper uses the same binding pattern: the default is read once from the defaults instance
 * when the option is built, while the getter and setter call cfg.get() on each read or write.
 * Those reads and writes therefore reach whatever ScathaConfig the supplier returns at that
 * moment, not an instance captured at build time. The order of the option calls is the order
 * options appear on screen.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Builds the Scatha option groups. Every label is a translation key
 * (`skyme.mining.scatha.config.<name>`, with `<name>.@Tooltip` as its description).
 */
public final class ScathaOptions {

    /**
     * Shared prefix for every translation key built here, so the trailing dot is required. It is
     * joined with an option key for the name (for example "skyme.mining.scatha.config.overlay"),
     * with the key plus ".@Tooltip" for the description, and with an enum prefix plus the
     * constant's name for enum value labels. Changing it changes every lookup at once, so the
     * language files must use the same prefix.
     */
    private static final String KEY = "skyme.mining.scatha.config.";

    /**
     * Private constructor: the class only holds static builders and is never instantiated.
     */
    private ScathaOptions() {
    }

    /** The category's option groups. */
    public static List<OptionGroup> groups(ScathaConfig defaults, Supplier<ScathaConfig> cfg) {
        // List.of returns an unmodifiable list holding the overlay, alerts and chat groups in that
        // order. Only the alerts and chat groups call collapsed(true); the overlay group leaves
        // that setting at the builder's default. Each SkyMeSoundOptions.volume entry sits directly
        // after the alert toggle it belongs to. Those volume options get no binding from this
        // ScathaConfig. The three enum options (statsType, oldLobbyMode, dropRarity) are built
        // inline because each labels its values under its own key, such as KEY + "statsType." +
        // v.name(). The stat helper always uses a fixed "dropStat." prefix instead. Adding a
        // setting means adding the ScathaConfig field, its name and tooltip keys, and one call
        // here.
        return List.of(
            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "overlayGroup"))
                .option(bool(defaults, cfg, "overlay", c -> c.overlay, (c, v) -> c.overlay = v))
                .option(bool(defaults, cfg, "showImmediately", c -> c.showImmediately, (c, v) -> c.showImmediately = v))
                .option(Option.<ScathaConfig.StatsType>createBuilder()
                    .name(Component.translatable(KEY + "statsType"))
                    .description(OptionDescription.of(Component.translatable(KEY + "statsType.@Tooltip")))
                    .binding(defaults.statsType, () -> cfg.get().statsType, v -> cfg.get().statsType = v)
                    .controller(opt -> EnumControllerBuilder.create(opt).enumClass(ScathaConfig.StatsType.class)
                        .formatValue(v -> Component.translatable(KEY + "statsType." + v.name())))
                    .build())
                .option(bool(defaults, cfg, "showHeader", c -> c.showHeader, (c, v) -> c.showHeader = v))
                .option(bool(defaults, cfg, "showPetDrops", c -> c.showPetDrops, (c, v) -> c.showPetDrops = v))
                .option(bool(defaults, cfg, "showWormStats", c -> c.showWormStats, (c, v) -> c.showWormStats = v))
                .option(bool(defaults, cfg, "showSpawnStreak", c -> c.showSpawnStreak, (c, v) -> c.showSpawnStreak = v))
                .option(bool(defaults, cfg, "showWormsPerHour", c -> c.showWormsPerHour, (c, v) -> c.showWormsPerHour = v))
                .option(bool(defaults, cfg, "showSinceLastPet", c -> c.showSinceLastPet, (c, v) -> c.showSinceLastPet = v))
                .option(bool(defaults, cfg, "showBlockBrans", c -> c.showBlockBrans, (c, v) -> c.showBlockBrans = v))
                .option(bool(defaults, cfg, "showBestiaryRank", c -> c.showBestiaryRank, (c, v) -> c.showBestiaryRank = v))
                .option(bool(defaults, cfg, "showSpawnCooldown", c -> c.showSpawnCooldown, (c, v) -> c.showSpawnCooldown = v))
                .option(bool(defaults, cfg, "showTunnelVision", c -> c.showTunnelVision, (c, v) -> c.showTunnelVision = v))
                .option(bool(defaults, cfg, "showTimeSinceSpawn", c -> c.showTimeSinceSpawn, (c, v) -> c.showTimeSinceSpawn = v))
                .option(bool(defaults, cfg, "showLobbyTime", c -> c.showLobbyTime, (c, v) -> c.showLobbyTime = v))
                .option(bool(defaults, cfg, "showCoordinates", c -> c.showCoordinates, (c, v) -> c.showCoordinates = v))
                .option(bool(defaults, cfg, "showProfileStats", c -> c.showProfileStats, (c, v) -> c.showProfileStats = v))
                .option(bool(defaults, cfg, "showClock", c -> c.showClock, (c, v) -> c.showClock = v))
                .option(bool(defaults, cfg, "clock24h", c -> c.clock24h, (c, v) -> c.clock24h = v))
                .option(slider(defaults, cfg, "percentDecimals",
                    c -> c.percentDecimals, (c, v) -> c.percentDecimals = v, 0, 4))
                .option(slider(defaults, cfg, "cycleAmountSeconds",
                    c -> c.cycleAmountSeconds, (c, v) -> c.cycleAmountSeconds = v, 1, 10))
                .option(slider(defaults, cfg, "cyclePercentSeconds",
                    c -> c.cyclePercentSeconds, (c, v) -> c.cyclePercentSeconds = v, 0, 10))
                .option(bool(defaults, cfg, "percentNextToTotal",
                    c -> c.percentNextToTotal, (c, v) -> c.percentNextToTotal = v))
                .option(bool(defaults, cfg, "highContrast", c -> c.highContrast, (c, v) -> c.highContrast = v))
                .option(bool(defaults, cfg, "rotationAngles", c -> c.rotationAngles, (c, v) -> c.rotationAngles = v))
                .option(slider(defaults, cfg, "rotationDecimals",
                    c -> c.rotationDecimals, (c, v) -> c.rotationDecimals = v, 0, 4))
                .option(bool(defaults, cfg, "rotationYawOnly", c -> c.rotationYawOnly, (c, v) -> c.rotationYawOnly = v))
                .option(bool(defaults, cfg, "rotationMinimalYaw", c -> c.rotationMinimalYaw, (c, v) -> c.rotationMinimalYaw = v))
                .option(bool(defaults, cfg, "rotationAltLayout", c -> c.rotationAltLayout, (c, v) -> c.rotationAltLayout = v))
                .option(bool(defaults, cfg, "wormLifetime", c -> c.wormLifetime, (c, v) -> c.wormLifetime = v))
                .build(),
            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "alertsGroup"))
                .collapsed(true)
                .option(bool(defaults, cfg, "preSpawnAlert", c -> c.preSpawnAlert, (c, v) -> c.preSpawnAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_PRE_SPAWN))
                .option(bool(defaults, cfg,
                    "stonewormSpawnAlert", c -> c.stonewormSpawnAlert, (c, v) -> c.stonewormSpawnAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_STONEWORM_SPAWN))
                .option(bool(defaults, cfg, "scathaSpawnAlert", c -> c.scathaSpawnAlert, (c, v) -> c.scathaSpawnAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_SPAWN))
                .option(bool(defaults, cfg, "petDropAlert", c -> c.petDropAlert, (c, v) -> c.petDropAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_PET_DROP))
                .option(bool(defaults, cfg, "cooldownEndAlert", c -> c.cooldownEndAlert, (c, v) -> c.cooldownEndAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_COOLDOWN_END))
                .option(bool(defaults, cfg, "tunnelVisionReadyAlert",
                    c -> c.tunnelVisionReadyAlert, (c, v) -> c.tunnelVisionReadyAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_TUNNEL_VISION))
                .option(bool(defaults, cfg, "bedrockWallAlert", c -> c.bedrockWallAlert, (c, v) -> c.bedrockWallAlert = v))
                .option(slider(defaults, cfg, "bedrockWallDistance",
                    c -> c.bedrockWallDistance, (c, v) -> c.bedrockWallDistance = v, 1, 50))
                .option(bool(defaults, cfg, "crawlingAlert", c -> c.crawlingAlert, (c, v) -> c.crawlingAlert = v))
                .option(slider(defaults, cfg, "crawlingDelayTicks",
                    c -> c.crawlingDelayTicks, (c, v) -> c.crawlingDelayTicks = v, 0, 200))
                .option(slider(defaults, cfg, "crawlingIntervalTicks",
                    c -> c.crawlingIntervalTicks, (c, v) -> c.crawlingIntervalTicks = v, 10, 200))
                .option(bool(defaults, cfg, "obstacleAlert", c -> c.obstacleAlert, (c, v) -> c.obstacleAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_WARNING))
                .option(bool(defaults, cfg, "oldLobbyAlert", c -> c.oldLobbyAlert, (c, v) -> c.oldLobbyAlert = v))
                .option(slider(defaults, cfg, "oldLobbyDay", c -> c.oldLobbyDay, (c, v) -> c.oldLobbyDay = v, 1, 40))
                .option(Option.<ScathaConfig.OldLobbyMode>createBuilder()
                    .name(Component.translatable(KEY + "oldLobbyMode"))
                    .description(OptionDescription.of(Component.translatable(KEY + "oldLobbyMode.@Tooltip")))
                    .binding(defaults.oldLobbyMode, () -> cfg.get().oldLobbyMode, v -> cfg.get().oldLobbyMode = v)
                    .controller(opt -> EnumControllerBuilder.create(opt).enumClass(ScathaConfig.OldLobbyMode.class)
                        .formatValue(v -> Component.translatable(KEY + "oldLobbyMode." + v.name())))
                    .build())
                .option(bool(defaults, cfg, "highHeatAlert", c -> c.highHeatAlert, (c, v) -> c.highHeatAlert = v))
                .option(slider(defaults, cfg, "highHeatValue", c -> c.highHeatValue, (c, v) -> c.highHeatValue = v, 1, 100))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_HIGH_HEAT))
                .option(bool(defaults, cfg, "goblinAlert", c -> c.goblinAlert, (c, v) -> c.goblinAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_GOBLIN))
                .option(bool(defaults, cfg, "jerryAlert", c -> c.jerryAlert, (c, v) -> c.jerryAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_JERRY))
                .option(bool(defaults, cfg, "antiSleepAlert", c -> c.antiSleepAlert, (c, v) -> c.antiSleepAlert = v))
                .option(slider(defaults, cfg, "antiSleepMinMinutes",
                    c -> c.antiSleepMinMinutes, (c, v) -> c.antiSleepMinMinutes = v, 1, 30))
                .option(slider(defaults, cfg, "antiSleepMaxMinutes",
                    c -> c.antiSleepMaxMinutes, (c, v) -> c.antiSleepMaxMinutes = v, 1, 30))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_ANTI_SLEEP))
                .option(bool(defaults, cfg, "achievementAlert", c -> c.achievementAlert, (c, v) -> c.achievementAlert = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SCATHA_ACHIEVEMENT))
                .build(),
            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "chatGroup"))
                .collapsed(true)
                .option(bool(defaults, cfg, "petDropFirework", c -> c.petDropFirework, (c, v) -> c.petDropFirework = v))
                .option(bool(defaults, cfg, "petDropPopup", c -> c.petDropPopup, (c, v) -> c.petDropPopup = v))
                .option(bool(defaults, cfg, "petDropScreenshot", c -> c.petDropScreenshot, (c, v) -> c.petDropScreenshot = v))
                .option(Option.<ScathaConfig.DropRarity>createBuilder()
                    .name(Component.translatable(KEY + "dropRarity"))
                    .description(OptionDescription.of(Component.translatable(KEY + "dropRarity.@Tooltip")))
                    .binding(defaults.dropRarity, () -> cfg.get().dropRarity, v -> cfg.get().dropRarity = v)
                    .controller(opt -> EnumControllerBuilder.create(opt).enumClass(ScathaConfig.DropRarity.class)
                        .formatValue(v -> Component.translatable(KEY + "dropRarity." + v.name())))
                    .build())
                .option(bool(defaults, cfg, "dropRarityColored", c -> c.dropRarityColored, (c, v) -> c.dropRarityColored = v))
                .option(bool(defaults, cfg, "dropRarityUppercase", c -> c.dropRarityUppercase, (c, v) -> c.dropRarityUppercase = v))
                .option(stat(defaults, cfg, "dropMagicFind", c -> c.dropMagicFind, (c, v) -> c.dropMagicFind = v))
                .option(stat(defaults, cfg, "dropPetLuck", c -> c.dropPetLuck, (c, v) -> c.dropPetLuck = v))
                .option(stat(defaults, cfg, "dropEffectiveMagicFind",
                    c -> c.dropEffectiveMagicFind, (c, v) -> c.dropEffectiveMagicFind = v))
                .option(bool(defaults, cfg, "hideWormSpawnMessage",
                    c -> c.hideWormSpawnMessage, (c, v) -> c.hideWormSpawnMessage = v))
                .option(bool(defaults, cfg, "hideTreasureChestMessage",
                    c -> c.hideTreasureChestMessage, (c, v) -> c.hideTreasureChestMessage = v))
                .option(bool(defaults, cfg, "compactLockpickMessages",
                    c -> c.compactLockpickMessages, (c, v) -> c.compactLockpickMessages = v))
                .option(bool(defaults, cfg, "spawnTimerMessage", c -> c.spawnTimerMessage, (c, v) -> c.spawnTimerMessage = v))
                .option(bool(defaults, cfg, "dryStreakMessage", c -> c.dryStreakMessage, (c, v) -> c.dryStreakMessage = v))
                .option(bool(defaults, cfg, "dailyStreakMessages",
                    c -> c.dailyStreakMessages, (c, v) -> c.dailyStreakMessages = v))
                .option(bool(defaults, cfg, "valueUpdatedMessages",
                    c -> c.valueUpdatedMessages, (c, v) -> c.valueUpdatedMessages = v))
                .option(bool(defaults, cfg, "bestiaryReminder",
                    c -> c.bestiaryReminder, (c, v) -> c.bestiaryReminder = v))
                .option(bool(defaults, cfg, "axisTip", c -> c.axisTip, (c, v) -> c.axisTip = v))
                .option(bool(defaults, cfg, "muteCrystalHollows", c -> c.muteCrystalHollows, (c, v) -> c.muteCrystalHollows = v))
                .option(bool(defaults, cfg, "keepDragonSounds", c -> c.keepDragonSounds, (c, v) -> c.keepDragonSounds = v))
                .build()
        );
    }

    /** A two-state toggle with a coloured on/off controller. */
    private static Option<Boolean> bool(ScathaConfig defaults, Supplier<ScathaConfig> cfg, String key,
                                        Function<ScathaConfig, Boolean> get, BiConsumer<ScathaConfig, Boolean> set) {
        // Builds a coloured on/off toggle; the key parameter supplies both translation keys. For
        // key "overlay" the name is "skyme.mining.scatha.config.overlay" and the tooltip is
        // "skyme.mining.scatha.config.overlay.@Tooltip". get.apply(defaults) runs once here and
        // gives the value YACL resets to. The getter and setter lambdas run get and set against
        // cfg.get() each time YACL reads or saves. The get and set lambdas must name the same
        // field; otherwise the screen shows one field and writes another.
        return Option.<Boolean>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(get.apply(defaults), () -> get.apply(cfg.get()), v -> set.accept(cfg.get(), v))
            .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
            .build();
    }

    /** An integer slider over [min, max] in steps of 1. */
    private static Option<Integer> slider(ScathaConfig defaults, Supplier<ScathaConfig> cfg, String key,
                                          Function<ScathaConfig, Integer> get, BiConsumer<ScathaConfig, Integer> set,
                                          int min, int max) {
        // Builds an integer slider with the same key naming and binding as bool. min and max are
        // captured by the controller lambda and passed to range, with step(1) allowing every whole
        // value in between. For example, percentDecimals with range 0 to 4 has five positions (0,
        // 1, 2, 3 and 4), and crawlingDelayTicks with 0 to 200 has 201. The bound is inclusive at
        // both ends, as the call sites show: bedrockWallDistance is set from 1 to 50.
        return Option.<Integer>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(get.apply(defaults), () -> get.apply(cfg.get()), v -> set.accept(cfg.get(), v))
            .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(min, max).step(1))
            .build();
    }

    /** A drop-stat pick for the drop line. */
    private static Option<ScathaConfig.DropStat> stat(ScathaConfig defaults, Supplier<ScathaConfig> cfg, String key,
                                                      Function<ScathaConfig, ScathaConfig.DropStat> get,
                                                      BiConsumer<ScathaConfig, ScathaConfig.DropStat> set) {
        // Builds a DropStat enum selector, bound and named from key exactly like bool. Value
        // labels ignore key and always use the shared "dropStat." prefix. So dropMagicFind,
        // dropPetLuck and dropEffectiveMagicFind all show a constant named X as
        // "skyme.mining.scatha.config.dropStat.X", and one translation per DropStat constant
        // serves all three options. The option name and tooltip still come from key, so each
        // option keeps its own title.
        return Option.<ScathaConfig.DropStat>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(get.apply(defaults), () -> get.apply(cfg.get()), v -> set.accept(cfg.get(), v))
            .controller(opt -> EnumControllerBuilder.create(opt).enumClass(ScathaConfig.DropStat.class)
                .formatValue(v -> Component.translatable(KEY + "dropStat." + v.name())))
            .build();
    }
}
