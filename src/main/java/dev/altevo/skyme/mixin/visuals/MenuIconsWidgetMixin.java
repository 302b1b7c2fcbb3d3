package dev.altevo.skyme.mixin.visuals;

import dev.altevo.skyme.features.visuals.MenuIcons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Looks up a widget's message in the {@link MenuIcons} table and draws its icon in front of the
 * text, centring icon and text together. The text-drawing call is cancelled only when an icon is
 * actually drawn, so widgets without a matching message are left untouched.
 */
@Mixin(AbstractWidget.class)
public abstract class MenuIconsWidgetMixin {

    @Shadow
    protected float alpha;

    /** The graphics context of the most recent widget render. */
    @Unique
    private static @Nullable GuiGraphicsExtractor skyme$graphics;

    @Shadow public abstract int getX();
    @Shadow public abstract int getY();
    @Shadow public abstract int getWidth();
    @Shadow public abstract int getHeight();

    /**
     * Grabs the render's {@link GuiGraphicsExtractor} at the start of the widget draw. The
     * scrolling-text helper only receives the {@code ActiveTextCollector}, so the graphics context
     * is remembered here.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void skyme$rememberGraphics(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                        float a, CallbackInfo ci) {
        // Static, so one slot is shared by all widgets and overwritten on each render. It keeps
        // its value after the render ends.
        skyme$graphics = graphics;
    }

    @Inject(method = "extractScrollingStringOverContents", at = @At("HEAD"), cancellable = true)
    private void skyme$menuIcon(ActiveTextCollector output, Component text, int border,
                                CallbackInfo ci) {
        GuiGraphicsExtractor graphics = skyme$graphics;
        // Without a remembered context there is nothing to draw on. Widgets narrower than 48 or
        // shorter than 16 keep vanilla text.
        if (graphics == null || getWidth() < 48 || getHeight() < 16) return;
        int iconSize = 16;
        // Returning before the cancel lets vanilla draw any message with no entry in the table.
        if (MenuIcons.keyFor(text) == null) return;

        int left = getX() + border;
        int right = getX() + getWidth() - border;
        // Shrink the text to leave room for the icon and centre the pair on what
        // is left, so an over-long text overflows evenly on both sides instead
        // of shoving the icon off the left edge.
        Minecraft minecraft = Minecraft.getInstance();
        // ICON_SPACE is the 16-pixel icon plus the 2-pixel gap. For example, width 200 and border 2
        // leave 196 pixels, so the text is capped at 178.
        int textWidth = Math.min(minecraft.font.width(text), right - left - MenuIcons.ICON_SPACE);
        // Centres icon and text as one block. For example, 60-pixel text on that widget gives
        // startX = x + 100 - 39 = x + 61.
        int startX = (left + right) / 2 - (textWidth + MenuIcons.ICON_SPACE) / 2;

        MenuIcons.draw(graphics, text, startX, getY(), getHeight());

        int textLeft = startX + iconSize + 2;
        int textRight = Math.max(textLeft + textWidth, Math.min(right, textLeft + textWidth));
        output.acceptScrollingWithDefaultCenter(text, textLeft, textRight, getY(), getY() + getHeight());
        // Cancelling stops vanilla from drawing the same text a second time without the icon.
        ci.cancel();
    }
}
