/*
 * Holds the dungeon essence catalogue as three parallel arrays of eight entries each. Index i in
 * TYPES, NAMES and ICONS describes the same essence, so the three arrays must stay in the same
 * order and have the same length. Icons are built once, when the class initializes. The first icon
 * reuses a shared skull constant, and the other seven are made from texture strings.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;

import net.minecraft.world.item.ItemStack;

/** Types, display names and icons of the eight dungeon essences. */
final class DungeonEssences {
    /**
     * Uppercase identifiers, in the same order as NAMES and ICONS.
     */
    static final String[] TYPES = {
        "WITHER", "UNDEAD", "DRAGON", "GOLD", "DIAMOND", "ICE", "SPIDER", "CRIMSON"
    };
    /**
     * Display names matching TYPES index for index.
     */
    static final String[] NAMES = {
        "Wither", "Undead", "Dragon", "Gold", "Diamond", "Ice", "Spider", "Crimson"
    };
    /**
     * Skull stacks created once at class load and shared by every caller.
     */
    static final ItemStack[] ICONS = {
        PvSkulls.ESSENCE_WITHER,
        skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzcxZDdjODE2ZmM4YzYzNmQ3ZjUwYTkzYTBiYTdhYWVmZjA2Yzk2YTU2MTY0NWU5ZWIxYmVmMzkxNjU1YzUzMSJ9fX0="),
        skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzMzZmY0MTZhYThiZWMxNjY1YjkyNzAxZmJlNjhhNGVmZmZmM2QwNmVkOTE0NzQ1NGZhNzc3MTJkZDYwNzliMzMifX19"),
        skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzg4MTY2MDYyNjA3NzliMjNlZDE1Zjg3YzU2YzkzMjI0MGRiNzQ1Zjg2ZjY4M2QxZjRkZWI4M2E0YTEyNWZhN2IifX19"),
        skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzk2NGYyNWNmZmY3NTRmMjg3YTk4MzhkOGVmZTAzOTk4MDczYzIyZGY3YTlkMzAyNWM0MjVlM2VkN2ZmNTJjMjAifX19"),
        skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2RkYmE2NDJlZmZmYTEzZWMzNzMwZWFmYzU5MTRhYjY4MTE1YzFmOTk4ODAzZjc0NDUyZTJlMGNkMjZhZjBiOCJ9fX0="),
        skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzE2NjE3MTMxMjUwZTU3ODMzM2E0NDFmZGY0YTViOGM2MjE2MzY0MGE5ZDA2Y2Q2N2RiODkwMzFkMDNhY2NmNiJ9fX0="),
        skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzY3YzQxOTMwZjhmZjBmMmIwNDMwZTE2OWFlNWYzOGU5ODRkZjEyNDQyMTU3MDVjNmYxNzM4NjI4NDQ1NDNlOWQifX19")
    };

    /**
     * Static holder only, so it is never instantiated.
     */
    private DungeonEssences() {}

    private static ItemStack skull(String texture) {
        return ProfileViewerUtils.createSkull(texture);
    }
}
