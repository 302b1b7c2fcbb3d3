// Stand-in for Minecraft's FishingHook (game not available here): a fishing bobber.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player player ? player : null;
    }
}
