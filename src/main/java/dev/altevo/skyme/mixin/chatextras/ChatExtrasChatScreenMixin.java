/*
 * After the chat screen lays out its widgets, ChatTabs adds its tab buttons through the screen's
 * own addRenderableWidget, so they render and take clicks like the screen's other widgets.
 */
package dev.altevo.skyme.mixin.chatextras;

import dev.altevo.skyme.features.chat.extras.ChatTabs;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Puts the chat tab buttons above the open chat. */
@Mixin(ChatScreen.class)
public abstract class ChatExtrasChatScreenMixin extends Screen {
    protected ChatExtrasChatScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void skyme$addTabs(CallbackInfo ci) {
        // The screen height is passed so the buttons can be placed against it; the final callback
        // does nothing.
        ChatTabs.addButtons(2, height, this::addRenderableWidget, () -> {
        });
    }
}
