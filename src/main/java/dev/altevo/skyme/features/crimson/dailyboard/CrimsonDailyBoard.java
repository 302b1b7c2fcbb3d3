/*
 * Builds a right-aligned HUD panel that sums up the Crimson Isle dailies as label/value rows:
 * faction quests, minibosses, the Dojo belt, Kuudra kills and optionally Kuudra key prices. init
 * registers the panel and hooks the inventory-open event, so that opening the Dojo's Challenges
 * menu parses each trial's score into profile storage through readChallenges. rows reads the
 * static lists of the quest, miniboss and Kuudra helpers plus those stored Dojo scores on every
 * call, and KuudraPanel sizes and draws the result. Belt thresholds come from a repo constant when
 * it holds usable data, otherwise from the bundled table.
 */
package dev.altevo.skyme.features.crimson.dailyboard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CrimsonStorageConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationApi;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonProfileStorage;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.DailyQuestHelper;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest.Quest;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest.QuestState;
import dev.altevo.skyme.features.crimson.reputationhelper.kuudra.DailyKuudraBossHelper;
import dev.altevo.skyme.features.crimson.reputationhelper.kuudra.KuudraTier;
import dev.altevo.skyme.features.crimson.reputationhelper.miniboss.CrimsonMiniBoss;
import dev.altevo.skyme.features.crimson.reputationhelper.miniboss.DailyMiniBossHelper;
import dev.altevo.skyme.features.kuudra.helper.KuudraPanel;
import dev.altevo.skyme.features.kuudra.profit.KuudraChestProfit;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.doubles.DoubleBooleanPair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One panel for the Crimson Isle dailies - faction quests, minibosses, the Dojo and Kuudra. The
 * Dojo's Challenges menu is read for the per-test scores, which are stored on the profile; the
 * rest mirror the individual helpers.
 */
public final class CrimsonDailyBoard extends HudElement {
    /**
     * Passed to the HudElement constructor as the element's identifier.
     */
    public static final String HUD_ID = "crimson_daily_board";

    /** SkyHanni repo constant holding the belt thresholds. */
    static final String BELTS_CONSTANT = "Belts";

    /** "Test of <name>" placard line of each Dojo trial. */
    private static final Pattern TEST_NAME = Pattern.compile("^Test of (?<name>.+)$");
    /** "Your Rank: <title> (<points>)" line in each trial's lore. */
    private static final Pattern TEST_RANK = Pattern.compile("^Your Rank: (?<rank>\\S+) \\((?<score>\\d+)\\)$");

    /**
     * Ordered lowest to highest; dojoText relies on that order and uses the first entry as the
     * floor, so the first threshold should be the smallest.
     */
    private static final Map<String, Integer> DEFAULT_BELTS = beltsOf(
            new String[]{"§fWhite Belt", "§eYellow Belt", "§aGreen Belt", "§9Blue Belt", "§6Brown Belt", "§8Black Belt"},
            new int[]{0, 1000, 2000, 4000, 6000, 7000});

    /** Kuudra tiers in order - the key item names the T1-T5 cost line prices. */
    private static final String[] KEY_NAMES = {
            "Kuudra Key", "Hot Kuudra Key", "Burning Kuudra Key", "Fiery Kuudra Key", "Infernal Kuudra Key",
    };

    /**
     * Private so that init is the only place an instance is created and registered.
     */
    private CrimsonDailyBoard() {
        super(HUD_ID, Component.translatable("skyme.hud.crimsonDailyBoard"));
    }

