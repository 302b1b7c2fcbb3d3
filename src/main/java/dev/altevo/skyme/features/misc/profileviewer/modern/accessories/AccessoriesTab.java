/*
 * Builds the Accessories page of the profile viewer from one player's profile JSON. The
 * constructor reads the talisman bag and the accessory_bag_storage fields once. render then draws
 * a two-row header of stats above one of three sub-pages, chosen by the sub-tab index. Magical
 * power and the missing-accessory analysis are memoised in fields and recomputed lazily when the
 * shared accessory data map, the catalog or the prices change. render resets and sets
 * hoveredIndex, and mouseClicked reads it, so a click acts on what the last frame drew. While the
 * value panel is open, the pointer is hidden from everything beneath it.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.accessories;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.ItemValuePanel;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.PageStrip;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.ScrollArea;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.StorageKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * "Accessories" tab. A header strip (MP, Highest, Power, Tuning, Upgrades, Counted) over
 * three sub-tabs:
 *
 * <p><b>Accessory Bag</b> – the bag's contents, with the accessories that don't add MP dimmed.</p>
 * <p><b>Missing</b> – the missing accessories, cheapest magical power first, plus what
 * recombobulating the counted accessories would add.</p>
 * <p><b>Powers</b> – the unlocked powers, the selected one highlighted.</p>
 */
public class AccessoriesTab implements PvModernPage {
    /**
     * Height of the header card; its two stat rows sit at y + 5 and y + 17, and the sub-page
     * starts HEADER + 3 below the top.
     */
    private static final int HEADER = 30;
    /**
     * Slots per bag page, five rows of nine at full width. For example, 100 slots give (100 + 44)
     * / 45 = 3 pages.
     */
    private static final int PAGE = 45;
    /** Missing-accessories row height. */
    private static final int ROW = 12;
    /** Stat order of a `tuning.slot_N`, with the tooltip short name and colour. */
    private static final String[] TUNING_STATS = {"health", "defense", "walk_speed", "strength",
            "critical_damage", "critical_chance", "attack_speed", "intelligence"};
    /**
     * TUNING_NAMES and TUNING_COLORS are indexed in parallel with TUNING_STATS by tuningTooltip,
     * so all three must keep the same length and order.
     */
    private static final String[] TUNING_NAMES = {"Health", "Defense", "Speed", "Strength",
            "Crit Damage", "Crit Chance", "Attack Speed", "Intelligence"};
    private static final ChatFormatting[] TUNING_COLORS = {ChatFormatting.RED, ChatFormatting.GREEN,
            ChatFormatting.WHITE, ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.BLUE,
            ChatFormatting.YELLOW, ChatFormatting.AQUA};

    /**
     * Kept so that mp() can recompute the magical power from the profile whenever the accessory
     * data map is replaced.
     */
    private final JsonObject member;
    /** Empty stacks included – the bag grid needs every slot to find the clicked item. */
    private final List<ItemStack> accessories;
    /** Why {@link #accessories} is empty (bag absent from the API or unreadable), or null when loaded. */
    private final @Nullable String note;
    /**
     * 0 when the field is absent; the header then shows "–" instead of a number.
     */
    private final int highest;
    /**
     * The selected power id as stored; an empty value is treated as "none selected", and it is
     * matched case-insensitively against powers.
     */
    private final String power;
    /**
     * Unlocked power ids in API order, with non-string and blank entries dropped.
     */
    private final List<String> powers = new ArrayList<>();
    private final int bagUpgrades;
    /** Tuning slot number → stat id → level. */
    private final Map<Integer, Map<String, Integer>> tunings = new LinkedHashMap<>();
    /**
     * Sub-tab order fixes the indices the switches use: 0 is the bag, 1 is Missing and 2 is
     * Powers.
     */
    private final PvSubTabs subTabs;
    /**
     * Item value panel opened by a left click on a bag slot; while open, it receives input first.
     */
    private final ItemValuePanel panel = new ItemValuePanel();
    private final PageStrip strip = new PageStrip("accessories.bag", 1);
    /**
     * Missing and Powers each get their own scroll area, so each sub-page keeps its own offset.
     */
    private final ScrollArea listScroll = new ScrollArea(36);
    private final ScrollArea powerScroll = new ScrollArea(36);
    /**
     * Memoised magical power, rebuilt by mp() when AccessoriesHelper.ACCESSORY_DATA is a different
     * map instance than mpData.
     */
    private @Nullable MagicalPower mp;
    /** The accessory data map the memo was computed from – a new map invalidates it. */
    private @Nullable Object mpData;
    /**
     * Memoised missing analysis, valid as long as missingState matches the key that missing()
     * builds.
     */
    private MissingAccessories.@Nullable Result missing;
    private String missingState = "";
    /**
     * Absolute index into accessories of the bag slot under the pointer in the last frame, or -1;
     * mouseClicked relies on it.
     */
    private int hoveredIndex = -1;

