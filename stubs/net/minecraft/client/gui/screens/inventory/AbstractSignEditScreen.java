// Stand-in for the game's sign editing screen (game not available here): keeps the sign's four lines; Done (or Enter) sends them to the server and closes.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public abstract class AbstractSignEditScreen extends Screen {
    protected final SignBlockEntity sign;
    private final boolean isFrontText;
    private final String[] messages;

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        this(sign, isFrontText, filtered, Component.translatable("sign.edit"));
    }

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered, Component title) {
        super(title);
        this.sign = sign;
        this.isFrontText = isFrontText;
        this.messages = new String[4];
        // No typed character changes these lines here, so Done sends the sign's text as loaded;
        // the game edits them as you type.
        for (int i = 0; i < 4; i++) messages[i] = sign.getText(isFrontText).getMessage(i, filtered).getString();
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onDone()).bounds(width / 2 - 100, height / 4 + 144, 200, 20).build());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter finishes here; in the game Enter moves to the next line and only Done or Escape
        // finishes.
        if (event.isConfirmation()) {
            onDone();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
        for (int i = 0; i < messages.length; i++) graphics.centeredText(font, messages[i], width / 2, 70 + i * 10, 0xFF000000);
    }

    /** Sends the lines to the server and closes the screen. */
    private void onDone() {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null) {
            connection.send(new ServerboundSignUpdatePacket(sign.getBlockPos(), isFrontText, messages[0], messages[1], messages[2], messages[3]));
        }
        minecraft.gui.setScreen(null);
    }

    @Override
    public void onClose() {
        onDone();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
