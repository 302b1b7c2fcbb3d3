package dev.altevo.skyme.features.fliptracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.util.AsyncFileWriter;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.jspecify.annotations.Nullable;

/**
 * Tracks the items kept in chosen chests and what they cost.
 *
 * <p>Each chosen chest is read when it is opened; the change in totals across all
 * chests becomes items added to or taken out of the holdings. Costs come from the
 * flip tracker's bought lots or are set by hand, and holdings are valued at their
 * current market value.
 *
 * <p>The book lives in {@code investments.json} and is kept for each player and
 * SkyBlock profile apart.
 */
public final class Investments {
    /**
     * HTML escaping is off, so names keep characters like < and = as written in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** How long a chest add or remove command waits for a chest to be clicked. */
    static final long ARM_MS = 120_000L;
    /**
     * The longest gap allowed between right-clicking a chest and its menu appearing.
     */
    static final long CLICK_MS = 3_000L;
    /** How long a chest has to stay open before its contents are trusted. */
    static final long MIN_OPEN_MS = 400L;
    /**
     * Half an hour of time spent playing SkyBlock between points of the
     * performance graph.
     */
    static final long POINT_MS = 30 * 60_000L;
    /** How many points the graph keeps. */
    static final int MAX_POINTS = 2000;
    /** How many sales are kept. */
    static final int MAX_SALES = 500;

    /**
     * Not final, so useFileForTesting can point it elsewhere.
     */
    private static Path file = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("investments.json");

    private static Root root = new Root();
    private static boolean dirty;

    /** Which command is waiting for a chest to be clicked. */
    enum Arm { NONE, ADD, REMOVE }

    /**
     * Cleared when used, or by tick once armedUntil has passed.
     */
    private static Arm armed = Arm.NONE;
    private static long armedUntil;
    /** The chest last right-clicked, by its key. */
    private static @Nullable String clickedChest;
    private static long clickedAt;

    private static int ticks;
    /** When the last tick ran, so that the time spent playing is what really passed. */
    private static long lastTickAt;

    private Investments() {}

