package dev.altevo.skyme.features.dungeons.f7;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** The six F7 terminals: the title their window opens with and its slot count. */
public enum TerminalType {
    PANES("Correct all the panes!", 45, "Correct all the panes!"),
    RUBIX("Change all to same color!", 45, "Change all to same color!"),
    NUMBERS("Click in order!", 36, "Click in order!"),
    STARTS_WITH("What starts with:", 45, "What starts with: '?(\\w)'?\\??"),
    SELECT("Select all the", 54, "Select all the ([\\w ]+?) items!?"),
    MELODY("Click the button on time!", 54, "Click the button on time!");

    /** The window title, or its fixed start for the terminals whose title names a letter or colour. */
    public final String termName;
    public final int windowSize;
    /** The whole title; group 1 is the subject (the letter or colour) where the title names one. */
    public final Pattern regex;

    TerminalType(String termName, int windowSize, String regex) {
        this.termName = termName;
        this.windowSize = windowSize;
        this.regex = Pattern.compile(regex);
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
