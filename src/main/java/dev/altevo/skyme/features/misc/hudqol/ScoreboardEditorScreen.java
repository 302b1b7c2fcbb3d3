/*
 * Edits the custom scoreboard held in HudQolConfig.CustomScoreboard: an ordered list of
 * ScoreboardLine entries and a list of hidden-line patterns, both changed in place through lines()
 * and hidden(). init() computes one layout from the screen size, clamps both selection indices and
 * builds the widgets for the current tab. Each structural action (add, delete, move, duplicate,
 * eye toggle, hide) changes the config, saves it and calls rebuildWidgets(), which keeps the list
 * scroll offsets and runs init() again. Text typed into an edit box writes straight into the
 * selected line or pattern and is written to disk on the next save or when the screen is removed.
 * Rendering draws frames, previews and labels against the geometry stored by init(), and then the
 * widgets draw over them; the nested ScrollList and Button widgets take their row drawing, clicks
 * and painting from small callback interfaces.
 */
package dev.altevo.skyme.features.misc.hudqol;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The custom-scoreboard editor, in one window.
 *
 * - Lines tab: left the line list (eye toggle per line), middle the selected
 * line's text, formatting and placement, right a variable chooser or the icon palette.
 * - Hide tab: left the hidden patterns, middle the selected pattern, right the live sidebar.
 * - bottom strip: the add / duplicate / delete / move controls for the left list.
 * - wide screens: a preview of the whole board on the far right.
 */
public class ScoreboardEditorScreen extends Screen {
    /**
     * Prefix of every translation key used here; the screen title is this prefix plus "title".
     */
    private static final String KEY = "skyme.misc.hudQol.scoreboardEditor.";
    /**
     * MARGIN is the minimum space between the panel and the screen edge; the panel sizing in
     * init() subtracts it on both sides.
     */
    private static final int MARGIN = 8;
    private static final int PAD = 8;
    /**
     * HEADER is the height of the title band. The tab buttons sit inside it at panelY + 4, and the
     * body starts at HEADER + PAD.
     */
    private static final int HEADER = 24;
    /**
     * CONTROL is the height shared by buttons, edit-box frames and the tool strip.
     */
    private static final int CONTROL = 16;
    private static final int GAP = 8;
    /**
     * Fixed widths of the left and right columns; the middle column gets whatever width is left
     * between them.
     */
    private static final int LEFT_WIDTH = 118;
    private static final int RIGHT_WIDTH = 112;
    private static final int PREVIEW_WIDTH = 150;

    /**
     * Screen passed to setScreen by onClose; a null parent is passed through as is.
     */
    private final @Nullable Screen parent;
    private Tab tab = Tab.LINES;
    /**
     * Index into lines(), or -1 when there is none. init() and delete() clamp it whenever the list
     * shrinks.
     */
    private int selected = 0;
    /**
     * Index into hidden() for the Hide tab, kept by the same rules as selected.
     */
    private int selectedHidden = 0;
    /**
     * Kept in a field so the query survives rebuilds. Each init() creates a new search box seeded
     * with this value.
     */
    private String search = "";
    // Lists rebuild when rows change or the tab flips; keep their offset so the
    // eye button the user just hit stays under the cursor.
    private double leftScroll = 0;
    /**
     * Right-list offset, saved and restored the same way as leftScroll. It is reset when the tab
     * changes, the icon palette toggles or the search text changes.
     */
    private double rightScroll = 0;

    // Geometry from the last init(); the render pass draws panels against it.
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int bodyTop;
    private int bodyBottom;
    private int leftX;
    private int midX;
    private int midWidth;
    private int rightX;
    private int previewX;
    /**
     * True when the screen is at least 600 px wide. It widens the panel and adds the board-preview
     * column at previewX.
     */
    private boolean wide;

    /**
     * These exist only while the current layout needs them. rebuildWidgets() clears all four, so
     * the render pass and insertAtCursor must check for null.
     */
    private @Nullable EditBox textBox;
    private @Nullable EditBox anchorBox;
    private @Nullable EditBox hideBox;
    private @Nullable EditBox searchBox;
    /**
     * Both lists are recreated on every init(); their scroll is carried over through leftScroll
     * and rightScroll.
     */
    private @Nullable ScrollList leftList;
    private @Nullable ScrollList rightList;

