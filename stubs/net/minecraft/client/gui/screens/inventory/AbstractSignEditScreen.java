// Stand-in for the game's sign editing screen (game not available here): keeps the sign's lines; Done sends them.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractSignEditScreen extends Screen {
    private final String[] messages;

    protected AbstractSignEditScreen(Component title, String[] messages) {
        super(title);
        this.messages = messages;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
        for (int i = 0; i < messages.length; i++) graphics.centeredText(font, messages[i], width / 2, 70 + i * 10, 0xFF000000);
    }

    private void onDone() {
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
