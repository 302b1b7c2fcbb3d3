package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.clientvisuals.ClientWeather;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Option-level weather toggle: Hide clouds forces cloud status OFF for every consumer of the
// option.
@Mixin(Options.class)
public class ClientWeatherMiscMixin {

    @ModifyReturnValue(method = "getCloudStatus", at = @At("RETURN"))
    private CloudStatus skyme$weatherHideClouds(CloudStatus original) {
        // Only the returned value changes; the stored option keeps the user's setting and comes
        // back when the toggle is off.
        return ClientWeather.hideClouds() ? CloudStatus.OFF : original;
    }
}
