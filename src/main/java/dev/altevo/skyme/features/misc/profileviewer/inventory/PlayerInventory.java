/*
 * Draws a profile viewer page with armor, main inventory and equipment as three slot grids,
 * reading stacks from a ReloadingItems built over the inventory JSON. Each frame draws all panel
 * backgrounds and labels first, then items, so no panel covers an item. hoveredItem is cleared and
 * then set by whichever slot lies under the mouse. Highlights are finished once after all slots,
 * and only then is the hovered item's tooltip drawn, so the tooltip sits on top.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.ItemBackgroundManager;
import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerPage;
import dev.altevo.skyme.features.misc.profileviewer.PvStyle;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.InventoryItemLoader;

import it.unimi.dsi.fastutil.ints.IntIntPair;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class PlayerInventory implements ProfileViewerPage {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Font textRenderer = CLIENT.font;
    private final ReloadingItems containerList;
    private @Nullable ItemStack hoveredItem = null;

    public PlayerInventory(JsonObject inventoryData) {
        this.containerList = new ReloadingItems(new InventoryItemLoader(), inventoryData);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float deltaTicks, int guiLeft, int guiTop) {
        // Sizes are (rows, columns): armor is one row of four at the bottom left, the inventory is
        // four rows of nine at the top, and equipment is one row of four placed 90 px right of
        // armor.
        this.extractContainerTextures(ctx, "armor", guiLeft, guiTop + 108, IntIntPair.of(1, 4));
        this.extractContainerTextures(ctx, "inventory", guiLeft, guiTop + 2, IntIntPair.of(4, 9));
        this.extractContainerTextures(ctx, "equipment", guiLeft + 90, guiTop + 108, IntIntPair.of(1, 4));

        this.hoveredItem = null;
        // The flat item list is sliced by index: 36 to 39 for armor, 0 to 35 for the inventory,
        // and 40 to 43 for equipment.
        this.extractContainerItems(ctx, guiLeft, guiTop + 108, IntIntPair.of(1, 4), 36, 40, mouseX, mouseY);
        this.extractContainerItems(ctx, guiLeft, guiTop + 2, IntIntPair.of(4, 9), 0, 36, mouseX, mouseY);
        this.extractContainerItems(ctx, guiLeft + 90, guiTop + 108, IntIntPair.of(1, 4), 40, 44, mouseX, mouseY);
        PvHighlight.finishSlots(ctx);

        if (this.hoveredItem != null) {
            FancyTooltips.drawItem(ctx, textRenderer, this.hoveredItem, mouseX, mouseY);
            PvHighlight.hovered(this.hoveredItem);
        }
    }

    /**
     * The pair holds rows on the left and columns on the right, while PvStyle takes columns before
     * rows, hence the swapped arguments.
     */
    private void extractContainerTextures(GuiGraphicsExtractor ctx, String containerTitle, int guiLeft, int guiTop, IntIntPair size) {
        if (containerTitle.equals("inventory")) {
            PvStyle.playerInventory(ctx, guiLeft, guiTop, size.rightInt(), size.leftInt());
        } else {
            PvStyle.container(ctx, guiLeft, guiTop, size.rightInt(), size.leftInt());
        }

        ctx.text(textRenderer, I18n.get("skyme.profileViewer.inventory." + containerTitle), guiLeft + 7, guiTop + 7, PvStyle.labelColor(), false);
    }

    private void extractContainerItems(GuiGraphicsExtractor ctx, int guiLeft, int guiTop, IntIntPair size, int itemsStart, int itemsEnd, int mouseX, int mouseY) {
        List<ItemStack> containerStacks = this.containerList.get();
        // Clamping stops a short list from throwing; if the list ends before itemsStart, the loop
        // bound is zero or negative and nothing is drawn.
        itemsEnd = Math.min(itemsEnd, containerStacks.size());

        for (int itemIdx = 0; itemIdx < itemsEnd - itemsStart; itemIdx++) {
            ItemStack slotStack = containerStacks.get(itemsStart + itemIdx);
            if (slotStack.isEmpty()) continue;

            // Example: inventory itemIdx 10 with 9 columns gives x = 1, y = 1, so ox = guiLeft +
            // 26.
            int x = itemIdx % size.rightInt();
            int y = itemIdx / size.rightInt();

            int ox = guiLeft + 8 + x * 18;
            // Only the last row of a multi-row grid moves down 4 px: inventory row y = 3 lands at
            // guiTop + 18 + 54 + 4, while single-row armor and equipment never shift.
            int oy = guiTop + 18 + y * 18 + (size.leftInt() > 1 && y + 1 == size.leftInt() ? 4 : 0);

            ItemBackgroundManager.drawBackgrounds(slotStack, ctx, ox, oy);
            PvHighlight.slot(ctx, slotStack, ox, oy);
            ItemProtection.drawSlotIcon(ctx, slotStack, ox, oy);
            ctx.item(slotStack, ox, oy);
            ctx.itemDecorations(textRenderer, slotStack, ox, oy);
            // The index passed here counts from the container's own first slot, not from the start
            // of the flat list.
            SlotTextManager.extractSlotText(ctx, textRenderer, null, slotStack, itemIdx, ox, oy);

            // With strict bounds the hover area covers ox - 1 to ox + 16, one pixel wider than the
            // 16 px icon on each side; a later matching slot would replace an earlier one.
            if (mouseX > ox - 2 && mouseX < ox + 16 + 1 &&
                    mouseY > oy - 2 && mouseY < oy + 16 + 1) {
                this.hoveredItem = slotStack;
            }
        }
    }

    /**
     * Returns the same list the renderer reads from, so checks see exactly what is drawn.
     */
    public List<ItemStack> itemsForTesting() {
        return this.containerList.get();
    }
}
