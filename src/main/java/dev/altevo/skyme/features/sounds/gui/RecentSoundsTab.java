package dev.altevo.skyme.features.sounds.gui;

import dev.altevo.skyme.features.sounds.RecentSounds;
import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.VolumeData;
import dev.altevo.skyme.features.sounds.config.VolumeConfig;
import dev.altevo.skyme.features.sounds.gui.components.VolumeWidgetEntry;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Recently-played sounds as volume rows. Unlike the browse tabs, the list only rebuilds when the
 * recent-sounds data changes (and once more per second so the relative timestamps roll), and never
 * while the cursor is over the list or it is being dragged.
 */
public class RecentSoundsTab extends SearchableSoundTab {
    /** Version/second the list was last built with; a mismatch in either means it's time to rebuild. */
    private long shownVersion = -1;
    /**
     * Both start at -1, which never equals the current second, so the first unhovered tick always
     * rebuilds.
     */
    private long shownSecond = -1;

    public RecentSoundsTab(Screen gui, Options options, Runnable onSelected) {
        super(gui, options, onSelected);
        addButton(Button.builder(Translations.translatableOf("recent.clear"), button -> {
            RecentSounds.clear();
            // Scroll is reset because the cleared list has no rows left to keep a position in.
            reload(true);
        }).size(50, 20).tooltip(Tooltip.create(Translations.translatableOf("recent.clear.tooltip"))).build());
    }

    @Override
    public Component getTabTitle() {
        return Translations.translatableOf("tab.recent");
    }

    @Override
    protected List<VolumeWidgetEntry> rows(String filter) {
        // Stamped during the build itself, so rebuilds triggered by a search or a layout pass also
        // satisfy the check in tick.
        shownVersion = RecentSounds.version();
        // One timestamp serves both the second stamp and every "ago" label, so all rows in a build
        // agree.
        final long now = System.currentTimeMillis();
        shownSecond = now / 1000;
        final VolumeConfig config = VolumeConfig.getInstance();
        final List<VolumeWidgetEntry> rows = new ArrayList<>();
        for (RecentSounds.Heard heard : RecentSounds.list()) {
            // SkyMe plays get SkyMe data; anything else uses the config entry for its id,
            // creating it if it doesn't exist yet.
            final VolumeData data;
            if (heard.skyMe() != null) {
                data = new SkyMeSoundData(heard.skyMe());
            } else {
                // Showing a sound here adds a config entry for its id if none existed.
                data = config.getVolumes().computeIfAbsent(heard.id(), VolumeData::new);
            }
            // A subtitle match shouldn't be swallowed by the id-oriented filter.
            final boolean bySubtitle = heard.subtitle() != null
                    && heard.subtitle().getString().toLowerCase(Locale.ROOT).contains(filter);
            if (!filter.isEmpty() && !bySubtitle && !data.inFilter(filter, false)) continue;

            final VolumeWidgetEntry entry = new VolumeWidgetEntry(data, this.screen, this.options);
            // Relative time, the play count when heard more than once, and a marker for silenced sounds.
            final MutableComponent note = RecentSounds.ago(heard.lastMillis(), now).copy();
            // A single play gets no suffix; three plays append " ×3".
            if (heard.count() > 1) note.append(Component.literal(" ×" + heard.count()));
            if (heard.silenced()) {
                note.append(Component.literal(" ").append(Translations.translatableOf("muted")).withStyle(ChatFormatting.RED));
            }
            entry.setNote(note);
            rows.add(entry);
        }
        return rows;
    }

    @Override
    public void tick() {
        // Rebuild only when data changed or the clock ticked over (relative timestamp refresh),
        // and never while the cursor rests on the list or it is being dragged.
        final Minecraft minecraft = Minecraft.getInstance();
        final double mouseX = minecraft.mouseHandler.getScaledXPos(minecraft.getWindow());
        final double mouseY = minecraft.mouseHandler.getScaledYPos(minecraft.getWindow());
        // While hovered or dragging, pending changes are not dropped: the version or second still
        // mismatches, so the rebuild happens on the first tick after the cursor leaves.
        if (this.volumeListWidget.isMouseOver(mouseX, mouseY) || this.volumeListWidget.isDragging()) return;
        final long second = System.currentTimeMillis() / 1000;
        if (RecentSounds.version() != shownVersion || second != shownSecond) {
            // Scroll is kept so the once-a-second refresh doesn't jump the list back to the top.
            reload(false);
        }
    }
}
