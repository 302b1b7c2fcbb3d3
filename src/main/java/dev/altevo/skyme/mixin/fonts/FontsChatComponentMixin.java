/*
 * Marks chat text with the CHAT font place by wrapping three ChatComponent methods: per-frame
 * render-state extraction, adding a message to the display queue, and rebuilding the trimmed
 * message lines. Each wrapper pushes FontPlace.CHAT, runs the vanilla method through
 * original.call, then pops in a finally block. Code reached during these calls can therefore read
 * CHAT as the current place, and every push is matched by exactly one pop.
 */
package dev.altevo.skyme.mixin.fonts;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.fonts.FontPlace;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;

/** Opens a {@link dev.altevo.skyme.features.fonts.FontPlace} scope around chat rendering. */
@Mixin(ChatComponent.class)
public abstract class FontsChatComponentMixin {

    @WrapMethod(method = "extractRenderState(Lnet/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess;IILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;)V")
    private void skyme$fontsExtractRenderState(
            ChatComponent.ChatGraphicsAccess graphics, int screenHeight, int ticks, ChatComponent.DisplayMode mode,
            Operation<Void> original
    ) {
        FontPlace.push(FontPlace.CHAT);
        // The pop sits in finally so that an exception from the vanilla call cannot leave CHAT
        // pushed for later, unrelated text.
        try {
            original.call(graphics, screenHeight, ticks, mode);
        } finally {
            FontPlace.pop();
        }
    }

    @WrapMethod(method = "addMessageToDisplayQueue")
    private void skyme$fontsAddMessageToDisplayQueue(GuiMessage line, Operation<Void> original) {
        FontPlace.push(FontPlace.CHAT);
        try {
            original.call(line);
        } finally {
            FontPlace.pop();
        }
    }

    @WrapMethod(method = "refreshTrimmedMessages")
    private void skyme$fontsRefreshTrimmedMessages(Operation<Void> original) {
        FontPlace.push(FontPlace.CHAT);
        try {
            original.call();
        } finally {
            FontPlace.pop();
        }
    }
}
