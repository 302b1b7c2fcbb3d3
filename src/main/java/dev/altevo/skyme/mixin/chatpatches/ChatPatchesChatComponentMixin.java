/*
 * Ties ChatComponent to the chat patches config. ChatPatches rebuilds each message before
 * addMessage uses it, and width and height return the configured sizes when these are positive.
 * The chat is drawn higher by the dynamic shift, the cap of 100 becomes chatMaxMessages, and
 * server deletions and leave-world clears can be ignored. Every override falls back to vanilla
 * when ChatPatches.active() is false. Through ChatComponentAccess it maps a mouse position to a
 * display line, then to a message index or end-of-entry line, using the same shift as drawing so
 * hits line up with what is drawn.
 */
package dev.altevo.skyme.mixin.chatpatches;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.accessor.ChatComponentAccess;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Builds each added message through chat patches, applies its chat size, message limit, hide-packet
 * and clearing options, and finds the message under the cursor.
 */
@Mixin(ChatComponent.class)
public abstract class ChatPatchesChatComponentMixin implements ChatComponentAccess {
    @Shadow
    @Final
    public List<GuiMessage> allMessages;
    @Shadow
    @Final
    public List<GuiMessage.Line> trimmedMessages;
    /**
     * Scroll offset in lines, added to the hovered row so hit testing follows a scrolled chat.
     */
    @Shadow
    public int chatScrollbarPos;

    @Shadow
    public abstract double getScale();

    @Shadow
    public abstract int getWidth();

    @Shadow
    public abstract int getLineHeight();

    @Shadow
    public abstract int getLinesPerPage();

    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/GuiMessageTag;)V",
            at = @At("HEAD"), argsOnly = true)
    private Component skyme$buildMessage(Component message) {
        // The message argument is replaced at HEAD, so every later use inside addMessage sees the
        // chat patches version.
        return ChatPatches.modifyMessage((ChatComponent) (Object) this, message);
    }

    @ModifyReturnValue(method = "getWidth()I", at = @At("RETURN"))
    private int skyme$chatWidth(int width) {
        // A configured width of 0 or less counts as unset and keeps vanilla's value; the height
        // below follows the same rule.
        return ChatPatches.active() && ChatPatches.config().chatWidth > 0 ? ChatPatches.config().chatWidth : width;
    }

    @ModifyReturnValue(method = "getHeight()I", at = @At("RETURN"))
    private int skyme$chatHeight(int height) {
        return ChatPatches.active() && ChatPatches.config().chatHeight > 0 ? ChatPatches.config().chatHeight : height;
    }

    /** The chat is drawn chatShift higher, where {@link #skyme$lineIndex} looks for its lines. */
    @ModifyVariable(method = "extractRenderState(Lnet/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess;IILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int skyme$chatShift(int screenHeight) {
        // The shift is in chat units, so it is scaled to screen pixels and rounded; for example, a
        // shift of 20 at scale 0.5 lowers the height passed in by 10 and draws the chat 10 pixels
        // higher.
        return ChatPatches.active() ? screenHeight - (int) Math.round(ChatPatches.config().calcDynamicChatShift() * getScale())
                : screenHeight;
    }

    /** The chat keeps chatMaxMessages messages and lines instead of 100. */
    @ModifyConstant(method = {"addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/GuiMessageTag;)V",
            "addMessageToDisplayQueue"}, constant = @Constant(intValue = 100))
    private int skyme$maxMessages(int max) {
        // Replaces every literal 100 in both methods, so the message list and the displayed line
        // list share the one configured cap.
        return ChatPatches.active() ? ChatPatches.config().chatMaxMessages : max;
    }

    /** With chatHidePacket on, messages the server hides stay in chat. */
    @Inject(method = "deleteMessage", at = @At("HEAD"), cancellable = true)
    private void skyme$ignoreHidePacket(MessageSignature signature, CallbackInfo ci) {
        // Cancelling deleteMessage ignores the signature entirely, so no message is removed.
        if (ChatPatches.active() && ChatPatches.config().chatHidePacket) {
            ci.cancel();
        }
    }

    /** Leaving a world clears the chat (and sent history) only with vanillaClearing on. */
    @Inject(method = "clearMessages", at = @At("HEAD"), cancellable = true)
    private void skyme$keepOnLeave(boolean clearSentMsgHistory, CallbackInfo ci) {
        // Only a clear that also wipes sent history is blocked; calls with false still clear as
        // normal.
        if (clearSentMsgHistory && ChatPatches.active() && !ChatPatches.config().vanillaClearing) {
            ci.cancel();
        }
    }

    /** Index in trimmedMessages of the line under the cursor, or -1. */
    @Unique
    private int skyme$lineIndex(double mouseX, double mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        double scale = getScale();
        // Cursor x in chat units, measured from 4 units right of the chat's left edge.
        double x = mouseX / scale - 4;
        // Chat units throughout: the chat bottom is 40 above the screen's bottom, lifted by the
        // same dynamic shift that skyme$chatShift applies when drawing.
        double bottom = Mth.floor((minecraft.getWindow().getGuiScaledHeight() - 40) / scale)
                - ChatPatches.config().calcDynamicChatShift();
        double y = bottom - mouseY / scale;
        if (x < 0 || x > Mth.floor(getWidth() / scale) || y < 0) {
            return -1;
        }
        // For example, at scale 1, GUI height 240 and shift 0, bottom is 200; mouseY 182 gives y =
        // 18, and with a line height of 9 that is row 2.
        int row = (int) (y / getLineHeight());
        if (row >= getLinesPerPage()) {
            return -1;
        }
        // Row 0 is the lowest visible line, so adding the scroll offset gives the index in
        // trimmedMessages; with scroll 3, row 2 becomes 5.
        int index = row + chatScrollbarPos;
        return index < trimmedMessages.size() ? index : -1;
    }

    @Override
    public int skyme$getGuiMessageIndex(double mouseX, double mouseY) {
        int line = skyme$lineIndex(mouseX, mouseY);
        // Maps the hovered line to its parent message; indexOf gives -1 if that message is not in
        // allMessages.
        return line < 0 ? -1 : allMessages.indexOf(trimmedMessages.get(line).parent());
    }

    @Override
    public int skyme$getEoEIndex(double mouseX, double mouseY) {
        int line = skyme$lineIndex(mouseX, mouseY);
        if (line < 0) {
            return -1;
        }
        // Lines run newest first, so a message's end-of-entry line is at or below the hovered one.
        while (line > 0 && !trimmedMessages.get(line).endOfEntry()) {
            line--;
        }
        return line;
    }
}
