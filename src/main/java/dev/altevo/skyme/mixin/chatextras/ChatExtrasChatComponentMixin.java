/*
 * Hooks four points of ChatComponent. A new message is dropped before wrapping when ChatTabs hides
 * it, and the rebuild of displayed lines starts from the tab-visible messages only. Each message's
 * wrapped lines are replaced by BetterHypixelChat's rewrap at the same width, and the chat reports
 * itself focused while ChatPeek asks. ChatTabs gets the full allMessages list both times, so its
 * decisions can draw on the whole history.
 */
package dev.altevo.skyme.mixin.chatextras;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.chat.extras.BetterHypixelChat;
import dev.altevo.skyme.features.chat.extras.ChatPeek;
import dev.altevo.skyme.features.chat.extras.ChatTabs;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chat extras in the chat HUD: the chat tab filter (new lines and rebuilds), chat peek (chat drawn
 * as if open) and Hypixel-style rewrapping of centred lines and separators.
 */
@Mixin(ChatComponent.class)
public abstract class ChatExtrasChatComponentMixin {
    @Shadow
    @Final
    public List<GuiMessage> allMessages;

    @Inject(method = "addMessageToDisplayQueue", at = @At("HEAD"), cancellable = true)
    private void skyme$filterTab(GuiMessage message, CallbackInfo ci) {
        // Cancelling at HEAD means none of the message's lines are wrapped or added to the
        // displayed lines; the message is not taken out of allMessages here.
        if (!ChatTabs.shows(message, allMessages)) {
            ci.cancel();
        }
    }

    @ModifyExpressionValue(method = "refreshTrimmedMessages", at = @At(value = "INVOKE", target = "Ljava/util/List;reversed()Ljava/util/List;"))
    private List<GuiMessage> skyme$visibleOnly(List<GuiMessage> candidates) {
        // The reversed message list that the rebuild walks is swapped for ChatTabs' visible
        // subset, so hidden messages produce no lines on a rebuild.
        return ChatTabs.visibleOnly(candidates, allMessages);
    }

    @ModifyExpressionValue(method = "addMessageToDisplayQueue", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/ComponentRenderUtils;wrapComponents(Lnet/minecraft/network/chat/FormattedText;ILnet/minecraft/client/gui/Font;)Ljava/util/List;"))
    private List<FormattedCharSequence> skyme$rewrap(List<FormattedCharSequence> lines, @Local(argsOnly = true) GuiMessage message,
                                                     @Local(ordinal = 0) int width) {
        // width is the first int local of addMessageToDisplayQueue, the width vanilla wrapped
        // with, so the rewrap keeps to the same limit.
        return BetterHypixelChat.rewrap(message.content(), lines, width);
    }

    @ModifyReturnValue(method = "isChatFocused", at = @At("RETURN"))
    private boolean skyme$peek(boolean focused) {
        // Peek can only add focus: a chat that is already focused stays focused whatever ChatPeek
        // returns.
        return focused || ChatPeek.peek();
    }
}
