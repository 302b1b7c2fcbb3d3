// Stand-in for Minecraft's CocoaBlock (game not available here): cocoa.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class CocoaBlock extends Block {
    public CocoaBlock(String id) {
        // Full-cube shape; Minecraft's cocoa pod is smaller.
        super(id, Shapes.block(), false);
    }
}
