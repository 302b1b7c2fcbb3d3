/*
 * Tracks profit from dragon fights in the End. Chat messages drive per-fight state: eyes placed,
 * the dragon type from the spawn line, top damage from the leaderboard, and the player's own
 * placement and damage. From these it records kills and essence and computes a loot weight. A tick
 * handler then scans rendered armor stands at most once per second for listed drops and splits the
 * leftover weight into fragments and pearls. It adds everything to the persistent item tracker and
 * posts a profit chat message with a hover breakdown. The static fields are shared by the chat and
 * tick handlers, and init must run first, because it assigns tracker and hud.
 */
package dev.altevo.skyme.features.combat.end;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.misc.pathfind.NavigationHelper;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jspecify.annotations.Nullable;

public final class DragonProfitTracker {
    public static final String HUD_ID = "combat_dragon_profit_tracker";

    private static final String RESET_COMMAND = "skymeresetdragonprofittracker";
    private static final String REPO_CONSTANT = "DragonProfitTrackerItems";
    private static final String SUMMONING_EYE = "SUMMONING_EYE";
    private static final String ENCHANTED_ENDER_PEARL = "ENCHANTED_ENDER_PEARL";
    private static final String ENDER_PEARL = "ENDER_PEARL";

    /**
     * Assigned only in init and null until then; package-private so other classes in this package
     * can reach them.
     */
    static ItemTracker<Data> tracker;
    static CombatHud hud;

    /**
     * Counts this player's eyes in the current fight: raised on placement and lowered on removal.
     * At the spawn line it is copied into lastPlaced and eyesPlaced, and reset zeroes it after the
     * fight summary.
     */
    private static int yourEyes = 0;
    /**
     * Survives reset, so the later loot pass still knows how many eyes to charge and whether the
     * dragon was leeched.
     */
    private static int lastPlaced = 0;
    /**
     * Set from the spawn message and cleared by reset; if null when the summary arrives, the kill
     * is recorded as UNKNOWN.
     */
    private static @Nullable DragonType currentDragonType = null;
    /**
     * Set only when a kill is counted and never cleared by reset, so the delayed loot pass can
     * still pick the fragment type.
     */
    private static @Nullable DragonType lastDragonKill = null;
    private static int lastDragonPlacement = 0;
    /**
     * True from the end-start line until the player's own position line, so leaderboard and
     * position lines count only inside a fight summary.
     */
    private static boolean ending = false;
    private static double endTopDamage = 0.0;
    /**
     * Computed when the position line arrives and consumed later by the loot scan.
     */
    private static double weight = 0.0;
    /**
     * Both loot flags start true, so no scan happens until a spawn message clears eggSpawned and a
     * position line clears finishedLoot. Scanning runs only while both are false.
     */
    private static boolean eggSpawned = true;
    private static boolean finishedLoot = true;
    private static long lastScanned = 0L;
    /**
     * UUIDs of armor stands already added, so the same stand seen on repeated one-second scans is
     * counted once; pruned to stands still rendered.
     */
    private static final List<UUID> SCANNED_LOOT = new ArrayList<>();
    /**
     * Pending loot gathered across scans, in insertion order; the first key is treated as the
     * unique drop when the weight is deducted.
     */
    private static final Map<String, Integer> DRAGON_LOOT = new LinkedHashMap<>();
    /**
     * Mode seen on the previous tick; a change triggers a reset.
     */
    private static String lastMode = "";
    private static @Nullable String lastProfitMessage = null;

    private DragonProfitTracker() {
    }

    enum DragonType {
        PROTECTOR("§7"), OLD("§e"), UNSTABLE("§5"), YOUNG("§f"), STRONG("§c"), WISE("§b"),
        SUPERIOR("§6"), UNKNOWN("§f");

        final String color;

        DragonType(String color) {
            this.color = color;
        }

