/*
 * Holds one preview grid: its items, name, colour, container type and active flag, fixed at
 * construction, plus a screen position the renderer sets afterwards. Rows and columns are capped
 * at 6 and 9 when the object is built.
 */
package dev.altevo.skyme.features.storage.backpackpreview;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The grid model drawn by the backpack preview renderer: the decoded items plus the layout (size, name) and
 * the container type it was decoded with.
 */
public final class ContainerPreview {

    /**
     * Position defaults to 0, 0 until setX and setY are called. These are the only mutable fields.
     */
    private int x;
    private int y;
    private final int numRows;
    private final int numCols;
    /**
     * Stored as given, with no copy. Both the list and its entries may be null.
     */
    private final @Nullable List<@Nullable ItemStack> items;
    private final @Nullable String name;
    private final BackpackColor backpackColor;
    private final ContainerData.@Nullable ContainerType containerType;
    private final boolean active;

    public ContainerPreview(
            @Nullable List<@Nullable ItemStack> items,
            @Nullable String name,
            BackpackColor backpackColor,
            int numRows,
            int numCols,
            ContainerData.@Nullable ContainerType containerType
    ) {
        // Delegates with active set to false.
        this(items, name, backpackColor, numRows, numCols, containerType, false);
    }

    public ContainerPreview(
            @Nullable List<@Nullable ItemStack> items,
            @Nullable String name,
            BackpackColor backpackColor,
            int numRows,
            int numCols,
            ContainerData.@Nullable ContainerType containerType,
            boolean active
    ) {
        this.items = items;
        this.name = name;
        this.backpackColor = backpackColor;
        // Only upper bounds are applied, so 8 rows become 6 and 12 columns become 9, while smaller
        // values pass through unchanged.
        this.numRows = Math.min(numRows, 6);
        this.numCols = Math.min(numCols, 9);
        this.containerType = containerType;
        this.active = active;
    }

    public ContainerData.@Nullable ContainerType getContainerType() {
        return this.containerType;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getX() {
        return this.x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return this.y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getNumRows() {
        return this.numRows;
    }

    public int getNumCols() {
        return this.numCols;
    }

    public @Nullable List<@Nullable ItemStack> getItems() {
        return this.items;
    }

    public @Nullable String getName() {
        return this.name;
    }

    public BackpackColor getBackpackColor() {
        return this.backpackColor;
    }

}
