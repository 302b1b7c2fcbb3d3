/*
 * Works with the splash wrap in ClientWeatherEffectsMixin, which reads the same hideRain flag, so
 * rain visuals and their particles switch off together.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import dev.altevo.skyme.features.clientvisuals.ClientWeather;

import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hide rain: skip the weather renderer entirely while the option is on.
@Mixin(WeatherEffectRenderer.class)
public class ClientWeatherRendererMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void skyme$hideRain(Vec3 cam, WeatherRenderState state, CallbackInfo ci) {
        // Cancelling at HEAD skips everything this render call would draw for the frame, not only
        // the rain.
        if (ClientWeather.hideRain()) ci.cancel();
    }
}
