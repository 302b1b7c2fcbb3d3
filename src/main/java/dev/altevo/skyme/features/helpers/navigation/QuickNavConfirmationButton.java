/*
 * Demands a confirming click: a lone click only records its time, while a double click, or a
 * second click within CONFIRM_MS of the first, runs the inherited command.
 */
package dev.altevo.skyme.features.helpers.navigation;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.ItemStack;

/** A quick-navigation tab that runs its command only on a second click within a second of the first. */
public class QuickNavConfirmationButton extends QuickNavButton {
    static final long CONFIRM_MS = 1000;

    /**
     * 0 means no click is pending; now - 0 is far beyond CONFIRM_MS, so the first click always
     * just arms the tab.
     */
    private long firstClick = 0;

    public QuickNavConfirmationButton(AbstractContainerScreen<?> screen, int index, boolean toggled, String command, ItemStack icon, String tooltip) {
        super(screen, index, toggled, command, icon, tooltip);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (toggled || command.isBlank()) return;
        long now = System.currentTimeMillis();
        // Example: clicks at t and t + 800 ms run the command; a click at t + 1200 ms re-arms it
        // instead. The reset to 0 means a third click must be confirmed again.
        if (doubleClick || now - firstClick <= CONFIRM_MS) {
            firstClick = 0;
            run();
        } else {
            firstClick = now;
        }
    }
}
