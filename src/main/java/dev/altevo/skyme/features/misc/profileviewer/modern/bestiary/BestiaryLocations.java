package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphNodeTag;
import dev.altevo.skyme.util.graph.GraphUtils;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUMobDropRecipe;
import io.github.moulberry.repo.data.NEURecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Picks one display location per bestiary family. A named sub-category comes first, then
 * island-graph spawn areas, then NEU drop panoramas, and the catalog category is the final
 * fallback.
 */
final class BestiaryLocations {

    /** Source labels, so the page can mark how sure each location is. */
    static final String FROM_GRAPH = "SkyHanni-REPO island graph (mob spawn areas)";
    static final String FROM_NEU = "NEU repo mob drops (island)";
    static final String FROM_CATEGORY = "Bestiary category";

    /** The SkyHanni-maintained mode → island mapping. */
    private static final String ISLAND_TYPE = "misc/IslandType";
    /** The SkyHanni-maintained island graphs (mob spawn pins). */
    private static final String GRAPH_FOLDER = "island_graphs/";
    /** The graph's catch-all area node — never a real spawn area. */
    private static final String NO_AREA = "no_area";

    record Location(String island, String area, String source) {
        String text() {
            // An empty area shows the island alone, so "Hub" rather than "Hub – ".
            return area.isEmpty() ? island : island + " – " + area;
        }
    }

    /** Memo of the last resolved catalog. */
    private static volatile @Nullable Map<BestiaryCatalog.Family, Location> cached;
    private static volatile @Nullable BestiaryCatalog cachedFor;

    private BestiaryLocations() {
    }

    /** One location per family of the catalog. Computed once per catalog. */
    static Map<BestiaryCatalog.Family, Location> of(BestiaryCatalog catalog) {
        Map<BestiaryCatalog.Family, Location> memo = cached;
        // The memo matches the catalog by identity, so an equal but different catalog instance is
        // resolved again.
        if (memo != null && cachedFor == catalog) return memo;
        Map<BestiaryCatalog.Family, Location> built = resolve(catalog);
        cached = built;
        cachedFor = catalog;
        return built;
    }

    /** The location every family is guaranteed to have — the catalog's own category. */
    static Location fallback(BestiaryCatalog.Family family) {
        return categoryLocation(family, null);
    }

    private static Map<BestiaryCatalog.Family, Location> resolve(BestiaryCatalog catalog) {
        IslandTypes modes = islandTypes();
        Map<String, Map<String, List<String>>> areasByIsland = new HashMap<>(); // lazy, one read per island
        Map<String, String> panoramas = null;                                  // lazy, one item walk
        Map<BestiaryCatalog.Family, Location> result = new LinkedHashMap<>();
        for (BestiaryCatalog.Category category : catalog.categories) {
            // Null when the category id is not an api_name in IslandType; those categories go
            // through the panorama path instead.
            String island = modes.typeByMode().get(category.id());
            for (BestiaryCatalog.Family family : category.families()) {
                Location location = null;
                if (island != null) {
                    if (!family.subCategory().isEmpty()) {
                        // A named sub-category is the exact area: that beats every guess.
                        location = new Location(family.category(), family.subCategory(), FROM_CATEGORY);
                    } else {
                        // A missing graph is stored as an empty map, so each island's graph is
                        // read at most once per resolve, even when it is absent.
                        String area = area(family, areasByIsland.computeIfAbsent(island, BestiaryLocations::spawnAreas));
                        if (area != null) location = new Location(family.category(), area, FROM_GRAPH);
                    }
                } else {
                    // The full NEU item walk runs only if some category has no island, and then
                    // only once.
                    if (panoramas == null) panoramas = panoramas();
                    location = categoryLocation(family, panoramaIsland(family, panoramas, modes));
                }
                // Every family gets a location: the catalog category is the non-null net.
                result.put(family, location != null ? location : categoryLocation(family, null));
            }
        }
        // Map.copyOf gives an unmodifiable map with unspecified iteration order, so the insertion
        // order of the LinkedHashMap is not kept.
        return Map.copyOf(result);
    }

