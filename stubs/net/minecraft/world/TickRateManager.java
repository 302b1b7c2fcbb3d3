// Stand-in for Minecraft's TickRateManager (game not available here): the server's tick rate and whether the game is frozen.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = Math.max(tickrate, 1.0F);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** While the game is frozen every entity but a player stands still. */
    public boolean isEntityFrozen(Entity entity) {
        // A vehicle ridden by a player freezes here; the game lets it move.
        return frozen && !(entity instanceof Player);
    }
}
