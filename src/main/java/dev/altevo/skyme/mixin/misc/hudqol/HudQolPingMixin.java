/*
 * Changes only the value that tick reads from showNetworkCharts; the debug overlay itself is left
 * untouched.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.altevo.skyme.features.misc.hudqol.PerformanceHud;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The game pings the server (and fills the ping logger) only while the F3 network charts show;
 * this keeps it pinging while the Performance HUD shows the ping.
 */
@Mixin(ClientPacketListener.class)
public abstract class HudQolPingMixin {
    @ModifyExpressionValue(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/DebugScreenOverlay;showNetworkCharts()Z"))
    private boolean skyme$pingForPerformanceHud(boolean original) {
        // With the charts open the vanilla value is already true. Otherwise
        // PerformanceHud.wantsPing decides, so pinging goes on after F3 closes while the HUD needs
        // it.
        return original || PerformanceHud.wantsPing();
    }
}
