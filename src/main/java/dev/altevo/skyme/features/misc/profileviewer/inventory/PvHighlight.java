/*
 * Keeps one shared, lower-cased search query and decides whether an item stack matches it by
 * substring over the stack's display name and lore, caching each answer per stack instance until
 * the query changes. During a page's draw pass, `slot` outlines and tints matching cells at once
 * and queues the positions of non-matching ones. `finishSlots` must follow the pass: it dims the
 * queued cells on a new stratum and empties the queue. A second handover lets the pass record the
 * hovered stack with `hovered` for the screen to collect with `takeHovered`, which also clears it.
 * All state is static, so every page shares the same query, cache, queue and hover.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import dev.altevo.skyme.features.misc.profileviewer.PvStyle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * Search highlighting for the profile viewer pages.
 *
 * <p>Entry points:
 *
 * <ul>
 *   <li>{@link #slot}: per-slot highlighting for hand-laid grids.
 *   {@link #finishSlots} dims the non-matching cells after a pass.
 *   <li>{@link #hovered}/{@link #takeHovered} + {@link #glow}: hover handover
 *   and edge glow for pages that draw their own controls.
 *   <li>{@link #searchText}: the text a query is matched against, public so
 *   other entries can be tested the same way.
 * </ul>
 */
public final class PvHighlight {

    /** Outline color for matching cells. */
    public static final int GREEN = 0xFF5BE38A;

    /** Soft tint fill over matching cells. */
    private static final int TINT = 0x405BE38A;

    /** Dim fill for non-matching cells, drawn in a later pass. */
    private static final int DIM = 0xB0101418;

    /**
     * Always trimmed and lower-cased by `set`; the empty string means no search, which keeps
     * `active` false.
     */
    private static String query = "";
    /**
     * Goes up by one on every real query change and is never reset, so callers can compare it to
     * notice a new query.
     */
    private static int generation;

    /**
     * Per-stack match results, keyed by identity. Cleared whenever the query
     * changes.
     */
    private static final Map<ItemStack, Boolean> CACHE = new IdentityHashMap<>();

    /** Non-matching cells waiting for their dimming pass. */
    private static final List<int[]> PENDING_DIMS = new ArrayList<>();

    /** Whatever the tooltip pass decided to show. See {@link #takeHovered}. */
    private static @Nullable ItemStack hovered;

    private PvHighlight() {
    }

    /**
     * Normalizes the query and drops the memo when it changed.
     */
    public static void set(String text) {
        // For example, "  Hyperion " becomes "hyperion"; a null argument behaves like the empty
        // string and so switches highlighting off.
        String next = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // Retyping the same normalized text returns early, which keeps the cache and leaves the
        // generation unchanged.
        if (next.equals(query)) {
            return;
        }
        query = next;
        // The cached booleans were computed against the old query, so they must go before any new
        // lookups.
        CACHE.clear();
        generation++;
    }

    /**
     * Records the item under the cursor for the screen to take after the pass.
     */
    public static void hovered(ItemStack item) {
        hovered = item;
    }

    /**
     * Hands over the recorded hover and forgets it.
     */
    public static @Nullable ItemStack takeHovered() {
        ItemStack item = hovered;
        hovered = null;
        return item;
    }

    public static void clear() {
        set("");
    }

    /**
     * Highlighting runs only with a non-empty query and the custom style.
     */
    public static boolean active() {
        return !query.isEmpty() && PvStyle.custom();
    }

    public static int generation() {
        return generation;
    }

    public static boolean matches(ItemStack stack) {
        if (!active() || stack == null || stack.isEmpty()) {
            return false;
        }
        // The cache is keyed by instance rather than by equality, so two equal but separate stacks
        // are each tested once, and a stack that changes later keeps its old answer until the
        // query changes.
        return CACHE.computeIfAbsent(stack, s -> searchText(s).contains(query));
    }

    public static boolean anyMatch(Iterable<ItemStack> stacks) {
        if (!active()) {
            return false;
        }
        // Stops at the first match; an empty iterable gives false.
        for (ItemStack stack : stacks) {
            if (matches(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text a query is matched against: the display name plus every lore line,
     * formatting stripped, lower-cased.
     */
    public static String searchText(ItemStack stack) {
        StringBuilder builder = new StringBuilder(plain(stack.getHoverName()));
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (Component line : lore.lines()) {
                // Joining with a newline keeps the query from matching across the end of one line
                // and the start of the next.
                builder.append('\n').append(plain(line));
            }
        }
        // Lower-casing with the root locale mirrors the normalization in `set`, so the
        // case-insensitive `contains` in `matches` compares like with like.
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    private static String plain(Component component) {
        String stripped = ChatFormatting.stripFormatting(component.getString());
        // A null from stripping becomes "" so the builder never appends the text "null".
        return stripped == null ? "" : stripped;
    }

    /**
     * Highlights a matching item drawn at {@code (x, y)}, or queues the cell for
     * dimming. Call this once per slot during the pass, then {@link #finishSlots}.
     */
    public static void slot(GuiGraphicsExtractor extractor, ItemStack stack, int x, int y) {
        if (!active()) {
            return;
        }
        if (matches(stack)) {
            // The 18x18 outline starts one pixel up and left, framing the 16x16 item with a
            // one-pixel border, while the tint covers only the item square.
            extractor.outline(x - 1, y - 1, 18, 18, GREEN);
            extractor.fill(x, y, x + 16, y + 16, TINT);
        } else {
            // Only coordinates are stored; if `finishSlots` is never called, the list keeps
            // growing with every frame.
            PENDING_DIMS.add(new int[]{x, y});
        }
    }

    /**
     * Dims every non-matching cell recorded since the last call, in one pass on a
     * fresh stratum.
     */
    public static void finishSlots(GuiGraphicsExtractor extractor) {
        if (PENDING_DIMS.isEmpty()) {
            return;
        }
        // A fresh stratum so the dim lands over the items already drawn.
        extractor.nextStratum();
        for (int[] cell : PENDING_DIMS) {
            // Each dim covers the same 18x18 square as a match outline; a cell at (8, 32) is
            // filled from (7, 31) to (25, 49).
            extractor.fill(cell[0] - 1, cell[1] - 1, cell[0] + 17, cell[1] + 17, DIM);
        }
        // Emptied so the next pass dims only its own cells.
        PENDING_DIMS.clear();
    }

    /**
     * Glows the page arrows whose side holds a match.
     */
    static void arrows(GuiGraphicsExtractor extractor, int guiX, int guiY, boolean previous, boolean next) {
        if (previous) {
            // These bounds match where `Wardrobe.renderArrows` places the previous and next
            // buttons, at x offsets 44 and 121 and y offset 136.
            glow(extractor, guiX + 44, guiY + 136, 12, 17);
        }
        if (next) {
            glow(extractor, guiX + 121, guiY + 136, 12, 17);
        }
    }

    /**
     * Green edging around already-drawn icon or control bounds.
     */
    public static void glow(GuiGraphicsExtractor extractor, int x, int y, int width, int height) {
        // An opaque ring one pixel outside the bounds, then a fainter ring of the same green along
        // the bounds' own edge.
        extractor.outline(x - 1, y - 1, width + 2, height + 2, GREEN);
        extractor.outline(x, y, width, height, 0x805BE38A);
    }
}
