/*
 * Registers with Mod Menu so that opening this mod's configuration from its list shows the SkyMe
 * home screen.
 */
package dev.altevo.skyme.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.altevo.skyme.ui.home.SkyMeHomeScreen;

public class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SkyMeHomeScreen::create;
    }
}
