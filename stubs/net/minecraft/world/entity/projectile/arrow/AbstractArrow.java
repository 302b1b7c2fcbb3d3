// Stand-in for Minecraft's AbstractArrow (game not available here): an arrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class AbstractArrow extends Projectile {
    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }
}
