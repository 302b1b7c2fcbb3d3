// Stand-in for Minecraft's Block (game not available here): a block type with its id, shapes, properties and default state.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block implements ItemLike {
    private final String id;
    private final VoxelShape shape;
    private final boolean hasCollision;
    private final BlockState defaultState;

    public Block(String id) {
        this(id, Shapes.block(), true);
    }

    public Block(String id, VoxelShape shape, boolean hasCollision, Property<?>... properties) {
        this.id = id;
        this.shape = shape;
        this.hasCollision = hasCollision;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        this.defaultState = new BlockState(this, values);
    }

    /**
     * Only a single box reaching at least the unit cube counts here, so an oversized box passes
     * and a full cube built from several boxes fails; Minecraft instead tests that the shape
     * matches the full cube exactly.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        AABB bounds = shape.bounds();
        return shape.toAabbs().size() == 1 && bounds.minX <= 0 && bounds.minY <= 0 && bounds.minZ <= 0
                && bounds.maxX >= 1 && bounds.maxY >= 1 && bounds.maxZ >= 1;
    }

    /** The block an item places; air for items that place none. */
    public static Block byItem(Item item) {
        for (Block block : Blocks.all()) {
            if (item != Items.AIR && block.asItem() == item) return block;
        }
        return Blocks.AIR;
    }

    public String getId() {
        return id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return false;
    }

    public VoxelShape getShape(BlockState state) {
        return shape;
    }

    public VoxelShape getCollisionShape(BlockState state) {
        return hasCollision ? shape : Shapes.empty();
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public Component getName() {
        return Component.translatable("block.minecraft." + id);
    }

    @Override
    public Item asItem() {
        // The item is looked up by the block's own id, whereas Minecraft returns the item
        // registered for the block, so a block whose item has another id gets air here.
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
        return item != null ? item : Items.AIR;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + id + "}";
    }
}