    public ScoreboardEditorScreen(@Nullable Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    /**
     * Glyph strings offered by the icon palette. A click inserts the string at index row * columns
     * + column at the text cursor.
     */
    static final List<String> ICONS = List.of("\u23e3", "\u2726", "\u2620", "\u2764", "\u26a1", "\u270e",
            "\u2748", "\u2618", "\u2e15", "\u2663", "\u2694", "\u2602", "\u273f", "\u231a", "\u26cf", "\u2692",
            "\u272a", "\u2605", "\u2606", "\u2666", "\u2660", "\u2665", "\u2600", "\u2601", "\u2744", "\u262f",
            "\u2691", "\u2693", "\u2714", "\u2716", "\u27a4", "\u279c", "\u25cf", "\u25c6", "\u25b2", "\u25bc",
            "\u25a0", "\u25a1", "\u266a", "\u266b", "\u2615", "\u2697", "\u2727", "\u2741", "\u231b", "\u2696",
            "\u2668", "\u0444", "\u2e0e", "\u263d", "\u272f", "\u26a0", "\u0d60", "\u2756", "\u271a", "\u2604",
            "\u2672");

    /** Button label and the &amp;code it inserts. */
    private static final String[][] STYLES = { { "B", "&l" }, { "I", "&o" }, { "U", "&n" }, { "S", "&m" }, { "R", "&r" } };

    /**
     * Side of one square palette cell. It is also the right list's row height while the palette is
     * open, so one list row holds one row of cells.
     */
    private static final int ICON_CELL = 14;

    /** The sixteen chat colors in code order 0–f; names come from the lang file. */
    private static final int[] COLORS = { 0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };

    /** Whether the right panel shows the icon palette instead of the variables. */
    private boolean iconsOpen = false;
    /**
     * Only the variables currently listed, without category headers. clickVariableForTesting
     * searches this list.
     */
    private List<ScoreboardVariables.Variable> shownVariables = List.of();
    private List<Object> variableRows = List.of(); // Category headers and variables, in display order.
    /**
     * Categories the user has expanded. The field is static, so open folds carry over to later
     * editor instances in the same run.
     */
    private static final Set<ScoreboardVariables.Category> OPEN = EnumSet.noneOf(ScoreboardVariables.Category.class);

    /** Live sidebar lines, refetched on every layout. */
    private List<String> sidebarLines = List.of();

    // --- config access ---

    private static HudQolConfig.CustomScoreboard config() {
        return CustomScoreboard.config();
    }

    private List<ScoreboardLine> lines() {
        return config().customLines;
    }

    private List<String> hidden() {
        return config().hiddenLines;
    }

    /**
     * Returns null both when selected is -1 and when the index has gone past the end of the list,
     * so callers need only a null check.
     */
    private @Nullable ScoreboardLine current() {
        List<ScoreboardLine> lines = lines();
        return selected >= 0 && selected < lines.size() ? lines.get(selected) : null;
    }

    // --- widget layout ---

    @Override
    protected void init() {
        // Geometry for a 700 x 400 screen: wide is true, the panel is 660 x 300, and it is
        // centered at (20, 50).
        wide = this.width >= 600;
        panelWidth = Math.min(this.width - MARGIN * 2, wide ? 660 : 520);
        panelHeight = Math.min(this.height - MARGIN * 2, 300);
        panelX = (this.width - panelWidth) / 2;
        panelY = (this.height - panelHeight) / 2;
        int contentX = panelX + PAD;
        int contentWidth = panelWidth - PAD * 2;
        // The footer row sits PAD above the panel bottom. With panelHeight 300 this gives bodyTop
        // = panelY + 32, bottomY = panelY + 276 and bodyBottom = panelY + 268.
        int bottomY = panelY + panelHeight - PAD - CONTROL;
        bodyTop = panelY + HEADER + PAD;
        bodyBottom = bottomY - PAD;
        // Columns are laid out from both ends. On a 660 panel, contentWidth is 644 and rightX is
        // contentX + 374 (644 - 112 - 158). midX is contentX + 126, leaving midWidth 240. On a
        // narrow 520 panel midWidth is 258.
        int previewWidth = wide ? PREVIEW_WIDTH + GAP : 0;
        leftX = contentX;
        rightX = contentX + contentWidth - RIGHT_WIDTH - previewWidth;
        midX = leftX + LEFT_WIDTH + GAP;
        midWidth = rightX - GAP - midX;
        previewX = rightX + RIGHT_WIDTH + GAP;

        // Pulls the selection back inside the list after a shrink. An empty list leaves -1 because
        // the second check needs a non-empty list.
        if (selected >= lines().size()) selected = lines().size() - 1;
        if (selected < 0 && !lines().isEmpty()) selected = 0;
        if (selectedHidden >= hidden().size()) selectedHidden = hidden().size() - 1;
        if (selectedHidden < 0 && !hidden().isEmpty()) selectedHidden = 0;
        // The sidebar snapshot is refreshed on each layout. The Hide tab's right list and match
        // count index into this list.
        sidebarLines = CustomScoreboard.hypixelLines();

        // Tabs share the header with the panel title.
        Button hideTab = button(Component.translatable(KEY + "tab.hide"), () -> switchTab(Tab.HIDE));
        Button linesTab = button(Component.translatable(KEY + "tab.lines"), () -> switchTab(Tab.LINES));
        // The Hide tab is placed first at the right edge, because the Lines tab is positioned 3 px
        // to the left of it.
        hideTab.setPosition(panelX + panelWidth - PAD - hideTab.getWidth(), panelY + 4);
        linesTab.setPosition(hideTab.getX() - 3 - linesTab.getWidth(), panelY + 4);
        // The selected flag makes Button draw the accent underline, which marks the active tab.
        linesTab.selected = tab == Tab.LINES;
        hideTab.selected = tab == Tab.HIDE;
        addRenderableWidget(linesTab);
        addRenderableWidget(hideTab);

        // The tool strip sits one control height above bodyBottom. The left list ends 4 px above
        // the strip, 216 px tall in a 300 px panel.
        int toolY = bodyBottom - CONTROL;
        int leftListY = bodyTop;
        int leftListHeight = toolY - 4 - leftListY;
        // Line rows are 22 px tall to hold two text lines (text at y+3, placement at y+12);
        // pattern rows are 13 px for one line. Row count is read live from the config list.
        leftList = new ScrollList(leftX, leftListY, LEFT_WIDTH, leftListHeight, tab == Tab.LINES ? 22 : 13,
                () -> tab == Tab.LINES ? lines().size() : hidden().size(), this::drawLeftRow, (row, mx, my) -> {
                    // The eye is tested first, so clicking it toggles visibility without moving
                    // the selection.
                    if (tab == Tab.LINES && onEye(mx, my, leftList.rowWidth())) {
                        toggleEye(row);
                        return;
                    }
                    // The selection is stored for the active tab only, then the layout is rebuilt
                    // so the middle panel shows the new row.
                    if (tab == Tab.LINES) selected = row; else selectedHidden = row;
                    leftScroll = leftList == null ? 0 : leftList.scroll;
                    rebuildWidgets();
                }, this::leftTooltip);
        // Restores the kept offset on the new list. ScrollList clamps it on the next frame if the
        // list is now shorter.
        leftList.scroll = leftScroll;
        addRenderableWidget(leftList);

        // Four tool buttons are 21 px wide. The down button takes the rest of the left column: 118
        // - 84 - 12 = 22 px, so five buttons and four 3 px gaps span exactly 118.
        int button = 21;
        Button add = new Button(button, CONTROL, Component.literal("+"), this::add).color(SkyMeUi.GOOD);
        Button duplicate = new Button(button, CONTROL, Component.empty(), this::duplicate)
                .painter(ScoreboardEditorScreen::drawDuplicateIcon);
        Button delete = new Button(button, CONTROL, Component.literal("-"), this::delete).color(SkyMeUi.BAD);
        Button up = new Button(button, CONTROL, Component.literal("\u2191"), () -> move(-1));
        Button down = new Button(LEFT_WIDTH - button * 4 - 3 * 4, CONTROL, Component.literal("\u2193"), () -> move(1));
        add.setTooltip(Tooltip.create(Component.translatable(KEY + (tab == Tab.LINES ? "add" : "addHidden"))));
        duplicate.setTooltip(Tooltip.create(Component.translatable(KEY + "duplicate")));
        delete.setTooltip(Tooltip.create(Component.translatable(KEY + "delete")));
        up.setTooltip(Tooltip.create(Component.translatable(KEY + "up")));
        down.setTooltip(Tooltip.create(Component.translatable(KEY + "down")));
        int cursorX = leftX;
        // Places the buttons left to right with 3 px gaps and registers each one.
        for (Button toolButton : List.of(add, duplicate, delete, up, down)) {
            toolButton.setPosition(cursorX, toolY);
            cursorX += toolButton.getWidth() + 3;
            addRenderableWidget(toolButton);
        }
        // On the Lines tab, current() already range-checks. The Hide tab repeats that check by
        // hand on selectedHidden.
        boolean hasLine = tab == Tab.LINES ? current() != null : selectedHidden >= 0 && selectedHidden < hidden().size();
        delete.active = hasLine;
        duplicate.active = hasLine;
        int selectedRow = tab == Tab.LINES ? selected : selectedHidden;
        int rowCount = tab == Tab.LINES ? lines().size() : hidden().size();
        // Up is disabled on the first row and down on the last, so move() never sees a target
        // outside the list from these buttons.
        up.active = hasLine && selectedRow > 0;
        down.active = hasLine && selectedRow < rowCount - 1;

        // The tab-specific widgets are added after the shared ones, and they set textBox,
        // anchorBox, hideBox or searchBox where they apply.
        if (tab == Tab.LINES) initLinesTab(); else initHideTab();

        // Footer: clock format on the left, Done on the right.
        Button clock = button(clockLabel(), () -> {
            // The clock format is saved at once, and the rebuild refreshes the button label from
            // clockLabel().
            config().clock24h = !config().clock24h;
            SkyMeConfigManager.save();
            rebuildWidgets();
        });
        clock.setTooltip(Tooltip.create(Component.translatable(KEY + "clock.@Tooltip")));
        clock.setPosition(contentX, bottomY);
        addRenderableWidget(clock);
        // Done is fixed at 80 px and right-aligned against the panel padding on the footer row.
        Button done = new Button(80, CONTROL, CommonComponents.GUI_DONE, this::onClose);
        done.setPosition(panelX + panelWidth - PAD - 80, bottomY);
        addRenderableWidget(done);
    }

    private Component clockLabel() {
        // The chosen 12h or 24h word is passed as an argument into the outer clock label.
        return Component.translatable(KEY + "clock",
                Component.translatable(KEY + (config().clock24h ? "clock.24h" : "clock.12h")));
    }

    private void initLinesTab() {
        // Everything in the middle panel depends on this line object. The responders below capture
        // it directly rather than re-reading selected.
        ScoreboardLine line = current();
        // Middle panel: the selected line. Right panel: palette or variables.
        int y = bodyTop + 10;
        // With no selected line the middle panel gets no widgets; drawLinesTab shows the empty
        // message instead.
        if (line != null) {
            // The responder writes every edit into line.text at once, so the previews read the new
            // text on the next frame before any save.
            textBox = box(midX, y, midWidth, line.text,
                    Component.translatable(KEY + "text.hint"), 256, text -> line.text = text);
            // The swatch row (bodyTop + 29) and the style row (bodyTop + 41) fill the gap between
            // the text box and the preview label at bodyTop + 57.
            addFormatting();
            int whereY = bodyTop + 85;
            // Opens the island chooser with this screen as its parent and the same line object, so
            // choices made there land on this line.
            Button where = button(Component.translatable(KEY + "where.button", whereLabel(line)),
                    () -> minecraft.gui.setScreen(new ScoreboardWhereScreen(this, line)));
            where.setWidth(midWidth);
            where.setPosition(midX, whereY);
            where.setTooltip(Tooltip.create(Component.translatable(KEY + "where.@Tooltip")));
            addRenderableWidget(where);
            // Only positions that need an anchor get the anchor box beside the cycler.
            int positionY = bodyTop + 105;
            // When an anchor is needed, the cycler and the anchor box split the width around a 4
            // px gap. With midWidth 240 each gets 118 px, and the box starts at midX + 122.
            int positionWidth = line.position.needsAnchor() ? (midWidth - 4) / 2 : midWidth;
            // Cycles through every Position value in declaration order and rebuilds so the anchor
            // box appears or disappears.
            Button aboutTemplates = new Button(positionWidth, CONTROL, line.position.label(), () -> {
                ScoreboardLine.Position[] positions = ScoreboardLine.Position.values();
                // The modulo wraps the last position back to the first, so the cycle never runs
                // out.
                line.position = positions[(line.position.ordinal() + 1) % positions.length];
                // A blank anchor gets a default text when an anchored position is entered. AFTER
                // gets one default and every other anchored position the other; an anchor that is
                // already set is kept.
                if (line.position.needsAnchor() && line.anchor.isBlank()) {
                    line.anchor = line.position == ScoreboardLine.Position.AFTER ? "Purse" : "www.hypixel.net";
                }
                rebuildWidgets();
            });
            aboutTemplates.setPosition(midX, positionY);
            aboutTemplates.setTooltip(Tooltip.create(Component.translatable(KEY + "position.@Tooltip")));
            addRenderableWidget(aboutTemplates);
            if (line.position.needsAnchor()) {
                // The anchor box fills the space right of the cycler and accepts at most 64
                // characters.
                anchorBox = box(midX + positionWidth + 4, positionY, midWidth - positionWidth - 4, line.anchor,
                        Component.translatable(KEY + "anchor.hint"), 64, anchor -> line.anchor = anchor);
                anchorBox.setTooltip(Tooltip.create(Component.translatable(KEY + "anchor.@Tooltip")));
            }
            int hideY = bodyTop + 125;
            // Color 0 leaves Button on its default text color, so only the "on" state is tinted
            // GOOD.
            Button hideEmpty = new Button(midWidth, CONTROL,
                    Component.translatable(KEY + "hideWhenEmpty",
                            Component.translatable(line.hideWhenEmpty ? "options.on" : "options.off")),
                    () -> {
                        line.hideWhenEmpty = !line.hideWhenEmpty;
                        rebuildWidgets();
                    }).color(line.hideWhenEmpty ? SkyMeUi.GOOD : 0);
            hideEmpty.setPosition(midX, hideY);
            hideEmpty.setTooltip(Tooltip.create(Component.translatable(KEY + "hideWhenEmpty.@Tooltip")));
            addRenderableWidget(hideEmpty);
        }
        // The palette needs a line to insert into; without a selected line the variable chooser
        // shows even if iconsOpen is set.
        if (iconsOpen && line != null) {
            // Clicking an icon inserts it at the text cursor, the way
            // styles and colors do.
            int columns = Math.max(1, (RIGHT_WIDTH - 6) / ICON_CELL);
            rightList = new ScrollList(rightX, bodyTop + 10, RIGHT_WIDTH, bodyBottom - bodyTop - 10, ICON_CELL,
                    () -> (ICONS.size() + columns - 1) / columns,
                    (graphics, row, rowX, rowY, rowWidth, rowHeight, hovered) -> drawIconRow(graphics, row, columns, rowX, rowY),
                    (row, mx, my) -> {
                        // The column is capped at the last one, so clicks in the spare right
                        // margin still pick a glyph. A click at mx 45 in row 2 gives column 3 and
                        // index 17; clicks in the 3 px left pad and past the last glyph are
                        // ignored.
                        int column = Math.min(columns - 1, (mx - 3) / ICON_CELL);
                        int index = row * columns + column;
                        if (mx >= 3 && index < ICONS.size()) insertAtCursor(ICONS.get(index));
                    },
                    row -> List.of());
        } else {
            // Each keystroke stores the query, recomputes the rows and jumps the list back to the
            // top so the first matches are visible.
            searchBox = box(rightX, bodyTop, RIGHT_WIDTH, search,
                    Component.translatable(KEY + "search.hint"), 32, value -> {
                        search = value;
                        filterVariables();
                        if (rightList != null) rightList.scroll = 0;
                    });
            // The rows must exist before the list is built, because its count supplier and drawer
            // read variableRows.
            filterVariables();
            // The variable list starts below the search box, CONTROL + 4 px under bodyTop.
            rightList = new ScrollList(rightX, bodyTop + CONTROL + 4, RIGHT_WIDTH, bodyBottom - bodyTop - CONTROL - 4,
                    12, () -> variableRows.size(), this::drawVariableRow,
                    (row, mx, my) -> clickVariableRow(row), this::variableTooltip);
        }
        // Both branches land here with rightList set, so the kept offset can be restored
        // unconditionally.
        rightList.scroll = rightScroll;
        addRenderableWidget(rightList);
        // Keyboard focus starts in the line text when one is shown, which is also where insertions
        // go.
        if (textBox != null) setInitialFocus(textBox);
    }

    private void initHideTab() {
        // Editor for the selected hidden line.
        int y = bodyTop + 10;
        if (selectedHidden >= 0 && selectedHidden < hidden().size()) {
            // The index is copied into a final local, so the responder always writes to the row
            // that was selected when this box was built.
            int index = selectedHidden;
            hideBox = box(midX, y, midWidth, hidden().get(index),
                    Component.translatable(KEY + "hide.hint"), 64, value -> hidden().set(index, value));
            setInitialFocus(hideBox);
        }
        // Lists the live sidebar, one 11 px row per line. A click turns that line's text into a
        // hidden pattern.
        rightList = new ScrollList(rightX, bodyTop + 10, RIGHT_WIDTH, bodyBottom - bodyTop - 10, 11,
                () -> sidebarLines.size(), this::drawSidebarRow,
                (row, mx, my) -> hideLine(sidebarLines.get(row)),
                row -> List.of(Component.translatable(KEY + "hide.click")));
        rightList.scroll = rightScroll;
        addRenderableWidget(rightList);
    }

    private void switchTab(Tab target) {
        // Clicking the tab that is already active does nothing, which keeps the scroll positions.
        if (tab == target) return;
        tab = target;
        // The two tabs list different rows, so kept offsets would point at unrelated content.
        leftScroll = 0;
        rightScroll = 0;
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Offsets are read before the superclass discards the old lists, because the rebuilt lists
        // start at 0 and init() copies these fields into them.
        if (rightList != null) rightScroll = rightList.scroll;
        if (leftList != null) leftScroll = leftList.scroll;
        // Drop references to the old edit boxes; the new layout recreates
        // only the ones it needs.
        textBox = null;
        anchorBox = null;
        hideBox = null;
        searchBox = null;
        // The superclass clears the widgets and runs init() again, which reads the fields saved
        // above.
        super.rebuildWidgets();
    }

    // --- actions ---

    private void filterVariables() {
        // The query is trimmed and lowercased. It is matched as is against the variable id and
        // case-insensitively against the description and the category label.
        String query = search.trim().toLowerCase(Locale.ROOT);
        // Searching bypasses the folds so a match can never be out of sight.
        List<ScoreboardVariables.Variable> shown = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        ScoreboardVariables.Category current = null;
        // Rows follow ScoreboardVariables.all() order. A header is added whenever the category
        // differs from the previous variable's, so each run of variables from one category gets
        // one header.
        for (ScoreboardVariables.Variable variable : ScoreboardVariables.all()) {
            if (!query.isEmpty()
                    && !variable.id().contains(query)
                    && !variable.description().getString().toLowerCase(Locale.ROOT).contains(query)
                    && !variable.category().label().getString().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            // Headers are added even for folded categories, as long as one of their variables
            // passed the filter, so folded groups stay visible and clickable.
            if (variable.category() != current) {
                current = variable.category();
                rows.add(current);
            }
            // A search lists every match whatever its fold; without a query only variables of open
            // categories are added.
            if (!query.isEmpty() || OPEN.contains(current)) {
                shown.add(variable);
                rows.add(variable);
            }
        }
        // Both lists are replaced together, so the row count and the row contents always agree
        // when the list reads them.
        shownVariables = shown;
        variableRows = rows;
    }

    private void clickVariableRow(int row) {
        Object clicked = variableRows.get(row);
        if (clicked instanceof ScoreboardVariables.Variable variable) {
            insertVariable(variable);
            return;
        }
        // variableRows holds only categories and variables, so anything that is not a variable is
        // a category header.
        ScoreboardVariables.Category category = (ScoreboardVariables.Category) clicked;
        // Categories open (and close) only in the unsearched view.
        if (!search.isBlank()) return;
        // remove() returns false when the category was closed, in which case it is added. One call
        // toggles the fold either way.
        if (!OPEN.remove(category)) OPEN.add(category);
        filterVariables();
    }

    private void add() {
        if (tab == Tab.LINES) {
            // Inserts just below the selection when one exists, otherwise appends. Three lines
            // with selected = 1 insert at slot 2; an empty list with selected = -1 inserts at slot
            // 0.
            int slot = selected + 1 <= lines().size() && selected >= 0 ? selected + 1 : lines().size();
            lines().add(slot, new ScoreboardLine("", ScoreboardLine.Position.BOTTOM, ""));
            // The selection follows the new row: 1 becomes 2 in the example above, and -1 becomes
            // the last index.
            selected = selected < 0 ? lines().size() - 1 : Math.min(selected + 1, lines().size() - 1);
        } else {
            // New patterns are blank and always appended, then selected so the middle box edits
            // them.
            hidden().add("");
            selectedHidden = hidden().size() - 1;
        }
        // Saves and rebuilds so the new row and its editor appear.
        changed();
    }

    /**
     * The formatting row: sixteen color swatches painted in their color with
     * the code as tooltip, the style buttons, and the icon palette toggle.
     * Swatches size to fit the middle panel's width.
     */
    private void addFormatting() {
        // Swatch cells are at most 10 px. With midWidth 240, cell is min(10, 15) = 10, so the
        // sixteen swatches use 160 px.
        int cell = Math.min(10, midWidth / 16);
        // Centers the swatch row: 240 - 160 leaves 80 px, so the row starts 40 px right of midX.
        int left = midX + (midWidth - cell * 16) / 2;
        String hex = "0123456789abcdef";
        for (int i = 0; i < 16; i++) {
            // Swatch i inserts "&" plus hex digit i, matching COLORS[i].
            final char code = hex.charAt(i);
            int rgb = COLORS[i];
            // A height of 9 is below Button's 10 px limit, so only the painter draws, with no
            // control frame behind it.
            Button swatch = new Button(cell - 1, 9, Component.empty(),
                    () -> insertAtCursor("&" + code))
                    .painter((graphics, x, y, width, height, hovered) -> {
                        // A one-pixel border turns the accent color on hover; the inner fill
                        // forces full alpha onto the RGB value.
                        graphics.fill(x, y, x + width, y + height, hovered ? SkyMeUi.ACCENT : 0xFF000000);
                        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000 | rgb);
                    });
            // The tooltip shows the code followed by the color's translated name, drawn in that
            // color.
            swatch.setTooltip(Tooltip.create(Component.literal("&" + code + "  ")
                    .append(Component.translatable(KEY + "color." + i).withColor(rgb))));
            swatch.setPosition(left + i * cell, bodyTop + 29);
            addRenderableWidget(swatch);
        }
        int x = midX;
        int y = bodyTop + 41;
        // Five style buttons, 14 px wide at a 16 px step, take 80 px from midX.
        for (String[] style : STYLES) {
            MutableComponent label = Component.literal(style[0]);
            // Only the button label gets the matching style; the inserted code comes from
            // style[1]. "R" falls to the default branch.
            label = switch (style[0]) {
                case "B" -> label.withStyle(ChatFormatting.BOLD);
                case "I" -> label.withStyle(ChatFormatting.ITALIC);
                case "U" -> label.withStyle(ChatFormatting.UNDERLINE);
                case "S" -> label.withStyle(ChatFormatting.STRIKETHROUGH);
                default -> label.withStyle(ChatFormatting.RESET);
            };
            Button styleButton = new Button(14, 12, label, () -> insertAtCursor(style[1]));
            styleButton.setTooltip(Tooltip.create(Component.translatable(KEY + "style." + style[0].toLowerCase(Locale.ROOT), style[1])));
            styleButton.setPosition(x, y);
            addRenderableWidget(styleButton);
            x += 16;
        }
        // The palette toggle fills the rest of the row: with x = midX + 80 its width is midWidth -
        // 80.
        Button icons = new Button(midX + midWidth - x, 12,
                Component.translatable(KEY + (iconsOpen ? "icons.close" : "icons.open")), () -> {
                    iconsOpen = !iconsOpen;
                    // Switching between palette and variables resets the right scroll, because the
                    // two lists have unrelated rows.
                    rightScroll = 0;
                    rebuildWidgets();
                });
        icons.selected = iconsOpen;
        icons.setTooltip(Tooltip.create(Component.translatable(KEY + "icons.@Tooltip")));
        icons.setPosition(x, y);
        addRenderableWidget(icons);
    }

    /**
     * Inserts at the text cursor. A two-character &amp; code wraps any
     * selected text and closes it with &amp;r.
     */
    private void insertAtCursor(String text) {
        // Insertion needs the line text box, so without one (Hide tab or no line) it does nothing.
        if (textBox == null) return;
        String selected = textBox.getHighlighted();
        // Only two-character codes starting with '&' wrap a selection. With "Hi" selected, "&c"
        // inserts "&cHi&r". A one-character icon just replaces the selection.
        boolean wrap = text.length() == 2 && text.charAt(0) == '&' && !selected.isEmpty();
        textBox.insertText(wrap ? text + selected + "&r" : text);
        // Focus goes back to the text box, so typing continues after a swatch, style or icon
        // click.
        setFocused(textBox);
    }

    private void duplicate() {
        // Inserts a copy right below the selected line.
        if (tab != Tab.LINES || current() == null) return;
        // The copy goes directly below the original, and the selection moves onto it.
        lines().add(selected + 1, current().copy());
        selected++;
        changed();
    }

    /** Flips whether a line is shown at all. */
    private void toggleEye(int row) {
        // Row indices outside the list, such as a click after the list shrank, are ignored.
        if (row < 0 || row >= lines().size()) return;
        ScoreboardLine line = lines().get(row);
        line.enabled = !line.enabled;
        changed();
    }

    /** Eye hit zone: the last 15 pixels of the row width, in the row's top part. */
    private static boolean onEye(int innerX, int inRow, int rowWidth) {
        // With no scrollbar, rowWidth is 118 and the zone is innerX 103 and up. With a scrollbar,
        // rowWidth is 113 and the zone starts at 98. inRow 12 or less keeps it to the top of a 22
        // px row.
        return innerX >= rowWidth - 15 && inRow <= 12;
    }

    private List<Component> leftTooltip(int row) {
        // An eye tooltip shows only while the pointer is over the eye of an existing row on the
        // Lines tab; other hovers show nothing.
        if (tab != Tab.LINES || leftList == null || row >= lines().size() || !leftList.hoveringEye) {
            return List.of();
        }
        return List.of(Component.translatable(KEY + (lines().get(row).enabled ? "eye.hide" : "eye.show")));
    }

    private void delete() {
        if (tab == Tab.LINES) {
            // With nothing selected there is nothing to delete, and no save happens.
            if (current() == null) return;
            lines().remove(selected);
            // Deleting the last row moves the selection up one. Emptying the list leaves -1.
            if (selected >= lines().size()) selected = lines().size() - 1;
        } else {
            if (selectedHidden < 0 || selectedHidden >= hidden().size()) return;
            hidden().remove(selectedHidden);
            if (selectedHidden >= hidden().size()) selectedHidden = hidden().size() - 1;
        }
        changed();
    }

    /**
     * direction is -1 for up and +1 for down, applied to the active tab's list.
     */
    private void move(int direction) {
        if (tab == Tab.LINES) {
            int target = selected + direction;
            // Invalid selections and targets past either end return without saving.
            if (current() == null || target < 0 || target >= lines().size()) return;
            // remove() runs before add(), so the target index applies to the shortened list.
            // Moving row 2 down removes it and reinserts it at 3, swapping it with its neighbor.
            lines().add(target, lines().remove(selected));
            selected = target;
        } else {
            int target = selectedHidden + direction;
            if (selectedHidden < 0 || selectedHidden >= hidden().size()
                    || target < 0 || target >= hidden().size()) return;
            hidden().add(target, hidden().remove(selectedHidden));
            selectedHidden = target;
        }
        changed();
    }

    private void changed() {
        // Saves before rebuilding, so the new config is on disk before init() reads it again.
        SkyMeConfigManager.save();
        rebuildWidgets();
    }

    private void insertVariable(ScoreboardVariables.Variable variable) {
        // Variables are referenced in line text as the id wrapped in braces, for example "{id}".
        String token = "{" + variable.id() + "}";
        // Without a line being edited, the variable starts a new line.
        if (current() == null || textBox == null) {
            // The new line is appended at BOTTOM with the token as its whole text and becomes the
            // selection.
            lines().add(new ScoreboardLine(token, ScoreboardLine.Position.BOTTOM, ""));
            selected = lines().size() - 1;
            changed();
            return;
        }
        // When a line is being edited, the token goes in at the cursor, replacing any highlighted
        // text.
        textBox.insertText(token);
        setFocused(textBox); // return to text editing
    }

    private void hideLine(String text) {
        // Sidebar text is trimmed. Blank lines and patterns already listed add nothing.
        String line = text.trim();
        if (line.isEmpty() || hidden().contains(line)) return;
        // Reuse the selected blank row, reading as "add here".
        if (selectedHidden >= 0 && selectedHidden < hidden().size()
                && hidden().get(selectedHidden).isBlank()) {
            // Filling the selected blank row keeps the selection where it is.
            hidden().set(selectedHidden, line);
        } else {
            // Otherwise the pattern is appended and selected, so the middle box shows it.
            hidden().add(line);
            selectedHidden = hidden().size() - 1;
        }
        changed();
    }

    // --- derived text ---

    private static Component whereLabel(ScoreboardLine line) {
        // An empty island list means every island. Otherwise the translated island labels are
        // joined with ", ".
        if (line.islands.isEmpty()) return Component.translatable(KEY + "where.everywhere");
        StringBuilder names = new StringBuilder();
        for (ScoreboardLine.Island island : line.islands) {
            if (!names.isEmpty()) names.append(", ");
            names.append(island.label().getString());
        }
        return Component.literal(names.toString());
    }

    /** Second line of a left-panel row: where and how the line is placed. */
    private static Component placeLabel(ScoreboardLine line) {
        // Three cases: no islands gives the "everywhere" text, one island gives its label, and
        // several give a count, so the row stays short.
        Component place = line.islands.isEmpty()
                ? Component.translatable(KEY + "where.everywhere")
                : line.islands.size() == 1
                ? line.islands.getFirst().label()
                : Component.translatable(KEY + "where.count", line.islands.size());
        // Anchored positions use a short per-position key that includes the anchor text; others
        // use the position's own label.
        Component placement = line.position.needsAnchor()
                ? Component.translatable(KEY + "position.short." + line.position.name().toLowerCase(Locale.ROOT), line.anchor)
                : line.position.label();
        return Component.translatable(KEY + "place", place, placement);
    }

    // --- rendering ---

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Panel, header band, title and list and box frames are drawn before the superclass, so
        // the widgets paint over them.
        SkyMeUi.panel(graphics, panelX, panelY, panelWidth, panelHeight);
        // Header band behind the title and tabs.
        graphics.fill(panelX + 3, panelY + 3, panelX + panelWidth - 3, panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelWidth - 6);
        graphics.text(font, title, panelX + PAD, panelY + PAD, SkyMeUi.TEXT, false);

        // List frames sit one pixel outside each list on every side.
        for (ScrollList list : new ScrollList[] { leftList, rightList }) {
            if (list != null) {
                SkyMeUi.inset(graphics, list.getX() - 1, list.getY() - 1,
                        list.getWidth() + 2, list.getHeight() + 2, SkyMeUi.SLOT);
            }
        }
        // Edit boxes are inset 4 px by box(). The frame at -4 with width + 8 and CONTROL height
        // covers the area box() was given, and it brightens while the box has focus.
        for (EditBox box : new EditBox[] { textBox, anchorBox, hideBox, searchBox }) {
            if (box != null) {
                SkyMeUi.inset(graphics, box.getX() - 4, box.getY() - 4, box.getWidth() + 8, CONTROL,
                        box.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
            }
        }

        // Tab-specific labels and the live preview are drawn here, over the frames and under the
        // widgets.
        if (tab == Tab.LINES) drawLinesTab(graphics); else drawHideTab(graphics);
        if (wide) drawBoardPreview(graphics);
        // The superclass then draws every registered widget.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void drawLinesTab(GuiGraphicsExtractor graphics) {
        ScoreboardLine line = current();
        // With no line selected, the middle column shows a wrapped empty-state message and nothing
        // else.
        if (line == null) {
            graphics.textWithWordWrap(font, Component.translatable(KEY + "empty"), midX, bodyTop + 4, midWidth, SkyMeUi.TEXT_MUTED, false);
            return;
        }

        // Middle: line inspector with a live preview; a line hidden while
        // empty previews its example values instead.
        graphics.text(font, Component.translatable(KEY + "text"), midX, bodyTop, SkyMeUi.TEXT_MUTED, false);
        int livePreviewY = bodyTop + 57;
        graphics.text(font, Component.translatable(KEY + "preview"), midX, livePreviewY, SkyMeUi.TEXT_MUTED, false);
        int previewY = bodyTop + 67;
        SkyMeUi.inset(graphics, midX, previewY, midWidth, 14, SkyMeUi.INSET);
        // The line text is resolved against current game values for the preview.
        ScoreboardTemplates.Resolved live = ScoreboardVariables.resolveLive(line.text);
        // A line marked hide-when-empty whose live result is empty would not show at all, so its
        // example resolution is previewed in gray instead.
        boolean condemned = line.hideWhenEmpty && live.empty();
        String rendered = condemned ? ScoreboardVariables.resolveExample(line.text).text() : live.text();
        // Text is shrunk to fit the preview box, never below 0.6. With midWidth 240 and text 468
        // px wide, 234 / 468 = 0.5 is raised to 0.6.
        float scale = Math.max(0.6f, Math.min(1f, (float) (midWidth - 6) / Math.max(1, font.width(rendered))));
        // The scissor keeps text clipped at 0.6 inside the 14 px preview box.
        graphics.enableScissor(midX + 1, previewY + 1, midX + midWidth - 1, previewY + 13);
        graphics.pose().pushMatrix();
        // (1 - scale) * 4 lowers smaller text to keep it vertically centered: 1.6 px at scale 0.6.
        graphics.pose().translate(midX + 3, previewY + 3 + (1 - scale) * 4);
        graphics.pose().scale(scale, scale);
        graphics.text(font, rendered, 0, 0, condemned ? 0xFF8A919C : SkyMeUi.TEXT_ON_DARK, false);
        graphics.pose().popMatrix();
        graphics.disableScissor();
        // The state label is picked in priority order: disabled, then example-only, then live on
        // this island, else shown only on other islands.
        String state = Component.translatable(KEY + (!line.enabled ? "preview.off"
                : condemned ? "preview.example"
                : line.showsOn(SkyblockState.mode()) ? "preview.live" : "preview.otherIsland")).getString();
        // The label is right-aligned on the preview heading row and turns WARN when the line is
        // off or previewed from examples.
        graphics.text(font, state,
                midX + midWidth - font.width(state),
                livePreviewY, line.enabled && !condemned ? SkyMeUi.TEXT_MUTED : SkyMeUi.WARN, false);

        // The palette has no search box, so its title takes that row.
        if (iconsOpen) {
            graphics.text(font, Component.translatable(KEY + "icons.title"), rightX, bodyTop, SkyMeUi.TEXT_MUTED, false);
        }
    }

    private void drawIconRow(GuiGraphicsExtractor graphics, int row, int columns, int x, int y) {
        for (int column = 0; column < columns; column++) {
            int index = row * columns + column;
            // The last row may be partly filled, so drawing stops at the first index past the end
            // of ICONS.
            if (index >= ICONS.size()) return;
            int cellX = x + 3 + column * ICON_CELL;
            // hoveredX is relative to the list's left edge, so the cell bounds are converted to
            // the same relative coordinates.
            boolean hovered = rightList != null && rightList.hoveredRow == row
                    && rightList.hoveredX >= cellX - x && rightList.hoveredX < cellX - x + ICON_CELL;
            if (hovered) graphics.fill(cellX, y, cellX + ICON_CELL - 1, y + ICON_CELL - 1, SkyMeUi.HOVER);
            // Center the glyph in its cell.
            String glyph = ICONS.get(index);
            // Centers each glyph by its measured width within the cell's 13 drawable pixels.
            graphics.text(font, glyph,
                    cellX + (ICON_CELL - 1 - font.width(glyph)) / 2,
                    y + 3, SkyMeUi.pick(0xFF2A2F38, 0xFFF2F5FA), false);
        }
    }

    /**
     * The duplicate icon: two outlined sheets overlapped.
     * 9×9, centered in its cell; the front sheet takes the hover color on hover.
     */
    private static void drawDuplicateIcon(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean hovered) {
        // The 9 x 9 icon is centered in the button: the back sheet spans x 3 to 8 and y 0 to 5,
        // the front sheet x 0 to 5 and y 3 to 8.
        int left = x + width / 2 - 4;
        int top = y + height / 2 - 4;
        int icon = SkyMeUi.TEXT;
        // The back sheet is outlined first so the front sheet's fill can cover the overlap.
        graphics.outline(left + 3, top, 6, 6, icon);
        // Front sheet: covers the back's lower-left edges.
        graphics.fill(left, top + 3, left + 6, top + 9, hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
        // The front outline goes on top of its own fill.
        graphics.outline(left, top + 3, 6, 6, icon);
    }

    /**
     * Show/hide toggle: an eye outline with a pupil while shown, struck
     * through with a slash while hidden.
     */
    private static void drawEye(GuiGraphicsExtractor graphics, int x, int y, boolean shown, int on) {
        int slash = 0xFFFF6B78; // salmon
        // Outline: 9 px wide, 5 tall; each segment is one stepped row.
        graphics.fill(x + 2, y, x + 7, y + 1, on); // top arc
        graphics.fill(x + 1, y + 1, x + 2, y + 2, on);
        graphics.fill(x + 7, y + 1, x + 8, y + 2, on);
        graphics.fill(x, y + 2, x + 1, y + 3, on);
        graphics.fill(x + 8, y + 2, x + 9, y + 3, on);
        graphics.fill(x + 1, y + 3, x + 2, y + 4, on);
        graphics.fill(x + 7, y + 3, x + 8, y + 4, on);
        graphics.fill(x + 2, y + 4, x + 7, y + 5, on); // bottom arc
        // A shown line gets a 3 x 3 pupil in the middle; a hidden line gets the slash and no
        // pupil.
        if (shown) {
            graphics.fill(x + 3, y + 1, x + 6, y + 4, on); // pupil
        } else {
            // Diagonal slash across the eye.
            for (int step = 0; step < 7; step++) {
                // Integer steps of 6 / 7 climb the slash: step 0 fills y+5, step 3 fills y+3, step
                // 6 fills y+0, running from bottom-left to top-right across x+1 to x+7.
                graphics.fill(x + 1 + step, y + 5 - step * 6 / 7, x + 2 + step, y + 6 - step * 6 / 7, slash);
            }
        }
    }

    private void drawHideTab(GuiGraphicsExtractor graphics) {
        // Right panel: the live sidebar.
        graphics.text(font, Component.translatable(KEY + "hide.current"), rightX, bodyTop, SkyMeUi.TEXT_MUTED, false);
        // hideBox is built only when a pattern is selected, so its absence means there is nothing
        // to inspect.
        if (hideBox == null) {
            graphics.textWithWordWrap(font, Component.translatable(KEY + "hide.empty"),
                    midX, bodyTop + 4, midWidth, SkyMeUi.TEXT_MUTED, false);
            return;
        }
        graphics.text(font, Component.translatable(KEY + "hide.label"), midX, bodyTop, SkyMeUi.TEXT_MUTED, false);
        // Trimmed, because surrounding spaces in the edit box should not change what matches.
        String pattern = hidden().get(selectedHidden).trim();
        // A blank pattern counts as matching nothing rather than being tested against every
        // sidebar line.
        long matching = pattern.isEmpty() ? 0 : sidebarLines.stream()
                .filter(line -> CustomScoreboard.hiddenBy(line, pattern)).count();
        // The match count and the help text sit below the pattern box, which ends at bodyTop + 10
        // + CONTROL.
        graphics.textWithWordWrap(font,
                Component.translatable(KEY + "hide.matches", matching),
                midX, bodyTop + 10 + CONTROL + 4, midWidth, SkyMeUi.TEXT_MUTED, false);
        graphics.textWithWordWrap(font, Component.translatable(KEY + "hide.help"),
                midX, bodyTop + 10 + CONTROL + 18, midWidth, SkyMeUi.TEXT_MUTED, false);
    }

    /**
     * Scaled-down preview of the custom scoreboard as the current lines
     * render it (unsaved edits included), shrunk to fit the preview panel.
     */
    private void drawBoardPreview(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.translatable(KEY + "board"), previewX, bodyTop, SkyMeUi.TEXT_MUTED, false);
        int viewY = bodyTop + 11;
        int viewHeight = bodyBottom - viewY;
        SkyMeUi.inset(graphics, previewX, viewY, PREVIEW_WIDTH, viewHeight, SkyMeUi.INSET);

        // The board's unscaled size comes from the element itself, so the preview follows whatever
        // lines it would render.
        int width = CustomScoreboard.ELEMENT.width(false);
        int height = CustomScoreboard.ELEMENT.height(false);
        // Shrinks only, never enlarges. A 200 x 150 board in a 150 x 225 view gives min(142 / 200,
        // 217 / 150) = 0.71.
        float scale = Math.min(1f, Math.min((PREVIEW_WIDTH - 8f) / width, (viewHeight - 8f) / height));
        graphics.enableScissor(previewX + 1, viewY + 1, previewX + PREVIEW_WIDTH - 1, bodyBottom - 1);
        graphics.pose().pushMatrix();
        // Centers the scaled board horizontally and starts it 4 px below the view top.
        graphics.pose().translate(previewX + (PREVIEW_WIDTH - width * scale) / 2, viewY + 4);
        graphics.pose().scale(scale, scale);
        CustomScoreboard.ELEMENT.render(graphics, false, 0f);
        graphics.pose().popMatrix();
        graphics.disableScissor();
    }

    private void drawLeftRow(GuiGraphicsExtractor graphics, int row, int x, int y, int width, int height, boolean hovered) {
        // The selected row depends on the active tab's index.
        boolean selectedRow = row == (tab == Tab.LINES ? selected : selectedHidden);
        SkyMeUi.control(graphics, x + 1, y + 1, width - 2, height - 2, hovered || selectedRow, true);
        // A 2 px accent bar on the left edge marks the selected row.
        if (selectedRow) graphics.fill(x + 1, y + 2, x + 3, y + height - 2, SkyMeUi.ACCENT);
        if (tab == Tab.LINES) {
            ScoreboardLine line = lines().get(row);
            // A blank line shows the "new line" placeholder; other text goes through
            // ScoreboardTemplates.colors before drawing.
            String text = line.text.isBlank() ? Component.translatable(KEY + "newLine").getString()
                    : ScoreboardTemplates.colors(line.text);
            // The regex strips every section-sign code pair, then one dark-gray code is prefixed
            // so disabled lines read as dimmed.
            if (!line.enabled) text = "\u00a78" + text.replaceAll("\u00a7.", ""); // dim = hidden here
            // Text is cut to width - 24 to keep the eye column at the right clear.
            drawOnDark(graphics, font.plainSubstrByWidth(text, width - 24), x + 5, y + 3, width - 20);
            // Placement, both axes as words: where × how.
            graphics.text(font, font.plainSubstrByWidth(placeLabel(line).getString(), width - PAD - 2),
                    x + 5, y + 12, line.enabled ? SkyMeUi.TEXT_MUTED : SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 128), false);
            // Eye: bright while the line shows, muted "closed" while it doesn't.
            boolean eyeHovered = leftList != null && leftList.hoveredRow == row && leftList.hoveringEye;
            // The eye uses the accent color while its zone is hovered, otherwise bright for shown
            // lines and muted for hidden ones.
            int callout = eyeHovered ? SkyMeUi.ACCENT : line.enabled ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED;
            // Drawn 13 px from the row's right edge at y + 4, inside the zone onEye tests.
            drawEye(graphics, x + width - 13, y + 4, line.enabled, callout);
        } else {
            // Pattern rows show the raw pattern text, or a muted placeholder while blank.
            String pattern = hidden().get(row);
            graphics.text(font, font.plainSubstrByWidth(
                            pattern.isBlank() ? Component.translatable(KEY + "hide.new").getString() : pattern, width - PAD - 2),
                    x + 5, y + 2, pattern.isBlank() ? SkyMeUi.TEXT_MUTED : SkyMeUi.TEXT, false);
        }
    }

