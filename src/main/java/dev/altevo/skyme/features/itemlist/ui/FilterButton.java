/*
 * A 16 by 16 button that shows and changes an item list category filter but never stores it. It
 * reads the active value from the supplied getter on each frame and input, and hands each new
 * value to the supplied consumer, so whoever owns the state decides what is shown next. Rendering
 * draws a funnel from stacked fills tinted by the active value and, on hover, a tooltip that walks
 * the cycle. Left click, shift left click, right click and the scroll wheel pick the new value
 * through next(), previous() or an ALL/CUSTOM toggle.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.ItemListCategoryFilter;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public class FilterButton extends AbstractWidget {

    private static final int SOFT_YELLOW = 0xFFFFFF55;
    private static final int GREEN = 0xFF00FF00;

    /**
     * Queried again on every frame and input, so the button always shows the owner's latest value
     * instead of a cached one.
     */
    private final Supplier<ItemListCategoryFilter> current;
    /**
     * Receives each chosen value; since nothing is kept here, what appears next depends only on
     * what current returns afterwards.
     */
    private final Consumer<ItemListCategoryFilter> onChange;

    public FilterButton(
            Supplier<ItemListCategoryFilter> current,
            Consumer<ItemListCategoryFilter> onChange
    ) {
        // The fixed 16 by 16 size holds the funnel drawn below, which spans 12 by 10 pixels from
        // an offset of 2, 3.
        super(0, 0, 16, 16, Component.translatable("skyme.itemList.filter"));
        this.current = current;
        this.onChange = onChange;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ItemListCategoryFilter filter = current.get();

        // The funnel icon is tinted by state: white for ALL, soft yellow for CUSTOM, green otherwise.
        int cup = filter == ItemListCategoryFilter.ALL ? 0xFFFFFFFF
                : filter == ItemListCategoryFilter.CUSTOM ? SOFT_YELLOW : GREEN;
        if (isHovered()) {
            cup = brighten(cup);
        }
        // Each fill row is one pixel narrower per side than the one above, from 12 wide down to 4,
        // and the last fill forms a 2 pixel stem from cy+6 to cy+10.
        int cx = getX() + 2;
        int cy = getY() + 3;
        g.fill(cx, cy, cx + 12, cy + 2, cup);
        g.fill(cx + 1, cy + 2, cx + 11, cy + 3, cup);
        g.fill(cx + 2, cy + 3, cx + 10, cy + 4, cup);
        g.fill(cx + 3, cy + 4, cx + 9, cy + 5, cup);
        g.fill(cx + 4, cy + 5, cx + 8, cy + 6, cup);
        g.fill(cx + 5, cy + 6, cx + 7, cy + 10, cup);

        // The button owns its tooltip: the active category green on top, the cycle order under it.
        if (isHovered()) {
            List<Component> tip = new ArrayList<>();
            tip.add(filter.displayName().copy().withStyle(ChatFormatting.GREEN));
            // Starts after the active value and follows next() until it comes back round, so each
            // other value is listed once in cycle order; this depends on the cycle returning to
            // filter.
            ItemListCategoryFilter step = filter.next();
            while (step != filter) {
                tip.add(step.displayName().copy().withStyle(ChatFormatting.GRAY));
                step = step.next();
            }
            g.setComponentTooltipForNextFrame(Minecraft.getInstance().font, tip, mouseX, mouseY);
        }
    }

    private static int brighten(int argb) {
        // White is swapped for a pale yellow because OR-ing 0x404040 would leave it unchanged;
        // other colours lift each channel to at least 0x40, e.g. GREEN 0xFF00FF00 becomes
        // 0xFF40FF40.
        return argb == 0xFFFFFFFF ? 0xFFFFFFA0 : argb | 0xFF404040;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Accepting button 1 as well as 0 is what lets onClick receive right clicks; any other
        // button is ignored.
        return buttonInfo.button() == 0 || buttonInfo.button() == 1;
    }

    /// Left click steps forward (shift back), right click snaps between ALL and CUSTOM.
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        ItemListCategoryFilter filter = current.get();
        // From ALL this goes to CUSTOM; from CUSTOM or any category it goes straight back to ALL.
        if (event.button() == 1) {
            onChange.accept(filter == ItemListCategoryFilter.ALL ? ItemListCategoryFilter.CUSTOM : ItemListCategoryFilter.ALL);
        } else {
            onChange.accept(event.hasShiftDown() ? filter.previous() : filter.next());
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returning false when hidden, off the button or on a purely horizontal scroll lets the
        // event reach other widgets.
        if (!this.visible || !this.isMouseOver(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        ItemListCategoryFilter filter = current.get();
        // A positive scrollY (wheel up) steps backwards, a negative one steps forwards.
        onChange.accept(scrollY > 0 ? filter.previous() : filter.next());
        // The click sound is handed to SkyMeSounds.play as a callback under the ITEM_LIST sound
        // key.
        SkyMeSounds.play(SkyMeSound.ITEM_LIST,
                () -> Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F)));
        return true;
    }

    @Override
    public boolean shouldTakeFocusAfterInteraction() {
        // Returning false keeps the button from holding focus once it has been clicked or
        // scrolled.
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }
}
