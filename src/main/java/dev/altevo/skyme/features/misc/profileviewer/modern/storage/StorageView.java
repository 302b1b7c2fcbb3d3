package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * One sub-tab of the Storage page. The page owns the {@link ItemValuePanel}
 * and gives it input first.
 */
interface StorageView {

    /**
     * Render into the rect the sub-tab rail doesn't take. {@code mouseX} and
     * {@code mouseY} are -1 while the item panel is open, so tiles under
     * it don't light up.
     */
    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w, int h);

    /**
     * False means unhandled, and StorageTab returns it as its own result once the panel and rail
     * have passed.
     */
    default boolean mouseClicked(double mx, double my, int button) {
        return false;
    }

    default boolean mouseScrolled(double mx, double my, double amount) {
        return false;
    }

    default boolean keyPressed(int key, boolean shift, boolean alt) {
        return false;
    }

    /** Everything drawn as text - the tests read this. */
    List<String> texts();

    /** A short summary line, or null if there is none. */
    default @Nullable String summary() {
        // StorageTab only uses this from SacksView and LoadoutsView.
        return null;
    }
}
