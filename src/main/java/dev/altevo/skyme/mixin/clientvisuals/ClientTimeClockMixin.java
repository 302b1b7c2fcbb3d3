package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.clientvisuals.ClientTime;

import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Client-local clock override: the total ticks the client sees are passed through ClientTime.
@Mixin(ClientClockManager.class)
public class ClientTimeClockMixin {

    @ModifyReturnValue(method = "getTotalTicks", at = @At("RETURN"))
    private long skyme$clientTime(long totalTicks) {
        // Every caller of getTotalTicks receives the adjusted value, not just rendering code.
        return ClientTime.totalTicks(totalTicks);
    }
}
