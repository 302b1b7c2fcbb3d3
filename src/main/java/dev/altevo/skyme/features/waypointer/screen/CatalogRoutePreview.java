/*
 * Builds a top-down map preview of one or more waypoint routes, either from live waypoint groups
 * or from catalog preview data, flattening each non-empty group into an immutable list of points
 * and recording the point count and bounding box once in the constructor. render paints a backdrop
 * and then either a centred message (room packs or empty routes) or a scaled map with a grid,
 * connecting lines, deduplicated dots, a hover highlight, an extent caption and a north marker. It
 * returns the point under the mouse, which tooltip turns into text rows. Marker sizes are worked
 * out in device pixels from the GUI scale, and a shared counter opens a new draw stratum every 32
 * elements.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.catalog.CatalogRoutePreviewData;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.render.RenderHelpers;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Top-down preview of a route on a catalog card. Marker shapes keep fixed pixel sizes across GUI scales.
 */
final class CatalogRoutePreview {
    /**
     * Width in GUI pixels; render multiplies it by the GUI scale before passing it to the line
     * helper.
     */
    private static final double LINE_WIDTH = 1.25;

    /**
     * Both factories force the colour fully opaque; label and name are used only to build the
     * tooltip title.
     */
    record Point(int x, int y, int z, int color, boolean subwaypoint, String label, String name) {}

    private final List<List<Point>> paths;
    private final boolean roomPack;
    private final int roomCount;

    private final int waypointCount;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;
    private final int minZ;
    private final int maxZ;
    /**
     * Bounds cover every point of every path. With no points the minimums stay at
     * Integer.MAX_VALUE and the maximums at Integer.MIN_VALUE, so spanX and spanZ check isEmpty
     * before subtracting.
     */
    private CatalogRoutePreview(List<List<Point>> paths, boolean roomPack, int roomCount) {
        this.paths = paths;
        this.roomPack = roomPack;
        this.roomCount = roomCount;
        int total = 0;
        int ax = Integer.MAX_VALUE;
        int bx = Integer.MIN_VALUE;
        int ay = Integer.MAX_VALUE;
        int by = Integer.MIN_VALUE;
        int az = Integer.MAX_VALUE;
        int bz = Integer.MIN_VALUE;
        for (List<Point> path : paths) for (Point point : path) {
            total++;
            ax = Math.min(ax, point.x());
            bx = Math.max(bx, point.x());
            ay = Math.min(ay, point.y());
            by = Math.max(by, point.y());
            az = Math.min(az, point.z());
            bz = Math.max(bz, point.z());
        }
        waypointCount = total;
        minX = ax;
        maxX = bx;
        minY = ay;
        maxY = by;
        minZ = az;
        maxZ = bz;
    }

    /**
     * roomPack is set only when there is more than one group and at least one is a dungeon route.
     * roomCount counts every group, including empty ones that are left out of paths.
     */
    static CatalogRoutePreview of(List<WaypointGroup> groups) {
        List<List<Point>> paths = new ArrayList<>();
        boolean anyDungeon = false;
        for (WaypointGroup group : groups) {
            anyDungeon |= group.routeKind() == WaypointGroup.RouteKind.DUNGEON;
            List<Point> points = new ArrayList<>(group.size());
            for (int i = 0; i < group.size(); i++) {
                Waypoint waypoint = group.get(i);
                points.add(new Point(
                        waypoint.x(), waypoint.y(), waypoint.z(), 0xFF000000 | waypoint.color(),
                        group.isSubwaypoint(i), group.displayIndexLabel(i), waypoint.name()));
            }
            if (!points.isEmpty()) {
                paths.add(List.copyOf(points));
            }
        }
        return new CatalogRoutePreview(
                List.copyOf(paths), anyDungeon && groups.size() > 1, groups.size());
    }

