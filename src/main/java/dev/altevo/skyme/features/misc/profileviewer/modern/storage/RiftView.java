/*
 * Reads the profile's Rift inventory object into a reloading inventory list and, when it holds
 * ender chest contents, a second list for the Rift Ender Chest; when neither can be shown, a note
 * replaces the whole card and every handler returns early. Each render records where the tabs were
 * drawn and refills the hovered item, and mouseClicked hit-tests against those values, so clicks
 * act on what the last frame drew. The Ender Chest tab is split into 45-slot pages through a
 * PageStrip whose page is remembered under its key; wheel and paging keys reach it only while that
 * tab is shown.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.ReloadingItems;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.InventoryItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Rift card: the player's Rift inventory (armour, equipment and the usual grid) and their Rift Ender
 * Chest, behind a two-tab strip.
 */
final class RiftView implements StorageView {

    /**
     * Slots per Ender Chest page; 100 items give (100 + 44) / 45 = 3 pages.
     */
    private static final int ENDER_PAGE = 45;
    /** One model for every Rift Ender Chest page; the strip reads "Rift Ender Chest page N". */
    private static final ItemStack ENDER_CHEST = new ItemStack(Items.ENDER_CHEST);
    /** The four armour pieces, then the four equipment pieces. */
    private static final String[] PIECES = {"Helmet", "Chestplate", "Leggings", "Boots", "Necklace", "Cloak", "Belt", "Gloves"};

    private final ItemValuePanel panel;
    private final @Nullable String note;
    /**
     * Null when the profile had no Rift inventory object or reading it threw.
     */
    private final @Nullable ReloadingItems inventory;
    private final @Nullable ReloadingItems enderChest;
    /**
     * Starts at one page; renderEnderChest sets the real page count every frame.
     */
    private final PageStrip strip = new PageStrip("storage.rift.enderchest", 1);
    private boolean showEnderChest;
    /**
     * Far off screen until the first render, so an early click cannot land on a tab.
     */
    private int tabsX = -1000;
    private int tabsY = -1000;
    /**
     * Cleared and refilled by each render; a left click opens whatever it holds in the value
     * panel.
     */
    private ItemStack hovered = ItemStack.EMPTY;

    RiftView(@Nullable JsonObject profile, ItemValuePanel panel) {
        this.panel = panel;
        JsonObject rift = StorageKit.object(profile, "rift");
        JsonObject inventory = StorageKit.object(rift, "inventory");
        ReloadingItems loadedInventory = null;
        ReloadingItems loadedEnder = null;
        if (inventory != null) {
            // The inventory is assigned before the ender chest is read, so a failure on the ender
            // chest alone still leaves the inventory usable, with the Ender Chest tab disabled.
            try {
                loadedInventory = new ReloadingItems(new InventoryItemLoader(), inventory);
                if (StorageKit.object(inventory, "ender_chest_contents") != null) {
                    loadedEnder = new ReloadingItems(new ItemLoader(),
                            StorageKit.object(inventory, "ender_chest_contents"));
                }
            } catch (Exception e) {
                ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the Rift inventory", e);
            }
        }
        this.inventory = loadedInventory;
        this.enderChest = loadedEnder;
        // The first message when the inventory object is absent, the second when the loader threw,
        // otherwise null.
        note = inventory == null
                ? "No Rift inventory – the player's Inventory API may be off, or they never entered the Rift"
                : loadedInventory == null ? "Couldn't read the Rift inventory" : null;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int width, int height) {
        // Reset first so an item hovered last frame cannot be opened after the mouse has left it.
        hovered = ItemStack.EMPTY;
        if (note != null) {
            StorageKit.header(graphics, "Rift", "", x, y + 2, width);
            StorageKit.notice(graphics, note, x, y + 14, width, height - 14);
            return;
        }
        Font font = PvKit.font();
        // The two tabs.
        tabsX = x;
        tabsY = y;
        int tabWidth = 64;
        for (int i = 0; i < 2; i++) {
            // Tab 0 is active while the inventory is shown, tab 1 while the ender chest is; tab 1
            // is drawn disabled when there is no ender chest.
            boolean active = (i == 1) == showEnderChest;
            int tabX = x + i * (tabWidth + 2);
            SkyMeUi.control(graphics, tabX, y, tabWidth, 12,
                    PvKit.hovered(mouseX, mouseY, tabX, y, tabWidth, 12) || active, i == 0 || enderChest != null);
            String name = i == 0 ? "Inventory" : "Ender Chest";
            graphics.text(font, name, tabX + (tabWidth - font.width(name)) / 2, y + 2,
                    active ? SkyMeUi.ACCENT : SkyMeUi.TEXT, false);
        }
        y += 14;
        height -= 14;
        PvKit.card(graphics, x, y, width, height);
        // Falls back to the inventory if the ender chest flag is set but nothing was loaded.
        if (showEnderChest && enderChest != null) {
            renderEnderChest(graphics, mouseX, mouseY, x, y, width, height);
        } else {
            renderInventory(graphics, mouseX, mouseY, x, y, width, height);
        }
        if (!hovered.isEmpty()) {
            ItemValuePanel.tooltip(graphics, hovered, mouseX, mouseY);
        }
    }

