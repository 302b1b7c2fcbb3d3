package dev.altevo.skyme.features.fishing.extras;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.fishing.skyhanni.SeaCreatureDetection;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.features.fishing.skyhanni.ShSeaCreatures;
import dev.altevo.skyme.features.misc.pathfind.NavigationHelper;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.graph.IslandGraphs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;

import org.jspecify.annotations.Nullable;

/**
 * Tracks sea creature catches, including double-hook count.
 *
 * <p>Excluded areas are loaded from the {@code fishing/ExcludedSeaCreatureAreas} repo constant.
 */
public final class SeaCreatureCatchTracker {

    private SeaCreatureCatchTracker() {
    }

    public static final String HUD_ID = "fishing_sea_creature_tracker";

    static final String RESET_COMMAND = "skymeresetseacreaturetracker";

    static final String EXCLUDED_AREAS_CONSTANT = "fishing/ExcludedSeaCreatureAreas";
    private static final String NAME_ALL = "All";

    /** Tracker data: amount map plus double-hook and per-creature catch counts. */
    public static final class Data extends TrackerData {
        public Map<String, Integer> amount = new LinkedHashMap<>();
        public Map<String, Integer> doubleHook = new LinkedHashMap<>();
        public Map<String, Integer> catches = new LinkedHashMap<>();

        /** Tolerate absent json maps. */
        public void fillNulls() {
            if (items == null) items = new LinkedHashMap<>();
            if (amount == null) amount = new LinkedHashMap<>();
            if (doubleHook == null) doubleHook = new LinkedHashMap<>();
            if (catches == null) catches = new LinkedHashMap<>();
        }

        /**
         * This tracker has no description lines and no coin entries, so these return empty values.
         */
        @Override
        public List<String> getDescription(long totalAmount) {
            return List.of();
        }

        @Override
        public String getCoinName(TrackerData.TrackedItem item) {
            return "";
        }

        @Override
        public List<String> getCoinDescription(TrackerData.TrackedItem item) {
            return List.of();
        }

        @Override
        protected void resetFields() {
            amount.clear();
            doubleHook.clear();
            catches.clear();
        }
    }

    /** Currently selected creature category (transient UI state). */
    private static String currentCategory = NAME_ALL;

    /** The HUD widget, created in {@link #init()}. */
    static CombatHud hud;

    private static @Nullable ItemTracker<Data> tracker;

