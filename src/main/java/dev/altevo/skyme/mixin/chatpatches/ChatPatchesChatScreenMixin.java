/*
 * Adds chat patches state to each ChatScreen: a context menu built on first use, a search mode
 * holding the matching messages, and a draft kept in a static field so it outlives the screen. On
 * init the draft is restored into an empty input and a search box is added. Clicks go first to the
 * menu, and a right click over a message opens it there. Sending marks the screen so that on
 * removal the draft is emptied rather than saved, and removal also ends any search. The jump
 * highlight and the menu draw after the screen's own content.
 */
package dev.altevo.skyme.mixin.chatpatches;

import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.chat.patches.accessor.ChatComponentAccess;
import dev.altevo.skyme.features.chat.patches.accessor.ChatScreenAccess;
import dev.altevo.skyme.features.chat.patches.gui.ChatJump;
import dev.altevo.skyme.features.chat.patches.gui.ContextMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chat patches on the chat screen: the search box over the input (showing only the results), the
 * right-click context menu over a message and the draft kept when the chat closes unsent.
 */
@Mixin(ChatScreen.class)
public abstract class ChatPatchesChatScreenMixin extends Screen implements ChatScreenAccess {
    @Unique
    private ContextMenu skyme$contextMenu;
    @Unique
    private boolean skyme$searching = false;
    /**
     * Filled in place by ChatPatchesHooks.search and emptied by skyme$clearSearch; callers get
     * this same list, not a copy.
     */
    @Unique
    private final List<GuiMessage> skyme$results = new ArrayList<>();
    /**
     * Static, so a single draft carries from one chat screen to the next.
     */
    @Unique
    private static String skyme$draft = "";
    /**
     * Per screen; set once handleChatInput runs and never reset, so a screen that sent anything
     * saves no draft.
     */
    @Unique
    private boolean skyme$sent = false;
    @Shadow
    protected EditBox input;

    protected ChatPatchesChatScreenMixin(Component title) {
        super(title);
    }

    @Override
    public ContextMenu skyme$getContextMenu() {
        // Built on first use, from the first caller, whether that is a click, a draw or an
        // interface call.
        if (skyme$contextMenu == null) {
            skyme$contextMenu = new ContextMenu((ChatScreen) (Object) this);
        }
        return skyme$contextMenu;
    }

    @Override
    public void skyme$searchForTesting(String query) {
        skyme$search(query);
    }

    /** Shows only the messages whose text holds {@code query} (any case); an empty query ends the search when so configured. */
    @Unique
    private void skyme$search(String query) {
        // Any running search is ended first, so a new query starts fresh.
        skyme$clearSearch();
        // The hook fills skyme$results, and its return decides whether search mode stays on.
        skyme$searching = ChatPatchesHooks.search(query, skyme$results);
    }

    @Override
    public boolean skyme$isSearching() {
        return skyme$searching;
    }

    @Override
    public boolean skyme$clearSearch() {
        if (!skyme$searching) {
            return false;
        }
        skyme$searching = false;
        skyme$results.clear();
        // Rescaling rebuilds the chat's displayed lines, so every line shows again once the
        // results are dropped.
        Minecraft.getInstance().gui.hud.getChat().rescaleChat();
        return true;
    }

    @Override
    public List<GuiMessage> skyme$getSearchResults() {
        return skyme$results;
    }

    @Override
    public boolean skyme$isMouseOverSettingsMenu(double mouseX, double mouseY) {
        return false;
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$contextClick(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        if (!ChatPatches.active()) {
            return;
        }
        ContextMenu menu = skyme$getContextMenu();
        // The menu is offered every click first; when it takes one, the screen's own click
        // handling is skipped.
        if (menu.mouseClicked(event.x(), event.y())) {
            cir.setReturnValue(true);
            return;
        }
        // Button 1 is the right mouse button; with contextMenu off, right clicks fall through to
        // vanilla.
        if (event.button() == 1 && ChatPatches.config().contextMenu) {
            ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
            // Uses the component's hit test, which shares the chat's drawn shift and scroll, so
            // the menu opens for the message actually under the cursor.
            int index = ((ChatComponentAccess) chat).skyme$getGuiMessageIndex(event.x(), event.y());
            if (index >= 0) {
                // When no message is under the cursor, nothing is set and vanilla handles the
                // click.
                menu.open(chat.allMessages.get(index), (int) event.x(), (int) event.y(), ChatJump.available(this));
                cir.setReturnValue(true);
            }
        }
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void skyme$restoreDraft(CallbackInfo ci) {
        // Restoring only into an empty input keeps any text the screen was opened with, such as a
        // command prefix.
        if (ChatPatches.active() && ChatPatches.config().messageDrafting && input.getValue().isEmpty()) {
            input.setValue(skyme$draft);
        }
        if (ChatPatches.active() && ChatPatches.config().search) {
            // The search box reports its text to skyme$search.
            addRenderableWidget(ChatPatchesHooks.searchBox(font, height, this::skyme$search));
        }
    }

    @Inject(method = "handleChatInput", at = @At("HEAD"))
    private void skyme$markSent(String message, boolean addToRecentChat, CallbackInfo ci) {
        skyme$sent = true;
    }

    /** A chat closed without sending keeps its text as the draft; sending drops it. The chat shows every line again. */
    @Inject(method = "removed", at = @At("HEAD"))
    private void skyme$keepDraft(CallbackInfo ci) {
        // If anything was sent from this screen, the draft is emptied; otherwise the current
        // input, even if empty, becomes the draft.
        skyme$draft = skyme$sent ? "" : input.getValue();
        skyme$clearSearch();
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void skyme$drawMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Drawn at TAIL, after the screen's own content, so the highlight and menu appear on top.
        ChatJump.extractHighlight(graphics);
        skyme$getContextMenu().extractRenderState(graphics, font, mouseX, mouseY);
    }
}
