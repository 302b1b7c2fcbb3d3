// Stand-in for Minecraft's Parrot (game not available here): a parrot with its colour variant.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Parrot extends Mob {
    private Variant variant = Variant.RED_BLUE;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    public enum Variant { RED_BLUE, BLUE, GREEN, YELLOW_BLUE, GRAY }
}