    /**
     * Wires the combat HUD, the sea-creature fish listener, the bobber-cast refresh
     * and the reset command.
     */
    public static void init() {
        // Register the exclusion list constant before MiscRepo initializes.
        MiscRepo.registerSkyHanniConstant(EXCLUDED_AREAS_CONSTANT);
        MiscRepo.init();
        ShSeaCreatures.init();
        CombatProfileStorage.init();

        hud = new CombatHud(
                HUD_ID,
                "skyme.fishingExtras.hud.seaCreatureTracker",
                SeaCreatureCatchTracker::displayLines,
                SeaCreatureCatchTracker::preview,
                () -> config().enabled,
                SeaCreatureCatchTracker::shouldShowDisplay,
                true, true,
                1.0F, 4, 195);

        SeaCreatureDetection.addFishListener((creature, doubleHook) -> FishingExtras.safe("sea creature catch tracker", () -> onSeaCreatureFish(creature.name(), doubleHook)));
        // Each bobber cast redraws the tracker, so the HUD follows fishing state without waiting
        // for a catch.
        ShFishingApi.onBobberCast(() -> {
            ItemTracker<Data> t = tracker();
            if (t != null) t.update();
        });
        // The bare command only passes the confirm command text to resetCommand. The data is
        // cleared only through the "confirm" subcommand.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(ClientCommands.literal(RESET_COMMAND)
                .executes(ctx -> {
                    ItemTracker<Data> t = tracker();
                    if (t != null) t.resetCommand(RESET_COMMAND + " confirm");
                    // Brigadier treats a positive return value as success.
                    return 1;
                })
                .then(ClientCommands.literal("confirm")
                        .executes(ctx -> {
                            ItemTracker<Data> t = tracker();
                            if (t != null) t.resetTotal();
                            return 1;
                        }))));
    }

    private static FishingExtrasConfig.SeaCreatureTracker config() {
        return FishingExtras.config().seaCreatureTracker;
    }

    /** Hide sea-creature catch chat messages. */
    public static boolean hideChat() {
        return config().hideChat;
    }

    static @Nullable ItemTracker<Data> tracker() {
        // Created lazily on the first call; every later call returns the same instance.
        if (tracker == null) tracker = new ItemTracker<>(
                "Sea Creature Tracker",
                Data::new,
                profile -> profile.seaCreatureTracker,
                () -> config().tracker,
                SeaCreatureCatchTracker::drawDisplay);
        return tracker;
    }

    // region receive

    /**
     * Called from the sea-creature fish listener when the user catches a sea creature.
     * Adds 2 instead of 1 to the creature's count when
     * the catch is a double hook and double-hook summation is enabled. The double-hook
     * counters record 1 per double-hooked catch so the display can report the DH:
     * count and percentage.
     */
    public static void onSeaCreatureFish(String creatureName, boolean doubleHook) {
        if (!isEnabled()) return;
        ItemTracker<Data> t = tracker();
        if (t == null) return;
        // Creature counts get 2 for a double hook only when countDouble is set, but catches and
        // doubleHook always grow by 1 per catch event. The DH percentage is therefore double hooks
        // over catch events. For example, 45 catches with 3 double hooks give an amount of 48 with
        // countDouble on, and a DH of 3/45 = 6.67%.
        int add = (doubleHook && config().countDouble) ? 2 : 1;
        t.modify(data -> {
            // Data loaded from a profile may lack any of the maps, so they are filled before
            // merging.
            data.fillNulls();
            data.amount.merge(creatureName, add, Integer::sum);
            data.catches.merge(creatureName, 1, Integer::sum);
            if (doubleHook) {
                data.doubleHook.merge(creatureName, 1, Integer::sum);
            }
        });
    }

    // endregion receive

    // region display

    private static List<CombatHud.Line> displayLines() {
        // Hidden states return no lines before the tracker is asked to build its display.
        if (!shouldShowDisplay()) return List.of();
        ItemTracker<Data> t = tracker();
        return t == null ? List.of() : t.getDisplay();
    }

    private static List<CombatHud.Line> drawDisplay(Data data) {
        // The display can be built from data that was never modified this session, so the maps are
        // filled here too.
        data.fillNulls();
        List<CombatHud.Line> lines = new ArrayList<>();
        ItemTracker<Data> t = tracker();
        if (t == null) return lines;
        lines.add(CombatHud.Line.of("§7Sea Creature Tracker:"));

        // Must run after the title line, because it may append the category selector as the second
        // line.
        Predicate<String> included = addCategories(data, t, lines);

        // Filter the pool by the active category.
        Map<String, Integer> filtered = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : data.amount.entrySet()) {
            if (included.test(entry.getKey())) filtered.put(entry.getKey(), entry.getValue());
        }

        long totalCatches = 0;
        long totalDoubleHooks = 0;
        long totalCreatures = 0;
        for (Map.Entry<String, Integer> entry : filtered.entrySet()) {
            totalCreatures += entry.getValue();
            // doubleHook and catches are looked up by the same key as amount, with 0 for names
            // missing from older data.
            totalDoubleHooks += data.doubleHook.getOrDefault(entry.getKey(), 0);
            totalCatches += data.catches.getOrDefault(entry.getKey(), 0);
        }

        // Sort descending by count, display name via the sea-creature registry.
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(filtered.entrySet());
        // List.sort is stable, so creatures with equal counts keep the order of their first catch
        // in the LinkedHashMap.
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        for (Map.Entry<String, Integer> entry : sorted) {
            String internalName = entry.getKey();
            int count = entry.getValue();
            ShSeaCreatures.SeaCreature sc = ShSeaCreatures.byName(internalName);
            String name = sc != null ? sc.displayName() : internalName;
            String percentage = "";
            if (config().showPercentage) {
                // Guards against dividing by zero when every filtered count is zero. The share is
                // taken of the filtered total, so percentages sum to 100% within the selected
                // category.
                double pct = totalCreatures > 0 ? (double) count / totalCreatures : 0d;
                percentage = " §7" + formatPercentage(pct);
            }
            String dh = "";
            if (config().doubleHookStats) {
                int hookCount = data.doubleHook.getOrDefault(internalName, 0);
                int creatures = data.catches.getOrDefault(internalName, 0);
                // Per creature, the DH share is double hooks over catch events, not over the
                // possibly doubled amount.
                dh = doubleHookText(hookCount, creatures);
            }
            lines.add(CombatHud.Line.of(" §7- §e" + MiscText.addSeparators(count) + " " + name + percentage + dh));
        }

        String totalDh = "";
        if (config().doubleHookStats) {
            // The total DH sums the same filtered keys. In the preview, 3 + 1 double hooks over 45
            // + 11 catches give 4/56 = 7.14%.
            totalDh = doubleHookText(totalDoubleHooks, totalCatches);
        }
        lines.add(CombatHud.Line.of(" §7- §e" + MiscText.addSeparators(totalCreatures) + " §7Total Sea Creatures" + totalDh));
        return lines;
    }

    /** The double-hook summary line suffix: {@code | DH: <count> <pct>}. */
    static String doubleHookText(long count, long total) {
        // A total of zero yields 0.00% instead of NaN.
        double pct = total > 0 && count > 0 ? (double) count / total : 0d;
        return " §8| §7DH: §f" + MiscText.addSeparators(count) + " §7" + formatPercentage(pct);
    }

    /**
     * Precomputes the creature categories that have caught entries in this profile and
     * appends a clickable category-selector line to {@code lines} (visible only while the
     * inventory is open). Returns the predicate that filters the creature pool to the
     * currently-selected category — {@link #NAME_ALL} passes everything.
     */
    private static Predicate<String> addCategories(Data data, ItemTracker<Data> t, List<CombatHud.Line> lines) {
        Map<String, Integer> categories = new LinkedHashMap<>();
        // "All" shows everything the tracker has ever caught in this profile.
        categories.put(NAME_ALL, data.amount.size());
        for (Map.Entry<String, List<String>> groupEntry : ShSeaCreatures.variants().entrySet()) {
            int count = 0;
            for (String variant : groupEntry.getValue()) {
                if (data.amount.containsKey(variant)) count++;
            }
            // Groups with no caught variant are left out, so clicking through categories never
            // stops on an empty one.
            if (count > 0) categories.put(groupEntry.getKey(), count);
        }
        List<String> names = new ArrayList<>(categories.keySet());

        // Self-heal: if the selected category disappeared (e.g. after a reset
        // drained the profile), fall back to "All" so the HUD doesn't show
        // an empty category forever.
        if (!names.contains(currentCategory)) currentCategory = NAME_ALL;

        if (t.isInventoryOpen()) {
            lines.add(CombatHud.Line.clickable(
                    "§7Category: §a[" + allLettersFirstUppercase(currentCategory) +
                            " §7(" + categories.get(currentCategory) + ")§a]",
                    List.of("§eClick to switch!"),
                    () -> {
                        int index = names.indexOf(currentCategory);
                        // Wraps around to "All" after the last category. names always holds "All",
                        // so the modulus is never zero. If the category changed since this line
                        // was built, indexOf gives -1 and the click lands on "All".
                        currentCategory = names.get((index + 1) % names.size());
                        t.update();
                    }));
        }

        if (currentCategory.equals(NAME_ALL)) {
            return internalName -> true;
        }
        List<String> variants = ShSeaCreatures.variants().get(currentCategory);
        // A category with no variant list filters nothing, the same as "All".
        return variants == null ? internalName -> true : variants::contains;
    }

    /** Title-cases a {@code WORD_SEPARATED} name: {@code flaming_worm} → {@code Flaming Worm}. */
    static String allLettersFirstUppercase(String string) {
        StringBuilder sb = new StringBuilder();
        // Locale.ROOT keeps case mapping independent of the user's locale. Empty pieces from
        // repeated separators are skipped, so "FLAMING__WORM" becomes "Flaming Worm".
        for (String word : string.replace('_', ' ').toLowerCase(Locale.ROOT).split(" ")) {
            if (!word.isEmpty()) {
                if (!sb.isEmpty()) sb.append(' ');
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return sb.toString();
    }

    private static List<CombatHud.Line> preview() {
        return List.of(
                CombatHud.Line.of("§7Sea Creature Tracker:"),
                CombatHud.Line.of(" §7- §e48 §cFlaming Worm §8| §7DH: §f3 §76.67%"),
                CombatHud.Line.of(" §7- §e12 §c§lThunder §8| §7DH: §f1 §79.09%"),
                CombatHud.Line.of(" §7- §e60 §7Total Sea Creatures §8| §7DH: §f4 §77.14%"));
    }

    /**
     * Whether the display should render: enabled, the tracker is active, not in an
     * excluded area, and the player is fishing ({@link ShFishingApi#isFishing(boolean)}).
     * The excluded-area check is a constant lookup plus set membership checks.
     */
    private static boolean shouldShowDisplay() {
        // The config switch is checked apart from isEnabled, which covers SkyBlock state and
        // treasure-hook or trophy-armor use.
        if (!config().enabled) return false;
        if (!isEnabled()) return false;
        if (inDisabledArea()) return false;
        // The false argument is passed through to ShFishingApi.isFishing unchanged.
        return ShFishingApi.isFishing(false);
    }

    private static boolean inDisabledArea() {
        JsonObject areas = MiscRepo.getConstant(EXCLUDED_AREAS_CONSTANT);
        // The comparison is by identity, so the lists are re-parsed only when MiscRepo hands out a
        // different object. While the constant is null, both sets stay empty.
        if (areas != parsedExcluded) {
            parsedExcluded = areas;
            excludedIslands = readSet(areas, "excludedIslands");
            excludedGraphAreas = readSet(areas, "excludedGraphAreas");
        }
        String island = IslandGraphs.islandForMode(SkyblockState.mode());
        if (excludedIslands.contains(island)) return true;
        return excludedGraphAreas.contains(NavigationHelper.graphArea());
    }

    // The parsed exclusion lists, refreshed only when the constant json changes identity.
    private static @Nullable JsonObject parsedExcluded = null;
    private static Set<String> excludedIslands = Set.of();
    private static Set<String> excludedGraphAreas = Set.of();

    private static Set<String> readSet(@Nullable JsonObject json, String key) {
        Set<String> set = new HashSet<>();
        // A missing key or a non-array value means nothing is excluded under that key.
        if (json == null || json.get(key) == null || !json.get(key).isJsonArray()) return Set.copyOf(set);
        for (JsonElement e : json.getAsJsonArray(key)) set.add(e.getAsString());
        // Returns an immutable copy, so the cached sets cannot be changed by callers.
        return Set.copyOf(set);
    }

    // endregion display

    /** On SkyBlock with features active, and neither a treasure hook nor trophy armor in use. */
    private static boolean isEnabled() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock()
                && !FishingExtras.hasTreasureHook() && !FishingExtras.wearingTrophyArmor();
    }

    /** Formats a fraction as a percentage with two decimals — e.g. {@code 0.0667} → {@code 6.67%}. */
    static String formatPercentage(double percentage) {
        // NaN or infinite input prints as 0.00%. Locale.ROOT keeps the decimal point a dot.
        if (Double.isNaN(percentage) || Double.isInfinite(percentage)) percentage = 0;
        return String.format(Locale.ROOT, "%.2f%%", percentage * 100);
    }

    /** Test seam: the HUD widget. */
    public static CombatHud hudForTesting() {
        return hud;
    }

    /** Test seam: the tracker. */
    public static @Nullable ItemTracker<Data> trackerForTesting() {
        return tracker();
    }
}