    private void renderInventory(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height) {
        List<ItemStack> items = inventory != null ? inventory.get() : List.of();
        // One group holding the equipment columns and the main grid, centred in the card.
        int cell = 18;
        int equipWidth = cell * 2;
        int mainWidth = cell * 9;
        int groupWidth = equipWidth + 6 + mainWidth;
        int groupHeight = cell * 4 + 4; // four rows of slots, plus the gap above the hotbar
        // Keeps a 4 px inset when the card is narrower than the group; 12 px of height is reserved
        // for the footer line.
        int startX = x + Math.max(4, (width - groupWidth) / 2);
        int startY = y + Math.max(4, (height - 12 - groupHeight) / 2);
        for (int slot = 0; slot < 8; slot++) {
            // slot / 4 picks the column and slot % 4 the row: slots 0 to 3 fill the first column,
            // so slot 5 lands at column 1, row 1, list index 41.
            int cellX = startX + (slot / 4) * cell + 1;
            int cellY = startY + (slot % 4) * cell + 1;
            StorageKit.slot(graphics, cellX, cellY);
            // Armour is slots 36..39 of the Rift inventory list; the accessories follow at 40..43.
            int listIndex = 36 + slot;
            ItemStack item = listIndex < items.size() ? items.get(listIndex) : ItemStack.EMPTY;
            StorageKit.item(graphics, item, cellX, cellY, null, listIndex);
            if (PvKit.hovered(mouseX, mouseY, cellX - 1, cellY - 1, cell, cell)) {
                StorageKit.hover(graphics, cellX, cellY);
                // Set even for an empty slot, so the empty case below names the missing piece
                // instead.
                hovered = item;
                if (item.isEmpty()) {
                    PvKit.tooltip(graphics,
                            List.of(Component.literal("No " + PIECES[slot].toLowerCase()).withStyle(ChatFormatting.GRAY)),
                            mouseX, mouseY);
                }
            }
        }
        int mainX = startX + equipWidth + 6;
        // Main inventory: three rows, then the hotbar in its own row below.
        int ours = StorageKit.grid(graphics, items, 0, 27, mainX, startY, 9, mouseX, mouseY, null);
        int hitHotbar = StorageKit.grid(graphics, items, 27, 9, mainX, startY + cell * 3 + 4, 9, mouseX, mouseY, null);
        if (ours < 0) {
            ours = hitHotbar;
        }
        // The index is checked against the list, which may be shorter than the 36 slots drawn.
        if (ours >= 0 && ours < items.size()) {
            hovered = items.get(ours);
        }
        // Counts every non-empty entry in the whole list, armour and equipment included.
        int noted = 0;
        for (ItemStack item : items) {
            if (!item.isEmpty()) {
                noted++;
            }
        }
        PvKit.text(graphics, PvKit.fit(noted + " items · armour, equipment, inventory and hotbar", width - 8),
                x + 4, y + height - 11, 0xFFA3ACB9);
    }