    /**
     * Numbering example: subwaypoint flags false, true, true, false, true give labels #1, #1.1,
     * #1.2, #2, #2.1. When the data is truncated every label is empty, and points from this source
     * never carry a name.
     */
    static CatalogRoutePreview of(CatalogRoutePreviewData data) {
        List<List<Point>> paths = new ArrayList<>();
        boolean anyDungeon = false;
        for (CatalogRoutePreviewData.Group group : data.groups()) {
            anyDungeon |= group.dungeon();
            List<Point> points = new ArrayList<>(group.points().size());
            int index = 0;
            int sub = 0;
            for (CatalogRoutePreviewData.Point point : group.points()) {
                // A subwaypoint at the very start has no parent to hang from, so it is numbered as
                // a main point, #1.
                if (point.subwaypoint() && index > 0) {
                    sub++;
                } else {
                    index++;
                    sub = 0;
                }
                String label = data.truncated() ? "" : "#" + index + (sub > 0 ? "." + sub : "");
                points.add(new Point(
                        point.x(), point.y(), point.z(), 0xFF000000 | point.rgb(),
                        point.subwaypoint(), label, ""));
            }
            if (!points.isEmpty()) {
                paths.add(List.copyOf(points));
            }
        }
        return new CatalogRoutePreview(
                List.copyOf(paths), anyDungeon && data.groups().size() > 1, data.groups().size());
    }

    boolean isEmpty() { return waypointCount == 0; }

    /**
     * Spans are inclusive block counts, so minX 10 and maxX 12 give 3.
     */
    int spanX() { return isEmpty() ? 0 : maxX - minX + 1; }

    int spanZ() { return isEmpty() ? 0 : maxZ - minZ + 1; }

