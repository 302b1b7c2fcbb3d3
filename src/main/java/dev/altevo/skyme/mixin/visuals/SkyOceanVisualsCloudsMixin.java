package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.visuals.SkyOceanVisuals;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes {@link net.minecraft.client.Options#getCloudStatus()} return {@code OFF} whenever
 * {@link SkyOceanVisuals#hideClouds()} is on, so the cloud layer is not rendered. This is a live
 * query, and it leaves the user's visible "Clouds" setting untouched.
 */
@Mixin(Options.class)
public class SkyOceanVisualsCloudsMixin {

    @ModifyReturnValue(method = "getCloudStatus", at = @At("RETURN"))
    private CloudStatus skyme$hideClouds(CloudStatus original) {
        // Checked on every call, so toggling takes effect at once. Otherwise the original value
        // passes through, and the option stored in Options is never changed.
        return SkyOceanVisuals.hideClouds() ? CloudStatus.OFF : original;
    }
}
