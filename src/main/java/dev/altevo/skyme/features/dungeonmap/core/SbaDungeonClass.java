/*
 * Defines five dungeon classes with default ARGB colors and a lookup by first letter; getColor
 * reads the teammate name overlay config on each call, giving the configured class color while the
 * overlay is enabled and the built-in default otherwise.
 */
package dev.altevo.skyme.features.dungeonmap.core;

import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import org.jspecify.annotations.Nullable;

public enum SbaDungeonClass {
    HEALER(0xFFFF55FF), ARCHER(0xFFFFAA00), TANK(0xFF00AA00), MAGE(0xFF55FFFF), BERSERK(0xFFAA0000);

    /**
     * The first letters H, A, T, M and B are all distinct, so each letter matches one constant.
     */
    private final char firstLetter = name().charAt(0);
    private final int defaultColor;

    SbaDungeonClass(int defaultColor) { this.defaultColor = defaultColor; }

    public char getFirstLetter() { return firstLetter; }

    /**
     * Case-sensitive linear scan; any other char, such as 'h' or 'X', yields null.
     */
    public static @Nullable SbaDungeonClass fromFirstLetter(char c) {
        for (SbaDungeonClass value : values()) {
            if (value.firstLetter == c) {
                return value;
            }
        }
        return null;
    }

    public int getColor() {
        DungeonMapConfig.TeammateNameOverlay overlay = SkyMeConfigManager.get().dungeonMap.teammateNameOverlay;
        return overlay.enabled ? switch (this) {
            case HEALER -> overlay.healerColor;
            case MAGE -> overlay.mageColor;
            case BERSERK -> overlay.berserkColor;
            case ARCHER -> overlay.archerColor;
            case TANK -> overlay.tankColor;
        } : defaultColor;
    }
}
