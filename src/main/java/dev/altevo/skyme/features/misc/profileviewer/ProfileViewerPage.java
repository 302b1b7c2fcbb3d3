/*
 * Defines what the viewer asks of each page. Only drawing at the window origin is required; the
 * other hooks default to no widgets, no paging and nothing missing.
 */
package dev.altevo.skyme.features.misc.profileviewer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

import org.jspecify.annotations.Nullable;

/** One page of the viewer, drawn inside the window at (x, y). */
public interface ProfileViewerPage {

    /**
     * x and y are the window's top-left corner; the page draws relative to them.
     */
    void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta, int x, int y);

    /** The page's own buttons, added to the screen; null when it has none. */
    default @Nullable List<AbstractWidget> getButtons() {
        return null;
    }

    /**
     * Visibility hooks let the screen show or hide a page's widgets when tabs change; pages
     * without widgets keep the no-op.
     */
    default void markWidgetsAsVisible() {
    }

    default void markWidgetsAsInvisible() {
    }

    default void nextPage() {
    }

    default void previousPage() {
    }

    /** What part of the player's data the page lacks, said under the window; null when nothing. */
    default @Nullable String missingData() {
        return null;
    }
}
