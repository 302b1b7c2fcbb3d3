/*
 * Counts what a player earns while fishing on SkyBlock and shows it as a HUD built on a shared
 * ItemTracker. Item-add events, coin chat lines and catch events all feed the tracker; items and
 * coins first pass through tryAddItem, which keeps only coins and items listed in the repo's
 * category constant, and only while fishing. Catches raise Data.totalCatchAmount and stamp
 * lastCatchTime, which shouldShow uses for a short display window after a catch. drawDisplay
 * builds the HUD lines, and a clickable category line changes the filter used when items are
 * drawn.
 */
package dev.altevo.skyme.features.fishing.extras;

import com.google.gson.JsonObject;
import com.mojang.brigadier.Command;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.fishing.skyhanni.SeaCreatureDetection;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.TrophyFishData;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

public final class FishingProfitTracker {

    public static final String HUD_ID = "fishing_profit_tracker";
    static final String RESET_COMMAND = "skymeresetfishingtracker";
    static final String ITEMS_CONSTANT = "FishingProfitItems";
    private static final String MAGMA_FISH = "MAGMA_FISH";
    private static final String NAME_ALL = "All";
    /**
     * Matched against the whole chat line after colour codes are removed; the coins group can
     * contain thousands separators, which MiscText.formatInt parses.
     */
    static final Pattern COINS_CHAT =
            Pattern.compile("\ue025 (?<catch>.*) CATCH! You caught (?<coins>[\\d,]+) Coins!");

    /**
     * Starts far in the past so the 3000 ms recent-catch window in shouldShow is false until a
     * real catch; the tick handler puts it back to this value on every world change.
     */
    private static long lastCatchTime = -2305843009213693952L;
    /**
     * Shared by the category button and the item filter, and kept across redraws; addCategories
     * falls back to All when this category no longer has any tracked items.
     */
    private static String currentCategory = NAME_ALL;
    private static Map<String, Set<String>> itemCategories = Map.of();
    /**
     * The last repo constant that was parsed; itemCategories compares by identity and reparses
     * only when MiscRepo hands back a different object.
     */
    private static @Nullable JsonObject parsedCategories = null;
    private static @Nullable ClientLevel lastLevel = null;

    /**
     * Created lazily by tracker() and reused after that.
     */
    private static @Nullable ItemTracker<Data> tracker;
    static CombatHud hud;

    private FishingProfitTracker() {
    }

/**
 * Saved tracker data with a running count of catches, used as the denominator for per-item catch
 * rates.
 */
public static final class Data extends TrackerData {

        public long totalCatchAmount = 0;

        @Override
        public List<String> getDescription(long amount) {
            // The rate is capped at 1.0, e.g. 5 drops over 20 catches gives 0.25; with zero
            // catches a positive amount divides to infinity and is shown as the capped 100%.
            String percentage = SeaCreatureCatchTracker.formatPercentage(Math.min(amount / (double) totalCatchAmount, 1.0));
            return List.of(
                    "§7Caught §e" + MiscText.addSeparators(amount) + " §7times.",
                    "§7Your catch rate: §c" + percentage
            );
        }

        @Override
        public String getCoinName(TrackedItem coin) {
            return "§6Fished Coins";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem coin) {
            return List.of(
                    "§7You fished up §6" + MiscText.shortFormat(coin.totalAmount) + " coins §7already."
            );
        }

        /**
         * A trophy fish is valued as its fillet count times the MAGMA_FISH price, so 3 fillets
         * means three Magma Fish; IDs with a dash after the first character are priced under their
         * colon form, and any other ID gets null.
         */
        @Override
        public @Nullable Double getCustomPricePer(String hypixelId, ToDoubleFunction<String> priceOf) {
            int magmaFish = filletPerTrophy(hypixelId);
            if (magmaFish >= 0) {
                return priceOf.applyAsDouble(MAGMA_FISH) * magmaFish;
            }

            if (hypixelId.indexOf('-') > 0) {
                return priceOf.applyAsDouble(hypixelId(hypixelId));
            }

            return null;
        }

        @Override
        public String getItemName(String hypixelId) {
            // Uses the same dash-to-colon conversion as pricing, so names and prices are looked up
            // under one ID.
            return CombatUtils.repoItemName(hypixelId(hypixelId));
        }

