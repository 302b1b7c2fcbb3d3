/*
 * Builds and drives a themed sound settings screen with five tabs: global sound volumes, SkyMe
 * sounds, recently heard sounds, presets and regions. init lays out the tab strip, a search field
 * with the tools for the current tab, a footer and a scrolling RowList, then calls reload, which
 * refills that list from the active tab's data source. Typing, the tool buttons and tab switches
 * all go back through reload or rebuildWidgets, which re-runs init. The fields section, search and
 * changedOnly outlive each rebuild and steer the next one. tick refreshes the Recent tab while it
 * is idle, and removed saves both volume stores.
 */
package dev.altevo.skyme.features.sounds.ui;

import dev.altevo.skyme.features.sounds.RecentSounds;
import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.VolumeData;
import dev.altevo.skyme.features.sounds.config.PresetConfig;
import dev.altevo.skyme.features.sounds.config.PresetData;
import dev.altevo.skyme.features.sounds.config.VolumeConfig;
import dev.altevo.skyme.features.sounds.gui.AllSoundOptionsScreen;
import dev.altevo.skyme.features.sounds.gui.SoundScreens;
import dev.altevo.skyme.features.sounds.gui.presets.PresetEditScreen;
import dev.altevo.skyme.features.sounds.gui.regions.RegionEditScreen;
import dev.altevo.skyme.features.sounds.region.RegionData;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundData;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The sound manager: one tabbed page for global sounds, SkyMe sounds, recently
 * heard sounds, presets and regions, drawn with the {@link SkyButton} family,
 * the slider and the SkyMe panel.
 */
public class SoundManagerScreen extends Screen {
    /**
     * Layout constants in scaled GUI pixels: MARGIN separates the panel from the screen edge, PAD
     * insets content inside it, HEADER is the title strip height, ROW_HEIGHT is each list entry's
     * height and BUTTON_HEIGHT is the height of tabs, tools and footer buttons.
     */
    private static final int MARGIN = 12;
    private static final int PAD = 10;
    private static final int HEADER = 26;
    private static final int ROW_HEIGHT = 30;
    private static final int BUTTON_HEIGHT = 18;

    /**
     * Tabs are created in declaration order, and the vanilla button in init maps ordinals to
     * vanilla tab indexes, so reordering constants changes both.
     */
    public enum Section {
        SOUNDS ("tab.global"), SKYME ("tab.skyme"), RECENT ("tab.recent"),
        PRESETS ("tab.presets"), REGIONS ("tab.regions");

        /**
         * Translation key handed to Translations.translatableOf for the tab label.
         */
        final String key;

        Section(String key) {
            this.key = key;
        }

        Component label() {
            return Translations.translatableOf(key);
        }
    }

    private final @Nullable Screen parent;
    /**
     * Active tab; init and reload read it, and it survives rebuildWidgets because it is a field.
     */
    private Section section;
    /**
     * Current search text, written back into each freshly built EditBox by init; show clears it on
     * a tab change.
     */
    private String search = "";
    /**
     * Changed-only filter toggled by the SOUNDS tool; reload passes it only to the SOUNDS query.
     */
    private boolean changedOnly = false;

    /**
     * Geometry computed in init and reused by extractRenderState to draw the panel, search well
     * and header.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    private int searchX, searchY, searchWidth;
    private @Nullable EditBox searchBox;
    private @Nullable RowList list;
    /**
     * Snapshot of RecentSounds.version() and the wall-clock second at the last Recent reload; -1
     * until the first one, and tick compares against both.
     */
    private long shownRecentVersion = -1;
    private long shownRecentSecond = -1;

    public SoundManagerScreen(@Nullable Screen parent, Section section) {
        super(Translations.SOUND_SCREEN_TITLE);
        this.parent = parent;
        this.section = section;
    }

    /** The themed manager, or the vanilla-style sound options when the custom UI is off. */
    public static Screen create(@Nullable Screen parent) {
        // The choice is made on each call, so the setting only affects screens opened afterwards.
        if (!SkyMeUi.custom()) {
            return new AllSoundOptionsScreen(parent, Minecraft.getInstance().options);
        }
        return new SoundManagerScreen(parent, Section.SOUNDS);
    }

