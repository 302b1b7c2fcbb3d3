/*
 * Text input box that checks every candidate value against a replaceable predicate and keeps the
 * old text when the predicate rejects it. Insertions and deletions first build the resulting
 * string, then test it, then commit it through setValue, move the cursor and fire the change
 * callback through accessor methods.
 */
package dev.altevo.skyme.features.helpers.navigation;

import dev.altevo.skyme.mixin.helpers.HelpersNavEditBoxAccessor;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

public class FilteredEditBox extends EditBox {
    /**
     * Rule applied to whole values; by default it rejects only null.
     */
    private Predicate<String> filter;

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public FilteredEditBox(Font font, int width, int height, Component message) {
        super(font, width, height, message);

        this.filter = Objects::nonNull;
    }

    @Override
    public void setValue(String text) {
        // A rejected value is dropped silently, so the current text stays.
        if (this.filter.test(text)) {
            super.setValue(text);
        }
    }

    @Override
    public void insertText(String insertion) {
        int i = Math.min(this.getCursorPosition(), ((HelpersNavEditBoxAccessor) this).skyme$navGetHighlightPos());
        int j = Math.max(this.getCursorPosition(), ((HelpersNavEditBoxAccessor) this).skyme$navGetHighlightPos());
        // Room left once the selection is replaced: i - j is zero or negative, so the selected
        // length is added back. With max 10, length 8 and two characters selected, k is 4.
        int k = ((HelpersNavEditBoxAccessor) this).skyme$navGetMaxLength() - this.getValue().length() - (i - j);
        if (k > 0) {
            String s1 = StringUtil.filterText(insertion);
            int l = s1.length();
            if (k < l) {
                // Avoid cutting a surrogate pair in half
                if (Character.isHighSurrogate(s1.charAt(k - 1))) {
                    k--;
                }

                s1 = s1.substring(0, k);
                l = k;
            }

            // Builds the candidate text so the filter sees the full result before anything
            // changes.
            String value = new StringBuilder(this.getValue()).replace(i, j, s1).toString();

            if (this.filter.test(value)) {
                setValue(value);
                setCursorPosition(i + l);
                // Collapses the selection to the caret just after the inserted text.
                setHighlightPos(this.getCursorPosition());
                ((HelpersNavEditBoxAccessor) this).skyme$navInvokeOnValueChange(this.getValue());
            }
        }

    }

    public void deleteCharsToPos(int offset) {
        if (!this.getValue().isEmpty()) {
            if (((HelpersNavEditBoxAccessor) this).skyme$navGetHighlightPos() != this.getCursorPosition()) {
                // With a selection present, replacing it with an empty string deletes it and
                // ignores offset.
                this.insertText("");
            } else {
                int i = Math.min(offset, this.getCursorPosition());
                int j = Math.max(offset, this.getCursorPosition());
                if (i != j) {

                    String value = new StringBuilder(this.getValue()).delete(i, j).toString();

                    if (this.filter.test(value)) {
                        setValue(value);
                        this.setCursorPosition(i);
                        ((HelpersNavEditBoxAccessor) this).skyme$navInvokeOnValueChange(this.getValue());
                        this.moveCursorTo(i, false);
                    }

                }
            }
        }
    }
}