    public static void init() {
        HudManager.register(new CrimsonDailyBoard());
        // The belt thresholds can come from the repo constant.
        MiscRepo.registerSkyHanniConstant(BELTS_CONSTANT);
        // Opening the Dojo's Challenges menu refreshes the stored Dojo scores.
        MiscInventory.onFullyOpened(inventory -> {
            // The whole read runs inside the try so a bad stack or a parse error is logged and
            // does not escape into the inventory callback.
            try {
                if (inventory.title.equals("Challenges") && SkyblockState.skyblockFeaturesActive()
                        && CrimsonIsleReputationHelper.inCrimsonIsle()) readChallenges(inventory.items());
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Crimson daily board failed to read the Dojo", e);
            }
        });
        // The Kuudra key line needs prices, requested only when it is shown.
        PriceService.addDemand(PriceService.Source.BAZAAR,
                () -> config().enabled && config().showKeyCosts);
        // Both price sources get the same supplier, which reads the config on each call instead of
        // capturing values at init.
        PriceService.addDemand(PriceService.Source.LOWEST_BINS,
                () -> config().enabled && config().showKeyCosts);
    }

    /**
     * Looked up on every call, so config changes apply without re-registering anything.
     */
    static CrimsonStorageConfig.DailyBoard config() {
        return SkyMeConfigManager.get().crimsonStorage.dailyBoard;
    }

    /**
     * Reads each Dojo trial's current points off the Challenges menu lore and stores them on the
     * profile. Only saves on an actual change.
     */
    static void readChallenges(Map<Integer, ItemStack> slots) {
        // Without a loaded profile there is nowhere to store scores, so the menu is ignored.
        CrimsonProfileStorage.ProfileData stats = CrimsonProfileStorage.profileSpecific();
        if (stats == null) return;
        // Map.equals ignores order, so the comparison below only cares about names and values, not
        // slot order.
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (ItemStack stack : slots.values()) {
            if (stack == null || stack.isEmpty()) continue;
            String rawName = ChatFormatting.stripFormatting(stack.getHoverName().getString());
            if (rawName == null) continue;
            // Trimmed first because both patterns are anchored with ^ and $.
            Matcher name = TEST_NAME.matcher(rawName.trim());
            if (!name.matches()) continue;
            for (String line : ItemUtils.getLoreStrings(stack)) {
                String raw = ChatFormatting.stripFormatting(line);
                if (raw == null) continue;
                Matcher rank = TEST_RANK.matcher(raw.trim());
                // The first "Your Rank" line is taken as the trial's score.
                if (rank.matches()) {
                    // A trial name seen twice keeps the later slot's score; a digit run too large
                    // for int throws NumberFormatException, which the init callback catches and
                    // logs, leaving the stored map as it was.
                    scores.put(name.group("name"), Integer.parseInt(rank.group("score")));
                    break;
                }
            }
        }
        // An empty read leaves the stored scores alone; otherwise the whole map is replaced, so a
        // trial missing from this read drops out of storage.
        if (scores.isEmpty() || scores.equals(stats.crimsonIsle.dojoScores)) return;
        stats.crimsonIsle.dojoScores = scores;
        CrimsonProfileStorage.markDirty();
    }

