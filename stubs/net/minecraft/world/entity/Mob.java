// Stand-in for Minecraft's Mob (game not available here): a living entity with its own behaviour (animals and monsters).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
