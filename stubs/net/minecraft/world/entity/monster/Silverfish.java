// Stand-in for Minecraft's Silverfish (game not available here): a silverfish.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Silverfish extends Mob implements Enemy {
    public Silverfish(EntityType<? extends Silverfish> type, Level level) {
        super(type, level);
    }
}
