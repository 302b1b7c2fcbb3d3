package dev.altevo.skyme.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The HUD layer order, as a tree of layers the player reorders by dragging.
 *
 * <p>The default order is score based, read from {@code hud_layers.json}: higher scores sit on top. The player's saved
 * order takes over once the tree is moved, and an element the saved order never mentions lands just above its nearest
 * saved successor in the default order (at the bottom when it has none).</p>
 */
public final class HudLayers {

    /**
     * score() ranks this id at Integer.MAX_VALUE, above any score the file can give.
     */
    private static final String CUSTOM_SCOREBOARD = "misc_custom_scoreboard";

    /** A vanilla layer on the tree. */
    public record VanillaPart(String id, Component name) {}

    /**
     * The shipped defaults, parsed once.
     */
    private record Defaults(Map<String, Integer> scores, List<VanillaPart> vanilla) {}

    private static @Nullable Defaults defaults;
    /** The tree, top-first - the order the editor shows and the player drags. */
    private static List<HudElement> topFirst = List.of();
    /** The same layers bottom-first - the paint order. */
    private static List<HudElement> drawOrder = List.of();
    /**
     * Starts dirty so the first read builds the tree.
     */
    private static boolean dirty = true;
    // drawOrder() runs every frame; the saved list is compared by identity and size to skip a recompute.
    private static @Nullable List<String> orderSeen;
    /**
     * Only identity and size are compared. Editing the saved list in place without changing its
     * size goes unseen unless invalidate() is called.
     */
    private static int orderSizeSeen = -1;

    private HudLayers() {}

    /** The tree changed since the last read, recompute. */
    public static void invalidate() {
        dirty = true;
    }

    /** The layers bottom-first - paint in this sequence. */
    public static List<HudElement> drawOrder() {
        refresh();
        return drawOrder;
    }

    /** The layers top-first - the editor shows it and the player drags it. */
    public static List<HudElement> topFirst() {
        refresh();
        return topFirst;
    }

    /** Every vanilla layer from the defaults, top first. */
    public static List<VanillaPart> vanilla() {
        return defaults().vanilla;
    }

    /** The player has moved the tree away from the built-in default. */
    public static boolean customized() {
        // Any non-empty saved order counts as customized, even one that only repeats the default.
        return !order().isEmpty();
    }

    /** Drop the custom order and fall back to the score-sorted default. */
    public static void resetOrder() {
        // Clears the config's live list in place. Its identity is unchanged, so invalidate() is
        // what forces the rebuild.
        order().clear();
        invalidate();
    }

    /**
     * Move {@code item} one step in {@code elements} ({@code above} = toward the top) and persist the whole tree as the
     * saved order. False when there is no step to take (an end of the list, or a neighbour missing from the tree).
     */
    public static boolean move(final HudElement item, final boolean above, final List<HudElement> elements) {
        // The step is taken within `elements`, which may be a subset of the tree. The saved order
        // itself is rebuilt from the whole tree.
        final int i = elements.indexOf(item);
        if (i < 0) {
            return false;
        }
        final int j = above ? i - 1 : i + 1;
        if (j < 0 || j >= elements.size()) {
            return false;
        }
        final HudElement neighbor = elements.get(j);
        // Rebuild the saved order from the live tree, each id once.
        final List<String> saved = new ArrayList<>();
        for (final HudElement m : topFirst()) {
            if (!saved.contains(m.id)) {
                saved.add(m.id);
            }
        }
        // Removing the item first makes k the neighbour's post-removal index. For example, with
        // [A,B,C] and C moved above B, removal gives [A,B], k=1, and the result is [A,C,B].
        saved.remove(item.id);
        final int k = saved.indexOf(neighbor.id);
        if (k < 0) {
            return false;
        }
        saved.add(above ? k : k + 1, item.id);
        final List<String> list = order();
        // Written in place into the config list, so refresh() sees only the size unchanged; the
        // invalidate() below is required.
        list.clear();
        list.addAll(saved);
        invalidate();
        return true;
    }

    /**
     * The element's default score, null when the defaults have none for it.
     * The custom-scoreboard element sorts above everything else.
     */
    static @Nullable Integer score(final HudElement element) {
        if (element.id.equals(CUSTOM_SCOREBOARD)) {
            return Integer.MAX_VALUE;
        }
        return defaults().scores.get(element.id);
    }

    /**
     * The saved order, the live list from the config.
     */
    private static List<String> order() {
        return SkyMeConfigManager.get().hudLayerOrder;
    }

