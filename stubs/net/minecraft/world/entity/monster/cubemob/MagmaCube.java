// Stand-in for Minecraft's MagmaCube (game not available here): a magma cube.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MagmaCube extends Slime {
    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) {
        super(type, level);
    }
}
