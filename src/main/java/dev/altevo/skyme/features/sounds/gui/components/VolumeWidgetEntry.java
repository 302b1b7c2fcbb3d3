/*
 * One row of a sound list, bound to a single VolumeData. Its slider, mute and reset controls
 * change that object directly and call data.changed() after each change. The widgets are created
 * once and repositioned on every frame, right-aligned beside the sound's caption and optional
 * note.
 */
package dev.altevo.skyme.features.sounds.gui.components;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.VolumeData;
import dev.altevo.skyme.features.sounds.gui.buttons.AudioButtonWidget;
import dev.altevo.skyme.features.sounds.gui.buttons.ToggleButtonWidget;
import dev.altevo.skyme.features.sounds.gui.buttons.TriggerButtonWidget;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** One sound's row: its name (and note), a volume slider 0-200%, play, mute and reset. */
public class VolumeWidgetEntry extends ContainerObjectSelectionList.Entry<VolumeWidgetEntry> {
    private static final int SLIDER_WIDTH = 150;
    private static final int BUTTON = 20;

    private final VolumeData data;
    private final Screen screen;
    private final Options options;
    private final AbstractSliderButton slider;
    private final AudioButtonWidget play;
    private final ToggleButtonWidget mute;
    private final TriggerButtonWidget reset;
    private final List<AbstractWidget> widgets;
    private @Nullable Component note;

    public VolumeWidgetEntry(VolumeData data, Screen screen, Options options) {
        this.data = data;
        this.screen = screen;
        this.options = options;
        // The slider's 0..1 value is the volume divided by 2, covering 0 to 200%, so a volume of
        // 1.0 starts it at 0.5.
        this.slider = new AbstractSliderButton(0, 0, SLIDER_WIDTH, BUTTON, Component.empty(), data.getVolume() / 2.0) {
            {
                // The constructor received an empty message, so the label is set here before the
                // first draw.
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                // Example: value 0.5 shows "100%", and 0.755 rounds 151.0 to "151%".
                setMessage(Component.literal(String.format(Locale.ROOT, "%d%%", Math.round(value * 200))));
            }

            @Override
            protected void applyValue() {
                // The volume is written back as value times 2, so dragging to 0.75 sets 1.5.
                data.setVolume((float) (value * 2.0));
                data.changed();
            }
        };
        this.play = new AudioButtonWidget(0, 0, BUTTON, BUTTON, Minecraft.getInstance().getSoundManager(), data);
        this.mute = new ToggleButtonWidget("mute", 0, 0, BUTTON, BUTTON, button -> {
            data.setMuted(!data.isMuted());
            data.changed();
        }, data.isMuted());
        // The tooltip is chosen from the mute state at construction.
        this.mute.setTooltip(Tooltip.create(data.isMuted() ? Translations.UNMUTE_BUTTON_TOOLTIP : Translations.MUTE_BUTTON_TOOLTIP));
        this.reset = new TriggerButtonWidget("reset", 0, 0, BUTTON, BUTTON, button -> {
            // Reset restores volume and mute but leaves frequency alone.
            data.setVolume(VolumeData.DEFAULT_VOLUME);
            data.setMuted(false);
            data.changed();
        });
        this.reset.setTooltip(Tooltip.create(Translations.RESET_BUTTON_TOOLTIP));
        // This fixed order is used for input, narration and drawing.
        this.widgets = List.of(slider, play, mute, reset);
    }

    public VolumeData getData() {
        return data;
    }

    /** A short note shown under the name (e.g. when a recent sound was heard). */
    public void setNote(@Nullable Component note) {
        this.note = note;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return widgets;
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
        return widgets;
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
        var font = Minecraft.getInstance().font;
        int x = getContentX();
        int y = getContentY();
        int right = getContentRight();
        // Muted takes precedence over modified, which takes precedence over the plain colour.
        int color = data.isMuted() ? 0xFF808080 : data.isModified() ? 0xFFFFFF55 : 0xFFFFFFFF;
        // Without a note the caption sits 6 px down in the 20-px row; with a note the caption
        // moves to 1 and the note is drawn at 11.
        graphics.text(font, data.caption(), x, y + (note == null ? 6 : 1), color, false);
        if (note != null) {
            graphics.text(font, note, x, y + 11, 0xFFA0A0A0, false);
        }
        // Example: with right at 400, widgetX is 400 - 150 - 66 = 184, which puts the slider at
        // 184, play at 336, mute at 358 and reset at 380, with 2 px gaps and reset ending at 400.
        int widgetX = right - SLIDER_WIDTH - 3 * (BUTTON + 2);
        // Positions are set every frame because the row's content coordinates change as the list
        // scrolls.
        slider.setPosition(widgetX, y);
        play.setPosition(widgetX + SLIDER_WIDTH + 2, y);
        mute.setPosition(widgetX + SLIDER_WIDTH + BUTTON + 4, y);
        reset.setPosition(widgetX + SLIDER_WIDTH + 2 * (BUTTON + 2), y);
        for (AbstractWidget widget : widgets) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
