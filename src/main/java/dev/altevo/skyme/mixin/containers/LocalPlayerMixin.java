/*
 * Diverts some sign-edit requests to the open party finder screen instead of the vanilla sign
 * editor.
 */
package dev.altevo.skyme.mixin.containers;

import dev.altevo.skyme.features.containers.partyfinder.PartyFinderScreen;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {
    @Shadow @Final protected Minecraft minecraft;

    @Inject(method = "openTextEdit", at = @At("HEAD"), cancellable = true)
    private void skyme$containers$redirectEditSignScreen(SignBlockEntity signBlockEntity, boolean bl, CallbackInfo ci)
    {
        // This is skipped in Kuudra mode, when another screen is open, or when the party finder
        // screen has been aborted. In those cases the normal editor opens.
        if (!PartyFinderScreen.isInKuudraPartyFinder && this.minecraft.gui.screen() instanceof PartyFinderScreen screen
            && !screen.isAborted()) {
            // Only signs whose line at index 3, read unfiltered, contains "level" in any case are
            // diverted. For example, "Enter Level" matches, while any other sign opens normally.
            if (signBlockEntity.getText(bl).getMessage(3, false).getString().toLowerCase(Locale.ENGLISH).contains("level")) {
                screen.updateSign(signBlockEntity, bl);
                // Cancelling stops vanilla from opening its own editor over the party finder
                // screen.
                ci.cancel();
            }
        }
    }
}
