/*
 * Reads the tab list's static player comparator so other code can sort player entries like the tab
 * overlay.
 */
package dev.altevo.skyme.mixin.dungeons;

import java.util.Comparator;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerTabOverlay.class)
public interface PlayerTabOverlayAccessor {
    @Accessor("PLAYER_COMPARATOR")
    static Comparator<PlayerInfo> skyme$getOrdering() {
        // Mixin replaces this body; the throw only runs if unapplied.
        throw new UnsupportedOperationException();
    }
}
