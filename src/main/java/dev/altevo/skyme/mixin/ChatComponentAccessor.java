/*
 * A Mixin accessor interface that exposes ChatComponent's private message list and its
 * wrapped-line rebuild to other code.
 */
package dev.altevo.skyme.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches the chat HUD's message list and its wrapped-line rebuild. */
@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * Gives the field's own list object, not a copy.
     */
    @Accessor("allMessages")
    List<GuiMessage> skyme$getAllMessages();

    @Invoker("refreshTrimmedMessages")
    void skyme$refreshTrimmedMessages();
}
