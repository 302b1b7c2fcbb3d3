package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.clientvisuals.ClientWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Client-level weather: apply the rain/thunder overrides.
// Scoped to ClientLevel because these accessors are also called on server levels, whose
// weather stays vanilla.
@Mixin(Level.class)
public class ClientWeatherLevelMixin {

    @ModifyReturnValue(method = "getRainLevel", at = @At("RETURN"))
    private float skyme$clientRain(float rainLevel) {
        // The mixin targets Level, so the cast to Object is needed for the instanceof check to
        // compile.
        if (!((Object) this instanceof ClientLevel)) return rainLevel;
        return ClientWeather.rainLevel(rainLevel);
    }

    @ModifyReturnValue(method = "getThunderLevel", at = @At("RETURN"))
    private float skyme$clientThunder(float thunderLevel) {
        // Server levels return the vanilla thunder level untouched.
        if (!((Object) this instanceof ClientLevel)) return thunderLevel;
        return ClientWeather.thunderLevel(thunderLevel);
    }
}
