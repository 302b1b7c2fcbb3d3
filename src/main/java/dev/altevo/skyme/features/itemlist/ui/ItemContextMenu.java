/*
 * A popup menu drawn over the item list, driven by its owner through extractRenderState,
 * mouseClicked and keyPressed, with closed() reporting dismissal. The constructor sizes the panel
 * from the title and each option's label and hint, then places it beside an anchor, avoiding a
 * forbidden horizontal span where it can and keeping it on screen. One selected index is shared by
 * mouse hover and the arrow keys. Choosing an enabled row closes the menu before running that
 * option's action. Options are copied at construction, so later edits to the caller's list do not
 * reach the menu.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// Small transient context menu drawn on top of the item list.
public final class ItemContextMenu {

    private static final int PADDING = 5;
    private static final int ROW_HEIGHT = 13;
    /**
     * Minimum space between an option's label and its right-aligned hint.
     */
    private static final int HINT_GAP = 12;
    /**
     * Caps only the title's share of the width; longer option rows can still widen the panel, and
     * a title wider than the inner space is cut with "...".
     */
    private static final int MAX_TITLE_WIDTH = 160;
    private static final int CLASSIC_TEXT = 0xFF404040;
    private static final int CLASSIC_MUTED = 0xFF7A7A7A;
    private static final int CLASSIC_HOVER = 0xFF9FA8C6;
    private static final int CLASSIC_LINE = 0xFF8B8B8B;

    /**
     * A null hint draws nothing on the right; a disabled option is drawn muted and can be neither
     * selected nor chosen.
     */
    public record Option(Component label, @Nullable Component hint, boolean enabled, Runnable action) {
    }

    private final Component title;
    private final List<Option> options;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int titleHeight;
    /**
     * -1 means no row; otherwise the index of an enabled option, since both hover and move only
     * ever land on enabled rows.
     */
    private int selected = -1;
    /**
     * Starting at MIN_VALUE makes the first rendered frame count as a mouse move.
     */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;
    private boolean closed;

    public ItemContextMenu(
            Font font, Component title, List<Option> options,
            int anchorX, int anchorY, int screenWidth, int screenHeight,
            int forbiddenLeft, int forbiddenRight
    ) {
        this.title = title;
        this.options = List.copyOf(options);
        int optionWidth = Math.min(MAX_TITLE_WIDTH, font.width(title));
        for (Option option : this.options) {
            int n = font.width(option.label()) + (option.hint() == null ? 0 : HINT_GAP + font.width(option.hint()));
            optionWidth = Math.max(optionWidth, n);
        }
        // Example: an option width of 100 gives a panel 5 + 100 + 5 + 2 = 112 pixels wide.
        this.width = PADDING + optionWidth + PADDING + 2;
        this.titleHeight = font.lineHeight + 7;
        // Example: with a 9 pixel font, titleHeight is 16, and three options give 5 + 16 + 39 + 5
        // - 1 = 64 pixels.
        this.height = PADDING + titleHeight + this.options.size() * ROW_HEIGHT + PADDING - 1;
        this.x = placeX(anchorX, screenWidth, forbiddenLeft, forbiddenRight);
        // Opens 2 pixels below the anchor, moves up if it would pass the 2 pixel bottom margin,
        // and never goes above y = 2.
        this.y = Math.max(2, Math.min(anchorY + 2, screenHeight - height - 2));
    }

    /// Prefers opening right of the anchor clear of the forbidden span; falls back to the left
    /// and finally clamps onto the screen.
    private int placeX(int anchorX, int screenWidth, int forbiddenLeft, int forbiddenRight) {
        // Example: anchor 300, width 112, screen 400, forbidden 280..380: the right side ends at
        // 414 and does not fit, the left at 186..298 overlaps the span but fits, so 186 is
        // returned.
        int right = anchorX + 2;
        int left = anchorX - 2 - width;
        boolean rightFits = right + width <= screenWidth - 2;
        boolean leftFits = left >= 2;
        boolean rightClear = rightFits && (right >= forbiddenRight || right + width <= forbiddenLeft);
        boolean leftClear = leftFits && (left >= forbiddenRight || left + width <= forbiddenLeft);
        if (rightClear) return right;
        if (leftClear) return left;
        if (rightFits) return right;
        if (leftFits) return left;
        // Neither side fits: the menu is pushed against the right margin, or to x = 2 if it is
        // wider than the screen.
        return Math.max(2, screenWidth - width - 2);
    }

    public boolean closed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private int rowAt(double mouseX, double mouseY) {
        // The 2 pixel side borders map to no row, so clicks there select nothing.
        if (mouseX < x + 2 || mouseX >= x + width - 2) {
            return -1;
        }
        double top = y + PADDING + titleHeight;
        if (mouseY < top) {
            return -1;
        }
        // Example: 20 pixels below the first row's top gives 20 / 13 = row 1; positions past the
        // last row give -1.
        int row = (int) ((mouseY - top) / ROW_HEIGHT);
        return row >= 0 && row < options.size() ? row : -1;
    }

    public void extractRenderState(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        // The keyboard selection only follows the mouse once it actually moves — a frozen
        // cursor must not fight moves-down/moves-up by snapping back to the row it hovers.
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            // A disabled row counts as chrome and clears the selection, while a pointer outside
            // the panel leaves any keyboard selection untouched.
            int hovered = rowAt(mouseX, mouseY);
            if (hovered >= 0 && options.get(hovered).enabled()) {
                selected = hovered;
            } else if (contains(mouseX, mouseY)) {
                selected = -1; // the pointer rests over the panel chrome: no selection
            }
        }

        boolean sky = SkyMeUi.custom();
        int textColor = sky ? SkyMeUi.TEXT : CLASSIC_TEXT;
        int mutedColor = sky ? SkyMeUi.TEXT_MUTED : CLASSIC_MUTED;

        // The custom style draws a drop shadow under the panel.
        if (sky) {
            g.fill(x + 2, y + 2, x + width + 2, y + height + 2, SkyMeUi.SHADOW);
            SkyMeUi.panel(g, x, y, width, height);
        } else {
            CardStyle.panel(g, x, y, width, height);
        }

        // Formatting codes are removed and a null result becomes empty, so the title is always
        // drawn as plain text in a single colour.
        String safeTitle = ChatFormatting.stripFormatting(title.getString());
        if (safeTitle == null) {
            safeTitle = "";
        }
        // Truncation keeps room for "..." inside width - 12; for a 112 pixel panel the cut text
        // plus dots fits in 100 pixels.
        FormattedCharSequence titleText = font.width(safeTitle) > width - PADDING * 2 - 2
                ? Component.literal(font.plainSubstrByWidth(safeTitle, width - PADDING * 2 - 2 - font.width("...")) + "...").getVisualOrderText()
                : Component.literal(safeTitle).getVisualOrderText();
        g.text(font, titleText, x + PADDING + 1, y + PADDING, sky ? SkyMeUi.ACCENT : CLASSIC_TEXT, false);
        int lineY = y + PADDING + font.lineHeight + 2;
        if (sky) {
            SkyMeUi.accentLine(g, x + 3, lineY, width - 6);
        } else {
            g.fill(x + 4, lineY, x + width - 4, lineY + 1, CLASSIC_LINE);
        }

        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            int rowTop = y + PADDING + titleHeight + i * ROW_HEIGHT;
            // The enabled check keeps a disabled row from being highlighted even if it matches
            // selected.
            if (i == selected && option.enabled()) {
                if (sky) {
                    SkyMeUi.roundedFill(g, x + 3, rowTop, width - 6, ROW_HEIGHT, SkyMeUi.ACCENT);
                    g.fill(x + 4, rowTop + 1, x + width - 4, rowTop + ROW_HEIGHT - 1, SkyMeUi.HOVER);
                } else {
                    g.fill(x + 3, rowTop, x + width - 3, rowTop + ROW_HEIGHT, CLASSIC_HOVER);
                }
            }
            // Centres the text in the row and drops it one pixel; with a 9 pixel font that is (13
            // - 9) / 2 + 1 = 3.
            int textY = rowTop + (ROW_HEIGHT - font.lineHeight) / 2 + 1;
            g.text(font, option.label(), x + PADDING + 1, textY,
                    option.enabled() ? textColor : mutedColor, false);
            if (option.hint() != null) {
                // The hint is right-aligned so its end sits PADDING + 1 pixels from the panel's
                // right edge.
                g.text(font, option.hint(), x + width - PADDING - 1 - font.width(option.hint()), textY,
                        mutedColor, false);
            }
        }
    }

    public void mouseClicked(double mouseX, double mouseY, int button) {
        // A click of any button outside the panel dismisses it without running an option.
        if (!contains(mouseX, mouseY)) {
            close();
            return;
        }
        // Inside the panel, buttons other than left and right are ignored and the menu stays open.
        if (button != 0 && button != 1) {
            return;
        }
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            choose(row);
        }
    }

    public void keyPressed(KeyEvent event) {
        int key = event.key();
        // Enter, keypad Enter and Space act only with a row selected; nothing is returned, so the
        // caller cannot tell whether a key was used.
        if (event.isEscape()) {
            close();
        } else if (key == GLFW.GLFW_KEY_DOWN) {
            move(1);
        } else if (key == GLFW.GLFW_KEY_UP) {
            move(-1);
        } else if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE)
                && selected >= 0) {
            choose(selected);
        }
    }

    private void move(int direction) {
        // With no enabled option the selection is left as it is.
        if (options.stream().noneMatch(Option::enabled)) {
            return;
        }
        // From -1 the first step lands on the first row going down or the last going up; later
        // steps wrap with floorMod and skip disabled rows, e.g. selected 2 of 3 moving down gives
        // floorMod(3, 3) = 0. At most one full lap is tried.
        int next = selected;
        for (int i = 0; i < options.size(); i++) {
            next = next < 0
                    ? (direction > 0 ? 0 : options.size() - 1)
                    : Math.floorMod(next + direction, options.size());
            if (options.get(next).enabled()) {
                break;
            }
        }
        selected = next;
    }

    private void choose(int index) {
        Option option = options.get(index);
        if (!option.enabled()) {
            return;
        }
        // Closing first means the menu is already marked closed while the action runs, and stays
        // closed even if the action throws.
        close();
        option.action().run();
    }

    /**
     * Returns the unmodifiable copy made in the constructor.
     */
    public List<Option> optionsForTesting() {
        return options;
    }

    public int[] boundsForTesting() {
        return new int[]{x, y, width, height};
    }

    public int[] rowCenterForTesting(int index) {
        // The centre of row index in screen coordinates, e.g. row 0 of the 64 pixel example panel
        // sits 5 + 16 + 6 = 27 pixels below its top.
        return new int[]{x + width / 2, y + PADDING + titleHeight + index * ROW_HEIGHT + ROW_HEIGHT / 2};
    }
}
