/*
 * Builds the Storage page's sub-tabs from the player's profile JSON in the constructor, creating
 * every view up front. Each view is paired by index with a rail entry and a label. Input goes to
 * the shared ItemValuePanel first, then the sub-tab rail, then the selected view, and the first
 * one to consume the event stops the chain. The inventoryApi flag is computed once and picks the
 * empty-state messages and the missingData notice. The page summary joins only the Sacks and
 * Loadouts summaries.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Storage tab - the player's bags, sub-tabbed.
 *
 *   - Sacks - {@link SacksView}
 *   - Personal Vault and the bags - {@link BagView}
 *   - Loadouts - {@link LoadoutsView}
 *   - Rift - {@link RiftView}: the rift inventory and ender chest
 *
 * While the {@link ItemValuePanel} is open, the sub-tabs and the view underneath
 * get no mouse position, and the panel gets input first.
 */
public class StorageTab implements PvModernPage {

    /**
     * Head icons built once when the class loads and shared by every StorageTab; the texture
     * strings are passed to createSkull as they stand.
     */
    private static final ItemStack CARNIVAL_MASK_BAG = ProfileViewerUtils.createSkull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDRhZjk0MzM3MWQ3NmU1ZGI1ZGViOTNkZjJlYWYxNGQ5YjBlMDNhMTY0OGJlZTdmOTAxMjZhYmY4OTgzYzFkNiJ9fX0=");
    private static final ItemStack CANDY = ProfileViewerUtils.createSkull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTMxYzBiZDc2YTY1NWQ1ZDhmZWE1YjA2ZGFhZjFmYjhkODA2MGJmMDgyM2ViYmM2ZWI2Zjk5YzhlZTVhMzVhYSJ9fX0=");
    private static final ItemStack RIFT_PRISM = ProfileViewerUtils.createSkull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2NhYTViZjFiZWRlOWEyN2EwZDBiOTg1Zjc3ZThiOTczMGQ1ZGIzZWRhOTUyZGZlM2YxYTMxYjg3ZDVlZmVjOCJ9fX0=");

    /** The keys the Time Pocket is looked up under, in order. */
    private static final String[] TIME_POCKET_KEYS = {"time_pocket", "time_bag", "timed_items", "timepocket", "time_pocket_contents"};

    /**
     * A single panel handed to every view's constructor, so opening an item in any sub-tab uses
     * the same panel instance.
     */
    private final ItemValuePanel panel = new ItemValuePanel();
    private final PvSubTabs subTabs;
    /** One view per {@link PvSubTabs} entry, same index. */
    private final List<StorageView> views = new ArrayList<>();
    /**
     * Kept in step with views, so the test seams can find a sub-tab by its label.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * True only when the inventory object exists and has an inv_contents key; it never changes
     * after construction.
     */
    private final boolean inventoryApi;

