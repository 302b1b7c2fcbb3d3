/*
 * Builds the mod's whole settings screen with YetAnotherConfigLib and returns it as a Minecraft
 * Screen. buildConfig creates a fresh default SkyMeConfig for reset values. It binds every config
 * option to the live instance from SkyMeConfigManager through getter and setter lambdas, so edits
 * land in that one shared object. The General, Fishing, Dungeons, API, Chat and Visuals tabs are
 * assembled here with small helpers for toggles, scale sliders, pack switches and key fields; the
 * other tabs come from per-feature classes that receive the same defaults and config pair. On save
 * the runnable writes the config, takes a settings backup, saves the API keys and re-lays out the
 * chat.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.DoubleFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.api.ApiKeys;
import dev.altevo.skyme.command.SkyMeCommand;
import dev.altevo.skyme.features.capes.CapesOptions;
import dev.altevo.skyme.features.chat.BigDropValue;
import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.customrank.CustomRankOptions;
import dev.altevo.skyme.features.chat.extras.ChatExtras;
import dev.altevo.skyme.features.chat.rules.ChatRulesScreen;
import dev.altevo.skyme.features.fancybars.StatusBarsOptions;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.features.fishing.Rarity;
import dev.altevo.skyme.features.fonts.FontsOptions;
import dev.altevo.skyme.features.hudkit.HudKitOptions;
import dev.altevo.skyme.features.misc.hudqol.SettingsBackupScreen;
import dev.altevo.skyme.features.misc.hudqol.SettingsBackups;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatOptions;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;
import dev.altevo.skyme.features.superanimations.SuperAnimationsOptions;
import dev.altevo.skyme.features.visuals.BuiltinPacks;
import dev.altevo.skyme.hud.HudEditorScreen;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.SkyMeUiPack;
import dev.altevo.skyme.ui.patchnotes.PatchNotes;
import dev.altevo.skyme.ui.patchnotes.PatchNotesScreen;
import dev.altevo.skyme.update.SelfUpdater;
import dev.altevo.skyme.update.UpstreamWatcher;
import dev.altevo.skyme.update.Versions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Holder for static builders only. It declares no fields, so nothing carries over between screen
 * builds; each build keeps its defaults, live config reference and UI pack snapshot in local
 * variables captured by the option lambdas.
 */
public final class SkyMeConfigScreen {
    /**
     * Private constructor so the class cannot be instantiated; every entry point is static.
     */
    private SkyMeConfigScreen() {
    }

    /**
     * Entry point for opening the settings. Each call runs buildConfig again, so getters read
     * current values, the UI pack state is snapshotted at this moment and the maintainer check is
     * re-evaluated. Nothing is reused from an earlier opening. The parent may be null and is
     * passed straight to generateScreen as the screen YACL returns to when this one closes.
     */
    public static Screen create(@Nullable Screen parent) {
        // Building the model and turning it into a screen happen together, so no built model is
        // kept around for a later call.
        return buildConfig().generateScreen(parent);
    }

    /**
     * Assembles the tooltip for the patch notes button. It starts with the translated tooltip,
     * then adds a blank line and the newest release's version with its date and time, then a line
     * with the installed version. With an empty release list the middle part is skipped, leaving
     * just the tooltip and the installed line. For a release with version v, local date d and
     * local time t, the latest line receives the two arguments v and "d · t".
     */
    private static Component patchNotesDescription() {
        // A MutableComponent is used so the later append calls extend this same object in place;
        // the value returned is this component with every part attached.
        final MutableComponent description = Component.translatable("skyme.config.general.patchNotes.@Tooltip");
        // Read once while the screen is being built, so the tooltip shows the list as it was when
        // buildConfig ran, not as it may be later while the screen stays open.
        final List<PatchNotes.Version> releases = PatchNotes.all();
        // This guard is needed because List.getFirst throws NoSuchElementException when the list
        // is empty.
        if (!releases.isEmpty()) {
            // The first element is treated as the latest, so the tooltip is only right if
            // PatchNotes.all() lists the newest release first.
            final PatchNotes.Version latest = releases.getFirst();
            // The date and time are joined into one string with a middle dot. The translation
            // therefore gets exactly two arguments, the version and that combined timestamp, and
            // its format string must expect two.
            description.append("\n\n").append(Component.translatable(
                    "skyme.config.general.patchNotes.latest",
                    latest.version(),
                    latest.localDate() + " · " + latest.localTime()));
        }
        // Appended outside the if, so the installed version shows even when no release entries
        // exist. SkyMe.VERSION goes through Versions.core before it becomes the translation
        // argument.
        return description.append("\n").append(Component.translatable(
                "skyme.config.general.patchNotes.installed", Versions.core(SkyMe.VERSION)));
    }

