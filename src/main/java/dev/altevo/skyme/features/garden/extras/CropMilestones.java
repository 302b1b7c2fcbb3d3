package dev.altevo.skyme.features.garden.extras;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Garden crop-milestone tracker. When a farming tool is held it tracks the crop being farmed (by tool,
 * or by the last block broken), shows the player's current tier and progress to the next (read from
 * {@code /cropmilestones}, the Garden tab list, the level-up chat message, or counted from the tool's
 * farmed_cultivating counter), the time remaining, a title countdown shortly before the next tier,
 * plus crops/minute and blocks/second rates.
 */
public final class CropMilestones {

    private CropMilestones() {
    }

    public static final String HUD_ID = "garden_crop_milestones";

    private static GardenExtrasConfig.CropMilestones config() {
        return GardenExtras.config().cropMilestones;
    }

    static final String GARDEN_CONSTANT = "Garden";

    // lore lines of the /cropmilestones menu items
    static final Pattern CROP_LORE = Pattern.compile("Harvest (?<name>.*) on .*");
    static final Pattern TOTAL = Pattern.compile("Total: (?<name>[\\d,]+)");
    // The Garden tab list reports the tier progress as a percentage: "Cactus 20: 96.26%" or
    // "Cactus 16: MAX".
    static final Pattern TAB_PERCENT = Pattern.compile("(?<crop>[\\w ]+) (?<tier>\\d+): (?<percentage>[\\d.]+)%");
    static final Pattern TAB_MAX = Pattern.compile("(?<crop>[\\w ]+) (?<tier>\\d+): MAX");
    static final Pattern LEVEL_UP = Pattern.compile("\\s*GARDEN MILESTONE (?<crop>.*) .*➜(?<tier>.*)");

    // Tool custom-data key counting farmed crops
    private static final String COUNTER_KEY = "farmed_cultivating";

    /** Per-crop tier sizes from the repo: tier → crops needed. */
    private static @Nullable JsonObject parsedRepo = null;
    private static Map<GardenCrop, List<Integer>> tiers = Map.of();

    private static @Nullable GardenCrop lastBrokenCrop = null;
    private static long lastBrokenTime = 0L;
    private static final Deque<long[]> BLOCK_BREAKS = new ArrayDeque<>(); // [time] over the reset window
    private static final Deque<long[]> COUNTER_HISTORY = new ArrayDeque<>(); // [count, time] over the reset window
    private static String counterToolId = "";
    private static long lastCounter = -1L;
    private static final Map<GardenCrop, Long> TAB_PROGRESS = new EnumMap<>(GardenCrop.class);

    private static int lastTitleWarnedLevel = -1;
    private static @Nullable Title countdownTitle = null;

    private static List<CombatHud.Line> display = List.of();

    static CombatHud hud;

    private static int ticks = 0;

    // in-memory counters written by tests only — production counts live in the active profile's data
    private static final Map<GardenCrop, Long> COUNTERS_FOR_TESTING = new EnumMap<>(GardenCrop.class);
    private static boolean useTestCounters = false;
    private static double cropsPerSecondForTesting = -1;

    public static void init() {
        MiscRepo.registerSkyHanniConstant(GARDEN_CONSTANT);
        MiscRepo.init();
        CombatProfileStorage.init();

        hud = new CombatHud(HUD_ID, "skyme.gardenExtras.hud.cropMilestones", () -> display,
                CropMilestones::preview, () -> config().progress, CropMilestones::shouldShow, false, true, 1f,
                4, 118);

        ClientTickEvents.END_CLIENT_TICK.register(mc -> GardenExtras.safe("crop milestones", () -> onTick(mc)));

        // remember the last crop block broken and record the break time for blocks/second
        ClientPlayerBlockBreakEvents.AFTER.register((lvl, player, pos, state) -> GardenExtras.safe("crop milestones", () -> {
            // Breaks outside the Garden neither set the farmed crop nor count toward
            // blocks/second.
            if (!GardenExtras.inGarden()) {
                return;
            }
            // Non-crop blocks are ignored, so they don't skew the rate.
            GardenCrop crop = GardenCrop.byBlock(state);
            if (crop == null) {
                return;
            }
            lastBrokenCrop = crop;
            lastBrokenTime = System.currentTimeMillis();
            BLOCK_BREAKS.addLast(new long[]{lastBrokenTime});
        }));

        MiscInventory.onFullyOpened(inv -> GardenExtras.safe("crop milestones",
                () -> onInventoryFullyOpened(inv.title, inv.items())));

        ClientReceiveMessageEvents.ALLOW_GAME.register((component, overlay) -> {
            // Action-bar (overlay) messages are ignored. Returning true never hides a chat
            // message.
            if (!overlay) {
                GardenExtras.safe("crop milestones", () -> onChat(MiscText.removeColor(component.getString())));
            }
            return true;
        });
    }

