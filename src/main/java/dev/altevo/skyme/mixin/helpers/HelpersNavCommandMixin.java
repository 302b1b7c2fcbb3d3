/*
 * Rewrites the command text at the start of sendCommand through Shortcuts.modifyCommand, so the
 * rest of the method sends the expanded command.
 */
package dev.altevo.skyme.mixin.helpers;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.helpers.navigation.Shortcuts;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Command Shortcuts: intercepts locally-sent commands and expands aliases.
 * On failure the original command is sent unchanged.
 */
@Mixin(value = ClientPacketListener.class, priority = 700)
public abstract class HelpersNavCommandMixin {
    /**
     * With argsOnly at HEAD, the returned string replaces the parameter before vanilla reads it.
     * Priority 700 is below Mixin's default of 1000.
     */
    @ModifyVariable(method = "sendCommand", at = @At("HEAD"), argsOnly = true)
    private String skyme$navApplyShortcuts(String command) {
        try {
            return Shortcuts.modifyCommand(command);
        } catch (Exception e) {
            // Logs the command that failed alongside the exception.
            SkyMe.LOGGER.error("[SkyMe] Command shortcut failed for {}", command, e);
            return command;
        }
    }
}
