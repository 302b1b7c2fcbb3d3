/*
 * A scrollable, top-aligned list of VolumeWidgetEntry rows, each with a fixed width of 386 and
 * height of 25.
 */
package dev.altevo.skyme.features.sounds.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

public class VolumeListWidget extends ContainerObjectSelectionList<VolumeWidgetEntry> {

    private static final int rowWidth = 386, rowHeight = 25;

    public VolumeListWidget(Minecraft minecraft, int width, int height, int y) {
        super(minecraft, width, height, y, rowHeight);
        this.centerListVertically = false;
    }

    @Override
    public int getRowWidth() {
        return rowWidth;
    }

    /**
     * Public entry point for adding a row to the list.
     */
    public void addWidgetEntry(VolumeWidgetEntry entry) {
        addEntry(entry);
    }

    @Override
    protected int scrollBarX() {
        // Keeps the scroll bar at least 8 pixels inside the right edge; for example, with a right
        // edge of 400 it sits at most at 392.
        return Math.min(super.scrollBarX(), this.getRight() - 8);
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
    }

}