    /**
     * Builds the full YACL model, and it is public so callers can take the model rather than a
     * Screen. Each bound option takes a default from defaults, a getter reading config and a
     * setter writing config. The config setters only assign fields of the in-memory object, and
     * the file write happens in the save runnable. Categories are added in a fixed sequence that
     * sets the tab order. The maintainer-only upstream toggle and check button are chosen once per
     * build by UpstreamWatcher.isMaintainer(), with an empty list otherwise, so a change in that
     * result shows only after the screen is rebuilt.
     */
    public static YetAnotherConfigLib buildConfig() {
        // A newly constructed SkyMeConfig holds only its field initializer values, and these act
        // as the reset default of every config-bound option. Passing the same object into each
        // per-feature category builder keeps all reset values drawn from one source.
        final SkyMeConfig defaults = new SkyMeConfig();
        // The live config instance. Every getter and setter lambda below closes over this
        // reference, so the screen reads and edits this one object in place. The save runnable
        // then calls SkyMeConfigManager.save() once all the edits are in.
        final SkyMeConfig config = SkyMeConfigManager.get();
        // The UI pack toggle's getter: the pack state as the screen opens. On save the style
        // setters may already have changed it, and an untouched toggle must not undo that.
        final boolean uiPackEnabled = SkyMeUiPack.isEnabled();
        // Called before the builder chain, which later calls SuperAnimationsOptions.fishingGroup()
        // and SuperAnimationsOptions.category(...). Keeping it first puts it ahead of both calls
        // within every build.
        SuperAnimationsOptions.beginBuild();

        // Some setters adjust what they store. A null custom alert text is stored as an empty
        // string. The fishing HUD location list is copied into a new ArrayList, so config holds
        // its own list rather than the one passed in, and new list entries start as HUB. Choosing
        // DIVINE as the minimum notification rarity stores UNKNOWN, so the getter, and the control
        // after a rebuild, shows UNKNOWN. The hurt cam multiplier uses a free double field with no
        // range. The chat rules open button reuses its group's tooltip key.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.translatable("skyme.config.title"))
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("skyme.config.general"))
                        .option(ButtonOption.createBuilder()
                                .name(Component.literal("✦ ").withColor(0xF7A8B8)
                                        .append(Component.translatable("skyme.config.general.patchNotes").withColor(0x55CDFC)))
                                .description(OptionDescription.of(patchNotesDescription()))
                                .text(Component.translatable("skyme.config.general.patchNotes.open").withColor(0xF7A8B8))
                                .action(parentScreen -> Minecraft.getInstance().gui.setScreen(new PatchNotesScreen(parentScreen)))
                                .build())
                        .options(OwnRiskMenu.generalOptions())
                        .option(bool("general.onlyOnSkyblock",
                                defaults.general.onlyOnSkyblock,
                                () -> config.general.onlyOnSkyblock,
                                value -> config.general.onlyOnSkyblock = value))
                        .option(bool("general.sendCommandLinksDirectly",
                                defaults.general.sendCommandLinksDirectly,
                                () -> config.general.sendCommandLinksDirectly,
                                value -> config.general.sendCommandLinksDirectly = value))
                        .option(Option.createBuilder()
                                .name(Component.translatable("skyme.config.general.uiStyle"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.general.uiStyle.@Tooltip")))
                                .binding(defaults.general.uiStyle,
                                        () -> config.general.uiStyle,
                                        value -> {
                                            // Compared before the assignment below, because once
                                            // the field holds value this test would be false in
                                            // every case.
                                            final boolean changed = config.general.uiStyle != value;
                                            // Stored before followStyle is called, so any read of
                                            // config.general.uiStyle during that call sees the new
                                            // style.
                                            config.general.uiStyle = value;
                                            // Only a real change of style calls followStyle.
                                            // Writing the same style again leaves the UI pack
                                            // state alone, which together with the snapshot taken
                                            // above keeps an untouched screen from flipping the
                                            // pack.
                                            if (changed) {
                                                // Example: switching from one UiStyle constant to
                                                // another makes changed true and runs this. Saving
                                                // with the style left as it was makes changed false
                                                // and skips it.
                                                SkyMeUiPack.followStyle();
                                            }
                                        })
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(SkyMeConfig.UiStyle.class)
                                        .formatValue(value -> Component.translatable(
                                                "skyme.config.general.uiStyle." + value.name())))
                                .build())
                        .option(bool("general.darkMode",
                                defaults.general.darkMode,
                                () -> config.general.darkMode,
                                value -> {
                                    // Same pattern as the style setter: take the difference before
                                    // overwriting the field, since afterwards the two would always
                                    // match.
                                    final boolean changed = config.general.darkMode != value;
                                    // Assigned before refreshPalette and followStyle so both run
                                    // with the new dark mode value already stored.
                                    config.general.darkMode = value;
                                    // The palette refresh runs on every write, changed or not,
                                    // unlike followStyle below, which runs only when the mode
                                    // actually flips.
                                    SkyMeUi.refreshPalette();
                                    // Example: going from false to true sets changed to true, so
                                    // the palette is refreshed and the pack follows the style.
                                    // Saving again with it still true only refreshes the palette.
                                    if (changed) {
                                        // The same call the style setter makes, so a dark mode
                                        // change and a style change both make the UI pack follow
                                        // the current style.
                                        SkyMeUiPack.followStyle();
                                    }
                                }))
                        .option(ButtonOption.createBuilder()
                                .name(Component.translatable("skyme.config.general.editHud"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.general.editHud.@Tooltip")))
                                .text(Component.translatable("skyme.config.open"))
                                .action(parentScreen -> Minecraft.getInstance().gui
                                        .setScreen(new HudEditorScreen(parentScreen)))
                                .build())
                        .option(ButtonOption.createBuilder()
                                .name(Component.translatable("skyme.config.general.backups"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.general.backups.@Tooltip")))
                                .text(Component.translatable("skyme.config.open"))
                                .action(parentScreen -> Minecraft.getInstance().gui
                                        .setScreen(new SettingsBackupScreen(parentScreen)))
                                .build())
                        .option(bool("hudLayouts.enabled",
                                defaults.hudLayouts.enabled,
                                () -> config.hudLayouts.enabled,
                                value -> config.hudLayouts.enabled = value))
                        .option(Option.createBuilder()
                                .name(Component.translatable("skyme.config.titles.scale"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.titles.scale.@Tooltip")))
                                .binding(defaults.titles.scale,
                                        () -> config.titles.scale,
                                        value -> config.titles.scale = value)
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(30.0F, 140.0F)
                                        .step(1.0F))
                                .build())
                        .option(bool("general.checkForUpdates",
                                defaults.general.checkForUpdates,
                                () -> config.general.checkForUpdates,
                                value -> config.general.checkForUpdates = value))
                        .option(bool("general.startMaximized",
                                defaults.general.startMaximized,
                                () -> config.general.startMaximized,
                                value -> config.general.startMaximized = value))
                        .option(ButtonOption.createBuilder()
                                .name(Component.translatable("skyme.config.general.checkForUpdatesNow"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.general.checkForUpdatesNow.@Tooltip")))
                                .text(Component.translatable("skyme.config.check"))
                                .action(parentScreen -> SelfUpdater.checkNow())
                                .build())
                        .options(UpstreamWatcher.isMaintainer()
                                ? List.of(
                                bool("general.upstreamUpdateChecker",
                                        defaults.general.upstreamUpdateChecker,
                                        () -> config.general.upstreamUpdateChecker,
                                        value -> config.general.upstreamUpdateChecker = value),
                                ButtonOption.createBuilder()
                                        .name(Component.translatable("skyme.config.general.checkUpstreamNow"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.general.checkUpstreamNow.@Tooltip")))
                                        .text(Component.translatable("skyme.config.check"))
                                        .action(parentScreen -> UpstreamWatcher.check(true))
                                        .build())
                                : List.of())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("skyme.config.fishing"))
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.fishing.helper"))
                                .option(bool("fishing.enableFishingHelper",
                                        defaults.fishing.enableFishingHelper,
                                        () -> config.fishing.enableFishingHelper,
                                        value -> config.fishing.enableFishingHelper = value))
                                .option(Option.createBuilder()
                                        .name(Component.translatable("skyme.config.fishing.alertSoundVolume"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.fishing.alertSoundVolume.@Tooltip")))
                                        .binding(defaults.fishing.alertSoundVolume,
                                                () -> config.fishing.alertSoundVolume,
                                                value -> config.fishing.alertSoundVolume = value)
                                        .controller(option -> IntegerSliderControllerBuilder.create(option)
                                                .range(0, 200)
                                                .step(1)
                                                .formatValue(value -> SkyMeSoundOptions.percent(value)))
                                        .build())
                                .option(bool("fishing.hideOtherPlayers",
                                        defaults.fishing.hideOtherPlayersRods,
                                        () -> config.fishing.hideOtherPlayersRods,
                                        value -> config.fishing.hideOtherPlayersRods = value))
                                .option(Option.createBuilder()
                                        .name(Component.translatable("skyme.config.fishing.fishingHookDisplay"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.fishing.fishingHookDisplay.@Tooltip")))
                                        .binding(defaults.fishing.fishingHookDisplay,
                                                () -> config.fishing.fishingHookDisplay,
                                                value -> config.fishing.fishingHookDisplay = value)
                                        .controller(option -> EnumControllerBuilder.create(option)
                                                .enumClass(SkyMeConfig.Fishing.FishingHookDisplay.class))
                                        .build())
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.fishing.skyhanniHookDisplay"))
                                .option(bool("fishing.skyhanniHookDisplay.enabled",
                                        defaults.fishing.skyhanniHookDisplay.enabled,
                                        () -> config.fishing.skyhanniHookDisplay.enabled,
                                        value -> config.fishing.skyhanniHookDisplay.enabled = value))
                                .option(Option.createBuilder()
                                        .name(Component.translatable(
                                                "skyme.config.fishing.skyhanniHookDisplay.customAlertText"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.fishing.skyhanniHookDisplay.customAlertText.@Tooltip")))
                                        .binding(defaults.fishing.skyhanniHookDisplay.customAlertText,
                                                () -> config.fishing.skyhanniHookDisplay.customAlertText,
                                                value -> config.fishing.skyhanniHookDisplay.customAlertText =
                                                        value == null ? "" : value)
                                        .controller(StringControllerBuilder::create)
                                        .build())
                                .option(Option.createBuilder()
                                        .name(Component.translatable(
                                                "skyme.config.fishing.skyhanniHookDisplay.customReelInTime"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.fishing.skyhanniHookDisplay.customReelInTime.@Tooltip")))
                                        .binding(defaults.fishing.skyhanniHookDisplay.customReelInTime,
                                                () -> config.fishing.skyhanniHookDisplay.customReelInTime,
                                                value -> config.fishing.skyhanniHookDisplay.customReelInTime = value)
                                        .controller(option -> FloatSliderControllerBuilder.create(option)
                                                .range(0.0F, 1.0F)
                                                .step(0.1F))
                                        .build())
                                .option(bool("fishing.skyhanniHookDisplay.hideArmorStand",
                                        defaults.fishing.skyhanniHookDisplay.hideArmorStand,
                                        () -> config.fishing.skyhanniHookDisplay.hideArmorStand,
                                        value -> config.fishing.skyhanniHookDisplay.hideArmorStand = value))
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.fishing.hud"))
                                .option(bool("fishing.hud.enabled",
                                        defaults.fishing.hud.enabled,
                                        () -> config.fishing.hud.enabled,
                                        value -> config.fishing.hud.enabled = value))
                                .option(bool("fishing.hud.enableSeaCreatureCounter",
                                        defaults.fishing.hud.showCreatureCounter,
                                        () -> config.fishing.hud.showCreatureCounter,
                                        value -> config.fishing.hud.showCreatureCounter = value))
                                .option(bool("fishing.enableFishingTimer",
                                        defaults.fishing.hud.showFishingTimer,
                                        () -> config.fishing.hud.showFishingTimer,
                                        value -> config.fishing.hud.showFishingTimer = value))
                                .option(bool("fishing.hud.onlyShowHudInBarn",
                                        defaults.fishing.hud.onlyShowHudInBarn,
                                        () -> config.fishing.hud.onlyShowHudInBarn,
                                        value -> config.fishing.hud.onlyShowHudInBarn = value))
                                .build())
                        .group(ListOption.createBuilder()
                                .name(Component.translatable("skyme.config.fishing.hud.locations"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.fishing.hud.locations.@Tooltip")))
                                .binding(defaults.fishing.hud.locations,
                                        () -> config.fishing.hud.locations,
                                        value -> config.fishing.hud.locations = new ArrayList<>(value))
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(FishingHudLocation.class))
                                .initial(FishingHudLocation.HUB)
                                .collapsed(true)
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.fishing.seaCreatures"))
                                .option(Option.createBuilder()
                                        .name(Component.translatable("skyme.config.fishing.timerLength"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.fishing.timerLength.@Tooltip")))
                                        .binding(defaults.fishing.timerLength,
                                                () -> config.fishing.timerLength,
                                                value -> config.fishing.timerLength = value)
                                        .controller(option -> IntegerSliderControllerBuilder.create(option)
                                                .range(1, 360)
                                                .step(1))
                                        .build())
                                .option(bool("fishing.seaCreatureTimerNotification",
                                        defaults.fishing.seaCreatureTimerNotification,
                                        () -> config.fishing.seaCreatureTimerNotification,
                                        value -> config.fishing.seaCreatureTimerNotification = value))
                                .option(SkyMeSoundOptions.volume(SkyMeSound.SEA_CREATURE_TIMER))
                                .option(bool("fishing.seaCreatureCapNotification",
                                        defaults.fishing.seaCreatureCapNotification,
                                        () -> config.fishing.seaCreatureCapNotification,
                                        value -> config.fishing.seaCreatureCapNotification = value))
                                .option(SkyMeSoundOptions.volume(SkyMeSound.SEA_CREATURE_CAP))
                                .option(Option.createBuilder()
                                        .name(Component.translatable(
                                                "skyme.config.fishing.minimumNotificationRarity"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.fishing.minimumNotificationRarity.@Tooltip")))
                                        .binding(defaults.fishing.minimumNotificationRarity,
                                                () -> config.fishing.minimumNotificationRarity,
                                                value -> config.fishing.minimumNotificationRarity =
                                                        value == Rarity.DIVINE ? Rarity.UNKNOWN : value)
                                        .controller(option -> EnumControllerBuilder.create(option)
                                                .enumClass(Rarity.class))
                                        .build())
                                .option(SkyMeSoundOptions.volume(SkyMeSound.SEA_CREATURE_RARITY))
                                .build())
                        .group(VisualsExtraOptions.fishingGroup(defaults, config))
                        .group(SuperAnimationsOptions.fishingGroup())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("skyme.config.dungeons"))
                        .groups(ShDungeonChatOptions.dungeonGroups(defaults, config))
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("skyme.config.api"))
                        .option(bool("api.useSkyMeServer",
                                defaults.api.useSkyMeServer,
                                () -> config.api.useSkyMeServer,
                                value -> config.api.useSkyMeServer = value))
                        .option(bool("api.syncRecords",
                                defaults.api.syncRecords,
                                () -> config.api.syncRecords,
                                value -> config.api.syncRecords = value))
                        .option(Option.createBuilder()
                                .name(Component.translatable("skyme.config.api.keyOrder"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.api.keyOrder.@Tooltip")))
                                .binding(defaults.api.keyOrder,
                                        () -> config.api.keyOrder,
                                        value -> config.api.keyOrder = value)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(SkyMeConfig.KeyOrder.class)
                                        .formatValue(value -> Component.translatable(
                                                "skyme.config.api.keyOrder." + value.name())))
                                .build())
                        .option(apiKey("primary",
                                () -> ApiKeys.get().primary,
                                value -> ApiKeys.get().primary = value))
                        .option(apiKey("secondary",
                                () -> ApiKeys.get().secondary,
                                value -> ApiKeys.get().secondary = value))
                        .option(apiKey("development",
                                () -> ApiKeys.get().development,
                                value -> ApiKeys.get().development = value))
                        .option(ButtonOption.createBuilder()
                                .name(Component.translatable("skyme.config.api.test"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.api.test.@Tooltip")))
                                .text(Component.translatable("skyme.config.check"))
                                .action(parentScreen -> SkyMeCommand.testApiKeys())
                                .build())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("skyme.config.chat"))
                        .option(bool("chat.chatHeads",
                                defaults.chat.chatHeads,
                                () -> config.chat.chatHeads,
                                value -> config.chat.chatHeads = value))
                        .option(bool("chat.pingOnMention",
                                defaults.chat.pingOnMention,
                                () -> config.chat.pingOnMention,
                                value -> config.chat.pingOnMention = value))
                        .option(bool("chat.pingOnParty",
                                defaults.chat.pingOnParty,
                                () -> config.chat.pingOnParty,
                                value -> config.chat.pingOnParty = value))
                        .option(bool("chat.pingOnPrivate",
                                defaults.chat.pingOnPrivate,
                                () -> config.chat.pingOnPrivate,
                                value -> config.chat.pingOnPrivate = value))
                        .option(bool("chat.pingOnGuild",
                                defaults.chat.pingOnGuild,
                                () -> config.chat.pingOnGuild,
                                value -> config.chat.pingOnGuild = value))
                        .option(Option.createBuilder()
                                .name(Component.translatable("skyme.config.chat.pingVolume"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.chat.pingVolume.@Tooltip")))
                                .binding(defaults.chat.pingVolume,
                                        () -> config.chat.pingVolume,
                                        value -> config.chat.pingVolume = value)
                                .controller(option -> IntegerSliderControllerBuilder.create(option)
                                        .range(0, 200)
                                        .step(5)
                                        .formatValue(value -> SkyMeSoundOptions.percent(value)))
                                .build())
                        .option(Option.createBuilder()
                                .name(Component.translatable("skyme.config.chat.hideMimicKill"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.chat.hideMimicKill.@Tooltip")))
                                .binding(defaults.chat.hideMimicKill,
                                        () -> config.chat.hideMimicKill,
                                        value -> config.chat.hideMimicKill = value)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(ChatFilterResult.class))
                                .build())
                        .option(Option.createBuilder()
                                .name(Component.translatable("skyme.config.chat.toastDisplayDuration"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.chat.toastDisplayDuration.@Tooltip")))
                                .binding(defaults.chat.toastDisplayDuration,
                                        () -> config.chat.toastDisplayDuration,
                                        value -> config.chat.toastDisplayDuration = value)
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(1.0F, 10.0F)
                                        .step(0.1F))
                                .build())
                        .option(bool("chat.sackWorth",
                                defaults.chat.sackWorth,
                                () -> config.chat.sackWorth,
                                value -> config.chat.sackWorth = value))
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.chat.copyBigDrops"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.chat.copyBigDrops.@Tooltip")))
                                .option(bool("chat.copyBigDrops.enabled",
                                        defaults.chat.copyBigDrops,
                                        () -> config.chat.copyBigDrops,
                                        value -> config.chat.copyBigDrops = value))
                                .option(Option.createBuilder()
                                        .name(Component.translatable("skyme.config.chat.copyBigDrops.minValue"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.chat.copyBigDrops.minValue.@Tooltip")))
                                        .binding(defaults.chat.copyBigDropsMinValue,
                                                () -> config.chat.copyBigDropsMinValue,
                                                value -> config.chat.copyBigDropsMinValue = value)
                                        .controller(option -> EnumControllerBuilder.create(option)
                                                .enumClass(BigDropValue.class)
                                                .formatValue(value -> Component.literal(value.label)))
                                        .build())
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.chat.chatRules"))
                                .description(OptionDescription.of(Component.translatable(
                                        "skyme.config.chat.chatRules.@Tooltip")))
                                .option(bool("chat.chatRules.enabled",
                                        defaults.chat.chatRulesEnabled,
                                        () -> config.chat.chatRulesEnabled,
                                        value -> config.chat.chatRulesEnabled = value))
                                .option(bool("chat.chatRules.everywhere",
                                        defaults.chat.chatRulesEverywhere,
                                        () -> config.chat.chatRulesEverywhere,
                                        value -> config.chat.chatRulesEverywhere = value))
                                .option(ButtonOption.createBuilder()
                                        .name(Component.translatable("skyme.config.chat.chatRules.open"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.chat.chatRules.@Tooltip")))
                                        .text(Component.translatable("skyme.config.chat.chatRules.open.button"))
                                        .action(parentScreen -> Minecraft.getInstance().gui
                                                .setScreen(new ChatRulesScreen(parentScreen)))
                                        .build())
                                .build())
                        .group(CustomRankOptions.group(defaults.chat.customRank, config.chat.customRank))
                        .groups(ShDungeonChatOptions.chatGroups(defaults, config))
                        .groups(ChatExtras.groups(defaults, config))
                        .build())
                .category(ChatPatchesCategory.create(defaults, config))
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("skyme.config.visuals"))
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.visuals.lighting"))
                                .option(bool("visuals.fullBright",
                                        defaults.visuals.fullBright,
                                        () -> config.visuals.fullBright,
                                        value -> config.visuals.fullBright = value))
                                .option(bool("visuals.nightVision",
                                        defaults.visuals.nightVision,
                                        () -> config.visuals.nightVision,
                                        value -> config.visuals.nightVision = value))
                                .option(bool("visuals.clearUnderwater",
                                        defaults.visuals.clearUnderwater,
                                        () -> config.visuals.clearUnderwater,
                                        value -> config.visuals.clearUnderwater = value))
                                .option(bool("visuals.menuIcons",
                                        defaults.visuals.menuIcons,
                                        () -> config.visuals.menuIcons,
                                        value -> config.visuals.menuIcons = value))
                                .option(bool("visuals.thirdPersonScale.enabled",
                                        defaults.visuals.thirdPersonScale.enabled,
                                        () -> config.visuals.thirdPersonScale.enabled,
                                        value -> config.visuals.thirdPersonScale.enabled = value))
                                .option(Option.createBuilder()
                                        .name(Component.translatable(
                                                "skyme.config.visuals.thirdPersonScale.scale"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.visuals.thirdPersonScale.scale.@Tooltip")))
                                        .binding(defaults.visuals.thirdPersonScale.scale,
                                                () -> config.visuals.thirdPersonScale.scale,
                                                value -> config.visuals.thirdPersonScale.scale = value)
                                        .controller(option -> FloatSliderControllerBuilder.create(option)
                                                .range(0.1F, 2.0F)
                                                .step(0.05F)
                                                .formatValue(value -> Component.literal(
                                                        Math.round(value * 100) + "%")))
                                        .build())
                                .option(bool("visuals.thirdPersonScale.frontView",
                                        defaults.visuals.thirdPersonScale.frontView,
                                        () -> config.visuals.thirdPersonScale.frontView,
                                        value -> config.visuals.thirdPersonScale.frontView = value))
                                .option(bool("visuals.thirdPersonScale.others",
                                        defaults.visuals.thirdPersonScale.others,
                                        () -> config.visuals.thirdPersonScale.others,
                                        value -> config.visuals.thirdPersonScale.others = value))
                                .option(scaleSlider("visuals.thirdPersonScale.othersScale",
                                        defaults.visuals.thirdPersonScale.othersScale,
                                        () -> config.visuals.thirdPersonScale.othersScale,
                                        value -> config.visuals.thirdPersonScale.othersScale = value))
                                .option(bool("visuals.thirdPersonScale.npcs",
                                        defaults.visuals.thirdPersonScale.npcs,
                                        () -> config.visuals.thirdPersonScale.npcs,
                                        value -> config.visuals.thirdPersonScale.npcs = value))
                                .option(scaleSlider("visuals.thirdPersonScale.npcScale",
                                        defaults.visuals.thirdPersonScale.npcScale,
                                        () -> config.visuals.thirdPersonScale.npcScale,
                                        value -> config.visuals.thirdPersonScale.npcScale = value))
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.visuals.packs"))
                                .option(Option.createBuilder()
                                        .name(Component.translatable("skyme.config.visuals.uiPack"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.visuals.uiPack.@Tooltip")))
                                        .binding(true,
                                                () -> uiPackEnabled,
                                                SkyMeUiPack::setEnabled)
                                        .controller(option -> BooleanControllerBuilder.create(option)
                                                .coloured(true))
                                        .build())
                                .option(pack("visuals.titleScreenPack", "title_screen"))
                                .option(Option.createBuilder()
                                        .name(Component.translatable(
                                                "skyme.config.visuals.quickJoinHypixel"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.visuals.quickJoinHypixel.@Tooltip")))
                                        .binding(defaults.visuals.quickJoinHypixel,
                                                () -> config.visuals.quickJoinHypixel,
                                                value -> config.visuals.quickJoinHypixel = value)
                                        .controller(option -> BooleanControllerBuilder.create(option)
                                                .coloured(true))
                                        .build())
                                .option(pack("visuals.clearWaterPack", "clear_water"))
                                .option(pack("visuals.lowFirePack", "low_fire"))
                                .option(pack("visuals.justBlockPack", "justblock"))
                                .build())
                        .group(VisualsExtraOptions.viewmodelGroup(defaults, config))
                        .group(VisualsExtraOptions.cleanupsGroup(defaults, config))
                        .group(VisualsExtraOptions.cloudIslandsGroup(defaults, config))
                        .group(VisualsExtraOptions.gyroGroup(defaults, config))
                        .group(StatusBarsOptions.group(defaults.statusBars, () -> config.statusBars))
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("skyme.config.camera"))
                                .option(bool("camera.hurtCamEnabled",
                                        defaults.camera.hurtCamEnabled,
                                        () -> config.camera.hurtCamEnabled,
                                        value -> config.camera.hurtCamEnabled = value))
                                .option(Option.createBuilder()
                                        .name(Component.translatable("skyme.config.camera.hurtCamMultiplier"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.camera.hurtCamMultiplier.@Tooltip")))
                                        .binding(defaults.camera.hurtCamMultiplier,
                                                () -> config.camera.hurtCamMultiplier,
                                                value -> config.camera.hurtCamMultiplier = value)
                                        .controller(DoubleFieldControllerBuilder::create)
                                        .build())
                                .option(bool("camera.heartBlink",
                                        defaults.camera.heartBlink,
                                        () -> config.camera.heartBlink,
                                        value -> config.camera.heartBlink = value))
                                .option(Option.createBuilder()
                                        .name(Component.translatable("skyme.config.camera.hurtCamType"))
                                        .description(OptionDescription.of(Component.translatable(
                                                "skyme.config.camera.hurtCamType.@Tooltip")))
                                        .binding(defaults.camera.hurtCamType,
                                                () -> config.camera.hurtCamType,
                                                value -> config.camera.hurtCamType = value)
                                        .controller(option -> EnumControllerBuilder.create(option)
                                                .enumClass(SkyMeConfig.HurtCamType.class))
                                        .build())
                                .options(VisualsExtraOptions.cameraOptions(defaults, config))
                                .build())
                        .build())
                .category(ClientVisualsCategory.create(defaults, config))
                .category(ContainersCategory.create(defaults, config))
                .category(MiscCategory.create(defaults, config))
                .category(DungeonsExtraCategory.create(defaults, config))
                .category(ItemsCategory.create(defaults, config))
                .category(ItemListCategory.create(defaults, config))
                .category(DungeonMapCategory.create(defaults, config))
                .category(KuudraCategory.create(defaults, config))
                .category(SlayerCategory.create(defaults, config))
                .category(CombatCategory.create(defaults, config))
                .category(CrimsonStorageCategory.create(defaults, config))
                .category(ShFishingCrimsonCategory.create(defaults, config))
                .category(AuctionBazaarCategory.create(defaults, config))
                .category(IslandHudCategory.create(defaults, config))
                .category(MiningCategory.create(defaults, config))
                .category(ForagingHuntingCategory.createForaging(defaults, config))
                .category(ForagingHuntingCategory.createHunting(defaults, config))
                .category(HelpersCategory.create(defaults, config))
                .category(WaypointsCategory.create(defaults, config))
                .category(GardenLocationsCategory.create(defaults, config))
                .category(InventoryCategory.create(defaults, config))
                .category(ShEventsCategory.create(defaults, config))
                .category(RiftCategory.create(defaults, config))
                .category(HudKitOptions.create(defaults, config))
                .category(FontsOptions.create(defaults, config))
                .category(CapesOptions.create(defaults, config))
                .category(SuperAnimationsOptions.category(defaults.superAnimations, config.superAnimations))
                .save(() -> {
                    // Writes the main config first; the backup, the key save and the chat
                    // re-layout follow in that order within the same save action.
                    SkyMeConfigManager.save();
                    // Runs only after SkyMeConfigManager.save() has returned. If that call throws,
                    // neither this backup nor the later steps in the runnable take place.
                    SettingsBackups.autoBackup();
                    // The API key fields bind to ApiKeys.get() instead of config, so their edits
                    // are written through this separate call rather than by the config save above.
                    ApiKeys.save();
                    // Re-layout the chat so changed settings take effect immediately.
                    Minecraft.getInstance().gui.hud.getChat().rescaleChat();
                })
                .build();
    }

    /**
     * Float slider shared by the other-player and NPC scale options, with the same range, step and
     * percent label as the inline own-player scale slider. Values run from 0.1 to 2.0 in steps of
     * 0.05. The key is used twice: as skyme.config.<key> for the name, and with .@Tooltip appended
     * for the description. Keeping this helper and the inline slider in step means editing both if
     * the range changes.
     */
    private static Option<Float> scaleSlider(String key, float def, Supplier<Float> getter,
                                             Consumer<Float> setter) {
        // The label multiplies by 100 and rounds with Math.round(float), which gives an int and
        // drops float error. So 0.85 shows as "85%", 0.1 as "10%" and 2.0 as "200%".
        return Option.createBuilder()
                .name(Component.translatable("skyme.config." + key))
                .description(OptionDescription.of(Component.translatable(
                        "skyme.config." + key + ".@Tooltip")))
                .binding(def, getter, setter)
                .controller(option -> FloatSliderControllerBuilder.create(option)
                        .range(0.1F, 2.0F)
                        .step(0.05F)
                        .formatValue(value -> Component.literal(
                                Math.round(value * 100) + "%")))
                .build();
    }

    /**
     * Toggle helper used by most boolean settings. Unlike the other helpers, its name and
     * description come from RiskMarker with the full skyme.config. key rather than from a plain
     * translatable component. The key is only a translation key and need not match the bound
     * field: fishing.hideOtherPlayers binds hideOtherPlayersRods, and fishing.enableFishingTimer
     * binds hud.showFishingTimer. Renaming a field therefore leaves its label alone, while
     * renaming a key needs matching translation entries.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> getter,
                                        Consumer<Boolean> setter) {
        // coloured(true) gives the on and off states coloured text, the same style the pack
        // toggles and the UI pack toggle use.
        return Option.createBuilder()
                .name(RiskMarker.name("skyme.config." + key))
                .description(RiskMarker.description("skyme.config." + key))
                .binding(def, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Toggle for one built-in resource pack named by packName. It reads and writes BuiltinPacks
     * directly rather than config, so what it shows comes from BuiltinPacks.isEnabled at the
     * moment the getter runs. With a default of true, a reset turns the pack on.
     */
    private static Option<Boolean> pack(String key, String packName) {
        // Both lambdas capture packName, so each toggle made here controls only its own pack, for
        // example "clear_water" or "low_fire", even though all of them share this one builder.
        return Option.createBuilder()
                .name(Component.translatable("skyme.config." + key))
                .description(OptionDescription.of(Component.translatable(
                        "skyme.config." + key + ".@Tooltip")))
                .binding(true,
                        () -> BuiltinPacks.isEnabled(packName),
                        value -> BuiltinPacks.setEnabled(packName, value))
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Text field for one API key slot, which is reached only through the getter and setter passed
     * in, each pointing at a field of ApiKeys.get(). The getter turns null into "" so the field
     * always has a string to show and edit. The setter turns null into "" and trims other input,
     * so "  abc " is stored as "abc" and input of only spaces becomes "". The default is "", so
     * resetting clears the slot.
     */
    private static Option<String> apiKey(String key, Supplier<String> getter,
                                         Consumer<String> setter) {
        // When the stored key is not null, getter.get() is called twice, once for the null check
        // and once for the value returned.
        return Option.createBuilder()
                .name(Component.translatable("skyme.config.api." + key))
                .description(OptionDescription.of(Component.translatable(
                        "skyme.config.api." + key + ".@Tooltip")))
                .binding("",
                        () -> getter.get() == null ? "" : getter.get(),
                        value -> setter.accept(value == null ? "" : value.trim()))
                .controller(StringControllerBuilder::create)
                .build();
    }
}