    /** Belt name to its starting-point threshold, in display order. */
    private static Map<String, Integer> beltsOf(String[] names, int[] thresholds) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Names drive the loop, so the thresholds array must be at least as long; extra thresholds
        // are ignored.
        for (int i = 0; i < names.length; i++) out.put(names[i], thresholds[i]);
        return out;
    }

    /** The live belt table - the SkyHanni {@code Belts} constant, with the bundled defaults as the
     *  fallback. */
    static Map<String, Integer> belts() {
        JsonObject data = MiscRepo.getConstant(BELTS_CONSTANT);
        // A missing constant or a non-object "belts" field falls back to the bundled table.
        if (data == null || !data.has("belts") || !data.get("belts").isJsonObject()) return DEFAULT_BELTS;
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("belts").entrySet()) {
            // Each entry is parsed on its own, so one non-integer value skips only that belt.
            try { out.put(entry.getKey(), entry.getValue().getAsInt()); } catch (Exception ignored) {}
        }
        // Display order is the JSON object's key order, and dojoText expects it to ascend by
        // threshold.
        return out.isEmpty() ? DEFAULT_BELTS : out;
    }

    /** The highest belt the total points reach, with what is left to the next. Null with no
     *  scores stored yet. */
    static @Nullable String dojoText(Map<String, Integer> scores) {
        // No stored scores yields null, which rows turns into the "open the Dojo's Challenges"
        // hint.
        if (scores.isEmpty()) return null;
        int total = 0;
        for (Integer score : scores.values()) total += score;
        List<Map.Entry<String, Integer>> belts = new ArrayList<>(belts().entrySet());
        // belts() never returns an empty map, so getFirst is safe, and a total below every
        // threshold still shows the first belt.
        Map.Entry<String, Integer> current = belts.getFirst();
        for (Map.Entry<String, Integer> belt : belts) {
            // Keeps the last belt whose threshold the total reaches; with the defaults a total of
            // 6250 passes Brown at 6000 but not Black at 7000, so Brown is current.
            if (total >= belt.getValue()) current = belt;
        }
        int index = belts.indexOf(current);
        // The final belt has no next step, so it gets a check mark instead of a remaining count.
        if (index + 1 >= belts.size()) return current.getKey() + " §a✔";
        Map.Entry<String, Integer> next = belts.get(index + 1);
        // Continuing the example, 7000 - 6250 gives "750 to Black Belt"; the clamp keeps an
        // out-of-order table from showing a negative number.
        int left = Math.max(0, next.getValue() - total);
        return current.getKey() + " §7· §e" + MiscText.addSeparators(left) + " §7to " + next.getKey();
    }

    /** The four sections plus the key-price line. */
    static List<KuudraPanel.Row> rows(boolean preview) {
        List<KuudraPanel.Row> rows = new ArrayList<>();
        if (preview) {
            // Preview mode shows fixed sample rows so the HUD editor has something to place even
            // without live data.
            rows.add(new KuudraPanel.Row("§7Quests", "§a2 §7done §8· §e3 §7left §8(§a1 ready§8)"));
            rows.add(new KuudraPanel.Row("§7Minibosses", "§e3§8/§e5"));
            rows.add(new KuudraPanel.Row("", "§7Left: §5Ashfang§7, §5Bladesoul"));
            rows.add(new KuudraPanel.Row("§7Dojo", "§6Brown Belt §7· §e750 §7to §8Black Belt"));
            rows.add(new KuudraPanel.Row("§7Kuudra", "§e1§8/§e5 §7today"));
            rows.add(new KuudraPanel.Row("§7Keys", "§aT1 §6312K  §eT2 §6655K  §eT3 §61.4M"));
            rows.add(new KuudraPanel.Row("", "§eT4 §62.6M  §eT5 §64.9M"));
            return rows;
        }

        List<Quest> quests = DailyQuestHelper.quests;
        // No faction or no parsed quests yet means the Town Board has not been read, so a hint is
        // shown instead of counts.
        if (CrimsonIsleReputationApi.factionType() == null || quests.isEmpty()) {
            rows.add(new KuudraPanel.Row("§7Quests", "§8open the Town Board"));
        } else {
            int done = 0;
            int ready = 0;
            for (Quest quest : quests) {
                if (quest.state == QuestState.COLLECTED) done++;
                else if (quest.state == QuestState.READY_TO_COLLECT) ready++;
            }
            // Assumes five daily quests; ready-but-uncollected quests still count as left, so 2
            // collected and 1 ready gives "2 done · 3 left (1 ready)".
            int left = Math.max(0, 5 - done);
            String value = (done > 0 ? "§a" : "§7") + done + " §7done §8· "
                    + (left == 0 ? "§a0" : "§e" + left) + " §7left";
            if (ready > 0) value += " §8(§a" + ready + " ready§8)";
            rows.add(new KuudraPanel.Row("§7Quests", value));
        }

        List<CrimsonMiniBoss> miniBosses = DailyMiniBossHelper.miniBosses;
        // With no miniboss data the whole section, label row included, is left out.
        if (!miniBosses.isEmpty()) {
            int done = 0;
            List<String> left = new ArrayList<>();
            for (CrimsonMiniBoss boss : miniBosses) {
                if (boss.doneToday) done++;
                else left.add(boss.displayName);
            }
            rows.add(new KuudraPanel.Row("§7Minibosses", (done == miniBosses.size() ? "§a" : "§e")
                    + done + "§8/§e" + miniBosses.size()));
            // The remaining names, three per row - wrapped rows carry no label so they read as a
            // continuation.
            for (int i = 0; i < left.size(); i += 3) {
                // Five remaining bosses give one row of three and one of two, and only the first
                // carries the "Left:" prefix.
                List<String> chunk = left.subList(i, Math.min(left.size(), i + 3));
                rows.add(new KuudraPanel.Row("", (i == 0 ? "§7Left: " : "")
                        + "§5" + String.join("§7, §5", chunk)));
            }
        }

        CrimsonProfileStorage.ProfileData crimsonStats = CrimsonProfileStorage.profileSpecific();
        // A missing profile or an empty score map both fall through to the hint text.
        String dojo = crimsonStats == null ? null : dojoText(crimsonStats.crimsonIsle.dojoScores);
        rows.add(new KuudraPanel.Row("§7Dojo", dojo != null ? dojo : "§8open the Dojo's Challenges"));

        List<KuudraTier> tiers = DailyKuudraBossHelper.kuudraTiers();
        int killed = 0;
        // Counts kills across however many tiers the helper returns, which also sets the
        // denominator.
        for (KuudraTier tier : tiers) if (tier.doneToday) killed++;
        rows.add(new KuudraPanel.Row("§7Kuudra", (killed > 0 ? "§a" : "§e") + killed
                + "§8/§e" + tiers.size() + " §7today"));

        if (config().showKeyCosts) {
            List<String> parts = new ArrayList<>();
            // Always prices five tiers via KEY_NAMES; the size check below keeps a shorter tier
            // list from throwing, in which case those tiers show as not done.
            for (int tier = 1; tier <= 5; tier++) {
                DoubleBooleanPair price = KuudraChestProfit.computeKuudraKeyPrice(KEY_NAMES[tier - 1]);
                boolean done = tier - 1 < tiers.size() && tiers.get(tier - 1).doneToday;
                // A tier done today is coloured green, and a grey asterisk is appended whenever
                // the price pair's boolean is false.
                parts.add((done ? "§a" : "§e") + "T" + tier + " §6"
                        + MiscText.shortFormat(Math.round(price.leftDouble()))
                        + (price.rightBoolean() ? "" : "§8*"));
            }
            // The five entries are split three and two across a labelled row and a continuation
            // row.
            rows.add(new KuudraPanel.Row("§7Keys", String.join("  ", parts.subList(0, 3))));
            rows.add(new KuudraPanel.Row("", String.join("  ", parts.subList(3, 5))));
        }
        return rows;
    }

    private static String title() {
        return "§c§lCrimson Daily";
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public boolean shouldRender() {
        return SkyblockState.skyblockFeaturesActive() && CrimsonIsleReputationHelper.inCrimsonIsle();
    }

    @Override
    public int width(boolean preview) {
        // width, height and render each rebuild rows, so every call reflects the current helper
        // state and prices.
        return KuudraPanel.width(title(), rows(preview));
    }

    @Override
    public int height(boolean preview) {
        return KuudraPanel.height(rows(preview));
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        // 0xFF5555 is handed to KuudraPanel as the panel's accent colour.
        KuudraPanel.render(graphics, title(), rows(preview), 0xFF5555);
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int width) {
        // Default position is flush to the right edge with a four-pixel margin.
        return screenWidth - width - 4;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int height) {
        // A fixed vertical offset regardless of screen size.
        return 52;
    }

    /** Test hook: runs the menu read over synthetic slots without a live GUI. */
    public static void readChallengesForTesting(Map<Integer, ItemStack> slots) {
        readChallenges(slots);
    }

    /** Test hook: the belt line for a score map. */
    public static @Nullable String dojoTextForTesting(Map<String, Integer> scores) {
        return dojoText(scores);
    }

    /** Test hook: every live (non-preview) row as label-value text. */
    public static List<String> linesForTesting() {
        // Continuation rows have an empty label, so they come out with a leading ": ".
        return rows(false).stream().map(row -> row.label() + ": " + row.value()).toList();
    }
}
