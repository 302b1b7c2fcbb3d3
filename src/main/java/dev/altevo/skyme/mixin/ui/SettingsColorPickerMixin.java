/*
 * Adds a strip of quick colours to yacl's colour picker popup on SkyMe settings screens. After
 * yacl's setDimension lays the picker out, the strip is built if needed and measured, and every
 * picker part is shifted vertically to a spot where picker plus strip fit. The strip then draws
 * after yacl's render and takes clicks before yacl's mouseClicked. It reads and writes the
 * option's pending colour through a Target built over the shadowed controller. skyme$openedWith
 * holds the colour from when the popup opened, so skyme$rememberPick, called on close, records
 * only a changed colour.
 */
package dev.altevo.skyme.mixin.ui;

import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.api.utils.MutableDimension;
import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.gui.controllers.ColorController;
import dev.isxander.yacl3.gui.controllers.ColorPickerWidget;
import dev.isxander.yacl3.gui.controllers.ControllerPopupWidget;
import dev.isxander.yacl3.gui.controllers.ControllerWidget;
import dev.altevo.skyme.ui.ColorPickerQuick;
import dev.altevo.skyme.ui.ColorPickerQuickAccess;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the quick colour strip below yacl's colour picker on SkyMe settings
 * screens and repositions the picker so the strip fits.
 */
