// Stand-in for the game's client clock (game not available here): the total ticks of the level's day clock.
package net.minecraft.client;

import net.minecraft.world.level.Level;

public class ClientClockManager {
    private final Level level;

    public ClientClockManager(Level level) {
        this.level = level;
    }

    public long getTotalTicks() {
        return level.getDefaultClockTime();
    }
}
