/*
 * Turns one player's parsed mining data into the five sub-tabs of the profile viewer's Mining page
 * and routes drawing and input to whichever sub-tab is selected. The constructor builds the card
 * lists once: each sub-tab gets a left column, a right column and its own MiningScroll. Sub-tab 1
 * is the exception; HotmTreeView draws it and handles its input, so its two lists stay empty.
 * Sub-tabs 3 and 4 take perk costs from the NEU repository, so render rebuilds just those two
 * whenever the repository generation changes. Without mining data, render draws a centred notice
 * and every input handler returns false.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Mining tab of the profile viewer: overview, Heart of the Mountain tree, Forge,
 * Glacite Tunnels and essence shops. Forge times use the NEU repository's recipes
 * ({@link ForgeTimes}); the essence shop costs come from the same repository.
 */
public class MiningTab implements PvModernPage {

    /**
     * The position in this array is the sub-tab index used everywhere below (0 overview, 1 tree, 2
     * forge, 3 glacite, 4 essence). Its length also sizes the left, right and scrolls collections,
     * so reordering it desynchronises the hard-coded indices in the build and render methods.
     */
    private static final String[] SUB_TABS = {"Overview", "Heart of the Mountain", "Forge",
            "Glacite Tunnels", "Essence Shops"};

    /** Pickaxe ability ids and their display names. */
    private static final Map<String, String> ABILITIES = Map.of(
            "mining_speed_boost", "Mining Speed Boost",
            "pickobulus", "Pickobulus",
            "anomalous_desire", "Tunnel Vision",
            "maniac_miner", "Maniac Miner",
            "gemstone_infusion", "Gemstone Infusion",
            "sheer_force", "Sheer Force");

    /** perk id, display name, max level. */
    private static final String[][] GOLD_PERKS = {
            {"heart_of_gold", "Heart of Gold", "5"},
            {"treasures_of_the_earth", "Treasure of the Earth", "5"},
            {"dwarven_training", "Dwarven Training", "3"},
            {"unbreaking", "Unbreaking", "5"},
            {"eager_miner", "Eager Miner", "10"},
            {"midas_lure", "Midas Lure", "10"}
    };
    /**
     * Same layout as GOLD_PERKS. The third column is read with Integer.parseInt in shopCard and
     * perkLine, so it must stay a plain decimal integer.
     */
    private static final String[][] DIAMOND_PERKS = {
            {"radiant_fisher", "Radiant Fisher", "10"},
            {"diamond_in_the_rough", "Diamond in the Rough", "5"},
            {"rhinestone_infusion", "Rhinestone Infusion", "10"},
            {"under_pressure", "Under Pressure", "5"},
            {"high_roller", "High Roller", "1"},
            {"return_to_sender", "Return to Sender", "10"}
    };
    /**
     * These perks go on the Glacite Tunnels sub-tab (index 3), not the Essence Shops one, and
     * their costs come from the ESSENCE_FOSSIL shop entry.
     */
    private static final String[][] FOSSIL_PERKS = {
            {"prehistorian", "Prehistorian", "10"},
            {"resourceful", "Resourceful", "5"},
            {"chilled_to_the_bone", "Chilled To The Bone", "10"},
            {"dwarven_expertise", "Dwarven Expertise", "10"},
            {"sleight_of_hand", "Sleight Of Hand", "1"},
            {"cut_loose", "Cut Loose", "5"}
    };
    /** perk id, display name, max level, essence type. */
    private static final String[][] OTHER_PERKS = {
            {"fungus_fortuna", "Fungus Fortuna", "10", "CRIMSON"},
            {"harena_fortuna", "Harena Fortuna", "10", "CRIMSON"},
            {"frozen_skin", "Frozen Skin", "5", "ICE"}
    };

    /**
     * A single snapshot shared with the tree view and the forge-time calculator. It is never
     * rebuilt, so every card except the shop cards reflects the profile as it was at construction.
     */
    private final MiningData data;
    /**
     * Its selected() index is the only thing render, mouseScrolled and keyPressed use to pick the
     * sub-tab.
     */
    private final PvSubTabs subTabs;
    /**
     * Handles sub-tab 1 entirely: drawing, clicks, scrolling and keys.
     */
    private final HotmTreeView tree;
    /**
     * One list of cards per sub-tab, indexed like SUB_TABS. Index 1 is created but never filled.
     */
    private final List<List<MiningCards.Card>> left = new ArrayList<>();
    private final List<List<MiningCards.Card>> right = new ArrayList<>();
    /**
     * One scroll state per sub-tab, so each card sub-tab keeps its own position when the user
     * switches away and back. The entry at index 1 is never used.
     */
    private final MiningScroll[] scrolls = new MiningScroll[SUB_TABS.length];
    private final ForgeTimes forgeTimes;
    /**
     * The repository generation the shop sub-tabs were last built from. render compares it with
     * the current generation to decide when to rebuild them.
     */
    private int shopsGeneration;

    /**
     * The lists and scrolls must be created before the build calls, because those methods write
     * straight into left.get(i) and right.get(i).
     */
    public MiningTab(PvContext context) {
        this.data = new MiningData(context.playerProfile());
        this.tree = new HotmTreeView(data);
        this.forgeTimes = new ForgeTimes(data);
        this.subTabs = new PvSubTabs("mining", List.of(
                new PvSubTabs.Entry(SUB_TABS[0], new ItemStack(Items.DIAMOND_PICKAXE)),
                new PvSubTabs.Entry(SUB_TABS[1], new ItemStack(Items.EMERALD)),
                new PvSubTabs.Entry(SUB_TABS[2], new ItemStack(Items.ANVIL)),
                new PvSubTabs.Entry(SUB_TABS[3], new ItemStack(Items.PACKED_ICE)),
                new PvSubTabs.Entry(SUB_TABS[4], MiningIcons.GOLD_ESSENCE)));
        // Fills every index, including 1, so later index lookups by sub-tab number never go out of
        // range.
        for (int i = 0; i < SUB_TABS.length; i++) {
            left.add(new ArrayList<>());
            right.add(new ArrayList<>());
            scrolls[i] = new MiningScroll();
        }
        // Overview and Forge are built only here. Shops are built here once and then again from
        // render after each repository reload.
        buildOverview();
        buildForge();
        buildShops();
    }

