/*
 * Lets a hovered tooltip be moved by scroll offsets. Inside the tooltip method, a first hook runs
 * just before the positioner computes the tooltip's place and refreshes scroll state with the
 * current component list. A second hook runs right after the pose matrix is pushed and shifts the
 * tooltip, either by translating that matrix or by editing the computed x and y locals. Both hooks
 * do nothing while scrolling is inactive.
 */
package dev.altevo.skyme.mixin.items;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import dev.altevo.skyme.features.items.tooltipscroll.TooltipScroll;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1001 is one above Mixin's default of 1000, which changes the order in which these
 * injections are applied relative to default-priority mixins on the same class.
 */
@Mixin(value = GuiGraphicsExtractor.class, priority = 1001)
public abstract class TooltipScrollGuiGraphicsMixin {

    /**
     * Translating this stack right after pushMatrix moves everything the tooltip draws under that
     * pushed matrix.
     */
    @Shadow
    @Final
    private Matrix3x2fStack pose;

    @Inject(
            method = "tooltip",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner;positionTooltip(IIIIII)Lorg/joml/Vector2ic;"
            )
    )
    private void skyme$tooltipScroll$applyTracker(
            Font font,
            List<ClientTooltipComponent> list,
            int x,
            int y,
            ClientTooltipPositioner clientTooltipPositioner,
            @Nullable Identifier itemTooltipAdditions,
            CallbackInfo ci
    ) {
        if (!TooltipScroll.isActive()) return;
        // Runs once per tooltip render, before positioning, in the fixed order unlock, update,
        // then setItem with this frame's components.
        TooltipScroll.unlock();
        TooltipScroll.update();
        TooltipScroll.setItem(list);
    }

    @Inject(
            method = "tooltip",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Matrix3x2fStack;pushMatrix()Lorg/joml/Matrix3x2fStack;",
                    shift = At.Shift.AFTER
            )
    )
    private void skyme$tooltipScroll$editXY(
            Font font,
            List<ClientTooltipComponent> list,
            int x,
            int y,
            ClientTooltipPositioner clientTooltipPositioner,
            @Nullable Identifier itemTooltipAdditions,
            CallbackInfo ci,
            @Local(ordinal = 6) LocalIntRef tooltipX,
            @Local(ordinal = 7) LocalIntRef tooltipY
    ) {
        if (!TooltipScroll.isActive()) return;
        // alignToTop receives the y value before any scroll offset is added, in both branches
        // below.
        TooltipScroll.alignToTop(tooltipY.get());
        // In matrix mode the locals stay untouched and the whole pushed pose moves. Otherwise, the
        // offsets are added to the locals; for example, an x of 100 with an x offset of -20
        // becomes 80.
        if (TooltipScroll.matrixMode()) {
            pose.translate(TooltipScroll.getXOffset(), TooltipScroll.getYOffset());
        } else {
            tooltipX.set(tooltipX.get() + TooltipScroll.getXOffset());
            tooltipY.set(tooltipY.get() + TooltipScroll.getYOffset());
        }
    }
}
