// Stand-in for the game's BuiltInRegistries (game not available here): the fixed registries items, blocks, sounds, component types and tabs are registered in.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** Unknown ids read as air, as the item registry has a default entry. */
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM) {
        @Override
        public Item getValue(Identifier id) {
            Item item = super.getValue(id);
            return item != null ? item : Items.AIR;
        }
    };
    /**
     * Unlike the game's block registry, which falls back to air for unknown ids, this one has no
     * default entry, so unknown ids are not mapped to air here.
     */
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE);
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB);

    static {
        // Registers the items and component types as soon as their registries are asked for.
        try {
            Class.forName(Items.class.getName(), true, BuiltInRegistries.class.getClassLoader());
            Class.forName("net.minecraft.core.component.DataComponents", true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private BuiltInRegistries() {
    }
}
