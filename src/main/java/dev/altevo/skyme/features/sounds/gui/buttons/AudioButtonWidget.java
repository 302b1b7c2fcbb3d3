/*
 * A trigger-style button that, on release over it, toggles playback of one VolumeData's sound
 * through the given SoundManager and shows the play tooltip.
 */
package dev.altevo.skyme.features.sounds.gui.buttons;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.VolumeData;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;

public class AudioButtonWidget extends TriggerButtonWidget {

    public AudioButtonWidget(int x, int y, int width, int height, SoundManager soundManager, VolumeData soundData) {
        super("audio", x, y, width, height, (button -> soundData.toggleSound(soundManager)));
        this.setTooltip(Tooltip.create(Translations.PLAY_BUTTON_TOOLTIP));
    }

    /**
     * Left empty so the standard click sound is not played on top of the sound this button
     * toggles.
     */
    @Override
    public void playDownSound(SoundManager handler) { }
}
