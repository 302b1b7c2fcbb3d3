/*
 * Builds and draws a profile viewer card that splits a player's networth into categories. The
 * constructor loads the extra stores (bags, vault, other equipment sets, sacks, essence) once, and
 * refreshPrices() reloads them in the background whenever the shared price state changes.
 * categories() merges the items already priced by the stats widget, purse, bank, the extra stores
 * and the live museum value into one cached, sorted list. render() draws that list in one or two
 * columns and records row hit boxes that mouseClicked() then uses to switch the mode or open
 * another tab.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerTextWidget;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Wardrobe;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvHost;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.ItemValuePanel;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.price.ItemsNetworth;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.CompletableFuture;

import net.azureaaron.networth.NetworthResult;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public final class HomeNetworth {
    /**
     * Layout in pixels: padding around the card and the height of one text row; height() and
     * drawColumn() both step rows by LINE, so changing it changes both.
     */
    private static final int PAD = 5;
    private static final int LINE = 11;
    /**
     * Most entries kept per category for the tooltip; with 20 priced items, top holds 12 and the
     * tooltip adds "+8 more items".
     */
    private static final int TOP_ITEMS = 12;
    /**
     * Rates used only by valueTooltip(): coins become cookies, cookies become gems, and gems
     * become dollars per pack.
     */
    private static final double GEMS_PER_COOKIE = 325.0;
    private static final double GEMS_PER_PACK = 675.0;
    private static final double USD_PER_PACK = 4.99;
    private static final String PURSE = "Purse";
    private static final String BANK = "Bank";
    private static final String SACKS = "Sacks";
    private static final String VAULT = "Personal Vault";
    private static final String FISHING_BAG = "Fishing Bag";
    private static final String POTION_BAG = "Potion Bag";
    private static final String QUIVER = "Quiver";
    private static final String SACKS_BAG = "Sacks Bag";
    private static final String CANDY = "Candy Bag";
    private static final String MASKS = "Carnival Masks";
    private static final String EQUIPMENT_SETS = "Equipment Sets";
    private static final String ESSENCE = "Essence";
    private static final String MUSEUM = "Museum";

    /**
     * Each mode is one combination of two flags, cosmetics and soulbound, and the four constants
     * cover all four combinations.
     */
    public enum Mode {
        ALL("All items", true, true),
        NON_COSMETIC("Without cosmetics", false, true),
        UNSOULBOUND("Unsoulbound only", true, false),
        UNSOULBOUND_NON_COSMETIC("Unsoulbound, no cosmetics", false, false);

        final String label;
        final boolean cosmetics;
        final boolean soulbound;

        Mode(String label, boolean cosmetics, boolean soulbound) {
            this.label = label;
            this.cosmetics = cosmetics;
            this.soulbound = soulbound;
        }

        /**
         * Flips one flag and keeps the other, so left and right clicks in mouseClicked() move
         * around the four modes independently.
         */
        Mode toggleCosmetics() {
            return of(!cosmetics, soulbound);
        }

        Mode toggleSoulbound() {
            return of(cosmetics, !soulbound);
        }

        /**
         * Finds the constant whose two flags match the arguments.
         */
        static Mode of(boolean cosmetics, boolean soulbound) {
            for (Mode mode : values()) {
                if (mode.cosmetics == cosmetics && mode.soulbound == soulbound) return mode;
            }
            return ALL;
        }
    }
    /**
     * counted marks rows that are part of total(); items is the number of priced entries before
     * top was cut to TOP_ITEMS; note replaces the value when it is set (museum loading or error).
     */
    public record Category(String name, double value, boolean counted, List<Entry> top, int items, @Nullable String note) {}
    /**
     * count is the stack size for item rows, and the amount held for sack and essence rows, whose
     * stack is ItemStack.EMPTY.
     */
    public record Entry(String name, ItemStack stack, double value, long count) {}
    /**
     * Static, so the chosen mode is shared by every instance and survives opening another profile;
     * each instance's categories() cache sees the change through cachedMode.
     */
    private static Mode mode = Mode.ALL;

    private final ProfileViewerTextWidget stats;
    private final double purse;
    private final double bank;
    private final boolean inventoryApi;
    private final boolean bankApi;
    private final @Nullable HomeLive live;
    private final JsonObject playerProfile;
    /**
     * Both maps are replaced wholesale by loadExtras() and never changed in place, so a reader on
     * the render thread always sees a complete map from one load.
     */
    private volatile Map<String, List<ProfileViewerTextWidget.PricedItem>> extraItems = Map.of();
    private volatile Map<String, List<Entry>> unitItems = Map.of();
    /**
     * Price state the extras were last built for; loadExtras() writes it after the two maps, so
     * once categories() has read a new value it also sees the maps built for it.
     */
    private volatile int priceState = -1;
    private volatile boolean computing;
    private @Nullable Mode cachedMode;
    private List<Category> cached = List.of();
    /**
     * Cache keys for categories(); cachedMode starts null and cachedPrices at -2, a value no load
     * stores, so the first call always builds the list.
     */
    private int cachedPrices = -2;
    /**
     * -1 is the same value categories() uses for a museum that is not READY; cachedMuseumState
     * tells those states apart.
     */
    private double cachedMuseum = -1;
    private HomeLive.@Nullable State cachedMuseumState;
    private @Nullable PvHost host;
    /**
     * Position and width of the mode button from the last render(), read by mouseClicked() to test
     * clicks against it.
     */
    private int modeX;
    private int modeY;
    private int modeWidth;

    /**
     * Row hit boxes from the last render(), cleared at the start of each frame and refilled by
     * drawColumn().
     */
    private final List<Hit> hits = new ArrayList<>();

    private record Hit(int x, int y, int width, int height, String category) {}

    /**
     * Purse and bank are read once here; inventoryApi and bankApi record whether the profile JSON
     * holds an "inventory" or "banking" object and only change the wording of placeholders and
     * tooltips. The first loadExtras() runs synchronously here, so categories() has data before
     * the first frame.
     */
    public HomeNetworth(JsonObject profile, JsonObject playerProfile, ProfileViewerTextWidget stats, @Nullable HomeLive live) {
        this.stats = stats;
        this.playerProfile = playerProfile;
        this.live = live;
        this.purse = stats.purse();
        this.bank = stats.bank();
        this.inventoryApi = playerProfile.get("inventory") instanceof JsonObject;
        this.bankApi = profile.get("banking") instanceof JsonObject;

        loadExtras();
    }

    /**
     * Without a host, clicks on rows are ignored and only the mode button reacts.
     */
    public void attach(PvHost host) {
        this.host = host;
    }

    /**
     * Captures the price state before pricing anything: if prices change during the load, the
     * older state is stored and the next refreshPrices() loads again.
     */
    private void loadExtras() {
        int statePrice = ItemValuePanel.priceState();
        Map<String, List<ProfileViewerTextWidget.PricedItem>> extras = new LinkedHashMap<>();
        JsonObject inventory = PvJson.object(playerProfile, "inventory");
        addInventory(extras, VAULT, PvJson.object(inventory, "personal_vault_contents"));
        addInventory(extras, FISHING_BAG, PvJson.object(inventory, "bag_contents.fishing_bag"));
        addInventory(extras, POTION_BAG, PvJson.object(inventory, "bag_contents.potion_bag"));
        addInventory(extras, QUIVER, PvJson.object(inventory, "bag_contents.quiver"));
        addInventory(extras, SACKS_BAG, PvJson.object(inventory, "bag_contents.sacks_bag"));
        addInventory(extras, CANDY, PvJson.object(playerProfile, "shared_inventory.candy_inventory_contents"));
        addInventory(extras, MASKS, PvJson.object(playerProfile, "shared_inventory.carnival_mask_inventory_contents"));
        // Any failure while reading the wardrobe leaves Equipment Sets out of the map, and the
        // rest of the load goes on.
        try {
            Wardrobe wardrobe = Wardrobe.equipment(playerProfile);
            if (wardrobe != null) {
                List<ProfileViewerTextWidget.PricedItem> other = new ArrayList<>();
                for (int i = 0; i < wardrobe.sets().size(); i++) {
                    // Skips the set at index equipped(), so only the other sets are priced here.
                    if (i == wardrobe.equipped()) continue;
                    for (ItemStack stack : wardrobe.sets().get(i)) price(other, EQUIPMENT_SETS, stack);
                }
                extras.put(EQUIPMENT_SETS, other);
            }
        } catch (Exception ignored) {}

        // Sacks and essence hold counts rather than item stacks, so they are priced per unit and
        // kept as Entry lists; mode flags never change these values.
        Map<String, List<Entry>> units = new LinkedHashMap<>();
        JsonObject sacks = PvJson.object(inventory, "sacks_counts");
        // Falls back to a sacks_counts object at the top of the member profile when the inventory
        // object has none.
        if (sacks == null) sacks = PvJson.object(playerProfile, "sacks_counts");
        if (sacks != null) {
            List<Entry> entries = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : sacks.entrySet()) {
                // Values that are not JSON primitives count as zero, and zero or negative counts
                // are skipped.
                long count = entry.getValue().isJsonPrimitive() ? entry.getValue().getAsLong() : 0;
                if (count <= 0) continue;
                double price = sackPrice(entry.getKey());
                // The stored value is unit price times count; items with no positive price are
                // left out. The key is shown with ':' turned into '_' before pretty() formats it.
                if (price > 0) entries.add(new Entry(HomeLive.pretty(entry.getKey().replace(':', '_')), ItemStack.EMPTY, price * count, count));
            }
            units.put(SACKS, entries);
        }

        JsonObject essence = PvJson.object(playerProfile, "currencies.essence");
        if (essence != null) {
            List<Entry> entries = new ArrayList<>();
            for (Map.Entry<String, JsonElement> type : essence.entrySet()) {
                // Reads "current" from each essence type's object, with 0 when the value is not an
                // object or has no such field.
                long current = PvJson.getLong(type.getValue() instanceof JsonObject info ? info : null, "current", 0);
                if (current <= 0) continue;
                // Builds the bazaar id from the key in upper case, so a key "wither" is looked up
                // as "ESSENCE_WITHER".
                OptionalDouble price = PriceService.getItemPrice("ESSENCE_" + type.getKey().toUpperCase(Locale.ROOT), false, false);
                if (price.isPresent() && price.getAsDouble() > 0) {
                    entries.add(new Entry(HomeLive.pretty(type.getKey()) + " Essence", ItemStack.EMPTY, price.getAsDouble() * current, current));
                }
            }
            units.put(ESSENCE, entries);
        }

        // Publishes the maps first and priceState last, matching the read order in categories().
        extraItems = extras;
        unitItems = units;
        priceState = statePrice;
    }

    /**
     * A category is put even when its list ends up empty, because categories() drops zero-value
     * rows anyway; a load failure keeps whatever was priced before it.
     */
    private static void addInventory(Map<String, List<ProfileViewerTextWidget.PricedItem>> to, String category, @Nullable JsonObject contents) {
        if (contents == null) return;
        List<ProfileViewerTextWidget.PricedItem> priced = new ArrayList<>();
        try {
            for (ItemStack stack : new ItemLoader().loadItems(contents)) price(priced, category, stack);
        } catch (Exception ignored) {}
        to.put(category, priced);
    }

    /**
     * Empty stacks, items without a positive price and pricing errors are all skipped silently, so
     * a bad item never stops the rest of a category.
     */
    private static void price(List<ProfileViewerTextWidget.PricedItem> to, String category, ItemStack stack) {
        if (stack.isEmpty()) return;
        try {
            NetworthResult result = ItemsNetworth.getItemNetworth(stack);
            if (result.price() > 0) to.add(ProfileViewerTextWidget.PricedItem.of(category, stack, result));
        } catch (Exception ignored) {}
    }

    /**
     * Sack keys use '-' where the bazaar id uses ':', so "ABC-1" is first looked up as "ABC:1" and
     * then as "ABC-1" if that fails. With no positive bazaar price it takes the NPC price of the
     * converted id, clamped at zero, and 0 makes loadExtras() skip the item.
     */
    private static double sackPrice(String item) {
        String bazaarId = item.replace('-', ':');
        OptionalDouble price = PriceService.getItemPrice(bazaarId, false, true);
        if (price.isEmpty() && !bazaarId.equals(item)) price = PriceService.getItemPrice(item, false, true);
        if (price.isPresent() && price.getAsDouble() > 0) return price.getAsDouble();
        OptionalDouble npc = PriceService.npcPrice(bazaarId);
        return npc.isPresent() ? Math.max(0, npc.getAsDouble()) : 0;
    }

    /**
     * Called every frame by render(); it returns at once unless the price state has moved and no
     * load is running, and whenComplete clears the flag even when the load throws.
     */
    private void refreshPrices() {
        if (computing || priceState == ItemValuePanel.priceState()) return;
        computing = true;
        CompletableFuture.runAsync(this::loadExtras).whenComplete((ignored, ignored2) -> computing = false);
    }

    public static Mode mode() { return mode; }

    /**
     * The result is cached on mode, price state, museum value and museum state. Counted categories come first,
     * then uncounted ones, each group sorted by value, highest first; the museum row comes last.
     */
    public List<Category> categories() {
        // A museum that is not READY is keyed as -1, and museumKey separates LOADING from an error
        // so the note row changes with it.
        double museum = live == null || live.museumState() != HomeLive.State.READY ? -1 : live.museumValue();
        HomeLive.State museumKey = live == null ? null : live.museumState();
        // priceState is read before extraItems and unitItems, so the maps used are at least as new
        // as the key that is cached.
        int prices = priceState;
        if (cachedMode == mode && cachedPrices == prices && cachedMuseum == museum && cachedMuseumState == museumKey) return cached;

        List<Category> categories = new ArrayList<>();
        Map<String, List<ProfileViewerTextWidget.PricedItem>> byCategory = new LinkedHashMap<>();
        // Fixed order for the main categories, so equal values keep this order after the stable
        // sort; categories from stats that are not listed are appended after these.
        for (String cat : List.of("Inventory", "Armor", "Equipment", "Ender Chest", "Backpacks", "Wardrobe", "Accessories", "Pets")) {
            byCategory.put(cat, new ArrayList<>());
        }
        for (ProfileViewerTextWidget.PricedItem item : stats.pricedItems()) {
            byCategory.computeIfAbsent(item.category(), cat -> new ArrayList<>()).add(item);
        }

        for (Map.Entry<String, List<ProfileViewerTextWidget.PricedItem>> entry : byCategory.entrySet()) {
            Category category = category(entry.getKey(), entry.getValue(), true);
            if (category.value() > 0) categories.add(category);
        }
        // Purse and bank are counted rows whatever the mode, because they go through neither
        // item.value() nor the mode flags.
        if (purse > 0) categories.add(new Category(PURSE, purse, true, List.of(), 0, null));
        if (bank > 0) categories.add(new Category(BANK, bank, true, List.of(), 0, null));
        categories.sort((a, b) -> Double.compare(b.value(), a.value()));

        List<Category> others = new ArrayList<>();
        for (Map.Entry<String, List<ProfileViewerTextWidget.PricedItem>> entry : extraItems.entrySet()) {
            Category category = category(entry.getKey(), entry.getValue(), false);
            if (category.value() > 0) others.add(category);
        }
        for (Map.Entry<String, List<Entry>> entry : unitItems.entrySet()) {
            List<Entry> items = new ArrayList<>(entry.getValue());
            items.sort((a, b) -> Double.compare(b.value(), a.value()));
            double value = 0;
            for (Entry item : items) value += item.value();
            // Unit categories are summed in full, but only the top TOP_ITEMS entries are kept for
            // the tooltip, and items keeps the full count.
            if (value > 0) others.add(new Category(entry.getKey(), value, false, List.copyOf(items.subList(0, Math.min(TOP_ITEMS, items.size()))), items.size(), null));
        }
        others.sort((a, b) -> Double.compare(b.value(), a.value()));
        // The museum row is added after the sort so it always ends the list, and it appears only
        // in modes that include soulbound items.
        if (live != null) {
            HomeLive.State museumState = live.museumState();
            if (museumState == HomeLive.State.READY) {
                if (museum > 0 && mode.soulbound) others.add(new Category(MUSEUM, museum, false, List.of(), 0, null));
            } else if (museumState != HomeLive.State.NOT_ASKED && mode.soulbound) {
                others.add(new Category(MUSEUM, 0, false, List.of(), 0, museumState == HomeLive.State.LOADING ? "Loading…" : live.museumError()));
            }
        }

        List<Category> combined = new ArrayList<>(categories);
        combined.addAll(others);
        // The cached list is immutable, so callers can hold it across frames without seeing it
        // change.
        cached = List.copyOf(combined);
        cachedMode = mode;
        cachedPrices = prices;
        cachedMuseum = museum;
        cachedMuseumState = museumKey;
        return cached;
    }

    /**
     * Each item is valued under the current mode, and items worth zero or less are dropped before
     * summing. Entries are sorted by value, highest first, and cut to TOP_ITEMS, while items
     * records how many priced entries there were in all.
     */
    private static Category category(String name, List<ProfileViewerTextWidget.PricedItem> items, boolean counted) {
        List<Entry> entries = new ArrayList<>();
        double value = 0;
        for (ProfileViewerTextWidget.PricedItem item : items) {
            double item_value = item.value(mode.cosmetics, mode.soulbound);
            if (item_value <= 0) continue;
            value += item_value;
            entries.add(new Entry(item.stack().getHoverName().getString(), item.stack(), item_value, item.stack().getCount()));
        }
        entries.sort((a, b) -> Double.compare(b.value(), a.value()));
        return new Category(name, value, counted, List.copyOf(entries.subList(0, Math.min(TOP_ITEMS, entries.size()))), entries.size(), null);
    }

    /**
     * In ALL mode the total comes from the stats widget's own networth. In other modes it is the
     * sum of counted rows, purse and bank included, so it follows the cosmetics and soulbound
     * filters.
     */
    public double total() {
        if (mode == Mode.ALL) return stats.networth();
        double counted = 0;
        for (Category category : categories()) if (category.counted()) counted += category.value();
        return counted;
    }

    /**
     * Adds every uncounted row (extra stores, sacks, essence, museum) on top of total(); museum
     * note rows add zero.
     */
    public double totalWithEverything() {
        double total = total();
        for (Category category : categories()) if (!category.counted()) total += category.value();
        return total;
    }

    /**
     * Returns 0 when there is no price, which valueTooltip() and cooksShort() use to show a
     * not-loaded message instead of dividing.
     */
    private static double cookiePrice() {
        OptionalDouble price = PriceService.getItemPrice("BOOSTER_COOKIE", true, false);
        return price.isPresent() ? price.getAsDouble() : 0;
    }

    private List<Component> valueTooltip(double value) {
        List<Component> lines = new ArrayList<>();
        double cookie = cookiePrice();
        lines.add(Component.literal("Networth in other units").withStyle(ChatFormatting.WHITE));
        if (cookie <= 0) {
            lines.add(Component.literal("No Booster Cookie price yet (bazaar not loaded)").withStyle(ChatFormatting.GRAY));
            return lines;
        }
        // Example: 10,000,000 coins at 5,000,000 per cookie gives 2 cookies, 650 gems, 650 / 675 ×
        // 4.99 ≈ 4.80 dollars, shown as "$5".
        double cookies = value / cookie;
        lines.add(Component.literal("Booster Cookies: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(PvKit.full(cookies)).withStyle(ChatFormatting.GOLD)));
        lines.add(Component.literal("  at " + PvKit.full(cookie) + " coins each (bazaar buy price)").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Store value: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(USD(cookies * GEMS_PER_COOKIE / GEMS_PER_PACK * USD_PER_PACK)).withStyle(ChatFormatting.GREEN)));
        lines.add(Component.literal("  fixed rate: " + (int) GEMS_PER_COOKIE + " gems per cookie, " + (int) GEMS_PER_PACK + " gems = $" + USD_PER_PACK).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("  an estimate of what the cookies would cost in the store;").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("  trading SkyBlock items for real money is against the rules").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Uses Locale.US so the separators are always commas and the sign is always "$", whatever the
     * client's locale.
     */
    private static String USD(double value) {
        return String.format(Locale.US, "$%,.0f", value);
    }

    private String cookiesShort(double value) {
        double cookie = cookiePrice();
        return cookie > 0 ? PvKit.compact(value / cookie) + " cookies" : "";
    }

    /**
     * At 300 pixels or wider the counted and uncounted rows sit side by side; height() and
     * render() must both use this test so the card fits its content.
     */
    private static boolean twoColumns(int width) {
        return width >= 300;
    }

    private int rows(boolean counted) {
        int n = 0;
        for (Category category : categories()) if (category.counted() == counted) n++;
        return n;
    }

    public int height(int width) {
        // Each column takes at least one row, because drawColumn() writes a placeholder line when
        // it has no rows.
        int completed = Math.max(1, rows(true));
        int uncounted = Math.max(1, rows(false));
        // Single column stacks header, rows, a 4-pixel gap, a header and rows, the same steps
        // drawColumn() and render() take. Example with width 250, 5 counted and 3 uncounted rows:
        // body is 11+55+4+11+33 = 114, and the card is 5+12+12+114+4+12+5 = 164 pixels high.
        int body = twoColumns(width) ? LINE + Math.max(completed, uncounted) * LINE : LINE + completed * LINE + 4 + LINE + uncounted * LINE;
        return PAD + 12 + 12 + body + 4 + 12 + PAD;
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int width) {
        // Starts a background reload if prices changed, then clears the hit boxes so clicks only
        // match rows drawn in this frame.
        refreshPrices();
        hits.clear();
        List<Category> categories = categories();
        int height = height(width);
        PvKit.card(graphics, x, y, width, height);

        PvKit.label(graphics, "Networth breakdown", x + PAD, y + PAD, true);
        String modeLabel = mode.label + " ▾";
        modeWidth = PvKit.font().width(modeLabel) + 6;
        // Saves where the mode button was drawn so mouseClicked() can test against the same box.
        modeX = x + width - PAD - modeWidth;
        modeY = y + PAD - 2;
        boolean modeHover = PvKit.hovered(mouseX, mouseY, modeX, modeY, modeWidth, 12);
        SkyMeUi.roundedFill(graphics, modeX, modeY, modeWidth, 12, modeHover ? 0xFF262C37 : 0xFF181C23);
        if (modeHover) graphics.outline(modeX, modeY, modeWidth, 12, SkyMeUi.ACCENT);
        // The label is drawn in a different colour whenever the mode is anything but ALL, as a
        // hint that the total is filtered.
        graphics.text(PvKit.font(), modeLabel, modeX + 3, modeY + 2, mode == Mode.ALL ? 0xFFE6EAF0 : 0xFFFFC857, true);
        if (modeHover) PvKit.tooltip(graphics, modeTooltip(), mouseX, mouseY);

        double total = total();
        int row = y + PAD + 12;
        String totalText = "Total " + PvKit.full(total);
        PvKit.text(graphics, PvKit.fit(totalText, width / 2), x + PAD, row, 0xFFFFC857);
        String everything = "with everything " + PvKit.compact(totalWithEverything());
        int everythingX = x + width - PAD - PvKit.font().width(everything);
        // The "with everything" text is drawn only when it fits right of the total text with a
        // 6-pixel gap; otherwise it is left out.
        if (everythingX > x + PAD + PvKit.font().width(totalText) + 6) {
            PvKit.text(graphics, everything, everythingX, row, 0xFFA3ACB9);
        }
        if (PvKit.hovered(mouseX, mouseY, x + 2, row - 1, width - 4, LINE)) {
            PvKit.tooltip(graphics, totalTooltip(total), mouseX, mouseY);
        }

        int listY = row + 12;
        if (twoColumns(width)) {
            int columnWidth = (width - PAD * 2 - 8) / 2;
            drawColumn(graphics, mouseX, mouseY, categories, true, x + PAD, listY, columnWidth, total);
            drawColumn(graphics, mouseX, mouseY, categories, false, x + PAD + columnWidth + 8, listY, columnWidth, total);
        } else {
            // In one column the uncounted list starts after the height the counted list used plus
            // 4 pixels, the same gap that height() reserves.
            int used = drawColumn(graphics, mouseX, mouseY, categories, true, x + PAD, listY, width - PAD * 2, total);
            drawColumn(graphics, mouseX, mouseY, categories, false, x + PAD, listY + used + 4, width - PAD * 2, total);
        }

        // The footer is placed from the bottom of the card, so it stays in the space height()
        // reserved for it.
        int footerY = y + height - PAD - 10;
        graphics.fill(x + PAD, footerY - 3, x + width - PAD, footerY - 2, 0xFF14181E);
        String cookies = cookiesShort(total);
        PvKit.text(graphics, PvKit.fit(cookies.isEmpty() ? "Booster Cookie price not loaded yet" : "≈ " + cookies + " · store value (hover)", width - PAD * 2), x + PAD, footerY, 0xFFA3ACB9);
        if (PvKit.hovered(mouseX, mouseY, x + 2, footerY - 2, width - 4, LINE)) {
            PvKit.tooltip(graphics, valueTooltip(total), mouseX, mouseY);
        }
    }

    // Draws one column of categories and returns the height it used.
    private int drawColumn(GuiGraphicsExtractor graphics, int mouseX, int mouseY, List<Category> categories, boolean counted, int x, int y, int width, double total) {
        int startY = y;
        graphics.text(PvKit.font(), PvKit.fit(counted ? "IN THE TOTAL" : "NOT IN THE TOTAL", width), x, y, 0xFFA3ACB9, false);
        y += LINE;
        boolean empty = true;
        // max starts at 1 so the bar ratio never divides by zero when every row in the column is
        // worth zero.
        double max = 1;
        for (Category category : categories) if (category.counted() == counted) max = Math.max(max, category.value());
        for (Category category : categories) {
            if (category.counted() != counted) continue;
            empty = false;
            boolean hovered = PvKit.hovered(mouseX, mouseY, x - 2, y - 1, width + 4, LINE);
            if (hovered) SkyMeUi.roundedFill(graphics, x - 2, y - 1, width + 4, LINE, 0xFF222833);
            PvKit.icon(graphics, icon(category.name()), x, y - 1, 9);

            // Note rows show the note, cut to half the column width, in place of the value.
            String value = category.note() != null ? PvKit.fit(category.note(), width / 2) : PvKit.compact(category.value());
            // Percentages only appear in the counted column and are rounded to whole numbers; 2.5M
            // out of a 10M total shows " 25%".
            String percent = counted && total > 0 ? " " + Math.round(category.value() * 100 / total) + "%" : "";
            int valueWidth = PvKit.font().width(value + percent);
            // The name gets the room left after the icon, the value text and a 4-pixel gap, so
            // long names are cut rather than overlapping the value.
            PvKit.text(graphics, PvKit.fit(category.name(), width - 12 - valueWidth - 4), x + 12, y, 0xFFE6EAF0);
            PvKit.textRight(graphics, value, x + width - PvKit.font().width(percent), y, category.note() != null ? 0xFFA3ACB9 : counted ? 0xFFFFC857 : 0xFFFFE08A);
            if (!percent.isEmpty()) PvKit.textRight(graphics, percent, x + width, y, 0xFFA3ACB9);

            // The bar is scaled against the largest row in the same column: with width 140, a row
            // worth half the max fills round(128 × 0.5) = 64 pixels.
            int filled = (int) Math.round((width - 12) * Math.clamp(category.value() / max, 0, 1));
            graphics.fill(x + 12, y + LINE - 2, x + width, y + LINE - 1, 0xFF2A303A);
            if (filled > 0) graphics.fill(x + 12, y + LINE - 2, x + 12 + filled, y + LINE - 1, counted ? 0xFF55CDFC : 0xFF8A7BFF);

            if (hovered) PvKit.tooltip(graphics, categoryTooltip(category, total), mouseX, mouseY);
            // Every drawn row registers a hit box, including rows whose category has no tab;
            // mouseClicked() skips those.
            hits.add(new Hit(x - 2, y - 1, width + 4, LINE, category.name()));
            y += LINE;
        }
        if (empty) {
            // The counted column's placeholder says the inventory API is off when the profile JSON
            // has no inventory object.
            PvKit.text(graphics, PvKit.fit(counted ? (inventoryApi ? "No priced items" : "Inventory API off") : "Nothing else priced", width), x, y, 0xFFA3ACB9);
            y += LINE;
        }
        return y - startY;
    }

    private List<Component> categoryTooltip(Category category, double total) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(category.name()).withStyle(ChatFormatting.WHITE));
        // Note rows show only their name and note, with no value, share or item list.
        if (category.note() != null) {
            lines.add(Component.literal(category.note()).withStyle(ChatFormatting.GRAY));
            return lines;
        }
        lines.add(Component.literal("Value: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(PvKit.full(category.value()) + " coins").withStyle(ChatFormatting.GOLD)));
        if (category.counted() && total > 0) {
            lines.add(Component.literal("Share of the total: " + PvKit.percent(category.value() / total)).withStyle(ChatFormatting.GRAY));
        }
        if (!category.counted()) lines.add(Component.literal("Not in the networth total").withStyle(ChatFormatting.DARK_GRAY));
        if (category.name().equals(BANK) && !bankApi) lines.add(Component.literal("Banking API off").withStyle(ChatFormatting.DARK_GRAY));
        if (category.name().equals(MUSEUM)) lines.add(Component.literal("Donated items, counted as soulbound").withStyle(ChatFormatting.DARK_GRAY));
        if (category.name().equals(ESSENCE)) lines.add(Component.literal("Priced as bazaar essence").withStyle(ChatFormatting.DARK_GRAY));
        if (!category.top().isEmpty()) {
            lines.add(Component.empty());
            // rest sums the listed entries so the last line can give the value of the unlisted
            // ones, clamped at zero.
            double rest = 0;
            for (Entry entry : category.top()) {
                rest += entry.value();
                String amount = entry.count() > 1 ? " \u00a78x" + PvKit.compact(entry.count()) : "";
                // Uses legacy section-sign formatting codes inside the text to colour the name,
                // amount and value separately.
                lines.add(Component.literal("\u00a77" + entry.name() + amount + "\u00a77: \u00a7e" + PvKit.compact(entry.value())));
            }
            int more = category.items() - category.top().size();
            if (more > 0) lines.add(Component.literal("+" + more + " more items: " + PvKit.compact(Math.max(0, category.value() - rest))).withStyle(ChatFormatting.DARK_GRAY));
        }
        // The click hint comes from tabFor(), the same mapping mouseClicked() falls back on, so
        // the hint matches what a click does.
        String tab = tabFor(category.name());
        if (tab != null) lines.add(Component.literal("Click to open " + tab).withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private List<Component> totalTooltip(double total) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Networth: " + PvKit.full(total) + " coins").withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Purse + bank + inventory, armour, equipment, ender chest,").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("backpacks, wardrobe, accessory bag and pets").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("With everything below too: " + PvKit.full(totalWithEverything())).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Mode: " + mode.label + " (cosmetics " + (mode.cosmetics ? "included" : "excluded") + ", soulbound " + (mode.soulbound ? "included" : "excluded") + ")").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Prices: bazaar, 3-day average lowest BIN, NPC").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static List<Component> modeTooltip() {
        return List.of(
                Component.literal("Networth mode: " + mode.label).withStyle(ChatFormatting.WHITE),
                Component.literal("Cosmetics (skins, dyes, runes): " + (mode.cosmetics ? "included" : "excluded")).withStyle(ChatFormatting.GRAY),
                Component.literal("Soulbound items, pets and museum: " + (mode.soulbound ? "included" : "excluded")).withStyle(ChatFormatting.GRAY),
                Component.literal("Purse and bank always count").withStyle(ChatFormatting.DARK_GRAY),
                Component.literal("Left click: " + (mode.cosmetics ? "without cosmetics" : "with cosmetics")).withStyle(ChatFormatting.DARK_GRAY),
                Component.literal("Right click: " + (mode.soulbound ? "unsoulbound only" : "with soulbound")).withStyle(ChatFormatting.DARK_GRAY));
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The mode button is tested before the button number, so any mouse button toggles: right
        // (1) flips soulbound and every other button flips cosmetics.
        if (PvKit.hovered((int) mouseX, (int) mouseY, modeX, modeY, modeWidth, 12)) {
            mode = button == 1 ? mode.toggleSoulbound() : mode.toggleCosmetics();
            return true;
        }
        if (button != 0 || host == null) return false;
        // Walks a copy of the hit boxes from the last frame, and the first matching row that has a
        // target handles the click.
        for (Hit hit : List.copyOf(hits)) {
            if (!PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) continue;
            // Inventory-type rows open a specific inventory panel; Inventory and Armor both open
            // the "inventory" one, so for these rows tabFor() is never reached here.
            String inventoryTab = switch (hit.category()) {
                case "Inventory", "Armor" -> "inventory";
                case "Ender Chest" -> "enderchest";
                case "Backpacks" -> "backpack";
                case "Wardrobe" -> "wardrobe";
                case "Equipment" -> "equipment";
                default -> null;
            };
            if (inventoryTab != null) {
                host.openInventory(inventoryTab, 0, "");
                return true;
            }
            String tab = tabFor(hit.category());
            if (tab != null) {
                host.openTab(tab);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a category name to the tab it opens, or null for rows such as Purse, Bank and Essence
     * that open nothing.
     */
    private static @Nullable String tabFor(String category) {
        return switch (category) {
            case "Inventory", "Armor", "Ender Chest", "Backpacks", "Wardrobe", "Equipment" -> "Inventories";
            case "Accessories" -> "Accessories";
            case "Pets" -> "Pets";
            case MUSEUM -> "Museum";
            case SACKS, VAULT, FISHING_BAG, POTION_BAG, QUIVER, SACKS_BAG, CANDY, MASKS, EQUIPMENT_SETS -> "Storage";
            default -> null;
        };
    }

    /**
     * Any category name not listed here, such as a new category from the stats widget, falls back
     * to a paper icon.
     */
    private static ItemStack icon(String category) {
        return switch (category) {
            case "Inventory" -> new ItemStack(Items.CHEST);
            case "Armor" -> new ItemStack(Items.DIAMOND_CHESTPLATE);
            case "Equipment", EQUIPMENT_SETS -> new ItemStack(Items.SHIELD);
            case "Ender Chest" -> new ItemStack(Items.ENDER_CHEST);
            case "Backpacks" -> PvSkulls.BACKPACK;
            case "Wardrobe" -> new ItemStack(Items.ARMOR_STAND);
            case "Accessories" -> PvSkulls.ACCESSORY_BAG;
            case "Pets" -> new ItemStack(Items.BONE);
            case PURSE -> new ItemStack(Items.GOLD_NUGGET);
            case BANK -> PvSkulls.PIGGY_BANK;
            case SACKS -> PvSkulls.FISHING_SACK;
            case VAULT -> new ItemStack(Items.IRON_DOOR);
            case FISHING_BAG -> new ItemStack(Items.FISHING_ROD);
            case POTION_BAG -> new ItemStack(Items.POTION);
            case QUIVER -> new ItemStack(Items.ARROW);
            case SACKS_BAG -> new ItemStack(Items.BUNDLE);
            case CANDY -> new ItemStack(Items.PUMPKIN_PIE);
            case MASKS -> new ItemStack(Items.CARVED_PUMPKIN);
            case ESSENCE -> PvSkulls.ESSENCE_WITHER;
            case MUSEUM -> new ItemStack(Items.GOLDEN_HORSE_ARMOR);
            default -> new ItemStack(Items.PAPER);
        };
    }

    /**
     * Gives the same values as the card as plain strings, with notes in place of values and
     * uncounted rows marked, so the output can be checked without drawing.
     */
    public List<String> textsForTesting() {
        List<String> labels = new ArrayList<>();
        labels.add("Networth breakdown " + PvKit.compact(total()));
        for (Category category : categories()) {
            String value = category.note() != null ? category.note() : PvKit.compact(category.value());
            labels.add(category.name() + " " + value + (category.counted() ? "" : " (not in total)"));
        }
        return labels;
    }
}
