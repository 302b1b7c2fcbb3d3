/*
 * Extends the vanilla edit box into the item list search field: it colors each character by what
 * the filter parser makes of its token, offers a grayed Tab completion, toggles an
 * inventory-search mode on double click, and draws a result label and a hover help legend. The
 * formatter registered in the constructor calls format for each visible slice, which refreshes the
 * cached per-character colors whenever the value changes and asks colorAt for each character.
 * ghostText is shared by keyPressed (Tab accepts it) and rendering (draws it). helpShown keeps
 * hover timing in hoverSince, while extractHelp only draws the legend, so deciding to draw it is a
 * separate call.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.ItemFilters;
import dev.altevo.skyme.features.itemlist.ItemListCategoryFilter;
import dev.altevo.skyme.features.itemlist.ItemSearch;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Item list search field with filter highlighting, Tab completion and a filter help popup. */
public class SearchBox extends EditBox {
    private static final int TEXT_GRAY = 0xFFE0E0E0; 
    private static final int SOFT_RED = 0xFFDF5050;
    private static final int PINK = 0xFFFFCCCC;
    private static final int GREEN = 0xFF00FF00;
    private static final int YELLOW = 0xFFFFFF55;
    private static final int AQUA = 0xFF55FFFF;
    private static final int ORANGE = 0xFFFFAA55;
    private static final int GHOST = 0xFF808080;
    /**
     * Milliseconds the mouse must stay on the empty box before helpShown reports true.
     */
    private static final long HELP_DELAY_MS = 600;

    /**
     * Each row is the example syntax, drawn literally in the accent color, and the suffix of its
     * translation key "skyme.itemList.filters.<suffix>".
     */
    private static final List<String[]> HELP = List.of(
        new String[] {"$>1m  $1m-10m", "value"},
        new String[] {"is:pet rune enchant", "kind"},
        new String[] {"is:armor weapon tool", "item"},
        new String[] {"is:minion dungeon", "more"},
        new String[] {"is:bazaar ah npc", "market"},
        new String[] {"is:museum favorite", "museum"},
        new String[] {"is:recomb starred", "menu"},
        new String[] {"is:dyed skinned gemmed", "menuMore"},
        new String[] {"rarity:leg  r:>=epic", "rarity"},
        new String[] {"type:sword", "type"},
        new String[] {"stat:str>100", "stat"},
        new String[] {"ench:sharp>=6", "ench"},
        new String[] {"reforge:withered  stars:5", "reforge"},
        new String[] {"id:hyp  #hyp", "id"},
        new String[] {"sort:price cheap rarity", "sort"},
        new String[] {"-is:pet  -word", "not"},
        new String[] {"a | b   a & b   @pets", "combine"}
    );

    private static final int BORDER = 0xFFA0A0A0;
    private static final int BORDER_ACTIVE = 0xFFEEFF00;

    private final Font font;
    /**
     * Flipped by a double click and picks the border color, BORDER_ACTIVE while on.
     */
    private boolean inventorySearch = false;
    private boolean noResults = false;
    private String resultText = "";
    /**
     * Set together with resultText, resultInside and centered through setResult, and only drawn
     * while resultText is non-empty.
     */
    private int resultColor = 0;
    private boolean resultInside = true;
    private boolean centered = false;
    @Nullable private Runnable onInventorySearchToggle = null;
    /**
     * The value filterColors was computed for; colorAt only uses filterColors while the current
     * value still equals it.
     */
    private String coloredText = "";
    private int[] filterColors = new int[0];
    /**
     * Time the current hover on the empty box began, or 0 when no hover is in progress.
     */
    private long hoverSince = 0;
    @Nullable private AbstractWidget overlay = null;

    /** A widget drawn on top of the box; hovering it does not count as hovering the box. */
    public void setOverlay(AbstractWidget overlay) {
        this.overlay = overlay;
    }

