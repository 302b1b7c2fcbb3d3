/*
 * Keeps an integer within a fixed [min, max] range and draws it as a minus button, a value box and
 * a plus button. render stores the position it was drawn at, and the click and scroll handlers
 * hit-test against that stored position. Clicking the middle box enters typing mode and snapshots
 * the current value. Digit keys then update the value live whenever the partial text is in range.
 * Unfocusing commits the text with clamping, while escape restores the snapshot.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.dungeons;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.lwjgl.glfw.GLFW;

/** Inline numeric editor: a {@code [-] value [+]} control.
 *
 *  Mouse: click the value to type an exact number (click-away commits),
 *         use the {@code -}/{@code +} buttons, or scroll over the field.
 *  Keys (while typing): digits, backspace/delete, enter/tab commit, esc cancels;
 *         arrows/minus/plus nudge immediately, clamped to the range.
 *  Values are clamped to {@code [min, max]}. Use {@link #hovered} for an
 *  edit-affordance tooltip and {@link #focused} to gate global shortcuts while
 *  typing. Call {@link #render} from the screen's render and route
 *  clicks/keys/scroll to the handlers (each returns true when consumed). */
public final class NumberField {

    public static final int WIDTH = 50;
    public static final int HEIGHT = 11;

    private static final int BUTTON = 10;

    private static final int BOX = 0xFF181C23;
    private static final int EDGE = 0xFF3A4250;
    private static final int BUTTON_FILL = 0xFF2A303A;
    private static final int BUTTON_HOVER = 0xFF3A4250;

    private final int min;
    private final int max;
    private int value;
    private boolean focused;
    /**
     * Text shown while focused; it may be empty or out of range until commit() resolves it.
     */
    private String typed = "";
    /**
     * Value captured when typing starts, restored by escape.
     */
    private int before;
    /**
     * Off-screen sentinel so hit tests miss until the first render records the real position.
     */
    private int lastX = -10000;
    private int lastY = -10000;

    public NumberField(int min, int max, int initial) {
        this.min = min;
        this.max = max;
        this.value = Math.clamp(initial, min, max);
    }

    public int value() {
        return value;
    }

    public void set(int newValue) {
        value = Math.clamp(newValue, min, max);
        // While typing, the box shows typed rather than value, so it is rewritten to keep the
        // display in step.
        if (focused) typed = String.valueOf(value);
    }

    public boolean focused() {
        return focused;
    }

    public void unfocus() {
        // Without this guard, commit() would parse stale typed text left from an earlier edit and
        // could overwrite the current value.
        if (!focused) return;
        focused = false;
        commit();
    }

    public void render(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
        lastX = x;
        lastY = y;
        Font font = PvKit.font();

        button(g, "-", x, y, PvKit.hovered(mouseX, mouseY, x, y, BUTTON, HEIGHT), value > min);

        int boxX = x + BUTTON + 1;
        // With WIDTH 50 and BUTTON 10 the box is 28 px wide, leaving a 1 px gap beside each
        // button.
        int boxW = WIDTH - 2 * BUTTON - 2;
        g.fill(boxX, y, boxX + boxW, y + HEIGHT, BOX);
        g.outline(boxX, y, boxW, HEIGHT, focused ? SkyMeUi.ACCENT
                : PvKit.hovered(mouseX, mouseY, boxX, y, boxW, HEIGHT) ? 0xFF6B7380 : EDGE);
        String text = focused ? typed : String.valueOf(value);
        // Caret is visible for 500 ms, then hidden for 500 ms.
        boolean caret = focused && System.currentTimeMillis() / 500 % 2 == 0;
        int twin = font.width(text);
        int tx = boxX + (boxW - twin) / 2;
        g.text(font, text, tx, y + 2, focused ? 0xFFFFFFFF : 0xFFFFC857, true);
        if (caret) g.fill(tx + twin + 1, y + 2, tx + twin + 2, y + HEIGHT - 2, SkyMeUi.ACCENT);

        button(g, "+", x + WIDTH - BUTTON, y, PvKit.hovered(mouseX, mouseY, x + WIDTH - BUTTON, y, BUTTON, HEIGHT), value < max);
    }

    private static void button(GuiGraphicsExtractor g, String label, int x, int y, boolean hovered, boolean enabled) {
        g.fill(x, y, x + BUTTON, y + HEIGHT, hovered && enabled ? BUTTON_HOVER : BUTTON_FILL);
        Font font = PvKit.font();
        g.text(font, label, x + (BUTTON - font.width(label)) / 2 + 1, y + 2, enabled ? 0xFFE6EAF0 : 0xFF5A6270, false);
    }

    public boolean hovered(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, lastX, lastY, WIDTH, HEIGHT);
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        // Flooring maps fractional GUI coordinates to the pixel that contains them.
        int mx = (int) Math.floor(mouseX);
        int my = (int) Math.floor(mouseY);
        if (!PvKit.hovered(mx, my, lastX, lastY, WIDTH, HEIGHT)) {
            unfocus();
            return false;
        }
        // unfocus() commits pending text before stepping, so a typed 42 followed by a minus click
        // yields 41.
        if (mx < lastX + BUTTON) {
            unfocus();
            set(value - 1);
        } else if (mx >= lastX + WIDTH - BUTTON) {
            unfocus();
            set(value + 1);
        } else if (!focused) {
            focused = true;
            before = value;
            typed = String.valueOf(value);
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        // Only the sign of scrollY matters; any notch size moves the value by exactly one.
        if (!hovered((int) Math.floor(mouseX), (int) Math.floor(mouseY)) || scrollY == 0) return false;
        set(value + (scrollY > 0 ? 1 : -1));
        return true;
    }

    public boolean keyPressed(int keyCode) {
        if (!focused) return false;
        int digit = keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9
                ? keyCode - GLFW.GLFW_KEY_0
                : keyCode >= GLFW.GLFW_KEY_KP_0 && keyCode <= GLFW.GLFW_KEY_KP_9
                ? keyCode - GLFW.GLFW_KEY_KP_0 : -1;
        if (digit >= 0) {
            // Digit count is capped at the length of max's text, so max 250 allows 3 digits; 999
            // can be typed, but live() ignores it and commit clamps it to 250.
            if (typed.length() < String.valueOf(max).length()) {
                // A lone zero is replaced so that typing 5 after 0 gives 5 rather than 05.
                if (typed.equals("0")) typed = "";
                typed += digit;
            }
            live();
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                // Both keys drop the last character; empty text fails to parse, so value keeps its
                // last accepted number.
                if (!typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
                live();
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_TAB -> unfocus();
            case GLFW.GLFW_KEY_ESCAPE -> {
                // Bypasses commit, discarding the typed text; the next focus overwrites typed.
                focused = false;
                value = before;
            }
            // set() also rewrites typed while focused, so a nudge replaces any partial entry at
            // once.
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_KP_ADD, GLFW.GLFW_KEY_EQUAL -> set(value + 1);
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_KP_SUBTRACT, GLFW.GLFW_KEY_MINUS -> set(value - 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void live() {
        try {
            int parsed = Integer.parseInt(typed);
            // Out-of-range partial text leaves value alone: with min 10, typing 1 on the way to 15
            // keeps the old value until 15 is complete.
            if (parsed >= min && parsed <= max) value = parsed;
        } catch (NumberFormatException ignored) {
        }
    }

    private void commit() {
        try {
            // Unparseable text such as an empty string keeps the current value, and typed is then
            // reset to match it.
            value = Math.clamp(Integer.parseInt(typed), min, max);
        } catch (NumberFormatException ignored) {
        }
        typed = String.valueOf(value);
    }
}
