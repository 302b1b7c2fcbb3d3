/*
 * Intercepts each chat line as ChatComponent's anonymous line consumer passes it to
 * ChatGraphicsAccess.handleMessage. BetterHypixelChat.renderer decides for each line whether it
 * wants custom drawing.
 */
package dev.altevo.skyme.mixin.chatextras;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.altevo.skyme.features.chat.extras.BetterHypixelChat;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.gui.components.ChatComponent$1")
public abstract class ChatExtrasLineConsumerMixin {

    @WrapOperation(method = "accept", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess;handleMessage(IFLnet/minecraft/util/FormattedCharSequence;)Z"))
    private boolean skyme$betterHypixelChat(
        ChatComponent.ChatGraphicsAccess graphics,
        int top,
        float opacityColor,
        FormattedCharSequence message,
        Operation<Boolean> original
    ) {
        final var renderer = BetterHypixelChat.renderer(message);
        // With no renderer the line reaches the vanilla call unchanged.
        if (renderer == null) {
            return original.call(graphics, top, opacityColor, message);
        }

        // The renderer draws the line itself and can hand lines back to the original
        // handleMessage. The lambda pins top and opacity, so those lines land in the same row. The
        // boolean from render is what accept gets in place of the vanilla result.
        return renderer.render(graphics, top, opacityColor, line -> original.call(graphics, top, opacityColor, line));
    }
}