    /** Draws a self-colored line on a dark backing so any color stays readable. */
    private void drawOnDark(GuiGraphicsExtractor graphics, String text, int textX, int textY, int maxWidth) {
        // The dark backing is 2 px wider than the text but never reaches past maxWidth - 2.
        int inkWidth = Math.min(maxWidth - 2, font.width(text) + 2);
        graphics.fill(textX - 2, textY - 1, textX + inkWidth, textY + 9, 0xC0101318);
        graphics.text(font, text, textX, textY, SkyMeUi.TEXT_ON_DARK,false);
    }

    private void drawVariableRow(GuiGraphicsExtractor graphics, int row, int x, int y, int width, int height, boolean hovered) {
        if (hovered) graphics.fill(x + 1, y, x + width - 1, y + height, SkyMeUi.HOVER);
        if (variableRows.get(row) instanceof ScoreboardVariables.Category category) {
            // Headers show as open during a search, matching filterVariables, which lists every
            // match then.
            boolean open = !search.isBlank() || OPEN.contains(category);
            // Divider below the category header.
            graphics.fill(x + 1, y + height - 1, x + width - 1, y + height,
                    SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 64));
            // The label is cut to leave room for the right-aligned variable count plus 12 px.
            String count = String.valueOf(ScoreboardVariables.count(category));
            String label = font.plainSubstrByWidth(
                    (open ? "\u25be " : "\u25b8 ") + category.label().getString(),
                    width - 12 - font.width(count));
            graphics.text(font, label, x + 3, y + 2, SkyMeUi.TEXT, false);
            graphics.text(font, count, x + width - 3 - font.width(count), y + 2, SkyMeUi.TEXT_MUTED, false);
            return;
        }
        ScoreboardVariables.Variable variable = (ScoreboardVariables.Variable) variableRows.get(row);
        // The token is drawn indented at x + 9, in the same "{id}" form that insertVariable
        // inserts.
        String token = "{" + variable.id() + "}";
        graphics.text(font, token, x + 9, y + 2, SkyMeUi.pick(SkyMeUi.ACCENT, 0xFF8FE0FF), false);
        // Example after the token, space permitting; color codes stripped
        // — the row is muted gray and the full example lives in the tooltip.
        int tokenEnd = x + 9 + font.width(token) + 4;
        // room is the space between the token (plus 4 px) and the right padding. The example is
        // drawn only when more than 12 px remain.
        int room = x + width - 3 - tokenEnd;
        if (room > 12) {
            // Example text is colorized, stripped of section-sign pairs, cut to fit and
            // right-aligned.
            String example = font.plainSubstrByWidth(ScoreboardTemplates.colors(variable.example()).replaceAll("\u00a7.", ""), room);
            graphics.text(font, example, x + width - 3 - font.width(example), y + 2, SkyMeUi.TEXT_MUTED, false);
        }
    }

    private List<Component> variableTooltip(int row) {
        // Header tooltips show the category name and how many variables it holds.
        if (variableRows.get(row) instanceof ScoreboardVariables.Category category) {
            return List.of(category.label(),
                    Component.translatable(KEY + "category.click", ScoreboardVariables.count(category)));
        }
        ScoreboardVariables.Variable variable = (ScoreboardVariables.Variable) variableRows.get(row);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("{" + variable.id() + "}").withColor(0x55CDFC));
        lines.add(variable.description());
        // The example keeps its colors here, unlike the stripped copy in the row.
        lines.add(Component.translatable(KEY + "example", Component.literal(ScoreboardTemplates.colors(variable.example()))));
        // The current value is looked up by id; an empty result shows the "none" text.
        String now = ScoreboardVariables.value(variable.id());
        lines.add(Component.translatable(KEY + "now",
                now.isEmpty() ? Component.translatable(KEY + "now.none") : Component.literal(now)));
        return lines;
    }

    private void drawSidebarRow(GuiGraphicsExtractor graphics, int row, int x, int y, int width, int height, boolean hovered) {
        String line = sidebarLines.get(row);
        // Lines already hidden by some pattern are struck through in the BAD color.
        boolean hidden = CustomScoreboard.isHidden(line);
        if (hovered) graphics.fill(x + 1, y, x + width - 1, y + height, SkyMeUi.HOVER);
        // Blank sidebar lines are drawn as a dot so they still have a visible row.
        String label = line.isBlank() ? "\u00b7" : line;
        label = font.plainSubstrByWidth(label, width - 6);
        graphics.text(font, hidden ? Component.literal(label).withStyle(ChatFormatting.STRIKETHROUGH)
                : Component.literal(label),x + 3, y + 2,
                hidden ? SkyMeUi.BAD : SkyMeUi.TEXT,false);
    }

    @Override
    public void removed() {
        SkyMeConfigManager.save(); // quitting mid-edit must not lose the last keystrokes
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; saving happens in removed().
        minecraft.gui.setScreen(parent);
    }

    /**
     * The two editor modes; the active one decides what the left list and middle panel hold.
     */
    public enum Tab { LINES, HIDE }

    // --- test hooks and helpers ---

    public void selectForTesting(Tab nextTab, int index) {
        // Sets an index directly without range checks; the rebuild's init() clamps it.
        tab = nextTab;
        if (tab == Tab.LINES) selected = index; else selectedHidden = index;
        rebuildWidgets();
    }

    public void actForTesting(String action) {
        // Runs the tool-strip actions by name, without the enabled checks the buttons apply.
        switch (action) {
            case "add" -> add();
            case "delete" -> delete();
            case "up" -> move(-1);
            case "down" -> move(1);
            // Any other name throws, naming the action in the message.
            default -> throw new IllegalArgumentException(action);
        }
    }

    public void eyeForTesting(int row) {
        toggleEye(row);
    }

    public void duplicateForTesting() {
        duplicate();
    }

    public void insertForTesting(String text) {
        insertAtCursor(text);
    }

    public void iconsForTesting(boolean open) {
        // Toggles the palette without the button's scroll reset.
        iconsOpen = open;
        rebuildWidgets();
    }

    public void clickVariableForTesting(String id) {
        // Sets the query to the id, so filtering lists every match. Each shown variable whose id
        // equals the query exactly is inserted, even though the search box is not updated.
        search = id;
        filterVariables();
        for (ScoreboardVariables.Variable variable : shownVariables) {
            if (variable.id().equals(id)) insertVariable(variable);
        }
    }

    public void searchForTesting(String query) {
        // Goes through the box's responder, so it only works when the search box exists: the Lines
        // tab with the palette closed.
        if (searchBox != null) searchBox.setValue(query);
    }

    public void toggleCategoryForTesting(ScoreboardVariables.Category category) {
        // Clicks the category's header row; a category with no row does nothing.
        int row = variableRows.indexOf(category);
        if (row >= 0) clickVariableRow(row);
    }

    public int variableRowsForTesting() {
        return variableRows.size();
    }

    public List<String> shownVariablesForTesting() {
        return shownVariables.stream().map(ScoreboardVariables.Variable::id).toList();
    }

    public int selectedForTesting() {
        return selected;
    }

    public @Nullable EditBox textBoxForTesting() {
        return textBox;
    }

    private EditBox box(int x, int y, int width, String initial, Component hint, int maxLength, Consumer<String> onChange) {
        // The widget is inset 4 px from the given area and is one text line (9 px) tall; the frame
        // drawn in extractRenderState fills the rest.
        EditBox box = new EditBox(font, x + 4, y + 4, width - 8, 9, hint);
        box.setBordered(false);
        box.setTextColor(SkyMeUi.TEXT);
        box.setTextShadow(false);
        box.setMaxLength(maxLength);
        // Masking with 0xFFFFFF drops the alpha byte of the muted color before it is used for the
        // hint.
        box.setHint(hint.copy().withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
        // The value is set before the responder is attached, so seeding the box does not call
        // onChange or write to the config.
        box.setValue(initial);
        box.setResponder(onChange);
        addRenderableWidget(box);
        return box;
    }

    private Button button(Component label, Runnable action) {
        // Width is the label's measured width plus 12 px of side padding.
        return new Button(font.width(label) + 12, CONTROL, label, action);
    }

    @FunctionalInterface
    interface RowDrawer {
        /**
         * x and width describe the row's drawable area, which already excludes the scrollbar
         * gutter when there is one.
         */
        void draw(GuiGraphicsExtractor graphics, int row, int x, int y, int width, int height, boolean hovered);
    }

    @FunctionalInterface
    interface RowClick {
        /**
         * innerX is relative to the list's left edge; innerY is relative to the clicked row's top,
         * with scroll already applied.
         */
        void click(int row, int innerX, int innerY);
    }

    @FunctionalInterface
    interface Painter {
        /**
         * Gets the button's bounds and hover state for custom content.
         */
        void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean hovered);
    }

    /** Framed scrollable list panel: hover/select rows and a visible scrollbar. */
    static final class ScrollList extends AbstractWidget {
        private final RowDrawer drawer;
        private final RowClick onClick;
        /**
         * Returns the tooltip lines for a hovered row; an empty list shows none.
         */
        private final IntFunction<List<Component>> tooltip;
        /**
         * Read on every use, so the list follows its backing data without being rebuilt.
         */
        private final IntSupplier count;
        private final int rowHeight;
        /**
         * Offset in pixels from the top of the content. The screen reads and writes it to carry
         * the position across rebuilds.
         */
        double scroll = 0;
        /**
         * -1 while the pointer is off the list or past the last row.
         */
        int hoveredRow = -1;
        int hoveredX = 0;
        /**
         * Computed for every list, but only the left list's row layout places an eye in that zone.
         */
        boolean hoveringEye = false;

        ScrollList(int x, int y, int width, int height, int rowHeight, IntSupplier count, RowDrawer drawer,
                   RowClick onClick, IntFunction<List<Component>> tooltip) {
            super(x, y, width, height, Component.empty());
            this.rowHeight = rowHeight;
            this.count = count;
            this.drawer = drawer;
            this.onClick = onClick;
            this.tooltip = tooltip;
        }

        /** Row content width, excluding the scrollbar gutter when it shows. */
        int rowWidth() {
            // The 5 px scrollbar gutter is removed only while there is something to scroll.
            return width - (maxScroll() > 0 ? 5 : 0);
        }

        private int maxScroll() {
            // 10 rows of 22 px in a 200 px list give 220 - 200 + 2 = 22 px of scroll; content that
            // fits gives 0.
            return Math.max(0, count.getAsInt() * rowHeight - height + 2);
        }

        private int rowAt(double mouseY) {
            // Subtracts the list top and 1 px border, adds the scroll, and divides by row height.
            // With scroll 0, a point 31 px below the top is row 1 for 22 px rows; points outside
            // the rows give -1.
            int row = (int) Math.floor((mouseY - getY() - 1 + scroll) / rowHeight);
            return row >= 0 && row < count.getAsInt() ? row : -1;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // Clamp every frame, not just on scroll: the list may have shrunk
            // since the kept offset was taken.
            scroll = Math.clamp(scroll, 0, maxScroll());
            // The bar and gutter show only while content overflows, matching rowWidth().
            boolean bar = maxScroll() > 0;
            // Rows shift under the gutter; hit math tracks the same width.
            int rowWidth = width - (bar ? 5 : 0);
            // Hover is cleared whenever the pointer leaves the widget, so a stale row never stays
            // highlighted.
            hoveredRow = isMouseOver(mouseX, mouseY) ? rowAt(mouseY) : -1;
            hoveredX = mouseX - getX();
            // The in-row y uses the same formula as onClick, so the hover highlight and the click
            // hit test agree.
            hoveringEye = hoveredRow >= 0 && onEye(hoveredX, (int) (mouseY - getY() - 1 + scroll) - hoveredRow * rowHeight, rowWidth);
            // Clips drawing to the list, inside its 1 px top and bottom border.
            graphics.enableScissor(getX(), getY() + 1, getX() + width, getY() + height - 1);
            int count = this.count.getAsInt();
            for (int row = 0; row < count; row++) {
                // Rows start 1 px below the top and move up by the scroll offset.
                int rowY = getY() + 1 + row * rowHeight - (int) scroll;
                // Rows fully outside the list are skipped, so long lists only draw what can be
                // seen.
                if (rowY + rowHeight < getY() || rowY > getY() + height) continue;
                drawer.draw(graphics, row, getX(), rowY, rowWidth, rowHeight, row == hoveredRow);
            }
            graphics.disableScissor();
            if (bar) {
                int track = height - 2;
                // The thumb is proportional to the visible share, at least 10 px. A 198 px track
                // over 220 px of content gives 198 * 198 / 220 = 178.
                int thumb = Math.max(10, track * track / (count * rowHeight));
                // Spreads the thumb's free travel in proportion to scroll / maxScroll; the bar
                // only draws when maxScroll is positive, so this never divides by zero.
                int thumbY = getY() + 1 + (int) ((track - thumb) * (scroll / maxScroll()));
                graphics.fill(getX() + width - 4, getY() + 1, getX() + width - 1, getY() + height - 1, SkyMeUi.withAlpha(SkyMeUi.SLOT_SHADOW, 96));
                graphics.fill(getX() + width - 4, thumbY, getX() + width - 1, thumbY + thumb, SkyMeUi.ACCENT_DIM);
            }
            if (hoveredRow >= 0) {
                // Asks for tooltip lines for the hovered row and queues them for the next frame
                // only when there are some.
                var lines = tooltip.apply(hoveredRow);
                if (!lines.isEmpty()) graphics.setComponentTooltipForNextFrame(Minecraft.getInstance().font, lines, mouseX, mouseY);
            }
        }

        @Override
        public void onClick(MouseButtonEvent click, boolean doubleClick) {
            // Clicks between rows or below the last one are ignored, because rowAt returns -1 for
            // them.
            int row = rowAt(click.y());
            if (row >= 0) onClick.click(row, (int) click.x() - getX(), (int) (click.y() - getY() - 1 + scroll) - row * rowHeight);
        }

        @Override
        public boolean mouseScrolled(double relativeX, double relativeY, double scrollX, double scrollY) {
            // Returns false when nothing can scroll, so the wheel event can go to other widgets.
            if (maxScroll() <= 0) return false;
            // One wheel notch moves two rows, clamped to the valid range.
            scroll = Math.clamp(scroll - scrollY * rowHeight * 2, 0, maxScroll());
            return true;
        }
    }

    /** Compact button in the editor's style; selected ones get an accent underline. */
    static final class Button extends AbstractButton {
        private final Runnable action;
        /**
         * 0 means no custom color; the default text color is used instead.
         */
        private int textColor = 0;
        private @Nullable Painter painter = null;
        /**
         * Draws the accent underline and the highlighted frame; the tabs and the palette toggle
         * use it.
         */
        boolean selected = false;

        Button(int width, int height, Component label, Runnable action) {
            super(0, 0, width, height, label);
            this.action = action;
        }

        /**
         * Returns this so the color can be chained onto the constructor.
         */
        Button color(int color) {
            this.textColor = color;
            return this;
        }

        Button painter(Painter painter) {
            this.painter = painter;
            return this;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            action.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // The height test separates the 9 px color swatches, painted bare, from full-size
            // painted buttons such as duplicate, which keep their frame.
            if (painter != null && height < 10) { // small painted swatches: no frame around the paint
                painter.draw(graphics, getX(), getY(), width, height, isHoveredOrFocused());
                return;
            }
            // The frame brightens when hovered, focused or selected, and uses the inactive look
            // when disabled.
            SkyMeUi.control(graphics, getX(), getY(), width, height, isHoveredOrFocused() || selected, active);
            if (painter != null) {
                painter.draw(graphics, getX(), getY(), width, height, isHoveredOrFocused());
                return;
            }
            if (selected) graphics.fill(getX() + 2, getY() + height - 3, getX() + width - 2, getY() + height - 1, SkyMeUi.ACCENT);
            Font font = Minecraft.getInstance().font;
            // Disabled buttons are always muted. Active ones use textColor when set, else the
            // default text color.
            int color = active ? textColor != 0 ? textColor : SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED;
            Component message = getMessage();
            // A label wider than width - 6 is cut to width - 12 and given an ellipsis, so the
            // clipped text stays within the frame.
            String clipped = font.width(message) > width - 6
                    ? font.plainSubstrByWidth(message.getString(), width - 12) + "\u2026" : null;
            int tw = clipped != null ? font.width(clipped) : font.width(message);
            int tx = getX() + (width - tw) / 2;
            int ty = getY() + (height - 8) / 2; // caps, not the font's 9px metric
            if (clipped != null) graphics.text(font, clipped, tx, ty, color, false);
            else graphics.text(font, message, tx, ty, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            // Narration uses the standard button text, unlike ScrollList, which narrates nothing.
            defaultButtonNarrationText(narration);
        }
    }
}