    public SearchBox(Font font) {
        super(font, 0, 0, 100, 16, Component.translatable("skyme.itemList.search"));
        this.font = font;
        setMaxLength(999);
        setBordered(true);
        // The formatter receives the visible slice of the value and the index where that slice
        // starts in the full value.
        addFormatter(this::format);
    }

    public void setOnInventorySearchToggle(Runnable onInventorySearchToggle) {
        this.onInventorySearchToggle = onInventorySearchToggle;
    }

    public boolean inventorySearch() {
        return inventorySearch;
    }

    public void setInventorySearch(boolean inventorySearch) {
        this.inventorySearch = inventorySearch;
    }

    /** Tint the text to signal no matches; kept separate from the sort result text. */
    public void setNoResults(boolean noResults) {
        this.noResults = noResults;
    }

    /** Result text drawn at the box's right side; empty text hides it. */
    public void setResult(String resultText, int resultColor, boolean resultInside, boolean centered) {
        this.centered = centered;
        this.resultText = resultText;
        this.resultColor = resultColor;
        this.resultInside = resultInside;
    }

    @Override
    public int getInnerWidth() {
        // Keeps 16 pixels at the right edge out of the text area, so text and ghost completion
        // stop before the right-hand result label.
        return Math.max(0, super.getInnerWidth() - 16);
    }

    /**
     * Builds one styled piece per character; adding start to the slice index maps it back into the
     * full value, so colors stay right when the box scrolls. The filterColors cache is rebuilt
     * here only when the value has changed since the last call.
     */
    private FormattedCharSequence format(String s, int start) {
        FormattedCharSequence[] pieces = new FormattedCharSequence[s.length()];
        String text = getValue();
        if (!text.equals(coloredText)) {
            coloredText = text;
            filterColors = filterColors(text);
        }
        for (int i = 0; i < s.length(); i++) {
            pieces[i] = FormattedCharSequence.forward(
                String.valueOf(s.charAt(i)),
                Style.EMPTY.withColor(colorAt(text, start + i))
            );
        }
        return FormattedCharSequence.composite(pieces);
    }

    /**
     * Priority is: '|' and '&' in yellow, then the parsed filter color, then a backward scan
     * within the current word, then gray or soft red when there are no results. The scan gives
     * pink only if the word is an '@' at index 0, and green if any '#' appears earlier in the
     * word, so in "#hyp" index 2 scans back to '#' and is green unless filterColors already
     * colored it.
     */
    private int colorAt(String text, int index) {
        char c = text.charAt(index);
        if (c == '|' || c == '&') {
            return YELLOW;
        }
        if (text.equals(coloredText) && index < filterColors.length && filterColors[index] != 0) {
            return filterColors[index];
        }
        // fallback scan for @category / #repo so an uncolored token still highlights
        for (int i = index; i >= 0; i--) {
            char c2 = text.charAt(i);
            if (c2 == ' ') {
                break;
            }
            if (c2 == '@' && i == 0) {
                return PINK;
            }
            if (c2 == '#') {
                return GREEN;
            }
        }
        return noResults ? SOFT_RED : TEXT_GRAY;
    }

