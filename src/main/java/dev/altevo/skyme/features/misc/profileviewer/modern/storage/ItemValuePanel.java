/*
 * Estimates SkyBlock item coin values and shows a modal breakdown of one item's value. open asks
 * ItemsNetworth for a result, groups its calculations into sections, adds a summed header row per
 * section, and stores the flat row list that render draws in a scrollable card. render also stores
 * the panel bounds that mouseClicked uses to find the close button or a click outside, so clicks
 * rely on a prior render. The static helpers memoise per-stack totals, keyed by which price data
 * is loaded, and add that estimate to an item's normal tooltip.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.items.tooltip.InfoTooltips;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.price.ItemsNetworth;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.azureaaron.networth.Calculation;
import net.azureaaron.networth.NetworthResult;
import net.azureaaron.networth.utils.ItemConstants;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Overlay over the storage/inventory panel with an item's value broken down per input and a close
 * button.
 *
 * <p>Coin values come from {@link ItemsNetworth}.
 */
public final class ItemValuePanel {
    /**
     * Height in pixels of every list row, header or item.
     */
    private static final int ROW = 11;
    private static final int MAX_WIDTH = 250;

    private enum Section {
        BASE("Base item"), UPGRADES("Upgrades"), GEMSTONES("Gemstones"),
        ENCHANTMENTS("Enchantments"), CONTENTS("Contents");
        private final String title;
        Section(String title) { this.title = title; }
    }

    /**
     * For header rows, count is the number of entries in the section and price is their sum; the
     * base row has count 0.
     */
    private record Row(boolean header, String label, int count, double price, ChatFormatting color) {}

    /** Cached value per stack as {price-data state, count, value}; entries go once the stack is no longer referenced. */
    private static final Map<ItemStack, double[]> VALUES = new WeakHashMap<>();

    /**
     * A non-null stack is what makes the panel open; close only clears this and leaves rows in
     * place.
     */
    private @Nullable ItemStack stack;
    private double total;
    private int count;
    private List<Row> rows = List.of();
    private final ScrollArea scroll = new ScrollArea(33);
    /**
     * Written by render and read by mouseClicked for hit-testing.
     */
    private int panelX, panelY, panelWidth, panelHeight;

    public boolean isOpen() {
        return stack != null;
    }

    public void close() {
        stack = null;
    }

    public void open(ItemStack stack) {
        open(stack, stack.getCount());
    }

    public void open(ItemStack stack, int count) {
        if (stack == null || stack.isEmpty()) return;
        this.stack = stack;
        // Counts below 1 are raised to 1, e.g. 0 becomes 1, and the same count is shown in the
        // headline.
        this.count = Math.max(1, count);
        NetworthResult result = ItemsNetworth.getItemNetworth(stack, this.count);
        this.total = result.price();
        this.rows = build(result);
        // Each newly opened item starts scrolled to the top.
        this.scroll.reset();
    }

    private static List<Row> build(NetworthResult result) {
        // The EnumMap iterates in Section declaration order, so sections always appear as base,
        // upgrades, gemstones, enchantments, then contents, whatever order calculations arrive in;
        // the base row is always present.
        Map<Section, List<Row>> grouped = new EnumMap<>(Section.class);
        grouped.computeIfAbsent(Section.BASE, ignored -> new ArrayList<>())
                .add(new Row(false, "Base price", 0, result.base(), ChatFormatting.WHITE));
        for (Calculation calculation : result.calculations()) {
            Section section = section(calculation.type());
            // Auction types map to no section, and calculations priced at zero or less are left
            // out of the list.
            if (section == null || calculation.price() <= 0) continue;
            grouped.computeIfAbsent(section, ignored -> new ArrayList<>())
                    .add(new Row(false, label(calculation), calculation.count(), calculation.price(), color(calculation.type())));
        }

        List<Row> rows = new ArrayList<>();
        for (Map.Entry<Section, List<Row>> entry : grouped.entrySet()) {
            List<Row> group = entry.getValue();
            // Sort these sections by worth, priciest first.
            if (entry.getKey() == Section.ENCHANTMENTS || entry.getKey() == Section.GEMSTONES
                    || entry.getKey() == Section.UPGRADES) {
                // Base and contents keep the order the calculations came in.
                group.sort(Comparator.comparingDouble(Row::price).reversed());
            }
            double groupTotal = group.stream().mapToDouble(Row::price).sum();
            // E.g. two enchantment rows worth 1.2M and 300k give a header with count 2 and price
            // 1.5M, followed by those rows.
            rows.add(new Row(true, entry.getKey().title, group.size(), groupTotal, ChatFormatting.GOLD));
            rows.addAll(group);
        }
        // The stored list is an unmodifiable copy.
        return List.copyOf(rows);
    }

