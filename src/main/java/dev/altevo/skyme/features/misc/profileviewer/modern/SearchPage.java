/*
 * Builds a text search over every item stored in a profile's JSON and draws the matches as a
 * scrollable list grouped by place. The constructor registers one Source per place, pairing a
 * supplier of item stacks with a function that turns those stacks into Entry records. Each Entry
 * holds the searchable text, a slot label, a count and an optional sub-page and page to open.
 * Sources are refreshed once up front and again on every render, and search() reruns whenever any
 * of them rebuilt or setQuery changes the query. render stores the list bounds and scroll limits,
 * and mouseClicked, mouseScrolled and keyPressed reuse the values from the last render.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PvHighlight;
import dev.altevo.skyme.features.misc.profileviewer.inventory.ReloadingItems;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Wardrobe;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.BackpackItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.InventoryItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.PagedItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.PetsInventoryItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Searches the names and lore of every stored item and lists the matches grouped by place.
 * Without inventory data only the pets are searched, and the page explains why.
 */
public class SearchPage implements PvModernPage {

    /**
     * TOP and BOTTOM are the strips above and below the card that hold the summary and hint lines;
     * render subtracts both from the height. HEADER_HEIGHT and ROW_HEIGHT must match across
     * render, mouseClicked and keyPressed, because each of them lays out rows with these heights.
     */
    private static final int TOP = 14;
    private static final int BOTTOM = 11;
    private static final int HEADER_HEIGHT = 14;
    private static final int ROW_HEIGHT = 12;
    private static final int STEP = 36;

    /**
     * Labels inventory indices 36 to 43 in inventoryEntries. The two shorter arrays label the
     * slots of one wardrobe or equipment set, and slots past their length get no piece name.
     */
    private static final String[] INVENTORY_DETAILS =
            {"Helmet", "Chestplate", "Leggings", "Boots", "Necklace", "Cloak", "Belt", "Gloves"};
    private static final String[] ARMOR_PIECES = {"Helmet", "Chestplate", "Leggings", "Boots"};
    private static final String[] EQUIPMENT_PIECES = {"Necklace", "Cloak", "Belt", "Gloves"};

    /**
     * Skull icon for the Sacks place, built once from its encoded texture.
     */
    private static final ItemStack SACK = ProfileViewerUtils.createSkull(
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5l"
                    + "dC90ZXh0dXJlLzkxNWZjZWJiYmUwMmZkYjcyYWNkMjA5NWQ5ZWRmY2VhMDk1ZTYwNGIzNjgyZGI4"
                    + "ODk2M2I1YjgzYjI5MzliNjcifX19");

    /**
     * Consecutive matches stay in one group while their places are equal under record equality,
     * which compares both name and icon.
     */
    private record Place(String name, ItemStack icon) {
    }

    /**
     * text is what the query is matched against, and detail is the right-hand label. A null
     * subPage means the result can't be opened, and page is the index passed to
     * host.openInventory.
     */
    private record Entry(Place place, ItemStack stack, String text, String detail, long count,
                         @Nullable String subPage, int page) {
    }

    /**
     * Header rows have a null entry and count set to the group size. Item rows carry their entry
     * in both entry and first with count 1, so a click on a header can open the first match.
     */
    private record Row(Place place, @Nullable Entry entry, int count, Entry first) {
    }

    /**
     * loaded is the list instance the current entries were built from, and entries stays empty
     * until the first refresh.
     */
    private static final class Source {
        private final Supplier<List<ItemStack>> items;
        private final Function<List<ItemStack>, List<Entry>> build;
        private @Nullable List<ItemStack> loaded;
        private List<Entry> entries = List.of();

        private Source(Supplier<List<ItemStack>> items, Function<List<ItemStack>, List<Entry>> build) {
            this.items = items;
            this.build = build;
        }

        /**
         * Rebuilds the entries whenever the supplier hands out a different list instance.
         * Returns whether they were rebuilt.
         */
        private boolean refresh() {
            List<ItemStack> current = items.get();
            if (current == loaded) {
                return false;
            }
            // Set before the build runs, so a build that throws is not retried until the supplier
            // hands out another list.
            loaded = current;
            try {
                entries = build.apply(current);
            } catch (Exception e) {
                // One place failing leaves the others searchable.
                ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read items for the search", e);
                entries = List.of();
            }
            // Also true after a failed build, so render still reruns the search and drops this
            // place's stale matches.
            return true;
        }
    }

