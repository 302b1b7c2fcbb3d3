/*
 * Works out where a square minimap of the world area from 201 to 824 on X and Z sits on screen,
 * and maps world coordinates to its pixels. fit limits the requested size and scale, shrinks the
 * map to fit the screen, returns null when the result would be too small, and places the box
 * either in a corner or at a normalized custom position. placementX/Y and normalizeX/Y convert
 * between normalized and pixel positions over the same range, inset by an 8-pixel margin. The
 * instance methods project coordinates into map pixels, place the nucleus square and find label
 * spots that avoid occupied areas.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import java.util.List;

/** Shared screen-space geometry for the Crystal Hollows minimap. */
public record CrystalHollowsMinimapLayout(int x, int y, int size, boolean navigation) {
    public static final int PADDING = 6;
    public static final int HEADER = 20;
    public static final int FOOTER = 18;

    public CrystalHollowsMinimapLayout(int x, int y, int size) { this(x, y, size, false); }

    public static CrystalHollowsMinimapLayout fit(int screenWidth, int screenHeight, int requestedSize, int corner) {
        return fit(screenWidth, screenHeight, requestedSize, corner, false);
    }

    public static CrystalHollowsMinimapLayout fit(int screenWidth, int screenHeight,
            int requestedSize, int corner, boolean navigation) {
        return fit(screenWidth, screenHeight, requestedSize, corner, navigation, 1.0, false, 0.0, 0.0);
    }

    public static CrystalHollowsMinimapLayout fit(int screenWidth, int screenHeight,
            int requestedSize, int corner, boolean navigation, double scale, boolean customPosition,
            double customX, double customY) {
        // A non-finite scale falls back to 1.0; any other scale is limited to 0.5 through 2.0.
        double finiteScale = Double.isFinite(scale) ? Math.clamp(scale, 0.5, 2.0) : 1.0;
        int footer = navigation ? FOOTER : PADDING;
        // Example: a requestedSize of 300 clamps to 224, and with scale 1.5 this gives 336 before
        // the screen limit below is applied.
        int scaledSize = (int)Math.round(Math.clamp(requestedSize, 96, 224) * finiteScale);
        // The 16 horizontal and 44 vertical pixels kept free here match the ranges used by
        // placementX and placementY.
        int maximumByScreen = Math.min(screenWidth - 16 - PADDING * 2,
                screenHeight - 44 - HEADER - footer);
        int size = Math.min(scaledSize, maximumByScreen);
        // The minimum is 80 pixels, lowered by scales below 1: at scale 0.5 a 40-pixel map is
        // still accepted.
        if (size < Math.round(80 * Math.min(finiteScale, 1.0))) return null;
        int width = size + PADDING * 2;
        int height = size + HEADER + footer;
        // Bit 0 of corner picks the left (0) or right (1) edge, and bit 1 picks the top or bottom,
        // so corner 3 is bottom-right.
        double effectiveX = customPosition ? customX : corner & 1;
        double effectiveY = customPosition ? customY : ((corner & 2) >> 1);
        return new CrystalHollowsMinimapLayout(placementX(screenWidth, width, effectiveX),
                placementY(screenHeight, height, effectiveY), size, navigation);
    }

    public static int placementX(int screenWidth, int layoutWidth, double x) {
        return placement(screenWidth - layoutWidth - 16, x);
    }

    public static int placementY(int screenHeight, int layoutHeight, double y) {
        return placement(screenHeight - layoutHeight - 44, y);
    }

    public static double normalizeX(int screenWidth, int layoutWidth, double x) {
        return normalize(screenWidth - layoutWidth - 16, x);
    }

    public static double normalizeY(int screenHeight, int layoutHeight, double y) {
        return normalize(screenHeight - layoutHeight - 44, y);
    }

    private static int placement(int range, double normalized) {
        // Example: with a range of 500 and a normalized value of 0.5 this returns 8 + 250 = 258; a
        // negative range counts as 0, which keeps the box at 8.
        double safe = Double.isFinite(normalized) ? Math.clamp(normalized, 0.0, 1.0) : 0.0;
        return 8 + (int)Math.round(Math.max(0, range) * safe);
    }

    private static double normalize(int range, double value) {
        // Inverse of placement: a value of 258 over a range of 500 gives back 0.5, and a range
        // with no free space gives 0.
        return range <= 0 || !Double.isFinite(value) ? 0.0 : Math.clamp((value - 8.0) / range, 0.0, 1.0);
    }