    /** The section a calculation is listed under; auction-related types are not listed. */
    private static @Nullable Section section(Calculation.Type type) {
        return switch (type) {
            case SHEN_AUCTION, WINNING_BID -> null;
            case ENCHANTMENT -> Section.ENCHANTMENTS;
            case GEMSTONE, GEMSTONE_SLOT -> Section.GEMSTONES;
            case SACK_ITEM, NEW_YEAR_CAKES -> Section.CONTENTS;
            default -> Section.UPGRADES;
        };
    }

    private static ChatFormatting color(Calculation.Type type) {
        return switch (type) {
            case ENCHANTMENT -> ChatFormatting.BLUE;
            case GEMSTONE, GEMSTONE_SLOT -> ChatFormatting.LIGHT_PURPLE;
            case STAR, MASTER_STAR -> ChatFormatting.GOLD;
            case RECOMBOBULATOR -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.WHITE;
        };
    }

    private static String label(Calculation calculation) {
        // A null id is treated as empty so the string operations below cannot throw.
        String id = calculation.id() == null ? "" : calculation.id();
        return switch (calculation.type()) {
            // Enchantment ids are upper-cased and prefixed before lookup.
            case ENCHANTMENT -> SkyblockItemIndex.fallbackName("ENCHANTMENT_" + id.toUpperCase(Locale.ENGLISH));
            case GEMSTONE, SACK_ITEM, STAR, MASTER_STAR, WITHER_BLADE_SCROLL, DRILL_PART, RUNE, DYE,
                    POWER_SCROLL, PET_ITEM, GOD_ROLL -> itemName(id);
            case GEMSTONE_SLOT -> "Slot unlock" + (id.isEmpty() ? "" : " (" + StorageKit.titleCase(id) + ")");
            case NEW_YEAR_CAKES -> "New Year Cakes";
            case RECOMBOBULATOR -> "Recombobulator 3000";
            case SKIN -> {
                String name = SkyblockItemIndex.nameOf(id);
                // Skins are looked up by the raw id, then with a PET_SKIN_ prefix, and fall back
                // to the id itself.
                if (name == null) name = SkyblockItemIndex.nameOf("PET_SKIN_" + id);
                yield "Skin: " + (name != null ? name : id);
            }
            case REFORGE -> {
                // The reforge id is looked up in the library's reforge table, and the item name of
                // the entry found is shown; if there is none, the id is title-cased.
                String stone = (String) ItemConstants.REFORGES.get(id);
                yield "Reforge: " + (stone != null ? itemName(stone) : StorageKit.titleCase(id));
            }
            case HOT_POTATO_BOOK -> "Hot Potato Books";
            case FUMING_POTATO_BOOK -> "Fuming Potato Books";
            case ART_OF_WAR -> "The Art of War";
            case ART_OF_PEACE -> "The Art of Peace";
            case FARMING_FOR_DUMMIES -> "Farming for Dummies";
            case ETHERWARP_CONDUIT -> "Etherwarp Conduit";
            case TRANSMISSION_TUNER -> "Transmission Tuners";
            case WOOD_SINGULARITY -> "Wood Singularity";
            case DIVAN_POWDER_COATING -> "Divan's Powder Coating";
            case JALAPENO_BOOK -> "Jalapeño Book";
            case MANA_DISINTEGRATOR -> "Mana Disintegrators";
            case POLARVOID_BOOK -> "Polarvoid Books";
            case THUNDER_IN_A_BOTTLE -> "Thunder in a Bottle";
            case TALISMAN_ENRICHMENT -> "Enrichment" + (id.isEmpty() ? "" : " (" + itemName(id) + ")");
            case POCKET_SACK_IN_A_SACK -> "Pocket Sack-in-a-Sack";
            // Any other type shows its title-cased enum name, plus the item name when an id is
            // present.
            default -> StorageKit.titleCase(calculation.type().name()) + (id.isEmpty() ? "" : ": " + itemName(id));
        };
    }

    private static String itemName(String id) {
        String name = SkyblockItemIndex.nameOf(id);
        // Falls back to the index's generated name when the id has no known name.
        return name != null ? name : SkyblockItemIndex.fallbackName(id);
    }

