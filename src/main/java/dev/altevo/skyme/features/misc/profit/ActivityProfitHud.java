package dev.altevo.skyme.features.misc.profit;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.dungeons.hud.FragRunHud;
import dev.altevo.skyme.features.fishing.extras.FishingProfitTracker;
import dev.altevo.skyme.features.islandhud.FarmingHudWidget;
import dev.altevo.skyme.features.islandhud.PowderMiningTracker;
import dev.altevo.skyme.features.kuudra.profit.KuudraChestProfit;
import dev.altevo.skyme.features.mining.skyhanni.CorpseTracker;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerProfitTracker;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// A combat-style HUD showing coins per hour for the current activity —
/// Frag Runs, Kuudra, Corpses, Powder Chests, Garden, Slayer or Fishing —
/// plus the per-hour rates of up to three other recently seen sources.
///
/// Sources:
/// - Frag Runs: FragRunHud's session.
/// - Kuudra: chest values from KuudraChestProfit, summed over the visit.
/// - Corpses / Slayer / Fishing: ItemTracker session summaries.
/// - Powder Chests: growth of PowderMiningTracker's profit.
/// - Garden: crop-tool `farmed_cultivating` counter deltas while held, priced
///   through the island HUD's crop pricing.
///
/// Powder and Garden time only runs while gains keep arriving; it pauses
/// after a minute without one (AFK protection).
public final class ActivityProfitHud {

    public static final String HUD_ID = "misc_activity_profit";

    private ActivityProfitHud() {}

    /// One reading of an activity's profit.
    public record Reading(String source, double profit, long millis, String countLabel, long count) {

        double perHour() {
            // Example: a profit of 1,000,000 over 1,800,000 ms (30 min) gives 2,000,000/h. A zero
            // or negative time gives 0 instead of dividing by zero.
            return millis <= 0 ? 0 : profit / (millis / 3_600_000.0);
        }
    }

    public static ActivityProfitConfig config() {
        return SkyMeConfigManager.get().misc.activityProfit;
    }

    private static final long AFK_MS = 60_000;
    private static final long MIN_PER_HOUR_MS = 60_000; // don't show /h before a minute

    /**
     * Replaceable so tests can drive time.
     */
    static LongSupplier clock = System::currentTimeMillis;

    /// Most recent reading per source, for the comparison section; kept
    /// across activity changes.
    private static final Map<String, Reading> LAST = new LinkedHashMap<>();

    // Coin gains accumulated this session; time only counts while gains keep arriving.
    static final class GainSession {
        double profit = 0;
        long millis = 0;
        long lastTick = -1;
        long lastGain = -1;

        void gain(double coins, long now) {
            // Zero or negative amounts are ignored and do not refresh the AFK timer. This also
            // means an unpriced crop never starts timing.
            if (coins <= 0) return;
            // On the very first gain, timing starts now. A lastTick left over from ticks before
            // any gain is ignored.
            if (lastGain < 0) lastTick = now;
            profit += coins;
            lastGain = now;
        }

        void tick(long now) {
            // Time is only added while a gain arrived within the last AFK_MS. lastTick still moves
            // on every call, so an idle stretch is never credited later. Once gains resume, only
            // the gap since the previous tick is added.
            if (lastGain >= 0 && lastTick >= 0 && now - lastGain < AFK_MS) millis += now - lastTick;
            lastTick = now;
        }

        void reset() {
            profit = 0;
            millis = 0;
            lastTick = lastGain = -1;
        }
    }
    private static final GainSession POWDER = new GainSession();  // powder mined
    private static final GainSession GARDEN = new GainSession();  // crops farmed

    // Kuudra: chest values per run and chest kind.
    private static final Map<String, Long> KUUDRA_CHESTS = new LinkedHashMap<>();
    private static int kuudraRun = 0;
    private static int kuudraRuns = 0;  // completed runs reported by ShDungeonApi
    private static long kuudraStart = -1;
    private static boolean wasInKuudra = false;

    /**
     * -1 means no powder baseline yet.
     */
    private static double lastPowderValue = -1;
    private static @Nullable String lastToolUuid;
    /**
     * -1 means no tool baseline yet.
     */
    private static long lastToolCounter = -1;

    private static int ticks = 0;

    static CombatHud hud;

