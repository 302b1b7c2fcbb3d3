/*
 * Holds a region's name, the server and world it belongs to, its box and its preset name, all of
 * them changeable except the server key. Geometry is an immutable block box whose min corner never
 * exceeds its max when it is built through of.
 */
package dev.altevo.skyme.features.sounds.region;

import java.util.Locale;

/**
 * A box in one world of one server where a sound preset applies while the player is inside.
 */
public class RegionData {
    private String name;
    private String serverKey;
    private String worldKey;
    private Geometry geometry;
    private String preset;
    /**
     * Regions start enabled.
     */
    private boolean enabled = true;

    public RegionData(String name, String serverKey, String worldKey, Geometry geometry, String preset) {
        this.name = name;
        this.serverKey = serverKey;
        this.worldKey = worldKey;
        this.geometry = geometry;
        this.preset = preset;
    }

    /** An axis-aligned box, corners included. */
    public record Geometry(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public static Geometry of(int x1, int y1, int z1, int x2, int y2, int z2) {
            // Each axis is sorted on its own: of(5, 70, 2, 1, 60, 8) gives min 1 60 2 and max 5 70
            // 8.
            return new Geometry(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        }

        public boolean contains(double x, double y, double z) {
            // Compares world coordinates against whole blocks: with minX = maxX = 5, any x from
            // 5.0 up to but not including 6.0 is inside, so the max blocks count in full.
            return x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1 && z >= minZ && z < maxZ + 1;
        }

        public String getDescription() {
            // Locale.ROOT keeps the digits and minus signs independent of the player's locale,
            // giving text such as "1 60 2 → 5 70 8".
            return String.format(Locale.ROOT, "%d %d %d → %d %d %d", minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerKey() {
        return serverKey;
    }

    public String getWorldKey() {
        return worldKey;
    }

    public void setWorldKey(String worldKey) {
        this.worldKey = worldKey;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /** Name of the preset applied inside. */
    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
