// Stand-in for Minecraft's Fireball (game not available here): a fireball.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class Fireball extends Projectile {
    public Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }
}