    /**
     * The order of the add calls fixes the result order: inventory, ender chest, backpacks,
     * wardrobe, equipment sets, accessory bag, pets, vault, potion bag, quiver, fishing bag,
     * sacks. Since search only merges consecutive matches, this is also the order of places on
     * screen.
     */
    private final List<Source> sources = new ArrayList<>();
    /**
     * True when the profile has an "inventory" object; it picks the notice in renderNothing and in
     * missingData.
     */
    private final boolean hasInventory;

    /**
     * Stays null until attach, and clicks open nothing while it is null.
     */
    private @Nullable PvHost host;

    /**
     * Always trimmed and never null, because setQuery normalises it. The fields after rows hold
     * the result of the last search and the layout from the last render.
     */
    private String query = "";
    private List<Row> rows = List.of();
    private int matches;
    private int places;
    private int scroll;
    private int maxScroll;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;

    public SearchPage(JsonObject profile) {
        // bagContents can be null; object() passes a null parent through, so the lookups on it
        // below just return null.
        JsonObject inventory = object(profile, "inventory");
        hasInventory = inventory != null;

        if (inventory != null) {
            JsonObject bagContents = object(inventory, "bag_contents");

            // Each place is registered inside safely, so a loader that throws leaves out only that
            // place.
            safely("inventory", () -> {
                ReloadingItems items = new ReloadingItems(new InventoryItemLoader(), inventory);
                add(items::get, SearchPage::inventoryEntries);
            });

            JsonObject enderChest = object(inventory, "ender_chest_contents");
            if (enderChest != null) {
                safely("ender chest", () -> {
                    Place place = new Place("Ender Chest", PvIcons.E_CHEST);
                    ReloadingItems items = new ReloadingItems(new ItemLoader(), enderChest);
                    // Forty-five items per page: index 50 lands on page 1 and gets the label "Page
                    // 2".
                    add(items::get, stacks -> paged(place, stacks, 45, "enderchest", "Page "));
                });
            }

            JsonObject backpacks = object(inventory, "backpack_contents");
            if (backpacks != null) {
                safely("backpacks", () -> {
                    JsonObject icons = object(inventory, "backpack_icons");
                    ReloadingItems items = new ReloadingItems(new BackpackItemLoader(icons), backpacks);
                    // The icons are read once here and not again when the items reload.
                    List<ItemStack> stackIcons = backpackIcons(backpacks, icons);
                    // The cast and the page lookup run inside the build function, so any failure
                    // there is caught by Source.refresh and leaves the backpacks with no entries.
                    add(items::get, stacks -> backpackEntries(
                            stacks, ((PagedItemLoader) items.loader()).pages(), stackIcons));
                });
            }

            safely("wardrobe", () -> addWardrobe(profile));

            // Equipment sets are read only when one of these two keys is present.
            if (inventory.has("inv_armor") || inventory.has("equipment_contents")) {
                safely("equipment sets", () -> addEquipmentSets(profile));
            }

            JsonObject accessoryBag = object(bagContents, "talisman_bag");
            if (accessoryBag != null) {
                safely("accessory bag", () -> {
                    Place place = new Place("Accessory Bag", PvSkulls.ACCESSORY_BAG);
                    ReloadingItems items = new ReloadingItems(new ItemLoader(), accessoryBag);
                    add(items::get, stacks -> paged(place, stacks, 45, "accessoryBag", "Page "));
                });
            }
        }

        // Pets are read even without inventory data.
        safely("pets", () -> {
            // Pets are paged 36 to a page.
            Place place = new Place("Pets", PvIcons.BONE);
            ReloadingItems items = new ReloadingItems(new PetsInventoryItemLoader(), profile);
            add(items::get, stacks -> paged(place, stacks, 36, "pets", "Page "));
        });

        // Runs after the pets block so these places come after pets. bagContents is looked up
        // again because the earlier variable belongs to the first block.
        if (inventory != null) {
            JsonObject bagContents = object(inventory, "bag_contents");
            // addPlain catches its own failures and skips a null object.
            addPlain(object(inventory, "personal_vault_contents"),
                    new Place("Personal Vault", new ItemStack(Items.IRON_DOOR)));
            addPlain(object(bagContents, "potion_bag"), new Place("Potion Bag", new ItemStack(Items.POTION)));
            addPlain(object(bagContents, "quiver"), new Place("Quiver", new ItemStack(Items.ARROW)));
            addPlain(object(bagContents, "fishing_bag"), new Place("Fishing Bag", PvIcons.FISH_ROD));
            safely("sacks", () -> addSacks(object(inventory, "sacks_counts")));
        }

        // Read every place once up front.
        for (Source source : sources) {
            // Builds the entries before the first render. The returned flag is ignored because no
            // search has run yet.
            source.refresh();
        }
    }

