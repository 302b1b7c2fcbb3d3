// Stand-in for YACL's PopupControllerScreen (library not available here): the screen a control popup runs in, over the settings screen behind it; it also implements the mod's accessors, as the applied mixin would.
package dev.isxander.yacl3.gui.controllers;

import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PopupControllerScreen extends Screen implements dev.altevo.skyme.mixin.ui.SettingsPopupScreenAccessor {
    private final YACLScreen backgroundYaclScreen;
    private final ControllerPopupWidget<?> controllerPopup;

    public PopupControllerScreen(YACLScreen backgroundYaclScreen, ControllerPopupWidget<?> controllerPopup) {
        super(Component.literal("Controller Popup"));
        this.backgroundYaclScreen = backgroundYaclScreen;
        this.controllerPopup = controllerPopup;
    }

    @Override
    protected void init() {
        addRenderableWidget(controllerPopup);
    }

    @Override
    public void onClose() {
        controllerPopup.close();
        Minecraft.getInstance().gui.setScreen(backgroundYaclScreen);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public YACLScreen skyme$background() {
        return backgroundYaclScreen;
    }
}
