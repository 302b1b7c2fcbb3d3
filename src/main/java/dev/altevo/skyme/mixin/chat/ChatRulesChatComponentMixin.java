/*
 * Wraps the three-argument addMessage so a new message goes through ChatRules and then CustomRank
 * before vanilla adds it; lines restored from ChatLog skip both.
 */
package dev.altevo.skyme.mixin.chat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.chat.customrank.CustomRank;
import dev.altevo.skyme.features.chat.patches.ChatLog;
import dev.altevo.skyme.features.chat.rules.ChatRules;

import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs each message added to chat through the chat rules (which may hide or replace it) and
 * restyles your own rank prefix in it.
 */
@Mixin(ChatComponent.class)
public abstract class ChatRulesChatComponentMixin {
    @WrapMethod(method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/GuiMessageTag;)V")
    private void skyme$applyRules(Component message, MessageSignature signature, GuiMessageTag tag, Operation<Void> original) {
        // Lines put back from the chat log were judged when they first arrived.
        if (ChatLog.RESTORED_INDICATOR.equals(tag)) {
            // Restored lines are added unchanged, so the rules never run a second time on the same
            // message.
            original.call(message, signature, tag);
            return;
        }
        Component result = ChatRules.onMessage(message);
        // A null result drops the message: the original addMessage is never called, so nothing is
        // added to chat.
        if (result == null) {
            return;
        }
        // The rank restyle runs on the rules' output, so a message a rule replaced is restyled as
        // well.
        original.call(CustomRank.apply(result, CustomRank.Where.CHAT), signature, tag);
    }
}
