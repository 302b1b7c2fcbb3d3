/*
 * Rewrites the doubled-click argument of container screens' mouseClicked before the method body
 * reads it.
 */
package dev.altevo.skyme.mixin.misc.hannimisc;

import dev.altevo.skyme.features.misc.hannimisc.HanniMisc;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Fix double clicks: quick repeated clicks in SkyBlock menus count as single clicks, so the second
 * click is not turned into a "collect all" double click.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class HanniDoubleClickMixin {
    @ModifyVariable(method = "mouseClicked", at = @At("HEAD"), argsOnly = true)
    private boolean skyme$singleClicks(boolean doubled) {
        // A doubled click stays doubled unless fixDoubleClicks is on and SkyBlock features are
        // active. In that case it becomes a single click. A single click is never turned into a
        // doubled one.
        return doubled && !(HanniMisc.config().fixDoubleClicks && SkyblockState.skyblockFeaturesActive());
    }
}
