/*
 * Loads the bundled NPC list once and works out which NPCs of one island a pathfinding graph has
 * no node for. computeMissing takes each loaded NPC whose graph island matches and tests it
 * against the graph's NPC-tagged nodes. A node counts as that NPC when the normalized names match
 * exactly, with or without a trailing parenthetical, or when it sits within a few blocks and the
 * names are fuzzily similar. Same-named NPCs close together collapse to one entry. missingFor
 * keeps one cached result, keyed only by the graph instance and not by the island.
 */
package dev.altevo.skyme.features.misc.pathfind;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphNodeTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The NotEnoughUpdates NPC list (shipped as the {@code neu_npcs.json} bundled resource), and the
 * NPCs from it that a graph doesn't include yet.
 */
public final class NeuNpcTargets {
    /**
     * mode holds the JSON "island" value, while graphIsland comes from "graph" and is null when
     * that key is absent or JSON null.
     */
    public record Npc(String name, String id, String mode, @Nullable String graphIsland, Vec3 position) {}

    private static final String FILE = "neu_npcs";
    /** Within this range a graph node with a similar name counts as the NPC. */
    private static final double NEARBY_MATCH_DISTANCE = 4.0;
    /** Same-named NPCs closer together than this are listed only once. */
    private static final double DUPLICATE_DISTANCE = 5.0;
    /**
     * Lowest value of 1 - editDistance / longerLength that still counts as similar; "jacob" vs
     * "jakob" has distance 1 over length 5, giving 0.8, which passes.
     */
    private static final double MIN_SIMILARITY = 0.75;
    /**
     * Greedy and anchored at the end, so "Bob (Shop)" becomes "Bob" and "A (x) b (y)" becomes "A".
     */
    private static final Pattern TRAILING_PARENTHESES = Pattern.compile("\\s*\\(.*\\)$");
    /**
     * Used after lowercasing, so only lowercase letters and digits survive.
     */
    private static final Pattern NOT_ALPHANUMERIC = Pattern.compile("[^a-z0-9]");

    private static @Nullable List<Npc> npcs = null;

    // Memoised per graph instance.
    private static @Nullable Graph cachedGraph = null;
    /**
     * Result for cachedGraph; the island argument is not part of the key.
     */
    private static List<Npc> cachedMissing = List.of();

    private NeuNpcTargets() {
    }

    /** The full bundled NEU NPC list, loaded once. */
    public static List<Npc> all() {
        // The first successful load is reused; a file without an "npcs" array caches an empty
        // list.
        if (npcs != null) return npcs;
        List<Npc> list = new ArrayList<>();
        JsonObject root = MiscRepo.bundled(FILE);
        if (root.get("npcs") != null && root.get("npcs").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("npcs")) {
                JsonObject json = element.getAsJsonObject();
                String graphIsland = json.get("graph") != null && !json.get("graph").isJsonNull()
                    ? json.get("graph").getAsString() : null;
                // A missing name, id, island, x, y or z makes json.get return null and the getter
                // throw, so npcs stays null and the next call tries again.
                list.add(new Npc(json.get("name").getAsString(), json.get("id").getAsString(),
                    json.get("island").getAsString(), graphIsland,
                    new Vec3(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble())));
            }
        }
        npcs = List.copyOf(list);
        return npcs;
    }

    /** The subset of {@link #all()} on {@code island} that {@code graph} doesn't yet traverse, memoised per graph. */
    public static List<Npc> missingFor(Graph graph, String island) {
        // Reference comparison, so a call with the same graph but another island returns the
        // earlier island's list.
        if (graph == cachedGraph) return cachedMissing;
        List<Npc> missing = computeMissing(graph, island);
        cachedGraph = graph;
        cachedMissing = missing;
        return missing;
    }

    /**
     * Recomputes on every call and bypasses the missingFor cache.
     */
    public static List<Npc> computeMissing(Graph graph, String island) {
        List<GraphNode> npcNodes = graph.getNodesWithTags(GraphNodeTag.NPC);
        List<Npc> missing = new ArrayList<>();
        for (Npc npc : all()) {
            // NPCs with no graphIsland never match, since equalsIgnoreCase(null) is false.
            if (!island.equalsIgnoreCase(npc.graphIsland()) || isOnGraph(npc, npcNodes)) continue;
            // Treat same-named NPCs that sit close together as one.
            boolean covered = false;
            // Checks only NPCs already kept, so the first in file order wins; two "Farmer" entries
            // 3 blocks apart give one result.
            for (Npc other : missing)
                if (normalize(other.name()).equals(normalize(npc.name()))
                    && other.position().distanceTo(npc.position()) < DUPLICATE_DISTANCE) {
                    covered = true;
                    break;
                }
            if (!covered) missing.add(npc);
        }
        return List.copyOf(missing);
    }

    private static boolean isOnGraph(Npc npc, List<GraphNode> npcNodes) {
        String wanted = normalize(npc.name());
        for (GraphNode node : npcNodes) {
            String graphName = node.cleanName();
            if (graphName == null) continue;

            // The parenthetical is stripped only from the graph name, so node "Bob (Shop)" matches
            // NPC "Bob" by name alone.
            if (normalize(graphName).equals(wanted) || normalize(stripParentheses(graphName)).equals(wanted))
                return true;
            // Nearness alone is not enough; the names must also pass similar().
            if (node.position.distanceTo(npc.position()) <= NEARBY_MATCH_DISTANCE
                && similar(npc.name(), graphName))
                return true;
        }
        return false;
    }

    private static boolean similar(String npcName, String graphName) {
        String a = normalize(npcName);
        String bRaw = stripParentheses(graphName);
        String b = normalize(bRaw);
        // Names of only symbols normalize to empty and never match; this also keeps the ratio
        // below from dividing by zero.
        if (a.isEmpty() || b.isEmpty()) return false;
        // Containment counts, e.g. "jacob" inside "jacobthefarmer".
        if (b.contains(a)) return true;

        double distance = levenshtein(a, b);
        double similarity = 1.0 - distance / Math.max(a.length(), b.length());
        if (similarity >= MIN_SIMILARITY) return true;

        // Last resort: equal first words of at least 4 characters, lowercased but still holding
        // punctuation; "Captain Foo" and "Captain Bar (x)" match on "captain".
        String first = firstWord(npcName);
        return first.length() >= 4 && first.equals(firstWord(bRaw));
    }

    private static String stripParentheses(String name) {
        return TRAILING_PARENTHESES.matcher(clean(name)).replaceAll("");
    }

    private static String clean(String name) {
        String stripped = ChatFormatting.stripFormatting(name);
        // Falls back to the raw name if stripping returns null, then trims.
        return (stripped != null ? stripped : name).trim();
    }

    private static String normalize(String name) {
        return NOT_ALPHANUMERIC.matcher(clean(name).toLowerCase(Locale.ROOT)).replaceAll("");
    }

    private static String firstWord(String name) {
        return clean(name).toLowerCase(Locale.ROOT).split(" ", 2)[0];
    }

    /**
     * Edit distance computed row by row, keeping only the previous row; "cat" vs "cut" gives 1.
     */
    private static int levenshtein(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // Deletion, insertion, or match/substitution from the diagonal, whichever costs
                // least.
                current[j] = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[b.length()];
    }
}
