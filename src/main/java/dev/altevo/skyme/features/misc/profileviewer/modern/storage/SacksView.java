/*
 * Builds the sacks tab of a profile viewer from a profile JSON object, draws it, and handles its
 * mouse and key input. The constructor reads the per-item sack amounts and the item ids in the
 * sack bag once, into a SackData; every render and input handler then reads sacks and values from
 * it. The fields open and showValue choose one of three screens: the overview grid, one sack's
 * item grid, or that sack's priced list. render records the hovered cell and the button positions
 * that mouseClicked tests afterwards, so a click acts on what the last frame drew. Clicks, the
 * wheel and keys all change screens through openSack and back.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Sacks tab. Three modes:
 * <ul>
 *   <li><b>Overview</b> – the player's sacks as tooltipped icons in a
 *   scrolling grid.</li>
 *   <li><b>A sack</b> – its items in a grid, with that sack's "sack value"
 *   behind a button, and a page strip above the grid.</li>
 *   <li><b>Sack value</b> – the priced breakdown of the open sack.</li>
 * </ul>
 */
final class SacksView implements StorageView {

    /**
     * Fallback icon passed to StorageKit.repoIcon when a sack's own icon can't be resolved; the
     * texture string is passed through as it is.
     */
    static final ItemStack SACK = ProfileViewerUtils.createSkull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzkxNWZjZWJiYmUwMmZkYjcyYWNkMjA5NWQ5ZWRmY2VhMDk1ZTYwNGIzNjgyZGI4ODk2M2I1YjgzYjI5MzliNjcifX19");
    private static final ItemStack OTHER_ICON = new ItemStack(Items.CHEST);
    /**
     * Indexed by gem tier position in gemstones, so it needs at least as many entries as
     * SackData.GEM_TIERS; with five colours, a sixth tier would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final ChatFormatting[] TIER_COLORS = {
            ChatFormatting.WHITE, ChatFormatting.GREEN, ChatFormatting.BLUE,
            ChatFormatting.DARK_PURPLE, ChatFormatting.GOLD
    };
    /**
     * Row height in pixels for the value list; it also sets the value scroll step to three rows
     * (33 px) and places the hint line at the bottom of the overview card.
     */
    private static final int LINE = 11;

    private final SackData data;
    private final @Nullable String note;
    private final ItemValuePanel panel;
    /**
     * Shared by the overview grid and the sack grid; openSack and back reset it, so a grid never
     * opens at another grid's scroll offset.
     */
    private final ScrollArea scroll = new ScrollArea(18);
    private final ScrollArea valueScroll = new ScrollArea(LINE * 3);
    private final PageStrip strip = new PageStrip("storage.sacks", 1);
    /**
     * -1 shows the overview; otherwise an index into data.sacks(). render falls back to -1 if the
     * list has become shorter than this index.
     */
    private int open = -1;
    /**
     * Only read while open >= 0; true shows the priced list of the open sack instead of its item
     * grid.
     */
    private boolean showValue;
    /**
     * Cleared at the start of each render and set to the cell under the mouse: a sack index on the
     * overview, an icon index inside a sack. mouseClicked reads the value left by the last frame.
     */
    private int hovered = -1;
    /**
     * Screen positions from the last render, reused by mouseClicked so the click areas match what
     * was drawn.
     */
    private int backX, backY, valueX, valueY, valueWidth;
    /**
     * True only when the last renderSack drew the page strip (more than one sack), so clicks are
     * never passed to a strip that isn't on screen.
     */
    private boolean stripShown;

