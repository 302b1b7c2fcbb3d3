// Stand-in for the game's ItemTags (game not available here): item tags the mod checks, with membership by item id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> TRIMMABLE_ARMOR = TagKey.create(Registries.ITEM, "trimmable_armor",
            id -> id.getPath().matches("[a-z_]+_(helmet|chestplate|leggings|boots)"));
    public static final TagKey<Item> CAULDRON_CAN_REMOVE_DYE = TagKey.create(Registries.ITEM, "cauldron_can_remove_dye",
            id -> id.getPath().matches("leather_(helmet|chestplate|leggings|boots|horse_armor)|wolf_armor"));

    private ItemTags() {
    }
}