    /** Color ItemFilters tokens by what the matcher actually parsed. */
    private static int[] filterColors(String text) {
        // Splits the text into tokens at whitespace and '|' ('&' does not split, so "a&b" is one
        // token) and fills each token's span with aqua for tokenState 1, orange for any other
        // nonzero state, and leaves 0 for unparsed tokens so colorAt falls through. For "r:epic |
        // x" the spans are [0,6) and [9,10).
        int[] colors = new int[text.length()];
        int i = 0;
        while (i < text.length()) {
            while (i < text.length() && isBreak(text.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < text.length() && !isBreak(text.charAt(i))) {
                i++;
            }
            // After skipping breaks, i only equals start at the end of the text, so this continue
            // ends the loop.
            if (i == start) {
                continue;
            }
            int state = ItemFilters.tokenState(text.substring(start, i));
            if (state != 0) {
                Arrays.fill(colors, start, i, state == 1 ? AQUA : ORANGE);
            }
        }
        return colors;
    }

    private static boolean isBreak(char c) {
        return Character.isWhitespace(c) || c == '|';
    }

    /** The grayed completion for the term at the caret, when Tab would accept it. */
    @Nullable
    public String ghostText() {
        String text = getValue();
        if (!isFocused() || text.isEmpty()) {
            return null;
        }
        // Category mode applies when the whole value is "@..." without a space, and does not check
        // the caret. The lowercased text after '@' goes to suggest, and the rest of the suggested
        // searchName is returned: typing "@pe" with a searchName of "pets" gives "ts".
        if (text.startsWith("@") && text.indexOf(' ') < 0) {
            ItemListCategoryFilter category = ItemListCategoryFilter.suggest(text.substring(1).toLowerCase(Locale.ROOT));
            if (category != null && category.searchName.length() > text.length() - 1) {
                return category.searchName.substring(text.length() - 1);
            }
            return null;
        }
        // Outside category mode a completion is only offered with the caret at the end of the
        // value.
        if (getCursorPosition() != text.length()) {
            return null;
        }
        // Walks back to the start of the last term, stopping at whitespace, '|' or '&', so
        // "r:ep&ty" completes the term "ty".
        int start = text.length();
        while (start > 0 && !isBreak(text.charAt(start - 1)) && text.charAt(start - 1) != '&') {
            start--;
        }
        return ItemFilters.complete(text.substring(start));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_TAB) {
            String ghost = ghostText();
            if (ghost != null) {
                // Re-tests the category condition so an accepted category gets a trailing space,
                // leaving the caret ready for the next term.
                boolean category = getValue().startsWith("@") && getValue().indexOf(' ') < 0;
                insertText(category ? ghost + " " : ghost);
                return true;
            }
        }
        // Keys other than Tab, and Tab with no completion, keep the edit box's own handling.
        return super.keyPressed(event);
    }

    /** True once the mouse has paused on the empty box long enough for the help popup. */
    public boolean helpShown(int mouseX, int mouseY) {
        if (!isVisible()) {
            return false;
        }
        // A value that ItemSearch treats as a help request keeps the popup shown regardless of the
        // mouse.
        if (ItemSearch.isHelp(getValue())) {
            return true;
        }
        // a mouse over the overlay widget is not a pause on the box
        boolean mouseOnBox = isMouseOver(mouseX, mouseY)
            && !(overlay != null && overlay.visible && overlay.isMouseOver(mouseX, mouseY));
        // Leaving the box or typing resets the timer, so the delay restarts on the next hover.
        if (!mouseOnBox || !getValue().isEmpty()) {
            hoverSince = 0;
            return false;
        }
        long now = System.currentTimeMillis();
        // The first call of a hover stamps the start, and the result turns true once 600 ms have
        // passed, e.g. hover begun at 1000 ms shows at 1600 ms; the timer only advances while this
        // is called.
        if (hoverSince == 0) {
            hoverSince = now;
        }
        return now - hoverSince >= HELP_DELAY_MS;
    }