    private static void onTick(Minecraft mc) {
        if (!GardenExtras.inGarden()) {
            return;
        }
        long now = System.currentTimeMillis();
        // the rate window is at least 2 seconds long
        long keep = Math.max(2, config().blocksBrokenResetTime) * 1000L;
        // Break and counter times are appended in increasing order, so stale entries are always at
        // the front. For example, a reset time of 0 still keeps 2,000 ms.
        while (!BLOCK_BREAKS.isEmpty() && BLOCK_BREAKS.peekFirst()[0] + keep < now) {
            BLOCK_BREAKS.pollFirst();
        }
        while (!COUNTER_HISTORY.isEmpty() && COUNTER_HISTORY.peekFirst()[1] + keep < now) {
            COUNTER_HISTORY.pollFirst();
        }

        readToolCounter(mc.player, now);

        // once a second, re-read the Garden tab list and rebuild the display
        if (++ticks % 20 == 0) {
            readTabList(GardenExtras.tabLines());
            update();
        }
    }

    /**
     * The player's stored counter for a crop, or null when it isn't known yet (until /cropmilestones,
     * the Garden tab list or a level-up message reports it).
     */
    static @Nullable Long counter(GardenCrop crop) {
        if (useTestCounters) {
            return COUNTERS_FOR_TESTING.get(crop);
        }
        // Counters are stored per profile under the enum constant's name.
        CombatProfileStorage.ProfileData profile = CombatProfileStorage.profileSpecific();
        if (profile == null) {
            return null; // no active profile: no counter is known
        }
        return profile.cropMilestoneCounter.get(crop.name());
    }

    private static void setCounter(GardenCrop crop, long value) {
        if (useTestCounters) {
            COUNTERS_FOR_TESTING.put(crop, value);
            return;
        }
        CombatProfileStorage.ProfileData profile = CombatProfileStorage.profileSpecific();
        // Without a profile the value is dropped, and the crop stays unknown.
        if (profile == null) {
            return; // no active profile to write to
        }
        profile.cropMilestoneCounter.put(crop.name(), value);
        CombatProfileStorage.markDirty();
    }

    /** Counts farmed crops from the held tool's farmed_cultivating counter — feeds crops/minute and
     *  the farmed crop's counter. */
    private static void readToolCounter(@Nullable LocalPlayer player, long now) {
        if (player == null) {
            return;
        }
        CompoundTag data = MiscItems.customData(player.getMainHandItem());
        // The id tells tools apart. Items without an id all share the empty id.
        String id = data.getStringOr("id", "");
        // Holding anything without the counter clears the base, so the next counting tool starts
        // fresh.
        if (!data.contains(COUNTER_KEY)) {
            counterToolId = "";
            lastCounter = -1;
            return;
        }
        long count = data.getLongOr(COUNTER_KEY, 0L);
        // Switching tools, or a tool that has just gained the counter, must not count its whole
        // lifetime total as newly farmed crops.
        if (!id.equals(counterToolId) || lastCounter < 0) {
            // different tool (or fresh) — rebase without counting
            counterToolId = id;
            lastCounter = count;
            COUNTER_HISTORY.clear();
            COUNTER_HISTORY.addLast(new long[]{count, now});
            return;
        }
        long delta = count - lastCounter;
        // The stored value moves even when the counter drops, so a lower value becomes the new
        // base for later deltas.
        lastCounter = count;
        if (delta <= 0) {
            return; // unchanged or lower
        }
        COUNTER_HISTORY.addLast(new long[]{count, now});
        GardenCrop crop = currentlyFarmedCrop();
        if (crop == null) {
            return;
        }
        Long stored = counter(crop); // null = unknown crop: record rate only, no invented count
        // A delta is added only to a counter that is already known.
        if (stored != null) {
            setCounter(crop, stored + delta);
        }
    }

