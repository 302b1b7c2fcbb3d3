/*
 * Base class for tooltip adders that pick screens through the regex matcher superclass and keep a
 * fixed priority, leaving the tooltip lines to subclasses.
 */
package dev.altevo.skyme.features.inventory.tooltip;

import dev.altevo.skyme.util.container.RegexContainerMatcher;

import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;

public abstract class SimpleTooltipAdder extends RegexContainerMatcher implements TooltipAdder {

    private final int priority;

    protected SimpleTooltipAdder(@Language("RegExp") final String regex, final int priority) {
        super(regex);
        this.priority = priority;
    }

    protected SimpleTooltipAdder(final Pattern pattern, final int priority) {
        super(pattern);
        this.priority = priority;
    }

    /**
     * Uses the superclass's no-argument constructor, so which screens match is decided there.
     */
    protected SimpleTooltipAdder(final int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }
}
