package dev.altevo.skyme.mixin.visuals;

import dev.altevo.skyme.features.visuals.SkyOceanVisuals;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the client-side lightning sky flash by cancelling {@code ClientLevel.setSkyFlashTime}
 * while {@code SkyOceanVisuals.hideLightning()} is on.
 */
@Mixin(ClientLevel.class)
public class SkyOceanVisualsSkyFlashMixin {

    @Inject(method = "setSkyFlashTime", at = @At("HEAD"), cancellable = true)
    private void skyme$hideSkyFlash(CallbackInfo ci) {
        // Cancelling at HEAD means the flash time is never stored while hideLightning() is on. The
        // check runs on every call.
        if (SkyOceanVisuals.hideLightning())
            ci.cancel();
    }
}