    /**
     * Every call registers another set of listeners.
     */
    public static void init() {
        hud = new CombatHud(HUD_ID, "skyme.activityProfit.hud", () -> lines(clock.getAsLong()),
            ActivityProfitHud::preview, () -> config().enabled,
            () -> SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock(), false, true, 1f,
            Integer.MIN_VALUE, 22);
        KuudraChestProfit.onChestValued((name, profit) -> safe(() -> onKuudraChest(name, profit)));
        // Counts every completion notice and ignores its argument.
        ShDungeonApi.onKuudraComplete(n -> kuudraRuns++);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Every 10 ticks: kuudra/powder/garden deltas.
            if (++ticks % 10 == 0) safe(() -> tick(mc, clock.getAsLong()));
            // Every 4 ticks in the garden: the tab list's Farming Fortune.
            if (ticks % 4 == 0 && config().enabled && config().farmingFortune
                && SkyblockState.mode().equals("garden")) safe(ActivityProfitHud::readFarmingFortune);
        });
    }

    private static void safe(Runnable r) {
        try {
            r.run();
        } catch (Exception ex) {
            SkyMe.LOGGER.error("[SkyMe] Activity profit HUD failed", ex);
        }
    }

    private static void tick(Minecraft mc, long now) {
        // Off Skyblock nothing is updated, including wasInKuudra, so a return to the same mode is
        // not seen as a new entry.
        if (!SkyblockState.isOnSkyblock()) return;
        final var mode = SkyblockState.mode();

        // Kuudra: each entry into kuudra starts a new run; the session clock
        // starts at the first one.
        final boolean inKuudra = mode.equals("kuudra");
        // Only the transition into kuudra counts as a new run. The session start is set once and
        // is cleared only by resetForTesting.
        if (inKuudra && !wasInKuudra) {
            kuudraRun++;
            if (kuudraStart < 0) kuudraStart = now;
        }
        wasInKuudra = inKuudra;

        // Powder: growth of the powder tracker's profit, timed only while
        // gains keep arriving (AFK protection).
        if (mode.equals("crystal_hollows")) {
            final double value = PowderMiningTracker.profit();
            // A value of -1 means the first read only records a baseline. A drop is not credited
            // but becomes the new baseline.
            if (lastPowderValue >= 0 && value > lastPowderValue) POWDER.gain(value - lastPowderValue, now);
            lastPowderValue = value;
            POWDER.tick(now);
        }

        // Garden: counter deltas of the held crop tool.
        if (mode.equals("garden") && mc.player != null) {
            gardenTool(mc.player.getMainHandItem(), now);
            GARDEN.tick(now);
        }
    }

    /// Matches the tab list's "Farming Fortune: [icon] x" line.
    private static final Pattern FARMING_FORTUNE =
        Pattern.compile("^Farming Fortune:\\s*[^\\d\\s]*\\s*(?<value>[\\d,]+(?:\\.\\d+)?)$");
    /**
     * Matched text with commas kept, e.g. "Farming Fortune: ☘1,234.5" yields "1,234.5".
     */
    private static @Nullable String farmingFortune = null;

    /// Scans the live tab list for the Farming Fortune line and caches its
    /// value, or null when no such line is found.
    static void readFarmingFortune() {
        String found = null;
        for (var info : DungeonsTabList.getPlayerList()) {
            final var text = TabListText.plain(info);
            if (text == null || !text.contains("Farming Fortune")) continue;
            final var m = FARMING_FORTUNE.matcher(text.trim());
            if (m.matches()) {
                found = m.group("value");
                break;
            }
        }
        // Overwritten on every scan, so a vanished line clears the cached value.
        farmingFortune = found;
    }

    static void gardenTool(ItemStack tool, long now) {
        final var id = ItemUtils.getItemId(tool);
        final var crop = FarmingHudWidget.FARMING_TOOLS.get(id);
        final var cultivating = ItemUtils.getCustomData(tool).getLongOr("farmed_cultivating", -1L);
        final var uuid = ItemUtils.getCustomData(tool).getStringOr("uuid", id);
        // Non-crop items and tools without the counter leave the baseline alone. Swapping away and
        // back to the same tool resumes from the earlier count.
        if (crop == null || cultivating < 0) {
            return;
        }
        // Coins are credited only for growth on the same tool, keyed by uuid or, without one, by
        // item id.
        if (uuid.equals(lastToolUuid) && lastToolCounter >= 0 && cultivating > lastToolCounter) GARDEN.gain((cultivating - lastToolCounter)
            * cropPrice(crop), now);
        // First sighting (and a tool switch) only records the baseline — counts
        // accrued earlier must not be credited.
        lastToolUuid = uuid;
        lastToolCounter = cultivating;
    }

    /// The configured crop price — reused from the island HUD settings.
    static double cropPrice(String item) {
        final var cfg = SkyMeConfigManager.get().islandHud.farming;
        final var npc = PriceService.npcPrice(item);
        final var bz = PriceService.getItemPrice(item);
        // BOTH takes the higher price. A missing price counts as 0, so that crop yields no gain.
        return switch (cfg.priceType) {
            case NPC -> npc.orElse(0);
            case BAZAAR -> bz.orElse(0);
            case BOTH -> Math.max(npc.orElse(0), bz.orElse(0));
        };
    }

    /// Records a chest's value under the current run and its kind (Paid or Free).
    static void onKuudraChest(String name, long profit) {
        // A chest line for a run we didn't see start: treat "now" as the
        // run's start so /h is never infinite.
        if (kuudraRun == 0) {
            // Any chest seen with no entry sets the start if it is unset, so the elapsed time is
            // finite.
            kuudraRun = 1;
            if (kuudraStart < 0) kuudraStart = clock.getAsLong();
        }
        // Any name not starting with "Paid" is filed as Free.
        final var kind = name.startsWith("Paid") ? "Paid" : "Free";
        // The key is run plus kind, e.g. "2:Paid". A second chest of the same kind in one run
        // replaces the first rather than adding to it.
        KUUDRA_CHESTS.put(kuudraRun + ":" + kind, profit);
    }

    /// The most relevant reading for the current activity.
    static @Nullable Reading current(long now) {
        // Checks run in a fixed order and the first match wins. Corpses is checked before Powder,
        // Garden, Slayer and Fishing whatever the mode.
        final var mode = SkyblockState.mode();

        // Dungeons: the Frag Runs session instead of a duplicate timer.
        if (mode.equals("dungeon") || mode.equals("dungeon_hub")) {
            final var run = FragRunHud.session();
            if (run != null) return new Reading("Frag Runs", run.profit(), run.millis(), "Runs", run.runs());
        }

        // Kuudra: every valued chest so far; also shown on the Crimson Isle
        // once chests were recorded.
        if ((mode.equals("kuudra") || (mode.equals("crimson_isle") && !KUUDRA_CHESTS.isEmpty())) && kuudraStart >= 0
            && !KUUDRA_CHESTS.isEmpty()) {
            var total = 0.0;
            for (double chest : KUUDRA_CHESTS.values()) total += chest;
            // The larger of the completion count and the number of observed entries.
            return new Reading("Kuudra", total, now - kuudraStart, "Runs", Math.max(kuudraRuns, kuudraRun));
        }

        // Corpses: the shown corpse tracker session.
        final var tracked = tracker("Corpses", CorpseTracker.shownTracker(), "Corpses");
        if (tracked != null) return tracked;

        if (mode.equals("crystal_hollows") && POWDER.profit > 0) {
            return new Reading("Powder Chests", POWDER.profit, POWDER.millis, "", 0);
        }

        if (mode.equals("garden") && GARDEN.profit > 0) return new Reading("Garden", GARDEN.profit, GARDEN.millis, "", 0);

        // Slayer / Fishing: the shown ItemTracker session.
        final var slayer = tracker("Slayer", SlayerProfitTracker.shownTracker(), "Bosses");
        if (slayer != null) return slayer;
        if (FishingProfitTracker.tracker() != null && FishingProfitTracker.enabled() && FishingProfitTracker.isShown()) return tracker("Fishing", FishingProfitTracker.tracker(), "Catches");

        return null;
    }

    private static @Nullable Reading tracker(String source, @Nullable ItemTracker<?> tracker, String countLabel) {
        if (tracker == null) return null;
        final var summary = tracker.summary();
        if (summary == null) return null;
        return new Reading(source, summary.profit(), summary.uptimeMillis(), countLabel, summary.amount());
    }

    static List<CombatHud.Line> lines(long now) {
        final var reading = current(now);
        final var out = new ArrayList<CombatHud.Line>();
        final boolean garden = config().farmingFortune && SkyblockState.mode()
            .equals("garden");
        // With no reading, the list is empty except for the Garden header and fortune row.
        if (reading == null) {
            if (garden) {
                out.add(CombatHud.Line.of("§e§lProfit §7· §fGarden"));
                out.add(fortuneLine());
            }
            return out;
        }

        // remove then put moves the source to the end of the insertion order. A bare put on an
        // existing key would keep its old position.
        LAST.remove(reading.source());
        LAST.put(reading.source(), reading); // re-inserted so the newest reading comes last

        out.add(CombatHud.Line.of("§e§lProfit §7· §f" + reading.source()));
        out.add(CombatHud.Line.of("§7Profit: " + coins(reading.profit())));
        out.add(CombatHud.Line.of(
            "§7Per hour: " + (reading.millis() >= MIN_PER_HOUR_MS ? coins(reading.perHour()) : "§8-")));
        out.add(CombatHud.Line.of("§7Time: §b" + duration(reading.millis())));
        if (!reading.countLabel().isEmpty())
            out.add(CombatHud.Line.of("§7" + reading.countLabel() + ": §e" + MiscText.addSeparators(Long.valueOf(reading.count()))));
        if (garden) out.add(fortuneLine());

        // Other sources: their last readings with at least a minute of time, minus the active one.
        final var others = new ArrayList<Reading>();
        for (var entry : LAST.values()) {
            if (!entry.source()
                .equals(reading.source()) && entry.millis() >= MIN_PER_HOUR_MS) others.addFirst(entry); // newest first
        }
        // At most three comparison rows.
        for (int i = 0; i < Math.min(3, others.size()); i++) {
            final var other = others.get(i);
            out.add(CombatHud.Line.of("§8" + other.source() + ": " + MiscText.shortFormat(Long.valueOf(Math.round(other.perHour())))
                + "/h"));
        }
        return out;
    }

    /// The Farming Fortune row, with a hint when the tab list showed no value.
    private static CombatHud.Line fortuneLine() {
        final var value = farmingFortune;
        return CombatHud.Line.of(value != null
            ? "§7Farming Fortune: §6☘" + value
            : "§7Farming Fortune: §8needs the tab list's Stats widget");
    }

    private static String coins(double value) {
        // Negative totals are shown in red.
        return (value < 0 ? "§c" : "§6") + MiscText.shortFormat(Math.round(value));
    }

    static String duration(long millis) {
        // Examples: 3,725,000 ms gives "1h 2m", 45,000 gives "45s", and negative input gives "0s".
        final var total = Math.max(0, millis / 1000);
        final var h = total / 3600;
        final var m = (total % 3600) / 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m";
        return total + "s";
    }

    private static List<CombatHud.Line> preview() {
        return List.of(CombatHud.Line.of("§e§lProfit §7· §fSlayer"), CombatHud.Line.of("§7Profit: §64.2M"),
            CombatHud.Line.of("§7Per hour: §63.1M"), CombatHud.Line.of("§7Time: §b1h 21m"),
            CombatHud.Line.of("§7Bosses: §e30"), CombatHud.Line.of("§8Frag Runs: 4.6M/h"));
    }

    // region test hooks

    public static void resetForTesting(LongSupplier clockMs) {
        clock = clockMs;
        LAST.clear();
        POWDER.reset();
        GARDEN.reset();
        lastPowderValue = -1;
        lastToolUuid = null;
        lastToolCounter = -1;
        KUUDRA_CHESTS.clear();
        kuudraRun = kuudraRuns = 0;
        kuudraStart = -1;
        wasInKuudra = false;
        farmingFortune = null;
    }

    /// Runs the Farming Fortune tab-list reader directly.
    public static void readFarmingFortuneForTesting() {
        readFarmingFortune();
    }

    public static void kuudraChestForTesting(String name, long profit) {
        onKuudraChest(name, profit);
    }

    public static void gardenToolForTesting(ItemStack tool, long now) {
        gardenTool(tool, now);
        // Repeats tick's garden step without the mode or player checks.
        GARDEN.tick(now);
    }

    public static void powderForTesting(double value, long now) {
        // Repeats tick's powder step without the mode check.
        if (lastPowderValue >= 0 && value > lastPowderValue) POWDER.gain(value - lastPowderValue, now);
        lastPowderValue = value;
        POWDER.tick(now);
    }

    public static List<String> linesForTesting(long now) {
        return lines(now).stream().map(CombatHud.Line::text)
            .toList();
    }

    // endregion
}
