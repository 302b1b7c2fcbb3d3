/*
 * Forces Minecraft.shouldEntityAppearGlowing to true for any entity that MobGlow.hasGlow accepts,
 * skipping the vanilla check.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.glow.MobGlow;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes every entity a {@link dev.altevo.skyme.features.dungeons.glow.MobGlowAdder} colours glow. */
@Mixin(Minecraft.class)
public abstract class DungeonsGlowMinecraftMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void skyme$mobGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Glow is only ever added: when hasGlow is false, the vanilla result stands, so entities
        // that glow by vanilla rules keep glowing.
        if (MobGlow.hasGlow(entity)) cir.setReturnValue(true);
    }
}
