/*
 * Fills a static, ordered table of the crops a greenhouse layout may contain, each with a numeric
 * id and the item used to draw it. byId does the reverse lookup.
 */
package dev.altevo.skyme.features.garden.greenhouse;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The crops a greenhouse layout can hold: the share-code palette name → its layout id (100 and up,
 * clear of the mutation ids 1-40, 0 = mutation spot, -1 = empty) and the item drawn for it.
 */
public final class GreenhouseCrops {
    /** One placeable crop. */
    public record Crop(int id, String name, Item item) {}

    /**
     * Insertion order matters because ids are assigned from it: adding or moving an entry shifts
     * the id of every crop after it.
     */
    public static final Map<String, Crop> CROP_ID_MAP = new LinkedHashMap<>();

    static {
        add("Wheat Seeds", Items.WHEAT);
        add("Potato", Items.POTATO);
        add("Carrot", Items.CARROT);
        add("Pumpkin Seeds", Items.PUMPKIN);
        add("Melon Seeds", Items.MELON_SLICE);
        add("Cocoa Beans", Items.COCOA_BEANS);
        add("Sugar Cane", Items.SUGAR_CANE);
        add("Cactus", Items.CACTUS);
        add("Nether Wart", Items.NETHER_WART);
        add("Red Mushroom", Items.RED_MUSHROOM);
        add("Brown Mushroom", Items.BROWN_MUSHROOM);
        add("Moonflower", Items.BLUE_ORCHID);
        add("Sunflower", Items.SUNFLOWER);
        add("Wild Rose", Items.ROSE_BUSH);
        add("Fire", Items.BLAZE_POWDER);
        add("Dead Plants", Items.DEAD_BUSH);
        add("Fermento", Items.RED_MUSHROOM);
    }

    private GreenhouseCrops() {
    }

    private static void add(String name, Item item) {
        // The id is 100 plus the number of entries already present: Wheat Seeds gets 100, Cactus
        // 107, and Fermento, the seventeenth, 116.
        CROP_ID_MAP.put(name, new Crop(100 + CROP_ID_MAP.size(), name, item));
    }

    /** The crop with this layout id, or null. */
    public static Crop byId(int id) {
        // Linear scan over all entries. 0, -1 and any id without a crop give null.
        for (Crop crop : CROP_ID_MAP.values()) if (crop.id() == id) return crop;
        return null;
    }
}
