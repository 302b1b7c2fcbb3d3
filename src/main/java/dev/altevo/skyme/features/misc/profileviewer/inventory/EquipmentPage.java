/*
 * Renders the profile viewer's equipment tab: page 0 shows the worn armor and the worn equipment
 * as two four slot columns, and any further pages are delegated to a Wardrobe built from the same
 * profile data. The constructor loads and pads both lists once, and the page count depends on how
 * many pages the wardrobe reports. extractRenderState picks the page, positions and draws the
 * paging buttons when there is more than one page, and draws the tooltip of the hovered item.
 * Paging is changed through nextPage, previousPage and showPage, and all of them keep activePage
 * within 0 to totalPages - 1.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.ItemBackgroundManager;
import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerPage;
import dev.altevo.skyme.features.misc.profileviewer.PvStyle;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class EquipmentPage implements ProfileViewerPage {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Font textRenderer = CLIENT.font;

    /**
     * Slot label keys in slot order, top to bottom; the armor list is reversed in the constructor
     * so its order lines up with these.
     */
    private static final String[] ARMOR_LABELS = {"helmet", "chestplate", "leggings", "boots"};
    private static final String[] EQUIPMENT_LABELS = {"necklace", "cloak", "belt", "gloves"};

    /** Left edge of the equipment column, relative to the panel. */
    private static final int EQUIPMENT_X = 92;

    private final List<ItemStack> armor;
    private final List<ItemStack> equipment;
    /**
     * Null when the profile has no saved sets, in which case there is only the worn page.
     */
    private final @Nullable Wardrobe sets;

    /** 0 is the worn equipment page, the rest are the saved armor sets. */
    private final int totalPages;
    private int activePage = 0;

    private final PaginationButton previousPage;
    private final PaginationButton nextPage;

    public EquipmentPage(JsonObject profileData) {
        // Buttons start at an off-screen x of -1000 and are moved into place each frame by
        // extractRenderState.
        this.previousPage = new PaginationButton(this, -1000, 0, false);
        this.nextPage = new PaginationButton(this, -1000, 0, true);

        JsonElement inventoryElement = profileData.get("inventory");
        JsonObject inventoryData = inventoryElement != null && inventoryElement.isJsonObject()
                ? inventoryElement.getAsJsonObject() : new JsonObject();
        ItemLoader loader = new ItemLoader();
        // The loaded armor order is reversed before padding so that index 0 pairs with the helmet
        // label.
        this.armor = pad(loader.loadItems(object(inventoryData, "inv_armor")).reversed());
        this.equipment = pad(loader.loadItems(object(inventoryData, "equipment_contents")));

        this.sets = Wardrobe.equipment(profileData);
        this.totalPages = 1 + (sets != null ? sets.pageCount() : 0);
    }

    /**
     * Copies the list, fills it with empty stacks up to four and keeps only the first four, so the
     * renderer can always index 0 to 3; e.g. two items become [a, b, EMPTY, EMPTY]. The result is
     * unmodifiable.
     */
    private static List<ItemStack> pad(List<ItemStack> armor) {
        List<ItemStack> worn = new ArrayList<>(armor);
        while (worn.size() < 4) worn.add(ItemStack.EMPTY);
        return List.copyOf(worn.subList(0, 4));
    }

    /**
     * Returns null when the key is absent or not a JSON object.
     */
    private static @Nullable JsonObject object(JsonObject data, String key) {
        JsonElement element = data.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta, int x, int y) {
        ItemStack hovered;
        if (activePage == 0 || sets == null) {
            hovered = renderWorn(ctx, mouseX, mouseY, x, y);
        } else {
            // Wardrobe pages are numbered from 0, one less than the tab's page index.
            hovered = sets.renderSets(ctx, activePage - 1, mouseX, mouseY, x, y);
        }

        if (totalPages > 1) {
            previousPage.setX(x + 44);
            previousPage.setY(y + 136);
            previousPage.extractRenderState(ctx, mouseX, mouseY, delta);
            ctx.centeredText(textRenderer, "Page: " + (activePage + 1) + "/" + totalPages,
                    x + 88, y + 140, Color.white.getRGB());
            nextPage.setX(x + 121);
            nextPage.setY(y + 136);
            nextPage.extractRenderState(ctx, mouseX, mouseY, delta);
            if (PvHighlight.active()) {
                // The left arrow checks pages before the current one and the right arrow the pages
                // after it, both as half-open ranges.
                PvHighlight.arrows(ctx, x, y,
                        pageMatches(0, activePage), pageMatches(activePage + 1, totalPages));
            }
        }
        if (hovered != null) {
            // Hover is resolved during drawing, and the tooltip is drawn last so it sits above the
            // slots and buttons.
            FancyTooltips.drawItem(ctx, textRenderer, hovered, mouseX, mouseY);
            PvHighlight.hovered(hovered);
        }
    }

    private @Nullable ItemStack renderWorn(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int x, int y) {
        int top = y + 14;
        ItemStack hoveredArmor = renderColumn(ctx, "armor", ARMOR_LABELS, armor, x, top, mouseX, mouseY);
        ItemStack hoveredEquipment = renderColumn(ctx, "equipment", EQUIPMENT_LABELS, equipment,
                x + EQUIPMENT_X, top, mouseX, mouseY);
        PvHighlight.finishSlots(ctx);
        // Armor wins if both columns report a hovered item.
        return hoveredArmor != null ? hoveredArmor : hoveredEquipment;
    }

    /** Renders a four slot column with its title and slot labels, returning the hovered item. */
    private @Nullable ItemStack renderColumn(GuiGraphicsExtractor ctx, String title, String[] labels,
                                             List<ItemStack> items, int x, int y, int mouseX, int mouseY) {
        PvStyle.container(ctx, x, y, 1, 4);
        ctx.text(textRenderer, Component.translatable("skyme.profileViewer.inventory." + title)
                .withStyle(ChatFormatting.UNDERLINE), x + 35, y + 5, PvStyle.labelColor(), false);

        ItemStack hovered = null;
        for (int i = 0; i < 4; i++) {
            int slotX = x + 8;
            int slotY = y + 18 + i * 18;

            // Slot label, wrapped and vertically centred beside the slot
            List<FormattedCharSequence> slotLabel = textRenderer.split(
                    Component.translatable("skyme.profileViewer.inventory.slot." + labels[i]), 56);
            // Lines are 9 px apart and start 4 px higher per extra line, centering them on the
            // slot; one line sits at slotY + 4, two start at slotY.
            int labelY = slotY + 4 - (slotLabel.size() - 1) * 4;
            for (FormattedCharSequence line : slotLabel) {
                ctx.text(textRenderer, line, x + 35, labelY, PvStyle.labelColor(), false);
                labelY += 9;
            }

            ItemStack stack = items.get(i);
            // Empty slots draw only their label and can never be hovered.
            if (!stack.isEmpty()) {
                // Draw order matters: background and highlight go under the item, then decorations
                // and slot text on top.
                ItemBackgroundManager.drawBackgrounds(stack, ctx, slotX, slotY);
                PvHighlight.slot(ctx, stack, slotX, slotY);
                ItemProtection.drawSlotIcon(ctx, stack, slotX, slotY);

                ctx.item(stack, slotX, slotY);
                ctx.itemDecorations(textRenderer, stack, slotX, slotY);
                SlotTextManager.extractSlotText(ctx, textRenderer, null, stack, i, slotX, slotY);

                // The strict bounds give an 18 px square from slotX - 1 to slotX + 16, one pixel
                // larger than the 16 px item on each side.
                if (mouseX > slotX - 2 && mouseX < slotX + 16 + 1 && mouseY > slotY - 2 && mouseY < slotY + 16 + 1) {
                    hovered = stack;
                }
            }
        }
        return hovered;
    }

    public void showPage(int page) {
        // Out of range requests are clamped, e.g. page 7 with 3 pages shows page 2.
        this.activePage = Math.clamp(page, 0, totalPages - 1);
    }

    /**
     * Reports whether any page in [from, to) has a highlight match; page 0 is the worn items, and
     * later pages map to wardrobe indices shifted down by one.
     */
    boolean pageMatches(int from, int to) {
        if (!PvHighlight.active()) return false;
        // Only ranges that include page 0 check the worn armor and equipment.
        if (from <= 0 && to > 0 && (PvHighlight.anyMatch(armor) || PvHighlight.anyMatch(equipment))) {
            return true;
        }
        return sets != null && sets.matchBetween(Math.max(0, from - 1), to - 1);
    }

    @Override
    public void nextPage() {
        // Stops at the last page instead of wrapping around.
        if (activePage < totalPages - 1) activePage++;
    }

    @Override
    public void previousPage() {
        if (activePage > 0) activePage--;
    }

    @Override
    public void markWidgetsAsVisible() {
        // Both visible and active are set, so the buttons are drawn and also take clicks.
        nextPage.visible = true;
        previousPage.visible = true;
        nextPage.active = true;
        previousPage.active = true;
    }

    @Override
    public void markWidgetsAsInvisible() {
        nextPage.visible = false;
        previousPage.visible = false;
        nextPage.active = false;
        previousPage.active = false;
    }

    @Override
    public List<AbstractWidget> getButtons() {
        // Next is listed before previous; a new list is built on each call.
        List<AbstractWidget> buttons = new ArrayList<>();
        buttons.add(nextPage);
        buttons.add(previousPage);
        return buttons;
    }

    /** Test access to the worn armor, padded to four slots with empty stacks. */
    public List<ItemStack> armorForTesting() {
        // The unmodifiable four slot list produced by pad, in helmet-to-boots order.
        return armor;
    }

    /** Test access to the worn equipment, padded to four slots with empty stacks. */
    public List<ItemStack> equipmentForTesting() {
        return equipment;
    }

    /** Test access to the saved sets, may be null. */
    public @Nullable Wardrobe setsForTesting() {
        return sets;
    }

    /** Test access to the active page, 0 being the worn equipment. */
    public int activePageForTesting() {
        return activePage;
    }

    /** Test access to the page count, including the worn equipment page. */
    public int totalPagesForTesting() {
        return totalPages;
    }
}