    SacksView(@Nullable JsonObject profile, ItemValuePanel panel) {
        this.panel = panel;

        // Amounts: the inventory-nested sacks_counts first, the root copy as a fallback.
        JsonObject inventory = StorageKit.object(profile, "inventory");
        // The copy nested under inventory wins; the root sacks_counts is read only when the nested
        // one is absent.
        JsonObject sacksCounts = StorageKit.object(inventory, "sacks_counts");
        if (sacksCounts == null) sacksCounts = StorageKit.object(profile, "sacks_counts");
        Map<String, Long> counts = new HashMap<>();
        if (sacksCounts != null) {
            for (Map.Entry<String, JsonElement> e : sacksCounts.entrySet()) {
                // getAsLong throws on a value that isn't a number, such as an object; that entry
                // is skipped and the loop goes on.
                try {
                    long amount = e.getValue().getAsLong();
                    // Only positive amounts are kept, under upper-cased keys, so "enchanted_coal":
                    // 3 is stored as ENCHANTED_COAL → 3, and a 0 entry is dropped.
                    if (amount > 0) counts.put(e.getKey().toUpperCase(Locale.ROOT), amount);
                } catch (Exception ignored) {
                }
            }
        }

        // The item ids inside the sack bag name each sack's tier; the largest
        // tier found per sack is kept.
        Map<String, String> bagSacks = null;
        JsonObject bagContents = StorageKit.object(inventory, "bag_contents");
        // The bag is read only when inv_contents exists and sacks_bag has items; otherwise
        // bagSacks stays null and SackData gets null.
        if (inventory != null && inventory.has("inv_contents") && StorageKit.hasItems(bagContents, "sacks_bag")) {
            bagSacks = new HashMap<>();
            for (ItemStack item : new ItemLoader().loadItems(StorageKit.object(bagContents, "sacks_bag"))) {
                String id = ItemUtils.getItemId(item);
                // When two bag items share a sack key, the higher rank wins: SMALL_ (1) against
                // LARGE_ (3) keeps the LARGE_ id. On a tie the id seen first stays.
                if (!id.isEmpty()) bagSacks.merge(SackData.sackKey(id), id,
                        (a, b) -> rank(b) > rank(a) ? b : a);
            }
        }
        data = new SackData(counts, bagSacks);
        // The note depends only on whether either sacks_counts object exists; an empty object
        // still leaves it null and leads to the "No sacks" notice.
        note = sacksCounts == null ? "No sack data – Hypixel didn't send it (the player's Inventory API may be off)" : null;
    }

    /**
     * Size rank from the id prefix: LARGE_ 3, MEDIUM_ 2, SMALL_ 1, anything else 0.
     */
    private static int rank(String itemId) {
        return itemId.startsWith("LARGE_") ? 3 : itemId.startsWith("MEDIUM_") ? 2
                : itemId.startsWith("SMALL_") ? 1 : 0;
    }

    /**
     * The catch-all "Other" sack has no item id of its own, so it is drawn as a chest.
     */
    private ItemStack sackIcon(SackData.Sack sack) {
        return sack.name().equals("Other") ? OTHER_ICON
                : StorageKit.repoIcon(sack.itemId(), SACK);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // Both are cleared every frame, so a hover or strip from an earlier mode can't leak into
        // this one.
        hovered = -1;
        stripShown = false;
        if (note != null) {
            StorageKit.header(g, "Sacks", "", x, y + 2, w);
            StorageKit.notice(g, note, x, y + 14, w, h - 14);
            return;
        }
        // data.sacks() is asked again on every frame, so the grid appears as soon as it returns a
        // list instead of null.
        List<SackData.Sack> sacks = data.sacks();
        if (sacks == null) {
            StorageKit.header(g, "Sacks", "", x, y + 2, w);
            StorageKit.notice(g, "Loading the NEU repo (it lists what each sack holds)…", x, y + 14, w, h - 14);
            return;
        }
        if (sacks.isEmpty()) {
            StorageKit.header(g, "Sacks", "", x, y + 2, w);
            StorageKit.notice(g, "No sacks with anything in them", x, y + 14, w, h - 14);
            return;
        }
        List<SackData.Value> values = data.values();
        // Guards against the sack list shrinking while a sack is open.
        if (open >= sacks.size()) open = -1;
        if (open < 0) renderMenu(g, mx, my, x, y, w, h, sacks, values);
        else if (showValue) renderValue(g, mx, my, x, y, w, h, sacks.get(open),
                open < values.size() ? values.get(open) : null);
        else renderSack(g, mx, my, x, y, w, h, sacks, values);
    }

