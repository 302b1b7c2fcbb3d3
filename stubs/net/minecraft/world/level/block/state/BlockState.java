// Stand-in for Minecraft's BlockState (game not available here): a block with the values of its properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return id != null && tag.contains(id);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        }
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return typed;
    }

    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        return hasProperty(property) ? getValue(property) : fallback;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // Level and position are ignored here; Minecraft passes them to the block, so
        // position-dependent shapes can differ.
        return block.getShape(this);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Level and position are ignored here too.
        return block.getCollisionShape(this);
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    /** A number fixed for a position, used to vary the look of a block from place to place. */
    public long getSeed(BlockPos pos) {
        // This mixing is the stub's own, so seeds differ from Minecraft's for the same position.
        long mixed = pos.asLong() * 0x9E3779B97F4A7C15L;
        return mixed ^ (mixed >>> 31);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState other && other.block == block && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(block, values);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
