/*
 * Provides the shared body for the sound tabs: a label, a search field, a row of header buttons
 * and a scrollable volume list. Subclasses register header buttons in their constructors through
 * addButton and supply entries through rows, which reload pours into the list. Each change to the
 * search text triggers reload(true), which jumps to the top. Each call to doLayout runs the
 * selection callback, positions the widgets, resizes the list and calls reload(false), which keeps
 * the scroll. visitChildren hands the widgets over in a fixed order: label, field, buttons, list.
 */
package dev.altevo.skyme.features.sounds.gui;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.gui.components.VolumeListWidget;
import dev.altevo.skyme.features.sounds.gui.components.VolumeWidgetEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shared tab body for the sound tabs: a search field, optional extra header buttons, and the scrollable
 * list underneath. Subclasses supply the rows; a rebuild preserves scroll position unless asked to drop
 * it (a fresh search starts at the top).
 */
public abstract class SearchableSoundTab implements Tab {
    private static final int ROW_TOP_PADDING = 8;
    private static final int LABEL_LEFT_PADDING = 32;
    private static final int LABEL_SEARCH_GAP = 4;
    private static final int SEARCH_BUTTON_GAP = 8;
    private static final int BUTTON_GAP = 4;
    protected static final int BUTTON_SIZE = 20;
    private static final int RIGHT_PADDING = 8;
    private static final int LIST_TOP_GAP = 8;

    protected final Screen screen;
    protected final Options options;
    private final Runnable onSelected;
    private final Layout layout = LinearLayout.vertical();
    private final StringWidget searchLabel;
    protected final EditBox searchField;
    protected final VolumeListWidget volumeListWidget;
    private final List<AbstractWidget> buttons = new ArrayList<>();

    protected SearchableSoundTab(Screen screen, Options options, Runnable onSelected) {
        this.screen = screen;
        this.options = options;
        this.onSelected = onSelected;

        final Font font = Minecraft.getInstance().font;
        this.searchLabel = new StringWidget(Translations.SEARCH_FIELD_TITLE, font);
        this.searchField = new EditBox(font, 0, 0, 200, 20, Translations.SEARCH_FIELD_PLACEHOLDER);
        this.searchField.setHint(Translations.SEARCH_FIELD_PLACEHOLDER);
        // The responder fires on each change to the field's text, so every edit rebuilds the rows
        // and resets the scroll to the top.
        this.searchField.setResponder(value -> reload(true));

        // Size and position here are placeholders; doLayout sets the real ones through
        // updateSizeAndPosition.
        this.volumeListWidget = new VolumeListWidget(Minecraft.getInstance(), 200, 100, 0);
    }

    /** Add a button to the header row. Order of calls is order on screen. */
    protected void addButton(AbstractWidget button) {
        this.buttons.add(button);
    }

    /** Rows for the lowercased, trimmed search term. */
    protected abstract List<VolumeWidgetEntry> rows(String filter);

    /** Rebuild the rows under the current search. Keeps the scroll position unless {@code resetScroll}. */
    public void reload(boolean resetScroll) {
        // The scroll offset is captured before the entries are cleared so it can be restored once
        // the new rows are added.
        final double scroll = this.volumeListWidget.scrollAmount();
        this.volumeListWidget.clearEntries();

        // The filter is lowercased with Locale.ROOT and trimmed, so a field holding "  Cave "
        // reaches rows as "cave", and an empty field passes the empty string.
        for (VolumeWidgetEntry entry : this.rows(this.searchField.getValue().toLowerCase(Locale.ROOT).trim())) {
            this.volumeListWidget.addWidgetEntry(entry);
        }

        this.volumeListWidget.setScrollAmount(resetScroll ? 0 : scroll);
    }

    @Override
    public Component getTabExtraNarration() {
        return Component.empty();
    }

    @Override
    public void visitChildren(Consumer<AbstractWidget> consumer) {
        consumer.accept(this.searchLabel);
        consumer.accept(this.searchField);
        this.buttons.forEach(consumer);
        consumer.accept(this.volumeListWidget);
    }

    public void tick() {
        // Overridable polling hook — nothing polls by default. RecentSoundsTab uses it to refresh its
        // relative timestamps once a second and rebuild when the recent-sounds data changed.
    }

    @Override
    public void doLayout(ScreenRectangle screenRectangle) {
        // The callback runs on every layout pass, not only when the tab is first chosen.
        this.onSelected.run();

        final int startY = screenRectangle.top() + ROW_TOP_PADDING;
        // Centres the label vertically on the field; with a 20-pixel field and a 9-pixel label the
        // offset is (20 - 9) / 2 = 5 under integer division.
        final int labelY = startY + (this.searchField.getHeight() - this.searchLabel.getHeight()) / 2;
        this.searchLabel.setPosition(screenRectangle.left() + LABEL_LEFT_PADDING, labelY);

        final int fieldX = this.searchLabel.getRight() + LABEL_SEARCH_GAP;
        // Reserves room right of the field for both paddings plus each button and its gap; one
        // 20-pixel button gives 16 + 24 = 40.
        int buttonWidth = RIGHT_PADDING * 2;
        for (AbstractWidget button : this.buttons) {
            buttonWidth += button.getWidth() + BUTTON_GAP;
        }
        this.searchField.setPosition(fieldX, startY);
        // The field takes whatever width remains up to the tab's right edge, clamped at 0 on very
        // narrow screens. With the 40 reserved above, the field ends 40 pixels from the edge, the
        // button starts 8 later and ends 12 pixels from the edge.
        this.searchField.setWidth(Math.max(0, screenRectangle.left() + screenRectangle.width() - fieldX - buttonWidth));

        int buttonX = this.searchField.getRight() + SEARCH_BUTTON_GAP;
        for (AbstractWidget button : this.buttons) {
            button.setPosition(buttonX, startY);
            buttonX += button.getWidth() + BUTTON_GAP;
        }

        // The list spans the full tab width and fills the height below the header; for a tab at
        // top 30 with height 200, listTop is 30 + 8 + 20 + 8 = 66 and the list gets 200 - 36 =
        // 164.
        final int listTop = this.searchField.getBottom() + LIST_TOP_GAP;
        this.volumeListWidget.updateSizeAndPosition(
                screenRectangle.width(),
                screenRectangle.height() - (listTop - screenRectangle.top()),
                listTop);
        // A relayout, such as a resize, rebuilds the rows but keeps the current scroll position.
        this.reload(false);
    }

    @Override
    public Layout getLayout() {
        return this.layout;
    }

    public String getSearchValue() {
        return this.searchField.getValue();
    }

    public void setSearchValue(String searchValue) {
        this.searchField.setValue(searchValue);
    }
}
