// Stand-in for the game's chat screen (game not available here): a text field starting with the given text; Enter sends the line as a chat message or a command.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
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

    public void handleChatInput(String message, boolean addToRecentChat) {
        message = message.trim();
        if (message.isEmpty() || minecraft.player == null) return;
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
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
}