    public StorageTab(PvContext ctx) {
        JsonObject profile = ctx.playerProfile();
        // These lookups may yield null; the results are passed on to StorageKit.object, firstOf
        // and BagView without being checked here.
        JsonObject inventory = StorageKit.object(profile, "inventory");
        JsonObject bagContents = StorageKit.object(inventory, "bag_contents");
        JsonObject shared = StorageKit.object(profile, "shared_inventory");
        inventoryApi = inventory != null && inventory.has("inv_contents");
        String noInventory = "No data – the player's Inventory API is off";

        List<PvSubTabs.Entry> entries = new ArrayList<>();
        // The order of the add calls fixes the rail order: Sacks, Personal Vault, the three bags,
        // then the optional Candy Bag, Carnival Masks and Time Pocket, then Loadouts and Rift.
        add(entries, "Sacks", SacksView.SACK, "", () -> new SacksView(profile, panel));
        add(entries, "Personal Vault", new ItemStack(Items.IRON_DOOR), "",
                () -> new BagView("Personal Vault", new ItemStack(Items.IRON_DOOR),
                        StorageKit.object(inventory, "personal_vault_contents"),
                        inventoryApi ? "No Personal Vault – it's locked, or Hypixel didn't send it" : noInventory, panel));
        // With the API on, a null reason lets bag() build its own "not unlocked" message; with it
        // off, every bag shows the same API-off text.
        bag(entries, "Potion Bag", new ItemStack(Items.POTION), bagContents, "potion_bag", inventoryApi ? null : noInventory);
        bag(entries, "Quiver", new ItemStack(Items.ARROW), bagContents, "quiver", inventoryApi ? null : noInventory);
        bag(entries, "Fishing Bag", PvSkulls.FISHING_SACK, bagContents, "fishing_bag", inventoryApi ? null : noInventory);
        // Candy and carnival masks are looked up across several sections; the sub-tab only
        // appears when one of them has the contents.
        JsonObject candy = firstOf("candy_inventory_contents", shared, inventory, bagContents, profile);
        if (candy != null) {
            add(entries, "Candy Bag", CANDY, "", () -> new BagView("Candy Bag", CANDY, candy, null, panel));
        }
        JsonObject mask = firstOf("carnival_mask_inventory_contents", shared, inventory, profile);
        if (mask != null) {
            add(entries, "Carnival Masks", CARNIVAL_MASK_BAG, "", () -> new BagView("Carnival Masks", CARNIVAL_MASK_BAG, mask, null, panel));
        }
        JsonObject timePocket = timePocket(bagContents);
        if (timePocket != null) {
            add(entries, "Time Pocket", new ItemStack(Items.CLOCK), "",
                    () -> new BagView("Time Pocket", new ItemStack(Items.CLOCK), timePocket, null, panel));
        }
        add(entries, "Loadouts", PvIcons.L_CHESTPLATE, "", () -> new LoadoutsView(profile, panel));
        add(entries, "Rift", RIFT_PRISM, "Rift inventory and ender chest", () -> new RiftView(profile, panel));
        this.subTabs = new PvSubTabs("storage", entries);
    }

    private void bag(List<PvSubTabs.Entry> entries, String label, ItemStack icon, @Nullable JsonObject bagContents, String key, @Nullable String unknownReason) {
        JsonObject contents = StorageKit.object(bagContents, key);
        // Example: "Quiver" with the API on and no quiver key gives "No Quiver – not unlocked yet,
        // or Hypixel didn't send it". That text is also the rail subtitle; when contents are found
        // the subtitle is empty.
        String none = unknownReason != null ? unknownReason : "No " + label + " – not unlocked yet, or Hypixel didn't send it";
        add(entries, label, icon, contents == null ? none : "", () -> new BagView(label, icon, contents, none, panel));
    }

    /**
     * Building the view reads the player's item data - if that fails, the sub-tab
     * shows an error view instead of crashing the page.
     */
    private void add(List<PvSubTabs.Entry> entries, String name, ItemStack icon, String subtitle, Supplier<StorageView> build) {
        // Any Exception from the builder is caught. The fallback BagView has no contents and names
        // the exception class, for example "Couldn't read the Loadouts (NullPointerException)".
        StorageView view;
        try {
            view = build.get();
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't build the Storage tab's {} view", name, e);
            view = new BagView(name, icon, null, "Couldn't read the " + name + " (" + e.getClass().getSimpleName() + ")", panel);
        }
        // All three lists grow together, even after a failed build, so index i means the same
        // sub-tab in entries, views and names.
        entries.add(new PvSubTabs.Entry(name, icon, subtitle));
        views.add(view);
        names.add(name);
    }

