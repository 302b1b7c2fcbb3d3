package dev.altevo.skyme.features.dungeons.f7;

import org.jspecify.annotations.Nullable;

/** The six F7 terminals: the title their window opens with and its slot count. */
public enum TerminalType {
    PANES("Correct all the panes!", 45),
    RUBIX("Change all to same color!", 45),
    NUMBERS("Click in order!", 36),
    STARTS_WITH("What starts with:", 45),
    SELECT("Select all the", 54),
    MELODY("Click the button on time!", 54);

    /** The window title, or its fixed start for the terminals whose title names a letter or colour. */
    public final String termName;
    public final int windowSize;

    TerminalType(String termName, int windowSize) {
        this.termName = termName;
        this.windowSize = windowSize;
    }

    /** The terminal a window title belongs to, or null. */
    public static @Nullable TerminalType fromTitle(@Nullable String title) {
        if (title == null) return null;
        String trimmed = title.strip();
        for (TerminalType type : values()) {
            if (trimmed.startsWith(type.termName)) return type;
        }
        return null;
    }
}
