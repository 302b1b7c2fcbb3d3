/*
 * An EditBox whose edits must pass a replaceable string predicate before they are applied.
 * setValue, typed insertion and deletion each build the candidate string and test it against the
 * filter. If the test fails, the box is left unchanged. Insertion and deletion redo the base edit
 * logic through the mixin accessor, which reads the highlight position and maximum length and
 * fires the value-change hook.
 */
package dev.altevo.skyme.features.helpers.world.gui;

import dev.altevo.skyme.mixin.helpers.HelpersWorldEditBoxAccessor;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

import org.jspecify.annotations.Nullable;

public class FilteredEditBox extends EditBox {

    /**
     * Until setFilter is called, the filter accepts any non-null string, so only null is rejected.
     */
    private Predicate<String> filter = Objects::nonNull;

    public FilteredEditBox(Font font, int x, int y, Component message) {
        super(font, x, y, message);
    }

    public FilteredEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, null, message);
    }

    public FilteredEditBox(Font font, int x, int y, int width, int height, @Nullable EditBox editBox, Component message) {
        super(font, x, y, width, height, editBox, message);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    @Override
    public void setValue(String s) {
        if (filter.test(s)) {
            super.setValue(s);
        }
    }

    @Override
    public void insertText(String addedText) {
        int left = Math.min(getCursorPosition(), ((HelpersWorldEditBoxAccessor) this).getHighlightPos());
        int right = Math.max(getCursorPosition(), ((HelpersWorldEditBoxAccessor) this).getHighlightPos());
        // This is the room left once the selection is replaced. Because left - right is zero or
        // negative, the selection length is added back. For example, with max length 10, an 8-char
        // value and selection 2..5, 10 - 8 - (2 - 5) gives 5.
        int remainingLength = ((HelpersWorldEditBoxAccessor) this).getMaxLength() - getValue().length() - (left - right);
        if (remainingLength > 0) {
            String filtered = StringUtil.filterText(addedText);
            int filteredLength = filtered.length();
            if (remainingLength < filteredLength) {
                // If the cut would end on a high surrogate, one more char is dropped so that a
                // surrogate pair is never split.
                if (Character.isHighSurrogate(filtered.charAt(remainingLength - 1))) {
                    --remainingLength;
                }

                filtered = filtered.substring(0, remainingLength);
                filteredLength = remainingLength;
            }

            String newValue = (new StringBuilder(getValue())).replace(left, right, filtered).toString();
            // The filter is checked on the whole new string, as setValue does.
            if (filter.test(newValue)) {
                setValue(newValue);
                setCursorPosition(left + filteredLength);
                // Collapses the selection onto the new cursor, just past the inserted text.
                setHighlightPos(getCursorPosition());
                ((HelpersWorldEditBoxAccessor) this).invokeOnValueChange(getValue());
            }
        }
    }

    public void deleteCharsToPos(int n) {
        if (!getValue().isEmpty()) {
            if (((HelpersWorldEditBoxAccessor) this).getHighlightPos() != getCursorPosition()) {
                // When text is selected, inserting an empty string deletes it through the same
                // filtered path.
                insertText("");
            } else {
                int i = Math.min(n, getCursorPosition());
                int j = Math.max(n, getCursorPosition());
                if (i != j) {
                    String newValue = (new StringBuilder(getValue())).delete(i, j).toString();
                    if (filter.test(newValue)) {
                        setValue(newValue);
                        setCursorPosition(i);
                        ((HelpersWorldEditBoxAccessor) this).invokeOnValueChange(getValue());
                        moveCursorTo(i, false);
                    }
                }
            }
        }
    }
}
