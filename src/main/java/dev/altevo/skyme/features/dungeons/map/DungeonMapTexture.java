/*
 * Converts the map item's colour bytes into ARGB pixels on a cyclic task. The result is published
 * by swapping a single array reference, which pixels() returns and close() resets to empty.
 */
package dev.altevo.skyme.features.dungeons.map;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * The dungeon map as 128x128 ARGB pixels, refreshed twice a second from the filled map the game puts
 * in the last hotbar slot, for views that draw the map themselves. Released when the renderer closes.
 */
public final class DungeonMapTexture {
    public static final int SIZE = 128;
    private static int[] pixels = new int[0];

    private DungeonMapTexture() {
    }

    public static void init() {
        DungeonsUtil.scheduleCyclic("dungeon map texture", DungeonMapTexture::update, 10);
    }

    private static void update() {
        Minecraft client = Minecraft.getInstance();
        // Outside dungeons, or with no player or level, the previous pixels are kept.
        if (!DungeonsUtil.isInDungeons() || client.player == null || client.level == null) return;
        ItemStack stack = client.player.getInventory().getItem(8);
        // Slot 8 is the last hotbar slot. A non-map item, a missing id or map data not yet
        // received all end the update early.
        MapId id = stack.is(Items.FILLED_MAP) ? stack.get(DataComponents.MAP_ID) : null;
        MapItemSavedData data = id == null ? null : client.level.getMapData(id);
        if (data == null) return;
        // A fresh array is filled and only then swapped in, so a reader never sees a
        // half-converted frame.
        int[] next = new int[SIZE * SIZE];
        for (int i = 0; i < next.length; i++) {
            // Masking turns the signed byte into 0 to 255. Packed 0 stays fully transparent
            // instead of being looked up.
            int packed = data.colors[i] & 0xFF;
            next[i] = packed == 0 ? 0 : MapColor.getColorFromPackedId(packed);
        }
        pixels = next;
    }

    /** The current map pixels, row by row (empty before a map was seen). */
    public static int[] pixels() {
        return pixels;
    }

    /** Frees the pixels. */
    public static void close() {
        // Readers get an empty array afterwards until the next successful update.
        pixels = new int[0];
    }
}
