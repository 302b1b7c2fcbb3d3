/*
 * Intercepts Gui.setScreen before it runs. When the skipReconfigScreen option is on, it replaces
 * any ServerReconfigScreen with the screen Annoyances.blankReconfigScreen builds from the
 * original's connection.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import dev.altevo.skyme.features.misc.hudqol.Annoyances;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Gui.class)
public abstract class HudQolGuiMixin {
    /** Swap the reconfiguration screen for a blank one. */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen skyme$hudQolSkipReconfigScreen(Screen screen) {
        // The connection is read through HudQolServerReconfigScreenAccessor, which the mixin
        // system applies to ServerReconfigScreen, so this cast succeeds. Any other screen, or the
        // option being off, returns the argument untouched.
        if (screen instanceof ServerReconfigScreen && Annoyances.config().skipReconfigScreen)
            return Annoyances.blankReconfigScreen(((HudQolServerReconfigScreenAccessor) screen).skyme$getConnection());
        return screen;
    }
}
