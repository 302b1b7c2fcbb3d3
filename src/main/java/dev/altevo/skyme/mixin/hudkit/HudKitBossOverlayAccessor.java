/*
 * Gives feature code read access to the vanilla boss overlay's bar map and a way to call its
 * private single-bar drawing method.
 */
package dev.altevo.skyme.mixin.hudkit;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The boss bars the vanilla overlay currently shows, by id, and its drawing of one bar. */
@Mixin(BossHealthOverlay.class)
public interface HudKitBossOverlayAccessor {
    /**
     * The accessor returns the overlay's own map rather than a copy, so it reflects bars as they
     * are added and removed.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> skyme$events();

    /**
     * x and y place the bar, so a caller can draw a vanilla-style bar outside the overlay's own
     * layout.
     */
    @Invoker("extractBar")
    void skyme$extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event);
}
