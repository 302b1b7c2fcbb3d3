package dev.altevo.skyme.features.materials;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Test-only accessors for the materials features' panels: the current recipe,
 * each panel's rows as plain text, and one row's draw-space center so a test
 * can click it.
 */
public final class MaterialsTestHooks {

    private MaterialsTestHooks() {}

    /** The recipe panel's current recipe, or {@code null}. */
    public static RecipeMenu.@Nullable Recipe currentRecipe() {
        return RecipePanel.current();
    }

    /** The named panel's title line and row lines as plain text; empty when it has no content. */
    public static List<String> rows(String panelName) {
        ListPanel.Content content = switch (panelName) {
            case "recipe" -> RecipePanel.PANEL.content();
            case "recent" -> RecentBazaarItems.PANEL.content();
            case "book" -> BookRecipeFinder.PANEL.content();
            case "pinned" -> PinnedMaterials.content(true);
            // An unknown panel name gives null content, so the result is an empty list.
            default -> null;
        };
        if (content == null) return List.of();

        var lines = new ArrayList<String>();
        lines.add("title: " + content.title().getString()
                + (content.titleRight() != null ? " | " + content.titleRight().getString() : ""));
        for (var row : content.rows()) {
            // Each row reads "name | right | detail", so a test can split on " | " and get exactly
            // three columns.
            lines.add(row.name().getString() + " | " + text(row.right()) + " | " + text(row.detail()));
        }
        return lines;
    }

    /**
     * A null component becomes "", which keeps the column separators in place.
     */
    private static String text(@Nullable Component component) {
        return component == null ? "" : component.getString();
    }

    /** Whether the named panel is drawn. */
    public static boolean drawn(String panelName) {
        // An unknown panel name counts as not drawn.
        return placed(panelName) != null;
    }

    /**
     * Draw-space center of the given row's hit area in the named panel, or of
     * the title bar for {@code -1} / close button for {@code -2}; {@code null}
     * when the panel is not drawn or has no such hit area.
     */
    public static double @Nullable [] rowCenter(String panelName, int index) {
        ScreenPanel.Placed placed = placed(panelName);
        if (placed == null) return null;

        ListPanel.Hit chosen = null;
        int rowIndex = 0;
        for (var hit : placed.hits()) {
            // Hits whose target is an enum named TITLE or CLOSE are chrome. They are never counted
            // as rows, so row index 0 is the first non-chrome hit in hits() order.
            boolean chrome = hit.target() instanceof Enum<?> e
                    && (e.name().equals("TITLE") || e.name().equals("CLOSE"));
            if (index == -1 && chrome && ((Enum<?>) hit.target()).name().equals("TITLE")) chosen = hit;
            if (index == -2 && chrome && ((Enum<?>) hit.target()).name().equals("CLOSE")) chosen = hit;
            if (index >= 0 && !chrome) {
                // Each row index matches at most one hit. For -1 and -2 a later matching hit
                // replaces an earlier one, and any other negative index yields null.
                if (rowIndex == index) chosen = hit;
                rowIndex++;
            }
        }
        if (chosen == null) return null;
        // Hit bounds are panel-local and unscaled, so they are scaled and then offset. For
        // example, x 100, x0 10, x1 30 and scale 0.5 give 100 + 20 * 0.5 = 110.
        return new double[] {
                placed.x() + (chosen.x0() + chosen.x1()) / 2.0 * placed.scale(),
                placed.y() + (chosen.y0() + chosen.y1()) / 2.0 * placed.scale()};
    }

    /** The named panel's placement, or {@code null} when unknown or not drawn. */
    private static ScreenPanel.@Nullable Placed placed(String panelName) {
        return switch (panelName) {
            case "recipe" -> RecipePanel.PANEL.placed();
            case "recent" -> RecentBazaarItems.PANEL.placed();
            case "book" -> BookRecipeFinder.PANEL.placed();
            case "pinned" -> PinnedMaterials.placedForTesting();
            default -> null;
        };
    }

    /** The panel's laid-out rectangle in draw space, or {@code null}. */
    public static double @Nullable [] rect(String panelName) {
        ScreenPanel.Placed placed = placed(panelName);
        // The array order is x, y, width, height.
        return placed == null ? null : new double[] {placed.x(), placed.y(), placed.width(), placed.height()};
    }

    /** Clear all panel and feature state between tests. */
    public static void reset() {
        PinnedMaterials.resetForTesting();
        RecentBazaarItems.resetForTesting();
        BookRecipeFinder.resetForTesting();
        BazaarAmountCopy.resetForTesting();
        CheapestListings.resetForTesting();
        RecipePanel.clear();
    }

    /** Act as a click on the pinned panel's title: reopen the pinned recipe, if any. */
    public static void clickPinnedTitle() {
        PinnedMaterials.Pinned pinned = PinnedMaterials.pinned();
        if (pinned != null) PinnedMaterials.reopen(pinned);
    }

    /** Whether there is a pinned recipe and it is marked as started. */
    public static boolean pinnedStarted() {
        PinnedMaterials.Pinned pinned = PinnedMaterials.pinned();
        return pinned != null && pinned.started;
    }

    /** The pinned panel's footer lines as plain text. */
    public static List<String> pinnedFooter() {
        ListPanel.Content content = PinnedMaterials.content(true);
        var lines = new ArrayList<String>();
        if (content == null) return lines;
        for (var line : content.footer()) lines.add(line.getString());
        return lines;
    }
}
