package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * A screen view of the Foraging Profile Viewer, with optional click, scroll and key handling.
 */
interface FView {

    /** Paints the view inside the body box (mouse coords for tooltips). */
    void render(GuiGraphicsExtractor gg, int x, int y, int width, int height, int mouseX, int mouseY);

    /** Tries to consume a click; false passes it to the hosting page. */
    default boolean mouseClicked(double mx, double my, int button) {
        // Returning false lets the hosting page handle the event, which is the default for views
        // that ignore input.
        return false;
    }

    /** Tries to consume the wheel; false passes it to the hosting page. */
    default boolean mouseScrolled(double mx, double my, double scrollY) {
        return false;
    }

    /** Tries to consume a key; false passes it to the hosting page. */
    default boolean keyPressed(int key) {
        return false;
    }

    /** An error text when the view's data is missing, else null. */
    default @Nullable String missing() {
        // Null means the data is present and render() should paint the view.
        return null;
    }

    /** The searchable strings painted on this view's rows. */
    List<String> texts();
}
