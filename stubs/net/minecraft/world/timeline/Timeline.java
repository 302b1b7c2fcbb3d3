// Stand-in for Minecraft's Timeline (game not available here): a repeating period of ticks (a day) counted on the world clock.
package net.minecraft.world.timeline;

import net.minecraft.client.ClientClockManager;

public class Timeline {
    private final long periodTicks;

    public Timeline(long periodTicks) {
        this.periodTicks = periodTicks;
    }

    public long getTotalTicks(ClientClockManager clocks) {
        return clocks.getTotalTicks();
    }

    /** How many whole periods have passed. */
    public long getPeriodCount(ClientClockManager clocks) {
        return getTotalTicks(clocks) / periodTicks;
    }
}
