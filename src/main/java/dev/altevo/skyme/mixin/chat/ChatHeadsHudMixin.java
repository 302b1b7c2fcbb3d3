/*
 * Brackets the HUD's render-state extraction so ChatHeads holds the current GuiGraphicsExtractor
 * from the start of the pass to its end.
 */
package dev.altevo.skyme.mixin.chat;

import dev.altevo.skyme.features.chat.ChatHeads;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands chat heads the graphics the HUD (and so the chat) is drawn with, for the length of the draw. */
@Mixin(Hud.class)
public abstract class ChatHeadsHudMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void skyme$giveGraphics(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Set at HEAD so any chat line drawn during this pass can reach the extractor.
        ChatHeads.setGraphics(graphics);
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void skyme$dropGraphics(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Reset to null at TAIL so the extractor is not kept after the pass.
        ChatHeads.setGraphics(null);
    }
}
