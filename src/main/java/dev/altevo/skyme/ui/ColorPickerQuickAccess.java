package dev.altevo.skyme.ui;

import org.jspecify.annotations.Nullable;

/** Access to the quick colour row of a colour picker. */
public interface ColorPickerQuickAccess {
    /**
     * May return null, so callers must check before use.
     */
    @Nullable ColorPickerQuick skyme$quick();

    /** Records the picked colour for the recents row. */
    void skyme$rememberPick();
}
