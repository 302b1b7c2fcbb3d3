// Stand-in for Mod Menu's config screen factory (library not available here): builds a mod's settings screen over its parent.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
