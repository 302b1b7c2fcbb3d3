/*
 * Exposes ServerReconfigScreen's private connection field, which HudQolGuiMixin reads to build the
 * blank replacement screen on the same connection.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerReconfigScreen.class)
public interface HudQolServerReconfigScreenAccessor {
    @Accessor("connection")
    Connection skyme$getConnection();
}
