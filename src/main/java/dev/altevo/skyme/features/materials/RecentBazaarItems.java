/*
 * Keeps a short, most-recent-first list of the Bazaar products the player opened, and shows it as
 * a HUD panel where a click re-runs /bz with the product's name. On each tick of an open container
 * screen, the code decides whether the menu is part of Bazaar browsing, captures the product stack
 * from the product page, and rebuilds the rows with live Bazaar prices. The list is read lazily
 * from a JSON file in the config directory on first use and written back asynchronously after each
 * change. Icons are cached only in memory, keyed by lower-cased name, and the testing flag turns
 * off all file access.
 */
package dev.altevo.skyme.features.materials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.AsyncFileWriter;
import dev.altevo.skyme.util.CommandLinks;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The recent Bazaar items HUD box: the last <b>{@value #MAX}</b> products the
 * player opened on the Bazaar, captured from the product page, so one click
 * re-runs {@code /bz <name>}.
 */
public final class RecentBazaarItems {
    /**
     * Caps both the in-memory list and the number of entries accepted when the file is loaded.
     */
    private static final int MAX = 5;
    /** The slot where the product page shows the item itself. */
    private static final int PRODUCT_SLOT = 13;
    /** How long after a Bazaar menu a "➜" title still counts as Bazaar browsing. */
    private static final long FOLLOW_MS = 3_000;
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("bazaar-recent.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Gson needs the full generic type to build Entry records rather than raw maps; the same type
     * is reused when serializing.
     */
    private static final Type LIST = new TypeToken<List<Entry>>() {}.getType();

    /** A saved entry: the display name plus the API id for live prices. */
    record Entry(String name, String apiId) {}

    /**
     * The config flag is read through the supplier each time it is needed, and the preview
     * supplies fixed sample rows when no live content exists.
     */
    static final ScreenPanel PANEL = new ScreenPanel("materials_recent_bazaar",
            Component.translatable("skyme.materials.recent.hud"),
            () -> MaterialsFeatures.config().recentBazaar, ScreenPanel.Anchor.LEFT_BOTTOM,
            RecentBazaarItems::preview);

    /**
     * Index 0 is the newest entry; the field is not final because load replaces the whole list.
     */
    private static List<Entry> recent = new ArrayList<>();
    /**
     * Keys are lower-cased so they line up with the case-insensitive dedupe in remember; the cache
     * is not saved, so after a restart icons come from the item index.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    /**
     * Set before the file is read, so a failed or empty read is not retried on every tick.
     */
    private static boolean loaded;
    /**
     * Starts at 0, so a "➜" menu opened before any Bazaar menu never falls inside the follow
     * window.
     */
    private static long lastBazaarAt;

    /**
     * Tests flip this on so the shared <code>bazaar-recent.json</code> is never
     * read or written.
     */
    static boolean testing;

    private RecentBazaarItems() {
    }

    static void init() {
        HudManager.register(PANEL);
    }

    /**
     * True while the open menu is part of Bazaar browsing — a Bazaar title, the
     * product page, an amount or confirm prompt, or a "➜" menu opened within
     * the follow window after one of those.
     */
    static boolean isBazaarMenu(AbstractContainerScreen<?> screen) {
        // Titles are cleaned first so the prefix and equality checks compare plain text.
        String title = Material.clean(screen.getTitle().getString());
        boolean primary = title.startsWith("Bazaar") || isProductPage(screen.getMenu())
                || title.equals("How many do you want?") || title.equals("How much do you want to pay?")
                || title.startsWith("Confirm Buy Order") || title.startsWith("Confirm Instant Buy");
        long now = System.currentTimeMillis();
        if (primary) {
            lastBazaarAt = now;
            return true;
        }
        // The window slides, because each matching "➜" menu refreshes the timestamp: Bazaar at 0
        // s, "➜" at 2.5 s, and "➜" at 5 s all count, but a "➜" opened at 8.6 s does not. Titles
        // starting with "Auction" are excluded even inside the window.
        if (title.contains("\u279c") && !title.startsWith("Auction")
                && now - lastBazaarAt <= FOLLOW_MS) {
            lastBazaarAt = now;
            return true;
        }
        return false;
    }

    /** The product page, recognised by its two order buttons. */
    static boolean isProductPage(AbstractContainerMenu menu) {
        // The last 36 slots are the player's inventory, so only the container part is scanned;
        // Math.max keeps the count at zero for menus with fewer slots.
        int containerSlots = Math.max(0, menu.slots.size() - 36);
        for (int i = 0; i < containerSlots; i++) {
            String name = Material.clean(menu.getSlot(i).getItem().getHoverName().getString());
            if (name.equals("Buy Instantly") || name.equals("Create Buy Order")) return true;
        }
        return false;
    }

    /**
     * Per open Bazaar menu: remember the product on the product page, then
     * rebuild the content from what is already cached.
     */
    static void tick(AbstractContainerScreen<?> screen) {
        // Clearing the panel here keeps stale rows from lingering after the feature is switched
        // off.
        if (!MaterialsFeatures.config().recentBazaar) {
            PANEL.setContent(null);
            return;
        }
        if (!isBazaarMenu(screen)) {
            PANEL.setContent(null);
            return;
        }
        var menu = screen.getMenu();
        // The size check makes sure slot 13 falls in the container part and not in the player
        // inventory.
        if (isProductPage(menu) && menu.slots.size() - 36 > PRODUCT_SLOT) {
            ItemStack product = menu.getSlot(PRODUCT_SLOT).getItem();
            if (!product.isEmpty()) remember(product);
        }
        // Content is rebuilt every tick, so prices and icons stay current while the menu is open.
        PANEL.setContent(content());
    }

    /** Add the product shown on the page — most-recent-first, deduplicated. */
    static void remember(ItemStack stack) {
        // Loading before the change keeps a first remember from saving a list that holds only the
        // new entry over the saved file.
        load();
        String name = RecipeMenu.displayName(stack);
        if (name.isEmpty()) return;
        String apiId = InvItemUtils.getApiId(stack);
        ItemStack icon = stack.copy();
        icon.setCount(1);
        // The icon is cached even when the entry is already first, so the freshest captured stack
        // is the one shown.
        ICONS.put(name.toLowerCase(Locale.ROOT), icon);

        // Returning early without saving avoids a file write on every tick while the same product
        // page stays open.
        if (!recent.isEmpty() && recent.getFirst().name().equalsIgnoreCase(name)) return;
        // Otherwise any case-insensitive duplicate moves to the front and the tail is trimmed:
        // [A,B,C,D,E] plus C gives [C,A,B,D,E], while plus F gives [F,A,B,C,D] and drops E.
        recent.removeIf(e -> e.name().equalsIgnoreCase(name));
        recent.addFirst(new Entry(name, apiId));
        while (recent.size() > MAX) recent.removeLast();
        save();
    }

    /** The HUD rows for the remembered items; null while there are none. */
    static ListPanel.@Nullable Content content() {
        load();
        // Null hides the panel until at least one product has been remembered.
        if (recent.isEmpty()) return null;
        List<ListPanel.Row> rows = new ArrayList<>();
        for (Entry entry : recent) {
            ItemStack icon = icon(entry);
            Component name = icon != null
                    ? RecipePanel.name(new Material(entry.apiId(), entry.name(), entry.name(), 1, icon))
                    : Component.literal(entry.name()).withStyle(ChatFormatting.WHITE);
            MutableComponent price = null;
            // A price is shown only for a positive Bazaar quote; auction-priced and unpriced
            // products get no price.
            var quote = Material.quote(entry.apiId(), 1);
            if (quote.market() == Material.Market.BAZAAR && quote.each() > 0) {
                price = Component.literal(Format.coins(quote.each())).withStyle(ChatFormatting.GOLD);
            }
            // The entry itself is the row data, which onClick receives; the hint wording follows
            // whether command links send directly.
            rows.add(new ListPanel.Row(icon, name, price, null, List.of(
                    Component.literal(entry.name()).withStyle(ChatFormatting.WHITE),
                    Component.translatable(CommandLinks.direct()
                            ? "skyme.materials.recipe.clickSends" : "skyme.materials.recipe.clickTypes",
                            "/bz " + entry.name()).withStyle(ChatFormatting.YELLOW)), entry));
        }
        return new ListPanel.Content(Component.translatable("skyme.materials.recent.title"),
                null, rows, List.of(), List.of(), null, null);
    }

    /** The product's icon: this session's capture, else the current item index. */
    private static @Nullable ItemStack icon(Entry entry) {
        ItemStack captured = ICONS.get(entry.name().toLowerCase(Locale.ROOT));
        if (captured != null) return captured;
        // An entry with an empty API id skips the index; a found icon is cached so the index is
        // asked once, while a null result is retried on later calls.
        ItemStack icon = entry.apiId().isEmpty() ? null : SkyblockItemIndex.icon(entry.apiId());
        if (icon != null) ICONS.put(entry.name().toLowerCase(Locale.ROOT), icon);
        return icon;
    }

    static void onClick(Entry entry) {
        // The display name is used, not the API id, so the command matches what /bz search expects
        // from a typed name.
        CommandLinks.run("bz " + entry.name());
    }

    private static ListPanel.Content preview() {
        List<ListPanel.Row> rows = List.of(
                new ListPanel.Row(new ItemStack(Items.REDSTONE),
                        Component.literal("Enchanted Redstone").withStyle(ChatFormatting.GREEN),
                        Component.literal("914").withStyle(ChatFormatting.GOLD), null, List.of(), "a"),
                new ListPanel.Row(new ItemStack(Items.DIAMOND),
                        Component.literal("Enchanted Diamond").withStyle(ChatFormatting.GREEN),
                        Component.literal("1.31k").withStyle(ChatFormatting.GOLD), null, List.of(), "b"));
        return new ListPanel.Content(Component.translatable("skyme.materials.recent.title"),
                null, rows, List.of(), List.of(), null, null);
    }

    // --- persistence ------------------------------------------------------

    private static void load() {
        if (loaded) return;
        loaded = true;
        // The loaded flag is already set, so testing or a missing file leaves the list as it is
        // for the rest of the session.
        if (testing || !Files.exists(FILE)) return;
        try {
            List<Entry> loadedList = GSON.fromJson(
                    Files.readString(FILE, StandardCharsets.UTF_8), LIST);
            // Gson returns null for empty input, which keeps the current list.
            if (loadedList == null) return;
            List<Entry> clean = new ArrayList<>();
            for (Entry entry : loadedList) {
                // Null or blank-named entries are skipped, a null API id becomes empty, and only
                // the first MAX valid entries are kept.
                if (entry == null || entry.name() == null || entry.name().isBlank()) continue;
                if (clean.size() >= MAX) break;
                clean.add(new Entry(entry.name(), entry.apiId() == null ? "" : entry.apiId()));
            }
            recent = clean;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the recent Bazaar items", e);
        }
    }

    private static void save() {
        if (testing) return;
        // The list is serialized on the calling thread, and only the write itself is handed to the
        // async writer.
        AsyncFileWriter.write(FILE, GSON.toJson(recent, LIST),
                "[SkyMe] Could not save the recent Bazaar items");
    }

    /* Test seams. */

    public static void resetForTesting() {
        // Setting loaded as well as testing means load never reads the file and save never writes
        // it.
        testing = true;
        loaded = true;
        recent = new ArrayList<>();
        ICONS.clear();
        lastBazaarAt = 0;
    }

    public static List<String> namesForTesting() {
        // Returns the names newest first, as a new list.
        List<String> names = new ArrayList<>();
        for (Entry entry : recent) names.add(entry.name());
        return names;
    }
}
