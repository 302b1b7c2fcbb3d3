/*
 * Declares the on/off switch and the screen test that together decide whether a helper applies to
 * a screen.
 */
package dev.altevo.skyme.util.container;

import net.minecraft.client.gui.screens.Screen;

/** Something that applies to some screens only, picked by {@link #test(Screen)}. */
public interface ContainerMatcher {
    boolean isEnabled();

    /** Whether this applies to the screen. */
    boolean test(Screen screen);
}