    /**
     * Returns null when the message is shown instead of the map. Otherwise it returns the point
     * nearest the mouse within the hover radius, or null if none is close enough.
     */
    Point render(GuiGraphicsExtractor graphics, Font font, int x1, int y1, int x2, int y2, int mouseX, int mouseY) {
        // A large route emits many lines and quads. Start a fresh stratum for the preview and
        // commit a new one every few elements so the geometry stays layered in paint order.
        graphics.nextStratum();
        // A one-element array lets countElement advance a counter that is shared across every
        // path.
        int[] elements = {0};
        graphics.fill(x1, y1, x2, y2, 0x40000000);
        outline(graphics, x1, y1, x2, y2, 0x30FFFFFF);
        if (roomPack || isEmpty()) {
            Component label = roomPack ? Component.translatable(
                            "waypointer.screen.route_catalog.preview.rooms", roomCount, waypointCount)
                    : Component.translatable("waypointer.screen.route_catalog.preview.empty");
            String text = font.plainSubstrByWidth(label.getString(), Math.max(10, x2 - x1 - 16));
            graphics.text(font, text, (x1 + x2 - font.width(text)) / 2, (y1 + y2) / 2 - 4, 0xFF80868E, false);
            return null;
        }

        drawGrid(graphics, x1, y1, x2, y2);
        int inset = 8;
        int mapWidth = x2 - x1;
        int mapHeight = y2 - y1;
        // Each axis gets the preview size minus an 8 px inset on both sides, and the vertical axis
        // also loses 10 px for the caption. For example, a width of 200 over an x range of 40
        // gives 184 / 40 = 4.6. Math.max(1, …) avoids dividing by zero when every point shares one
        // column or row.
        double scaleX = (double) (mapWidth - inset * 2) / Math.max(1, maxX - minX);
        double scaleY = (double) (mapHeight - inset * 2 - 10) / Math.max(1, maxZ - minZ);
        // Cap the zoom so tiny routes don't blow up to fill the whole preview.
        double scale = Math.min(Math.min(scaleX, scaleY), 6.0);
        double centreX = (x1 + x2) / 2.0;
        // The map centre is lifted 5 px so it sits in the space above the caption.
        double centreY = (y1 + y2 - 10) / 2.0;
        double midX = (minX + maxX) / 2.0;
        double midZ = (minZ + maxZ) / 2.0;
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        Point hovered = null;
        // This threshold is a squared distance, so hovering works within about 5.1 GUI pixels. The
        // comparison is strict, so on a tie the earlier point wins, even across paths.
        double nearest = 26.0;
        double hoverX = 0;
        double hoverY = 0;
        graphics.enableScissor(x1 + 1, y1 + 1, x2 - 1, y2 - 1);
        for (List<Point> path : paths) {
            double previousX = 0;
            double previousY = 0;
            int previousColor = 0;
            for (int i = 0; i < path.size(); i++) {
                Point point = path.get(i);
                double screenX = centreX + (point.x() - midX) * scale;
                double screenY = centreY + (point.z() - midZ) * scale;
                if (i > 0) {
                    // The final segment is always drawn, so the line reaches the last point even
                    // when it is very close to the anchor.
                    boolean isLast = i == path.size() - 1;
                    // Skip segments shorter than a device pixel, keeping the previous point as anchor.
                    if (Math.max(Math.abs(screenX - previousX), Math.abs(screenY - previousY))
                            * guiScale < 1.0 && !isLast) {
                        continue;
                    }
                    RenderHelpers.drawScreenLine(graphics, previousX, previousY, screenX, screenY,
                            (previousColor & 0x00FFFFFF) | 0xB0000000, LINE_WIDTH * guiScale, true);
                    countElement(graphics, elements);
                }
                previousX = screenX;
                previousY = screenY;
                previousColor = point.color();
            }
            // Only one dot per device pixel is painted, so overlapping points cost no more than their
            // visible geometry. Dots are painted backwards so the first occurrence of a cell ends up on top.
            LongOpenHashSet occupied = new LongOpenHashSet();
            IntArrayList indices = new IntArrayList();
            for (int i = 0; i < path.size(); i++) {
                Point point = path.get(i);
                double screenX = centreX + (point.x() - midX) * scale;
                double screenY = centreY + (point.z() - midZ) * scale;
                double dx = mouseX - screenX;
                double dy = mouseY - screenY;
                if (dx * dx + dy * dy < nearest) {
                    nearest = dx * dx + dy * dy;
                    hovered = point;
                    hoverX = screenX;
                    hoverY = screenY;
                }
                // The key packs the rounded device x into the high 32 bits and the device y into
                // the low 32 bits. The mask stops a negative y from overwriting the high bits. The
                // hover test above runs for every point, so a point whose dot is skipped can still
                // be hovered.
                if (occupied.add((Math.round(screenX * guiScale) << 32)
                        ^ (Math.round(screenY * guiScale) & 0xFFFFFFFFL))) {
                    indices.add(i);
                }
            }
            // Painting in reverse puts the earliest index of each cell on top, so the start
            // point's light border is drawn last.
            for (int i = indices.size() - 1; i >= 0; i--) {
                int index = indices.getInt(i);
                Point point = path.get(index);
                double screenX = centreX + (point.x() - midX) * scale;
                double screenY = centreY + (point.z() - midZ) * scale;
                dot(graphics, screenX, screenY, point, index == 0, guiScale);
                countElement(graphics, elements);
            }
        }
        if (hovered != null) {
            // The highlight is painted after all paths, still inside the scissor: a light 7 px
            // square behind a 5 px square in the point's colour.
            square(graphics, hoverX, hoverY, 7.0, 0xFFE6E9EC, guiScale);
            square(graphics, hoverX, hoverY, 5.0, hovered.color(), guiScale);
        }
        graphics.disableScissor();

        String caption = Component.translatable(
                "waypointer.screen.route_catalog.preview.extent", spanX(), spanZ()).getString();
        // The height range is added only when the route's Y values actually differ.
        if (maxY > minY) {
            caption += "  ·  " + Component.translatable(
                    "waypointer.screen.route_catalog.preview.height", minY, maxY).getString();
        }
        // The caption is cut to the preview width minus the inset and drawn in the reserved strip
        // above the bottom edge.
        graphics.text(
                font, font.plainSubstrByWidth(caption, mapWidth - inset), x1 + 4, y2 - 11, 0xFF80868E, false);

        String north = "N";
        graphics.text(font, north, x2 - 4 - font.width(north), y1 + 4, 0xFF80868E, false);
        return hovered;
    }

