/*
 * Builds a tabbed sound settings screen with three list tabs of sound rows and two button tabs for
 * regions and presets, all placed between a top tab bar and a footer holding Done. The tabs are
 * rebuilt on every init, so returning from the preset editor, which sets this screen again, shows
 * the current lists. Being replaced by any screen saves the volume config and the SkyMe sounds.
 */
package dev.altevo.skyme.features.sounds.gui;

import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.VolumeData;
import dev.altevo.skyme.features.sounds.config.PresetConfig;
import dev.altevo.skyme.features.sounds.config.PresetData;
import dev.altevo.skyme.features.sounds.config.VolumeConfig;
import dev.altevo.skyme.features.sounds.gui.components.VolumeWidgetEntry;
import dev.altevo.skyme.features.sounds.gui.presets.PresetEditScreen;
import dev.altevo.skyme.features.sounds.gui.regions.RegionEditScreen;
import dev.altevo.skyme.features.sounds.region.RegionData;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The vanilla-style sound settings: tabs for all changed sounds, SkyMe sounds, recent sounds,
 * regions and presets.
 */
public class AllSoundOptionsScreen extends Screen {
    private static final int TAB_BAR_HEIGHT = 24;
    private static final int FOOTER = 30;

    private final @Nullable Screen parent;
    private final Options options;
    private int initialTab = 0;
    /**
     * Null until the first init.
     */
    private @Nullable TabManager tabManager;
    private final List<Tab> tabs = new ArrayList<>();

    public AllSoundOptionsScreen(@Nullable Screen parent, Options options) {
        super(Translations.SOUND_SCREEN_TITLE);
        this.parent = parent;
        this.options = options;
    }

    /** Opens on tab {@code index}: 0 sounds, 1 SkyMe, 2 recent, 3 regions, 4 presets. */
    public AllSoundOptionsScreen withTab(int index) {
        this.initialTab = index;
        return this;
    }

    @Override
    protected void init() {
        // The manager adds and removes the current tab's widgets through these screen methods when
        // tabs switch.
        tabManager = new TabManager(this::addRenderableWidget, this::removeWidget);
        // init runs again on resize and each time the screen is shown again, so the old tabs are
        // dropped instead of doubled.
        tabs.clear();
        // One empty callback is shared by the three list tabs.
        Runnable none = () -> {
        };
        tabs.add(new SearchableSoundTab(this, options, none) {
            @Override
            public Component getTabTitle() {
                return Translations.translatableOf("tab.global");
            }

            @Override
            protected List<VolumeWidgetEntry> rows(String filter) {
                List<VolumeWidgetEntry> rows = new ArrayList<>();
                // Lists every loaded sound that passes the filter, sorted by full id text, so ids
                // of one namespace stay together.
                VolumeConfig.getInstance().getVolumes().values().stream()
                        .filter(data -> data.inFilter(filter, false))
                        .sorted(Comparator.comparing((VolumeData data) -> data.getId().toString()))
                        .forEach(data -> rows.add(new VolumeWidgetEntry(data, screen, this.options)));
                return rows;
            }
        });
        tabs.add(new SkyMeSoundsTab(this, options, none));
        tabs.add(new RecentSoundsTab(this, options, none));
        tabs.add(new ButtonTab(Translations.translatableOf("tab.regions"), this::regionButtons));
        tabs.add(new ButtonTab(Translations.translatableOf("tab.presets"), this::presetButtons));
        MenuTabBar bar = new MenuTabBar(tabManager, width, tabs);
        addRenderableWidget(bar);
        // The tab area lies between the bar and the footer: with height 240 it starts at y 24 and
        // is 186 tall (240 - 24 - 30).
        tabManager.setTabArea(new ScreenRectangle(0, TAB_BAR_HEIGHT, width, height - TAB_BAR_HEIGHT - FOOTER));
        // initialTab is clamped into range: withTab(9) opens tab 4, and withTab(-1) opens tab 0.
        bar.selectTab(Math.max(0, Math.min(initialTab, tabs.size() - 1)), false);
        // Done sits in the footer, 5 px above the bottom edge.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 100, height - 25, 200, 20).build());
    }

    private void regionButtons(Consumer<AbstractWidget> out) {
        // The first button opens the editor with no region, to create one.
        out.accept(Button.builder(Translations.translatableOf("region.add"),
                button -> minecraft.gui.setScreen(new RegionEditScreen(this, null))).size(200, 20).build());
        String server = SoundControl.getCurrentServerKey();
        for (RegionData region : SoundControl.getRegionConfig().getRegions()) {
            // Only regions with the current server key appear; a null server key matches none,
            // since equals(null) is false.
            if (region.getServerKey().equals(server)) {
                out.accept(Button.builder(Component.literal(region.getName()),
                        button -> minecraft.gui.setScreen(new RegionEditScreen(this, region))).size(200, 20).build());
            }
        }
    }

    private void presetButtons(Consumer<AbstractWidget> out) {
        out.accept(Button.builder(Translations.translatableOf("preset.add"),
                button -> minecraft.gui.setScreen(new PresetEditScreen(this, null))).size(200, 20).build());
        // One button per saved preset, in list order, each handing its preset to
        // SoundScreens.loadPreset.
        for (PresetData preset : PresetConfig.getInstance().getPresets()) {
            out.accept(Button.builder(Component.literal(preset.getName()),
                    button -> SoundScreens.loadPreset(this, preset)).size(200, 20).build());
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Only list tabs get per-tick work; button tabs are skipped.
        if (tabManager != null && tabManager.getCurrentTab() instanceof SearchableSoundTab tab) {
            tab.tick();
        }
    }

    @Override
    public void onClose() {
        // parent may be null, which leaves no screen open.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // removed runs whenever this screen is replaced, including when an editor opens from it,
        // so settings are saved at those points too.
        VolumeConfig.getInstance().save();
        SkyMeSounds.saveIfChanged();
    }

    /** A tab holding a column of buttons, rebuilt each time it is laid out. */
    private static final class ButtonTab implements Tab {
        private final Component title;
        private final Consumer<Consumer<AbstractWidget>> source;
        private final List<AbstractWidget> buttons = new ArrayList<>();
        /**
         * This layout holds no children; the buttons are placed by doLayout.
         */
        private final Layout layout = LinearLayout.vertical();

        ButtonTab(Component title, Consumer<Consumer<AbstractWidget>> source) {
            this.title = title;
            this.source = source;
        }

        @Override
        public Component getTabTitle() {
            return title;
        }

        @Override
        public Component getTabExtraNarration() {
            return Component.empty();
        }

        @Override
        public void visitChildren(Consumer<AbstractWidget> consumer) {
            // The list is filled once per tab instance, so new regions or presets show up only
            // through the fresh tabs each init creates.
            if (buttons.isEmpty()) {
                source.accept(buttons::add);
            }
            buttons.forEach(consumer);
        }

        @Override
        public void doLayout(ScreenRectangle area) {
            // Buttons stack from 8 px below the area's top with 4 px gaps and are centred.
            // Example: in a 400-wide area, 200-wide buttons sit 100 px in, at y offsets 8, 32 and
            // 56.
            int y = area.top() + 8;
            for (AbstractWidget button : buttons) {
                button.setPosition(area.left() + (area.width() - button.getWidth()) / 2, y);
                y += button.getHeight() + 4;
            }
        }

        @Override
        public Layout getLayout() {
            return layout;
        }
    }
}
