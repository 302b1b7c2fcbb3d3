// Stand-in for the game's text field (game not available here): keeps the text, cursor and selection, edits them on typed characters and editing keys, and tells the responder of every change; draws the text through the graphics; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget implements dev.altevo.skyme.mixin.helpers.HelpersNavEditBoxAccessor, dev.altevo.skyme.mixin.helpers.HelpersWorldEditBoxAccessor {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private @Nullable Component hint;
    private @Nullable String suggestion;
    private @Nullable Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private final List<TextFormatter> formatters = new ArrayList<>();

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        // Unlike the game's edit box, the inserted text is not stripped of characters disallowed
        // in chat before the length cut and filter.
        String insert = text.length() > room ? text.substring(0, room) : text;
        String next = new StringBuilder(value).replace(start, end, insert).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + insert.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private void deleteText(int direction) {
        if (!getHighlighted().isEmpty()) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + direction));
        int start = Math.min(cursorPos, target);
        int end = Math.max(cursorPos, target);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean extendSelection) {
        moveCursorTo(0, extendSelection);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        boolean shift = event.hasShiftDown();
        // Only select-all, copy and paste are handled with Control; the game also cuts and moves
        // or deletes whole words.
        if (event.hasControlDown() && event.key() == GLFW.GLFW_KEY_A) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (event.hasControlDown() && event.key() == GLFW.GLFW_KEY_C) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (event.hasControlDown() && event.key() == GLFW.GLFW_KEY_V) {
            if (isEditable) insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (isEditable) deleteText(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (isEditable) deleteText(1);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                moveCursorTo(cursorPos - 1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                moveCursorTo(cursorPos + 1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(shift);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        // Any code point is inserted in this stub; the game inserts only allowed chat characters
        // and otherwise returns false.
        if (isEditable) insertText(event.codepointAsString());
        return true;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // This stub always moves the cursor to the end, where the game places it at the clicked
        // character.
        moveCursorToEnd(event.hasShiftDown());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        // This stub draws only the text, with no border, cursor, selection, suggestion or
        // horizontal scrolling as in the game.
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, textColor, textShadow);
            return;
        }
        FormattedCharSequence shown = FormattedCharSequence.forward(value, Style.EMPTY);
        // Each formatter's result replaces the one before, so the last formatter wins; the game
        // uses the first formatter that gives a result that is not null.
        for (TextFormatter formatter : formatters) shown = formatter.format(value, 0);
        graphics.text(font, shown, textX, textY, textColor, textShadow);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setSuggestion(@Nullable String suggestion) {
        this.suggestion = suggestion;
    }

    /** The width the text may take. */
    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return isMouseOver((double) mouseX, (double) mouseY);
    }

    /** Formats the shown text (the value and the index of its first shown character). */
    public interface TextFormatter {
        FormattedCharSequence format(String text, int firstCharacterIndex);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public int skyme$navGetHighlightPos() {
        return highlightPos;
    }

    @Override
    public int skyme$navGetMaxLength() {
        return maxLength;
    }

    @Override
    public void skyme$navInvokeOnValueChange(String text) {
        onValueChange(text);
    }

    @Override
    public int getHighlightPos() {
        return highlightPos;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void invokeOnValueChange(String value) {
        onValueChange(value);
    }
}
