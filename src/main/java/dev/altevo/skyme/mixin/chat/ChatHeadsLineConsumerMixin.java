/*
 * Wraps the chat line consumer's call that draws each line's text, letting ChatHeads draw first
 * and then running the original draw with its arguments unchanged.
 */
package dev.altevo.skyme.mixin.chat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.chat.ChatHeads;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Draws the sender's head beside each chat line that starts a message with a head. */
@Mixin(targets = "net.minecraft.client.gui.components.ChatComponent$1")
public abstract class ChatHeadsLineConsumerMixin {
    @WrapOperation(method = "accept", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess;handleMessage(IFLnet/minecraft/util/FormattedCharSequence;)Z"))
    private boolean skyme$drawHead(ChatComponent.ChatGraphicsAccess graphics, int top, float opacity, FormattedCharSequence text,
                                   Operation<Boolean> original, @Local(argsOnly = true) GuiMessage.Line line) {
        // The head gets the same top and opacity as the line, so it sits level with the text and
        // fades with it; the line itself comes from accept's own arguments.
        ChatHeads.renderHead(line, top, opacity);
        return original.call(graphics, top, opacity, text);
    }
}
