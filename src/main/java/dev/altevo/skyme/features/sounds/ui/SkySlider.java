/*
 * A volume slider tied to one VolumeData, where slider positions 0..1 map to volumes 0..2, i.e. up
 * to 200%. Dragging goes through applyValue, which writes the rounded volume back and signals a
 * change. refresh pulls the data back into the slider after an outside change. The percentage
 * label is drawn to the right of the widget's own width, so layouts must reserve valueWidth()
 * beside it.
 */
package dev.altevo.skyme.features.sounds.ui;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.VolumeData;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

final class SkySlider extends AbstractSliderButton {

    private static final float MAX_VOLUME = 2f;

    private final VolumeData data;

    SkySlider(int width, int height, VolumeData data) {
        // Initial position is volume / 2 clamped, e.g. volume 1.5 gives 0.75, and anything above 2
        // pins to the right end.
        super(0, 0, width, height, Component.empty(), Math.clamp(data.getVolume() / MAX_VOLUME, 0.0, 1.0));
        this.data = data;
        // The message starts empty, so it is filled here once the data field is set.
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        // e.g. volume 1.25 gives 125.
        int percent = Math.round(data.getVolume() * 100);
        // Muted takes precedence over the level, and a level of zero shows the standard "off" text
        // instead of "0%".
        setMessage(data.isMuted() ? Translations.translatableOf("muted")
                : percent == 0 ? Component.translatable("options.off") : Component.literal(percent + "%"));
    }

    @Override
    protected void applyValue() {
        // Rounds to two decimals, e.g. position 0.6234 gives 1.2468, then 124.68, then 125, then
        // volume 1.25.
        float volume = Math.round(this.value * MAX_VOLUME * 100) / 100f;
        data.setVolume(volume);
        data.changed();
    }

    /**
     * Does not go through applyValue, so re-syncing from the data sends no change notification.
     */
    void refresh() {
        this.value = Math.clamp(data.getVolume() / MAX_VOLUME, 0.0, 1.0);
        updateMessage();
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int trackTop = y + height / 2 - 3;
        SkyMeUi.inset(graphics, x, trackTop, width, 6, SkyMeUi.SLOT);

        // The fill spans the inner width-2 pixels of the track in proportion to the position.
        int fillRight = x + 1 + (int) Math.round(this.value * (width - 2));
        int fillColor = data.isMuted() ? SkyMeUi.pick(0xFF9A9DA4, 0xFF4A515C)
                : this.value > 0.5 ? SkyMeUi.ACCENT_WARM : SkyMeUi.ACCENT;
        if (fillRight > x + 1) {
            graphics.fill(x + 1, trackTop + 1, fillRight, trackTop + 5, fillColor);
        }

        // The notch marks the midpoint, which is 100% volume.
        int notchX = x + width / 2;
        graphics.fill(notchX, trackTop - 2, notchX + 1, trackTop + 8, SkyMeUi.PANEL_BORDER);

        int thumbWidth = 6;
        // The thumb travels width-6 pixels so it stays inside the widget, e.g. position 1 puts it
        // at x+width-6.
        int thumbX = x + (int) Math.round(this.value * (width - thumbWidth));
        SkyMeUi.control(graphics, thumbX, y + 1, thumbWidth, height - 2, isHoveredOrFocused(), this.active);

        Font font = Minecraft.getInstance().font;
        Component message = getMessage();
        int labelX = x + width + 4;
        int labelY = y + (height - 8) / 2;
        int labelColor = data.isMuted() ? SkyMeUi.BAD : SkyMeUi.TEXT;
        graphics.text(font, message, labelX, labelY, labelColor, false);
        handleCursor(graphics);
    }

    static int valueWidth() {
        // The widest expected label, "200%", plus 6 px.
        return Minecraft.getInstance().font.width("200%") + 6;
    }
}
