/*
 * Tests a screen by its plain title text against one compiled pattern, requiring the whole title
 * to match; with no pattern every screen passes.
 */
package dev.altevo.skyme.util.container;

import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.Screen;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Matches screens whose whole title matches a pattern. Built without a pattern it matches every
 * screen.
 */
public abstract class RegexContainerMatcher implements ContainerMatcher {
    private final @Nullable Pattern titlePattern;

    /**
     * An invalid regex throws here, at construction.
     */
    protected RegexContainerMatcher(@Language("RegExp") String titleRegex) {
        this(Pattern.compile(titleRegex));
    }

    protected RegexContainerMatcher(@Nullable Pattern titlePattern) {
        this.titlePattern = titlePattern;
    }

    protected RegexContainerMatcher() {
        this((Pattern) null);
    }

    @Override
    public boolean test(Screen screen) {
        return test(screen.getTitle().getString());
    }

    public boolean test(String title) {
        // matches() needs the entire title; for example, the pattern Chest rejects the title Large
        // Chest.
        return titlePattern == null || titlePattern.matcher(title).matches();
    }

    public @Nullable Pattern getTitlePattern() {
        return titlePattern;
    }
}
