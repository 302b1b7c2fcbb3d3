/*
 * Keeps one live SkyMeConfig in a static field, filled from skyme.json, and writes it back through
 * an asynchronous writer. Loading repairs the file in a fixed order: it first rewrites the JSON
 * tree for older defaults, then binds it with Gson, fills missing values, applies feature merges
 * and the safety switch, and flags a single save if any step changed something. init must run
 * first. After loading it saves if needed and then runs three one-time migrations, each guarded by
 * a flag in general. The Skyblocker imports read two files from the same config directory and copy
 * overlapping values into the live config through null-tolerant JSON helpers.
 */
package dev.altevo.skyme.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.capes.CapesConfig;
import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.customrank.CustomRankConfig;
import dev.altevo.skyme.features.chat.extras.ChatExtrasConfig;
import dev.altevo.skyme.features.chat.patches.ChatPatchesConfig;
import dev.altevo.skyme.features.fancybars.StatusBarsConfig;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.features.fishing.Rarity;
import dev.altevo.skyme.features.garden.GardenConfig;
import dev.altevo.skyme.features.locations.LocationsConfig;
import dev.altevo.skyme.features.shinventory.ShInvConfig;
import dev.altevo.skyme.hud.HudLayouts;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.update.Versions;
import dev.altevo.skyme.util.AsyncFileWriter;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads, saves and migrates the single skyme.json file. Also provides a one-time import of options from an
 * existing Skyblocker config.
 */
