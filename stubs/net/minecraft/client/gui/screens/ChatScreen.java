// Stand-in for the game's chat screen (game not available here): a text field starting with the given text; Enter sends the line as a chat message or a command; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen implements dev.altevo.skyme.features.chat.patches.accessor.ChatScreenAccess {
    protected EditBox input;
    private final String initial;
    private final boolean isDraft;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
        this.isDraft = isDraft;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
    }

    @Override
    protected void setInitialFocus() {
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isConfirmation()) {
            handleChatInput(input.getValue(), true);
            minecraft.gui.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * addToRecentChat is ignored, so sent lines never enter the chat history that the game keeps
     * for recall with the arrow keys.
     */
    public void handleChatInput(String message, boolean addToRecentChat) {
        message = message.trim();
        if (message.isEmpty() || minecraft.player == null) return;
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
    }

    /** Closing the chat scrolls it back to the newest line. */
    @Override
    public void removed() {
        minecraft.gui.hud.getChat().resetChatScroll();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // The mod's duck mixin (chat patches), which the game's mixin loader would apply: the search box
    // (showing only the results) and the right-click context menu over a message.
    private dev.altevo.skyme.features.chat.patches.gui.ContextMenu skyme$contextMenu;
    private boolean skyme$searching = false;
    private final java.util.List<net.minecraft.client.multiplayer.chat.GuiMessage> skyme$results = new java.util.ArrayList<>();

    @Override
    public dev.altevo.skyme.features.chat.patches.gui.ContextMenu skyme$getContextMenu() {
        if (skyme$contextMenu == null) {
            skyme$contextMenu = new dev.altevo.skyme.features.chat.patches.gui.ContextMenu(this);
        }
        return skyme$contextMenu;
    }

    @Override
    public void skyme$searchForTesting(String query) {
        skyme$search(query);
    }

    /** Shows only the messages whose text holds {@code query} (any case); an empty query ends the search when so configured. */
    private void skyme$search(String query) {
        skyme$clearSearch();
        skyme$searching = dev.altevo.skyme.features.chat.patches.ChatPatchesHooks.search(query, skyme$results);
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
        net.minecraft.client.Minecraft.getInstance().gui.hud.getChat().rescaleChat();
        return true;
    }

    @Override
    public java.util.List<net.minecraft.client.multiplayer.chat.GuiMessage> skyme$getSearchResults() {
        return skyme$results;
    }

    @Override
    public boolean skyme$isMouseOverSettingsMenu(double mouseX, double mouseY) {
        return false;
    }
}
