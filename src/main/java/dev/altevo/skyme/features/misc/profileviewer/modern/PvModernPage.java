package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerPage;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface PvModernPage extends ProfileViewerPage {

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float a, int x, int y, int w, int h);

    @Override
    default void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a, int x, int y) {
        // Hosts that call the base method get a fixed 220 by 175 area.
        render(g, mouseX, mouseY, a, x, y, 220, 175);
    }

    /** Binds the page to its host. */
    default void attach(PvHost host) {
    }

    /** Page-local clicks. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Each default returns false, so the host handles the input instead.
        return false;
    }

    /** Pages with their own scroll handle it here. */
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        return false;
    }

    /** Whether the page currently claims key input. */
    default boolean capturesKeys() {
        return false;
    }

    default boolean keyPressed(int key, boolean escape, boolean enter) {
        return false;
    }

    default String summary() {
        return null;
    }
}