public final class SkyMeConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path PATH = CONFIG_DIR.resolve("skyme.json");

    /**
     * The load steps replace this object rather than editing it, so a reference obtained from get
     * before a reload keeps pointing at the old instance.
     */
    private static SkyMeConfig config = new SkyMeConfig();
    /** Set when loading changed the config, so {@link #init()} saves it once. */
    private static boolean migratedMerges = false;
    /**
     * Becomes true only after the first load inside init has finished.
     */
    private static boolean initialized = false;

    private SkyMeConfigManager() {
    }

    /**
     * Returns the live object itself; edits made through it reach disk only when save or update
     * runs later.
     */
    public static SkyMeConfig get() {
        return config;
    }

    /** Whether {@link #init()} has run. */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Every migration writes into the object that load just created, so load has to come first.
     * Each flag is set and saved even when its import found nothing or logged a failure, so none
     * of them is retried. The compact tab list is forced off only once, and a later choice by the
     * user survives.
     */
    public static void init() {
        load();
        initialized = true;
        // The flag is cleared before saving, so a later init saves again only if its own load sets
        // the flag.
        if (migratedMerges) {
            migratedMerges = false;
            save();
        }
        if (!config.general.migratedFromSkyblocker) {
            migrateFromSkyblocker();
            config.general.migratedFromSkyblocker = true;
            save();
        }
        if (!config.general.migratedSkyblockerHudWidgets) {
            migrateFromSkyblockerHudWidgets();
            config.general.migratedSkyblockerHudWidgets = true;
            save();
        }
        if (!config.general.migratedCompactTabListOff) {
            config.misc.menus.compactTabList = false;
            config.general.migratedCompactTabListOff = true;
            save();
        }
    }

    /**
     * The palette is refreshed after the config object has been replaced, so the UI follows the
     * newly loaded values.
     */
    public static void load() {
        loadFile();
        SkyMeUi.refreshPalette();
    }

    private static void loadFile() {
        // Let queued saves finish before reading the file.
        flush();
        if (!Files.exists(PATH)) {
            // No file exists yet, so defaults are used. Nothing is written here, and no migration
            // flag is set.
            config = new SkyMeConfig();
            // A fresh config starts at the current version.
            config.general.lastSeenVersion = Versions.core(SkyMe.VERSION);
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            JsonElement tree = JsonParser.parseReader(reader);
            // Files older than the current defaults version keep their old defaults.
            boolean needsDefaultsMigration = tree.isJsonObject() && DefaultChanges.fileVersion(tree.getAsJsonObject()) < DefaultChanges.CURRENT;
            if (needsDefaultsMigration) {
                DefaultChanges.keepOldDefaults(tree.getAsJsonObject());
            }
            // An empty file parses to JSON null and Gson then returns null, which is why the null
            // case falls back to fresh defaults.
            SkyMeConfig loaded = GSON.fromJson(tree, SkyMeConfig.class);
            config = loaded != null ? fillNulls(loaded) : new SkyMeConfig();
            // Once saved, the file reports the current defaults version and later loads skip the
            // defaults migration.
            config.general.defaultsVersion = DefaultChanges.CURRENT;
            if (needsDefaultsMigration) {
                // Save once so the migrated values are written back.
                migratedMerges = true;
            }
            // Merges need both the raw tree and the filled config, and they run only when a real
            // object was bound. A true result means they changed values that should be saved.
            if (loaded != null && tree.isJsonObject() && FeatureMerges.apply(tree.getAsJsonObject(), config)) {
                migratedMerges = true;
            }
            // The safety switch runs after the merges, so it acts on the final values and can
            // override anything the merges set.
            if (SafetySwitch.enforce(config)) {
                migratedMerges = true;
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load config, using defaults", e);
            config = new SkyMeConfig();
            try {
                // A copy of the unreadable file is kept beside it, so later saves do not lose the
                // user's settings.
                Files.copy(PATH, PATH.resolveSibling(PATH.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception copyError) {
                SkyMe.LOGGER.error("[SkyMe] Failed to keep a copy of the unreadable config", copyError);
            }
        }
    }

    /** Replaces missing sections and values with defaults and drops null list entries. */
    private static SkyMeConfig fillNulls(SkyMeConfig c) {
        // A fresh defaults instance is made on each call and its sections are assigned directly,
        // with no copying. A parent section is always filled before its children are dereferenced.
        SkyMeConfig defaults = new SkyMeConfig();
        if (c.general == null) c.general = defaults.general;
        if (c.general.lastSeenVersion == null) c.general.lastSeenVersion = defaults.general.lastSeenVersion;
        if (c.general.recentColours == null) c.general.recentColours = defaults.general.recentColours;
        // Drop null list entries.
        c.general.recentColours.removeIf(Objects::isNull);
        if (c.fishing == null) c.fishing = defaults.fishing;
        if (c.fishing.hud == null) c.fishing.hud = defaults.fishing.hud;
        if (c.fishing.hud.locations == null) c.fishing.hud.locations = defaults.fishing.hud.locations;
        c.fishing.hud.locations.removeIf(Objects::isNull);
        if (c.fishing.fishingHookDisplay == null) c.fishing.fishingHookDisplay = defaults.fishing.fishingHookDisplay;
        if (c.fishing.skyhanniHookDisplay == null) c.fishing.skyhanniHookDisplay = defaults.fishing.skyhanniHookDisplay;
        if (c.fishing.skyhanniHookDisplay.customAlertText == null) {
            c.fishing.skyhanniHookDisplay.customAlertText = defaults.fishing.skyhanniHookDisplay.customAlertText;
        }
        if (c.fishing.minimumNotificationRarity == null) {
            c.fishing.minimumNotificationRarity = defaults.fishing.minimumNotificationRarity;
        }
        if (c.dungeons == null) c.dungeons = defaults.dungeons;
        if (c.chat == null) c.chat = defaults.chat;
        if (c.chat.hideMimicKill == null) c.chat.hideMimicKill = defaults.chat.hideMimicKill;
        // The section helpers return a possibly new instance, so their results must be assigned
        // back.
        c.chat.customRank = CustomRankConfig.fillNulls(c.chat.customRank);
        c.chatPatches = ChatPatchesConfig.fillNulls(c.chatPatches);
        c.chatExtras = ChatExtrasConfig.fillNulls(c.chatExtras);
        if (c.titles == null) c.titles = defaults.titles;
        if (c.camera == null) c.camera = defaults.camera;
        if (c.visuals == null) c.visuals = defaults.visuals;
        if (c.visuals.hideCloudsIslands == null) c.visuals.hideCloudsIslands = defaults.visuals.hideCloudsIslands;
        c.visuals.hideCloudsIslands.removeIf(Objects::isNull);
        if (c.visuals.gyroOverlay == null) c.visuals.gyroOverlay = defaults.visuals.gyroOverlay;
        if (c.visuals.gyroOverlay.mode == null) c.visuals.gyroOverlay.mode = defaults.visuals.gyroOverlay.mode;
        if (c.fishing.hotspotCircles == null) c.fishing.hotspotCircles = defaults.fishing.hotspotCircles;
        if (c.smoothAote == null) c.smoothAote = defaults.smoothAote;
        if (c.camera.hurtCamType == null) c.camera.hurtCamType = defaults.camera.hurtCamType;
        // A missing containers section takes the default object as is, while an existing one goes
        // through its own null filling.
        c.containers = c.containers == null ? defaults.containers : ContainersCategory.fillNulls(c.containers);
        c.dungeonsExtra = DungeonsExtraConfig.fillNulls(c.dungeonsExtra);
        ItemsCategory.fillNulls(c, defaults);
        if (c.hud == null) c.hud = defaults.hud;
        if (c.hudEditorFilter == null) c.hudEditorFilter = defaults.hudEditorFilter;
        // Missing filter fields become empty strings rather than the values from the defaults
        // instance.
        if (c.hudEditorFilter.category == null) c.hudEditorFilter.category = "";
        if (c.hudEditorFilter.type == null) c.hudEditorFilter.type = "";
        if (c.hudLayouts == null) c.hudLayouts = defaults.hudLayouts;
        HudLayouts.fillNulls(c.hudLayouts);
        // A new LinkedHashSet keeps the order in which hidden elements were added.
        if (c.hudHidden == null) c.hudHidden = new LinkedHashSet<>();
        if (c.hudLayerOrder == null) c.hudLayerOrder = new ArrayList<>();
        if (c.acknowledgedUpstream == null) c.acknowledgedUpstream = defaults.acknowledgedUpstream;
        c.misc = MiscConfig.fillNulls(c.misc);
        c.dungeonMap = DungeonMapConfig.fillNulls(c.dungeonMap);
        c.kuudra = KuudraConfig.fillNulls(c.kuudra);
        c.slayer = SlayerConfig.fillNulls(c.slayer);
        c.combat = CombatConfig.fillNulls(c.combat);
        c.crimsonStorage = CrimsonStorageConfig.fillNulls(c.crimsonStorage);
        // This has to run after containers and dungeonsExtra are filled, because it reads fields
        // beneath both without null checks.
        replaceOldDefaultTexts(c);
        c.auctionBazaar = AuctionBazaarConfig.fillNulls(c.auctionBazaar);
        c.mining = MiningConfig.fillNulls(c.mining);
        c.foraging = ForagingConfig.fillNulls(c.foraging);
        c.hunting = HuntingConfig.fillNulls(c.hunting);
        c.statusBars = StatusBarsConfig.fillNulls(c.statusBars);
        c.islandHud = IslandHudConfig.fillNulls(c.islandHud);
        c.armorCustomization = ArmorCustomizationConfig.fillNulls(c.armorCustomization);
        c.helpers = HelpersConfig.fillNulls(c.helpers);
        c.inventory = InventoryConfig.fillNulls(c.inventory);
        c.garden = GardenConfig.fillNulls(c.garden);
        c.locations = LocationsConfig.fillNulls(c.locations);
        c.shInventory = ShInvConfig.fillNulls(c.shInventory);
        c.shFishingCrimson = ShFishingCrimsonConfig.fillNulls(c.shFishingCrimson);
        c.shEvents = ShEventsConfig.fillNulls(c.shEvents);
        c.rift = RiftConfig.fillNulls(c.rift);
        c.superAnimations = SuperAnimationsConfig.fillNulls(c.superAnimations);
        c.capes = CapesConfig.fillNulls(c.capes);

        return c;
    }

    /** Swaps texts still set to an old default for the current default. */
    private static void replaceOldDefaultTexts(SkyMeConfig c) {
        // Only exact matches are swapped, and calling equals on the literal tolerates null fields.
        // A leapMessage of "Leaped to [name]!" becomes the current LeapOverlay default, and any
        // other custom text stays as it is.
        ContainersConfig.LeapOverlay defaultLeap = new ContainersConfig.LeapOverlay();
        DungeonsExtraConfig defaultDungeons = new DungeonsExtraConfig();
        if ("Leaped to [name]!".equals(c.containers.leapOverlay.leapMessage)) {
            c.containers.leapOverlay.leapMessage = defaultLeap.leapMessage;
        }
        DungeonsExtraConfig.DungeonScore dungeonScore = c.dungeonsExtra.dungeonScore;
        if ("270 Score Reached!".equals(dungeonScore.dungeonScore270Message)) {
            dungeonScore.dungeonScore270Message = defaultDungeons.dungeonScore.dungeonScore270Message;
        }
        if ("300 Score Reached!".equals(dungeonScore.dungeonScore300Message)) {
            dungeonScore.dungeonScore300Message = defaultDungeons.dungeonScore.dungeonScore300Message;
        }
        if ("Crypts: [crypts]/5".equals(dungeonScore.dungeonCryptsMessage)) {
            dungeonScore.dungeonCryptsMessage = defaultDungeons.dungeonScore.dungeonCryptsMessage;
        }
        if ("The livid color is [color]".equals(c.dungeonsExtra.livid.lividColorText)) {
            c.dungeonsExtra.livid.lividColorText = defaultDungeons.livid.lividColorText;
        }
    }

    /**
     * The palette is refreshed here too, so it matches whatever is being saved.
     */
    public static void save() {
        // The JSON is built now and written asynchronously.
        SkyMeUi.refreshPalette();
        try {
            // The JSON is built on the calling thread, so the file gets a snapshot of the config
            // at this moment, and later edits need another save. Failures in serializing or
            // queueing are logged, not thrown.
            AsyncFileWriter.write(PATH, GSON.toJson(config), "[SkyMe] Failed to save config");
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save config", e);
        }
    }

    /** Waits for any queued config write. */
    public static void flush() {
        AsyncFileWriter.flush();
    }

    /** Applies a change and saves. */
    public static void update(Consumer<SkyMeConfig> change) {
        // If the change throws, no save happens. A change that does nothing still triggers a
        // write.
        change.accept(config);
        save();
    }

    /**
     * One-time import of overlapping settings from a pre-existing skyblocker.json. Missing keys keep their
     * current values; parse problems are logged and skipped.
     */
    static void migrateFromSkyblocker() {
        // A missing file, or a path that is not a regular file, returns silently, and init still
        // marks the import as done.
        Path src = CONFIG_DIR.resolve("skyblocker.json");
        if (!Files.isRegularFile(src)) return;

        try (Reader reader = Files.newBufferedReader(src, StandardCharsets.UTF_8)) {
            // A root that is not an object makes getAsJsonObject throw, which is caught below.
            // Values already assigned before any failure stay imported.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // object returns null for a null parent, so a missing helpers section leaves fishing
            // null instead of throwing.
            JsonObject fishing = object(object(root, "helpers"), "fishing");
            if (fishing != null) {
                SkyMeConfig.Fishing out = config.fishing;
                // bool parses a string primitive, so "true" imports as true, while a number such
                // as 1 imports as false.
                out.enableFishingHelper = bool(fishing, "enableFishingHelper", out.enableFishingHelper);
                // A non-numeric string makes integer throw, which aborts the rest of the import
                // through the outer catch.
                out.alertSoundVolume = integer(fishing, "alertSoundVolume", out.alertSoundVolume);
                out.hideOtherPlayersRods = bool(fishing, "hideOtherPlayersRods", out.hideOtherPlayersRods);
                out.timerLength = integer(fishing, "timerLength", out.timerLength);
                out.seaCreatureTimerNotification = bool(fishing, "seaCreatureTimerNotification", out.seaCreatureTimerNotification);
                out.seaCreatureCapNotification = bool(fishing, "seaCreatureCapNotification", out.seaCreatureCapNotification);
                try {
                    // Names are uppercased with Locale.ENGLISH, so lowercase names match the
                    // constants whatever the default locale is. An unknown name keeps the current
                    // value.
                    out.fishingHookDisplay = SkyMeConfig.Fishing.FishingHookDisplay.valueOf(string(fishing, "fishingHookDisplay", out.fishingHookDisplay.name()).toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException ignored) { /* keep current value */ }
                try {
                    out.minimumNotificationRarity = Rarity.valueOf(string(fishing, "minimumNotificationRarity", out.minimumNotificationRarity.name()).toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException ignored) { /* keep current value */ }
            }
            JsonObject chat = object(root, "chat");
            if (chat != null) {
                try {
                    config.chat.hideMimicKill = ChatFilterResult.valueOf(
                            string(chat, "hideMimicKill", config.chat.hideMimicKill.name()).toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException ignored) { /* keep current value */ }
                // Only a primitive is read. A string that is not a number would still throw and
                // end the import.
                if (chat.has("toastDisplayDuration") && chat.get("toastDisplayDuration").isJsonPrimitive()) {
                    config.chat.toastDisplayDuration = chat.get("toastDisplayDuration").getAsFloat();
                }
            }
            JsonObject titles = object(object(root, "uiAndVisuals"), "titleContainer");
            // Only presence is checked here, so an object or array value makes getAsFloat throw
            // and the outer catch ends the import.
            if (titles != null && titles.has("titleContainerScale")) {
                config.titles.scale = titles.get("titleContainerScale").getAsFloat();
            }
            // This is logged whenever parsing succeeded, even if no known section was present.
            SkyMe.LOGGER.info("[SkyMe] Imported fishing settings from Skyblocker");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker settings", e);
        }
    }

    /** One-time import of the Fishing HUD settings from Skyblocker's hud_widgets.json. */
    static void migrateFromSkyblockerHudWidgets() {
        // The file is read from a skyblocker subfolder of the config directory.
        Path src = CONFIG_DIR.resolve("skyblocker").resolve("hud_widgets.json");
        if (!Files.isRegularFile(src)) return;

        try (Reader reader = Files.newBufferedReader(src, StandardCharsets.UTF_8)) {
            // The live fishing HUD section is edited in place.
            applySkyblockerHudWidgets(JsonParser.parseReader(reader).getAsJsonObject(), config.fishing.hud);
            SkyMe.LOGGER.info("[SkyMe] Imported Fishing HUD settings from Skyblocker");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker HUD settings", e);
        }
    }

    /**
     * Folds Skyblocker's hud_widgets.json layout into the Fishing HUD config: the union of all locations where
     * some Skyblocker screen renders hud_fishing, and the hub's widget options when a hub config exists
     * (otherwise the first configured screen's).
     */
    public static void applySkyblockerHudWidgets(JsonObject root, SkyMeConfig.FishingHudConfig out) {
        JsonObject configs = object(root, "configs");
        // Without a configs object the target is left completely untouched, including its
        // locations.
        if (configs == null) return;

        List<FishingHudLocation> locations = new ArrayList<>();
        JsonObject chosenOptions = null;
        // Each key is a screen name mapped through FishingHudLocation.from. Entries that are not
        // objects are skipped before mapping.
        for (Map.Entry<String, JsonElement> screen : configs.entrySet()) {
            if (!screen.getValue().isJsonObject()) continue;
            FishingHudLocation location = FishingHudLocation.from(screen.getKey());
            // The widget can sit under any of three tab sections, and each one is checked.
            for (String tabKey : new String[] {"hud", "tab", "secondary_tab"}) {
                JsonObject widget = object(object(object(screen.getValue().getAsJsonObject(), tabKey), "widgets"), "hud_fishing");
                if (widget == null) continue;
                // The contains check keeps a location listed once even when several of its tabs
                // hold the widget.
                if (!locations.contains(location)) locations.add(location);
                JsonObject options = object(widget, "config");
                // Prefer the hub's options; otherwise keep the first configured screen's.
                if (options != null && (chosenOptions == null || location == FishingHudLocation.HUB)) chosenOptions = options;
            }
        }

        // Sorting by natural order makes the saved list independent of the key order in the JSON
        // file.
        locations.sort(null); // Natural order.
        // The list is replaced even when it is empty, so a configs object with no fishing widget
        // clears all locations.
        out.locations = locations;
        if (chosenOptions != null) {
            // A key that is absent inside the chosen options becomes true. Without any options
            // these three fields keep their current values.
            out.showCreatureCounter = bool(chosenOptions, "creature_counter", true);
            out.showFishingTimer = bool(chosenOptions, "fishing_timer", true);
            out.onlyShowHudInBarn = bool(chosenOptions, "only_barn", true);
        }
    }

    /**
     * Returning null for a null parent or a non-object value lets lookups chain through missing
     * levels without checks.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement e = parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Any primitive counts, so a string or a number is parsed instead of rejected.
     */
    private static boolean bool(JsonObject parent, String key, boolean fallback) {
        JsonElement e = parent.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : fallback;
    }

    /**
     * A decimal primitive is truncated, so 2.5 gives 2. A non-numeric string throws
     * NumberFormatException to the caller.
     */
    private static int integer(JsonObject parent, String key, int fallback) {
        JsonElement e = parent.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : fallback;
    }

    /**
     * Number and boolean primitives come back as their text, so 3 gives "3".
     */
    private static String string(JsonObject parent, String key, String fallback) {
        JsonElement e = parent.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }
}