    static void init() {
        load();

        // Remember which chest was looked at before its menu opens, so that the
        // menu can be matched to a chosen chest.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level.isClientSide() && FlipTracker.config().investments) {
                FlipTracker.safe("investment chest", () -> {
                    BlockState state = level.getBlockState(hit.getBlockPos());
                    if (state.getBlock() instanceof ChestBlock) {
                        clickedChest = chestKey(hit.getBlockPos(), state);
                        clickedAt = FlipTracker.now();
                    }
                });
            }
            // PASS lets the click go on normally, so the chest still opens.
            return InteractionResult.PASS;
        });

        // A container screen opening; it only counts when a chest was just clicked.
        ScreenEvents.AFTER_INIT.register((mc, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof ContainerScreen container) {
                FlipTracker.safe("investment chest", () -> onChestOpened(container));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(mc -> FlipTracker.safe("investments", Investments::tick));

        // Unsaved changes are written when leaving a server or closing the game.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            if (dirty) save();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            if (dirty) save();
        });
    }

    /**
     * One key for a chest, whichever half of a large one was looked at, so both
     * halves of a double chest are the same chest.
     */
    static String chestKey(BlockPos pos, BlockState state) {
        BlockPos key = pos;
        if (state.hasProperty(ChestBlock.TYPE)) {
            ChestType type = state.getValue(ChestBlock.TYPE);
            if (type != ChestType.SINGLE) {
                // The half with the smaller x, then the smaller z, names the chest.
                BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
                // Each half compares itself with its partner, so both halves pick the same block.
                // For halves at 10,64,5 and 11,64,5, both give the key "10,64,5".
                if (other.getX() < pos.getX() || other.getX() == pos.getX() && other.getZ() < pos.getZ()) {
                    key = other;
                }
            }
        }
        return key.getX() + "," + key.getY() + "," + key.getZ();
    }

    private static void onChestOpened(ContainerScreen screen) {
        if (!FlipTracker.config().investments) return;
        long now = FlipTracker.now();
        String chest = clickedChest;
        // The right-click must come at most CLICK_MS before the screen. It is used up once a chest
        // menu matches, so a later screen does not reuse it.
        if (chest == null || now - clickedAt > CLICK_MS) return;
        if (!(screen.getMenu() instanceof ChestMenu)) return;
        clickedChest = null;

        Book b = book();
        // Only the next chest opened within ARM_MS acts on the command, and the command is used up
        // either way. Adding falls through, so the new chest is read when this same screen closes.
        // Removing returns without reading.
        if (armed != Arm.NONE && now <= armedUntil) {
            Arm command = armed;
            armed = Arm.NONE;
            if (command == Arm.ADD) {
                addChest(b, chest, now);
                FlipTracker.message(Component.translatable("skyme.investments.chestAdded").withStyle(ChatFormatting.GREEN));
            } else {
                if (removeChest(b, chest, now)) {
                    FlipTracker.message(Component.translatable("skyme.investments.chestRemoved").withStyle(ChatFormatting.YELLOW));
                } else {
                    FlipTracker.message(Component.translatable("skyme.investments.notAChest").withStyle(ChatFormatting.RED));
                }
                return;
            }
        }

        if (!b.chests.containsKey(chest)) return;

        // The contents are read every tick while the screen is open, and the last
        // reading is kept when it closes, provided it stayed open long enough for
        // the server's items to have arrived.
        long opened = now;
        AtomicReference<Map<String, Item>> latest = new AtomicReference<>();
        // latest stays null when the screen closes before its first tick, and that is reported as
        // too fast below.
        ScreenEvents.afterTick(screen).register(s -> latest.set(read(screen)));
        ScreenEvents.remove(screen).register(s -> FlipTracker.safe("investment chest", () -> {
            Map<String, Item> contents = latest.get();
            // A chest closed before MIN_OPEN_MS has its reading dropped, leaving the stored
            // contents and holdings as they were.
            if (FlipTracker.now() - opened >= MIN_OPEN_MS && contents != null) {
                snapshot(book(), chest, contents, FlipTracker.now());
            } else {
                FlipTracker.message(Component.translatable("skyme.investments.tooFast").withStyle(ChatFormatting.YELLOW));
            }
        }));
    }

    /** Reads off an open chest what is in it. */
    static Map<String, Item> read(ContainerScreen screen) {
        Map<String, Item> contents = new LinkedHashMap<>();
        if (!(screen.getMenu() instanceof ChestMenu menu)) return contents;
        // Only the chest's own rows; the player's inventory below is not ours to watch.
        for (int i = 0; i < menu.getRowCount() * 9; i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (stack.isEmpty()) continue;
            add(contents, ChatFormatting.stripFormatting(stack.getHoverName().getString()), InvItemUtils.getApiId(stack), stack.getCount());
        }
        return contents;
    }

    /** Adds a found thing to a reading, one stack of it at a time. */
    public static void add(Map<String, Item> into, String name, @Nullable String apiId, int amount) {
        // A missing id is stored as the empty string, which Holding.itemId also uses when none was
        // read.
        String itemId = apiId == null ? "" : apiId;
        // The lowercased item id is the key when known, otherwise the key of the name. Stacks
        // sharing a key merge into one entry, and the last stack's name wins.
        Item item = into.computeIfAbsent(itemId.isEmpty() ? FlipLedger.key(name) : itemId.toLowerCase(Locale.ROOT), k -> new Item());
        item.name = FlipLedger.cleanName(name);
        item.itemId = itemId;
        item.amount += amount;
    }

    // ---------------------------------------------------------------------
    // The chests themselves
    // ---------------------------------------------------------------------

    static void addChest(Book b, String chest, long now) {
        if (b.chests.containsKey(chest)) return;
        Chest c = new Chest();
        c.setAt = now;
        b.chests.put(chest, c);
        markDirty();
    }

    /** Stops counting a chest; returns false when it was not a chosen chest. */
    static boolean removeChest(Book b, String chest, long now) {
        if (!b.chests.containsKey(chest)) return false;
        // Reading it as empty first moves its contents out of the holdings, with
        // their costs kept aside.
        snapshot(b, chest, Map.of(), now);
        b.chests.remove(chest);
        markDirty();
        return true;
    }

    /**
     * Records a chest's new contents.
     *
     * <p>The change in totals across all chests becomes items added to or taken
     * out of the holdings; ignored keys are skipped.
     */
    public static void snapshot(Book b, String chest, Map<String, Item> now, long nowMs) {
        Chest c = b.chests.get(chest);
        if (c == null) return;
        // Totals are summed over every chosen chest. A thing moved between two chosen chests is
        // first counted as out when the emptied chest is read, then as returned, with its cost,
        // when the other chest is read.
        Map<String, Integer> before = amounts(b);

        // Item details for every key, from the stored chests and the new reading.
        Map<String, Item> elsewhere = new LinkedHashMap<>();
        // This is collected before this chest's items are replaced. The new reading is put last,
        // so its names and ids win over older ones.
        for (Chest other : b.chests.values()) elsewhere.putAll(other.items);
        elsewhere.putAll(now);

        c.items = new LinkedHashMap<>(now);
        c.readAt = nowMs;

        Map<String, Integer> after = amounts(b);
        Set<String> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(after.keySet());

        for (String key : keys) {
            // Ignored keys are skipped so a thing dropped by stopCounting is not taken back in on
            // the next reading.
            if (b.ignored.contains(key)) continue;
            int gained = after.getOrDefault(key, 0) - before.getOrDefault(key, 0);
            Item seen = elsewhere.get(key);
            if (gained > 0 && seen != null) {
                added(b, key, seen, gained, nowMs);
            } else if (gained < 0) {
                removed(b, key, -gained, nowMs);
            }
        }
        markDirty();
    }

    private static Map<String, Integer> amounts(Book b) {
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (Chest chest : b.chests.values()) {
            for (Map.Entry<String, Item> e : chest.items.entrySet()) totals.merge(e.getKey(), e.getValue().amount, Integer::sum);
        }
        return totals;
    }

    // ---------------------------------------------------------------------
    // The pool of money
    // ---------------------------------------------------------------------

    /** What came into the chests is held now. */
    private static void added(Book b, String key, Item item, int amount, long now) {
        Holding h = b.holdings.computeIfAbsent(key, k -> new Holding());
        h.key = key;
        h.name = item.name;
        if (!item.itemId.isEmpty()) h.itemId = item.itemId;
        // since is set once, on first arrival. A holding that drops to zero but stays in the map
        // keeps it.
        if (h.since == 0) h.since = now;

        // Something that left the chests and has now come back was not bought
        // again, so what it cost when it went comes back with it.
        int returned = Math.min(h.out, amount);
        if (returned > 0) {
            int units = returned;
            // Set-aside lots are taken back oldest first. Returned units beyond what those lots
            // cover come back with no known cost.
            for (Iterator<CostLot> it = h.outLots.iterator(); it.hasNext() && units > 0; ) {
                CostLot lot = it.next();
                int taken = Math.min(lot.units, units);
                h.lots.add(lot(taken, lot.each, lot.at));
                lot.units -= taken;
                units -= taken;
                if (lot.units <= 0) it.remove();
            }
            h.out -= returned;
        }

        // The rest takes its cost from the lots bought in the flip tracker.
        int fresh = amount - returned;
        FlipData.Profile flips = FlipTracker.profile();
        if (fresh > 0 && flips != null) {
            // The flip tracker is searched by the key of the name, not by the holding key. Units
            // that no found lot covers stay without a known cost, which unknown() reports.
            List<FlipData.Lot> found = FlipLedger.takeLots(flips, FlipLedger.key(item.name), fresh, now);
            for (FlipData.Lot lot : found) h.lots.add(lot(lot.units, lot.unitCost, lot.at));
            FlipTracker.markDirty();
        }
        h.amount += amount;
    }

    /** What left the chests is counted as out, with its cost lots kept aside. */
    private static void removed(Book b, String key, int amount, long nowMs) {
        Holding h = b.holdings.get(key);
        if (h == null) return;
        // This is capped at what is held, so amount never goes negative: with 3 held and 5 gone, 3
        // move out.
        int missing = Math.min(amount, h.amount);
        int units = missing;
        // Cost lots move aside oldest first. Units without a lot are still counted in out, just
        // with no cost set aside.
        for (Iterator<CostLot> it = h.lots.iterator(); it.hasNext() && units > 0; ) {
            CostLot lot = it.next();
            int moved = Math.min(lot.units, units);
            h.outLots.add(lot(moved, lot.each, lot.at));
            lot.units -= moved;
            units -= moved;
            if (lot.units <= 0) it.remove();
        }
        h.amount -= missing;
        h.out += missing;
        h.outSince = nowMs;
    }

    private static CostLot lot(int units, double each, long at) {
        CostLot lot = new CostLot();
        lot.units = units;
        lot.each = each;
        lot.at = at;
        return lot;
    }

    /**
     * A thing has been sold: {@code amount} of it for {@code total} coins.
     * Returns how many of those units were out of the chests.
     */
    public static int sold(String name, int amount, double total, long at) {
        // Refusing an amount of zero or less also keeps the share for earned below from dividing
        // by zero.
        if (!FlipTracker.config().investments || amount <= 0) return 0;
        Book b = bookOrNull();
        if (b == null) return 0;
        Holding h = find(b, name);
        if (h == null || h.out <= 0) return 0;

        // Only units counted as out of the chests belong to this book. With 3 out and 5 sold for
        // 1000 coins, 3 are recorded and earned is 600.
        int units = Math.min(h.out, amount);

        // What those units cost in coin is what they cost. What was not known of
        // is counted as unknown, never guessed.
        double cost = 0.0;
        int known = 0;
        int left = units;
        for (Iterator<CostLot> it = h.outLots.iterator(); it.hasNext() && left > 0; ) {
            CostLot lot = it.next();
            int taken = Math.min(lot.units, left);
            cost += taken * lot.each;
            known += taken;
            lot.units -= taken;
            left -= taken;
            if (lot.units <= 0) it.remove();
        }
        h.out -= units;

        Sale sale = new Sale();
        sale.key = h.key;
        sale.name = h.name;
        sale.itemId = h.itemId;
        sale.units = units;
        // Only the share of the total for the units that were out.
        sale.earned = total * units / amount;
        sale.cost = cost;
        // Units that found no set-aside lot are the ones counted as unknown.
        sale.unknown = units - known;
        sale.at = at;
        b.sales.add(sale);
        while (b.sales.size() > MAX_SALES) b.sales.removeFirst();

        // A holding with nothing left in the chests or out of them is dropped.
        if (h.amount <= 0 && h.out <= 0) b.holdings.remove(h.key);
        markDirty();
        return units;
    }

    /** The holding by its key, or by the key of its name. */
    static @Nullable Holding find(Book b, String name) {
        // The text is first tried as a holding key, then against the key of each holding's name.
        // The first match in insertion order wins.
        Holding direct = b.holdings.get(name);
        if (direct != null) return direct;
        for (Holding h : b.holdings.values()) {
            if (FlipLedger.key(h.name).equals(name)) return h;
        }
        return null;
    }

    /**
     * Sets the cost of a thing by hand: units with no known cost get a lot at this
     * price, or, when all are known, every lot is repriced.
     */
    static @Nullable Holding setPrice(Book b, String name, double each) {
        Holding h = find(b, FlipLedger.key(name));
        if (h == null) {
            // Otherwise the last holding whose name contains the text.
            for (Holding candidate : b.holdings.values()) {
                // There is no break, so when several names contain the text, the last in insertion
                // order is used. Matching ignores case.
                if (candidate.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) h = candidate;
            }
        }
        if (h == null) return null;

        // With 10 held and 6 of known cost, a lot of 4 at this price is added. With all 10 known,
        // every lot's price is replaced instead.
        int unknown = h.unknown();
        if (unknown > 0) {
            h.lots.add(lot(unknown, each, FlipTracker.now()));
        } else {
            for (CostLot lot : h.lots) lot.each = each;
        }
        markDirty();
        return h;
    }

    /**
     * Stops counting a thing: its holding is dropped and its key is ignored in
     * later readings.
     */
    static @Nullable Holding stopCounting(Book b, String name) {
        Holding h = find(b, FlipLedger.key(name));
        if (h == null) return null;
        b.holdings.remove(h.key);
        // The key stays ignored, so later readings never rebuild this holding. Its units out and
        // their lots are dropped with it.
        b.ignored.add(h.key);
        markDirty();
        return h;
    }

    /** What is held and sold, summed up. */
    public record Totals(double invested, double worth, double returned, int needPrice, int unpriced,
            double realised, double revenue) {}

    /**
     * Sums the holdings' known cost and market worth, and the sales' revenue and
     * realised profit.
     */
    public static Totals totals(Book b) {
        double invested = 0.0;
        double worth = 0.0;
        double returned = 0.0;
        int needPrice = 0;
        int unpriced = 0;

        for (Holding h : b.holdings.values()) {
            // Holdings with nothing in the chests, only units out, add nothing here.
            if (h.amount <= 0) continue;
            // A negative value means no market value is known. Those units count as unpriced,
            // though their known cost still counts as invested.
            double earn = MarketValue.netEach(h.itemId);
            invested += h.knownCost();
            needPrice += h.unknown();
            if (earn >= 0) {
                // With 10 held, 6 known at 100 each and a value of 150, worth is 1500 and the
                // known units return 900 - 600 = 300, while 4 count towards needPrice.
                worth += earn * h.amount;
                // Profit on the units whose cost is known.
                returned += earn * h.knownUnits() - h.knownCost();
            } else {
                unpriced += h.amount;
            }
        }

        double realised = 0.0;
        double revenue = 0.0;
        for (Sale sale : b.sales) {
            revenue += sale.earned;
            int known = sale.units - sale.unknown;
            // Revenue takes every sale, but profit takes only the share for units of known cost.
            // For example, 4 units with 1 unknown, 800 earned and 450 cost give 600 - 450 = 150.
            if (known > 0) realised += sale.earned * known / sale.units - sale.cost;
        }
        return new Totals(invested, worth, returned, needPrice, unpriced, realised, revenue);
    }

    /** Expires commands, saves now and then, and counts played time towards graph points. */
    private static void tick() {
        long now = FlipTracker.now();
        // The time passed since the last tick, rather than a count of ticks, bound
        // to a second so a pause does not count as played time.
        long passed = lastTickAt == 0 ? 0 : Math.clamp(now - lastTickAt, 0, 1000);
        // This is updated before the SkyBlock check, so time off SkyBlock is never carried into a
        // later tick.
        lastTickAt = now;
        if (armed != Arm.NONE && now > armedUntil) armed = Arm.NONE;

        // ticks only advances while there are changes. At the usual 20 ticks a second, this saves
        // about every 10 seconds.
        if (dirty && ++ticks % 200 == 0) save();

        // Played time only counts on SkyBlock with something held.
        if (!FlipTracker.config().investments || !SkyblockState.isOnSkyblock()) return;
        Book b = bookOrNull();
        if (b == null || b.holdings.isEmpty()) return;

        b.playMs += passed;
        // playMs keeps growing while addPoint records nothing, so the point is taken on the first
        // later tick that has worth or cost.
        if (b.playMs >= POINT_MS) addPoint(b, now);
    }

    /**
     * Records a point of the graph and resets the played-time counter. Nothing is
     * recorded while there is neither worth nor cost.
     */
    public static boolean addPoint(Book b, long now) {
        Totals totals = totals(b);
        // Refusing here leaves playMs untouched.
        if (totals.worth() <= 0 && totals.invested() <= 0) return false;

        b.playMs = 0;
        Point point = new Point();
        point.at = now;
        point.invested = totals.invested();
        point.worth = totals.worth();
        b.history.add(point);
        while (b.history.size() > MAX_POINTS) b.history.removeFirst();
        markDirty();
        return true;
    }

    // ---------------------------------------------------------------------
    // Querying and saving
    // ---------------------------------------------------------------------

    /** Whether there is anything held worth showing. */
    static boolean hasHoldings() {
        Book b = bookOrNull();
        return FlipTracker.config().investments && b != null && !b.holdings.isEmpty();
    }

    /**
     * This creates the player's and profile's book when missing. bookOrNull is for callers that
     * must not create one, like the tick and sales.
     */
    public static Book book() {
        return root.players
                .computeIfAbsent(FlipTracker.playerKeyForStorage(), k -> new LinkedHashMap<>())
                .computeIfAbsent(FlipTracker.profileName(), k -> new Book());
    }

    public static @Nullable Book bookOrNull() {
        Map<String, Book> profiles = root.players.get(FlipTracker.playerKeyForStorage());
        return profiles == null ? null : profiles.get(FlipTracker.profileName());
    }

    static void markDirty() {
        dirty = true;
    }

    private static void load() {
        // Reset first, so a missing or unreadable file leaves an empty book rather than the one in
        // memory.
        root = new Root();
        if (!Files.isRegularFile(file)) return;
        // Pending writes are finished first, so a stale version is not read.
        AsyncFileWriter.flush();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(in, Root.class);
            if (loaded != null && loaded.players != null) root = loaded;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the investments", e);
        }
        // Entries saved as null are dropped and fillNulls refills missing lists and maps, so later
        // code needs no null checks.
        root.players.values().removeIf(v -> v == null);
        for (Map<String, Book> profiles : root.players.values()) {
            profiles.values().removeIf(v -> v == null);
            for (Book b : profiles.values()) b.fillNulls();
        }
    }

    public static void save() {
        // Cleared before writing, so a change made while the write is queued marks the book for
        // saving again.
        dirty = false;
        try {
            AsyncFileWriter.write(file, GSON.toJson(root), "[SkyMe] Failed to save the investments");
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the investments", e);
        }
    }

    /** Points {@link Investments} at a file for a test, and forgets any open command. */
    public static void useFileForTesting(@Nullable Path f) {
        // Unsaved changes go to the old file before the path changes.
        if (dirty) save();
        file = f != null ? f : FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("investments.json");
        load();
        dirty = false;
        armed = Arm.NONE;
        clickedChest = null;
    }

    /** Saves, then drops whatever was in memory and loads what was saved. */
    public static void reloadForTesting() {
        save();
        // Flushing makes sure the following load reads what save just queued.
        AsyncFileWriter.flush();
        load();
    }

    /** Lists a chest without opening it, for a test. */
    public static void addChestForTesting(String chest) {
        addChest(book(), chest, FlipTracker.now());
    }

    // ---------------------------------------------------------------------
    // The command to add and remove a chest
    // ---------------------------------------------------------------------

    /** Waits for the next clicked chest to be added or removed. */
    static void arm(Arm command) {
        armed = command;
        armedUntil = FlipTracker.now() + ARM_MS;
        FlipTracker.message(Component.translatable(
                command == Arm.ADD ? "skyme.investments.armAdd" : "skyme.investments.armRemove")
                .withStyle(ChatFormatting.YELLOW));
    }

    static LiteralArgumentBuilder<FabricClientCommandSource> command() {
        return ClientCommands.literal("investments")
                .executes(Scheduler.openScreenCommand(() -> new InvestmentsScreen(null)))
                .then(ClientCommands.literal("chest")
                        .then(ClientCommands.literal("add").executes(c -> { arm(Arm.ADD); return 1; }))
                        .then(ClientCommands.literal("remove").executes(c -> { arm(Arm.REMOVE); return 1; })))
                .then(ClientCommands.literal("price")
                        .then(ClientCommands.argument("item and price", StringArgumentType.greedyString())
                                .executes(c -> {
                                    priceCommand(StringArgumentType.getString(c, "item and price"));
                                    return 1;
                                })))
                .then(ClientCommands.literal("remove")
                        .then(ClientCommands.argument("item", StringArgumentType.greedyString())
                                .executes(c -> {
                                    Holding h = stopCounting(book(), StringArgumentType.getString(c, "item"));
                                    FlipTracker.message(h == null
                                            ? Component.translatable("skyme.investments.unknownItem").withStyle(ChatFormatting.RED)
                                            : Component.translatable("skyme.investments.removed", h.name).withStyle(ChatFormatting.YELLOW));
                                    return 1;
                                })));
    }

    /** Parses and applies {@code /investments price}, returning whether it did anything. */
    public static boolean priceCommand(String input) {
        String arg = input.trim();
        // The price is the last word.
        int split = arg.lastIndexOf(' ');
        double price;
        try {
            price = split > 0 ? FlipChat.number(arg.substring(split + 1)) : -1;
        } catch (RuntimeException ignored) {
            price = -1;
        }
        // A missing, unreadable, negative or absurdly large price is refused.
        if (split <= 0 || !(price >= 0) || price > 1e12) {
            FlipTracker.message(Component.translatable("skyme.investments.priceUsage").withStyle(ChatFormatting.RED));
            return false;
        }
        Holding h = setPrice(book(), arg.substring(0, split), price);
        if (h == null) {
            FlipTracker.message(Component.translatable("skyme.investments.unknownItem").withStyle(ChatFormatting.RED));
            return false;
        }
        FlipTracker.message(Component.translatable("skyme.investments.priceSet", h.name, Fmt.exact(price)).withStyle(ChatFormatting.GREEN));
        return true;
    }

    // ---------------------------------------------------------------------
    // The saved book
    // ---------------------------------------------------------------------

    public static final class Root {
        /** player -> profile -> book. */
        public Map<String, Map<String, Book>> players = new LinkedHashMap<>();
    }

    public static final class Book {
        /** The chests by where they stand. */
        public Map<String, Chest> chests = new LinkedHashMap<>();
        /** What is held, by key. */
        public Map<String, Holding> holdings = new LinkedHashMap<>();
        /** What has been sold. */
        public List<Sale> sales = new ArrayList<>();
        /** The performance graph. */
        public List<Point> history = new ArrayList<>();
        /** Keys no longer counted. */
        public Set<String> ignored = new LinkedHashSet<>();
        /** Played time towards the next point. */
        public long playMs;

        /**
         * Restores any field saved as null, and names a holding without a name by its key.
         */
        void fillNulls() {
            if (chests == null) chests = new LinkedHashMap<>();
            if (holdings == null) holdings = new LinkedHashMap<>();
            if (sales == null) sales = new ArrayList<>();
            if (history == null) history = new ArrayList<>();
            if (ignored == null) ignored = new LinkedHashSet<>();
            chests.values().removeIf(v -> v == null);
            for (Chest c : chests.values()) if (c.items == null) c.items = new LinkedHashMap<>();
            holdings.values().removeIf(v -> v == null);
            for (Holding h : holdings.values()) {
                if (h.lots == null) h.lots = new ArrayList<>();
                if (h.outLots == null) h.outLots = new ArrayList<>();
                if (h.itemId == null) h.itemId = "";
                if (h.name == null) h.name = h.key;
            }
            sales.removeIf(v -> v == null);
            history.removeIf(v -> v == null);
        }
    }

    public static final class Chest {
        /**
         * When the chest was chosen.
         */
        public long setAt;
        /** When these contents were last read off it; 0 if never read. */
        public long readAt;
        public Map<String, Item> items = new LinkedHashMap<>();
    }

    public static final class Item {
        public String name = "";
        public String itemId = "";
        public int amount;
    }

    /** Units of a thing at what each of them cost, and when. */
    public static final class CostLot {
        public int units;
        public double each;
        public long at;
    }

    public static final class Holding {
        /** The key the holding is stored under. */
        public String key = "";
        public String name = "";
        /** The SkyBlock item id, when one was read. */
        public String itemId = "";
        /** How much of it, across every chosen chest. */
        public int amount;
        /** What the units held are known to have cost, by lot. */
        public List<CostLot> lots = new ArrayList<>();
        /** How much of it is out of the chests, not yet seen sold. */
        public int out;
        /** What those units cost, kept aside until they are seen sold. */
        public List<CostLot> outLots = new ArrayList<>();
        /** When first seen, or 0. */
        public long since;
        /** When last seen leaving. */
        public long outSince;

        /** How much of what is held has a known cost. */
        public int knownUnits() {
            int units = 0;
            for (CostLot lot : lots) units += lot.units;
            return Math.min(units, amount);
        }

        /**
         * Lots are counted in order only up to the amount held, so lots beyond that add no cost.
         */
        public double knownCost() {
            double cost = 0.0;
            int left = amount;
            for (CostLot lot : lots) {
                int u = Math.min(lot.units, left);
                cost += u * lot.each;
                left -= u;
            }
            return cost;
        }

        /** How much of what is held has no known cost yet. */
        public int unknown() {
            return Math.max(0, amount - knownUnits());
        }

        /**
         * The cost of everything set aside for units out of the chests.
         */
        public double outCost() {
            double cost = 0.0;
            for (CostLot lot : outLots) cost += lot.units * lot.each;
            return cost;
        }
    }

    /** A thing sold. */
    public static final class Sale {
        public String key = "";
        public String name = "";
        public String itemId = "";
        public int units;
        /** The share of the sale price for these units. */
        public double earned;
        /** What the units with a known cost cost. */
        public double cost;
        /** How many of the units sold had no known cost. */
        public int unknown;
        public long at;
    }

    /** One point on the graph. */
    public static final class Point {
        public long at;
        public double invested;
        public double worth;
    }
}
