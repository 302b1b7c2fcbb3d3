package dev.altevo.skyme.features.misc.profileviewer.modern;

/**
 * What the Profile Viewer screen offers to its views.
 */
public interface PvHost {
    /**
     * Switch to the tab with the given title.
     */
    void openTab(String title);

    /**
     * Search for the given target.
     */
    void search(String target);

    /**
     * Open an inventory view; does nothing by default.
     */
    default void openInventory(String name, int slot, String title) {
    }
}
