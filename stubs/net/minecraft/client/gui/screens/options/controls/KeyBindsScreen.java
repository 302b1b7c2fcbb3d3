// Stand-in for the game's key binds screen (game not available here): lists the key mappings; a picked mapping takes the next key pressed.
package net.minecraft.client.gui.screens.options.controls;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class KeyBindsScreen extends OptionsSubScreen {
    public @Nullable KeyMapping selectedKey;
    private KeyBindsList keyBindsList;
    private Button resetButton;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("controls.keybinds.title"));
    }

    @Override
    protected void addContents() {
        keyBindsList = layout.addToContents(new KeyBindsList(this, minecraft));
    }

    @Override
    protected void addFooter() {
        // Always enabled in this stub; the game greys it out while every key is at its default.
        resetButton = Button.builder(Component.translatable("controls.resetAll"), button -> {
            for (KeyMapping key : options.keyMappings) key.setKey(key.getDefaultKey());
            keyBindsList.resetMappingAndUpdateButtons();
        }).build();
        layout.addToFooter(resetButton);
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).build());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (selectedKey != null) {
            selectedKey.setKey(InputConstants.Type.MOUSE.getOrCreate(event.button()));
            selectedKey = null;
            keyBindsList.resetMappingAndUpdateButtons();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (selectedKey != null) {
            selectedKey.setKey(event.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(event));
            selectedKey = null;
            keyBindsList.resetMappingAndUpdateButtons();
            return true;
        }
        return super.keyPressed(event);
    }
}
