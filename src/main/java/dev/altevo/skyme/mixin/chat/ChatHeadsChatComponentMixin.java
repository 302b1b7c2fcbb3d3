/*
 * Runs after vanilla wraps a new message into display lines, finds that message's topmost line and
 * passes it to ChatHeads, which marks it as the line that gets the head.
 */
package dev.altevo.skyme.mixin.chat;

import dev.altevo.skyme.features.chat.ChatHeads;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks the first wrapped line of a message that gets its sender's head. */
@Mixin(ChatComponent.class)
public abstract class ChatHeadsChatComponentMixin {
    @Shadow
    @Final
    public List<GuiMessage.Line> trimmedMessages;

    @Inject(method = "addMessageToDisplayQueue", at = @At("TAIL"))
    private void skyme$markHeadLine(GuiMessage message, CallbackInfo ci) {
        // If the newest line does not belong to this message, none of its lines are at the front;
        // messages without a head are skipped too.
        if (trimmedMessages.isEmpty() || trimmedMessages.getFirst().parent() != message || !ChatHeads.hasHead(message)) {
            return;
        }
        // Lines are added newest first, so the message's first (top) line is the last of its run.
        int first = 0;
        // For example, a message wrapped into three lines sits at indices 0, 1 and 2, so the loop
        // stops with first = 2.
        while (first + 1 < trimmedMessages.size() && trimmedMessages.get(first + 1).parent() == message) {
            first++;
        }
        ChatHeads.markFirstLine(trimmedMessages.get(first));
    }
}
