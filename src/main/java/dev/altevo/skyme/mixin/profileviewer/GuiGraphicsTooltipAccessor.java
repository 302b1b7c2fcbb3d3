/*
 * Gives get and set access to the graphics extractor's private deferred tooltip callback, which is
 * null when none is queued.
 */
package dev.altevo.skyme.mixin.profileviewer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsTooltipAccessor {
    @Accessor("deferredTooltip")
    @Nullable Runnable skyme$getDeferredTooltip();

    @Accessor("deferredTooltip")
    void skyme$setDeferredTooltip(@Nullable Runnable deferredTooltip);
}
