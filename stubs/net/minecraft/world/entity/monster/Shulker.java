// Stand-in for Minecraft's Shulker (game not available here): a shulker with its colour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Shulker extends Mob implements Enemy {
    private DyeColor color;

    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }
}