    /**
     * The location taken from the catalog's own category. For fishing and mythological creatures a NEU
     * drop panorama island, when known, replaces the default island.
     */
    private static Location categoryLocation(BestiaryCatalog.Family family, @Nullable String panoramaIsland) {
        // Only fishing and mythological creatures ever use the panorama island; the other cases
        // always report FROM_CATEGORY.
        String source = panoramaIsland != null ? FROM_NEU : FROM_CATEGORY;
        return switch (family.categoryId()) {
            case "fishing" -> switch (family.subCategoryId()) {
                // Lava fishing spans every lava island; without a panorama island none is named.
                case "lava" -> new Location(panoramaIsland != null ? panoramaIsland : "Any lava", panoramaIsland != null ? "lava fishing" : "fishing", source);
                case "spooky_festival" -> new Location(panoramaIsland != null ? panoramaIsland : "Any water", "fishing, Spooky Festival", source);
                case "fishing_festival" -> new Location(panoramaIsland != null ? panoramaIsland : "Any water", "fishing, Fishing Festival", source);
                case "winter" -> new Location(panoramaIsland != null ? panoramaIsland : "Jerry's Workshop", "fishing", source);
                case "backwater_bayou" -> new Location(panoramaIsland != null ? panoramaIsland : "Backwater Bayou", "fishing", source);
                default -> new Location(panoramaIsland != null ? panoramaIsland : "Any water", "fishing", source);
            };
            // Without a panorama island the ritual falls back to the Hub.
            case "mythological_creatures" -> new Location(panoramaIsland != null ? panoramaIsland : "Hub", "Mythological Ritual (Diana)", source);
            case "spooky_festival" -> new Location("Any island", "Spooky Festival", FROM_CATEGORY);
            case "jerry" -> new Location("Any island", "Mayor Jerry's perk", FROM_CATEGORY);
            case "catacombs" -> new Location("Catacombs", "dungeon runs", FROM_CATEGORY);
            // The sub-category may be empty, in which case text() shows just the category name.
            default -> new Location(family.category(), family.subCategory(), FROM_CATEGORY);
        };
    }

    /** api_name → IslandType key, and api_name → display island name. */
    private record IslandTypes(Map<String, String> typeByMode, Map<String, String> nameByMode) { }