    /** The first of the sources that holds {@code key} as an object. */
    private static @Nullable JsonObject firstOf(String key, @Nullable JsonObject... sources) {
        // The varargs array always comes from explicit arguments, but its elements can be null,
        // and each one goes straight to StorageKit.object.
        for (JsonObject source : sources) {
            JsonObject found = StorageKit.object(source, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static @Nullable JsonObject timePocket(@Nullable JsonObject bagContents) {
        if (bagContents == null) {
            return null;
        }
        // Known keys are tried first, in array order.
        for (String key : TIME_POCKET_KEYS) {
            JsonObject found = StorageKit.object(bagContents, key);
            if (found != null) {
                return found;
            }
        }
        // As a fallback, the first key containing "time" in any case whose value is a JsonObject
        // wins, in entrySet iteration order; non-object values are skipped.
        for (var entry : bagContents.entrySet()) {
            if (entry.getKey().toLowerCase(Locale.ROOT).contains("time") && entry.getValue() instanceof JsonObject o) {
                return o;
            }
        }
        return null;
    }

    private StorageView view() {
        // The clamp keeps a stray selected index inside the list. views always has at least the
        // seven unconditional sub-tabs, so the upper bound is never negative.
        return views.get(Math.clamp(subTabs.selected(), 0, views.size() - 1));
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float a, int x, int y, int w, int h) {
        boolean dim = panel.isOpen();
        // While the panel is open, the rail and the view get -1 coordinates so nothing under the
        // panel highlights.
        int mx = dim ? -1 : mouseX, my = dim ? -1 : mouseY;

        subTabs.render(g, x, y, h, mx, my);

        // The content rect starts 26 units right of x and is 26 narrower. With x=100 and w=400,
        // that gives contentX=126 and contentW=374; the panel covers this same rect.
        int contentX = x + 22 + 4;
        int contentW = w - 22 - 4;
        view().render(g, mx, my, contentX, y, contentW, h);

        // The panel is drawn last so it sits over the view, and it alone receives the real mouse
        // position.
        if (dim) {
            panel.render(g, mouseX, mouseY, contentX, y, contentW, h);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The panel goes first so a click on it never reaches the rail or the tiles beneath.
        if (panel.mouseClicked(mx, my, button)) {
            return true;
        }
        if (subTabs.mouseClicked(mx, my)) {
            return true;
        }
        return view().mouseClicked(mx, my, button);
    }

    /** The open detail scrolls with the wheel, not the tiles under it. */
    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Scrolling skips the rail and goes straight from the panel to the selected view.
        if (panel.mouseScrolled(mx, my, amount)) {
            return true;
        }
        return view().mouseScrolled(mx, my, amount);
    }

    @Override
    public boolean keyPressed(int key, boolean shift, boolean alt) {
        if (panel.keyPressed(key)) {
            return true;
        }
        if (subTabs.keyPressed(key, shift)) {
            return true;
        }
        return view().keyPressed(key, shift, alt);
    }

    @Override
    public @Nullable String summary() {
        List<String> parts = new ArrayList<>();
        for (StorageView view : views) {
            String s = view.summary();
            // Only SacksView and LoadoutsView summaries count, and empty ones are dropped. Two
            // parts join as "a · b"; with none, the result is null.
            if (s != null && !s.isEmpty() && (view instanceof SacksView || view instanceof LoadoutsView)) {
                parts.add(s);
            }
        }
        return parts.isEmpty() ? null : String.join(" · ", parts);
    }

    @Override
    public @Nullable String missingData() {
        return inventoryApi
                ? null
                : "No inventory data – the player's Inventory API is off (bags, vault, sacks and loadout gear need it)";
    }

    // --- test seams ---

    public List<String> textsForTesting() {
        // The result is every sub-tab label, then the selected view's texts, then the panel's
        // texts if it is open.
        List<String> text = new ArrayList<>(names);
        text.addAll(view().texts());
        if (panel.isOpen()) {
            text.addAll(panel.textsForTesting());
        }
        return text;
    }

    public boolean selectForTesting(String name) {
        // indexOf takes the first matching label. An unknown name returns false and leaves the
        // selection unchanged.
        int index = names.indexOf(name);
        if (index < 0) {
            return false;
        }
        subTabs.select(index);
        return true;
    }

    public List<String> subTabsForTesting() {
        return List.copyOf(names);
    }

    public ItemValuePanel valuePanelForTesting() {
        return panel;
    }

    /** Open the sack tile at {@code index} in the Sacks sub-tab - the headless click. */
    public boolean openSackForTesting(int index) {
        int sacks = names.indexOf("Sacks");
        // This returns false when there is no "Sacks" label or its view is not a SacksView, for
        // example when the error BagView replaced it.
        return sacks >= 0 && views.get(sacks) instanceof SacksView view && view.openForTesting(index);
    }

    public List<String> openSackItemsForTesting() {
        int sacks = names.indexOf("Sacks");
        // Returns an empty list under the same conditions that make openSackForTesting return
        // false.
        return sacks >= 0 && views.get(sacks) instanceof SacksView view ? view.openSackForTesting() : List.of();
    }
}
