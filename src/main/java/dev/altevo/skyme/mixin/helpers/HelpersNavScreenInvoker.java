/*
 * Lets code outside Screen call the protected addWidget method; the container screen mixin uses it
 * to register quick navigation buttons.
 */
package dev.altevo.skyme.mixin.helpers;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface HelpersNavScreenInvoker {
    @Invoker("addWidget")
    <T extends GuiEventListener> T skyme$navAddWidget(T widget);
}
