/*
 * Static helpers for on-screen waypoint labels: screen-space hit and overlap tests, a rule for
 * showing detail, a sort priority, label width, and 9x9 pixel icons. drawIcon asks iconPixel about
 * each grid cell and fills one scaled pixel per set cell.
 */
package dev.altevo.skyme.features.waypointer.render;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class WaypointLabelAppearance {
    private WaypointLabelAppearance() {
    }

    public static boolean focused(double ax, double ay, double bx, double by) {
        return Math.abs(ax - bx) <= 16 && Math.abs(ay - by) <= 16;
    }

    public static boolean showDetail(WaypointerConfig config, double distanceSq, boolean detailForced) {
        // Compares squared distances, so no square root is needed; detail always shows when
        // on-demand mode is off.
        return !config.labelDetailOnDemand() || detailForced
                || distanceSq <= config.labelDetailDistance() * config.labelDetailDistance();
    }

    public static int priority(boolean primary, boolean secondary) {
        // Yields 0 (both), 1 (primary only), 2 (secondary only) or 3 (neither), so primary
        // outweighs secondary.
        return (primary ? 0 : 2) + (secondary ? 0 : 1);
    }

    public static boolean nearScreen(double x, double y, int width, int height) {
        int margin = 64;
        return x >= -margin && x <= width + margin && y >= -margin && y <= height + margin;
    }

    public static double labelWidth(int textWidth, boolean hasText, boolean hasIcon, float scale) {
        // Text gets 4 units of padding and an icon needs 9; the larger wins, and with neither the
        // width is 0.
        return Math.max(hasText ? textWidth + 4 : 0, hasIcon ? 9 : 0) * scale;
    }

    public static boolean overlaps(double ax0, double ay0, double ax1, double ay1, double bx0, double by0, double bx1,
            double by1) {
        // Strict comparisons, so rectangles that only share an edge do not overlap.
        return ax0 < bx1 && ax1 > bx0 && ay0 < by1 && ay1 > by0;
    }

    public static void drawIcon(GuiGraphicsExtractor extractor, String icon, double x, double y, float scale, int color) {
        if (icon == null || "NONE".equals(icon)) {
            return;
        }
        extractor.pose().pushMatrix();
        // Translating before scaling centers the grid on (x, y); popMatrix then restores the pose.
        extractor.pose().translate((float) x, (float) y);
        extractor.pose().scale(scale, scale);
        for (int py = -4; py <= 4; py++) {
            for (int px = -4; px <= 4; px++) {
                if (iconPixel(icon, px, py)) {
                    extractor.fill(px, py, px + 1, py + 1, color);
                }
            }
        }
        extractor.pose().popMatrix();
    }

    public static boolean iconPixel(String icon, int x, int y) {
        // Custom icons are a 9x9 row-major bitmap of '1' characters after the prefix.
        if (icon.startsWith("CUSTOM:")) {
            int size = 9, half = size / 2;
            // Example: (-4, -4) reads the first character after the prefix and (4, 4) the 81st; a
            // string too short leaves that cell unset.
            int index = "CUSTOM:".length() + (y + half) * size + (x + half);
            return index < icon.length() && icon.charAt(index) == '1';
        }
        return switch (icon) {
            // A ring of squared radius 10 to 20: (3, 1) is set, (2, 2) is not.
            case "CIRCLE" -> x * x + y * y >= 10 && x * x + y * y <= 20;
            case "SQUARE" -> Math.abs(x) == 4 || Math.abs(y) == 4;
            case "DIAMOND" -> Math.abs(x) + Math.abs(y) == 4;
            // && binds tighter than ||, so the diagonals stop at 2 while the axis lines span the
            // grid.
            case "STAR" -> x == 0 || y == 0 || Math.abs(x) == Math.abs(y) && Math.abs(x) <= 2;
            default -> false;
        };
    }
}