    @Override
    protected void init() {
        // Panel width is capped at 520 and otherwise fills the screen minus both margins, e.g.
        // width 400 gives 376 and panelX 12; height always fills the screen minus the margins.
        panelWidth = Math.min(520, width - MARGIN * 2);
        panelHeight = height - MARGIN * 2;
        panelX = (width - panelWidth) / 2;
        panelY = MARGIN;
        int left = panelX + PAD;
        int innerWidth = panelWidth - PAD * 2;

        // Tab strip.
        int tabX = left;
        // Tabs sit 6 px below the header strip.
        int tabY = panelY + HEADER + 6;
        // The loop variable shadows the field, so each lambda captures its own constant while the
        // selected supplier reads this.section live.
        for (Section section : Section.values()) {
            // Each tab is its label width plus 4 px, and tabs are spaced 4 px apart.
            SkyButton tab = new SkyButton(SkyButton.widthFor(section.label()) + 4, BUTTON_HEIGHT, section.label(), () -> show(section))
                    .selected(() -> this.section == section);
            tab.setPosition(tabX, tabY);
            addRenderableWidget(tab);
            tabX += tab.getWidth() + 4;
        }

        // Search field plus per-section tools on one row.
        int searchRowY = tabY + BUTTON_HEIGHT + 6;
        // Tools are built first because their total width decides how much of the row the search
        // field gets.
        List<SkyButton> actions = tools();
        int actionWidth = 0;
        for (SkyButton action : actions) {
            actionWidth += action.getWidth() + 4;
        }
        searchX = left;
        searchY = searchRowY;
        // The search well takes whatever the tools leave, but never less than 60 px; e.g.
        // innerWidth 356 with tools totalling 120 gives 236.
        searchWidth = Math.max(60, innerWidth - actionWidth);
        // The EditBox sits 5 px inside the well and is one text line tall; the visible border is
        // the inset drawn in extractRenderState.
        searchBox = new EditBox(font, searchX + 5, searchY + 5, searchWidth - 10, 9, Translations.SEARCH_FIELD_PLACEHOLDER);
        searchBox.setBordered(false);
        searchBox.setTextColor(SkyMeUi.TEXT);
        searchBox.setTextShadow(false);
        searchBox.setHint(Translations.SEARCH_FIELD_PLACEHOLDER.copy().withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
        searchBox.setMaxLength(64);
        // The value is restored before the responder is attached, so restoring it does not trigger
        // a reload against the previous list, which the field still holds during a rebuild.
        searchBox.setValue(search);
        // Every edit re-queries and jumps to the top, since the old scroll position means nothing
        // for a new result set.
        searchBox.setResponder(value -> {
            search = value;
            reload(true);
        });
        addRenderableWidget(searchBox);

        int actionX = searchX + searchWidth + 4;
        for (SkyButton action : actions) {
            action.setPosition(actionX, searchRowY);
            addRenderableWidget(action);
            actionX += action.getWidth() + 4;
        }

        // Footer: switch to the vanilla-style screen, and close.
        int footerY = panelY + panelHeight - PAD - BUTTON_HEIGHT;
        Component vanilla = Translations.translatableOf("home.style.vanilla");
        // Maps the current tab to a vanilla tab index: SOUNDS, SKYME and RECENT keep ordinals 0 to
        // 2, while REGIONS becomes 3 and PRESETS becomes 4, so those two swap relative to this
        // enum.
        SkyButton vanillaButton = new SkyButton(SkyButton.widthFor(vanilla), BUTTON_HEIGHT, vanilla, () -> minecraft.gui.setScreen(new AllSoundOptionsScreen(this, minecraft.options).withTab(section.ordinal() <= 2 ? section.ordinal() : (section == Section.REGIONS ? 3 : 4))));
        vanillaButton.setPosition(left, footerY);
        addRenderableWidget(vanillaButton);
        // Done is a fixed 80 px wide and right-aligned inside the padding.
        SkyButton done = new SkyButton(80, BUTTON_HEIGHT, CommonComponents.GUI_DONE, this::onClose);
        done.setPosition(panelX + panelWidth - PAD - 80, footerY);
        addRenderableWidget(done);

        // The list fills the space between the search row and the footer with 6 px gaps, e.g.
        // listTop 86 and footerY 300 give a height of 208.
        int listTop = searchRowY + BUTTON_HEIGHT + 6;
        list = new RowList(innerWidth, footerY - 6 - listTop, listTop);
        list.setX(left);
        addRenderableWidget(list);

        // The new list starts at scroll 0, so passing false just keeps that while filling it.
        reload(false);
        setInitialFocus(searchBox);
    }

    /**
     * Re-selecting the current tab returns early, so its search text and scroll position are kept.
     */
    private void show(Section section) {
        if (this.section == section) {
            return;
        }
        this.section = section;
        // A newly opened section starts with an empty search.
        search = "";
        // rebuildWidgets clears everything and re-runs init, which recreates the tools and list
        // for the new tab.
        rebuildWidgets();
    }

    /** Per-section tool buttons (right of the search field). */
    private List<SkyButton> tools() {
        // Returns fresh, unpositioned buttons for the active tab; init measures and places them.
        List<SkyButton> out = new ArrayList<>();
        switch (section) {
            case SOUNDS -> {
                out.add(tool("filter.short", "filter.tooltip", () -> {
                    // Flips the filter and re-queries from the top; the selected supplier then
                    // shows the new state.
                    changedOnly = !changedOnly;
                    reload(true);
                }).selected(() -> changedOnly));
                // The highlight reads the subtitle setting each frame, so it tracks the config
                // rather than the click.
                out.add(tool("subtitles.short", "subtitles.tooltip", () -> VolumeConfig.getInstance().toggleSubtitles())
                        .selected(() -> VolumeConfig.getInstance().areSubtitlesEnabled()));
                out.add(tool("resetAll.short", "resetAll.tooltip", () -> SoundScreens.confirmResetAll(this)).textColor(SkyMeUi.BAD));
            }
            case SKYME -> out.add(tool("resetAll.short", "skyme.resetAll.tooltip", () -> SoundScreens.confirmResetSkyMe(this)).textColor(SkyMeUi.BAD));
            case RECENT -> out.add(tool("recent.clear", "recent.clear.tooltip", () -> {
                RecentSounds.clear();
                reload(true);
            }));
            case PRESETS -> out.add(tool("preset.add", "preset.add.tooltip", () -> minecraft.gui.setScreen(new PresetEditScreen(this, null))).textColor(SkyMeUi.GOOD));
            case REGIONS -> {
                // The tooltip starts as the overlap hint and is replaced below when the button is
                // disabled.
                SkyButton add = tool("region.add", "region.overlap.hint", () -> minecraft.gui.setScreen(new RegionEditScreen(this, null))).textColor(SkyMeUi.GOOD);
                // Adding a region is disabled while no world is loaded.
                add.active = minecraft.level != null;
                if (!add.active) {
                    add.setTooltip(Tooltip.create(Translations.translatableOf("region.add.requires_world")));
                }
                out.add(add);
            }
        }
        return out;
    }

    /**
     * Builds a tool button sized to its label, with its tooltip taken from a separate key.
     */
    private static SkyButton tool(String key, String tooltipKey, Runnable action) {
        Component label = Translations.translatableOf(key);
        SkyButton button = new SkyButton(SkyButton.widthFor(label), BUTTON_HEIGHT, label, action);
        button.setTooltip(Tooltip.create(Translations.translatableOf(tooltipKey)));
        return button;
    }

    /** Rebuilds the list rows for the current section, filter and search. */
    private void reload(boolean resetScroll) {
        // reload can run before init has created a list, for example through the search responder,
        // so a missing list is ignored.
        if (list == null) {
            return;
        }
        // Scroll is captured before clearing so it can be restored when resetScroll is false.
        double scroll = list.scrollAmount();
        list.clearRows();
        // Queries are lowercased with the root locale and trimmed, e.g. "  Cave " becomes "cave";
        // an empty query is passed on to the filters unchanged.
        String query = search.toLowerCase(Locale.ROOT).trim();

        switch (section) {
            // Rows are sorted by id string so the order stays stable whatever order the volume map
            // iterates in.
            case SOUNDS -> VolumeConfig.getInstance().getVolumes().values().stream()
                    .filter(data -> data.inFilter(query, changedOnly))
                    .sorted(Comparator.comparing(data -> data.getId().toString()))
                    .forEach(data -> list.addRow(new SoundRow(data, null)));

            case SKYME -> {
                // Group headers are derived from whatever is visible, so an
                // empty group never renders a heading over nothing.
                SkyMeSound.Group lastGroup = null;
                // Iterates the enum in declaration order and emits a header whenever the group
                // changes, so a group whose constants are not contiguous gets more than one
                // heading.
                for (SkyMeSound sound : SkyMeSound.values()) {
                    // A new SkyMeSoundData wrapper is made for each sound on every reload.
                    SkyMeSoundData data = new SkyMeSoundData(sound);
                    if (!data.inFilter(query, false)) {
                        continue;
                    }
                    if (sound.group != lastGroup) {
                        lastGroup = sound.group;
                        list.addRow(new HeaderRow(lastGroup.label()));
                    }
                    list.addRow(new SoundRow(data, null));
                }
            }

            case RECENT -> {
                // Records the version and second shown, which tick compares against to decide when
                // to refresh.
                shownRecentVersion = RecentSounds.version();
                long nowMillis = System.currentTimeMillis();
                shownRecentSecond = nowMillis / 1000L;
                VolumeConfig config = VolumeConfig.getInstance();
                for (RecentSounds.Heard heard : RecentSounds.list()) {
                    // SkyMe sounds get a fresh wrapper; other ids use computeIfAbsent, which
                    // inserts a new VolumeData into the map from getVolumes for sounds not yet
                    // there, so the row edits the same object the SOUNDS tab lists.
                    VolumeData data = heard.skyMe() != null
                            ? new SkyMeSoundData(heard.skyMe())
                            : config.getVolumes().computeIfAbsent(heard.id(), VolumeData::new);
                    // A subtitle containing the query also keeps the row, even when the sound's
                    // own filter does not match.
                    boolean matchesSubtitle = heard.subtitle() != null
                            && heard.subtitle().getString().toLowerCase(Locale.ROOT).contains(query);
                    // An empty query shows every heard sound; otherwise the row needs a subtitle
                    // match or a filter match.
                    if (!query.isEmpty() && !matchesSubtitle && !data.inFilter(query, false)) {
                        continue;
                    }
                    MutableComponent age = RecentSounds.ago(heard.lastMillis(), nowMillis).copy();
                    // Repeat counts are appended only above one, e.g. three hearings add " ×3"
                    // after the age text.
                    if (heard.count() > 1) {
                        age.append(" ×" + heard.count());
                    }
                    list.addRow(new SoundRow(data, age));
                }
            }

            case PRESETS -> {
                for (PresetData preset : PresetConfig.getInstance().getPresets()) {
                    // Presets match on a lowercased substring of their name.
                    if (query.isEmpty() || preset.getName().toLowerCase(Locale.ROOT).contains(query)) {
                        list.addRow(new PresetRow(preset));
                    }
                }
            }

            case REGIONS -> {
                String serverKey = SoundControl.getCurrentServerKey();
                for (RegionData region : SoundControl.getRegionConfig().getRegions()) {
                    // Only regions whose server key equals the current one are listed.
                    if (!region.getServerKey().equals(serverKey)) {
                        continue;
                    }
                    if (!query.isEmpty() && !region.getName().toLowerCase(Locale.ROOT).contains(query)) {
                        continue;
                    }
                    list.addRow(new RegionRow(region));
                }
            }
        }
        // Restores the captured scroll, or returns to the top when the result set changed.
        list.setScrollAmount(resetScroll ? 0 : scroll);
    }

    @Override
    public void tick() {
        super.tick();
        if (section == Section.RECENT && list != null) {
            // Live age text, but never reflow rows under a hovering cursor.
            double mx = minecraft.mouseHandler.getScaledXPos(minecraft.getWindow());
            double my = minecraft.mouseHandler.getScaledYPos(minecraft.getWindow());
            // While the pointer is over the list or its scrollbar is being dragged, refreshing is
            // skipped so rows don't shift under the cursor.
            if (list.isMouseOver(mx, my) || list.isDragging()) {
                return;
            }
            // Reloads when the recent list changed or the wall-clock second rolled over, which
            // keeps "ago" texts current about once per second while preserving scroll.
            if (RecentSounds.version() != shownRecentVersion || System.currentTimeMillis() / 1000L != shownRecentSecond) {
                reload(false);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panel, header strip and wells are drawn before super so the widgets render on top of
        // them.
        SkyMeUi.panel(graphics, panelX, panelY, panelWidth, panelHeight);
        // Header strip carrying the title and the live summary.
        graphics.fill(panelX + 3, panelY + 3, panelX + panelWidth - 3, panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelWidth - 6);
        graphics.text(font, title, panelX + PAD, panelY + 9, SkyMeUi.TEXT, false);
        Component summary = summary();
        // The summary is right-aligned against the header padding.
        graphics.text(font, summary, panelX + panelWidth - PAD - font.width(summary), panelY + 9, SkyMeUi.TEXT_MUTED, false);

        // Inset the search well and the list field.
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        // The search well's fill follows the box's focus.
        SkyMeUi.inset(graphics, searchX, searchY, searchWidth, BUTTON_HEIGHT, searchFocused ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
        if (list != null) {
            // The list well extends 2 px beyond the list on every side.
            SkyMeUi.inset(graphics, list.getX() - 2, list.getY() - 2, list.getWidth() + 4, list.getHeight() + 4, SkyMeUi.SLOT);
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Drawn after super so the message sits on top of the empty list; SOUNDS and SKYME share
        // the generic no-match text.
        if (list != null && list.children().isEmpty()) {
            String emptyKey = switch (section) {
                case RECENT -> "recent.empty";
                case PRESETS -> "preset.empty";
                case REGIONS -> "region.empty";
                default -> "search.none";
            };
            int y = list.getY() + 10;
            // Wraps the message to the list width minus 20 and centres each line, stepping down by
            // the line height plus 2.
            for (FormattedCharSequence line : font.split(Translations.translatableOf(emptyKey), list.getWidth() - 20)) {
                graphics.text(font, line, list.getX() + (list.getWidth() - font.width(line)) / 2, y, SkyMeUi.TEXT_ON_DARK, false);
                y += font.lineHeight + 2;
            }
        }
    }

    private Component summary() {
        int changed = 0;
        int muted = 0;
        // Counts only entries in the volume config; a muted entry counts as muted and never as
        // changed, e.g. two muted (one with a changed volume) plus one modified gives 1 changed
        // and 2 muted.
        for (VolumeData data : VolumeConfig.getInstance().getVolumes().values()) {
            if (data.isMuted()) {
                muted++;
            } else if (data.isModified()) {
                changed++;
            }
        }
        return Component.translatable("skyme.sounds.home.changed", changed)
                .append(" · ")
                .append(Component.translatable("skyme.sounds.home.mutedCount", muted));
    }

    @Override
    public void onClose() {
        // Returns to the opening screen, which may be null.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Persist any changes when the screen closes.
        VolumeConfig.getInstance().save();
        SkyMeSounds.saveIfChanged();
    }

    // Test hooks.
    public int rowCountForTesting() {
        return list == null ? 0 : list.children().size();
    }

    /**
     * Unlike show, this skips the same-tab check and keeps the given search instead of clearing
     * it.
     */
    public void showForTesting(Section section, String search) {
        this.section = section;
        this.search = search;
        rebuildWidgets();
    }

    /**
     * Collects only sound rows, skipping headers, presets and regions.
     */
    public List<VolumeData> soundRowsForTesting() {
        List<VolumeData> out = new ArrayList<>();
        if (list != null) {
            for (Row row : list.children()) {
                if (row instanceof SoundRow s) {
                    out.add(s.data);
                }
            }
        }
        return out;
    }

    /**
     * Exposes the list's entry management to the screen and drops the list's own background and
     * separators so the inset well shows through.
     */
    private final class RowList extends ContainerObjectSelectionList<Row> {
        RowList(int width, int height, int y) {
            super(Minecraft.getInstance(), width, height, y, ROW_HEIGHT);
        }

        void clearRows() {
            clearEntries();
        }

        void addRow(Row row) {
            addEntry(row);
        }

        @Override
        public int getRowWidth() {
            // Rows are 10 px narrower than the list, leaving room for the scrollbar placed 6 px
            // from the right edge.
            return width - 10;
        }

        @Override
        protected int scrollBarX() {
            return getRight() - 6;
        }

        @Override
        protected void extractListBackground(GuiGraphicsExtractor graphics) {
        }

        @Override
        protected void extractListSeparators(GuiGraphicsExtractor graphics) {
        }
    }

    /**
     * Base row whose widget list backs both children and narratables, so any widget a subclass
     * adds receives input and narration.
     */
    private abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {
        protected final List<AbstractWidget> widgets = new ArrayList<>();

        @Override
        public List<? extends GuiEventListener> children() {
            return widgets;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widgets;
        }

        /** Lays a row of widgets right-aligned against {@code right}, returning the left edge used. */
        protected int layoutRight(List<? extends AbstractWidget> row, int right, int y) {
            int x = right;
            for (int i = row.size() - 1; i >= 0; i--) {
                AbstractWidget widget = row.get(i);
                x -= widget.getWidth();
                widget.setPosition(x, y);
                x -= 3;
            }
            return x;
        }
    }

    /** A non-interactive heading between SkyMe sound groups. */
    private static final class HeaderRow extends Row {
        private final Component label;

        HeaderRow(Component label) {
            this.label = label;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            // The heading sits 12 px above the row's content bottom, close to the group rows below
            // it.
            int y = getContentY() + getContentHeight() - 12;
            graphics.text(font, label, getContentX() + 4, y, 0xFF55CDFC, false);
            // A hairline under the heading extends to the row edge.
            graphics.fill(getContentX() + 8 + font.width(label), y + 4, getContentX() + getContentWidth(), y + 5, SkyMeUi.withAlpha(0xFF55CDFC, 96));
        }
    }

    /** One sound: name, volume slider and controls. */
    private final class SoundRow extends Row {
        /**
         * Package-visible so soundRowsForTesting can read it.
         */
        final VolumeData data;
        /**
         * When present, the note (the Recent tab's age text) replaces data.tooltip() as the second
         * text line.
         */
        private final @Nullable Component note;
        private final SkySlider slider;
        private final SkyButton play;
        private final SkyButton mute;
        private final SkyButton reset;
        private final @Nullable SkyButton frequency;
        private final List<SkyButton> buttons;

        SoundRow(VolumeData data, @Nullable Component note) {
            this.data = data;
            this.note = note;
            // The sound manager is captured once for the play lambda; extractContent fetches it
            // again each frame for the icon.
            SoundManager soundManager = Minecraft.getInstance().getSoundManager();
            this.slider = new SkySlider(96, 16, data);
            this.play = new SkyButton(18, 16, Translations.PLAY_BUTTON_TOOLTIP, () -> data.toggleSound(soundManager)).icon(SkyButton.PLAY);
            play.setTooltip(Tooltip.create(Translations.PLAY_BUTTON_TOOLTIP));
            // Toggles mute, then refreshes the slider and the mute icon and tooltip so the row
            // reflects the change without a reload.
            this.mute = new SkyButton(18, 16, Translations.MUTE_BUTTON_TOOLTIP, () -> {
                data.setMuted(!data.isMuted());
                data.changed();
                slider.refresh();
                updateMuteTooltip();
            }).selected(data::isMuted).icon(SkyButton.SPEAKER);
            // SkyMe sounds get no frequency button.
            this.frequency = (data instanceof SkyMeSoundData)
                    ? null
                    : new SkyButton(30, 16, Component.empty(), () -> {
                        data.setFrequency(data.nextFrequency());
                        data.changed();
                        updateFrequency();
                    });
            // Resets volume, mute and frequency together, then refreshes every dependent control.
            this.reset = new SkyButton(18, 16, Translations.RESET_BUTTON_TOOLTIP, () -> {
                data.setVolume(VolumeData.DEFAULT_VOLUME);
                data.setMuted(false);
                data.setFrequency(100);
                data.changed();
                slider.refresh();
                updateMuteTooltip();
                updateFrequency();
            }).icon(SkyButton.RESET);
            reset.setTooltip(Tooltip.create(Translations.RESET_BUTTON_TOOLTIP));
            updateMuteTooltip();
            updateFrequency();
            // Order matters for layoutRight: reset ends up at the far right and frequency, when
            // present, furthest left.
            this.buttons = frequency == null
                    ? List.of(play, mute, reset)
                    : List.of(frequency, play, mute, reset);
            // The slider comes first in the children list, ahead of the buttons.
            widgets.add(slider);
            widgets.addAll(buttons);
        }

        /** Shows the sound's frequency label, tinted when it is below 100. */
        private void updateFrequency() {
            if (frequency == null) {
                return;
            }
            int value = data.getFrequency();
            frequency.setMessage(Component.literal(VolumeData.frequencyLabel(value)));
            frequency.textColor(value < 100 ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED);
            frequency.setTooltip(Tooltip.create(Component.translatable(
                    "skyme.sounds.frequency.tooltip", VolumeData.frequencyLabel(value), value)));
        }

        /**
         * Icon and tooltip both follow the current mute state, offering unmute while muted.
         */
        private void updateMuteTooltip() {
            mute.icon(data.isMuted() ? SkyButton.MUTED : SkyButton.SPEAKER);
            mute.setTooltip(Tooltip.create(data.isMuted() ? Translations.UNMUTE_BUTTON_TOOLTIP : Translations.MUTE_BUTTON_TOOLTIP));
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int x = getContentX();
            int y = getContentY();
            int right = x + getContentWidth();
            int height = getContentHeight();
            SkyMeUi.control(graphics, x, y, getContentWidth(), height, hovered, true);

            // 16 px controls are centred vertically, e.g. a 26 px content height gives an offset
            // of 5.
            int by = y + (height - 16) / 2;
            int controlsLeft = layoutRight(buttons, right - 4, by);
            int sliderRight = controlsLeft - 4;
            // The slider sits 4 px left of the buttons, with SkySlider.valueWidth() pixels
            // reserved between them.
            int sliderLeft = sliderRight - SkySlider.valueWidth() - slider.getWidth();
            slider.setPosition(sliderLeft, by);

            // The name and info text get whatever width is left, minus an 8 px gap.
            int textRight = sliderLeft - 8;
            int textLeft = x + 6;
            Component name = shortName(data.caption());
            // Muted wins over modified when picking the name colour.
            int nameColor = data.isMuted() ? SkyMeUi.TEXT_MUTED : (data.isModified() ? SkyMeUi.ACCENT : SkyMeUi.TEXT);
            Component infoText = note != null ? note : data.tooltip();
            // One line is centred vertically; with info text, two lines are drawn 10 px apart
            // around the middle.
            int textY = infoText == null ? y + (height - 8) / 2 : y + height / 2 - 9;
            graphics.text(font, fit(font, name.getString(), textRight - textLeft), textLeft, textY, nameColor, false);
            if (infoText != null) {
                graphics.text(font, fit(font, infoText.getString(), textRight - textLeft), textLeft, textY + 10, SkyMeUi.TEXT_MUTED, false);
            }

            slider.extractRenderState(graphics, mouseX, mouseY, partialTick);
            // The play/stop glyph tracks live playback rather than a click flag.
            play.icon(data.isActive(Minecraft.getInstance().getSoundManager()) ? SkyButton.STOP : SkyButton.PLAY);
            for (SkyButton button : buttons) {
                button.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /**
     * Removes only a leading "minecraft:" prefix; captions in other namespaces are kept as they
     * are.
     */
    private static Component shortName(Component caption) {
        String text = caption.getString();
        return text.startsWith("minecraft:") ? Component.literal(text.substring("minecraft:".length())) : caption;
    }

    /**
     * Returns the text unchanged if it fits; otherwise it truncates to leave room for "…",
     * clamping the width at 0 so a very narrow space shows just the ellipsis.
     */
    private static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    /** A preset row: name plus load/update/duplicate/edit/delete. */
    private final class PresetRow extends Row {
        private final PresetData preset;
        private final List<SkyButton> buttons;

        PresetRow(PresetData preset) {
            this.preset = preset;
            // Buttons read left to right: load, update, duplicate, edit, delete.
            this.buttons = List.of(
                    tool("preset.load.apply", "preset.load.tooltip", () -> SoundScreens.loadPreset(SoundManagerScreen.this, preset)).textColor(SkyMeUi.GOOD),
                    tool("preset.update", "preset.update.tooltip", () -> SoundScreens.updatePreset(SoundManagerScreen.this, preset)),
                    tool("preset.duplicate", "preset.duplicate.tooltip", () -> {
                        SoundScreens.duplicatePreset(preset);
                        // Reloads while keeping scroll so the copy appears in place.
                        reload(false);
                    }),
                    tool("preset.edit", "preset.edit.tooltip", () -> minecraft.gui.setScreen(new PresetEditScreen(SoundManagerScreen.this, preset))),
                    tool("preset.delete", "preset.delete.tooltip", () -> SoundScreens.deletePreset(SoundManagerScreen.this, preset)).textColor(SkyMeUi.BAD));
            for (SkyButton button : buttons) {
                // Buttons are lowered to 16 px to match the row controls rather than the 18 px
                // toolbar height.
                button.setHeight(16);
            }
            widgets.addAll(buttons);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int y0 = getContentY();
            int h = getContentHeight();
            // Checked every frame, so the row shows the current marker as soon as the config
            // matches this preset.
            boolean current = VolumeConfig.getInstance().matches(preset);
            SkyMeUi.control(graphics, getContentX(), y0, getContentWidth(), h, hovered, true);
            int left = layoutRight(buttons, getContentX() + getContentWidth() - 4, y0 + (h - 16) / 2);
            int textRight = left - 4;
            // The preset name is cut to fit without an ellipsis.
            graphics.text(font, font.plainSubstrByWidth(preset.getName(), textRight - getContentX() - 6), getContentX() + 6, y0 + h / 2 - 9, SkyMeUi.TEXT, false);
            Component detail = current
                    ? Translations.translatableOf("preset.current").copy().withColor(SkyMeUi.GOOD & 0xFFFFFF)
                    : Component.translatable("skyme.sounds.preset.detail", preset.getSounds().size(), preset.getMuted().size());
            graphics.text(font, font.substrByWidth(detail, textRight - getContentX() - 6).getString(), getContentX() + 6, y0 + h / 2 + 1, current ? SkyMeUi.GOOD : SkyMeUi.TEXT_MUTED, false);
            for (SkyButton button : buttons) {
                button.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** A region row: name (dimmed when off), details, edit and delete. */
    private final class RegionRow extends Row {
        private final RegionData region;
        private final List<SkyButton> buttons;

        RegionRow(RegionData region) {
            this.region = region;
            this.buttons = List.of(
                    tool("region.edit", "region.edit", () -> minecraft.gui.setScreen(new RegionEditScreen(SoundManagerScreen.this, region))),
                    tool("region.delete", "region.delete.tooltip", () -> SoundScreens.deleteRegion(SoundManagerScreen.this, region)).textColor(SkyMeUi.BAD));
            for (SkyButton button : buttons) {
                button.setHeight(16);
            }
            widgets.addAll(buttons);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int y0 = getContentY();
            int h = getContentHeight();
            SkyMeUi.control(graphics, getContentX(), y0, getContentWidth(), h, hovered, true);
            int left = layoutRight(buttons, getContentX() + getContentWidth() - 4, y0 + (h - 16) / 2);
            int textRight = left - 4;
            // A disabled region's name is drawn in the muted colour.
            graphics.text(font, font.plainSubstrByWidth(region.getName(), textRight - getContentX() - 6), getContentX() + 6, y0 + h / 2 - 9, region.isEnabled() ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED, false);
            // The detail joins the geometry description and world key, adding a disabled label
            // when the region is off.
            Component detail = Component.literal(region.getGeometry().getDescription() + " · " + region.getWorldKey() + (region.isEnabled() ? "" : " · " + Translations.translatableOf("region.disabled").getString()));
            graphics.text(font, font.plainSubstrByWidth(detail.getString(), textRight - getContentX() - 6), getContentX() + 6, y0 + h / 2 + 1, SkyMeUi.TEXT_MUTED, false);
            for (SkyButton button : buttons) {
                button.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }
}