    /**
     * Parses everything up front, so the page works on a snapshot of the profile taken at
     * construction.
     */
    public AccessoriesTab(PvContext ctx) {
        this.member = ctx.playerProfile();
        // The bag is looked up at inventory.bag_contents.talisman_bag; a null result is reported
        // below as missing data rather than as an error.
        JsonObject inventory = StorageKit.object(member, "inventory");
        JsonObject bag = StorageKit.object(StorageKit.object(inventory, "bag_contents"), "talisman_bag");
        List<ItemStack> items = List.of();
        String why = null;
        // Exactly one of items and why ends up meaningful: either the loaded slots with a null
        // note, or an empty list with the reason.
        if (bag != null) {
            try {
                // A failing load leaves items empty and sets the note, so the bag and Missing
                // views show the note instead of a grid.
                items = new ItemLoader().loadItems(bag);
            } catch (Exception e) {
                ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the accessory bag", e);
                why = "Couldn't read the accessory bag (" + e.getClass().getSimpleName() + ")";
            }
        } else {
            // When inv_contents is present the inventory API is sending data, so the absent bag is
            // put down to the response; otherwise the API setting is blamed.
            why = inventory != null && inventory.has("inv_contents")
                    ? "No accessory bag – Hypixel didn't send it for this profile"
                    : "No accessory bag data – the player's Inventory API is off";
        }
        this.accessories = items;
        this.note = why;

        JsonObject storage = StorageKit.object(member, "accessory_bag_storage");
        this.highest = StorageKit.integer(storage, "highest_magical_power", 0);
        this.power = StorageKit.string(storage, "selected_power");
        this.bagUpgrades = StorageKit.integer(storage, "bag_upgrades_purchased", 0);
        // Only an array is read; any other shape of unlocked_powers leaves powers empty.
        if (storage != null && storage.get("unlocked_powers") != null
                && storage.get("unlocked_powers").isJsonArray()) {
            for (var name : storage.getAsJsonArray("unlocked_powers")) {
                if (name.isJsonPrimitive() && !name.getAsString().isBlank())
                    powers.add(name.getAsString());
            }
        }
        // Each tuning slot becomes an entry in tunings keyed by its number.
        JsonObject tuning = StorageKit.object(storage, "tuning");
        if (tuning != null) {
            List<Integer> slots = new ArrayList<>();
            for (String key : tuning.keySet()) {
                // Keys look like slot_0; substring(5) strips the "slot_" prefix, and keys whose
                // remainder isn't an integer are dropped silently.
                if (!key.startsWith("slot_")) continue;
                try {
                    slots.add(Integer.parseInt(key.substring(5)));
                } catch (NumberFormatException ignored) { }
            }
            // Sorting numerically makes the LinkedHashMap iterate in slot order, so slot_10 comes
            // after slot_2 rather than between slot_1 and slot_2 as in string order.
            slots.sort(null);
            for (int number : slots) {
                JsonObject slot = StorageKit.object(tuning, "slot_" + number);
                Map<String, Integer> stats = new LinkedHashMap<>();
                for (String stat : TUNING_STATS) {
                    int level = StorageKit.integer(slot, stat, 0);
                    // Zero levels are left out, so the tooltip lists only the stats that are set;
                    // a slot with none still gets an empty map and shows 0 pts.
                    if (level != 0) stats.put(stat, level);
                }
                tunings.put(number, stats);
            }
        }
        AccessoryCatalog.loaded();

        // The Powers hint is built once, so its count reflects the powers parsed above.
        this.subTabs = new PvSubTabs("accessories", List.of(
                new PvSubTabs.Entry("Accessory Bag", PvSkulls.ACCESSORY_BAG),
                new PvSubTabs.Entry("Missing", new ItemStack(Items.GOLD_NUGGET), "Cheapest Magical Power first"),
                new PvSubTabs.Entry("Powers", new ItemStack(Items.NETHER_STAR), powers.size() + " unlocked")));
    }

    /**
     * The memo compares the map by reference: replacing AccessoriesHelper.ACCESSORY_DATA forces a
     * rebuild, but changing the same map in place does not.
     */
    private MagicalPower mp() {
        // Recompute when the accessory data map is replaced.
        var data = AccessoriesHelper.ACCESSORY_DATA;
        if (mp == null || mpData != data) {
            mpData = data;
            // Gets the full slot list, including empty stacks, together with the profile member.
            mp = MagicalPower.compute(member, accessories);
        }
        return mp;
    }

