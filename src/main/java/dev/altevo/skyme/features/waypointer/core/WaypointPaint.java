/*
 * Turns a list of colour stops into a colour for each position along a route, and converts the
 * stops to and from a comma-separated hex code. Paints are built by fromCode or directly;
 * WaypointGroup calls colorAt for painted routes and blend for its own gradient.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Colours painted along a route: one or more colour stops spread evenly over the waypoints. Its
 * code is the stops as six-digit hex joined by commas, e.g. {@code "FF0000,00FF00"}.
 */
public record WaypointPaint(List<Integer> stops) {
    /** At most this many stops are kept, which keeps the code within the style value limit. */
    public static final int MAX_STOPS = 256;

    public WaypointPaint {
        if (stops == null || stops.isEmpty() || stops.size() > MAX_STOPS) {
            throw new IllegalArgumentException("a paint needs 1 to " + MAX_STOPS + " colours");
        }
        // Each stop is masked to 24 bits, and toList stores an unmodifiable list.
        stops = stops.stream().map(color -> color & 0xFFFFFF).toList();
    }

    /** The paint a code describes, or null for a null, empty or malformed code. */
    public static WaypointPaint fromCode(String code) {
        if (code == null || code.isBlank()) return null;
        // String.split drops trailing empty parts, so a trailing comma is ignored, while an empty
        // part in the middle fails the length check below.
        String[] parts = code.strip().split(",");
        if (parts.length > MAX_STOPS) return null;
        List<Integer> stops = new ArrayList<>(parts.length);
        for (String part : parts) {
            String hex = part.strip();
            if (hex.startsWith("#")) hex = hex.substring(1);
            // Each stop must be exactly six hex digits after an optional '#'.
            if (hex.length() != 6) return null;
            try {
                stops.add(Integer.parseInt(hex, 16));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return new WaypointPaint(stops);
    }

    public String toCode() {
        StringBuilder out = new StringBuilder();
        for (int color : stops) {
            if (!out.isEmpty()) out.append(',');
            out.append(String.format(Locale.ROOT, "%06X", color));
        }
        return out.toString();
    }

    /** The colour of waypoint {@code index} of {@code count}, blending between neighbouring stops. */
    public int colorAt(int index, int count) {
        if (stops.size() == 1 || count <= 1) return stops.getFirst();
        // Example: three stops and five waypoints, index 3: 3 / 4 = 0.75, times 2 gives 1.5, so
        // from = 1, to = 2 and the colour is halfway between those stops.
        double position = Math.max(0, Math.min(1, index / (double) (count - 1))) * (stops.size() - 1);
        int from = (int) Math.floor(position);
        // At the last waypoint, position equals the last stop index, so to is capped to stay in
        // range.
        int to = Math.min(stops.size() - 1, from + 1);
        return blend(stops.get(from), stops.get(to), position - from);
    }

    static int blend(int start, int end, double t) {
        int rgb = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (start >> shift) & 0xFF;
            int b = (end >> shift) & 0xFF;
            // Each 8-bit channel is interpolated and rounded on its own, e.g. 0 to 255 at t = 0.5
            // gives 128.
            rgb |= ((int) Math.round(a + (b - a) * t) & 0xFF) << shift;
        }
        return rgb;
    }
}
