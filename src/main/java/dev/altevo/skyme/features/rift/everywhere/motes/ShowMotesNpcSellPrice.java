/*
 * Prices Rift items by their motes NPC sell value, refreshed every tenth client tick. onTick sums
 * the player's own items into inventoryValue for the HUD element. It also groups the open
 * container's non-player slots by item id into entries, sorted highest value first.
 * onChestGuiRender draws those entries beside the container and records where the list sits, so
 * onChestGuiClick can map a click back to an entry and toggle selected; onBackgroundDrawn then
 * tints that entry's slots. onChat separately stores the burger stack count read from chat into
 * the item config.
 */
package dev.altevo.skyme.features.rift.everywhere.motes;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;
import dev.altevo.skyme.features.rift.everywhere.RiftEverywhereConfig;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Motes NPC sell value of the items in the open container (a clickable list beside the chest; a
 * click highlights that item's slots), the player's inventory value as a HUD element, and the
 * McGrubber burger stacks learned from chat.
 */
public final class ShowMotesNpcSellPrice {
    /**
     * The stacks group is a single digit 0–5 that must start at a word boundary and be followed by
     * "/5", so text like "15/5" does not match, because no boundary sits between the 1 and the 5.
     */
    static final Pattern BURGER = Pattern.compile("^.*McGrubber's Burger.*?\\b(?<stacks>[0-5])/5\\b.*$");
    private static final int LINE_HEIGHT = 10;

    /** A priced item group: its display name, slots and total value. */
    record Entry(String id, String name, List<Integer> slots, double value) {}

    /**
     * Replaced as a whole, never mutated in place; it is empty whenever there is no container
     * screen, the feature is off or the player is outside the Rift.
     */
    private static List<Entry> entries = List.of();
    private static double inventoryValue = 0;
    /**
     * Item id of the clicked entry, or null. It outlives each rebuild of entries, so the highlight
     * stays as long as that id is still listed.
     */
    private static @Nullable String selected = null;
    /**
     * listX, listY and listWidth are written by the last onChestGuiRender and read by
     * onChestGuiClick; before any render they are zero.
     */
    private static int listX = 0;
    private static int listY = 0;
    private static int listWidth = 0;
    private static int ticks = 0;

    public static final HudElement ELEMENT = new HudElement("rift_motes_inventory_value",
            Component.translatable("skyme.rift.hud.motesInventoryValue")) {
        @Override
        public boolean isEnabled() {
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            // onTick sets inventoryValue to 0 when the feature is off or outside the Rift, so the
            // element also hides whenever nothing is sellable.
            return RiftApi.inRift() && inventoryValue > 0;
        }

        private String text(boolean preview) {
            // The editor preview shows a fixed sample value of 12345 instead of the live total.
            return "§dInventory Motes Value: §5" + format(preview ? 12345 : inventoryValue);
        }

        @Override
        public int width(boolean preview) {
            return Minecraft.getInstance().font.width(text(preview));
        }

        @Override
        public int height(boolean preview) {
            return LINE_HEIGHT;
        }

        @Override
        public void render(GuiGraphicsExtractor g, boolean preview, float tickDelta) {
            g.text(Minecraft.getInstance().font, text(preview), 0, 1, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenW, int screenH, int width) {
            return 10;
        }

        @Override
        public int defaultY(int screenW, int screenH, int height) {
            return 140;
        }
    };

    private ShowMotesNpcSellPrice() {
    }

    static RiftEverywhereConfig.InventoryValue config() {
        return RiftEverywhere.config().motes.inventoryValue;
    }

    public static void init() {
        RiftMotesPrice.init();
    }

    static String format(double value) {
        // Outside SHORT mode the value is cast to long, which truncates toward zero, so 1234.9 is
        // shown as 1234 with separators.
        return config().formatType == RiftEverywhereConfig.NumberFormat.SHORT
                ? MiscText.shortFormat(value) : MiscText.addSeparators((long) value);
    }

    public static void onChat(ShChatEvents.AllowEvent event) {
        Matcher matcher = BURGER.matcher(event.cleanMessage.strip());
        // The count is stored only when the message matches and auto-detection is switched on.
        if (!matcher.matches() || !SkyMeConfigManager.get().items.tooltips.autoDetectMcGrubber) return;
        // parseInt cannot fail here because the group is always one digit from 0 to 5.
        int stacks = Integer.parseInt(matcher.group("stacks"));
        SkyMeConfigManager.update(config -> config.items.tooltips.mcGrubberStacks = stacks);
    }

    /**
     * inventoryValue is left alone here; the next tenth tick recomputes it.
     */
    public static void reset() {
        entries = List.of();
        selected = null;
        listWidth = 0;
    }

    public static void onTick(Minecraft client) {
        // The pre-increment means the first full run happens on tick 10, then on every tenth tick
        // after that.
        if (++ticks % 10 != 0) return;
        if (!config().enabled || !RiftApi.inRift() || client.player == null) {
            inventoryValue = 0;
            entries = List.of();
            return;
        }
        double total = 0;
        // Only non-equipment items are summed; a null price marks an item with no motes value and
        // is skipped.
        for (ItemStack stack : client.player.getInventory().getNonEquipmentItems()) {
            Double price = RiftMotesPrice.motesNpcPrice(stack);
            if (price != null) total += price;
        }
        inventoryValue = total;
        // The inventory total is kept even when no container is open; only the per-slot list needs
        // a container screen.
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            entries = List.of();
            return;
        }
        Map<String, Entry> grouped = new LinkedHashMap<>();
        for (Slot slot : screen.getMenu().slots) {
            // The player's own slots inside the container menu are skipped, so the list covers
            // only the container's contents.
            if (slot.container instanceof Inventory) continue;
            Double price = RiftMotesPrice.motesNpcPrice(slot.getItem());
            if (price == null) continue;
            String id = ItemUtils.getItemId(slot.getItem());
            Entry old = grouped.get(id);
            // A new list and a new Entry are built on every hit because records are immutable. For
            // example, two stacks of one id worth 30 and 20 become one entry with two slots and
            // value 50, named after the last slot seen.
            List<Integer> slots = old == null ? new ArrayList<>() : new ArrayList<>(old.slots());
            slots.add(slot.index);
            grouped.put(id, new Entry(id, slot.getItem().getHoverName().getString(), slots,
                    (old == null ? 0 : old.value()) + price));
        }
        List<Entry> sorted = new ArrayList<>(grouped.values());
        // Descending by value, so the costliest group is listed first.
        sorted.sort((a, b) -> Double.compare(b.value(), a.value()));
        entries = sorted;
    }

    static List<String> lines() {
        List<String> lines = new ArrayList<>();
        double total = 0;
        for (Entry entry : entries) total += entry.value();
        lines.add("§dMotes value: §5" + format(total));
        for (Entry entry : entries) {
            String mark = entry.id().equals(selected) ? "§e» " : "§7";
            lines.add(mark + entry.name() + " §7x" + entry.slots().size() + ": §5" + format(entry.value()));
        }
        return lines;
    }

    public static void onChestGuiRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (entries.isEmpty() || !(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen)) return;
        Font font = Minecraft.getInstance().font;
        List<String> lines = lines();
        // The list is anchored 92 px right of the screen centre and 80 px above it.
        listX = screen.width / 2 + 92;
        listY = screen.height / 2 - 80;
        listWidth = 0;
        // The widest line sets listWidth, which is the horizontal hit area for clicks.
        for (String line : lines) listWidth = Math.max(listWidth, font.width(line));
        int y = listY;
        for (String line : lines) {
            graphics.text(font, line, listX, y, 0xFFFFFFFF, true);
            y += LINE_HEIGHT;
        }
    }

    /** A click on an item line selects (or clears) that item's highlight; true when the click was on the list. */
    public static boolean onChestGuiClick(double x, double y) {
        if (entries.isEmpty() || x < listX || x > listX + listWidth) return false;
        // Subtracts 1 for the header line. With listY 100, a click at y 125 gives floor(2.5) − 1 =
        // 1, the second entry. Clicks on the header or above it give a negative index and are
        // rejected below.
        int index = (int) Math.floor((y - listY) / LINE_HEIGHT) - 1;
        if (index < 0 || index >= entries.size()) return false;
        String id = entries.get(index).id();
        // Clicking the selected entry again clears the highlight.
        selected = id.equals(selected) ? null : id;
        return true;
    }

    public static void onBackgroundDrawn(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (selected == null) return;
        for (Entry entry : entries) {
            if (!entry.id().equals(selected)) continue;
            for (Slot slot : screen.getMenu().slots) {
                // Uses the same non-player filter as onTick, so the stored indices refer to the
                // same slots.
                if (!(slot.container instanceof Inventory) && entry.slots().contains(slot.index)) {
                    // A 16×16 green fill with alpha 0x80 over each matching slot.
                    graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x8000FF00);
                }
            }
        }
    }
}
