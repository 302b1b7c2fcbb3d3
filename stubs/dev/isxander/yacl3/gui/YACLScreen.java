// Stand-in for YACL's YACLScreen (library not available here): the settings screen: one tab per category with a search field and the option list; saves through the bindings.
package dev.isxander.yacl3.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionFlag;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.gui.tab.TabExt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class YACLScreen extends Screen {
    private static final int TAB_BAR_HEIGHT = 24;

    public final YetAnotherConfigLib config;
    private final Screen parent;
    public TabManager tabManager;
    public MenuTabBar tabNavigationBar;
    public ScreenRectangle tabArea;
    private CategoryTab preferredTab;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    /** Builds one tab per category; a re-init keeps the tab that was open. */
    @Override
    protected void init() {
        if (tabManager != null && tabManager.getCurrentTab() instanceof CategoryTab current) {
            preferredTab = current;
        }
        tabArea = new ScreenRectangle(0, TAB_BAR_HEIGHT, width, height - TAB_BAR_HEIGHT);
        tabManager = new TabManager(this::addRenderableWidget, this::removeWidget);
        List<Tab> tabs = new ArrayList<>();
        for (ConfigCategory category : config.categories()) {
            tabs.add(new CategoryTab(category));
        }
        tabNavigationBar = new MenuTabBar(tabManager, width, tabs);
        addRenderableWidget(tabNavigationBar);
        int selected = preferredTab == null ? 0 : Math.max(0, config.categories().indexOf(preferredTab.category()));
        tabNavigationBar.selectTab(selected, false);
    }

    /** Stores every changed option through its binding, runs their flags, then the save function. */
    public void finishOrSave() {
        Set<OptionFlag> flags = new LinkedHashSet<>();
        for (ConfigCategory category : config.categories()) {
            for (OptionGroup group : category.groups()) {
                List<Option<?>> options = new ArrayList<>();
                if (group instanceof Option<?> listOption) {
                    options.add(listOption);
                } else {
                    options.addAll(group.options());
                }
                for (Option<?> option : options) {
                    if (option.applyValue()) flags.addAll(option.flags());
                }
            }
        }
        config.saveFunction().run();
        flags.forEach(flag -> flag.accept(Minecraft.getInstance()));
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Prints the title, the tab name and each entry's text 10 pixels apart as a plain readout,
        // where YACL draws the option controls themselves.
        graphics.text(Minecraft.getInstance().font, title, 4, 4, 0xFFFFFFFF);
        if (tabManager != null && tabManager.getCurrentTab() instanceof CategoryTab tab) {
            int y = TAB_BAR_HEIGHT + 4;
            graphics.text(Minecraft.getInstance().font, Component.literal("[").append(tab.getTabTitle()).append("]"), 4, y, 0xFFFFFFFF);
            for (OptionListWidget.Entry entry : tab.optionList.children()) {
                y += 10;
                graphics.text(Minecraft.getInstance().font, entry.text(), 4, y, 0xFFFFFFFF);
            }
        }
    }

    /** One category: a search field over the category's option list. */
    public class CategoryTab implements TabExt {
        private final ConfigCategory category;
        private final SearchFieldWidget searchField;
        private final OptionListWidget optionList;
        private final LinearLayout layout = LinearLayout.vertical();

        public CategoryTab(ConfigCategory category) {
            this.category = category;
            this.optionList = new OptionListWidget(category, Minecraft.getInstance(), width / 3 * 2, tabArea.height() - 24,
                    tabArea.top() + 24);
            this.searchField = new SearchFieldWidget(Minecraft.getInstance().font, 4, tabArea.top() + 2, width / 3 * 2 - 8, 18,
                    Component.literal("Search"), optionList::updateSearchQuery);
            layout.addChild(searchField);
            layout.addChild(optionList);
        }

        public ConfigCategory category() {
            return category;
        }

        @Override
        public Component getTabTitle() {
            return category.name();
        }

        @Override
        public Component getTabExtraNarration() {
            return Component.empty();
        }

        @Override
        public void visitChildren(Consumer<AbstractWidget> consumer) {
            consumer.accept(searchField);
            consumer.accept(optionList);
        }

        @Override
        public Layout getLayout() {
            return layout;
        }

        /**
         * Does nothing here, so the tab's widgets keep the positions given in the constructor;
         * YACL lays them out in the given area.
         */
        @Override
        public void doLayout(ScreenRectangle rectangle) {
        }
    }
}
