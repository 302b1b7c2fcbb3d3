/*
 * Exposes EnderMan's private static DATA_CARRY_STATE accessor to slayer code.
 */
package dev.altevo.skyme.mixin.slayer;

import java.util.Optional;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EnderMan.class)
public interface SlayerEnderManAccessor {

	@Accessor("DATA_CARRY_STATE")
	static EntityDataAccessor<Optional<BlockState>> getDATA_CARRY_STATE() {
		// Mixin replaces this body, so the throw runs only if the accessor was not applied.
		throw new UnsupportedOperationException();
	}
}