    public int mapX() { return x + PADDING; }
    public int mapY() { return y + HEADER; }
    public int width() { return size + PADDING * 2; }
    /**
     * Reduces to HEADER + size + footer, the same height fit computes.
     */
    public int height() { return mapY() + size - y + (navigation ? FOOTER : PADDING); }

    /**
     * Projects the centre 513.5 and the bounds 462 to 564 on X and 461 to 565 on Z. It uses twice
     * the smallest half-extent as the diameter, adds 1 when size is odd, and centres the square in
     * the map.
     */
    public Rect nucleus() {
        int centerX = project(513.5);
        int centerZ = project(513.5);
        int left = project(462.0);
        int right = project(564.0);
        int top = project(461.0);
        int bottom = project(565.0);
        int diameter = Math.min(Math.min(centerX - left, right - centerX),
                Math.min(centerZ - top, bottom - centerZ)) * 2 + (size & 1);
        return new Rect(mapX() + (size - diameter) / 2,
                mapY() + (size - diameter) / 2,
                diameter, diameter);
    }

    public record Rect(int x, int y, int width, int height) {
        public boolean overlaps(Rect other) {
            // The bounds are half-open, so rectangles that only share an edge do not overlap.
            return x < other.x + other.width && x + width > other.x &&
                    y < other.y + other.height && y + height > other.y;
        }
    }

    /** Integer pixel coordinate of a marker. */
    public int marker(double value) {
        // Subtracting 0.5 turns the pixel-centre position into a pixel index before rounding.
        return Math.round(markerCenter(value) - 0.5f);
    }

    /** Pixel-center render coordinate that preserves sub-pixel player movement. */
    public float markerCenter(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite map coordinate");
        double split = 513.5;
        // The mapping is split at 513.5 so that value lands exactly on the map's middle pixel. The
        // lower part spans 312.5 units and the upper part 310.5, giving a projected value from 0
        // to 2.
        double projected = value <= split
                ? (value - 201.0) / (split - 201.0)
                : 1.0 + (value - split) / (824.0 - split);
        double position = projected * (size - 1) / 2.0;
        // Example: with size 129, a value of 513.5 maps to 0.5 + 64 = 64.5. The clamp keeps marker
        // centres at least 5.5 pixels inside each edge.
        return (float)Math.clamp(0.5 + position, 5.5,
                size - 5.5);
    }

    public Rect label(int centerX, int anchorY, int width, List<Rect> occupied) {
        return label(centerX, anchorY, width, occupied, 8);
    }

    public Rect label(int centerX, int anchorY, int width, List<Rect> occupied, int margin) {
        // Candidates are tried in order to the right, left, below and above the anchor; each is 9
        // pixels tall.
        Rect[] candidates = {
                new Rect(centerX + margin, anchorY - 4, width, 9),
                new Rect(centerX - margin + 1 - width, anchorY - 4, width, 9),
                new Rect(centerX - width / 2, anchorY + margin - 1, width, 9),
                new Rect(centerX - width / 2, anchorY - margin - 7, width, 9)
        };
        int mapRight = mapX() + size;
        int mapBottom = mapY() + size;
        for (Rect rect : candidates) {
            // Any candidate that does not fit inside the map with a 2-pixel inset is skipped.
            if (rect.x < mapX() + 2 || rect.y < mapY() + 2 ||
                    rect.x + width > mapRight - 2 || rect.y + rect.height > mapBottom - 2) continue;
            // The collision test pads the label by 2 pixels sideways and 1 pixel vertically. The
            // first candidate clear of every occupied rect wins; if none is clear, null is
            // returned.
            Rect guarded = new Rect(rect.x - 2, rect.y - 1, width + 4, 11);
            if (occupied.stream().noneMatch(guarded::overlaps)) return rect;
        }
        return null;
    }

    public int project(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite map coordinate");
        // Linear projection over the 623-unit span. Example: with size 129, a value of 512.5 gives
        // 0.5 × 128 = 64.
        double clamped = Math.clamp((value - 201.0) / 623.0, 0.0, 1.0);
        return (int)Math.round(clamped * (size - 1));
    }

    /**
     * The upper bound 824 is excluded on both axes.
     */
    public static boolean contains(double worldX, double worldZ) {
        return worldX >= 201.0 && worldX < 824.0 &&
                worldZ >= 201.0 && worldZ < 824.0;
    }
}
