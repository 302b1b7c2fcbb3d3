/*
 * Exposes the tab overlay's private header, footer and player list method, so other code can read
 * the same data vanilla renders from.
 */
package dev.altevo.skyme.mixin.misc.tablist;

import java.util.List;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerTabOverlay.class)
public interface CompactTabListOverlayAccessor {
    /**
     * Header and footer are both marked nullable, so callers must handle their absence.
     */
    @Accessor("header")
    @Nullable
    Component skyme$getHeader();

    @Accessor("footer")
    @Nullable
    Component skyme$getFooter();

    @Invoker("getPlayerInfos")
    List<PlayerInfo> skyme$getPlayerInfos();
}