    /** misc/IslandType — REPO layout: {@code islands: {KEY: {api_name, name}}}. */
    private static IslandTypes islandTypes() {
        Map<String, String> typeByMode = new HashMap<>();
        Map<String, String> nameByMode = new HashMap<>();
        JsonObject root = MiscRepo.localCopy(ISLAND_TYPE);
        // A missing file or a different layout yields empty maps, which sends every category down
        // the panorama path.
        if (root != null && root.get("islands") instanceof JsonObject islands) {
            for (var entry : islands.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject island)) continue;
                if (island.get("api_name") instanceof JsonElement apiName && apiName.isJsonPrimitive()) {
                    String mode = apiName.getAsString();
                    // The first island key seen for an api_name wins. Its display name is recorded
                    // only for that winner, so later duplicates never overwrite it.
                    if (typeByMode.putIfAbsent(mode, entry.getKey()) == null && island.get("name") instanceof JsonElement name && name.isJsonPrimitive()) {
                        nameByMode.put(mode, name.getAsString());
                    }
                }
            }
        }
        return new IslandTypes(typeByMode, nameByMode);
    }

    /** normalized mob name → area names, from the SkyHanni-maintained island graph of that island. */
    private static Map<String, List<String>> spawnAreas(String islandType) {
        Map<String, List<String>> areas = new HashMap<>();
        try {
            JsonObject json = MiscRepo.localCopy(GRAPH_FOLDER + islandType);
            if (json == null) return areas; // no graph for this island — the category is the answer
            Graph graph = Graph.fromJson(json);
            for (GraphNode node : graph.getNodesWithTags(GraphNodeTag.GRIND_MOBS)) {
                if (node.name != null && !node.name.isBlank()) {
                    areas.computeIfAbsent(normalize(node.name), k -> new ArrayList<>()).add(areaOf(node));
                }
            }
        } catch (Exception error) {
            SkyMe.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the {} island graph for the bestiary locations", islandType, error);
        }
        return areas;
    }

    /** The nearest area node around a spawn node; empty when none is found or it is the catch-all node. */
    private static String areaOf(GraphNode node) {
        GraphNode area = GraphUtils.findDijkstraDistances(node, BestiaryLocations::isArea).lastVisitedNode();
        // The last visited node is checked again, so a search that never reaches an area node
        // yields an empty area.
        return isArea(area) && area.name != null && !area.name.equals(NO_AREA) ? area.name : "";
    }

    private static boolean isArea(GraphNode node) {
        return node.hasTag(GraphNodeTag.AREA) || node.hasTag(GraphNodeTag.SMALL_AREA);
    }

    /**
     * The most frequent spawn area of a family's names — null without a match. A runner-up with at least a
     * third of the leader's count is joined to it.
     */
    private static @Nullable String area(BestiaryCatalog.Family family, Map<String, List<String>> areas) {
        if (areas.isEmpty()) return null;
        List<String> votes = null;
        // Names are tried in order, family name first. The first name that matches any spawn node
        // decides all the votes.
        for (String name : names(family)) {
            votes = areas.get(name);
            // Tolerates plural mismatches: "zombies" also tries "zombie", and "zombie" also tries
            // "zombies".
            if (votes == null && name.endsWith("s")) votes = areas.get(name.substring(0, name.length() - 1));
            if (votes == null) votes = areas.get(name + "s");
            if (votes != null) break;
        }
        if (votes == null) return null;
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Spawn nodes without an area don't vote. If none has one, the result is null.
        for (String area : votes) if (!area.isEmpty()) counts.merge(area, 1, Integer::sum);
        if (counts.isEmpty()) return null;
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        // List.sort is stable, so equal counts keep their first-seen order from the LinkedHashMap.
        ranked.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        String best = ranked.getFirst().getKey();
        // "camp / caves" beats a confidently wrong single pick when two areas share a spawn name.
        return ranked.size() > 1 && ranked.get(1).getValue() * 3 >= ranked.getFirst().getValue() ? best + " / " + ranked.get(1).getKey() : best;
    }

    private static List<String> names(BestiaryCatalog.Family family) {
        List<String> names = new ArrayList<>();
        names.add(normalize(family.name()));
        for (String mobId : family.mobIds()) {
            String pretty = normalize(MobNames.pretty(mobId, null));
            // Mob ids whose name normalizes to one already listed are skipped, so each name is
            // looked up once.
            if (!names.contains(pretty)) names.add(pretty);
        }
        return names;
    }

    static String normalize(String text) {
        // Strips § colour codes, a trailing parenthesised part, and a trailing number with an
        // optional k/m/b suffix. "§aSea Walker 10" → "sea walker", "Ghoul (Graveyard)" → "ghoul".
        // The number needs whitespace before it, so "tier2" is kept.
        return text.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT).replaceAll("\\s*\\(.*?\\)\\s*$", "").replaceAll("\\s+\\d+(\\.\\d+)?[kmb]?$", "").trim();
    }

    /** mob name → panorama tag, first drop seen wins — one walk over the NEU repo per resolve. */
    private static Map<String, String> panoramas() {
        Map<String, String> panoramas = new HashMap<>();
        try {
            NeuRepoManager.forEachItem(item -> {
                List<NEURecipe> recipes = item.getRecipes();
                if (recipes == null) return;
                for (NEURecipe recipe : recipes) {
                    if (recipe instanceof NEUMobDropRecipe drop && drop.getPanorama() != null && !drop.getPanorama().isBlank()) {
                        // The drop's own mob name is preferred; the item display name is used only
                        // when the drop has none.
                        String name = drop.getName() != null && !drop.getName().isBlank() ? drop.getName() : item.getDisplayName();
                        // The panorama is lowercased before it is used as a key into nameByMode.
                        if (name != null) panoramas.putIfAbsent(normalize(name), drop.getPanorama().toLowerCase(Locale.ROOT));
                    }
                }
            });
        } catch (Exception error) {
            SkyMe.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the NEU mob drops for the bestiary locations", error);
        }
        return panoramas;
    }

    /** The display island of a family's NEU panorama — only fishing and mythological creatures resolve. */
    private static @Nullable String panoramaIsland(BestiaryCatalog.Family family, Map<String, String> panoramas, IslandTypes modes) {
        String panorama = null;
        for (String name : names(family)) {
            panorama = panoramas.get(name);
            if (panorama != null) break;
        }
        if (panorama == null) return null;
        // "hub" and "dynamic" fishing panoramas don't name the fishing island — stay silent.
        if (family.categoryId().equals("fishing") && (panorama.equals("hub") || panorama.equals("dynamic"))) return null;
        if (!family.categoryId().equals("fishing") && !family.categoryId().equals("mythological_creatures")) return null;
        // Null when the panorama is not a known api_name.
        return modes.nameByMode().get(panorama);
    }

    /** Tests reset the process-wide memo between cases. */
    static void resetForTesting() {
        cached = null;
        cachedFor = null;
    }
}
