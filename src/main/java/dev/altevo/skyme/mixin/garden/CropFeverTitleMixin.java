/*
 * Every title text packet's component is passed to Crop Fever at the start of vanilla's handler;
 * nothing is cancelled, so the title still shows.
 */
package dev.altevo.skyme.mixin.garden;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.garden.cropfever.CropFeverHype;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Titles from the server reach Crop Fever, which starts its hype on the "CROP FEVER" title. */
@Mixin(ClientPacketListener.class)
public abstract class CropFeverTitleMixin {
    @Inject(method = "setTitleText", at = @At("HEAD"))
    private void skyme$cropFeverTitle(ClientboundSetTitleTextPacket packet, CallbackInfo ci) {
        // The raw component is passed on with no location test here, and matching its text is left
        // to CropFeverHype.onTitle.
        DungeonsUtil.safe("crop fever title", () -> CropFeverHype.onTitle(packet.text()));
    }
}