    private void renderMenu(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                            List<SackData.Sack> sacks, List<SackData.Value> values) {
        double total = values.stream().mapToDouble(SackData.Value::total).sum();
        long items = sacks.stream().mapToLong(SackData.Sack::total).sum();
        StorageKit.header(g, "Sacks", sacks.size() + " sacks · " + PvKit.compact(items) + " items"
                + (total > 0 ? " · " + PvKit.compact(total) + " coins" : ""), x, y + 2, w);

        int cardTop = y + 14, cardH = h - 14;
        PvKit.card(g, x, cardTop, w, cardH);
        // Columns fit the width at 18 px each and are held between 1 and 9: w = 200 gives 192 / 18
        // = 10, capped to 9; w = 20 gives 0, raised to 1.
        int columns = Math.max(1, Math.min(9, (w - 8) / 18));
        // Ceiling division: 10 sacks in 9 columns need 2 rows.
        int rows = (sacks.size() + columns - 1) / columns;
        // The view stops 18 px above the card's bottom to leave room for the hint line.
        int gridX = x + (w - columns * 18) / 2, viewY = cardTop + 4, viewH = cardH - 18;
        int sc = scroll.update(x, viewY, w, viewH, rows * 18);
        // Content taller than the view scrolls; shorter content is centred vertically instead.
        int gridY = scroll.scrollable() ? viewY - sc : viewY + Math.max(0, (viewH - rows * 18) / 2);

        g.enableScissor(x, viewY, x + w, viewY + viewH);
        for (int i = 0; i < sacks.size(); i++) {
            SackData.Sack sack = sacks.get(i);
            // Icons sit 1 px inside each 18 px cell; the hover test below subtracts 1 again so the
            // whole cell reacts.
            int cellX = gridX + (i % columns) * 18 + 1, cellY = gridY + (i / columns) * 18 + 1;
            StorageKit.slot(g, cellX, cellY);
            StorageKit.item(g, sackIcon(sack), cellX, cellY, "", i);
            if (sack.held() == 0) StorageKit.dim(g, cellX, cellY);
            // The inView check keeps cells that are scrolled outside the clip from taking the
            // hover.
            if (scroll.inView(mx, my) && PvKit.hovered(mx, my, cellX - 1, cellY - 1, 18, 18)) {
                StorageKit.hover(g, cellX, cellY);
                hovered = i;
            }
        }
        g.disableScissor();
        scroll.drawBar(g);
        PvKit.text(g, PvKit.fit("Click a sack to open it", w - 8), x + 4, cardTop + cardH - LINE, -6050631);

        // The tooltip is drawn after the scissor is disabled, so the clip doesn't cut it off.
        if (hovered >= 0) {
            SackData.Sack sack = sacks.get(hovered);
            SackData.Value value = hovered < values.size() ? values.get(hovered) : null;
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(sackName(sack)).withStyle(ChatFormatting.WHITE));
            tip.add(Component.literal("Holds " + sack.held() + " of " + sack.items().size() + " kinds")
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Items: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(PvKit.full(sack.total())).withStyle(ChatFormatting.WHITE)));
            valueLines(tip, value);
            tip.add(Component.literal("Click to open").withStyle(ChatFormatting.DARK_GRAY));
            PvKit.tooltip(g, tip, mx, my);
        }
    }

    /** "Pickaxe" → "Pickaxe Sack"; the catch-all reads as "Other sack items". */
    private static String sackName(SackData.Sack sack) {
        return sack.name().equals("Other") ? "Other sack items" : sack.name() + " Sack";
    }

    private static void valueLines(List<Component> tip, SackData.@Nullable Value value) {
        // No value adds no lines; a total of 0 or less reads as "unknown".
        if (value == null) return;
        tip.add(Component.literal("Sack value: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value.total() > 0 ? PvKit.full(value.total()) + " coins" : "unknown")
                        .withStyle(ChatFormatting.GOLD)));
        if (!value.unpriced().isEmpty())
            tip.add(Component.literal(value.unpriced().size() + " kinds without a price")
                    .withStyle(ChatFormatting.DARK_GRAY));
        if (!value.shared().isEmpty())
            tip.add(Component.literal(value.shared().size() + " kinds counted in another sack")
                    .withStyle(ChatFormatting.DARK_GRAY));
    }

    private void renderSack(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                            List<SackData.Sack> sacks, List<SackData.Value> values) {
        Font font = PvKit.font();
        SackData.Sack sack = sacks.get(open);
        SackData.Value value = open < values.size() ? values.get(open) : null;

        // Menu row: Back · sack name · "Sack value" button
        strip.setPages(sacks.size());
        if (strip.page() != open) strip.setPage(open);
        backX = x; backY = y;
        boolean backHover = PvKit.hovered(mx, my, backX, backY, 36, 12);
        SkyMeUi.control(g, backX, backY, 36, 12, backHover, true);
        g.text(font, "‹ Back", backX + (36 - font.width("‹ Back")) / 2, backY + 2, SkyMeUi.TEXT, false);

        String valueLabel = value != null && value.total() > 0
                ? "Sack value: " + PvKit.compact(value.total()) : "Sack value: unknown";
        valueWidth = font.width(valueLabel);
        // The value label is right-aligned to the row's right edge.
        valueX = x + w - valueWidth;
        valueY = y + 2;
        // The hover box pads the label by 2 px on each side over the full 12 px row; the click
        // test at valueY - 2 covers the same box, because valueY is y + 2.
        boolean valueHover = PvKit.hovered(mx, my, valueX - 2, backY, valueWidth + 4, 12);
        // The name starts after the 36 px Back button (x + 42) and keeps 6 px clear of the value
        // label.
        g.text(font, PvKit.fit(sackName(sack), valueX - x - 48), x + 42, y + 2, SkyMeUi.TEXT, false);
        g.text(font, valueLabel, valueX, valueY, valueHover ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED, false);
        if (valueHover) g.fill(valueX, valueY + 9, valueX + valueWidth, valueY + 10, SkyMeUi.ACCENT);

        int cardTop = y + 14, cardH = h - 14;
        PvKit.card(g, x, cardTop, w, cardH);
        int gridTop = cardTop + 3;

        // The strip appears only when there is another sack to switch to, and it pushes the grid
        // down by 21 px.
        if (sacks.size() > 1) {
            strip.render(g, x + 4, gridTop, w - 8, mx, my,
                    i -> sackIcon(sacks.get(i)), i -> sackName(sacks.get(i)));
            stripShown = true;
            gridTop += 21;
        }

        List<ItemStack> icons = new ArrayList<>();
        List<Long> amounts = new ArrayList<>();
        List<List<Component>> tips = new ArrayList<>();
        if (sack.gemstone()) {
            gemstones(sack, icons, amounts, tips);
        } else {
            for (SackData.Item item : sack.items()) {
                // Items with no repo icon show as a barrier.
                icons.add(StorageKit.repoIcon(item.id(), new ItemStack(Items.BARRIER)));
                amounts.add(item.count());
                tips.add(List.of(Component.literal("Amount: ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(PvKit.full(item.count()))
                                .withStyle(item.count() > 0 ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY))));
            }
        }

        // Gemstone sacks use at most 6 columns, plain sacks at most 9.
        int columns = Math.max(1, Math.min(sack.gemstone() ? 6 : 9, (w - 8) / 18));
        // At least one row, so an empty sack still gets a valid view height.
        int rows = Math.max(1, (icons.size() + columns - 1) / columns);
        // The grid view runs from gridTop to 3 px above the card's bottom, so it shrinks when the
        // strip is shown.
        int viewH = cardTop + cardH - 3 - gridTop;
        int sc = scroll.update(x, gridTop, w, viewH, rows * 18);
        int gridX = x + (w - columns * 18) / 2;
        int gridY = scroll.scrollable() ? gridTop - sc : gridTop + Math.max(0, (viewH - rows * 18) / 2);

        g.enableScissor(x, gridTop, x + w, gridTop + viewH);
        for (int i = 0; i < icons.size(); i++) {
            int cellX = gridX + (i % columns) * 18 + 1, cellY = gridY + (i / columns) * 18 + 1;
            StorageKit.slot(g, cellX, cellY);
            long amount = amounts.get(i);
            // A count is printed only when it is positive; empty kinds stay visible but dimmed.
            StorageKit.item(g, icons.get(i), cellX, cellY, amount > 0 ? StorageKit.count(amount) : "", i);
            if (amount <= 0) StorageKit.dim(g, cellX, cellY);
            if (scroll.inView(mx, my) && PvKit.hovered(mx, my, cellX - 1, cellY - 1, 18, 18)) {
                StorageKit.hover(g, cellX, cellY);
                hovered = i;
            }
        }
        g.disableScissor();
        scroll.drawBar(g);

        // Tooltips draw LAST so they paint over the strip/menu row
        if (hovered >= 0) {
            // Gemstone cells get the plain tier-breakdown tooltip; other cells go through
            // ItemValuePanel.tooltip with the icon and an amount.
            if (sack.gemstone()) PvKit.tooltip(g, tips.get(hovered), mx, my);
            else ItemValuePanel.tooltip(g, icons.get(hovered),
                    (int) Math.min(Integer.MAX_VALUE, Math.max(1, amounts.get(hovered))), tips.get(hovered), mx, my);
        } else if (valueHover) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(sackName(sack)).withStyle(ChatFormatting.WHITE));
            valueLines(tip, value);
            tip.add(Component.literal("Click for the breakdown").withStyle(ChatFormatting.DARK_GRAY));
            PvKit.tooltip(g, tip, mx, my);
        } else if (backHover) {
            PvKit.tooltip(g, List.of(
                    Component.literal("Back to all sacks").withStyle(ChatFormatting.WHITE),
                    Component.literal("Backspace").withStyle(ChatFormatting.DARK_GRAY)), mx, my);
        }
    }

    /** One cell per gemstone, tooltipped with a per-tier breakdown. */
    private void gemstones(SackData.Sack sack, List<ItemStack> icons, List<Long> amounts, List<List<Component>> tips) {
        // Each gem in SackData.GEMS gets exactly one cell, whatever the sack's own item list
        // holds.
        for (String gem : SackData.GEMS) {
            long[] tiers = new long[SackData.GEM_TIERS.length];
            int highest = -1;
            long total = 0;
            for (int t = 0; t < tiers.length; t++) {
                // Each id is the tier name, the gem and _GEM joined by underscores. With tier
                // amounts 5, 0, 2 and the rest 0, total is 7 and highest ends at index 2, the last
                // positive tier.
                tiers[t] = data.amount(SackData.GEM_TIERS[t] + "_" + gem + "_GEM");
                total += tiers[t];
                if (tiers[t] > 0) highest = t;
            }
            // A gem with no amounts shows the tier at index 2, so GEM_TIERS needs at least three
            // entries.
            int iconTier = highest < 0 ? 2 : highest;
            icons.add(StorageKit.repoIcon(SackData.GEM_TIERS[iconTier] + "_" + gem + "_GEM",
                    new ItemStack(Items.AMETHYST_SHARD)));
            amounts.add(total);
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(StorageKit.titleCase(gem) + " Gemstones").withStyle(gemColor(gem)));
            double worth = 0;
            for (int t = 0; t < tiers.length; t++) {
                tip.add(Component.literal(StorageKit.titleCase(SackData.GEM_TIERS[t]) + ": ")
                        .withStyle(TIER_COLORS[t])
                        .append(Component.literal(PvKit.full(tiers[t]))
                                .withStyle(tiers[t] > 0 ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY)));
                // Only tiers the player holds add unit price × count; if none are priced, worth
                // stays 0 and the Value line is left out.
                if (tiers[t] > 0) worth += SackData.unitPrice(SackData.GEM_TIERS[t] + "_" + gem + "_GEM") * tiers[t];
            }
            if (worth > 0)
                tip.add(Component.literal("Value: ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(PvKit.full(worth) + " coins").withStyle(ChatFormatting.GOLD)));
            tips.add(tip);
        }
    }

    private static ChatFormatting gemColor(String gem) {
        // Gems not listed here are shown in white.
        return switch (gem) {
            case "RUBY" -> ChatFormatting.RED;
            case "AMBER" -> ChatFormatting.GOLD;
            case "TOPAZ" -> ChatFormatting.YELLOW;
            case "JADE" -> ChatFormatting.GREEN;
            case "SAPPHIRE" -> ChatFormatting.AQUA;
            case "AMETHYST" -> ChatFormatting.DARK_PURPLE;
            case "JASPER" -> ChatFormatting.LIGHT_PURPLE;
            case "OPAL" -> ChatFormatting.WHITE;
            case "AQUAMARINE" -> ChatFormatting.DARK_AQUA;
            case "CITRINE" -> ChatFormatting.DARK_RED;
            case "ONYX" -> ChatFormatting.DARK_GRAY;
            case "PERIDOT" -> ChatFormatting.DARK_GREEN;
            default -> ChatFormatting.WHITE;
        };
    }

    private void renderValue(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                             SackData.Sack sack, SackData.@Nullable Value value) {
        Font font = PvKit.font();
        backX = x; backY = y;
        boolean backHover = PvKit.hovered(mx, my, backX, backY, 36, 12);
        SkyMeUi.control(g, backX, backY, 36, 12, backHover, true);
        g.text(font, "‹ Back", backX + (36 - font.width("‹ Back")) / 2, backY + 2, SkyMeUi.TEXT, false);
        String label = value != null && value.total() > 0 ? PvKit.full(value.total()) + " coins" : "unknown";
        // The title's width is what remains after the Back button, the right-aligned label and a 6
        // px gap.
        g.text(font, PvKit.fit(sackName(sack) + " value", w - 48 - font.width(label) - 6), x + 42, y + 2, SkyMeUi.TEXT, false);
        g.text(font, label, x + w - font.width(label), y + 2, SkyMeUi.TEXT_MUTED, false);

        // Rows: name · count × price ........ total
        List<String[]> rows = new ArrayList<>();
        if (value != null) {
            // Each row is name, count × unit price, and subtotal.
            for (SackData.Priced p : value.priced())
                rows.add(new String[]{StorageKit.name(p.item().id()),
                        PvKit.full(p.item().count()) + " × " + PvKit.compact(p.unit()),
                        PvKit.compact(p.subtotal())});
            // Unpriced items put their count into the name, show "no price" and leave the total
            // empty.
            for (SackData.Item item : value.unpriced())
                rows.add(new String[]{StorageKit.name(item.id()) + " ×" + PvKit.full(item.count()), "no price", ""});
            // Shared-item notes fill only the first column.
            for (String note : value.shared()) rows.add(new String[]{note, "", ""});
        }

        int cardTop = y + 14, cardH = h - 14;
        PvKit.card(g, x, cardTop, w, cardH);
        // Content height is one LINE per row plus 2 px.
        int sc = valueScroll.update(x, cardTop + 3, w, cardH - 6, rows.size() * LINE + 2);
        // The price area narrows by 5 px when a scrollbar is drawn.
        int textX = x + 5, priceW = w - 10 - (valueScroll.scrollable() ? 5 : 0);
        g.enableScissor(x, cardTop + 3, x + w, cardTop + cardH - 3);
        int ty = cardTop + 5 - sc;
        if (rows.isEmpty())
            PvKit.text(g, "Nothing in this sack has a value", textX, ty, -6050631);
        for (String[] row : rows) {
            // Rows with a total reserve 44 px at the right for it, and the price moves left by
            // that much.
            boolean hasTotal = !row[2].isEmpty();
            // The price column is capped at a third of the width, so a long price can't crowd out
            // the name.
            int priceBox = Math.min(font.width(row[1]), priceW / 3);
            PvKit.textRight(g, row[2], textX + priceW, ty, -14249);
            PvKit.textRight(g, PvKit.fit(row[1], priceBox + 1),
                    textX + priceW - (hasTotal ? 44 : 0), ty, -6050631);
            // The name gets the space between textX and the price column, minus a 6 px gap.
            PvKit.text(g, PvKit.fit(row[0], textX + priceW - (hasTotal ? 44 : 0) - priceBox - 6 - textX),
                    textX, ty, hasTotal ? -1643792 : -6050631);
            ty += LINE;
        }
        g.disableScissor();
        valueScroll.drawBar(g);

        if (backHover)
            PvKit.tooltip(g, List.of(Component.literal("Back to the sack").withStyle(ChatFormatting.WHITE),
                    Component.literal("Backspace").withStyle(ChatFormatting.DARK_GRAY)), mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button acts, and nothing is clickable while the notice is shown.
        if (note != null || button != 0) return false;
        List<SackData.Sack> sacks = data.sacks();
        if (sacks == null || sacks.isEmpty()) return false;
        int x = (int) mx, y = (int) my;
        if (open < 0) {
            // Relies on the hovered index from the last render; a click outside every cell opens
            // nothing.
            if (hovered < 0 || hovered >= sacks.size()) return false;
            openSack(hovered);
            return true;
        }
        // Back is tested first, so it works on both the sack and value screens.
        if (PvKit.hovered(x, y, backX, backY, 36, 12)) { back(); return true; }
        if (showValue) return false; // the page itself has no clicks
        if (PvKit.hovered(x, y, valueX - 2, valueY - 2, valueWidth + 4, 12)) {
            showValue = true;
            valueScroll.reset();
            return true;
        }
        // Picking a different sack in the strip opens it on its item grid and clears showValue.
        if (stripShown && strip.mouseClicked(mx, my)) {
            // A newly picked sack opens on its amounts page
            if (strip.page() != open) openSack(strip.page());
            return true;
        }
        SackData.Sack sack = sacks.get(open);
        // Gemstone cells don't map one-to-one to sack items, so only plain sacks open the item
        // panel, and only for kinds with a positive count.
        if (hovered >= 0 && !sack.gemstone() && hovered < sack.items().size()) {
            SackData.Item item = sack.items().get(hovered);
            if (item.count() > 0) {
                panel.open(StorageKit.repoIcon(item.id(), new ItemStack(Items.BARRIER)),
                        (int) Math.min(Integer.MAX_VALUE, item.count()));
                return true;
            }
        }
        return false;
    }

    /**
     * Every way into a sack goes through here, which resets the value screen and scroll and keeps
     * the strip on the same index.
     */
    private void openSack(int index) {
        open = index;
        showValue = false;
        scroll.reset();
        strip.setPage(index);
    }

    /**
     * Steps back one level: value list to sack, sack to overview.
     */
    private void back() {
        if (showValue) showValue = false;
        else open = -1;
        scroll.reset();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollY) {
        if (note != null) return false;
        // On the value list the wheel only scrolls; it never switches sacks.
        if (open >= 0 && showValue) return valueScroll.wheel(mx, my, scrollY);
        if (scroll.wheel(mx, my, scrollY)) return true;
        // The wheel changes sack through the strip only when the grid didn't consume it, for
        // example when the grid doesn't scroll.
        if (open >= 0 && strip.wheel(scrollY)) {
            openSack(strip.page());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, boolean shift, boolean ctrl) {
        if (note != null) return false;
        // Backspace mirrors the Back button.
        if (open >= 0 && key == GLFW.GLFW_KEY_BACKSPACE) { back(); return true; }
        if (open >= 0 && showValue) return valueScroll.key(key);
        // Page Up and Page Down switch sacks while one is open; any other key goes to the grid's
        // scroll.
        if (open >= 0 && (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN)
                && strip.key(key)) {
            openSack(strip.page());
            return true;
        }
        return scroll.key(key);
    }

    @Override
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        out.add("Sacks");
        if (note != null) { out.add(note); return out; }
        List<SackData.Sack> sacks = data.sacks();
        if (sacks == null) { out.add("Loading the NEU repo"); return out; }
        List<SackData.Value> values = data.values();
        for (int i = 0; i < sacks.size(); i++) {
            SackData.Sack sack = sacks.get(i);
            // A missing value counts as 0.
            double total = i < values.size() ? values.get(i).total() : 0;
            out.add(sackName(sack) + " · " + sack.held() + "/" + sack.items().size()
                    + " · " + PvKit.full(sack.total()) + " items · " + PvKit.compact(total));
        }
        return out;
    }

    @Override
    public @Nullable String summary() {
        List<SackData.Sack> sacks = data.sacks();
        // No summary while the notice is shown or the sack list is null.
        if (note != null || sacks == null) return null;
        double total = data.values().stream().mapToDouble(SackData.Value::total).sum();
        return sacks.size() + " sacks" + (total > 0 ? " (" + PvKit.compact(total) + ")" : "");
    }

    /** Headless-test hook: jump straight into one sack's amounts page. */
    boolean openForTesting(int index) {
        List<SackData.Sack> sacks = data.sacks();
        // Refuses out-of-range indexes and a null list instead of opening a sack.
        if (sacks == null || index < 0 || index >= sacks.size()) return false;
        openSack(index);
        return true;
    }

    /** Headless-test hook: the open sack's items as "ID ×count" strings. */
    List<String> openSackForTesting() {
        List<String> out = new ArrayList<>();
        List<SackData.Sack> sacks = data.sacks();
        // An empty list when no sack is open or the index no longer fits the sack list.
        if (sacks == null || open < 0 || open >= sacks.size()) return out;
        for (SackData.Item item : sacks.get(open).items())
            out.add(item.id() + " ×" + item.count());
        return out;
    }
}