    /** Reads the {@code /cropmilestones} menu: the total counter per crop from each item with a
     *  {@code Harvest <crop> on ..} and a {@code Total: ..} lore line. */
    static void onInventoryFullyOpened(String title, Map<Integer, ItemStack> items) {
        if (!GardenExtras.inGarden() && !useTestCounters) {
            return;
        }
        if (!title.equals("Crop Milestones")) {
            return;
        }
        for (ItemStack item : items.values()) {
            GardenCrop crop = null;
            Long total = null;
            for (String line : MiscItems.cleanLore(item)) {
                Matcher m = CROP_LORE.matcher(line);
                // Only the first matching lore line of each kind is used per item.
                if (m.matches() && crop == null) {
                    crop = GardenCrop.byName(m.group("name"));
                }
                Matcher t = TOTAL.matcher(line);
                if (t.matches() && total == null) {
                    // Thousands separators are stripped before parsing.
                    total = Long.parseLong(t.group("name").replace(",", ""));
                }
            }
            // Items missing either line are skipped.
            if (crop != null && total != null) {
                setCounter(crop, total);
            }
        }
        update();
    }

    /** Reads tier progress from the Garden tab list:
     *  {@code Cactus 20: 96.26%} resyncs the counter, {@code Cactus 16: MAX} proves the counter is at
     *  least the tier's total requirement. Called once a second with the fresh tab lines. */
    static void readTabList(List<String> lines) {
        for (String line : lines) {
            // A MAX line can't match the percentage pattern, so the order of the two checks
            // doesn't decide anything.
            Matcher perc = TAB_PERCENT.matcher(line);
            if (perc.matches()) {
                GardenCrop crop = GardenCrop.byName(perc.group("crop"));
                if (crop == null) {
                    continue;
                }
                checkTabDifference(crop, Integer.parseInt(perc.group("tier")), Double.parseDouble(perc.group("percentage")));
                continue;
            }
            Matcher max = TAB_MAX.matcher(line);
            if (max.matches()) {
                GardenCrop crop = GardenCrop.byName(max.group("crop"));
                if (crop == null) {
                    continue;
                }
                // at least the tier's full requirement; a higher counter wins (overflow past max)
                long atLeast = totalCropsForTier(crop, Integer.parseInt(max.group("tier")));
                Long counter = counter(crop);
                // A MAX line can only raise the counter. Crops farmed past the last tier are kept.
                if (counter == null || counter < atLeast) {
                    setCounter(crop, atLeast);
                }
            }
        }
    }