        /**
         * For example WISE becomes "Wise Dragon" and UNKNOWN becomes "Unknown Dragon".
         */
        String displayName() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT) + " Dragon";
        }

        /**
         * For example WISE gives "WISE_FRAGMENT", the item key merged into the loot map.
         */
        String fragment() {
            return name() + "_FRAGMENT";
        }

        /**
         * Case-sensitive match on the constant name, so callers must upper-case first. Any
         * unmatched name returns UNKNOWN instead of throwing the way valueOf would.
         */
        static DragonType getByName(String name) {
            for (DragonType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Saved tracker data: kill counts keyed by DragonType name, plus the running total of eyes
     * placed, which the display charges as a cost.
     */
    public static final class Data extends TrackerData {
        public Map<String, Long> dragonKills = new LinkedHashMap<>();
        public long eyesPlaced = 0;

        @Override
        public List<String> getDescription(long timesGained) {
            // Drops divided by total kills, with the denominator at least 1 and the result capped
            // at 1.0. For example, 3 drops over 12 kills gives 0.25, and 3 drops with zero kills
            // gives 3/1, capped to 1.0.
            String rate = DraconicSacrificeTracker.formatPercentage(Math.min((double) timesGained / Math.max(1, totalDragonCount()), 1.0));
            return List.of(
                    "§7Dropped §e" + MiscText.addSeparators(timesGained) + " §7times.",
                    "§7Your drop rate: §c" + rate + "."
            );
        }

        @Override
        public String getCoinName(TrackedItem item) {
            return "<no coins>";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem item) {
            return List.of("<no coins>");
        }

        @Override
        protected void resetFields() {
            dragonKills.clear();
            eyesPlaced = 0;
        }

        /**
         * Sums every type's kills; a null map yields 0 rather than failing.
         */
        long totalDragonCount() {
            long total = 0;
            if (dragonKills == null) {
                return total;
            }
            for (long amount : dragonKills.values()) {
                total += amount;
            }
            return total;
        }
    }

    public static void init() {
        MiscRepo.registerSkyHanniConstant(REPO_CONSTANT);
        // The tracker reads its data through the accessor and draws through drawDisplay, which
        // subtracts eye cost from the item totals.
        tracker = new ItemTracker<>(
                "Dragon Profit Tracker",
                Data::new,
                data -> data.dragonProfitTracker,
                () -> config().tracker,
                DragonProfitTracker::drawDisplay);
        // The content supplier returns an empty list outside the nest, so enabled but out-of-area
        // states draw nothing.
        hud = new CombatHud(HUD_ID,
                "skyme.combat.hud.dragonProfitTracker",
                () -> shouldShow() ? tracker.getDisplay() : List.of(),
                DragonProfitTracker::preview,
                () -> config().enabled,
                DragonProfitTracker::shouldShow,
                true,
                true,
                1f,
                230,
                20);

        // Always returns true so the message is never suppressed; action-bar overlay messages are
        // ignored, and Combat.safe wraps the handler.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay) {
                Combat.safe("dragon profit tracker", () -> onChat(message));
            }
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> Combat.safe("dragon profit tracker", DragonProfitTracker::onTick));
        // The bare command only asks for confirmation by pointing at the "confirm" form; the
        // confirm subcommand actually clears totals.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                ClientCommands.literal(RESET_COMMAND)
                        .executes(ctx -> {
                            tracker.resetCommand(RESET_COMMAND + " confirm");
                            return 1;
                        })
                        .then(ClientCommands.literal("confirm").executes(ctx -> {
                            tracker.resetTotal();
                            return 1;
                        }))
        ));
    }

    private static CombatConfig.DragonProfitTracker config() {
        return Combat.config().dragonProfitTracker;
    }

    private static boolean inNestArea() {
        // The testing flag skips only the area-name check; the player must still be in the End.
        return CombatUtils.inTheEnd()
                && (nestAreaForTesting || NavigationHelper.graphArea().equals("Dragon's Nest"));
    }

    private static boolean nestAreaForTesting = false;

    public static void setNestAreaForTesting(boolean value) {
        nestAreaForTesting = value;
    }

    private static boolean shouldShow() {
        return config().enabled && inNestArea();
    }

    /**
     * Clears only per-fight state. It leaves lastPlaced, lastDragonKill, lastDragonPlacement,
     * weight and the loot flags alone, because the pending loot scan still needs them.
     */
    private static void reset() {
        ending = false;
        endTopDamage = 0.0;
        yourEyes = 0;
        currentDragonType = null;
    }

    /**
     * Each branch returns once matched, so a single message updates at most one piece of state.
     */
    public static void onChat(Component message) {
        if (!config().enabled || !CombatUtils.inTheEnd()) {
            return;
        }
        String text = MiscText.chatMessage(message);
        Matcher dragonSpawn = DragonFeatures.DRAGON_SPAWN.matcher(text);
        if (dragonSpawn.matches()) {
            // The captured name is upper-cased to match constants, so "Wise" maps to WISE.
            currentDragonType = DragonType.getByName(dragonSpawn.group("dragon").toUpperCase(Locale.ROOT));
            eggSpawned = false;
            // Copied into a local for the lambda. Eyes are booked at spawn, so a placement that
            // was removed before the spawn is never charged.
            int amount = yourEyes;
            tracker.modify(data -> data.eyesPlaced += amount);
            lastPlaced = amount;
            return;
        }
        if (DragonFeatures.EYE_PLACED.matcher(text).matches()) {
            yourEyes++;
            return;
        }
        if (DragonFeatures.EYE_REMOVED.matcher(text).matches()) {
            yourEyes--;
            return;
        }
        if (DragonFeatures.EGG_SPAWNED.matcher(text).matches()) {
            eggSpawned = true;
            return;
        }
        if (DragonFeatures.END_START_LINE_DRAGON.matcher(text).matches()) {
            ending = true;
            return;
        }
        Matcher leaderboard = DragonFeatures.END_LEADERBOARD.matcher(text);
        if (leaderboard.matches()) {
            // Only the first-place line is kept, and only while a summary is in progress.
            if (ending && leaderboard.group("position").equals("1")) {
                endTopDamage = parseDouble(leaderboard.group("damage"));
            }
            return;
        }
        Matcher position = DragonFeatures.END_POSITION.matcher(text);
        if (!position.matches() || !ending) {
            return;
        }
        int place = MiscText.formatInt(position.group("position"));
        double damage = parseDouble(position.group("damage"));
        // Must run before reset, which zeroes yourEyes, since the weight depends on eyes placed.
        weight = DragonFeatures.calculateDragonWeight(yourEyes, place, endTopDamage, damage);
        DragonType type = currentDragonType != null ? currentDragonType : DragonType.UNKNOWN;
        // A kill needs positive damage and either eyes placed or leeched counting enabled. A
        // SUPERIOR dragon adds 10 essence; every other type adds 5.
        if (damage > 0 && (yourEyes != 0 || config().countLeechedDragons)) {
            tracker.modify(data -> data.dragonKills.merge(type.name(), 1L, Long::sum));
            lastDragonKill = type;
            tracker.addItem("ESSENCE_DRAGON", type == DragonType.SUPERIOR ? 10 : 5, false);
        }
        lastDragonPlacement = place;
        // Clearing finishedLoot arms the tick scan; it still waits until eggSpawned is false.
        finishedLoot = false;
        reset();
    }

    private static void onTick() {
        String mode = SkyblockState.mode();
        // A mode change clears fight state and sets eggSpawned so any pending scan stops. This
        // runs before the enabled check, so it happens even while the feature is off.
        if (!mode.equals(lastMode)) {
            lastMode = mode;
            reset();
            eggSpawned = true;
        }
        if (!config().enabled || !CombatUtils.inTheEnd()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttled to once per second. Scans only between a counted fight's summary and either
        // the egg message or loot completion.
        if (now - lastScanned >= 1_000 && !eggSpawned && !finishedLoot) {
            scanForLoot();
            lastScanned = now;
        }
    }

    /**
     * Reads the repo constant's "items" object into item-to-weight pairs. An entry that is not an
     * object, or has no weight, gets 0, and a missing constant yields an empty map.
     */
    private static Map<String, Integer> allowedItems() {
        Map<String, Integer> items = new LinkedHashMap<>();
        JsonObject constant = MiscRepo.getConstant(REPO_CONSTANT);
        if (constant != null && constant.get("items") instanceof JsonObject json) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                int weight = entry.getValue() instanceof JsonObject item && item.has("weight")
                        ? item.get("weight").getAsInt()
                        : 0;
                items.put(entry.getKey(), weight);
            }
        }
        return items;
    }

    private static void scanForLoot() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        Map<String, Integer> allowed = allowedItems();
        List<UUID> foundUuids = new ArrayList<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand stand)) {
                continue;
            }
            foundUuids.add(stand.getUUID());
            // Names like "Item §8x3" are split at the last "§8x" into name and amount. If the
            // suffix is not a number, the whole text stays the name with amount 1.
            String nameText = MiscText.formatted(stand.getName(), true, false);
            int amount = 1;
            String itemName = nameText;
            int separatorIndex = nameText.lastIndexOf("§8x");
            if (separatorIndex >= 0) {
                try {
                    amount = Integer.parseInt(nameText.substring(separatorIndex + 3).trim());
                    itemName = nameText.substring(0, separatorIndex).trim();
                } catch (NumberFormatException ignored) {
                }
            }
            String internal = CombatUtils.internalNameFromItemName(itemName);
            // A stand counts only if its name resolves to an internal name listed in the repo
            // constant and it has not been counted before.
            if (internal != null && allowed.containsKey(internal) && !SCANNED_LOOT.contains(stand.getUUID())) {
                DRAGON_LOOT.merge(internal, amount, Integer::sum);
                SCANNED_LOOT.add(stand.getUUID());
            }
        }

        SCANNED_LOOT.removeIf(uuid -> !foundUuids.contains(uuid));
        // At or above 290 with nothing listed yet, neither branch runs, so the scan repeats next
        // second until a drop appears. For example, weight 300 with a first drop of weight 250
        // passes 50 on.
        double remaining = weight;
        // With enough weight a listed drop is expected; wait until one is seen and subtract its weight.
        if (!DRAGON_LOOT.isEmpty() && remaining >= 290) {
            String unique = DRAGON_LOOT.keySet().iterator().next();
            calculateNonUniqueLoot(remaining - allowed.getOrDefault(unique, 0));
        } else if (remaining < 290) {
            calculateNonUniqueLoot(remaining);
        }
    }

    // Leftover weight is spent on fragments (22), then enchanted ender pearls (15), then ender pearls (5).
    private static void calculateNonUniqueLoot(double remainingWeight) {
        // Worked example, weight 60 and place 3: 2 fragments use 44, leaving 16. One enchanted
        // pearl uses 15, leaving 1, and the placement bonus adds 5 to give 6. Ender pearls are 0
        // plus 22. Counts at or below zero are later skipped.
        double weightLeft = remainingWeight;
        DragonType type = lastDragonKill != null ? lastDragonKill : DragonType.UNKNOWN;
        double fragments = Math.floor(weightLeft / 22.0);
        weightLeft -= fragments * 22.0;
        // With an UNKNOWN type no fragments are added, but their share of the weight is still
        // taken out.
        if (type != DragonType.UNKNOWN) {
            DRAGON_LOOT.merge(type.fragment(), (int) fragments, Integer::sum);
        }

        double enchanted = Math.floor(weightLeft / 15.0);
        weightLeft -= enchanted * 15.0;
        enchanted += standardEnchantedEnderPearlAmount(lastDragonPlacement);
        DRAGON_LOOT.merge(ENCHANTED_ENDER_PEARL, (int) enchanted, Integer::sum);

        double enderPearls = Math.floor(weightLeft / 5.0) + standardEnderPearlAmount(lastDragonPlacement);
        DRAGON_LOOT.merge(ENDER_PEARL, (int) enderPearls, Integer::sum);

        // A copy is handed over before clearing. Setting finishedLoot stops further scans until
        // the next counted fight.
        addDragonLootFromList(type, new LinkedHashMap<>(DRAGON_LOOT));
        DRAGON_LOOT.clear();
        finishedLoot = true;
    }

    private static void addDragonLootFromList(DragonType type, Map<String, Integer> loot) {
        // Leeched dragons are skipped when not counted, but the loot map has already been cleared
        // by the caller regardless.
        if (lastPlaced == 0 && !config().countLeechedDragons) {
            return;
        }

        double value = 0;
        List<String> tooltip = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : loot.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            tracker.addItem(entry.getKey(), entry.getValue(), false);
            // Each positive entry is added to the tracker and priced with the configured price
            // source; the per-item lines form the hover text.
            double ppu = CombatUtils.price(entry.getKey(), config().tracker.priceSource);
            double total = entry.getValue() * ppu;
            tooltip.add("§eFound " + CombatUtils.priceName(entry.getKey(), entry.getValue(), ppu));
            value += total;
        }

        // Eye cost is the eye price times lastPlaced. For example, 2 eyes at 900k cost 1.8M, so
        // 2.5M of loot shows a 700k profit in gold; a loss shows in red.
        double eyeCost = CombatUtils.price(SUMMONING_EYE, config().tracker.priceSource) * lastPlaced;
        double profit = value - eyeCost;
        tooltip.add("§cPlaced §5Summoning Eye§7: §c-" + MiscText.shortFormat(Math.round(eyeCost)));
        String message = "Profit for Dragon§e: " + (profit < 0 ? "§c" : "§6") + MiscText.shortFormat(Math.round(profit));
        tooltip.add("§e" + message);
        lastProfitMessage = message;
        MutableComponent chatMessage = Component.literal(message);
        chatMessage.withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(Component.literal(String.join("\n", tooltip)))));
        SkyMe.message(chatMessage);
    }

    /**
     * Bonus pearls by final placement; any place outside 1 to 25 gets 5.
     */
    private static int standardEnderPearlAmount(int place) {
        if (place == 1) {
            return 30;
        }
        if (place == 2) {
            return 25;
        }
        if (place == 3) {
            return 22;
        }
        if (place == 4) {
            return 20;
        }
        if (place == 5) {
            return 18;
        }
        if (place >= 6 && place <= 12) {
            return 15;
        }
        if (place >= 13 && place <= 18) {
            return 12;
        }
        if (place >= 19 && place <= 25) {
            return 10;
        }
        return 5;
    }

    /**
     * Bonus enchanted pearls by final placement; any place outside 1 to 18 gets 0.
     */
    private static int standardEnchantedEnderPearlAmount(int place) {
        if (place == 1) {
            return 7;
        }
        if (place == 2) {
            return 6;
        }
        if (place == 3) {
            return 5;
        }
        if (place == 4) {
            return 4;
        }
        if (place == 5) {
            return 3;
        }
        if (place >= 6 && place <= 12) {
            return 2;
        }
        if (place >= 13 && place <= 18) {
            return 1;
        }
        return 0;
    }

    private static List<CombatHud.Line> drawDisplay(Data data) {
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§b§lDragon Profit Tracker"));
        // Item value minus the price of every eye ever placed. For example, 3M of items with 2
        // eyes at 900k totals 1.2M.
        double totalPricePerCards = tracker.drawItems(data, item -> true, lines);
        double placedCost = CombatUtils.price(SUMMONING_EYE, config().tracker.priceSource) * data.eyesPlaced;
        double total = totalPricePerCards - placedCost;
        lines.add(CombatHud.Line.of("§7" + data.eyesPlaced + "x §5Summoning Eye §c" + MiscText.shortFormat(Math.round(-placedCost))));

        List<String> dragonTypes = new ArrayList<>();
        // Walks the enum order and lists only types with kills, as hover text for the total-kills
        // line.
        for (DragonType type : DragonType.values()) {
            long kills = data.dragonKills.getOrDefault(type.name(), 0L);
            if (kills > 0) {
                dragonTypes.add(type.color + type.displayName() + "§7: §b" + kills);
            }
        }
        lines.add(CombatHud.Line.hover("§bTotal Dragon §r§bkills: " + data.totalDragonCount(), dragonTypes));
        lines.addAll(tracker.addTotalProfit(total, data.totalDragonCount(), "Dragon", tracker.uptimeMillis(data), "Dragons"));
        tracker.addPriceFromButton(lines);
        return lines;
    }

    /**
     * Fixed sample lines shown as the HUD's preview, independent of saved data.
     */
    private static List<CombatHud.Line> preview() {
        return List.of(
                CombatHud.Line.of("§b§lDragon Profit Tracker"),
                CombatHud.Line.of(" §725x §5Wise Dragon Fragment §6750k"),
                CombatHud.Line.of(" §75x §dDragon Essence §64.5k"),
                CombatHud.Line.of("§78x §5Summoning Eye §c-7.2M"),
                CombatHud.Line.of("§bTotal Dragon §r§bkills: 3"),
                CombatHud.Line.of("§eTotal Profit: §6-6,445,500 coins")
        );
    }

    /**
     * Unparsable text becomes 0.0, so a missing damage value stops the kill from being counted.
     */
    private static double parseDouble(String value) {
        Double parsed = MiscText.formatDoubleOrNull(value);
        return parsed == null ? 0.0 : parsed;
    }

    public static ItemTracker<Data> trackerForTesting() {
        return tracker;
    }

    public static CombatHud hudForTesting() {
        return hud;
    }

    public static @Nullable String lastProfitMessageForTesting() {
        return lastProfitMessage;
    }

    /**
     * Runs the scan directly, bypassing the enabled, End, timing and flag checks in onTick.
     */
    public static void scanForLootForTesting() {
        scanForLoot();
    }
}