    private static void countElement(GuiGraphicsExtractor graphics, int[] elements) {
        // Every 32nd element counted starts a new stratum.
        if (++elements[0] % 32 == 0) {
            graphics.nextStratum();
        }
    }

    /** The first point gets a light border so the route's start is visible. */
    private static void dot(GuiGraphicsExtractor graphics, double x, double y, Point point, boolean start, double guiScale) {
        // Subwaypoints get a smaller marker: a dark 3 px frame around a 1.5 px core, with no start
        // highlight.
        if (point.subwaypoint()) {
            square(graphics, x, y, 3.0, 0xE0101216, guiScale);
            square(graphics, x, y, 1.5, point.color(), guiScale);
            return;
        }
        square(graphics, x, y, 5.0, start ? 0xFFE6E9EC : 0xE0101216, guiScale);
        square(graphics, x, y, 3.0, point.color(), guiScale);
    }

    /** A square of fixed device-pixel size regardless of Minecraft's GUI scale. */
    private static void square(GuiGraphicsExtractor graphics, double centreX, double centreY, double side, int argb, double guiScale) {
        // Side lengths are in GUI pixels and turned into device pixels. For example, side 5 at GUI
        // scale 3 gives 15, and side 1.5 at scale 3 rounds 4.5 up to 5. The top-left corner is
        // snapped to the device grid and converted back to GUI units. Scaling the pose by
        // 1/guiScale then makes a fill of size units cover exactly size device pixels.
        int size = Math.max(1, (int) Math.round(side * guiScale));
        double left = Math.round(centreX * guiScale - size / 2.0) / guiScale;
        double top = Math.round(centreY * guiScale - size / 2.0) / guiScale;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate((float) left, (float) top);
        pose.scale((float) (1.0 / guiScale), (float) (1.0 / guiScale));
        graphics.fill(0, 0, size, size, argb);
        pose.popMatrix();
    }

    /** Faint grid every 16 GUI pixels so the preview reads as a map. */
    private static void drawGrid(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        int spacing = 16;
        // The lines stop short of the last pixel column and row, so they stay inside the one-pixel
        // outline.
        for (int x = x1 + spacing; x < x2 - 1; x += spacing) {
            graphics.fill(x, y1 + 1, x + 1, y2 - 1, 0x0CFFFFFF);
        }
        for (int y = y1 + spacing; y < y2 - 1; y += spacing) {
            graphics.fill(x1 + 1, y, x2 - 1, y + 1, 0x0CFFFFFF);
        }
    }

    /**
     * Draws four one-pixel strips along the inside edges of the rectangle.
     */
    private static void outline(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int argb) {
        graphics.fill(x1, y1, x2, y1 + 1, argb);
        graphics.fill(x1, y2 - 1, x2, y2, argb);
        graphics.fill(x1, y1, x1 + 1, y2, argb);
        graphics.fill(x2 - 1, y1, x2, y2, argb);
    }

    static List<Component> tooltip(Point point) {
        List<Component> rows = new ArrayList<>();
        // The title joins the label and the name. It trims to empty when both are blank, as with
        // truncated catalog data. In that case the coordinate row is shown white instead of gray.
        String title = (point.label() + "  " + (point.name() == null ? "" : point.name())).trim();
        if (!title.isEmpty()) {
            rows.add(Component.literal(title));
        }
        rows.add(Component.literal(point.x() + ", " + point.y() + ", " + point.z())
                .withStyle(title.isEmpty() ? ChatFormatting.WHITE : ChatFormatting.GRAY));
        return rows;
    }
}
