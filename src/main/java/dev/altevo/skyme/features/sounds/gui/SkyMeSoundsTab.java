/*
 * Lists every built-in SkyMe sound that passes the search, wrapping each in a new SkyMeSoundData
 * and showing it as a volume row in SkyMeSound declaration order. The constructor adds one square
 * header trigger, which opens a confirmation through SoundScreens instead of resetting anything
 * directly.
 */
package dev.altevo.skyme.features.sounds.gui;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.gui.buttons.TriggerButtonWidget;
import dev.altevo.skyme.features.sounds.gui.components.VolumeWidgetEntry;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * SkyMe preset tab: one row per sound in the built-in SkyMe set that matches the search
 * (see {@link SearchableSoundTab}). The header carries the confirmed "reset all SkyMe sounds" trigger.
 */
public class SkyMeSoundsTab extends SearchableSoundTab {
    public SkyMeSoundsTab(Screen gui, Options options, Runnable onSelected) {
        super(gui, options, onSelected);

        // The position is left at 0,0 because doLayout places header buttons; the trigger is
        // BUTTON_SIZE square.
        final TriggerButtonWidget resetAll = new TriggerButtonWidget(
                "reset", 0, 0, BUTTON_SIZE, BUTTON_SIZE, button -> SoundScreens.confirmResetSkyMe(gui));
        resetAll.setTooltip(Tooltip.create(Translations.translatableOf("skyme.resetAll.tooltip")));
        addButton(resetAll);
    }

    @Override
    public Component getTabTitle() {
        return Translations.translatableOf("tab.skyme");
    }

    @Override
    protected List<VolumeWidgetEntry> rows(String filter) {
        final List<VolumeWidgetEntry> rows = new ArrayList<>();
        for (SkyMeSound sound : SkyMeSound.values()) {
            final SkyMeSoundData data = new SkyMeSoundData(sound);
            // This is the same id-oriented check RecentSoundsTab applies, without its subtitle
            // fallback.
            if (data.inFilter(filter, false)) {
                rows.add(new VolumeWidgetEntry(data, this.screen, this.options));
            }
        }
        return rows;
    }
}
