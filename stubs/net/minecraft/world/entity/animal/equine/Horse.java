// Stand-in for Minecraft's Horse (game not available here): a horse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Horse extends Mob {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }
}