    private void buildShops() {
        // Glacite Tunnels and Essence Shops depend on the repo's essence shop costs,
        // so both sub-tabs are rebuilt for each repo generation.
        shopsGeneration = NeuRepoManager.generation();
        // Reads the shop data before clearing anything. If the repository is not loaded or fails
        // to parse, essenceShops returns an empty map, and the shop cards are still built, just
        // without cost lines.
        Map<String, JsonObject> shops = essenceShops();
        // Only sub-tabs 3 and 4 are cleared, so a rebuild does not stack duplicate cards there and
        // leaves the overview and forge cards alone.
        for (int sub = 3; sub <= 4; sub++) {
            left.get(sub).clear();
            right.get(sub).clear();
        }
        buildGlacite(shops);
        buildEssence(shops);
    }

    /** Sub-tab 0: HOTM progress, powders, Sky Mall; crystals, hollows and progress counters. */
    private void buildOverview() {
        // Everything here goes into sub-tab 0. The left column ends up holding the HOTM and Powder
        // cards; the right column gets Crystals, Crystal Hollows and Progress, in that order.
        List<MiningCards.Card> lc = left.get(0);
        List<MiningCards.Card> rc = right.get(0);

        // May be null. In that case the preset, core, token and ability stats are skipped, Sky
        // Mall shows as locked, and the powder figures fall back to the shared pool.
        MiningData.Preset preset = data.selected();

        // HOTM + preset + tokens + core + Sky Mall
        boolean maxed = data.tierInfo.maxed();
        // The header's tier text turns gold only when tierInfo reports maxed.
        MiningCards.Card hotm = new MiningCards.Card("HOTM", MiningIcons.vanilla(Items.DIAMOND_PICKAXE))
                .right("Tier " + data.tier + "/10", maxed ? 0xFFFFC857 : 0xFFE6EAF0);
        List<Component> hotmTip = new ArrayList<>();
        hotmTip.add(MiningCards.title("HOTM Tier " + data.tier));
        hotmTip.add(MiningCards.pair("Total XP ", PvKit.full(data.hotmXp)));
        // Three cases: maxed shows "Max tier", tier 1–9 shows progress lines, and tier 0 adds
        // neither.
        if (maxed) {
            hotmTip.add(Component.literal("Max tier").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (data.tier > 0) {
            hotmTip.add(MiningCards.pair("To tier " + (data.tier + 1) + " ",
                    PvKit.full(data.tierInfo.xpInLevel()) + " / "
                            + PvKit.full(data.tierInfo.xpForNext()) + " ("
                            + PvKit.percent(data.tierInfo.fill()) + ")"));
            // Remaining XP is the fixed total 1,247,000 minus total XP, clamped at zero. For
            // example, hotmXp 1,000,000 gives "247,000 left", and anything above the total gives
            // 0.
            hotmTip.add(MiningCards.pair("To tier 10 ",
                    PvKit.full(Math.max(0L, 1_247_000L - data.hotmXp)) + " left"));
        }
        // Tells the reader whether the figures came from the legacy data path or from the
        // skill-tree path of MiningData.
        hotmTip.add(MiningCards.dark(data.source == MiningData.Source.LEGACY
                ? "From the old Heart of the Mountain data (this profile has no newer skill tree)"
                : "From the player's Heart of the Mountain tree"));
        hotm.tooltip(hotmTip);
        // Bar fill is 1 when maxed and forced to 0 at tier 0 whatever tierInfo says; otherwise it
        // is tierInfo.fill(). Maxed bars use the maxed colour and show total XP instead of
        // in-level progress.
        hotm.add(MiningCards.bar("HOTM XP",
                maxed ? "Maxed · " + PvKit.compact(data.hotmXp)
                        : PvKit.compact(data.tierInfo.xpInLevel()) + " / "
                                + PvKit.compact(data.tierInfo.xpForNext()),
                maxed ? 1 : data.tier == 0 ? 0 : data.tierInfo.fill(),
                maxed ? PvKit.maxedColor() : PvKit.progressColor(),
                hotmTip));
        if (preset != null) {
            int coreLevel = preset.core();
            // The token total depends on both tier and core level; the tooltip below explains how
            // it adds up.
            int tokens = MiningData.tokens(data.tier, coreLevel);
            List<Component> presetTip = new ArrayList<>();
            presetTip.add(MiningCards.title("HOTM presets"));
            // Counts only the presets that actually get listed, so the "n of m" text matches the
            // tooltip lines.
            int unlocked = 0;
            // a preset that is the same object as preset 1 is listed once, unless it is selected
            for (int i = 1; i <= 5; i++) {
                MiningData.Preset p = data.presets[i];
                // Empty slots are skipped. So is a slot from 2 to 5 that holds the very same
                // object as slot 1 (compared by reference, not by contents), unless it is the
                // selected slot. For example, if presets[3] == presets[1] and selectedSlot is 2,
                // slot 3 is not listed.
                if (p == null || (i > 1 && p == data.presets[1]
                        && i != data.selectedSlot)) continue;
                unlocked++;
                boolean sel = i == data.selectedSlot;
                presetTip.add(Component.literal((sel ? "▶ " : "  ") + "Preset " + i
                                + (p.name().isBlank() ? "" : " – "))
                        .withStyle(sel ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                        .append(p.name().isBlank() ? Component.empty()
                                : MiningCards.legacy(p.name())));
            }
            presetTip.add(MiningCards.dark("See them in the Heart of the Mountain sub-tab"));
            // Shows "2 of 3" style text only when more than one preset was counted; with a single
            // preset it shows just the slot number.
            hotm.add(MiningCards.stat(MiningIcons.vanilla(Items.BOOK), "Preset",
                    data.selectedSlot + (unlocked > 1 ? " of " + unlocked : ""),
                    0xFFE6EAF0, presetTip));
            // Holds three amounts, shown in the tooltip in array order with three different colour
            // codes.
            long[] coreSpent = MiningData.coreSpent(coreLevel);
            hotm.add(MiningCards.stat(MiningIcons.vanilla(Items.REDSTONE_BLOCK), "Core",
                    coreLevel + "/" + 10, coreLevel >= 10 ? 0xFFFFC857 : 0xFFE6EAF0, List.of(
                            MiningCards.title("Core of the Mountain"),
                            MiningCards.gray("(\"Peak of the Mountain\" before 2025)"),
                            MiningCards.pair("Level ", coreLevel + "/10"),
                            MiningCards.legacy("\u00a77Powder in it: \u00a72" + PvKit.compact(coreSpent[0])
                                    + " \u00a77/ \u00a7d" + PvKit.compact(coreSpent[1])
                                    + " \u00a77/ \u00a7b" + PvKit.compact(coreSpent[2])),
                            MiningCards.dark("Shared by every preset"))));
            // A negative tokensSpent marks the value as missing from the profile. The tooltip and
            // label then switch to showing only the total.
            boolean spentKnown = preset.tokensSpent() >= 0;
            List<Component> tokensTip = new ArrayList<>(List.of(
                    MiningCards.title("Tokens of the Mountain"),
                    MiningCards.pair("Spent in this preset ",
                            spentKnown ? String.valueOf(preset.tokensSpent()) : "unknown"),
                    MiningCards.pair("From tier and Core ", String.valueOf(tokens))));
            if (spentKnown) {
                // Free tokens are clamped at zero, so a preset reporting more spent than the
                // computed total shows 0 rather than a negative number.
                tokensTip.add(MiningCards.pair("Free ",
                        String.valueOf(Math.max(0, tokens - preset.tokensSpent()))));
            } else {
                tokensTip.add(MiningCards.gray("Hypixel didn't send how many of them this preset spent"));
            }
            tokensTip.add(MiningCards.dark("Tiers give 1+2+2+2+2+2+3+2+2+2, the Core 5 more"));
            hotm.add(MiningCards.stat(MiningIcons.vanilla(Items.EMERALD),
                    spentKnown ? "Tokens spent" : "Tokens",
                    spentKnown ? preset.tokensSpent() + "/" + tokens
                            : String.valueOf(tokens), 0xFFE6EAF0, tokensTip));
            // An empty ability id shows "None". An id not in ABILITIES falls back to
            // MiningData.capitalise of the raw id rather than failing.
            String ability = preset.ability().isEmpty() ? "None"
                    : ABILITIES.getOrDefault(preset.ability(), MiningData.capitalise(preset.ability()));
            hotm.add(MiningCards.stat(MiningIcons.vanilla(Items.EMERALD_BLOCK), "Ability",
                    ability, 0xFFFFC857, List.of(
                            MiningCards.title("Selected pickaxe ability"),
                            MiningCards.gray(ability),
                            MiningCards.gray(coreLevel >= 2
                                    ? "Level 2 (Core of the Mountain 2+)" : "Level 1"))));
        }
        List<Component> skyMallTip = new ArrayList<>();
        skyMallTip.add(MiningCards.title("Sky Mall"));
        // The buff text is shown even when the perk is locked; only the stat value changes to
        // "Perk locked".
        skyMallTip.add(MiningCards.gray(data.skyMall.isEmpty() ? "No buff recorded"
                : MiningData.skyMallLong(data.skyMall)));
        // Only values above 10^12 are treated as a timestamp to format with ForgeTimes.ago. Zero
        // or small values skip the "Picked" line.
        if (data.skyMallChanged > 1_000_000_000_000L) {
            skyMallTip.add(MiningCards.pair("Picked ", ForgeTimes.ago(data.skyMallChanged)));
        }
        skyMallTip.add(MiningCards.dark("A new buff every SkyBlock day; only with the Sky Mall perk"));
        // Requires a selected preset with the sky_mall perk above level 0. A null preset always
        // counts as locked.
        boolean skyMallPerk = preset != null && preset.level("sky_mall") > 0;
        hotm.add(MiningCards.stat(MiningIcons.vanilla(Items.BELL), "Sky Mall",
                skyMallPerk ? MiningData.skyMallName(data.skyMall) : "Perk locked",
                skyMallPerk ? 0xFFE6EAF0 : 0xFFA3ACB9,
                skyMallTip));
        lc.add(hotm);

        // powders: compact values, full numbers in the tooltip
        MiningCards.Card powder = new MiningCards.Card("Powder", MiningIcons.powder(0))
                .right("free/all", 0xFFA3ACB9)
                .tooltip(List.of(MiningCards.title("Powder"),
                        MiningCards.gray("Available now / earned in all")));
        // Iterates the three powder types in the index order of POWDER_NAMES, POWDER_CODES and
        // POWDER_COLORS.
        for (int i = 0; i < 3; i++) {
            // Without a preset, a Powder is built from the pool value: it fills the first and last
            // components and the two middle ones are zero, so available equals total and spent and
            // core read as 0.
            MiningData.Powder p = preset != null ? data.powder(preset, i)
                    : new MiningData.Powder(data.pool[i], 0, 0, data.pool[i]);
            List<Component> tip = new ArrayList<>();
            // Each POWDER_CODES entry is a two-character formatting code. Its second character is
            // passed to ChatFormatting.getByCode to colour the title.
            tip.add(Component.literal(MiningData.POWDER_NAMES[i] + " Powder")
                    .withStyle(ChatFormatting.getByCode(MiningData.POWDER_CODES[i].charAt(1))));
            tip.add(MiningCards.pair("Available ", PvKit.full(p.available())));
            tip.add(MiningCards.pair("Spent on perks ", PvKit.full(p.spent())));
            // The core line and the per-preset note appear only for skill-tree data; legacy data
            // shows neither.
            if (data.source == MiningData.Source.SKILL_TREE) {
                tip.add(MiningCards.pair("In the Core of the Mountain ", PvKit.full(p.core())));
            }
            tip.add(MiningCards.pair("Earned in all ", PvKit.full(p.total())));
            if (data.source == MiningData.Source.SKILL_TREE) {
                tip.add(MiningCards.dark("Every preset spends the same pool on its own;"));
                tip.add(MiningCards.dark("these numbers are for preset "
                        + data.selectedSlot + " (in use)"));
            }
            powder.add(MiningCards.stat(MiningIcons.powder(i), MiningData.POWDER_NAMES[i],
                    PvKit.compact(p.available()) + " / " + PvKit.compact(p.total()),
                    MiningData.POWDER_COLORS[i], tip));
        }
        lc.add(powder);

        // commissions, mining fiesta, rock milestones and ColeWeight
        MiningCards.Card progress = new MiningCards.Card("Progress",
                MiningIcons.vanilla(Items.WRITABLE_BOOK));
        // Commission milestones are compared against 6. Reaching 6 or more turns the value gold.
        progress.add(MiningCards.stat(MiningIcons.vanilla(Items.PAPER), "Commissions",
                data.commissionMilestone + "/6",
                data.commissionMilestone >= 6 ? 0xFFFFC857 : 0xFFE6EAF0, List.of(
                        MiningCards.title("Commission milestones"),
                        MiningCards.pair("Reached ", "Tier " + data.commissionMilestone + " of 6"),
                        MiningCards.dark("From the claimed milestone rewards"))));
        progress.add(MiningCards.stat(MiningIcons.vanilla(Items.FIREWORK_ROCKET), "Fiesta ores",
                PvKit.full(data.fiestaOres), 0xFFE6EAF0, List.of(
                        MiningCards.title("Mining Fiesta"),
                        MiningCards.pair("Ores mined during Fiestas ", PvKit.full(data.fiestaOres)))));
        // A negative rank means no rock milestone was reached. Otherwise it indexes ROCK_RARITIES
        // and also selects the colour via rarityColor.
        int rock = data.rockRarity();
        List<Component> rockTip = new ArrayList<>();
        rockTip.add(MiningCards.title("Rock pet milestone"));
        rockTip.add(MiningCards.pair("Ores mined ", PvKit.full(data.oresMined)));
        for (int i = 0; i < MiningData.ROCK_ORES.length; i++) {
            // Each rarity row is marked reached when oresMined meets that row's threshold in
            // ROCK_ORES.
            boolean hit = data.oresMined >= MiningData.ROCK_ORES[i];
            // Unreached rows drop the first two characters of the rarity string (its colour code)
            // and use dark-gray strikethrough instead.
            rockTip.add(MiningCards.legacy((hit ? MiningData.ROCK_RARITIES[i]
                            : "\u00a78\u00a7m" + MiningData.ROCK_RARITIES[i].substring(2))
                    + " Rock \u00a77(" + PvKit.compact(MiningData.ROCK_ORES[i]) + ")"));
        }
        // getString() strips the legacy colour codes so the stat shows plain text, and the colour
        // is supplied separately.
        progress.add(MiningCards.stat(MiningIcons.repo("ROCK;4", Items.COBBLESTONE), "Rock pet",
                rock < 0 ? "None" : MiningCards.legacy(MiningData.ROCK_RARITIES[rock]).getString(),
                rock < 0 ? 0xFFA3ACB9 : rarityColor(rock), rockTip));
        // Formatted with Locale.US so the thousands separator and decimal point do not change with
        // the user's locale.
        progress.add(MiningCards.stat(MiningIcons.vanilla(Items.GOLDEN_PICKAXE), "ColeWeight",
                String.format(Locale.US, "%,.1f", data.coleWeightTotal), 0xFFFFC857,
                coleTooltip()));

        // ---- right column: crystals, hollows, progress ----

        int collected = 0;
        // One grid cell per crystal, and the loop also counts found crystals for the header.
        List<MiningCards.Cell> cells = new ArrayList<>();
        for (MiningData.Crystal crystal : data.crystals) {
            if (crystal.found()) collected++;
            // Placed takes precedence over found for the symbol and colour, so a placed crystal
            // shows the cyan diamond even though it also counts as found.
            cells.add(new MiningCards.Cell(
                    MiningIcons.repo(crystal.id().toUpperCase(Locale.ROOT), Items.AMETHYST_SHARD),
                    crystal.placedNow() ? "◆" : crystal.found() ? "✔" : "✖",
                    crystal.placedNow() ? 0xFF55FFFF : crystal.found() ? 0xFF55FF55 : 0xFFFF5555,
                    false,
                    List.of(
                            MiningCards.legacy(crystal.color() + crystal.name() + " Crystal"),
                            MiningCards.legacy("\u00a77State: " + (crystal.placedNow() ? "\u00a7bPlaced"
                                    : crystal.found() ? "\u00a7aFound" : "\u00a7cMissing")),
                            MiningCards.pair("Found ", PvKit.full(crystal.timesFound()) + " times"),
                            MiningCards.pair("Placed ", PvKit.full(crystal.placed()) + " times"))));
        }
        // The header reads collected/total and turns gold only when every listed crystal is found.
        MiningCards.Card crystals = new MiningCards.Card("Crystals",
                MiningIcons.repo("JADE_CRYSTAL", Items.AMETHYST_SHARD))
                .right(collected + "/" + data.crystals.size(),
                        collected == data.crystals.size() ? 0xFFFFC857 : 0xFFE6EAF0)
                .tooltip(List.of(MiningCards.title("Crystals"),
                        MiningCards.legacy("\u00a7a\u2714 \u00a77Found  \u00a7b\u25c6 \u00a77Placed "
                                + "(counts as found)  \u00a7c\u2716 \u00a77Missing")));
        // The note is added above the grid, and the grid is still drawn, showing every crystal as
        // missing.
        if (!data.hasCrystals) crystals.add(MiningCards.note("No crystals found yet", 0xFFA3ACB9));
        crystals.add(MiningCards.grid(cells));
        List<Component> nucleusTip = new ArrayList<>();
        nucleusTip.add(MiningCards.title("Crystal Nucleus runs"));
        nucleusTip.add(MiningCards.pair("From the crystals ", PvKit.full(data.nucleusRuns)));
        nucleusTip.add(MiningCards.dark("The fewest times any of Jade, Amber, Amethyst,"));
        nucleusTip.add(MiningCards.dark("Sapphire and Topaz was placed"));
        // Hypixel's own counter is listed only when it is positive; otherwise only the value
        // computed from placements appears.
        if (data.apiNucleusRuns > 0) {
            nucleusTip.add(MiningCards.pair("Hypixel's own counter ", PvKit.full(data.apiNucleusRuns)));
        }
        crystals.add(MiningCards.stat(MiningIcons.vanilla(Items.BEACON), "Nucleus runs",
                PvKit.full(data.nucleusRuns), 0xFFE6EAF0, nucleusTip));
        rc.add(crystals);

        // crystal hollows
        MiningCards.Card hollows = new MiningCards.Card("Crystal Hollows",
                MiningIcons.vanilla(Items.PRISMARINE_SHARD));
        hollows.add(MiningCards.stat(MiningIcons.repo("GOBLIN_EGG", Items.EGG), "Goblin King quests",
                String.valueOf(data.goblinKingQuests), 0xFFE6EAF0, List.of(
                        MiningCards.title("Goblin Queen's Den"),
                        MiningCards.pair("King Yolkar quests completed ",
                                String.valueOf(data.goblinKingQuests)))));
        hollows.add(MiningCards.stat(MiningIcons.vanilla(Items.MOSSY_STONE_BRICKS), "Temple",
                data.jungleTempleOpen ? "Open" : "Closed",
                data.jungleTempleOpen ? 0xFF5BE38A : 0xFFA3ACB9, List.of(
                        MiningCards.title("Jungle Temple"),
                        MiningCards.gray(data.jungleTempleOpen ? "The door is open"
                                : "The door is still closed"))));
        hollows.add(MiningCards.stat(MiningIcons.vanilla(Items.CLOCK), "Professor",
                data.talkedToProfessor ? "Met" : "Not yet",
                data.talkedToProfessor ? 0xFF5BE38A : 0xFFA3ACB9, List.of(
                        MiningCards.title("Lost Precursor City"),
                        MiningCards.pair("Talked to Professor Robot ",
                                data.talkedToProfessor ? "Yes" : "No"),
                        MiningCards.pair("Parts delivered ", data.precursorParts + "/6"))));
        // The Progress card was built earlier but is added last, so it sits below Crystal Hollows
        // in the right column.
        rc.add(hollows);
        rc.add(progress);
    }

    /** ColeWeight tooltip: per-category totals plus the biggest single lines. */
    private List<Component> coleTooltip() {
        // The header repeats the total. Below it come per-category sums, a blank line, then at
        // most eight individual lines.
        List<Component> tip = new ArrayList<>();
        tip.add(MiningCards.title("ColeWeight "
                + String.format(Locale.US, "%,.1f", data.coleWeightTotal)));
        // Insertion order keeps categories in the order they first appear in data.coleWeight, and
        // merge sums the weights of repeated categories.
        Map<String, Double> byCat = new java.util.LinkedHashMap<>();
        for (MiningData.WeightLine line : data.coleWeight) {
            byCat.merge(line.category(), line.weight(), Double::sum);
        }
        for (Map.Entry<String, Double> e : byCat.entrySet()) {
            tip.add(MiningCards.pair(e.getKey() + " ",
                    String.format(Locale.US, "%,.1f", e.getValue())));
        }
        tip.add(Component.empty());
        // Drops lines under 0.05 weight, sorts by weight from high to low and keeps the top eight.
        // For example, weights 3.2, 0.04 and 1.5 list as 3.2 then 1.5.
        data.coleWeight.stream().filter(w -> w.weight() >= 0.05)
                .sorted((a, b) -> Double.compare(b.weight(), a.weight())).limit(8)
                .forEach(w -> tip.add(MiningCards.legacy("\u00a78 " + w.label() + " \u00a77"
                        + PvKit.compact(w.amount()) + " \u00a78\u2192 \u00a76"
                        + String.format(Locale.US, "%.1f", w.weight()))));
        tip.add(MiningCards.dark("One weight per listed amount (quartzfox's thresholds)"));
        return tip;
    }

    /**
     * Maps rock rarity rank to an ARGB colour. Rank 0 and any rank above 4 fall to white.
     */
    private static int rarityColor(int rank) {
        return switch (rank) {
            case 1 -> 0xFF55FF55;
            case 2 -> 0xFF5555FF;
            case 3 -> 0xFFAA00AA;
            case 4 -> 0xFFFFAA00;
            default -> 0xFFFFFFFF;
        };
    }

    /** Sub-tab 2: the items in the forge and the forge speed. */
    private void buildForge() {
        // Sub-tab 2: the item list goes in the left column and the speed card in the right.
        List<MiningCards.Card> lc = left.get(2);
        List<MiningCards.Card> rc = right.get(2);

        MiningCards.Card cooking = new MiningCards.Card("Forge",
                MiningIcons.vanilla(Items.ANVIL))
                .right(data.forge.size() + " in use", 0xFFA3ACB9);
        // Distinguishes a profile that never used the Forge from one with an empty Forge; only one
        // of the two notes is added.
        if (!data.hasForge) {
            cooking.add(MiningCards.note(
                    "No Forge data \u2013 the player hasn't used the Forge yet", 0xFFA3ACB9));
        } else if (data.forge.isEmpty()) {
            cooking.add(MiningCards.note("Nothing is being forged", 0xFFA3ACB9));
        }
        // ForgeTimes builds each line, including the time handling based on the recipes.
        for (MiningData.ForgeItem item : data.forge) {
            cooking.add(forgeTimes.line(item));
        }
        lc.add(cooking);

        MiningCards.Card speed = new MiningCards.Card("Forge speed",
                MiningIcons.vanilla(Items.CLOCK));
        // A level of 0 shows "Locked" and a 0% reduction. Any other level shows the reduction as
        // one minus ForgeTimes.quickForgeMultiplier(qf).
        int qf = forgeTimes.quickForge();
        speed.add(MiningCards.stat(MiningIcons.vanilla(Items.EMERALD), "Quick Forge",
                qf == 0 ? "Locked" : qf + "/20", 0xFFE6EAF0, List.of(
                        MiningCards.title("Quick Forge"),
                        MiningCards.pair("Level ", qf + "/20"),
                        MiningCards.pair("Forge time ", qf == 0 ? "-0%"
                                : "-" + PvKit.percent(1 - ForgeTimes.quickForgeMultiplier(qf))),
                        MiningCards.dark("From the HOTM preset in use"))));
        // the mayor can change while the tab is open, so the value is read on each use
        speed.add(MiningCards.stat(MiningIcons.vanilla(Items.LAVA_BUCKET), "Molten Forge (Cole)",
                () -> ForgeTimes.moltenForge() ? "Active" : "Not active", 0xFFE6EAF0, List.of(
                        MiningCards.title("Molten Forge"),
                        MiningCards.gray("Mayor Cole's perk: -25% forge time"),
                        MiningCards.dark("From the current mayor"))));
        // Tells the reader the times depend on repository recipes, so they can be missing or
        // differ when the repository is not loaded.
        speed.add(MiningCards.note("Times use the NEU repository's forge recipes.", 0xFFA3ACB9));
        rc.add(speed);
    }

    /** Sub-tab 3: glacite mineshafts, fossil dust, fossils and corpse loot. */
    private void buildGlacite(Map<String, JsonObject> shops) {
        // Built from buildShops, so it runs again after each repository reload with the new shop
        // map.
        List<MiningCards.Card> lc = left.get(3);
        List<MiningCards.Card> rc = right.get(3);

        MiningCards.Card shafts = new MiningCards.Card("Glacite Tunnels",
                MiningIcons.vanilla(Items.PACKED_ICE));
        // Only a note is added; the stats below are still shown, using whatever values MiningData
        // holds.
        if (!data.hasGlacite) {
            shafts.add(MiningCards.note("No Glacite Tunnels data yet", 0xFFA3ACB9));
        }
        shafts.add(MiningCards.stat(MiningIcons.vanilla(Items.LADDER), "Mineshafts",
                PvKit.full(data.mineshafts), 0xFFE6EAF0, List.of(
                        MiningCards.title("Glacite Mineshafts"),
                        MiningCards.pair("Entered ", PvKit.full(data.mineshafts)))));
        shafts.add(MiningCards.stat(MiningIcons.repo("SKYBLOCK_FOSSIL_DUST", Items.SUGAR),
                "Fossil dust", PvKit.full(data.fossilDust), 0xFFE6EAF0, List.of(
                        MiningCards.title("Fossil Dust"),
                        MiningCards.pair("Stored ", PvKit.full(data.fossilDust)))));
        List<Component> donatedTip = new ArrayList<>();
        donatedTip.add(MiningCards.title("Fossils donated"));
        // Each FOSSILS row is {id, sprite id, display name, pet type}, the same column order the
        // fossil grid below unpacks.
        for (String[] f : MiningData.FOSSILS) {
            donatedTip.add(MiningCards.legacy((data.fossilsDonated.contains(f[0])
                    ? "\u00a7a\u2714 " : "\u00a7c\u2716 ") + "\u00a77" + f[2]));
        }
        // Turns gold once the donated count reaches the number of known fossils.
        shafts.add(MiningCards.stat(MiningIcons.repo("HELIX", Items.BONE), "Fossils donated",
                data.fossilsDonated.size() + "/" + MiningData.FOSSILS.length,
                data.fossilsDonated.size() >= MiningData.FOSSILS.length ? 0xFFFFC857 : 0xFFE6EAF0,
                donatedTip));
        lc.add(shafts);

        // corpses looted
        long totalCorpses = 0;
        // Sums every corpse type for the header total; the values are longs, so large counts add
        // without int overflow.
        for (long c : data.corpses) totalCorpses += c;
        MiningCards.Card corpses = new MiningCards.Card("Corpses looted",
                MiningIcons.repo("SKYBLOCK_CORPSE_LAPIS", Items.SKELETON_SKULL))
                .right(PvKit.full(totalCorpses), 0xFFE6EAF0);
        // Indexed in step with CORPSES, so this array needs at least as many entries as CORPSES
        // has.
        int[] corpseColors = {0xFF5555FF, 0xFFFFAA00, 0xFFAAAAAA, 0xFF55FFFF};
        for (int i = 0; i < MiningData.CORPSES.length; i++) {
            // The same capitalised name labels the stat and titles its tooltip.
            String name = MiningData.capitalise(MiningData.CORPSES[i]) ;
            corpses.add(MiningCards.stat(MiningIcons.repo(
                            "SKYBLOCK_CORPSE_" + MiningData.CORPSES[i].toUpperCase(Locale.ROOT),
                            Items.SKELETON_SKULL), name,
                    PvKit.full(data.corpses[i]), corpseColors[i], List.of(
                            MiningCards.title(name + " Corpses"),
                            MiningCards.pair("Looted ", PvKit.full(data.corpses[i])))));
        }
        lc.add(corpses);

        // the Fossil Essence shop
        lc.add(shopCard("Fossil Essence", "FOSSIL", FOSSIL_PERKS, shops.get("ESSENCE_FOSSIL")));

        // fossils: donated or not, and whether the matching pet is in the pet menu
        List<MiningCards.Cell> fossilCells = new ArrayList<>();
        // Every fossil gets a cell whether donated or not, so the grid always has FOSSILS.length
        // entries.
        for (String[] party : MiningData.FOSSILS) {
            String id = party[0], sprite = party[1], name = party[2], owned = party[3];
            boolean donated = data.fossilsDonated.contains(id);
            // Matches the fossil's fourth column against the pet types present on the profile;
            // this only feeds the tooltip.
            boolean pet = data.petTypes.contains(owned);
            List<Component> tip = List.of(
                    Component.literal(name).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                    MiningCards.legacy("\u00a77Donated: " + (donated ? "\u00a7aYes" : "\u00a7cNo")),
                    MiningCards.legacy("\u00a77" + MiningData.capitalise(owned) + " pet in the pet menu: "
                            + (pet ? "\u00a7aYes" : "\u00a7cNo")));
            // Undonated fossils show gray dye and no check mark, and the tooltip still tells them
            // apart.
            fossilCells.add(new MiningCards.Cell(
                    donated ? MiningIcons.repo(sprite, Items.BONE)
                            : MiningIcons.vanilla(Items.DYE.gray()),
                    donated ? "\u2714" : "",
                    0xFF55FF55, false, tip));
        }
        rc.add(new MiningCards.Card("Fossils", MiningIcons.repo("HELIX", Items.BONE))
                .right(data.fossilsDonated.size() + "/" + MiningData.FOSSILS.length, 0xFFE6EAF0)
                .add(MiningCards.grid(fossilCells)));

        // corpse milestone tiers: each bar follows the least-filled corpse type of its tier;
        // reached tiers show "Done" and a full bar
        MiningCards.Card milestones = new MiningCards.Card("Corpse tiers",
                MiningIcons.vanilla(Items.NETHER_STAR))
                .right(data.corpseMilestone + "/" + MiningData.CORPSE_MILESTONES.length, 0xFFE6EAF0);
        // One bar per milestone tier. Each bar measures progress from the previous tier's
        // requirements up to this tier's.
        for (int tier = 0; tier < MiningData.CORPSE_MILESTONES.length; tier++) {
            long[] req = MiningData.CORPSE_MILESTONES[tier];
            // Tier 0 measures from zero. The new long[4] matches the four corpse columns read
            // below.
            long[] prev = tier == 0 ? new long[4] : MiningData.CORPSE_MILESTONES[tier - 1];
            // corpseMilestone counts the tiers already reached, so tier t is done when it is
            // greater than t.
            boolean done = data.corpseMilestone > tier;
            double best = 1;
            String bar = "";
            List<Component> tip = new ArrayList<>();
            tip.add(MiningCards.title("Corpse milestone " + (tier + 1)));
            for (int j = 0; j < 4; j++) {
                // A requirement of zero or less means that corpse type is not part of this tier;
                // it gets neither a tooltip row nor a bar contribution.
                if (req[j] <= 0) continue;
                long span = req[j] - prev[j];
                // Fill is progress within the span, clamped to 0..1. For example, previous 50,
                // required 100 and looted 75 gives 0.5. A non-positive span counts as full.
                double fill = span > 0 ? Math.clamp((double) (data.corpses[j] - prev[j]) / span, 0, 1) : 1;
                // The label follows the type with the lowest fill. The second clause lets the
                // first unfinished type set the label even when its fill is exactly 1, which
                // happens when its span is not positive. For example, fills 0.5 and 0.9 leave best
                // at 0.5 with the first type's label.
                if (fill < best || bar.isEmpty() && data.corpses[j] < req[j]) {
                    best = Math.min(best, fill);
                    bar = PvKit.full(data.corpses[j]) + "/" + PvKit.full(req[j]) + " "
                            + MiningData.capitalise(MiningData.CORPSES[j]);
                }
                // The shown count is capped at the requirement and turns green once met, so an
                // overshoot never reads as, say, 150/100.
                tip.add(MiningCards.legacy("\u00a77" + MiningData.capitalise(MiningData.CORPSES[j])
                        + ": " + (data.corpses[j] >= req[j] ? "\u00a7a" : "\u00a7f")
                        + PvKit.full(Math.min(data.corpses[j], req[j]))
                        + "\u00a77/" + PvKit.full(req[j])));
            }
            // A reached tier overrides the computed label and fill with "Done" and a full bar in
            // the maxed colour.
            milestones.add(MiningCards.bar("Tier " + (tier + 1),
                    done ? "Done" : bar, done ? 1 : best,
                    done ? PvKit.maxedColor() : PvKit.progressColor(), tip));
        }
        rc.add(milestones);
    }

    /** Sub-tab 4: the Gold and Diamond Essence shops and the other mining perks. */
    private void buildEssence(Map<String, JsonObject> shops) {
        // Each shop card reads its costs from the repository entry named ESSENCE_ plus the essence
        // type; a missing entry gives null and no cost lines.
        left.get(4).add(shopCard("Gold Essence", "GOLD", GOLD_PERKS, shops.get("ESSENCE_GOLD")));
        right.get(4).add(shopCard("Diamond Essence", "DIAMOND", DIAMOND_PERKS, shops.get("ESSENCE_DIAMOND")));
        MiningCards.Card other = new MiningCards.Card("Other mining perks",
                MiningIcons.essence("CRIMSON"));
        for (String[] perk : OTHER_PERKS) {
            // The fourth column gives both the shop key (ESSENCE_CRIMSON, ESSENCE_ICE) and the
            // currency name, for example "Crimson Essence", shown in the cost lines.
            other.add(perkLine(perk, MiningIcons.essence(perk[3]),
                    shops.get("ESSENCE_" + perk[3]),
                    MiningData.capitalise(perk[3].toLowerCase(Locale.ROOT)) + " Essence"));
        }
        right.get(4).add(other);
    }

    private MiningCards.Card shopCard(String title, String essence, String[][] perks,
            @Nullable JsonObject shop) {
        // A missing balance reads as 0.
        long amount = data.essence.getOrDefault(essence, 0L);
        int lvlSum = 0;
        int maxSum = 0;
        for (String[] perk : perks) {
            // Each level is clamped to its maximum, so the summed levels can never exceed maxSum
            // even if the profile reports a higher level.
            lvlSum += Math.min(data.essencePerks.getOrDefault(perk[0], 0), Integer.parseInt(perk[2]));
            maxSum += Integer.parseInt(perk[2]);
        }
        MiningCards.Card card = new MiningCards.Card(title, MiningIcons.essence(essence))
                .right(PvKit.full(amount), 0xFFFFC857)
                .tooltip(List.of(MiningCards.title(title),
                        MiningCards.pair("Balance ", PvKit.full(amount)),
                        MiningCards.pair("Perk levels ", lvlSum + "/" + maxSum)));
        // The note is added, but every perk line still follows, each at level 0.
        if (!data.hasPerks) {
            card.add(MiningCards.note("No essence perks on this profile", 0xFFA3ACB9));
        }
        for (String[] perk : perks) {
            // Each line's cost text uses the card title, for example "Gold Essence", as the
            // currency name.
            card.add(perkLine(perk, MiningIcons.essence(essence), shop, title));
        }
        return card;
    }

    private MiningCards.Line perkLine(String[] perk, Supplier<ItemStack> icon,
            @Nullable JsonObject shop, String what) {
        // Works on the same column layout as the perk tables: id, display name, max level, and
        // optionally an essence type.
        int max = Integer.parseInt(perk[2]);
        int current = Math.min(data.essencePerks.getOrDefault(perk[0], 0), max);
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(perk[1]).withStyle(
                current >= max ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        tip.add(MiningCards.pair("Level ", current + "/" + max));
        // "costs": [...] per level from essenceshops.json
        JsonArray costs = shop != null && shop.get(perk[0]) instanceof JsonObject entry
                && entry.get("costs") instanceof JsonArray array ? array : null;
        // Entry current of costs is the price of the next level, so the size check avoids reading
        // past a shorter array.
        if (costs != null && current < max && current < costs.size()) {
            long next = costs.get(current).getAsLong();
            long toMax = 0;
            // Sums from the current level up to the smaller of max and the array length. For
            // example, current 2, max 5 and costs [10,20,30,40,50] give next 30 and to-max
            // 30+40+50 = 120.
            for (int i = current; i < Math.min(max, costs.size()); i++) toMax += costs.get(i).getAsLong();
            tip.add(MiningCards.pair("Next level ", PvKit.full(next) + " " + what));
            // The "To max" line would repeat "Next level" when only one level is left, so it is
            // shown only when two or more remain.
            if (max - current > 1) {
                tip.add(MiningCards.pair("To max ", PvKit.full(toMax) + " " + what));
            }
        }
        if (current >= max) tip.add(Component.literal("MAXED")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        // The value is green when maxed, gray at level 0, and light otherwise.
        return MiningCards.stat(icon, perk[1], current + "/" + max,
                current >= max ? 0xFF5BE38A : current == 0 ? 0xFFA3ACB9 : 0xFFE6EAF0, tip);
    }

    /** constants/essenceshops.json from the NEU repository: shop id → its perk entries. */
    private static Map<String, JsonObject> essenceShops() {
        // Keeps the file's key order. Only entries whose value is a JSON object are kept; other
        // values are skipped.
        Map<String, JsonObject> result = new java.util.LinkedHashMap<>();
        // Any exception while reading or parsing leaves whatever was collected so far, possibly
        // nothing; callers treat a missing shop as having no costs.
        try {
            NEURepoFile file = NeuRepoManager.isLoaded()
                    ? NeuRepoManager.file("constants/essenceshops.json") : null;
            JsonObject root = file != null ? file.json(JsonObject.class) : null;
            if (root != null) {
                for (String key : root.keySet()) {
                    if (root.get(key) instanceof JsonObject entry) result.put(key, entry);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float a,
                       int x, int y, int width, int height) {
        // Nothing else is drawn or rebuilt when the profile lacks mining data.
        if (!data.hasData) {
            notice(g, missingData(), x, y, width, height);
            return;
        }
        // Checked on every frame. Only sub-tabs 3 and 4 are rebuilt, and their scroll positions
        // are kept.
        if (shopsGeneration != NeuRepoManager.generation()) buildShops(); // repo reloaded
        subTabs.render(g, x, y, height, mouseX, mouseY);
        // Content starts 26 pixels right of x and loses the same width, leaving that strip to the
        // sub-tab column drawn at x.
        int contentX = x + 22 + 4;
        int contentWidth = width - 22 - 4;
        int show = subTabs.selected();
        // Sub-tab 1 is drawn by the tree view; every other index draws its two card columns with
        // its own scroll state.
        if (show == 1) {
            tree.render(g, mouseX, mouseY, contentX, y, contentWidth, height);
        } else {
            MiningCards.render(g, left.get(show), right.get(show), scrolls[show],
                    contentX, y, contentWidth, height, mouseX, mouseY);
        }
    }

    /** A notice on a card, wrapped to its width and centred. */
    static void notice(GuiGraphicsExtractor g, String text, int x, int y, int width, int height) {
        // Package-level and static so other code can draw the same notice style. Lines are wrapped
        // to the card width minus 16 pixels.
        Font font = PvKit.font();
        PvKit.card(g, x, y, width, height);
        List<FormattedCharSequence> lines = font.split(Component.literal(text), width - 16);
        // Centres the block assuming 10 pixels per line. For example, height 100 with two lines
        // puts the first line at y + 40.
        int lineY = y + (height - lines.size() * 10) / 2;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x + (width - font.width(line)) / 2, lineY, 0xFFA3ACB9, true);
            lineY += 10;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!data.hasData) return false;
        // The sub-tab strip gets the click first. Only the tree view takes clicks in the content;
        // card sub-tabs never consume them.
        if (subTabs.mouseClicked(mouseX, mouseY)) return true;
        return subTabs.selected() == 1 && tree.mouseClicked(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (!data.hasData) return false;
        // Wheel input goes to the tree on sub-tab 1 and to that sub-tab's own MiningScroll
        // otherwise.
        int show = subTabs.selected();
        return show == 1 ? tree.mouseScrolled(mouseX, mouseY, scrollY)
                : scrolls[show].wheel(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean handled) {
        // Returns false when another element already handled the key, so the tab never acts on the
        // same key press twice.
        if (!data.hasData || handled) return false;
        if (subTabs.keyPressed(keyCode, shift)) return true;
        int show = subTabs.selected();
        // Keys not used by the sub-tab strip go to the tree on sub-tab 1, or to the selected
        // sub-tab's scroll state otherwise.
        return show == 1 ? tree.keyPressed(keyCode) : scrolls[show].key(keyCode);
    }

    @Override
    public String summary() {
        if (!data.hasData) return null;
        MiningData.Preset preset = data.selected();
        // Counts crystals whose found flag is set; placed crystals are included only through that
        // flag.
        int crystals = (int) data.crystals.stream().filter(MiningData.Crystal::found).count();
        // The Core part is left out when no preset is selected, for example "HOTM 7 · 3/5 crystals
        // · ColeWeight 1,234.5".
        return "HOTM " + data.tier + (preset != null ? " · Core " + preset.core() : "")
                + " · " + crystals + "/" + data.crystals.size() + " crystals · ColeWeight "
                + String.format(Locale.US, "%,.1f", data.coleWeightTotal);
    }

    @Override
    public @Nullable String missingData() {
        // A non-null result is the same text render shows as the notice and textsForTesting
        // returns.
        return data.hasData ? null : "No mining data on this profile";
    }

    /** All text the tab shows, for tests. */
    public List<String> textsForTesting() {
        // Walks the sub-tabs in SUB_TABS order, taking the tree's texts for index 1 and both card
        // columns (left, then right) for the rest.
        List<String> texts = new ArrayList<>();
        if (!data.hasData) {
            texts.add(missingData());
            return texts;
        }
        for (int i = 0; i < SUB_TABS.length; i++) {
            if (i == 1) {
                texts.addAll(tree.texts());
            } else {
                texts.addAll(MiningCards.texts(left.get(i)));
                texts.addAll(MiningCards.texts(right.get(i)));
            }
        }
        return texts;
    }
}
