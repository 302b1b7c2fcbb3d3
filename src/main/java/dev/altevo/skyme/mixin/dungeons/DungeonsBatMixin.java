/*
 * When a bat is removed on the client after its health has reached zero, reports it to the dungeon
 * manager as a bat secret, wrapped in the safe helper under that label.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Bat.class)
public abstract class DungeonsBatMixin extends AmbientCreature {
    protected DungeonsBatMixin(EntityType<? extends AmbientCreature> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();

        // Only bats with no health left are reported; a bat removed from the client while still
        // alive is ignored.
        if (getHealth() <= 0.0f) {
            DungeonsUtil.safe("bat secret", () -> DungeonManager.onBatRemoved(this));
        }
    }
}