    private static void refresh() {
        final List<String> savedOrder = order();
        if (!dirty && savedOrder == orderSeen && savedOrder.size() == orderSizeSeen) {
            return;
        }
        final List<HudElement> elements = HudManager.elements();

        // The default: a descending score sort, scoreless elements below the scored ones.
        final List<HudElement> skyhanni = new ArrayList<>(elements);
        final Map<HudElement, Integer> registration = new HashMap<>();
        for (int i = 0; i < elements.size(); i++) {
            // An element registered twice keeps its first index.
            registration.putIfAbsent(elements.get(i), i);
        }

        skyhanni.sort((a, b) -> {
            final Integer sa = score(a);
            final Integer sb = score(b);
            if (sa != null && sb != null && !sa.equals(sb)) {
                // Arguments are reversed for a descending sort: score 10 sorts before score 5.
                return Integer.compare(sb, sa);
            }
            // Scored elements sit above the scoreless ones, and within a tie the later registration comes first.
            if (sa != null && sb == null) {
                return -1;
            }
            if (sa == null && sb != null) {
                return 1;
            }
            // Equal or absent scores: the higher registration index sorts first (toward the top).
            return Integer.compare(registration.get(b), registration.get(a));
        });

        final List<HudElement> tree;
        if (savedOrder.isEmpty()) {
            tree = skyhanni;
        } else {
            // The saved order leads; elements it never mentioned are placed against their neighbours in the default
            // order. Saved ids with no element are ignored.
            final Map<String, Integer> savedRank = new HashMap<>();
            for (int i = 0; i < savedOrder.size(); i++) {
                // A repeated saved id keeps its first rank.
                savedRank.putIfAbsent(savedOrder.get(i), i);
            }
            tree = new ArrayList<>();
            // LinkedHashSet drops repeated saved ids and keeps their first position. Every element
            // with a matching id is added, so elements sharing an id stay together.
            for (final String id : new LinkedHashSet<>(savedOrder)) {
                for (final HudElement element : elements) {
                    if (element.id.equals(id)) {
                        tree.add(element);
                    }
                }
            }
            for (int i = 0; i < skyhanni.size(); i++) {
                final HudElement moved = skyhanni.get(i);
                if (savedRank.containsKey(moved.id)) {
                    continue;
                }
                // Just above the nearest saved successor in the default order, at the bottom if there is none.
                int neighbor = tree.size();
                for (int j = i + 1; j < skyhanni.size(); j++) {
                    final HudElement candidate = skyhanni.get(j);
                    if (savedRank.containsKey(candidate.id)) {
                        neighbor = tree.indexOf(candidate);
                        break;
                    }
                }
                tree.add(neighbor < 0 ? tree.size() : neighbor, moved);
            }
        }
        // Both views are unmodifiable, so callers cannot reorder the cached tree.
        topFirst = java.util.Collections.unmodifiableList(tree);
        final List<HudElement> bottomFirst = new ArrayList<>(tree);
        java.util.Collections.reverse(bottomFirst);
        drawOrder = java.util.Collections.unmodifiableList(bottomFirst);
        // Recording the list's identity lets refresh() notice when the config swaps in a new list
        // object.
        orderSeen = savedOrder;
        orderSizeSeen = savedOrder.size();
        dirty = false;
    }

    private static Defaults defaults() {
        // Cached even when loading failed, so a broken file yields empty defaults until restart
        // and is not retried.
        if (defaults == null) {
            defaults = load();
        }
        return defaults;
    }

    private static Defaults load() {
        final Map<String, Integer> scores = new HashMap<>();
        final List<VanillaPart> vanilla = new ArrayList<>();
        try (InputStream in = HudLayers.class.getResourceAsStream("/assets/skyme/hud_layers.json")) {
            if (in != null) {
                final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("elements")) {
                    for (final JsonElement node : root.getAsJsonArray("elements")) {
                        final JsonObject entry = node.getAsJsonObject();
                        // The first score per id wins. A node missing "id" or "score" throws and
                        // ends the load, keeping everything read before it.
                        scores.putIfAbsent(entry.get("id").getAsString(), entry.get("score").getAsInt());
                    }
                }
                if (root.has("vanilla")) {
                    // Top first by score.
                    final List<JsonObject> list = new ArrayList<>();
                    for (final JsonElement node : root.getAsJsonArray("vanilla")) {
                        list.add(node.getAsJsonObject());
                    }
                    // Descending by score. List.sort is stable, so equal scores keep their file
                    // order.
                    list.sort((a, b) -> Integer.compare(b.get("score").getAsInt(), a.get("score").getAsInt()));
                    final Set<String> seen = new LinkedHashSet<>();
                    for (final JsonObject node : list) {
                        final String id = node.get("id").getAsString();
                        // misc_overlays is left out of the vanilla layers; duplicate ids keep their first entry.
                        if (!id.equals("misc_overlays") && seen.add(id)) {
                            final String name = node.has("name") ? node.get("name").getAsString() : id;
                            // Shows the "name" field, or the id, when the translation key is
                            // missing.
                            vanilla.add(new VanillaPart(id, Component.translatableWithFallback("skyme.hudEditor.vanilla." + id, name)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the default HUD layer order", e);
        }
        // The copy makes vanilla() return an unmodifiable list.
        return new Defaults(scores, List.copyOf(vanilla));
    }
}
