// Stand-in for Minecraft's Objective (game not available here): a scoreboard objective with its title and number format.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private NumberFormat numberFormat;

    public Objective(Scoreboard scoreboard, String name, Component displayName, NumberFormat numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * Neither setter here tells the scoreboard of the change; Minecraft's setters notify it.
     */
    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        return numberFormat != null ? numberFormat : fallback;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }
}