    // ===== Rendering =====
    public void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int width, int height) {
        ItemStack current = stack;
        if (current == null) return;
        Font font = PvKit.font();
        // Dim the view behind the panel.
        g.fill(x, y, x + width, y + height, 0xB0000000);

        // Capped at 250px and centred, e.g. width 300 gives a 250px panel at x+25; 6px margins are
        // kept on each side.
        panelWidth = Math.min(MAX_WIDTH, width - 12);
        panelHeight = height - 12;
        panelX = x + (width - panelWidth) / 2;
        panelY = y + 6;
        SkyMeUi.panel(g, panelX, panelY, panelWidth, panelHeight);

        int innerX = panelX + 6, innerWidth = panelWidth - 12;
        PvKit.card(g, innerX, panelY + 4, innerWidth, 24);
        PvKit.icon(g, current, innerX + 4, panelY + 8, 16);
        boolean closeHover = PvKit.hovered(mx, my, panelX + panelWidth - 21, panelY + 7, 12, 12);
        SkyMeUi.control(g, panelX + panelWidth - 21, panelY + 7, 12, 12, closeHover, true);
        g.text(font, "×", panelX + panelWidth - 21 + (12 - font.width("×")) / 2, panelY + 9, SkyMeUi.TEXT, false);

        // The name area stops 25px short of the panel's right edge to leave room for the close
        // button.
        int itemX = innerX + 24, itemWidth = panelX + panelWidth - 25 - itemX;
        StorageKit.fitted(g, current.getHoverName(), itemX, panelY + 7, itemWidth, 0xFFE6EAF0, true);
        // A total of zero or less is shown as unknown rather than as 0 coins.
        String worth = total > 0 ? PvKit.full(total) + " coins" : "No price known";
        String headline = count > 1 ? count + "× · Estimated value" : "Estimated value";
        // The headline takes the width the worth leaves free.
        PvKit.text(g, PvKit.fit(headline, Math.max(10, itemWidth - font.width(worth) - 6)),
                itemX, panelY + 17, 0xFFA3ACB9);
        PvKit.textRight(g, worth, itemX + itemWidth, panelY + 17, total > 0 ? 0xFFFFC857 : 0xFFA3ACB9);

        int listY = panelY + 31, listHeight = panelY + panelHeight - 16 - listY;
        PvKit.card(g, innerX, listY, innerWidth, listHeight);
        // Total list height, e.g. 8 rows take 8*11+4 = 92px, which the scroll area compares with
        // the visible height.
        int contentHeight = rows.size() * ROW + 4;
        int scrollY = scroll.update(innerX, listY + 2, innerWidth, listHeight - 4, contentHeight);
        // Rows narrow by 5px when a scrollbar is shown so prices don't sit under it.
        int rowWidth = innerWidth - 8 - (scroll.scrollable() ? 5 : 0);
        Row hoveredRow = null;

        // Clips the rows to the list card while scrolled.
        g.enableScissor(innerX, listY + 2, innerX + innerWidth, listY + listHeight - 2);
        int rowY = listY + 4 - scrollY;
        for (Row row : rows) {
            // Only rows overlapping the card are drawn, but rowY advances for every row so
            // positions stay correct.
            if (rowY + ROW > listY && rowY < listY + listHeight) {
                int labelX = innerX + 4 + (row.header() ? 0 : 6);
                String priceText = PvKit.compact(row.price());
                int priceWidth = font.width(priceText);
                String labelText = row.label() + (!row.header() && row.count() > 1 ? " ×" + row.count() : "");
                if (row.header()) {
                    // Draws a divider line above each header except one at the very top of the
                    // list.
                    if (rowY > listY + 4) g.fill(innerX + 3, rowY - 2, innerX + 3 + rowWidth, rowY - 1, 0xFF0A0C10);
                    PvKit.text(g, PvKit.fit(labelText.toUpperCase(Locale.ROOT), rowWidth - priceWidth - 8),
                            labelX, rowY + 1, 0xFFA3ACB9);
                    PvKit.textRight(g, priceText, innerX + 4 + rowWidth, rowY + 1, 0xFFFFC857);
                } else {
                    // Item labels are indented 6px more than headers, so their fit width is 6px
                    // smaller too.
                    PvKit.text(g, Component.literal(PvKit.fit(labelText, rowWidth - 6 - priceWidth - 8)).withStyle(row.color()),
                            labelX, rowY + 1, 0xFFE6EAF0);
                    PvKit.textRight(g, priceText, innerX + 4 + rowWidth, rowY + 1, 0xFFE6EAF0);
                }
                // Hover needs the mouse inside the scroll viewport, so rows clipped outside it
                // never get a tooltip.
                if (scroll.inView(mx, my) && PvKit.hovered(mx, my, innerX + 2, rowY, rowWidth + 4, ROW)) hoveredRow = row;
            }
            rowY += ROW;
        }
        g.disableScissor();
        scroll.drawBar(g);
        g.text(font, PvKit.fit("Click outside, × or Backspace to close · wheel / ↑↓ to scroll", innerWidth),
                innerX, panelY + panelHeight - 12, SkyMeUi.TEXT_MUTED, false);

        if (hoveredRow != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(hoveredRow.label()).withStyle(hoveredRow.header() ? ChatFormatting.GOLD : hoveredRow.color()));
            if (!hoveredRow.header() && hoveredRow.count() > 1) {
                tip.add(Component.literal("Count: " + hoveredRow.count()).withStyle(ChatFormatting.GRAY));
            }
            tip.add(Component.literal(PvKit.full(hoveredRow.price()) + " coins").withStyle(ChatFormatting.GOLD));
            // The share of the whole item, e.g. a 300k row of a 1.5M total shows 20%.
            if (total > 0) tip.add(Component.literal(PvKit.percent(hoveredRow.price() / total) + " of the item's value").withStyle(ChatFormatting.GRAY));
            PvKit.tooltip(g, tip, mx, my);
        } else if (closeHover) {
            PvKit.tooltip(g, List.of(Component.literal("Close").withStyle(ChatFormatting.WHITE)), mx, my);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isOpen()) return false;
        int mx = (int) mouseX, my = (int) mouseY;
        // A click on the × or anywhere outside the panel closes it; while open, every click is
        // consumed so nothing underneath reacts.
        if (PvKit.hovered(mx, my, panelX + panelWidth - 21, panelY + 7, 12, 12) || !PvKit.hovered(mx, my, panelX, panelY, panelWidth, panelHeight)) {
            close();
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!isOpen()) return false;
        // Scrolling is always consumed while open, even when the list cannot scroll.
        scroll.wheel(mouseX, mouseY, amount);
        return true;
    }

    public boolean keyPressed(int keyCode) {
        if (!isOpen()) return false;
        // These two key codes close the panel; all other keys go to the scroll area, whose result
        // is returned.
        if (keyCode == 259 || keyCode == 261) { close(); return true; }
        return scroll.key(keyCode);
    }

    // ===== Static helpers =====
    public static double value(ItemStack stack, int count) {
        // Null or empty stacks are worth 0 and are not cached.
        if (stack == null || stack.isEmpty()) return 0;
        double dataState = priceState();
        double[] cached = VALUES.get(stack);
        // A cached value is reused only when both the data mask and the count match; both are
        // stored as exact whole numbers in the double array.
        if (cached != null && cached[0] == dataState && cached[1] == count) return cached[2];
        // The value is computed for at least 1 item, but the cache stores the count as passed, so
        // a count of 0 matches later 0 lookups.
        double value = ItemsNetworth.getItemNetworth(stack, Math.max(1, count)).price();
        VALUES.put(stack, new double[]{dataState, count, value});
        return value;
    }

    public static double value(ItemStack stack) {
        return value(stack, stack.getCount());
    }

    /** Bit mask of the price and item data that is loaded; cached values are recomputed when it changes. */
    public static int priceState() {
        // E.g. bazaar data plus a loaded item index gives 1 | 4 = 5; any load or unload changes
        // the mask.
        return (PriceService.hasData(PriceService.Source.BAZAAR) ? 1 : 0)
                | (PriceService.hasData(PriceService.Source.THREE_DAY_AVERAGE) ? 2 : 0)
                | (SkyblockItemIndex.isLoaded() ? 4 : 0);
    }

    public static void tooltip(GuiGraphicsExtractor g, ItemStack stack, int mx, int my) {
        tooltip(g, stack, stack.getCount(), List.of(), mx, my);
    }

    public static void tooltip(GuiGraphicsExtractor g, ItemStack stack, int count, List<Component> extra, int mx, int my) {
        if (stack == null || stack.isEmpty()) return;
        // Copied into a new list so the extra lines can be appended.
        List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
        lines.add(Component.empty());
        lines.addAll(extra);
        // Goes through the per-stack cache, so repeated hover frames don't recompute the value.
        double value = value(stack, count);
        lines.add(Component.literal("Estimated value: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value > 0 ? PvKit.full(value) + " coins" : "unknown")
                        .withStyle(value > 0 ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)));
        // An empty string means the stack has no creation time, and that line is left out.
        String timestamp = InfoTooltips.getTimestamp(stack);
        if (!timestamp.isEmpty()) {
            lines.add(Component.literal("Created: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(timestamp).withStyle(ChatFormatting.WHITE)));
        }
        lines.add(Component.literal("Click for the value breakdown").withStyle(ChatFormatting.DARK_GRAY));
        FancyTooltips.drawItem(
                g, PvKit.font(), stack, lines, mx, my);
    }

    public List<String> textsForTesting() {
        List<String> result = new ArrayList<>();
        if (stack == null) return result;
        result.add(ChatFormatting.stripFormatting(stack.getHoverName().getString()));
        result.add("Estimated value: " + PvKit.full(total));
        // Header labels are upper-cased here to match how render draws them.
        for (Row row : rows) result.add((row.header() ? row.label().toUpperCase(Locale.ROOT) : row.label()) + " " + PvKit.compact(row.price()));
        return result;
    }
}
