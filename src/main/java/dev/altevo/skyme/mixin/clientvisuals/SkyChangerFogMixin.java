/*
 * Repacks the computed fog colour, a float RGBA vector, into an ARGB int for
 * SkyChanger.tweakFogColour, then unpacks the result back into a vector.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.clientvisuals.SkyChanger;

import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** The fog colour follows the sky changer (its horizon, tint and brightness), so fog and sky match. */
@Mixin(FogRenderer.class)
public abstract class SkyChangerFogMixin {
    @ModifyReturnValue(method = "computeFogColor", at = @At("RETURN"))
    private Vector4f skyme$fogColour(Vector4f colour) {
        // w is alpha and x, y, z are red, green and blue; each becomes 8 bits, with alpha in the
        // top byte.
        int argb = channel(colour.w) << 24 | channel(colour.x) << 16 | channel(colour.y) << 8 | channel(colour.z);
        int tweaked = SkyChanger.tweakFogColour(argb);
        return new Vector4f(((tweaked >> 16) & 0xFF) / 255F, ((tweaked >> 8) & 0xFF) / 255F, (tweaked & 0xFF) / 255F,
                ((tweaked >>> 24) & 0xFF) / 255F);
    }

    @Unique
    private static int channel(float value) {
        // Clamps to 0..255 after rounding; for example, 0.5 gives round(127.5) = 128, and 1.2
        // gives 255.
        return Math.max(0, Math.min(255, Math.round(value * 255F)));
    }
}