    /**
     * Logs and swallows any Exception from the runnable; name appears only in the log message.
     */
    private static void safely(String name, Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the {} for the search", name, e);
        }
    }

    private void add(Supplier<List<ItemStack>> items, Function<List<ItemStack>, List<Entry>> build) {
        sources.add(new Source(items, build));
    }

    /**
     * Everything lands on page 0 with a null subPage, so these results are listed but can't be
     * opened, and each one is labelled by its slot.
     */
    private void addPlain(@Nullable JsonObject data, Place place) {
        if (data == null) {
            return;
        }
        try {
            ReloadingItems items = new ReloadingItems(new ItemLoader(), data);
            add(items::get, stacks -> paged(place, stacks, Integer.MAX_VALUE, null, "Slot "));
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the {} for the search", place.name(), e);
        }
    }

    /**
     * Maps list index to a label: 0–26 become "Slot 10" to "Slot 36", 27–35 become "Hotbar 1" to
     * "Hotbar 9", 36–43 take the INVENTORY_DETAILS names, and from 44 on the label is "Slot" plus
     * index plus one. For example, i = 30 gives "Hotbar 4". Every result opens the "inventory"
     * sub-page at page 0.
     */
    private static List<Entry> inventoryEntries(List<ItemStack> stacks) {
        Place place = new Place("Inventory", PvIcons.CHEST);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < stacks.size(); i++) {
            String detail = i < 27 ? "Slot " + (i + 10)
                    : i < 36 ? "Hotbar " + (i - 26)
                    : i < 44 ? INVENTORY_DETAILS[i - 36]
                    : "Slot " + (i + 1);
            entry(entries, place, stacks.get(i), detail, "inventory", 0);
        }
        return entries;
    }

    /**
     * With perPage set to Integer.MAX_VALUE, page is always 0, so the label numbers the slot
     * instead: i = 4 gives "Slot 5".
     */
    private static List<Entry> paged(Place place, List<ItemStack> stacks, int perPage, @Nullable String subPage,
                                     String label) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < stacks.size(); i++) {
            int page = i / perPage;
            entry(entries, place, stacks.get(i),
                    label + (perPage == Integer.MAX_VALUE ? i + 1 : page + 1), subPage, page);
        }
        return entries;
    }

    /**
     * Every backpack is one place, named by its title or its number, with its own icon or a
     * backpack skull where it has none.
     */
    private static List<Entry> backpackEntries(List<ItemStack> stacks, List<PagedItemLoader.PageInfo> pages,
                                               List<ItemStack> icons) {
        // Each PageInfo marks a slice of the flat stacks list by start and size. The end is
        // clamped to the list size, so a slice that runs past the list yields only the slots that
        // exist. The backpack's index i is both its page for openInventory and its position in
        // icons.
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            PagedItemLoader.PageInfo page = pages.get(i);
            ItemStack icon = i < icons.size() && !icons.get(i).isEmpty() ? icons.get(i) : PvSkulls.BACKPACK;
            // Slot numbers restart at 1 for each backpack: with start 27, stack index 30 is
            // labelled "Slot 4".
            Place place = new Place(page.title() != null ? page.title().getString() : "Backpack " + (i + 1), icon);
            int end = Math.min(page.start() + page.size(), stacks.size());
            for (int slot = page.start(); slot < end; slot++) {
                entry(entries, place, stacks.get(slot), "Slot " + (slot - page.start() + 1), "backpack", i);
            }
        }
        return entries;
    }

    /**
     * The icon of each backpack in slot order, empty where it has none.
     */
    private static List<ItemStack> backpackIcons(JsonObject contents, @Nullable JsonObject icons) {
        List<ItemStack> result = new ArrayList<>();
        // Keys are sorted as numbers so "10" follows "9". A key that isn't a number throws here,
        // and the surrounding safely call drops the backpacks.
        List<Integer> slots = contents.keySet().stream()
                .map(Integer::parseInt)
                .sorted()
                .toList();
        ItemLoader loader = new ItemLoader();
        for (int slot : slots) {
            JsonObject data = object(icons, String.valueOf(slot));
            // When icons is null or lacks the slot, object returns null and the slot gets
            // ItemStack.EMPTY.
            List<ItemStack> loaded = data != null ? loader.loadItems(data) : List.of();
            result.add(loaded.isEmpty() ? ItemStack.EMPTY : loaded.getFirst());
        }
        return result;
    }

    private void addWardrobe(JsonObject profile) {
        try {
            Wardrobe wardrobe = Wardrobe.armor(profile);
            if (wardrobe == null) {
                return;
            }
            Place place = new Place("Wardrobe", PvIcons.L_CHESTPLATE);
            // A fixed copy, so the supplier always returns the same instance and Source builds the
            // wardrobe only once. The build ignores the list and reads the wardrobe directly.
            List<ItemStack> stacks = flatten(wardrobe.sets());
            add(() -> stacks, ignored -> sets(place, wardrobe, ARMOR_PIECES, "wardrobe", 0, "Slot "));
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the wardrobe for the search", e);
        }
    }

    private void addEquipmentSets(JsonObject profile) {
        try {
            Wardrobe wardrobe = Wardrobe.equipment(profile);
            if (wardrobe == null) {
                return;
            }
            Place place = new Place("Equipment Sets", PvIcons.BROWN_HARNESS);
            List<ItemStack> stacks = flatten(wardrobe.sets());
            add(() -> stacks, ignored -> sets(place, wardrobe, EQUIPMENT_PIECES, "equipment", 1, "Set "));
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the equipment sets for the search", e);
        }
    }

    private static List<ItemStack> flatten(List<List<ItemStack>> sets) {
        List<ItemStack> result = new ArrayList<>();
        sets.forEach(result::addAll);
        // List.copyOf returns an unmodifiable list and throws on a null element, which the
        // caller's catch logs.
        return List.copyOf(result);
    }

    /**
     * The equipped set is skipped.
     */
    private static List<Entry> sets(Place place, Wardrobe wardrobe, String[] pieces, String subPage, int firstPage,
                                    String name) {
        List<Entry> entries = new ArrayList<>();
        List<List<ItemStack>> sets = wardrobe.sets();
        for (int set = 0; set < sets.size(); set++) {
            // An equipped value that matches no set index skips nothing.
            if (set == wardrobe.equipped()) {
                continue;
            }
            List<ItemStack> stacks = sets.get(set);
            for (int slot = 0; slot < stacks.size(); slot++) {
                String detail = name + (set + 1) + (slot < pieces.length ? " · " + pieces[slot] : "");
                entry(entries, place, stacks.get(slot), detail, subPage, firstPage + set / 9);
            }
        }
        return entries;
    }

    private void addSacks(@Nullable JsonObject sacks) {
        if (sacks == null) {
            return;
        }
        Place place = new Place("Sacks", SACK);

        Map<String, Long> counts = new HashMap<>();
        // Values that aren't numbers are skipped without a log, and zero or negative counts are
        // dropped.
        for (Map.Entry<String, JsonElement> entry : sacks.entrySet()) {
            try {
                long count = entry.getValue().getAsLong();
                if (count > 0) {
                    counts.put(entry.getKey(), count);
                }
            } catch (Exception ignored) {
            }
        }
        if (counts.isEmpty()) {
            return;
        }

        // Biggest count first.
        List<String> keys = counts.keySet().stream()
                .sorted(Comparator.comparingLong(counts::get).reversed())
                .toList();

        // generation is a one-element array so the lambda can write to it, and MIN_VALUE marks
        // that nothing has been built. stacks and names are one-slot holders for the latest item
        // list and the ids that match it position by position.
        int[] generation = {Integer.MIN_VALUE};
        List<List<ItemStack>> stacks = new ArrayList<>(List.of(List.of()));
        List<List<String>> names = new ArrayList<>(List.of(List.of()));
        add(() -> {
            // Before the files are imported, or while the generation hasn't changed, the same list
            // instance comes back, so Source skips the rebuild. A new generation builds a fresh
            // list, and Source then rebuilds the entries.
            if (!NeuItemStacks.filesImported() || generation[0] == NeuItemStacks.generation()) {
                return stacks.getFirst();
            }
            generation[0] = NeuItemStacks.generation();
            List<ItemStack> items = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (String id : keys) {
                ItemStack stack = NeuItemStacks.getItemStack(id);
                // Ids with no stack are left out of both lists, so ids stays aligned with items
                // for the count lookup.
                if (stack != null && !stack.isEmpty()) {
                    items.add(stack.copy());
                    ids.add(id);
                }
            }
            names.set(0, ids);
            stacks.set(0, items);
            return items;
        }, items -> {
            List<Entry> entries = new ArrayList<>();
            List<String> ids = names.getFirst();
            for (int i = 0; i < items.size() && i < ids.size(); i++) {
                ItemStack stack = items.get(i);
                // The count comes from the sack data, not the stack. The null subPage makes the
                // result unclickable, and the header tooltip says it isn't shown on the
                // Inventories tab.
                entries.add(new Entry(place, stack, PvHighlight.searchText(stack), "Sack",
                        counts.get(ids.get(i)), null, 0));
            }
            return entries;
        });
    }

    private static void entry(List<Entry> entries, Place place, ItemStack stack, String detail,
                              @Nullable String subPage, int page) {
        // Empty slots never become results, but the callers still advance their index, so the
        // other slot labels keep their positions.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        entries.add(new Entry(place, stack, PvHighlight.searchText(stack), detail, stack.getCount(), subPage, page));
    }

    /**
     * Returns null for a null parent, a missing key or a value that isn't an object.
     */
    private static @Nullable JsonObject object(@Nullable JsonObject data, String key) {
        if (data == null) {
            return null;
        }
        JsonElement element = data.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    @Override
    public void attach(PvHost host) {
        this.host = host;
    }

    public void setQuery(String query) {
        // If the trimmed query is unchanged, scroll and highlight stay as they are. Otherwise the
        // highlight is cleared, scroll goes back to the top and the search reruns.
        String next = query == null ? "" : query.trim();
        if (next.equals(this.query)) {
            return;
        }
        this.query = next;
        PvHighlight.clear();
        scroll = 0;
        search();
    }

    private void search() {
        // Only the needle is lowercased, using Locale.ROOT, and entry text is compared as it is.
        // An empty needle leaves rows empty, so render shows the prompt.
        String needle = query.toLowerCase(Locale.ROOT);
        List<Row> built = new ArrayList<>();
        int matchCount = 0;
        int placeCount = 0;

        if (!needle.isEmpty()) {
            List<Entry> group = new ArrayList<>();
            for (Source source : sources) {
                for (Entry entry : source.entries) {
                    if (!entry.text().contains(needle)) {
                        continue;
                    }
                    // A place becomes one group only while its matches are consecutive. Matches in
                    // Inventory, Inventory, Ender Chest give a header with 2 and two rows, then a
                    // header with 1 and one row, for 3 matches in 2 places.
                    if (!group.isEmpty() && !group.getFirst().place().equals(entry.place())) {
                        addGroup(built, group);
                        placeCount++;
                        group.clear();
                    }
                    group.add(entry);
                    matchCount++;
                }
            }
            if (!group.isEmpty()) {
                addGroup(built, group);
                placeCount++;
            }
        }

        rows = List.copyOf(built);
        matches = matchCount;
        places = placeCount;
    }

    private static void addGroup(List<Row> rows, List<Entry> group) {
        Entry first = group.getFirst();
        // The header comes before its items, and the item rows reuse the same place.
        rows.add(new Row(first.place(), null, group.size(), first));
        for (Entry entry : group) {
            rows.add(new Row(entry.place(), entry, 1, entry));
        }
    }

    public int matches() {
        return matches;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, int x, int y, int width,
                       int height) {
        // Refreshes every source on every frame and searches again only when one of them rebuilt.
        // scroll is not reset here; it is clamped below.
        boolean grew = false;
        for (Source source : sources) {
            grew |= source.refresh();
        }
        if (grew) {
            search();
        }

        Font font = PvKit.font();

        String summary = matches == 0
                ? "No matches"
                : matches + (matches == 1 ? " item" : " items") + " in " + places
                + (places == 1 ? " place" : " places");
        // The quoted query is cut to at least 20 pixels or half the width, and the summary gets
        // the space that is left.
        String quoted = "“" + PvKit.fit(query, Math.max(20, width / 2)) + "”";
        graphics.text(font, PvKit.fit(summary, width - font.width(quoted) - 10), x + 2, y + 2, SkyMeUi.TEXT, false);
        graphics.text(font, quoted, x + width - 2 - font.width(quoted), y + 2, SkyMeUi.TEXT_MUTED, false);

        y += TOP;
        height -= TOP + BOTTOM;
        PvKit.card(graphics, x, y, width, height);

        listX = x + 3;
        listY = y + 3;
        listWidth = width - 6;
        listHeight = height - 6;

        if (rows.isEmpty()) {
            maxScroll = 0;
            renderNothing(graphics, x, y, width, height);
            graphics.text(font, PvKit.fit("Searches item names and lore of everything stored", width - 4), x + 2,
                    y + height + 2, SkyMeUi.TEXT_MUTED, false);
            return;
        }

        // Example: 2 headers and 10 items give 2·14 + 10·12 = 148 pixels. With a listHeight of
        // 100, maxScroll becomes 48.
        int contentHeight = 0;
        for (Row row : rows) {
            contentHeight += row.entry() == null ? HEADER_HEIGHT : ROW_HEIGHT;
        }
        maxScroll = Math.max(0, contentHeight - listHeight);
        scroll = Math.clamp(scroll, 0, maxScroll);

        // Leaves 5 pixels for the scrollbar only when the list can scroll.
        int rowWidth = listWidth - (maxScroll > 0 ? 5 : 0);
        Row hovered = null;
        graphics.enableScissor(listX, listY, listX + listWidth, listY + listHeight);
        int cursorY = listY - scroll;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int rowHeight = row.entry() == null ? HEADER_HEIGHT : ROW_HEIGHT;
            // Only rows that overlap the visible list are drawn, but cursorY advances for every
            // row so later rows keep their positions.
            if (cursorY + rowHeight > listY && cursorY < listY + listHeight) {
                // The second check stops a row that is partly scrolled out from being hovered
                // where it is clipped.
                boolean inside = PvKit.hovered(mouseX, mouseY, listX, cursorY, rowWidth, rowHeight)
                        && PvKit.hovered(mouseX, mouseY, listX, listY, listWidth, listHeight);
                if (inside) {
                    hovered = row;
                }
                if (row.entry() == null) {
                    renderHeader(graphics, row, listX, cursorY, rowWidth, i > 0, inside);
                } else {
                    renderItem(graphics, row.entry(), listX, cursorY, rowWidth, inside);
                }
            }
            cursorY += rowHeight;
        }
        graphics.disableScissor();

        if (maxScroll > 0) {
            int barX = listX + listWidth - 3;
            SkyMeUi.roundedFill(graphics, barX, listY, 3, listHeight, 0xFF2A303A);
            // The thumb is sized by the visible share and is at least 12 pixels. With listHeight
            // 100 and maxScroll 48 it is 100·100/148 = 67, and at scroll 24 it sits (100−67)·24/48
            // = 16 pixels down. The long cast keeps the product from overflowing.
            int thumb = Math.max(12, listHeight * listHeight / (listHeight + maxScroll));
            int thumbY = listY + (int) ((long) (listHeight - thumb) * scroll / maxScroll);
            SkyMeUi.roundedFill(graphics, barX, thumbY, 3, thumb, SkyMeUi.ACCENT);
        }

        graphics.text(font, PvKit.fit(
                "Click a result to show it in Inventories · wheel / ↑↓ to scroll", width - 4), x + 2,
                y + height + 2, SkyMeUi.TEXT_MUTED, false);

        // Drawn after the scissor is disabled, so the tooltip isn't clipped to the list.
        if (hovered != null) {
            tooltip(graphics, hovered, mouseX, mouseY);
        }
    }

    private void renderNothing(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        Font font = PvKit.font();
        List<String> lines = new ArrayList<>();
        lines.add(query.isEmpty() ? "Type to search every stored item" : "Nothing stored matches “" + query + "”");
        lines.add("Try part of a name (“hyperion”) or a lore word (“wither impact”)");
        if (!hasInventory) {
            lines.add("Their Inventory API is off: only pets can be searched");
        }
        // Lines are 12 pixels apart, so starting lines.size()·6 above the middle centres the
        // block.
        int cursorY = y + height / 2 - lines.size() * 6;
        for (int i = 0; i < lines.size(); i++) {
            String line = PvKit.fit(lines.get(i), width - 10);
            PvKit.text(graphics, line,
                    x + (width - font.width(line)) / 2, cursorY,
                    i == 0 ? 0xFFE6EAF0 : i == 2 ? 0xFFFFC857 : 0xFFA3ACB9);
            cursorY += 12;
        }
    }

    private static void renderHeader(GuiGraphicsExtractor graphics, Row row, int x, int y, int width,
                                     boolean divider, boolean hovered) {
        if (divider) {
            graphics.fill(x, y, x + width, y + 1, 0xFF0A0C10);
        }
        // A header is highlighted only when its first entry can be opened, matching what
        // mouseClicked will do.
        if (hovered && row.first().subPage() != null) {
            graphics.fill(x, y + 1, x + width, y + HEADER_HEIGHT, 0x18FFFFFF);
        }
        PvKit.icon(graphics, row.place().icon(), x + 1, y + 2, 11);

        String count = row.count() + (row.count() == 1 ? " match" : " matches");
        Font font = PvKit.font();
        // The name leaves 18 pixels for the icon and 6 more next to the count text.
        PvKit.text(graphics, PvKit.fit(row.place().name(), width - 18 - font.width(count) - 6),
                x + 15, y + 4, 0xFFFFC857);
        PvKit.textRight(graphics, count, x + width - 2, y + 4, 0xFF5BE38A);
    }

    private static void renderItem(GuiGraphicsExtractor graphics, Entry entry, int x, int y, int width,
                                   boolean hovered) {
        Font font = PvKit.font();
        if (hovered) {
            graphics.fill(x, y, x + width, y + ROW_HEIGHT, 0x24FFFFFF);
        }
        PvKit.icon(graphics, entry.stack(), x + 6, y + 1, 10);

        boolean clickable = entry.subPage() != null;
        String detail = entry.detail();
        // The detail gets at most a third of the row, so the name keeps most of the width.
        String fitted = PvKit.fit(detail, Math.min(font.width(detail), width / 3) + 1);
        PvKit.textRight(graphics, fitted, x + width - 2, y + 2,
                hovered && clickable ? SkyMeUi.ACCENT : 0xFFA3ACB9);
        int end = x + width - 2 - font.width(fitted) - 6;

        if (entry.count() > 1) {
            // Counts of 10,000 or more use the compact form, and smaller ones are written out in
            // full.
            String count = "×" + (entry.count() >= 10_000 ? PvKit.compact(entry.count()) : PvKit.full(entry.count()));
            PvKit.textRight(graphics, count, end, y + 2, 0xFFE6EAF0);
            end -= font.width(count) + 6;
        }

        Component name = entry.stack().getHoverName();
        int nameWidth = Math.max(10, end - (x + 19));
        if (font.width(name) <= nameWidth) {
            graphics.text(font, name, x + 19, y + 2, 0xFFE6EAF0, true);
            return;
        }
        // When the name is too wide, it is cut to leave room for the ellipsis, and the ellipsis is
        // drawn muted right after the cut text.
        FormattedText clipped = font.substrByWidth(name, nameWidth - font.width("…"));
        graphics.text(font, Language.getInstance().getVisualOrder(clipped), x + 19, y + 2, 0xFFE6EAF0, true);
        graphics.text(font, "…", x + 19 + font.width(clipped), y + 2, 0xFFA3ACB9, true);
    }

    private static void tooltip(GuiGraphicsExtractor graphics, Row row, int mouseX, int mouseY) {
        if (row.entry() != null) {
            PvKit.itemTooltip(graphics, row.entry().stack(), mouseX, mouseY);
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(row.place().name()).withStyle(ChatFormatting.WHITE));
        lines.add(Component.literal(row.count() + (row.count() == 1 ? " matching item" : " matching items"))
                .withStyle(ChatFormatting.GREEN));
        lines.add(Component.literal(row.first().subPage() != null
                        ? "Click to show it in Inventories"
                        : "Not shown on the Inventories tab")
                .withStyle(ChatFormatting.DARK_GRAY));
        PvKit.tooltip(graphics, lines, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 inside the list area counts, and the scrollbar strip is left out when it
        // is shown.
        if (button != 0 || rows.isEmpty()
                || !PvKit.hovered((int) mouseX, (int) mouseY, listX, listY, listWidth - (maxScroll > 0 ? 5 : 0),
                listHeight)) {
            return false;
        }
        int cursorY = listY - scroll;
        // Walks the rows with the same heights as render to find the one under the pointer. A
        // header uses its first entry, so it opens the same place as its first match.
        for (Row row : rows) {
            int rowHeight = row.entry() == null ? HEADER_HEIGHT : ROW_HEIGHT;
            if (mouseY < cursorY || mouseY >= cursorY + rowHeight) {
                cursorY += rowHeight;
                continue;
            }
            Entry entry = row.entry() != null ? row.entry() : row.first();
            if (entry.subPage() != null && host != null) {
                host.openInventory(entry.subPage(), entry.page(), query);
                return true;
            }
            // A row that can't be opened, or a missing host, leaves the click unhandled.
            return false;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (maxScroll <= 0) {
            return false;
        }
        // A positive amount scrolls up by 36 pixels per unit, rounded. For example, amount 1 at
        // scroll 50 gives 14.
        scroll = Math.clamp(scroll - Math.round(amount * STEP), 0, maxScroll);
        return true;
    }

    @Override
    public boolean keyPressed(int key, boolean shift, boolean ctrl) {
        if (maxScroll <= 0) {
            return false;
        }
        // Codes 264 and 265 move one row down or up, 266 and 267 move one page up or down, and 268
        // and 269 jump to the top or the bottom.
        int next = switch (key) {
            case 264 -> scroll + ROW_HEIGHT;
            case 265 -> scroll - ROW_HEIGHT;
            // A page is the list height minus two rows, and at least one row: a listHeight of 100
            // moves 76 pixels.
            case 266 -> scroll - Math.max(ROW_HEIGHT, listHeight - ROW_HEIGHT * 2);
            case 267 -> scroll + Math.max(ROW_HEIGHT, listHeight - ROW_HEIGHT * 2);
            case 268 -> 0;
            case 269 -> maxScroll;
            default -> Integer.MIN_VALUE;
        };
        // Integer.MIN_VALUE marks a key this page doesn't handle, so the key is left to others.
        if (next == Integer.MIN_VALUE) {
            return false;
        }
        scroll = Math.clamp(next, 0, maxScroll);
        return true;
    }

    @Override
    public @Nullable String missingData() {
        // Non-null only when the profile had no inventory object.
        return hasInventory ? null : "No inventory data – the player's Inventory API is off (only pets are searched)";
    }

    /**
     * Mirrors what render draws. Headers become "place · count" and items become "name ×count ·
     * detail", with formatting codes stripped from the name.
     */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        if (rows.isEmpty()) {
            texts.add(query.isEmpty() ? "Type to search every stored item" : "Nothing stored matches “" + query + "”");
            return texts;
        }
        texts.add(matches + (matches == 1 ? " item" : " items") + " in " + places
                + (places == 1 ? " place" : " places"));
        for (Row row : rows) {
            if (row.entry() == null) {
                texts.add(row.place().name() + " · " + row.count());
                continue;
            }
            texts.add(net.minecraft.ChatFormatting.stripFormatting(row.entry().stack().getHoverName().getString())
                    + " ×" + row.entry().count() + " · " + row.entry().detail());
        }
        return texts;
    }

    /**
     * Lists every place with any entry, in source order and without duplicates, whatever the
     * current query is.
     */
    public List<String> placesForTesting() {
        List<String> names = new ArrayList<>();
        for (Source source : sources) {
            for (Entry entry : source.entries) {
                if (!names.contains(entry.place().name())) {
                    names.add(entry.place().name());
                }
            }
        }
        return names;
    }

    /**
     * index counts item rows only. Because of short-circuiting, i++ runs only for non-header rows,
     * so for rows H, A, B, H, C index 2 selects C.
     */
    public boolean openResultForTesting(int index) {
        int i = 0;
        for (Row row : rows) {
            if (row.entry() == null || i++ != index) {
                continue;
            }
            if (row.entry().subPage() != null && host != null) {
                host.openInventory(row.entry().subPage(), row.entry().page(), query);
                return true;
            }
            return false;
        }
        return false;
    }
}
