// Stand-in for Minecraft's Creeper (game not available here): a creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob implements Enemy {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