    /** The missing analysis, or null while the data it needs is missing. */
    private MissingAccessories.@Nullable Result missing() {
        // Returns null until both the catalog and the accessory data are present; renderMissing
        // turns that into a loading notice.
        if (!AccessoryCatalog.loaded() || AccessoriesHelper.ACCESSORY_DATA.isEmpty()) return null;
        // Recompute only when the catalog, the accessory data or the prices changed.
        String state = AccessoryCatalog.version() + "/" + System.identityHashCode(AccessoriesHelper.ACCESSORY_DATA)
                + "/" + AccessoryCatalog.upgrades().size() + "/" + ItemValuePanel.priceState();
        if (missing == null || !state.equals(missingState)) {
            // The key is stored before computing, so a compute that throws still leaves the
            // fallback cached under this key instead of retrying every frame.
            missingState = state;
            // Builds a map from item id to the best MP owned for that id, which is the input the
            // analysis needs.
            Map<String, Integer> owned = new HashMap<>();
            MagicalPower power = mp();
            for (ItemStack stack : accessories) {
                String id = ItemUtils.getItemId(stack);
                if (id.isEmpty()) continue;
                // A counted stack uses its MP from the magical power result; an uncounted one
                // falls back to the catalog value for its id and current rarity.
                Integer file = power.perStack.get(stack);
                int tier = file != null ? file
                        : AccessoryCatalog.magicalPower(id, SkyblockItemRarity.of(stack));
                // Duplicates keep the higher value; for example, copies worth 5 and 8 leave 8.
                owned.merge(id, tier, Math::max);
            }
            try {
                missing = MissingAccessories.compute(owned);
            } catch (Exception e) {
                // One family that trips the analysis must not take down the whole page.
                ProfileViewerScreen.LOGGER.warn(
                        "[SkyMe Profile Viewer] Couldn't work out the missing accessories", e);
                // The fallback has no entries and zero totals, so the page draws an empty list
                // with a cost of 0.
                missing = new MissingAccessories.Result(List.of(), 0.0, 0, 0);
            }
        }
        return missing;
    }