    /** Estimates the counter from the tab percentage minus a 0.05% safety window, and adopts it when
     *  the counter is unknown, or when the estimate changed and is at least the safety window ahead. */
    private static void checkTabDifference(GardenCrop crop, int tier, double percentage) {
        // Without tier sizes every total would be 0, and the estimate would be meaningless.
        if (tiers().get(crop) == null) {
            return; // no repo data for this crop
        }
        long totalCropsFullTier = totalCropsForTier(crop, tier);
        long totalCropsNextTier = totalCropsForTier(crop, tier + 1);
        long tierNeededCrops = totalCropsNextTier - totalCropsFullTier;
        double safetyRange = tierNeededCrops * 0.0005;
        // Worked example: 100,000 crops in the tier at 96.26% gives a 50-crop safety range and an
        // estimate of full-tier total + 96,260 - 50 = full-tier total + 96,210. The cast rounds
        // down.
        long estimatedCounter = (long) (totalCropsFullTier
                + tierNeededCrops * (percentage / 100.0) - safetyRange);
        Long previous = TAB_PROGRESS.put(crop, estimatedCounter);
        Long current = counter(crop);
        if (current == null) {
            // unknown counter: seed from the tab estimate
            setCounter(crop, estimatedCounter);
            return;
        }
        // The first estimate for a crop whose counter is already known is only recorded. A later
        // tab reading with a different estimate is needed before it can overwrite the counter.
        if (previous != null && previous.longValue() != estimatedCounter) {
            long difference = estimatedCounter - current;
            // A negative difference never passes, so the tab list never lowers a known counter.
            // When the safety range is below one crop it casts to 0, and any estimate at or above
            // the counter is adopted.
            if (difference >= (long) safetyRange) {
                setCounter(crop, estimatedCounter);
            }
        }
    }

    /** The level-up chat message: the counter jumps to the new tier's total requirement, but never
     *  backwards. */
    static void onChat(String message) {
        if (!GardenExtras.inGarden() && !useTestCounters) {
            return;
        }
        Matcher m = LEVEL_UP.matcher(message);
        if (!m.matches()) {
            return;
        }
        // The greedy crop group stops at the last space before the old tier, so multi-word crop
        // names stay whole. This works only when the old tier itself contains no space.
        GardenCrop crop = GardenCrop.byName(m.group("crop").trim());
        if (crop == null) {
            return;
        }
        int newTier;
        try {
            String tier = m.group("tier").trim();
            newTier = tier.matches("\\d+") ? Integer.parseInt(tier) : MiscText.romanToDecimal(tier);
        } catch (RuntimeException e) { // unparseable tier
            return;
        }
        long newCounter = totalCropsForTier(crop, newTier);
        Long current = counter(crop);
        // Checking for a positive difference keeps the counter from moving backwards when a
        // repeated or stale level-up message arrives.
        if (current == null || newCounter - current > 0) {
            setCounter(crop, newCounter);
        }
    }

