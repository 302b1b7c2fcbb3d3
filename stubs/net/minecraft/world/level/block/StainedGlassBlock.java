// Stand-in for Minecraft's StainedGlassBlock (game not available here): stained glass with its dye colour.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.shapes.Shapes;

public class StainedGlassBlock extends Block {
    private final DyeColor color;

    public StainedGlassBlock(String id, DyeColor color) {
        super(id, Shapes.block(), true);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