        @Override
        protected void resetFields() {
            totalCatchAmount = 0;
        }
    }

    /**
     * Registers the category constant that itemCategories reads, starts the shared subsystems, and
     * then wires every event source into this tracker.
     */
    public static void init() {
        MiscRepo.registerSkyHanniConstant(ITEMS_CONSTANT);
        MiscRepo.init();
        ItemAddManager.init();
        CombatProfileStorage.init();
        TrophyFishData.init();

        hud = new CombatHud(
                HUD_ID,
                "skyme.fishingExtras.hud.profitTracker",
                FishingProfitTracker::displayLines,
                FishingProfitTracker::preview,
                () -> config().enabled,
                FishingProfitTracker::shouldShow,
                true, true,
                1.0f, 4, 70
        );

        // Each handler runs inside FishingExtras.safe under this label, so a failure in the
        // tracker is contained there instead of reaching the event source.
        ItemAddManager.onItemAdd((str, amount, source) ->
                FishingExtras.safe("fishing profit tracker", () -> onItemAdd(str, amount, source)));

        // Only normal chat is read; action-bar overlays are skipped, and returning true means no
        // message is ever suppressed.
        ClientReceiveMessageEvents.ALLOW_GAME.register((text, overlay) -> {
            if (!overlay) {
                var message = text.getString();
                var finalMessage = MiscText.removeColor(message);

                FishingExtras.safe("fishing profit tracker", () -> onChat(finalMessage));
            }
            return true;
        });

        // Casting the bobber only refreshes the tracker; it does not count a catch.
        ShFishingApi.onBobberCast(() -> {
            var t = tracker();
            if (t != null) t.update();
        });

        // Both catch sources go to addCatch; each call adds one to the count and moves the
        // recent-catch timestamp.
        ShFishingApi.onCatch(FishingProfitTracker::addCatch);
        SeaCreatureDetection.addFishListener((fish, success) -> addCatch());

        // Checked each tick, so the pickup display window from a catch never carries over into a
        // new world.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level != lastLevel) {
                lastLevel = client.level;
                lastCatchTime = -2305843009213693952L;
            }
        });

        // The bare command passes the confirm form of itself to resetCommand, and only the
        // "confirm" subcommand calls resetTotal.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommands.literal(RESET_COMMAND)
                    .executes(ctx -> {
                        var t = tracker();
                        if (t != null) t.resetCommand(RESET_COMMAND + " confirm");
                        return Command.SINGLE_SUCCESS;
                    }).then(ClientCommands.literal("confirm")
                        .executes(ctx -> {
                            var t = tracker();
                            if (t != null) t.resetTotal();
                            return Command.SINGLE_SUCCESS;
                        }))));
    }

    private static FishingExtrasConfig.ProfitTracker config() {
        return FishingExtras.config().profitTracker;
    }

    public static @Nullable ItemTracker<Data> tracker() {
        if (tracker == null) {
            tracker = new ItemTracker<>("Fishing Profit Tracker", Data::new,
                    d -> d.fishingProfitTracker,
                    () -> config().tracker,
                    FishingProfitTracker::drawDisplay);
        }
        return tracker;
    }

    /**
     * IDs without ';' have every '-' changed to ':', e.g. "FOO-2" becomes "FOO:2", while "A;B-1"
     * is returned unchanged.
     */
    static String hypixelId(String str) {
        return str.indexOf(';') < 0 ? str.replace('-', ':') : str;
    }

    /**
     * Splits at the last underscore: the suffix must be a trophy rarity and the prefix, with
     * underscores removed and lower-cased, a known fish, e.g. "GOLDEN_FISH_GOLD" gives rarity
     * "GOLD" and fish "goldenfish". Returns -1 when the ID is not a trophy fish and clamps
     * negative fillet values to 0; an underscore at index 0 or no underscore returns -1 at once.
     */
    static int filletPerTrophy(String internalName) {
        var lastUnderscore = internalName.lastIndexOf('_');
        if (lastUnderscore <= 0) return -1;

        var trophyRarity = TrophyFishData.TrophyRarity.getByName(internalName.substring(lastUnderscore + 1));
        var fish = internalName.substring(0, lastUnderscore).replace("_", "").toLowerCase(Locale.ROOT);
        if (trophyRarity != null && TrophyFishData.isKnown(fish)) {
            return Math.max(0, TrophyFishData.filletValue(fish, trophyRarity));
        }
        return -1;
    }

    /**
     * Debug-command adds are applied at once and also need the HUD config enabled; every other add
     * is scheduled with a delay of 10 and only then runs tryAddItem, which checks the fishing
     * state when it runs.
     */
    private static void onItemAdd(String str, int amount, ItemAddManager.Source src) {
        if (!isEnabled()) return;

        var isDebugCommand = src == ItemAddManager.Source.COMMAND;
        if (isDebugCommand) {
            if (!config().enabled) return;
            tryAddItem(str, amount, true);
        } else {
            Scheduler.schedule(() ->
                    FishingExtras.safe("fishing profit tracker", () -> tryAddItem(str, amount, false)), 10);
        }
    }

    /**
     * Only coin-catch chat lines count; they are booked under the SKYBLOCK_COIN ID, which
     * tryAddItem sends to addCoins.
     */
    public static void onChat(String message) {
        if (!SkyblockState.skyblockFeaturesActive()) return;

        var coinsMatcher = COINS_CHAT.matcher(message);
        if (!coinsMatcher.matches()) return;

        var item = "SKYBLOCK_COIN";
        tryAddItem(item, MiscText.formatInt(coinsMatcher.group("coins")), false);
    }

    private static void addCatch() {
        if (!SkyblockState.skyblockFeaturesActive()) return;

        var t = tracker();
        if (t != null) t.modify(d -> d.totalCatchAmount++);
        lastCatchTime = System.currentTimeMillis();
    }

    /**
     * Drops anything added while not fishing or outside the allowed set; coins and items go to
     * separate tracker calls.
     */
    private static void tryAddItem(String str, int amount, boolean fromCommand) {
        if (!ShFishingApi.isFishing(false)) return;
        if (!isAllowedItem(str)) return;

        var t = tracker();
        if (t == null) return;
        if (str.equals("SKYBLOCK_COIN")) {
            t.addCoins(amount, fromCommand);
        } else {
            t.addItem(str, amount, fromCommand);
        }
    }

    /**
     * An item is allowed if any repo category lists it; with no parsed categories only coins get
     * through.
     */
    private static boolean isAllowedItem(String str) {
        if (str.equals("SKYBLOCK_COIN")) return true;

        for (var items : itemCategories().values()) {
            if (items.contains(str)) return true;
        }
        return false;
    }

    private static List<CombatHud.Line> displayLines() {
        if (!shouldShow()) return List.of();
        var t = tracker();
        return t == null ? List.of() : t.getDisplay();
    }

    /**
     * Order matters: the category line comes before the item rows, and the profit that drawItems
     * returns feeds the total-profit lines.
     */
    private static List<CombatHud.Line> drawDisplay(Data data) {
        List<CombatHud.Line> list = new ArrayList<>();
        var tracker = tracker();
        if (tracker == null) return list;

        list.add(CombatHud.Line.of("§e§lFishing Profit Tracker"));
        Predicate<String> check = addCategories(data, tracker, list);
        double profit = tracker.drawItems(data, check, list);
        var catchAmount = MiscText.addSeparators(data.totalCatchAmount);

        list.add(CombatHud.Line.hover("§7Times fished: §e" + catchAmount,
                List.of("§7You've reeled in §e" + catchAmount + " §7catches.")));
        list.addAll(tracker.addTotalProfit(profit, data.totalCatchAmount, "catch",
                tracker.uptimeMillis(data), "Catches"));
        tracker.addPriceFromButton(list);
        return list;
    }

    /**
     * The switch button only appears while the tracker's inventory view is open; All gives a
     * predicate that accepts every item.
     */
    private static Predicate<String> addCategories(Data data, ItemTracker<Data> tracker, List<CombatHud.Line> output) {
        var categories = getCurrentCategories(data);
        var categoryNames = new ArrayList<>(categories.keySet());

        if (!categoryNames.contains(currentCategory)) currentCategory = NAME_ALL;

        if (tracker.isInventoryOpen()) {
            output.add(categoryButton(categoryNames, categories, tracker));
        }

        if (currentCategory.equals(NAME_ALL)) return (str -> true);

        var items = itemCategories().getOrDefault(currentCategory, Set.of());
        return items::contains;
    }

    /**
     * Clicking moves to the next name and wraps, e.g. names [All, A, B] with B selected goes from
     * index 2 to 0, which is All; a current name that is missing gives index -1 and moves to index
     * 0.
     */
    static CombatHud.Line categoryButton(List<String> names, Map<String, Integer> categories, ItemTracker<?> tracker) {
        StringBuilder builder = new StringBuilder("§7Category: ");
        builder.append("§a[")
                .append(currentCategory)
                .append(" §7(")
                .append(categories.get(currentCategory))
                .append(")§a]");

        return CombatHud.Line.clickable(builder.toString(),
                List.of("§eClick to switch!", "§7" + names.size() + " categories"),
                () -> {
                    var index = names.indexOf(currentCategory);
                    var nextIndex = (index + 1) % names.size();

                    currentCategory = names.get(nextIndex);
                    tracker.update();
                });
    }

    /**
     * All counts every tracked item; each repo category is listed only when at least one of its
     * items has been tracked, in the order the repo gives.
     */
    private static Map<String, Integer> getCurrentCategories(Data data) {
        Map<String, Integer> allCategories = new LinkedHashMap<>();
        allCategories.put(NAME_ALL, data.items.size());

        for (var entry : itemCategories().entrySet()) {
            var amount = 0;
            for (var str : entry.getValue()) {
                if (data.items.containsKey(str)) amount++;
            }

            if (amount > 0) {
                allCategories.put(entry.getKey(), amount);
            }
        }

        return allCategories;
    }

    /**
     * Fixed sample lines for the HUD editor; they do not read any tracker data.
     */
    private static List<CombatHud.Line> preview() {
        return List.of(
                CombatHud.Line.of("§e§lFishing Profit Tracker"),
                CombatHud.Line.of(" §71x §6Lucky Clover Core §6620k"),
                CombatHud.Line.of(" §7213x §aEnchanted Raw Salmon §6340k"),
                CombatHud.Line.of(" §79x §6Fished Coins §6212k"),
                CombatHud.Line.of("§7Times fished: §e1,284"),
                CombatHud.Line.of("§eSession Profit: §61,172,000 coins")
        );
    }

    public static boolean enabled() {
        return config().enabled;
    }

    public static boolean isShown() {
        return shouldShow();
    }

    /**
     * The HUD shows while fishing, or for 3000 ms after a catch when showWhenPickup is set.
     */
    private static boolean shouldShow() {
        if (!isEnabled()) return false;
        if (!config().enabled) return false;

        boolean recentCatch = config().showWhenPickup
                && System.currentTimeMillis() - lastCatchTime < 3000L;
        return recentCatch || ShFishingApi.isFishing(false);
    }

    /**
     * Requires SkyBlock features to be active and the player to be on SkyBlock, and turns the
     * tracker off in the "kuudra" mode.
     */
    private static boolean isEnabled() {
        return SkyblockState.skyblockFeaturesActive()
                && SkyblockState.isOnSkyblock()
                && !SkyblockState.mode().equals("kuudra");
    }

    /**
     * A null constant or a missing categories object leaves an empty map; entries that are not
     * arrays are skipped, and each item set is made immutable with Set.copyOf.
     */
    static Map<String, Set<String>> itemCategories() {
        var constant = MiscRepo.getConstant(ITEMS_CONSTANT);
        if (constant == parsedCategories) return itemCategories;
        parsedCategories = constant;

        Map<String, Set<String>> result = new LinkedHashMap<>();
        if (constant != null && constant.get("categories") instanceof JsonObject categories) {
            for (var c : categories.entrySet()) {
                if (!c.getValue().isJsonArray()) continue;

                Set<String> items = new LinkedHashSet<>();
                for (var e2 : c.getValue().getAsJsonArray()) {
                    items.add(e2.getAsString());
                }
                result.put(c.getKey(), Set.copyOf(items));
            }
        }
        itemCategories = result;
        return itemCategories;
    }

    /**
     * Test hooks: they expose the HUD and tracker, add items through the normal filtered path, and
     * reset the category selection.
     */
    public static CombatHud hudForTesting() {
        return hud;
    }

    public static @Nullable ItemTracker<Data> trackerForTesting() {
        return tracker();
    }

    public static void addItemForTesting(String id, int amount) {
        tryAddItem(id, amount, false);
    }

    public static void resetCategoryForTesting() {
        currentCategory = NAME_ALL;
    }
}