    /** Per-crop tier sizes from the Garden repo constant's {@code crop_milestones}; the last size
     *  repeats for every further tier. Re-parsed when the constant changes. */
    static Map<GardenCrop, List<Integer>> tiers() {
        JsonObject json = MiscRepo.getConstant(GARDEN_CONSTANT);
        // This is a reference comparison: the map is re-parsed only when the repo hands back a
        // different object. While the constant is null, the empty map is kept.
        if (json == parsedRepo) {
            return tiers;
        }
        parsedRepo = json;
        Map<GardenCrop, List<Integer>> parsed = new EnumMap<>(GardenCrop.class);
        if (json != null && json.get("crop_milestones") instanceof JsonObject milestones) {
            for (var entry : milestones.entrySet()) {
                GardenCrop crop;
                try {
                    crop = GardenCrop.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    continue; // a crop this mod doesn't know
                }
                if (!entry.getValue().isJsonArray()) {
                    continue;
                }
                List<Integer> thresholds = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    thresholds.add(element.getAsInt());
                }
                parsed.put(crop, List.copyOf(thresholds));
            }
        }
        tiers = parsed;
        return tiers;
    }

    /** Tier count of the first repo entry; all crops are taken to share one cap. */
    static int maxTier() {
        // EnumMap iterates in enum declaration order, so this is the first declared crop that has
        // repo data.
        for (List<Integer> thresholds : tiers().values()) {
            return thresholds.size();
        }
        return 0;
    }

    /** Number of crops needed to be at least in the given tier — tiers past the repo entry keep
     *  growing at the last tier's amount. */
    static long totalCropsForTier(GardenCrop crop, int tier) {
        List<Integer> thresholds = tiers().getOrDefault(crop, List.of());
        // Tier 0 or less, and crops without repo data, need nothing.
        if (tier <= 0 || thresholds.isEmpty()) {
            return 0;
        }
        long total = 0;
        int i = 0;
        for (int amount : thresholds) {
            total += amount;
            if (++i == tier) {
                return total;
            }
        }
        // Worked example with sizes [100, 200, 300]: tier 2 returns 300 from the loop. Tier 5
        // returns 600 + 300 * (5 - 3) = 1,200.
        return total + (long) thresholds.getLast() * (tier - thresholds.size());
    }

    /** The tier the counter already covers. */
    static int tierFromCropCount(GardenCrop crop, long cropCount) {
        List<Integer> thresholds = tiers().getOrDefault(crop, List.of());
        if (thresholds.isEmpty()) {
            return 0;
        }
        long total = thresholds.stream().mapToLong(i -> i).sum();
        if (cropCount < total) {
            long sum = 0;
            int tier = 0;
            for (int amount : thresholds) {
                sum += amount;
                // Worked example with sizes [100, 200, 300]: a count of 250 passes 100, stops at
                // 300 and returns tier 1. A count equal to a running sum has reached that tier.
                if (sum > cropCount) {
                    return tier;
                }
                tier++;
            }
            return tier;
        }
        // maxed out — every further tier costs the last tier's amount
        int lastTierAmount = thresholds.getLast();
        // Worked example with sizes [100, 200, 300]: a count of 900 gives 3 + (900 - 600) / 300 =
        // 4.
        return thresholds.size() + (int) ((cropCount - total) / lastTierAmount);
    }

    /** Crops a single milestone tier needs — past the repo entry every tier needs the last tier's
     *  amount. */
    static long tierAmount(GardenCrop crop, int tier) {
        List<Integer> thresholds = tiers().getOrDefault(crop, List.of());
        if (tier <= 0 || thresholds.isEmpty()) {
            return 0;
        }
        // The index is clamped to the last entry. With sizes [100, 200, 300], tier 5 reads index 2
        // and returns 300.
        return thresholds.get(Math.min(tier - 1, thresholds.size() - 1));
    }

    /** True when the counter covers the crop's last repo milestone. Unknown crops are never maxed. */
    static boolean isMaxMilestone(GardenCrop crop, long cropCount) {
        long total = tiers().getOrDefault(crop, List.of()).stream().mapToLong(i -> i).sum();
        // A crop without sizes sums to 0, which is why the total must be positive.
        return total > 0 && cropCount >= total;
    }

    private static double cropsPerSecond() {
        // the tool counter needs 2+ samples in the window
        if (cropsPerSecondForTesting >= 0) {
            return cropsPerSecondForTesting;
        }
        // At least two samples are needed, because a rate needs both a start and an end.
        if (COUNTER_HISTORY.size() < 2) {
            return 0;
        }
        long[] first = COUNTER_HISTORY.peekFirst();
        long[] last = COUNTER_HISTORY.peekLast();
        long dtSeconds = last[1] - first[1];
        // Times are in milliseconds, hence the factor 1000. Worked example: a count going from
        // 1,000 to 1,600 over 30,000 ms gives 600 * 1000 / 30,000 = 20 crops/second.
        return dtSeconds <= 0 ? 0 : (double) (last[0] - first[0]) * 1000.0 / dtSeconds;
    }

    private static double blocksPerSecond() {
        // Two breaks are the minimum for one interval.
        if (BLOCK_BREAKS.size() < 2) {
            return 0;
        }
        long dtSeconds = BLOCK_BREAKS.peekLast()[0] - BLOCK_BREAKS.peekFirst()[0];
        // This counts the intervals between breaks, not the breaks themselves. Worked example: 5
        // breaks spread over 2,000 ms give 4 * 1000 / 2,000 = 2.0 blocks/second.
        return dtSeconds <= 0 ? 0 : (double) (BLOCK_BREAKS.size() - 1) * 1000.0 / dtSeconds;
    }

    /** The crop currently being farmed — by the held tool, else the last block broken. */
    static @Nullable GardenCrop currentlyFarmedCrop() {
        String tool = GardenExtras.heldItemId();
        if (!GardenExtras.hasFarmingToolInHand()) {
            return null; // not holding a farming tool
        }
        // A tool that maps to no crop falls back to the last crop broken, which may be from
        // earlier farming.
        GardenCrop crop = GardenCrop.byTool(tool);
        // a sunflower tool farms Moonflower from time of day 12000 on
        if (crop == GardenCrop.SUNFLOWER) {
            Minecraft mc = Minecraft.getInstance();
            // Daytime clock values below 12000 keep it Sunflower.
            if (mc.level != null && mc.level.getDefaultClockTime() % 24000L >= 12000L) {
                return GardenCrop.MOONFLOWER;
            }
        }
        return crop != null ? crop : lastBrokenCrop;
    }

    /** Rebuilds {@link #display} from the farmed crop's milestone data. */
    static void update() {
        GardenCrop crop = currentlyFarmedCrop();
        display = crop == null ? List.of() : drawProgressDisplay(crop);
    }

    static List<CombatHud.Line> drawProgressDisplay(GardenCrop crop) {
        List<CombatHud.Line> lines = new ArrayList<>();
        Long counter = counter(crop);

        // Without repo data no tier can be computed, even for a known counter.
        if (tiers().isEmpty()) {
            // no milestone data from the repo
            lines.add(CombatHud.Line.of("§cMissing Milestone Repo Data!"));
            return lines;
        }
        // An unknown counter shows a prompt rather than a guessed count.
        if (counter == null) {
            lines.add(CombatHud.Line.of("§6Crop Milestones"));
            lines.add(new CombatHud.Line("§7" + crop.cropName, crop.icon(), List.of(), null));
            lines.add(CombatHud.Line.of("§cOpen §e/cropmilestones §cto update!"));
            return lines;
        }

        int currentLevel = tierFromCropCount(crop, counter);
        int availableMaxTier = maxTier();
        // With showMaxTier on, progress is shown against the capped tier. It is then counted from
        // zero, against that tier's whole cumulative requirement.
        boolean maxedTier = currentLevel < availableMaxTier && config().showMaxTier;
        // Without showMaxTier the target is simply the next tier.
        int targetTier = maxedTier ? availableMaxTier : currentLevel + 1;
        boolean isMax = isMaxMilestone(crop, counter);

        // Progress otherwise runs from the start of the current tier.
        long progress = maxedTier ? counter : counter - totalCropsForTier(crop, currentLevel);
        long amount = maxedTier ? totalCropsForTier(crop, availableMaxTier) : tierAmount(crop, currentLevel + 1);

        lines.add(CombatHud.Line.of("§6Crop Milestones"));
        String levelText = isMax
                ? "§7" + crop.cropName + " §eMAXED"
                : "§7" + crop.cropName + " §8" + currentLevel + "➜§3" + targetTier;
        lines.add(new CombatHud.Line(levelText, crop.icon(), List.of(), null));
        lines.add(CombatHud.Line.of(isMax
                ? "§7Counter: §e" + MiscText.addSeparators(counter)
                : "§e" + MiscText.addSeparators(progress) + "§8/§e" + MiscText.addSeparators(amount)));

        double toolCropsPerSecond = cropsPerSecond();
        // At the max milestone there is no next tier to time.
        if (toolCropsPerSecond > 0 && !isMax) {
            long needed = amount - progress;
            // Worked example: 3,000 crops left at 20 crops/second gives 150,000 ms.
            long timeLeftMillis = (long) ((needed / toolCropsPerSecond) * 1000.0);
            tryWarn(timeLeftMillis, "§b" + crop.cropName + " " + targetTier + " in ", currentLevel);
            lines.add(CombatHud.Line.of("§7In §b" + GardenExtras.formatDuration(timeLeftMillis,
                    config().highestTimeFormat.ordinal(), 6)));
        }

        if (toolCropsPerSecond > 0) {
            lines.add(CombatHud.Line.of("§7Crops/Minute§8: §e"
                    + MiscText.addSeparators(Math.round(toolCropsPerSecond * 60))));
        }
        double bps = blocksPerSecond();
        if (bps > 0) {
            lines.add(CombatHud.Line.of("§7Blocks/Second§8: §e"
                    + String.format(Locale.ROOT, "%." + Math.clamp(config().blocksBrokenPrecision, 0, 6) + "f", bps)));
        }
        return lines;
    }

    /** Shows a title countdown once per tier when the next tier is at most six seconds away while
     *  farming; otherwise removes it. */
    private static void tryWarn(long millisLeft, String titleText, int currentLevel) {
        // The countdown is shown only while crops are actively being broken. Idling near the next
        // tier removes it.
        boolean farming = System.currentTimeMillis() - lastBrokenTime < 500; // broke a crop in the last half second
        if (!config().warnClose || !farming || millisLeft > 6000) {
            if (countdownTitle != null) {
                TitleContainer.removeTitle(countdownTitle);
            }
            countdownTitle = null;
            return;
        }
        // A level is warned at most once. The warning is not repeated for the same level even
        // after the title has been removed and farming resumes.
        if (currentLevel == lastTitleWarnedLevel || countdownTitle != null) {
            return; // this level was already warned, or a countdown is still shown
        }
        lastTitleWarnedLevel = currentLevel;
        countdownTitle = new Title(Component.literal(titleText + GardenExtras.formatDuration(millisLeft, 4, 1)));
        // The title duration is in ticks of 50 ms, with a minimum of 20 ticks (1 second). For
        // example, 6,000 ms left gives 120 ticks.
        TitleContainer.addTitle(countdownTitle, (int) Math.max(20, millisLeft / 50));
        Minecraft mc = Minecraft.getInstance();
        // the note-block pling is the fallback sound
        SkyMeSounds.play(SkyMeSound.CROP_MILESTONE_WARNING,
                () -> mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 1f)));
    }

    private static List<CombatHud.Line> preview() {
        return List.of(
                CombatHud.Line.of("§6Crop Milestones"),
                new CombatHud.Line("§7Wheat §812➜§313",
                        GardenCrop.WHEAT.icon(), List.of(), null),
                CombatHud.Line.of("§e12,300§8/§e100,000"),
                CombatHud.Line.of("§7In §b12m 34s"),
                CombatHud.Line.of("§7Crops/Minute§8: §e12,345"),
                CombatHud.Line.of("§7Blocks/Second§8: §e19.85"));
    }

    private static boolean shouldShow() {
        if (!config().progress || !GardenExtras.inGarden()) {
            return false;
        }
        // Outside the Garden, or with progress disabled, the HUD never shows.
        return config().showWithoutTool || GardenExtras.hasFarmingToolInHand();
    }

    // ---- test seams ----

    /** Switches to in-memory test counters and a fixed crops-per-second rate. */
    public static void setForTesting(boolean test, double cropsPerSecond) {
        useTestCounters = test;
        // Clearing the tab estimates too gives each test a first-reading state.
        COUNTERS_FOR_TESTING.clear();
        TAB_PROGRESS.clear();
        cropsPerSecondForTesting = cropsPerSecond;
    }

    public static @Nullable Long counterForTesting(GardenCrop crop) {
        return counter(crop);
    }

    public static void readMenuForTesting(Map<Integer, ItemStack> items) {
        onInventoryFullyOpened("Crop Milestones", items);
    }

    public static void readTabListForTesting(List<String> lines) {
        readTabList(lines);
    }

    public static void onChatForTesting(String message) {
        onChat(message);
    }

    public static List<CombatHud.Line> displayForTesting(GardenCrop crop) {
        // This sets the shared display, just as update() does.
        display = drawProgressDisplay(crop);
        return display;
    }

    public static CombatHud hudForTesting() {
        return hud;
    }

    public static long totalCropsForTierForTesting(GardenCrop crop, int tier) {
        return totalCropsForTier(crop, tier);
    }
}