    /**
     * Draws the sub-tab column, the header and the selected sub-page, then the value panel on top
     * when it is open.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta,
                       int x, int y, int w, int h) {
        // With the panel open, the page sees the pointer at (-1, -1) so nothing under it
        // highlights or shows a tooltip; only the panel gets the real coordinates.
        boolean frozen = panel.isOpen();
        int mx = frozen ? -1 : mouseX, my = frozen ? -1 : mouseY;
        // Cleared every frame so that a hover left over from another sub-tab can't be clicked;
        // only renderBag sets it again.
        hoveredIndex = -1;

        subTabs.render(graphics, x, y, h, mx, my);
        // The first 26 pixels on the left are left for the sub-tab column.
        int contentX = x + 22 + 4, contentW = w - 22 - 4;
        renderHeader(graphics, mx, my, contentX, y, contentW);
        int pageY = y + HEADER + 3, pageH = h - HEADER - 3;
        switch (subTabs.selected()) {
            case 1 -> renderMissing(graphics, mx, my, contentX, pageY, contentW, pageH);
            case 2 -> renderPowers(graphics, mx, my, contentX, pageY, contentW, pageH);
            default -> renderBag(graphics, mx, my, contentX, pageY, contentW, pageH);
        }
        if (frozen) panel.render(graphics, mouseX, mouseY, contentX, y, contentW, h);
    }

    // -- header -----------------------------------------------------------------------------

    private void renderHeader(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                              int x, int y, int w) {
        // Six stat cells in three columns and two rows. Each statRow call returns true while
        // hovered and then picks that cell's tooltip, which is drawn last so that it covers the
        // cells.
        PvKit.card(graphics, x, y, w, HEADER);
        MagicalPower power = mp();
        // For w = 300, col is 96 and the cells start at rx, rx + 98 and rx + 196, each col - 4 =
        // 92 wide.
        int col = (w - 12) / 3, rx = x + 5;
        List<Component> tip = null;
        boolean ready = !AccessoriesHelper.ACCESSORY_DATA.isEmpty();
        // MP shows "–" when the bag couldn't be read, "…" while the accessory data is empty, and
        // the total otherwise.
        if (PvKit.statRow(graphics, PvSkulls.ACCESSORY_BAG, "MP",
                note != null ? "–" : ready ? PvKit.full(power.total) : "…",
                0xFFFFC857, rx, y + 5, col - 4, mouseX, mouseY))
            tip = mpTooltip(power, ready);
        if (PvKit.statRow(graphics, new ItemStack(Items.EXPERIENCE_BOTTLE), "Highest",
                highest > 0 ? PvKit.full(highest) : "–", 0xFFE6EAF0, rx + col + 2, y + 5, col - 4, mouseX, mouseY))
            tip = List.of(Component.literal("Highest Magical Power").withStyle(ChatFormatting.GOLD),
                    Component.literal("Hypixel's record of this profile's highest MP")
                            .withStyle(ChatFormatting.GRAY),
                    Component.literal("(Maxwell keeps power bonuses from it)")
                            .withStyle(ChatFormatting.DARK_GRAY));
        if (PvKit.statRow(graphics, new ItemStack(Items.NETHER_STAR), "Power",
                this.power.isEmpty() ? "None" : StorageKit.titleCase(this.power),
                0xFFE6EAF0, rx + col * 2 + 4, y + 5, col - 4, mouseX, mouseY))
            tip = List.of(Component.literal("Selected power").withStyle(ChatFormatting.GREEN),
                    Component.literal(this.power.isEmpty() ? "None selected" : StorageKit.titleCase(this.power))
                            .withStyle(ChatFormatting.WHITE),
                    Component.literal(powers.size() + " powers unlocked (Powers sub-tab)")
                            .withStyle(ChatFormatting.DARK_GRAY));
        // Only slot 0 counts towards the header figure; the tuning tooltip marks that slot as in
        // use.
        int points = tunings.getOrDefault(0, Map.of()).values().stream().mapToInt(Integer::intValue).sum();
        if (PvKit.statRow(graphics, new ItemStack(Items.REDSTONE), "Tuning",
                tunings.isEmpty() ? "–" : points + " pts", 0xFFE6EAF0, rx, y + 17, col - 4, mouseX, mouseY))
            tip = tuningTooltip();
        if (PvKit.statRow(graphics, new ItemStack(Items.CHEST), "Upgrades", String.valueOf(bagUpgrades),
                0xFFE6EAF0, rx + col + 2, y + 17, col - 4, mouseX, mouseY))
            tip = List.of(Component.literal("Accessory bag upgrades").withStyle(ChatFormatting.GREEN),
                    Component.literal(bagUpgrades + " bought from Elizabeth").withStyle(ChatFormatting.GRAY));
        // Occupied slots only, because accessories keeps the empty ones too.
        long items = accessories.stream().filter(stack -> !stack.isEmpty()).count();
        // For example, "55/60" means 55 of the 60 occupied slots add MP.
        if (PvKit.statRow(graphics, new ItemStack(Items.GOLD_INGOT), "Counted",
                note != null ? "–" : power.counted.size() + "/" + items, 0xFFE6EAF0,
                rx + col * 2 + 4, y + 17, col - 4, mouseX, mouseY))
            tip = List.of(Component.literal("Accessories that count").withStyle(ChatFormatting.GREEN),
                    Component.literal(power.counted.size() + " of the " + items + " in the bag add MP")
                            .withStyle(ChatFormatting.GRAY),
                    Component.literal("Duplicates and lower tiers of a family don't count")
                            .withStyle(ChatFormatting.DARK_GRAY));
        if (tip != null) PvKit.tooltip(graphics, tip, mouseX, mouseY);
    }

    /**
     * Tooltip for the MP cell: the total, then the breakdown by rarity and the fixed extras once
     * the accessory data is ready.
     */
    private List<Component> mpTooltip(MagicalPower power, boolean ready) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Magical Power: " + PvKit.full(power.total)).withStyle(ChatFormatting.GOLD));
        // Without the data the breakdown would be meaningless, so the tooltip stops after the
        // total.
        if (!ready) {
            tip.add(Component.literal("Waiting for the accessory list…").withStyle(ChatFormatting.GRAY));
            return tip;
        }
        // For each rarity, the array's second value is printed as the gain and its first value in
        // parentheses.
        for (Map.Entry<SkyblockItemRarity, int[]> entry : power.byRarity.entrySet())
            tip.add(Component.literal(StorageKit.titleCase(entry.getKey().name()) + ": ")
                    .withColor(entry.getKey().color)
                    .append(Component.literal("+" + entry.getValue()[1]).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" (" + entry.getValue()[0] + ")").withStyle(ChatFormatting.DARK_GRAY)));
        // The Rift Prism line is either +11 or +0, depending on the flag.
        tip.add(pair("Rift Prism: ", "+" + (power.riftPrism ? 11 : 0)));
        // The contact count is appended only when contacts actually add MP.
        tip.add(pair("Abiphone contacts: ", "+" + power.abiphoneMp
                + (power.abiphoneMp > 0 ? " (" + power.abiphoneContacts + " contacts)" : "")));
        if (highest > 0) tip.add(pair("Highest recorded: ", PvKit.full(highest)));
        return tip;
    }

    /**
     * Lists every saved slot, shown 1-based (key 0 becomes "Slot 1 (in use)"), with its point
     * total and its non-zero stats in TUNING_STATS order.
     */
    private List<Component> tuningTooltip() {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Tuning points").withStyle(ChatFormatting.GREEN));
        if (tunings.isEmpty()) {
            tip.add(Component.literal("No tunings saved").withStyle(ChatFormatting.GRAY));
            return tip;
        }
        for (Map.Entry<Integer, Map<String, Integer>> slot : tunings.entrySet()) {
            int points = slot.getValue().values().stream().mapToInt(Integer::intValue).sum();
            tip.add(Component.literal("Slot " + (slot.getKey() + 1) + (slot.getKey() == 0 ? " (in use)" : "") + ": ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(points + " pts").withStyle(ChatFormatting.WHITE)));
            for (int i = 0; i < TUNING_STATS.length; i++) {
                Integer level = slot.getValue().get(TUNING_STATS[i]);
                if (level != null)
                    tip.add(Component.literal("  " + TUNING_NAMES[i] + ": ").withStyle(TUNING_COLORS[i])
                            .append(Component.literal(String.valueOf(level)).withStyle(ChatFormatting.WHITE)));
            }
        }
        return tip;
    }

    /**
     * Builds a grey label followed by a white value, the line style shared by the tooltips.
     */
    private static MutableComponent pair(String label, String value) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    // -- accessory bag ----------------------------------------------------------------------

    private void renderBag(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                           int x, int y, int w, int h) {
        // An unreadable or absent bag shows only the note.
        if (note != null) {
            StorageKit.notice(graphics, note, x, y, w, h);
            return;
        }
        PvKit.card(graphics, x, y, w, h);
        MagicalPower power = mp();
        // Math.max keeps at least one page even for an empty list.
        int pages = Math.max(1, (accessories.size() + PAGE - 1) / PAGE);
        // Set every frame so that the strip's page count follows the list size.
        strip.setPages(pages);
        int gridY = y + 4;
        // The page strip appears only with more than one page and pushes the grid down by 21
        // pixels.
        if (pages > 1) {
            strip.render(graphics, x + 4, gridY, w - 8, mouseX, mouseY,
                    page -> PvSkulls.ACCESSORY_BAG, page -> "Accessory Bag page " + (page + 1));
            gridY += 21;
        }
        // Columns are 18-pixel cells fitted to the width, clamped to the range 1 to 9.
        int columns = Math.max(1, Math.min(9, (w - 8) / 18));
        int base = strip.page() * PAGE;
        // Draws at most a page and at least one full row. For example, with 100 slots on page 3,
        // base is 90, min(45, 10) is 10 and max(9, 10) gives 10 cells.
        int shown = Math.max(columns, Math.min(PAGE, accessories.size() - base));
        // Centres the grid horizontally within the card.
        int gridX = x + (w - columns * 18) / 2;
        // The returned value is used as an absolute index into accessories, both for the tooltip
        // below and for mouseClicked.
        hoveredIndex = StorageKit.grid(graphics, accessories, base, shown, gridX, gridY, columns,
                mouseX, mouseY, null);
        for (int i = 0; i < shown; i++) {
            int slot = base + i;
            // Cells past the end of the list or holding empty stacks are skipped.
            if (slot >= accessories.size() || accessories.get(slot).isEmpty()) continue;
            ItemStack stack = accessories.get(slot);
            // Dim the accessories that don't add MP.
            if (!power.perStack.isEmpty() && !power.perStack.containsKey(stack))
                StorageKit.dim(graphics, gridX + (i % columns) * 18 + 1, gridY + (i / columns) * 18 + 1);
        }
        PvKit.text(graphics, PvKit.fit(accessories.stream().filter(stack -> !stack.isEmpty()).count()
                + " accessories · dimmed ones don't add MP", w - 8), x + 4, y + h - 11, 0xFFA3ACB9);
        // The bounds and emptiness checks match those in mouseClicked, so a tooltip appears
        // exactly where a click opens the panel.
        if (hoveredIndex >= 0 && hoveredIndex < accessories.size()
                && !accessories.get(hoveredIndex).isEmpty()) {
            ItemStack stack = accessories.get(hoveredIndex);
            ItemValuePanel.tooltip(graphics, stack, stack.getCount(),
                    List.of(mpLine(power, stack)), mouseX, mouseY);
        }
    }

    /** How one bag slot counts towards the MP – the tooltip line for it. */
    private static Component mpLine(MagicalPower power, ItemStack stack) {
        // Three outcomes when the stack isn't counted: another member of its family counts, the
        // same id already counts (a duplicate), or no member of the family counts, which the code
        // reports as the hatcessory rule.
        if (power.perStack.isEmpty())
            return Component.literal("Magical Power: waiting for the accessory list")
                    .withStyle(ChatFormatting.DARK_GRAY);
        Integer gain = power.perStack.get(stack);
        if (gain != null)
            return Component.literal("Magical Power: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("+" + gain).withStyle(ChatFormatting.GOLD));
        String id = ItemUtils.getItemId(stack);
        // Not counted: a better member of its family counts, it's a duplicate, or it's
        // a second hatcessory.
        AccessoriesHelper.Accessory entry = AccessoriesHelper.ACCESSORY_DATA.get(id);
        // The family key is the accessory's family when known, otherwise its own id, so an
        // unlisted item is checked against itself.
        MagicalPower.Counted counted = power.countedIn(entry != null
                ? entry.family().orElse(id) : id);
        return Component.literal("Doesn't add MP: " + (counted != null && !counted.id().equals(id)
                ? "a better one of its family counts (" + StorageKit.name(counted.id()) + ")"
                : counted != null ? "a duplicate" : "only one hatcessory counts"))
                .withStyle(ChatFormatting.DARK_GRAY);
    }

    // -- missing accessories ----------------------------------------------------------------

    private void renderMissing(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                               int x, int y, int w, int h) {
        // Needs the bag, then the analysis; each missing input ends in a notice that says which is
        // being waited on.
        if (note != null) {
            StorageKit.notice(graphics, note, x, y, w, h);
            return;
        }
        var result = missing();
        if (result == null) {
            StorageKit.notice(graphics, !AccessoryCatalog.loaded()
                    ? "Loading Hypixel's item list (it says which accessories exist)…"
                    : "Loading the accessory families…", x, y, w, h);
            return;
        }
        var font = PvKit.font();
        PvKit.card(graphics, x, y, w, h);
        MagicalPower power = mp();

        // Top: the headline numbers, the recombobulator line, then the list.
        int priced = result.entries().size() - result.unpriced();
        // No price source loaded yet: a missing price means "loading", not "no price".
        boolean pricing = !PriceService.hasData(PriceService.Source.BAZAAR)
                && !PriceService.hasData(PriceService.Source.THREE_DAY_AVERAGE);
        // For example, with 40 entries of which 3 are unpriced, the 37 priced ones give the cost;
        // if none are priced, the text reads "0" when the list is empty, "prices loading…" with no
        // price source loaded, and "no prices" otherwise.
        String cost = "Cost to max: " + (priced > 0 ? PvKit.compact(result.costToMax())
                : result.entries().isEmpty() ? "0" : pricing ? "prices loading…" : "no prices")
                + " · +" + PvKit.full(result.mpToMax()) + " MP";
        // For example, "40 missing · 3 unpriced (not in the cost)"; the bracket appears only when
        // some entries are priced.
        String warn = PvKit.full(result.entries().size()) + " missing"
                + (result.unpriced() > 0 ? " · " + PvKit.full(result.unpriced()) + " unpriced"
                + (priced > 0 ? " (not in the cost)" : "") : "");
        PvKit.text(graphics, PvKit.fit(cost, w - 10), x + 5, y + 4, 0xFFFFC857);
        PvKit.text(graphics, PvKit.fit(warn, w - 10), x + 5, y + 14, 0xFFA3ACB9);
        List<Component> tip = null;

        // Recombobulating the counted accessories that aren't yet.
        double recomb = PriceService.getItemPrice("RECOMBOBULATOR_3000", true, true).orElse(0.0);
        int rowY = y + 26;
        // The recombobulator line is shown only when some counted accessories can be
        // recombobulated, and it moves the list down by 10 pixels.
        if (!power.recombable.isEmpty()) {
            double cost2 = recomb * power.recombable.size();
            PvKit.text(graphics, PvKit.fit("Recombobulate " + power.recombable.size() + ": +"
                    + power.recombMp + " MP" + (recomb > 0.0 ? " for " + PvKit.compact(cost2)
                    + " (" + PvKit.compact(cost2 / Math.max(1, power.recombMp)) + "/MP)" : ""), w - 10),
                    x + 5, y + 24, 0xFFFF55FF);
            if (PvKit.hovered(mouseX, mouseY, x + 5, y + 23, w - 10, 10))
                tip = recombTooltip(power, recomb);
            rowY += 10;
        }
        // A one-pixel separator between the headline and the scrolling list.
        graphics.fill(x + 4, rowY - 1, x + w - 4, rowY, 0xFF0A0C10);

        // The list scrolls inside what is left.
        var entries = result.entries();
        int viewY = rowY, viewH = y + h - 3 - viewY;
        // The content height is the row count times ROW plus a margin of 2; update returns the
        // current offset.
        int scroll = listScroll.update(x, viewY + 1, w, viewH - 1, entries.size() * ROW + 2);
        // When a scroll bar is needed, 5 pixels are kept for it.
        int rowW = w - 10 - (listScroll.scrollable() ? 5 : 0);
        // Clipping keeps scrolled rows from being drawn over the headline or the card border.
        graphics.enableScissor(x, viewY + 1, x + w, viewY + viewH);
        int rowTop = viewY + 2 - scroll;
        if (entries.isEmpty()) PvKit.text(graphics, "Nothing missing – every accessory family is maxed",
                x + 5, rowTop + 2, 0xFFA3ACB9);
        for (var entry : entries) {
            // Rows fully outside the view aren't drawn, but rowTop still advances so the later
            // rows keep their positions.
            if (rowTop + ROW <= viewY || rowTop >= viewY + viewH) {
                rowTop += ROW;
                continue;
            }
            // Hover also needs the pointer inside the view, so clipped rows above or below it
            // don't react.
            boolean hover = listScroll.inView(mouseX, mouseY)
                    && PvKit.hovered(mouseX, mouseY, x + 3, rowTop, rowW + 4, ROW);
            if (hover) graphics.fill(x + 3, rowTop, x + 5 + rowW, rowTop + ROW, 0x24FFFFFF);
            PvKit.icon(graphics, StorageKit.repoIcon(entry.id(), new ItemStack(Items.PAPER)),
                    x + 5, rowTop + 1, 10);
            // Right-aligned columns from the edge inwards: coins per MP, then net cost 54 pixels
            // to the left, then the MP gain 40 further; the name is fitted into what is left from
            // x + 18.
            String perMp = entry.priced() ? PvKit.compact(entry.coinsPerMp()) + "/MP"
                    : entry.soulbound() ? "soulbound" : pricing ? "loading…" : "no price";
            String net = entry.priced() ? PvKit.compact(entry.netCost()) : "";
            String gain = "+" + entry.mpGain();
            int edge = x + 5 + rowW;
            PvKit.textRight(graphics, perMp, edge, rowTop + 2, entry.priced() ? 0xFFE6EAF0 : 0xFFA3ACB9);
            edge -= 54;
            PvKit.textRight(graphics, net, edge, rowTop + 2, 0xFFFFC857);
            edge -= 40;
            PvKit.textRight(graphics, gain, edge, rowTop + 2, 0xFF55FFFF);
            edge -= 26;
            PvKit.text(graphics, Component.literal(PvKit.fit(entry.name(), edge - (x + 18))).withColor(entry.rarity().color),
                    x + 18, rowTop + 2, 0xFFE6EAF0);
            if (hover) tip = entryTooltip(entry);
            rowTop += ROW;
        }
        graphics.disableScissor();
        listScroll.drawBar(graphics);

        // A row or recombobulator tooltip takes priority; otherwise the full cost text appears on
        // hover when it was cut to fit.
        if (tip != null) PvKit.tooltip(graphics, tip, mouseX, mouseY);
        else if (font.width(cost) > w - 10
                && PvKit.hovered(mouseX, mouseY, x + 5, y + 3, w - 10, 10))
            PvKit.tooltip(graphics, List.of(Component.literal(cost)), mouseX, mouseY);
    }

    /**
     * The Replaces lines appear only when the entry replaces a sold item; net cost and coins per
     * MP appear only for priced entries.
     */
    private List<Component> entryTooltip(MissingAccessories.Entry entry) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(entry.name()).withColor(entry.rarity().color));
        tip.add(Component.literal(entry.rarity().toString()).withColor(entry.rarity().color));
        tip.add(pair("Price: ", entry.priced() ? PvKit.full(entry.price()) + " coins" : "unknown"));
        if (entry.soldId() != null) {
            tip.add(pair("Replaces: ", entry.soldName() != null ? entry.soldName() : entry.soldId()));
            tip.add(pair("  which sells for: ",
                    entry.soldPrice() > 0.0 ? PvKit.full(entry.soldPrice()) + " coins" : "unknown"));
        }
        if (entry.priced()) tip.add(pair("Net cost: ", PvKit.full(entry.netCost()) + " coins"));
        tip.add(pair("Magical Power: ", "+" + entry.mpGain()));
        if (entry.priced()) tip.add(pair("Coins per MP: ", PvKit.full(entry.coinsPerMp())));
        if (entry.soulbound())
            tip.add(Component.literal("Soulbound: can't be bought from other players")
                    .withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /**
     * Lists at most 10 accessories. On the eleventh, the loop adds "…and N more" and stops, so 14
     * recombobulatable accessories show 10 names and "…and 4 more".
     */
    private static List<Component> recombTooltip(MagicalPower power, double recomb) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Recombobulator 3000").withStyle(ChatFormatting.LIGHT_PURPLE));
        tip.add(Component.literal(power.recombable.size() + " counted accessories aren't recombobulated")
                .withStyle(ChatFormatting.GRAY));
        tip.add(pair("One rarity up each: ", "+" + power.recombMp + " MP"));
        if (recomb > 0.0)
            tip.add(pair("Recombobulators: ", PvKit.full(recomb * power.recombable.size())
                    + " coins (" + PvKit.compact(recomb) + " each)"));
        int shown = 0;
        for (MagicalPower.Counted c : power.recombable) {
            if (shown++ >= 10) {
                tip.add(Component.literal("…and " + (power.recombable.size() - 10) + " more")
                        .withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            // The gain is the catalog MP at the next rarity minus the MP the accessory counts for
            // now.
            int gain = AccessoryCatalog.magicalPower(c.id(), c.rarity().recombobulate()) - c.mp();
            tip.add(Component.literal("  " + ChatFormatting.stripFormatting(c.stack().getHoverName().getString()) + " ")
                    .withColor(c.rarity().color)
                    .append(Component.literal("+" + gain).withStyle(ChatFormatting.WHITE)));
        }
        return tip;
    }

    // -- powers -----------------------------------------------------------------------------

    private void renderPowers(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                              int x, int y, int w, int h) {
        // Powers are listed in two columns when the page is at least 200 pixels wide, otherwise in
        // one, with 12-pixel rows.
        PvKit.card(graphics, x, y, w, h);
        PvKit.text(graphics, PvKit.fit(powers.size() + " powers unlocked · selected: "
                + (power.isEmpty() ? "none" : StorageKit.titleCase(power)), w - 10), x + 5, y + 4, 0xFFE6EAF0);
        int listY = y + 16;
        graphics.fill(x + 4, listY - 1, x + w - 4, listY, 0xFF0A0C10);
        if (powers.isEmpty()) {
            PvKit.text(graphics, "No unlocked powers in the API", x + 5, listY + 4, 0xFFA3ACB9);
            return;
        }
        int cols = w >= 200 ? 2 : 1;
        // Rounds up, so 5 powers in 2 columns take 3 rows.
        int rows = (powers.size() + cols - 1) / cols;
        int viewH = y + h - 3 - listY;
        int scroll = powerScroll.update(x, listY + 1, w, viewH - 1, rows * 12 + 4);
        int colW = (w - 10 - (powerScroll.scrollable() ? 5 : 0)) / cols;
        graphics.enableScissor(x, listY + 1, x + w, listY + viewH);
        for (int i = 0; i < powers.size(); i++) {
            int cx = x + 5 + (i % cols) * colW;
            int cy = listY + 3 + (i / cols) * 12 - scroll;
            // The selected power is matched case-insensitively and drawn in green with a green
            // dot.
            boolean selected = powers.get(i).equalsIgnoreCase(power);
            SkyMeUi.roundedFill(graphics, cx, cy + 3, 4, 4, selected ? 0xFF5BE38A : 0xFF2A303A);
            PvKit.text(graphics, PvKit.fit(StorageKit.titleCase(powers.get(i)), colW - 10), cx + 8, cy + 1,
                    selected ? 0xFF5BE38A : 0xFFE6EAF0);
        }
        graphics.disableScissor();
        powerScroll.drawBar(graphics);
    }

    // -- interaction ------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The panel gets the click first and keeps it while open, then the sub-tabs; the bag strip
        // and slots only react on the bag sub-tab with a readable bag.
        if (panel.mouseClicked(mouseX, mouseY, button)) return true;
        if (subTabs.mouseClicked(mouseX, mouseY)) return true;
        if (subTabs.selected() == 0 && note == null) {
            if (strip.pages() > 1 && strip.mouseClicked(mouseX, mouseY)) return true;
            // Only the left button opens the value panel, for the slot hovered in the last drawn
            // frame.
            if (button == 0 && hoveredIndex >= 0 && hoveredIndex < accessories.size()
                    && !accessories.get(hoveredIndex).isEmpty()) {
                panel.open(accessories.get(hoveredIndex));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        // The open panel takes the wheel first; otherwise the wheel goes to the active sub-page's
        // scroller, or pages the bag strip.
        if (panel.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return switch (subTabs.selected()) {
            case 1 -> listScroll.wheel(mouseX, mouseY, scrollY);
            case 2 -> powerScroll.wheel(mouseX, mouseY, scrollY);
            // With an unreadable bag there is no strip, so the event isn't consumed.
            default -> note == null && strip.wheel(scrollY);
        };
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean ctrl) {
        // Same routing as for the wheel: panel, then sub-tab keys, then the active sub-page.
        if (panel.keyPressed(keyCode)) return true;
        if (subTabs.keyPressed(keyCode, shift)) return true;
        return switch (subTabs.selected()) {
            case 1 -> listScroll.key(keyCode);
            case 2 -> powerScroll.key(keyCode);
            default -> note == null && strip.key(keyCode);
        };
    }

    @Override
    public @Nullable String summary() {
        // No summary until the bag is readable and the accessory data is loaded; otherwise it is
        // "MP" with the total, followed by the selected power in parentheses when set.
        if (note != null || AccessoriesHelper.ACCESSORY_DATA.isEmpty()) return null;
        return "MP " + PvKit.full(mp().total)
                + (power.isEmpty() ? "" : " (" + StorageKit.titleCase(power) + ")");
    }

    @Override
    public @Nullable String missingData() {
        // The same reason text that the bag and Missing sub-pages show, or null when the bag
        // loaded.
        return note;
    }

    // -- test hooks -------------------------------------------------------------------------

    public List<String> textsForTesting() {
        // Flattens the header values and the current sub-page into strings; it goes through mp()
        // and missing(), so it fills the same memos as drawing.
        MagicalPower power = mp();
        List<String> texts = new ArrayList<>();
        texts.add("MP " + power.total);
        texts.add("Highest " + highest);
        texts.add("Power " + (this.power.isEmpty() ? "None" : StorageKit.titleCase(this.power)));
        texts.add("Tuning " + tunings.getOrDefault(0, Map.of()).values().stream()
                .mapToInt(Integer::intValue).sum() + " pts");
        texts.add("Upgrades " + bagUpgrades);
        for (var entry : power.byRarity.entrySet())
            texts.add(entry.getKey().name() + " +" + entry.getValue()[1] + " (" + entry.getValue()[0] + ")");
        texts.add("Rift Prism +" + (power.riftPrism ? 11 : 0));
        texts.add("Abiphone +" + power.abiphoneMp);
        switch (subTabs.selected()) {
            case 1 -> {
                var result = missing();
                if (result == null) {
                    texts.add("Loading");
                    break;
                }
                // Mirrors the Missing list: the cost line, then one line per entry, with the
                // replaced id when there is one.
                texts.add("Cost to max " + PvKit.compact(result.costToMax()) + " +" + result.mpToMax() + " MP");
                for (var entry : result.entries())
                    texts.add(entry.name() + " +" + entry.mpGain() + " "
                            + (entry.priced() ? PvKit.compact(entry.coinsPerMp()) + "/MP" : "no price")
                            + (entry.soldId() != null ? " (replaces " + entry.soldId() + ")" : ""));
            }
            case 2 -> powers.forEach(p -> texts.add(StorageKit.titleCase(p)
                    + (p.equalsIgnoreCase(this.power) ? " (selected)" : "")));
            default -> {
                // Bag lines pair each item's plain name with the same MP line its tooltip shows.
                for (ItemStack stack : accessories) {
                    if (stack.isEmpty()) continue;
                    texts.add(ChatFormatting.stripFormatting(stack.getHoverName().getString())
                            + " · " + mpLine(power, stack).getString());
                }
            }
        }
        return texts;
    }

    /**
     * Switches the sub-tab directly, so tests can read each sub-page's texts.
     */
    public void selectForTesting(int subTab) {
        subTabs.select(subTab);
    }

    /**
     * Exposes the panel so tests can check what a click opened.
     */
    public ItemValuePanel valuePanelForTesting() {
        return panel;
    }
}