    private void renderEnderChest(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height) {
        List<ItemStack> items = enderChest != null ? enderChest.get() : List.of();
        // Rounds up and never drops below one page, so an empty chest still has page 0.
        int pages = Math.max(1, (items.size() + ENDER_PAGE - 1) / ENDER_PAGE);
        strip.setPages(pages);
        int bodyY = y + 4;
        // The strip is drawn only with several pages; mouseClicked repeats this check because the
        // strip keeps its last drawn layout.
        if (pages > 1) {
            strip.render(graphics, x + 4, bodyY, width - 8, mouseX, mouseY,
                    page -> ENDER_CHEST, page -> "Rift Ender Chest page " + (page + 1));
            bodyY += PageStrip.HEIGHT + 3;
        }
        // Up to nine columns of 18 px; a 100 px wide card gives (100 - 8) / 18 = 5.
        int columns = Math.max(1, Math.min(9, (width - 8) / 18));
        int gridWidth = columns * 18;
        int page = strip.page();
        // At least one full row, at most 45 slots: with 50 items and 9 columns, page 1 has 5 left,
        // min(45, 5) = 5, then max(9, 5) = 9.
        int hit = StorageKit.grid(graphics, items, page * ENDER_PAGE,
                Math.max(columns, Math.min(ENDER_PAGE, items.size() - page * ENDER_PAGE)),
                x + (width - gridWidth) / 2, bodyY, columns, mouseX, mouseY, null);
        if (hit >= 0 && hit < items.size()) {
            hovered = items.get(hit);
        }
        if (items.isEmpty()) {
            PvKit.text(graphics, "Empty", x + 4, y + height - 11, 0xFFA3ACB9);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled.
        if (note != null || button != 0) {
            return false;
        }
        int mx = (int) mouseX;
        int my = (int) mouseY;
        // The tab boxes repeat the render geometry: 64 px wide, the second starting 66 px in after
        // a 2 px gap.
        if (PvKit.hovered(mx, my, tabsX, tabsY, 64, 12)) {
            showEnderChest = false;
            return true;
        }
        if (enderChest != null && PvKit.hovered(mx, my, tabsX + 66, tabsY, 64, 12)) {
            showEnderChest = true;
            return true;
        }
        // Checked before the hovered item so a click on the strip changes page rather than opening
        // an item.
        if (showEnderChest && strip.pages() > 1 && strip.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        if (!hovered.isEmpty()) {
            panel.open(hovered);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double rows) {
        // The wheel pages only on the Ender Chest tab; on the inventory tab it is left unhandled.
        return note == null && showEnderChest && strip.wheel(rows);
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shiftDown, boolean controlDown) {
        return note == null && showEnderChest && strip.key(keyCode);
    }

    @Override
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        out.add("Rift");
        if (note != null) {
            out.add(note);
            return out;
        }
        List<ItemStack> items = inventory != null ? inventory.get() : List.of();
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) {
                continue;
            }
            // Index 0 reads "Slot 10", 27 reads "Hotbar 1", 36 to 43 take the armour and equipment
            // names, anything later keeps its raw index.
            String where = slot < 27 ? "Slot " + (slot + 10)
                    : slot < 36 ? "Hotbar " + (slot - 26)
                    : slot < 44 ? PIECES[slot - 36]
                    : "Slot " + slot;
            out.add(ChatFormatting.stripFormatting(items.get(slot).getHoverName().getString()) + " · " + where);
        }
        if (enderChest != null) {
            List<ItemStack> chest = enderChest.get();
            for (int slot = 0; slot < chest.size(); slot++) {
                if (!chest.get(slot).isEmpty()) {
                    // The page is the index divided by 45 plus one, so index 50 reads "page 2",
                    // matching the strip's numbering.
                    out.add(ChatFormatting.stripFormatting(chest.get(slot).getHoverName().getString())
                            + " · Ender Chest page " + (slot / ENDER_PAGE + 1));
                }
            }
        }
        return out;
    }
}
