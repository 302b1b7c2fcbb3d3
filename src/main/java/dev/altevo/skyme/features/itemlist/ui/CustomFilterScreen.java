/*
 * Shows one checkbox per item-list category, each ticked when that category is in the main list's
 * customFilters. Every toggle saves the config and refreshes ItemListModel at once, so Done only
 * returns to the parent screen.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.config.ItemListConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.itemlist.ItemListCategoryFilter;
import dev.altevo.skyme.features.itemlist.ItemListModel;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class CustomFilterScreen extends Screen {

    private final @Nullable Screen parent;
    private int boxLeft, boxTop, boxWidth, boxHeight;

    public  CustomFilterScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.itemList.customFilter.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        List<ItemListCategoryFilter> categories = ItemListCategoryFilter.CATEGORIES;
        int checkboxWidth = 120;
        boxWidth = 10 + checkboxWidth + 10;
        // The 27px title area, 24px per checkbox, an 8px gap, the 20px Done button and a 10px
        // bottom margin; four categories give 161.
        boxHeight = 27 + categories.size() * 24 + 8 + 20 + 10;
        boxLeft = (width - boxWidth) / 2;
        boxTop = (height - boxHeight) / 2;

        int y = boxTop + 10 + 9 + 8;
        ItemListConfig.MainList config = SkyMeConfigManager.get().itemList.mainList;
        for (ItemListCategoryFilter category : categories) {
            addRenderableWidget(Checkbox.builder(category.displayName(), font)
                    .pos(boxLeft + 10, y)
                    .selected(config.customFilters.contains(category))
                    .onValueChange((checkbox, value) -> {
                        // Removing first and adding only when checked keeps a category from being
                        // stored twice.
                        config.customFilters.remove(category);
                        if (value) config.customFilters.add(category);
                        SkyMeConfigManager.save();
                        ItemListModel.refresh();
                    }).build());
            y += 24;
        }

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(boxLeft + 10, y + 8, checkboxWidth, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractBackground(graphics, mouseX, mouseY, a);
        CardStyle.panel(graphics, boxLeft, boxTop, boxWidth, boxHeight);
        CardStyle.centeredText(graphics, font, title, width / 2, boxTop + 10, 0xFF404040);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
