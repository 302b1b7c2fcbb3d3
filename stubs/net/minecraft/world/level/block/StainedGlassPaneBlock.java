// Stand-in for Minecraft's StainedGlassPaneBlock (game not available here): a stained glass pane with its dye colour.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.shapes.Shapes;

public class StainedGlassPaneBlock extends Block {
    private final DyeColor color;

    public StainedGlassPaneBlock(String id, DyeColor color) {
        // Only the centre post; Minecraft's pane grows with its connections.
        super(id, Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625), true);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
