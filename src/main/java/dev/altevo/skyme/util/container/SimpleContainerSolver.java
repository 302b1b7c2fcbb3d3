/*
 * Joins the title matcher with the solver hooks; both of its constructors take a pattern, so it
 * never uses the match-every-screen form.
 */
package dev.altevo.skyme.util.container;

import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;

/** A solver for the containers whose whole title matches a pattern. */
public abstract class SimpleContainerSolver extends RegexContainerMatcher implements ContainerSolver {
    protected SimpleContainerSolver(@Language("RegExp") String titleRegex) {
        super(titleRegex);
    }

    protected SimpleContainerSolver(Pattern titlePattern) {
        super(titlePattern);
    }
}