@Mixin(value = ColorPickerWidget.class, remap = false)
public abstract class SettingsColorPickerMixin extends ControllerPopupWidget<ColorController>
        implements ColorPickerQuickAccess {
    @Shadow
    protected MutableDimension<Integer> colorPickerDim;

    @Shadow
    protected MutableDimension<Integer> previewColorDim;

    @Shadow
    protected MutableDimension<Integer> saturationLightDim;

    @Shadow
    protected MutableDimension<Integer> hueGradientDim;

    @Shadow
    protected MutableDimension<Integer> alphaGradientDim;

    @Shadow
    @Final
    private ColorController controller;

    @Shadow
    private boolean charTyped;

    @Shadow
    private boolean hueSliderDown;

    @Shadow
    private boolean satLightGradientDown;

    @Shadow
    private boolean alphaSliderDown;

    @Unique
    private @Nullable ColorPickerQuick skyme$quick;

    /**
     * ARGB of the pending colour when the popup opened or at the last remembered pick;
     * skyme$rememberPick compares against it.
     */
    @Unique
    private int skyme$openedWith;

    protected SettingsColorPickerMixin(ColorController widget, YACLScreen screen, Dimension<Integer> dim,
            ControllerWidget<?> buttonWidget) {
        // The raw cast lets the wildcard-typed button widget match the super constructor's
        // parameter type.
        super(widget, screen, dim, (ControllerWidget) buttonWidget);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void skyme$opened(CallbackInfo ci) {
        // Runs at the constructor's TAIL, so the controller field is already assigned when it is
        // read.
        skyme$openedWith = ((Color) controller.option().pendingValue()).getRGB();
    }

    /**
     * Grows the picker by the strip's height and places it above the control if
     * it fits below the tab area, otherwise below the control if it fits on
     * screen, otherwise against the side with more room. All picker dimensions
     * are shifted by the same amount.
     */
    @Inject(method = "setDimension", at = @At("TAIL"))
    private void skyme$addStrip(Dimension<Integer> dim, CallbackInfo ci) {
        // Elsewhere skyme$quick stays null, which also turns off strip drawing, click handling and
        // remembering.
        if (!SkyMeSettingsSkin.isSkyMeSettings(screen)) {
            return;
        }
        // setDimension can run repeatedly; the strip is built on the first call and only re-laid
        // out after that.
        if (skyme$quick == null) {
            skyme$quick = new ColorPickerQuick(skyme$target());
        }
        int pickerH = colorPickerDim.height();
        // This first layout at the origin only measures the strip's height for the picker width;
        // body is picker height, a 4-pixel gap and that height, e.g. 80 + 4 + 20 = 104.
        int body = pickerH + 4 + skyme$quick.layout(0, 0, colorPickerDim.width());
        int tabTop = screen.tabArea.top();
        int screenH = screen.height - 6;
        // above leaves a 7-pixel gap over the control, below a 7-pixel gap under it, and screenH
        // keeps 6 pixels clear at the bottom.
        int above = dim.y() - 7 - body;
        int below = dim.yLimit() + 7;
        int top;
        // Example: control at y=60 with yLimit=80, tabTop=30, body=104 and screen height 240 gives
        // above=-51, so that case fails; below=87 and 87+104=191 <= 234, so the picker goes below.
        if (above >= tabTop) {
            top = above;
        } else if (below + body <= screenH) {
            top = below;
        } else if (dim.y() - tabTop > screenH - dim.yLimit()) {
            top = tabTop;  // more room above the control
        } else {
            // Clamped so the popup never starts above the tab area, even if its bottom then passes
            // screenH.
            top = Math.max(tabTop, screenH - body);
        }
        // Every part moves by the same difference from the old top, so they keep their offsets
        // from each other.
        int shift = top - colorPickerDim.y();
        colorPickerDim.move(0, shift);
        previewColorDim.move(0, shift);
        saturationLightDim.move(0, shift);
        hueGradientDim.move(0, shift);
        if (alphaGradientDim != null) {
            alphaGradientDim.move(0, shift);
        }
        // The height is widened after moving so the popup box covers picker, gap and strip; the
        // strip is then placed 4 pixels under the picker.
        colorPickerDim.setHeight(body);
        skyme$quick.layout(colorPickerDim.x(), top + pickerH + 4, colorPickerDim.width());
    }

    @Unique
    private ColorPickerQuick.Target skyme$target() {
        // Each method goes to the option itself, so the strip always sees the current pending
        // value.
        return new ColorPickerQuick.Target() {
            @Override
            public int argb() {
                return ((Color) controller.option().pendingValue()).getRGB();
            }

            @Override
            public void set(int argb) {
                controller.option().requestSet(new Color(argb, true));
                charTyped = true;
            }

            @Override
            public int defaultArgb() {
                // Taken from the binding rather than the pending value, so the default stays fixed
                // while the user edits.
                return ((Color) controller.option().binding().defaultValue()).getRGB();
            }

            @Override
            public void reset() {
                controller.option().requestSetDefault();
                charTyped = true;
            }

            @Override
            public boolean alpha() {
                return controller.allowAlpha();
            }
        };
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void skyme$drawStrip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta, CallbackInfo ci) {
        if (skyme$quick != null) {
            skyme$quick.render(graphics, mouseX, mouseY);
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$clickStrip(MouseButtonEvent click, boolean doubled, CallbackInfoReturnable<Boolean> ci) {
        // Clicks outside the strip return here and reach yacl's handler unchanged.
        if (skyme$quick == null || !skyme$quick.contains(click.x(), click.y())) {
            return;
        }
        // A left click acts on the strip; any click inside it is consumed.
        if (click.button() == 0 && skyme$quick.click(click.x(), click.y())) {
            playDownSound();
        }
        hueSliderDown = true;
        satLightGradientDown = true;
        alphaSliderDown = true;
        // Setting a return value on this HEAD callback cancels yacl's mouseClicked, so the click
        // never reaches the picker beneath.
        ci.setReturnValue(true);
    }

    @Override
    public @Nullable ColorPickerQuick skyme$quick() {
        return skyme$quick;
    }

    /**
     * Remembers the current colour if it changed since the picker opened (or
     * since the last remembered pick), forcing full alpha when the option has
     * no alpha.
     */
    @Override
    public void skyme$rememberPick() {
        if (skyme$quick == null) {
            return;
        }
        int argb = ((Color) controller.option().pendingValue()).getRGB();
        // Example: opened and closed at the same colour, nothing is stored; when the option has no
        // alpha, 0x003366CC is stored as 0xFF3366CC.
        if (argb != skyme$openedWith) {
            ColorPickerQuick.remember(controller.allowAlpha() ? argb : argb | 0xFF000000);
        }
        // Moving the baseline means closing again without further edits records nothing.
        skyme$openedWith = argb;
    }
}