    /** Floating legend window that opens upward from the box's right edge. */
    public void extractHelp(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        Component title = Component.translatable("skyme.itemList.filters.title");
        Component hint = Component.translatable("skyme.itemList.filters.footer");
        int keyWidth = 0, labelWidth = 0;
        Component[] labels = new Component[HELP.size()];
        for (int i = 0; i < HELP.size(); i++) {
            labels[i] = Component.translatable("skyme.itemList.filters." + HELP.get(i)[1]);
            // Measures both columns over all rows so every label lines up at the same x.
            keyWidth = Math.max(keyWidth, font.width(HELP.get(i)[0]));
            labelWidth = Math.max(labelWidth, font.width(labels[i]));
        }

        final int rowHeight = 10;
        final int gap = 10;
        int contentWidth = Math.max(
            Math.max(font.width(title), font.width(hint)),
            keyWidth + gap + labelWidth
        );
        // Content plus 8 pixels of padding per side, never wider than the screen minus 4.
        int width = Math.min(contentWidth + 16, screenWidth - 4);
        // Title line height plus fixed padding, one rowHeight per HELP entry, and one more row for
        // the footer hint.
        int height = font.lineHeight + 8 + 4 + HELP.size() * rowHeight + 4 + rowHeight + 4;
        // Right-aligns the panel with the box's right edge, clamped to 2 pixels inside the screen;
        // the Math.max keeps the upper bound at least 2, since Math.clamp throws when the minimum
        // exceeds the maximum on a very narrow screen.
        int x = Math.clamp(getX() + getWidth() - width, 2, Math.max(2, screenWidth - width - 2));
        // The bottom sits 4 pixels above the box, capped at the screen height, and the top never
        // goes above y 2.
        int y = Math.max(2, Math.min(getY() - 4, screenHeight) - height);

        // The return value of titledPanel is used as the y of the first legend row.
        int rows = SkyMeUi.titledPanel(graphics, font, title, x, y, width, height);
        int px = x + 8;
        for (int i = 0; i < HELP.size(); i++) {
            int py = rows + i * rowHeight;
            graphics.text(font, HELP.get(i)[0], px, py, SkyMeUi.ACCENT, false);
            graphics.text(font, labels[i], px + keyWidth + gap, py, SkyMeUi.TEXT, false);
        }
        int hintY = rows + HELP.size() * rowHeight + 4;
        // A one-pixel separator line just above the footer hint.
        graphics.fill(x + 6, hintY - 3, x + width - 6, hintY - 2, SkyMeUi.PANEL_BORDER);
        graphics.text(font, hint, px, hintY + 1, SkyMeUi.TEXT_MUTED, false);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The edit box handles the click first, so a double click still places the caret before
        // toggling the mode and notifying the callback.
        super.onClick(event, doubleClick);
        if (doubleClick) {
            inventorySearch = !inventorySearch;
            if (onInventorySearchToggle != null) onInventorySearchToggle.run();
        }
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractWidgetRenderState(graphics, mouseX, mouseY, a);
        // Visibility is checked after super so the base widget still decides for itself what to
        // draw.
        if (!isVisible()) return;

        int color = inventorySearch ? BORDER_ACTIVE : BORDER;
        graphics.outline(getX(), getY(), getWidth(), getHeight(), color);

        // grayed completion for the term at the caret; Tab accepts it
        String text = getValue();
        String ghost = ghostText();
        // The ghost starts right after the typed text, 4 pixels in from the left edge, and is only
        // drawn when it fits fully inside the inner width.
        if (ghost != null && font.width(text) < getInnerWidth()) {
            int ghostX = getX() + 4 + font.width(text);
            if (ghostX + font.width(ghost) < getX() + 4 + getInnerWidth()) {
                graphics.text(font, ghost, ghostX, getY() + (getHeight() - 8) / 2, GHOST);
            }
        }

        // Drawn after the ghost and before the result label, so the label stays on top of the
        // overlay.
        if (overlay != null && overlay.visible) {
            overlay.extractRenderState(graphics, mouseX, mouseY, a);
        }

        if (!resultText.isEmpty()) {
            int w = font.width(resultText);
            // Inside, the label is vertically centered 18 pixels from the right edge; outside, it
            // sits 9 pixels above the box, right-aligned 18 pixels in, or flush with the right
            // edge when centered is set.
            if (resultInside) {
                graphics.text(font, resultText, getX() + getWidth() - w - 18, getY() + (getHeight() - 8) / 2 + 1, resultColor);
            } else {
                graphics.text(font, resultText, getX() + getWidth() - w - (centered ? 0 : 18), getY() - 5 - 4, resultColor);
            }
        }
    }
}
