/*
 * Holds one dungeon teammate's sidebar state. Name, class and profile id are fixed, while health
 * and health colour are mutable so a tracker can update them in place. The status checks read only
 * those two mutable fields: ghost comes from health, and low and critical come from the colour
 * alone.
 */
package dev.altevo.skyme.features.dungeonmap.core;

import java.util.UUID;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/**
 * One dungeon teammate as the sidebar shows them: name, class, health and the colour the health is
 * written in (yellow when low, red when critical). A health of 0 ("DEAD") is a ghost.
 */
public final class SbaDungeonPlayer {
    private final String name;
    private final @Nullable SbaDungeonClass dungeonClass;
    private @Nullable ChatFormatting healthColor;
    private int health;
    private final @Nullable UUID entityId;

    public SbaDungeonPlayer(String name, @Nullable SbaDungeonClass dungeonClass, @Nullable ChatFormatting healthColor, int health,
                            @Nullable UUID entityId) {
        this.name = name;
        this.dungeonClass = dungeonClass;
        this.healthColor = healthColor;
        this.health = health;
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public @Nullable SbaDungeonClass getDungeonClass() {
        return dungeonClass;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public @Nullable ChatFormatting getHealthColor() {
        return healthColor;
    }

    public void setHealthColor(@Nullable ChatFormatting healthColor) {
        this.healthColor = healthColor;
    }

    /** The player-list profile id of this teammate. */
    public @Nullable UUID getEntityId() {
        return entityId;
    }

    /**
     * Any health at or below zero counts as a ghost, not only exactly 0.
     */
    public boolean isGhost() {
        return health <= 0;
    }

    /**
     * Only the colour decides low and critical, so a null colour is neither, whatever the health.
     */
    public boolean isLow() {
        return healthColor == ChatFormatting.YELLOW;
    }

    public boolean isCritical() {
        return healthColor == ChatFormatting.RED;
    }
}
