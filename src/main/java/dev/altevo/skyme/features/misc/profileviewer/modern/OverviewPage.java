/*
 * Builds a one-screen profile summary from profile JSON, the player's own profile object and a
 * stats widget, and draws it as cards with an optional scroll. The constructor does all parsing
 * once: it fills the skill, slayer, highlight and top-item lists, prebuilds their tooltips and
 * creates the optional extra sections, each guarded so a failure leaves that section null. Each
 * render lays out the skills grid, then the slayers, highlights and networth cards in three
 * columns or one stacked column, then the extras blocks, and records clickable rectangles for that
 * frame. Input methods later read those rectangles and the last render's area, so clicks act on
 * what was last drawn. A clicked extras block can replace the whole surface inline until the back
 * strip or Backspace clears it.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerTextWidget;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvLevels;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.EssenceShops;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeLive;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeNetworth;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeProfileCard;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeRecords;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeWeight;
import dev.altevo.skyme.features.misc.profileviewer.slayers.SlayerWidget;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.ui.SkyMeUi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The overview page: one dense surface instead of a scroll list.
 *
 * <ul>
 *   <li><b>Skills</b> – a compact grid, level + fill bar, hover for a progress tooltip</li>
 *   <li><b>Slayers</b> – boss head, level and a fill bar per slayer</li>
 *   <li><b>Highlights</b> – skill average, catacombs, class average, HOTM, magical power
 *       and kills / deaths as colour-coded icon rows</li>
 *   <li><b>Networth</b> – the total, a stacked Items/Bank/Purse bar and the most
 *       valuable items</li>
 * </ul>
 *
 * <p>Below these sit the extra blocks (player card, records, networth breakdown, essence
 * shops). When the area is too small the whole page scrolls with the mouse wheel or the
 * navigation keys instead of clipping.</p>
 */
public class OverviewPage implements PvModernPage {

    // --- Layout ---------------------------------------------------------------------------
    private static final int PAD = 5;
    /**
     * Spacing between cards and between extras blocks; layoutBlocks also adds it after every block
     * it places.
     */
    private static final int GAP = 4;
    /**
     * Height of one skill tile; the level bar sits 5 px above its bottom edge.
     */
    private static final int TILE_H = 22;
    private static final int TILE_GAP = 3;
    /**
     * Narrowest a skill tile may get; columnsFor divides the inner width by this plus the tile
     * gap.
     */
    private static final int MIN_TILE_W = 40;
    /**
     * Height of one text row: card headers, slayer rows, highlight rows and top-item rows all step
     * by this.
     */
    private static final int LINE = 12;
    /**
     * ARGB tile fill, switched to the hover shade while the mouse is over the tile.
     */
    private static final int TILE = 0xFF181C23;
    private static final int TILE_HOVER = 0xFF262C37;
    /** Hovered row background. */
    private static final int ROW_HOVER = 0xFF222833;
    private static final int DIVIDER = 0xFF14181E;
    /**
     * Shared by maxed and perk-capped skills and by maxed slayer levels, so the two kinds of cap
     * look alike in the grid.
     */
    private static final int CAPPED = 0xFFFFC857;
    private static final int ITEMS_COLOR = 0xFF55CDFC;
    private static final int BANK_COLOR = 0xFFFFC857;
    private static final int PURSE_COLOR = 0xFFFFAA00;

    // --- Data -----------------------------------------------------------------------------

    /** One grid skill; {@code levelName} is the curve it levels on, cosmetic ones stay out of the average. */
    private record SkillDef(String name, String key, String levelName, int cap, ItemStack icon, boolean cosmetic) {}

    /** The skills the grid renders, in display order. */
    private static final List<SkillDef> SKILL_DEFS = List.of(
            new SkillDef("Farming", "SKILL_FARMING", "Farming", 60, PvIcons.GOLDEN_HOE, false),
            new SkillDef("Mining", "SKILL_MINING", "Mining", 60, PvIcons.STONE_PICKAXE, false),
            new SkillDef("Combat", "SKILL_COMBAT", "Combat", 60, PvIcons.STONE_SWORD, false),
            new SkillDef("Foraging", "SKILL_FORAGING", "Foraging", 57, PvIcons.JUNGLE_SAPLING, false),
            new SkillDef("Fishing", "SKILL_FISHING", "Fishing", 50, PvIcons.FISH_ROD, false),
            new SkillDef("Enchanting", "SKILL_ENCHANTING", "Enchanting", 60, PvIcons.ENCHANTING_TABLE, false),
            new SkillDef("Alchemy", "SKILL_ALCHEMY", "Alchemy", 50, PvIcons.BREWING_STAND, false),
            new SkillDef("Taming", "SKILL_TAMING", "Taming", 60, PvIcons.SPAWN_EGG, false),
            new SkillDef("Carpentry", "SKILL_CARPENTRY", "Carpentry", 50, PvIcons.CRAFTING_TABLE, false),
            new SkillDef("Runecrafting", "SKILL_RUNECRAFTING", "Runecraft", 25, PvIcons.MAGMA_CREAM, true),
            new SkillDef("Social", "SKILL_SOCIAL", "Social", 25, PvIcons.EMERALD, true),
            new SkillDef("Hunting", "SKILL_HUNTING", "Hunting", 50, new ItemStack(Items.LEAD), true)
    );

    /**
     * Index-aligned with SLAYER_SHORT and SLAYER_NAMES; each entry is lowercased into the JSON key
     * under slayer_bosses and also passed as the curve name to LevelFinder and the key into
     * SlayerWidget.HEAD_ICON.
     */
    private static final String[] SLAYERS = {"Zombie", "Spider", "Wolf", "Enderman", "Vampire", "Blaze"};
    private static final String[] SLAYER_SHORT = {"Rev", "Tara", "Sven", "Eman", "Vamp", "Blaze"};
    private static final String[] SLAYER_NAMES = {
            "Revenant Horror", "Tarantula Broodfather", "Sven Packmaster",
            "Voidgloom Seraph", "Riftstalker Bloodfiend", "Inferno Demonlord"
    };
    /**
     * Lowercased, each name becomes the JSON key under dungeons.player_classes and is compared
     * against the selected class to mark it in the tooltip.
     */
    private static final String[] CLASSES = {"Healer", "Mage", "Berserk", "Archer", "Tank"};

    /**
     * A built grid entry: level is already clamped to the effective cap, and fill is forced to 1.0
     * once that cap is reached.
     */
    private record Skill(String name, ItemStack icon, int level, double fill, boolean maxed,
                         boolean perkCapped, List<Component> tooltip) {}

    /**
     * A built slayer row; fill is 1.0 when maxed so the bar shows full even if the curve reports
     * progress.
     */
    private record Slayer(String shortName, String name, Identifier head, int level,
                          double fill, boolean maxed, List<Component> tooltip) {}

    /** One highlight row; {@code tab} is the modern tab a click opens. */
    private record Highlight(ItemStack icon, String label, String value, int color,
                             @Nullable String tab, List<Component> tooltip) {
        /** The label used when the full one would run into the value column. */
        String shortLabel() {
            // Only these five labels have a short form; any other label, such as HOTM or Secrets,
            // comes back unchanged.
            return switch (label) {
                case "Catacombs" -> "Cata";
                case "Magical Power" -> "MP";
                case "Kills / Deaths" -> "K/D";
                case "Class Avg" -> "Class";
                case "Skill Avg" -> "Skills";
                default -> label;
            };
        }
    }

    /**
     * value is the compact text shown in the row; price is the raw number used for the proportion
     * bar and the networth share.
     */
    private record TopItem(ItemStack stack, String name, String value, double price) {}

    /**
     * Filled once in the constructor and only read afterwards, every frame.
     */
    private final List<Skill> skills = new ArrayList<>();
    private final List<Slayer> slayers = new ArrayList<>();
    private final List<Highlight> highlights = new ArrayList<>();
    private final List<TopItem> topItems = new ArrayList<>();
    /**
     * Each flag records only whether the matching JSON section exists, not whether it holds any
     * values.
     */
    private final boolean skillsApi;
    private final boolean slayersApi;
    private final boolean inventoryApi;
    private final boolean bankApi;
    /**
     * The average with in-level progress; the whole-level average is used only inside the
     * constructor and its tooltip.
     */
    private final double skillAverage;
    /**
     * 0 when the catacombs XP key is missing, which missingData treats the same as no dungeon
     * data.
     */
    private final int cataLevel;
    /**
     * Built once in the constructor and returned unchanged by summary().
     */
    private final String summary;
    private final double networth;
    /**
     * Copied from the stats widget; itemsValue is derived from these three.
     */
    private final double purse;
    private final double bank;
    private final double itemsValue;
    /**
     * Prebuilt once because their contents only depend on constructor data; drawNetworth just
     * shows them on hover.
     */
    private final List<Component> networthTooltip = new ArrayList<>();
    private final List<Component> splitTooltip = new ArrayList<>();
    /**
     * Catacombs XP at level 50; XP above it is turned into a fractional overflow level at
     * OVERFLOW_XP per level.
     */
    private static final long CATA_50_XP = 569_809_640L;
    private static final long OVERFLOW_XP = 200_000_000L;
    /**
     * Present only when a context was given; it drives requestLive and is the precondition for the
     * profile card.
     */
    private final @Nullable HomeLive live;
    /** The driver context, when present – feeds the records' synced requests. */
    private final @Nullable PvContext context;
    /** `null` without live data or weight, or when the card couldn't be built. */
    private final @Nullable HomeProfileCard profileCard;
    /** `null` when the breakdown couldn't be built. */
    private final @Nullable HomeNetworth breakdown;
    /** `null` when the records couldn't be built. */
    private final @Nullable HomeRecords records;
    /** `null` when the essence shops couldn't be built. */
    private final @Nullable EssenceShops essence;

    // --- Transient ------------------------------------------------------------------------
    private boolean playerSent;
    /**
     * While set, render, clicks, scrolling and keys all go to this page instead of the overview.
     */
    private @Nullable PvModernPage detail;
    /**
     * Text drawn next to the back button while a detail page is open.
     */
    private String detailTitle = "";

    /** Height of the second legend line when the networth legend wraps. */
    private static final int LEGEND_LINE = 10;
    /** Minimum spare height before the top row stops growing and leaves it to the extras. */
    private static final int MIN_PEEK = 40;

    /**
     * Set by attach; before that, tab openings and item searches from clicks do nothing.
     */
    private @Nullable PvHost host;
    /** Click actions recorded during render for the current frame. */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Pixel offset of the content; clamped again on every render in case the content shrank.
     */
    private int scroll;
    private int maxScroll;
    /**
     * The area passed to the last render; the input methods test the mouse against it.
     */
    private int areaX, areaY, areaWidth, areaHeight;

    /**
     * A click rectangle in screen pixels plus the action it runs; rebuilt every frame.
     */
    private record Hit(int x, int y, int width, int height, Runnable action) {}

    /**
     * Entry point with a context, which enables live data, the profile card and synced record
     * requests.
     */
    public OverviewPage(PvContext context) {
        this(context.hypixelProfile(), context.playerProfile(), context.stats(), context);
    }

    /**
     * Without a context, live stays null, so the profile card is never built and requestLive
     * returns at once.
     */
    public OverviewPage(JsonObject hypixel, JsonObject player, ProfileViewerTextWidget stats) {
        this(hypixel, player, stats, null);
    }

    /**
     * The order below is load-bearing: skillsApi and skillAverage must be set before
     * skillAverageHighlight reads them, networth must be set before share() is called for the
     * split tooltip, and highlights appear in the order they are added.
     */
    private OverviewPage(JsonObject hypixel, JsonObject player,
                         ProfileViewerTextWidget stats, @Nullable PvContext context) {
        // A missing experience object leaves skillsApi false and the skills list empty, which the
        // grid reports as Skills API off.
        JsonObject xps = PvJson.object(player, "player_data.experience");
        this.skillsApi = xps != null;

        // Two averages: whole levels, and levels with progress.
        double displaySum = 0;
        // progressSum adds the in-level fill on top of each level; displaySum adds whole levels
        // only.
        double progressSum = 0;
        int counted = 0;
        if (xps != null) {
            for (SkillDef def : SKILL_DEFS) {
                // Hunting only shows when the profile has its experience key.
                if (def.name().equals("Hunting") && !xps.has(def.key())) continue;
                // Social reads the summed co-op XP instead of this member's own key.
                long xp = def.name().equals("Social") ? coopSocialXp(hypixel)
                        : PvJson.getLong(xps, def.key(), 0);
                // The player cap may lower the shown level, and a skill held back this way also
                // counts as capped in the averages.
                Skill skill = skill(def, xp, playerCap(def.name(), hypixel, player));
                skills.add(skill);
                // Cosmetic skills still get a tile but stay out of both sums and the count.
                // Example: Mining level 45 with fill 0.5 adds 45 and 45.5; Farming clamped at 60
                // adds 60 to both, because its forced 1.0 fill is not added.
                if (!def.cosmetic()) {
                    displaySum += skill.level();
                    // Maxed and perk-capped skills count whole levels; the rest add their progress.
                    progressSum += skill.level() + (skill.maxed() || skill.perkCapped()
                            ? 0 : skill.fill());
                    counted++;
                }
            }
        }
        // With no counted skills both averages become 0 instead of dividing by zero.
        double trueAverage = counted > 0 ? displaySum / counted : 0;
        this.skillAverage = counted > 0 ? progressSum / counted : 0;

        // The loop below runs for all six slayers even without this object, so the slayers list
        // and the levels text always hold six entries.
        JsonObject slayerProfile = PvJson.object(player, "slayer.slayer_bosses");
        this.slayersApi = slayerProfile != null;
        // Joins the six levels in SLAYERS order, for example "9/7/9/5/3/4", for the summary line.
        StringJoiner levels = new StringJoiner("/");
        for (int i = 0; i < SLAYERS.length; i++) {
            JsonObject slayer = PvJson.object(slayerProfile, SLAYERS[i].toLowerCase(Locale.ENGLISH));
            Slayer built = slayer(i, PvJson.getLong(slayer, "xp", 0), slayer);
            slayers.add(built);
            levels.add(String.valueOf(built.level()));
        }

        // Added first, so Skill Avg is the top highlight row.
        highlights.add(skillAverageHighlight(trueAverage, counted));

        // -1 marks a missing key: LevelFinder still gets 0, while cataLevel and the Catacombs row
        // fall back to their no-data forms.
        long cataXp = PvJson.getLong(player, "dungeons.dungeon_types.catacombs.experience", -1);
        LevelFinder.LevelInfo cata = LevelFinder.getLevelInfo("Catacombs", Math.max(0, cataXp));
        this.cataLevel = cataXp >= 0 ? cata.level : 0;
        // Adds the Catacombs row, then Class Avg and Secrets, but only the Catacombs placeholder
        // when cataXp is -1.
        addDungeonHighlights(player, cataXp, cata);

        // The skill_tree key wins when present; mining_core is only the fallback, and without
        // either the HOTM row is left out.
        boolean hotmExperienceApi = PvJson.has(player, "skill_tree.experience.mining");
        if (hotmExperienceApi || PvJson.get(player, "mining_core.experience") != null) {
            long hotmXp = hotmExperienceApi
                    ? PvJson.getLong(player, "skill_tree.experience.mining", 0)
                    : PvJson.getLong(player, "mining_core.experience", 0);
            PvLevels.Level hotm = PvLevels.of(PvLevels.HOTM, hotmXp);
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(line("§bHeart of the Mountain"));
            // The tier count shown after the slash is the length of the HOTM table, so it follows
            // that table.
            tooltip.add(line("§7Tier: §e" + hotm.level() + "§7/" + PvLevels.HOTM.length));
            tooltip.add(line(hotm.maxed()
                    ? "§bMAXED"
                    : "§7Progress: §e" + PvKit.full(hotm.xpInLevel())
                    + "§6/§e" + PvKit.full(hotm.xpForNext())));
            tooltip.add(line("§7Total XP: §6" + PvKit.full(hotmXp)));
            tooltip.add(line("§8Click to open Mining"));
            highlights.add(new Highlight(new ItemStack(Items.IRON_PICKAXE), "HOTM",
                    "Tier " + hotm.level(), 0xFF4FB0FF, "Mining", tooltip));
        }

        // A negative value means the bag couldn't be read; the row then shows a dash in grey but
        // stays clickable.
        int magicalPower = stats.magicalPower();
        highlights.add(new Highlight(PvSkulls.ACCESSORY_BAG, "Magical Power",
                magicalPower >= 0 ? PvKit.full(magicalPower) : "–",
                magicalPower >= 0 ? 0xFF55FFFF : 0xFFA3ACB9,
                "Inventories", List.of(
                line("§bMagical Power"),
                line(magicalPower >= 0
                        ? "§7From the accessory bag: §b" + PvKit.full(magicalPower)
                        : "§7Couldn't read the accessory bag"),
                line("§8Click to open Inventories"))));

        // Both totals must exist; the row has no tab, so it shows a tooltip but records no click.
        if (PvJson.get(player, "player_stats.kills.total") != null
                && PvJson.get(player, "player_stats.deaths.total") != null) {
            long kills = PvJson.getLong(player, "player_stats.kills.total", 0);
            long deaths = PvJson.getLong(player, "player_stats.deaths.total", 0);
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(line("§fKills and deaths"));
            tooltip.add(line("§7Kills: §a" + PvKit.full(kills)));
            tooltip.add(line("§7Deaths: §c" + PvKit.full(deaths)));
            // The ratio line is skipped with zero deaths; for example 150 kills and 40 deaths give
            // 3.8.
            if (deaths > 0) {
                tooltip.add(line("§7Ratio: §e" + String.format(Locale.US, "%.1f", (double) kills / deaths)));
            }
            highlights.add(new Highlight(new ItemStack(Items.SKELETON_SKULL), "Kills / Deaths",
                    PvKit.compact(kills) + " / " + PvKit.compact(deaths), 0xFFE6EAF0, null, tooltip));
        }

        this.networth = stats.networth();
        this.purse = stats.purse();
        this.bank = stats.bank();
        // Items are what remains after coins, floored at 0. Example: networth 1,000,000, purse
        // 200,000 and bank 300,000 give 500,000 in items.
        this.itemsValue = Math.max(0, networth - purse - bank);
        // Checks for an object, so a missing or non-object banking entry counts as API off.
        this.bankApi = hypixel.get("banking") instanceof JsonObject;
        this.inventoryApi = player.get("inventory") instanceof JsonObject;
        // Kept in the widget's order; drawNetworth scales every proportion bar against the first
        // entry's price.
        for (ProfileViewerTextWidget.TopItem top : stats.topItems()) {
            topItems.add(new TopItem(top.stack(), top.stack().getHoverName().getString(),
                    PvKit.compact(top.price()), top.price()));
        }

        // Heads the widget's own networth lines with the total and how it is composed.
        networthTooltip.add(line("§6Networth: " + PvKit.full(networth) + " coins"));
        networthTooltip.add(line("§8Purse + bank + items (bazaar / lowest BIN prices)"));
        networthTooltip.addAll(stats.networthTooltip());
        splitTooltip.add(line("§6Networth breakdown"));
        // share() divides by networth, which is already set at this point.
        splitTooltip.add(line("§bItems: §f" + PvKit.full(itemsValue)
                + " §8(" + share(itemsValue) + ")" + (inventoryApi ? "" : " §7Inventory API off")));
        splitTooltip.add(line("§eBank: §f" + (bankApi
                ? PvKit.full(bank) + " §8(" + share(bank) + ")" : "§7API off")));
        splitTooltip.add(line("§6Purse: §f" + PvKit.full(purse)
                + " §8(" + share(purse) + ")"));

        // Example result: "Skill avg 42.7 · Cata 38 · Slayers 9/7/9/5/3/4", with dashes where
        // skills or catacombs are missing.
        this.summary = "Skill avg " + (skillsApi ? oneDecimal(skillAverage) : "–")
                + " · Cata " + (cataXp >= 0 ? cataLevel : "–")
                + " · Slayers " + levels;
        this.context = context;
        // live is non-null only with a context, so the card branch below can call
        // context.playerName() only when context exists.
        this.live = context != null ? HomeLive.of(context) : null;
        // A failing weight build leaves weight null, which also drops the profile card.
        HomeWeight weight = safely("weight", () -> new HomeWeight(player));
        this.profileCard = live != null && weight != null
                ? safely("player card", () -> new HomeProfileCard(hypixel, player, stats, live, weight,
                context.playerName()))
                : null;
        // The breakdown is built without a context too; it receives live, which may be null.
        this.breakdown = safely("networth breakdown",
                () -> new HomeNetworth(hypixel, player, stats, live));
        this.records = safely("records", () -> new HomeRecords(hypixel, player));
        this.essence = safely("essence shops", () -> new EssenceShops(player));
    }

    /**
     * Builds an overview section, or logs the failure and returns null so one broken
     * section doesn't take the whole page down.
     */
    private static <T> @Nullable T safely(String what, Supplier<T> build) {
        // Catches Exception only, so Errors still propagate; each failure is logged with the
        // section name and leaves that section null.
        try {
            return build.get();
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.error(
                    "[SkyMe Profile Viewer] Couldn't build the Overview's {}", what, e);
            return null;
        }
    }

    // --- Builders -------------------------------------------------------------------------

    private Skill skill(SkillDef def, long xp, int playerCap) {
        // Example: Farming with cap 60 and a perk of 5 gives effectiveCap 55; a curve level of 58
        // becomes 55 with fill 1.0, maxed false and perkCapped true. The same XP with a perk of 10
        // reaches 58 uncapped.
        LevelFinder.LevelInfo info = LevelFinder.getLevelInfo(def.levelName(), xp);
        // A player-specific cap below the skill's cap limits what this player can reach.
        int effectiveCap = playerCap >= 0 ? Math.min(def.cap(), playerCap) : def.cap();
        int shown = info.level;
        double fill = info.fill;
        boolean maxed = false;
        boolean perkCapped = false;
        if (shown >= effectiveCap) {
            // At the real cap the skill is maxed; below it, it's held back by the player's cap.
            shown = effectiveCap;
            fill = 1.0;
            maxed = effectiveCap == def.cap();
            perkCapped = !maxed;
        }

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(line("§a" + def.name() + " " + shown
                + (maxed ? " §6MAXED" : "")));
        tooltip.add(line("§7XP: §6" + PvKit.full(xp)));
        // Progress and to-next lines only make sense below the cap; at the cap the branch below
        // explains a perk cap instead.
        if (shown < effectiveCap) {
            tooltip.add(line("§7Progress: §e" + PvKit.full(info.levelXP)
                    + "§6/§e" + PvKit.full(info.nextLevelXP)
                    + " §8(" + PvKit.percent(fill) + ")"));
            tooltip.add(line("§7To " + (shown + 1) + ": §e"
                    + PvKit.full(Math.max(0, info.nextLevelXP - info.levelXP)) + " XP"));
            // XP still missing to the cap, from the real curve.
            long curveXp = xpForLevel(def.levelName(), effectiveCap);
            if (curveXp >= 0) {
                tooltip.add(line("§7To " + effectiveCap + " (max): §e"
                        + PvKit.full(Math.max(0, curveXp - xp)) + " XP"));
            }
        } else if (perkCapped) {
            tooltip.add(line("§eCapped at " + effectiveCap + " of " + def.cap()));
            // Taming falls to the default branch, since only Farming, Foraging and Taming get a
            // player cap from playerCap.
            tooltip.add(line(switch (def.name()) {
                case "Farming" -> "§7More levels come from Anita's Jacob's perks";
                case "Foraging" -> "§7More levels come from Agatha / Miria and the "
                        + "Fig, Mangrove and Helix Log collections";
                default -> "§7More levels come from sacrificing pet types";
            }));
        }
        // Hunting gets its own wording; Runecrafting and Social are labelled cosmetic.
        if (def.cosmetic()) tooltip.add(line(def.name().equals("Hunting")
                ? "§8Not in the skill average"
                : "§8Cosmetic: not in the skill average"));
        if (def.name().equals("Social")) tooltip.add(line("§8Co-op total, like Hypixel"));
        tooltip.add(line("§8Click to open Skills"));
        return new Skill(def.name(), def.icon(), shown, fill, maxed, perkCapped, tooltip);
    }

    /**
     * The level cap this player can actually reach in one skill; -1 = use the skill's cap.
     * Farming adds the Jacob's farming level cap perk to 50, Taming adds the number of
     * sacrificed pet types to 50, Foraging is read by {@link HomeSkillCaps}.
     */
    private static int playerCap(String skillName, JsonObject hypixel, JsonObject player) {
        // Example: Taming with 7 entries in pet_types_sacrificed gives 57; skills other than
        // Foraging, Farming and Taming get -1 and keep the skill's own cap.
        return switch (skillName) {
            case "Foraging" -> HomeSkillCaps.foraging(hypixel, player);
            case "Farming" -> 50 + (int) PvJson.getLong(
                    player, "jacobs_contest.perks.farming_level_cap", 0);
            case "Taming" -> 50 + PvJson.array(
                    player, "pets_data.pet_care.pet_types_sacrificed").size();
            default -> -1;
        };
    }

    /** Co-op social XP total across {@code members}, like Hypixel; 0 when absent. */
    public static long coopSocialXp(JsonObject hypixel) {
        // Sums every member object's social XP; entries that aren't objects are skipped, and a
        // member without the key adds 0.
        long total = 0;
        if (hypixel.get("members") instanceof JsonObject members) {
            for (String uuid : members.keySet()) {
                if (members.get(uuid) instanceof JsonObject member) {
                    total += PvJson.getLong(member, "player_data.experience.SKILL_SOCIAL", 0);
                }
            }
        }
        return total;
    }

    /** Smallest XP that reaches {@code level} on the type's curve; -1 when unreachable. */
    private static long xpForLevel(String type, int level) {
        // Binary search for the first XP whose level reaches the target, assuming the level never
        // falls as XP grows. hi starts at 2^40 and must already reach the level, otherwise -1;
        // each pass keeps the answer within lo..hi, in about forty LevelFinder calls.
        long lo = 0;
        long hi = 1L << 40;
        if (LevelFinder.getLevelInfo(type, hi).level < level) return -1;
        while (lo < hi) {
            // The midpoint rounds down, so lo < hi ensures either bound moves and the loop ends.
            long mid = (lo + hi) >>> 1;
            if (LevelFinder.getLevelInfo(type, mid).level >= level) hi = mid;
            else lo = mid + 1;
        }
        return lo;
    }

    /**
     * Vampire tops out at 5, every other slayer at 9; maxed compares the curve level against that
     * limit.
     */
    private Slayer slayer(int index, long xp, @Nullable JsonObject slayer) {
        String name = SLAYERS[index];
        LevelFinder.LevelInfo info = LevelFinder.getLevelInfo(name, xp);
        int max = name.equals("Vampire") ? 5 : 9;
        boolean maxed = info.level >= max;

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(line("§c" + SLAYER_NAMES[index]));
        tooltip.add(line("§7Level: §e" + info.level + "§7/" + max + (maxed ? " §6MAXED" : "")));
        tooltip.add(line("§7XP: §6" + PvKit.full(xp)));
        if (!maxed) {
            tooltip.add(line("§7Progress: §e" + PvKit.full(info.levelXP)
                    + "§6/§e" + PvKit.full(info.nextLevelXP)
                    + " §8(" + PvKit.percent(info.fill) + ")"));
            tooltip.add(line("§7To level " + (info.level + 1) + ": §e"
                    + PvKit.full(Math.max(0, info.nextLevelXP - info.levelXP)) + " XP"));
        }
        // JSON tiers 0 to 4 show as Tier 1 to 5; a missing or non-primitive tier key adds no line
        // and no kills.
        long bossKills = 0;
        List<Component> tierLines = new ArrayList<>();
        for (int tier = 0; tier <= 4; tier++) {
            JsonElement kills = slayer != null ? slayer.get("boss_kills_tier_" + tier) : null;
            if (kills != null && kills.isJsonPrimitive()) {
                long count = kills.getAsLong();
                bossKills += count;
                tierLines.add(line("§7  Tier " + (tier + 1) + ": §f" + PvKit.full(count)));
            }
        }
        tooltip.add(line("§7Kills: §a" + PvKit.full(bossKills)));
        tooltip.addAll(tierLines);
        tooltip.add(line("§8Click to open Slayers"));
        // The head comes from SlayerWidget.HEAD_ICON keyed by the full slayer name.
        return new Slayer(SLAYER_SHORT[index], SLAYER_NAMES[index],
                SlayerWidget.HEAD_ICON.get(name), info.level, maxed ? 1.0 : info.fill, maxed, tooltip);
    }

    /**
     * Without the Skills API the row reads API off, has no tab and so is not clickable.
     */
    private Highlight skillAverageHighlight(double trueAverage, int counted) {
        if (!skillsApi) {
            return new Highlight(new ItemStack(Items.DIAMOND_SWORD), "Skill Avg", "API off",
                    0xFFA3ACB9, null, List.of(line("§7The player's Skills API is off")));
        }
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(line("§aSkill Average §e" + String.format(Locale.US, "%.2f", skillAverage)));
        tooltip.add(line("§7Levels with progress, like the Skills tab"));
        tooltip.add(line("§7True average: §e" + String.format(Locale.US, "%.2f", trueAverage)
                + " §8(whole levels)"));
        // counted is the number of non-cosmetic skills that made it into the grid.
        tooltip.add(line("§8" + counted + " skills, without Runecrafting, Social and Hunting"));
        tooltip.add(line("§8Click to open Skills"));
        return new Highlight(new ItemStack(Items.DIAMOND_SWORD), "Skill Avg",
                oneDecimal(skillAverage), 0xFFFFC857, "Skills", tooltip);
    }

    private void addDungeonHighlights(JsonObject player, long cataXp, LevelFinder.LevelInfo cata) {
        // No XP key: one placeholder row, and no Class Avg or Secrets rows.
        if (cataXp < 0) {
            highlights.add(new Highlight(PvSkulls.MORT, "Catacombs", "–",
                    0xFFA3ACB9, "Dungeons", List.of(
                    line("§7No dungeon data"), line("§8Click to open Dungeons"))));
            return;
        }

        // highestFloor gives -1 when there are no completions, so -1 means none rather than the
        // entrance.
        int normal = highestFloor(PvJson.object(player, "dungeons.dungeon_types.catacombs.tier_completions"));
        int master = highestFloor(
                PvJson.object(player, "dungeons.dungeon_types.master_catacombs.tier_completions"));
        // Master mode wins over normal floors: master 5 with normal 7 shows M5; normal 0 shows E;
        // with nothing the value has no floor suffix.
        String floor = master >= 1 ? "M" + master : normal >= 1 ? "F" + normal : normal == 0 ? "E" : "";
        // Sum of the five class levels, later divided by five; levels 40, 30, 35, 25 and 20 give
        // 30.
        float classAverage = 0;
        List<Component> classLines = new ArrayList<>();
        String selected = PvJson.getString(player, "dungeons.selected_dungeon_class");
        for (String name : CLASSES) {
            String key = name.toLowerCase(Locale.ENGLISH);
            int level = LevelFinder.getLevelInfo("Catacombs",
                    PvJson.getLong(player, "dungeons.player_classes." + key + ".experience", 0)).level;
            classAverage += level;
            long classXp = PvJson.getLong(player, "dungeons.player_classes." + key + ".experience", 0);
            // The selected class gets an arrow marker, the others an indent, so the names line up.
            classLines.add(line((key.equals(selected) ? "§a▶ " : "§7  ")
                    + name + ": §e" + level + (classXp > CATA_50_XP
                    ? " §8(overflow " + overflow(classXp) + ")" : "")));
        }
        classAverage /= CLASSES.length;
        // "#.##" drops trailing zeros, so 30.4 prints as 30.4 and 30.0 as 30; Locale.US fixes the
        // decimal point.
        DecimalFormat format = new DecimalFormat("#.##",
                DecimalFormatSymbols.getInstance(Locale.US));

        List<Component> cataTooltip = new ArrayList<>();
        cataTooltip.add(line("§cCatacombs " + cata.level));
        cataTooltip.add(line("§7XP: §6" + PvKit.full(cataXp)));
        cataTooltip.add(line("§7Progress: §e" + PvKit.full(cata.levelXP)
                + "§6/§e" + PvKit.full(cata.nextLevelXP) + " §8(" + PvKit.percent(cata.fill) + ")"));
        // Overflow is shown only past the level-50 XP.
        if (cataXp > CATA_50_XP) {
            cataTooltip.add(line("§7Overflow level: §d" + overflow(cataXp) + " §8(200M XP per level past 50)"));
        }
        // Any normal completion, including the entrance at 0, gets a highest-floor line.
        if (normal >= 0) {
            cataTooltip.add(line("§7Highest floor: §f" + (normal == 0 ? "Entrance" : "Floor " + normal)));
        }
        if (master >= 1) cataTooltip.add(line("§7Highest Master Mode: §cM" + master));
        cataTooltip.add(line("§8Click to open Dungeons"));
        highlights.add(new Highlight(PvSkulls.MORT, "Catacombs",
                cata.level + (floor.isEmpty() ? "" : " · " + floor), 0xFFFF6B78, "Dungeons", cataTooltip));

        List<Component> classTooltip = new ArrayList<>();
        classTooltip.add(line("§eClass Average §f" + format.format(classAverage)));
        classTooltip.addAll(classLines);
        classTooltip.add(line("§8Click to open Dungeons"));
        highlights.add(new Highlight(classIcon(selected), "Class Avg", format.format(classAverage),
                0xFFE6EAF0, "Dungeons", classTooltip));

        // Secrets only appear when the key exists; a stored 0 still shows.
        if (PvJson.get(player, "dungeons.secrets") != null) {
            long secrets = PvJson.getLong(player, "dungeons.secrets", 0);
            highlights.add(new Highlight(new ItemStack(Items.CHEST), "Secrets", PvKit.compact(secrets),
                    0xFFE6EAF0, "Dungeons", List.of(
                    line("§7Secrets found: §e" + PvKit.full(secrets)), line("§8Click to open Dungeons"))));
        }
    }

    /**
     * Example: CATA_50_XP plus 300,000,000 XP gives 50 + 1.5, printed as 51.50.
     */
    private static String overflow(long xp) {
        return String.format(Locale.US, "%.2f", 50 + (xp - CATA_50_XP) / (double) OVERFLOW_XP);
    }

    /**
     * A null or unknown class falls back to a bone icon.
     */
    private static ItemStack classIcon(@Nullable String playerClass) {
        return switch (playerClass == null ? "" : playerClass) {
            case "healer" -> new ItemStack(Items.POTION);
            case "mage" -> new ItemStack(Items.BLAZE_ROD);
            case "berserk" -> new ItemStack(Items.IRON_SWORD);
            case "archer" -> new ItemStack(Items.BOW);
            case "tank" -> new ItemStack(Items.LEATHER_CHESTPLATE);
            default -> new ItemStack(Items.BONE);
        };
    }

    /**
     * Keeps the highest numeric key whose count is above 0; keys that don't parse as integers or
     * values that can't be read as numbers are skipped by the catch. Example: {"0":3,"1":2,"7":0}
     * gives 1.
     */
    private static int highestFloor(@Nullable JsonObject completions) {
        int floor = -1;
        if (completions == null) return floor;
        for (String key : completions.keySet()) {
            try {
                int value = Integer.parseInt(key);
                if (completions.get(key).getAsDouble() > 0) floor = Math.max(floor, value);
            } catch (Exception ignored) {
            }
        }
        return floor;
    }

    /**
     * Zero or negative networth gives "0%" instead of dividing by it.
     */
    private String share(double amount) {
        return networth > 0 ? PvKit.percent(amount / networth) : "0%";
    }

    /**
     * Locale.US keeps a dot as the separator whatever the system locale.
     */
    private static String oneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * The section-sign formatting codes in the text are passed through as they are.
     */
    private static Component line(String text) {
        return Component.literal(text);
    }

    // --- Layout helpers -------------------------------------------------------------------

    /** Skill grid columns, so that no tile gets narrower than the minimum tile width. */
    private int columnsFor(int width) {
        // Example with 12 skills: inner width 300 fits (303)/(43) = 7 columns, which would leave
        // rows of 7 and 5, so rows = 2 and the result is 6 columns of 6 each.
        int count = Math.max(1, skills.size());
        int byWidth = Math.clamp((width + TILE_GAP) / (MIN_TILE_W + TILE_GAP), 1, count);
        // Balance the rows so the last one isn't left nearly empty.
        int rows = (count + byWidth - 1) / byWidth;
        return (count + rows - 1) / rows;
    }

    private int skillsHeight(int width) {
        // Room for the header and the single no-data line.
        if (skills.isEmpty()) return PAD + LINE + 17;
        // Uses the inner width, as drawSkills does, so measured and drawn row counts agree.
        int columns = columnsFor(width - 2 * PAD);
        int rows = (skills.size() + columns - 1) / columns;
        // Example: two rows give 5 + 12 + 44 + 3 + 5 = 69.
        return PAD + LINE + rows * TILE_H + (rows - 1) * TILE_GAP + PAD;
    }

    private int slayersHeight() {
        // One row for the no-data message when the API is off; six slayers give 5 + 12 + 72 + 5 -
        // 2 = 92.
        return PAD + LINE + (slayersApi ? slayers.size() : 1) * LINE + PAD - 2;
    }

    private int highlightsHeight() {
        return PAD + LINE + highlights.size() * LINE + PAD - 2;
    }

    /** Rows before the top items; one legend line taller when the legend wraps. */
    private int networthHeader(int width) {
        // 35 covers the title line, the bar and the first legend line; drawNetworth starts the
        // item rows right below it.
        return 35 + (legendOnOneLine(width) ? 0 : LEGEND_LINE);
    }

    private int networthHeight(int width, int maxItems) {
        // At least one row, so the no-items message has room even with an empty list.
        int rows = Math.max(1, Math.min(maxItems, topItems.size()));
        return networthHeader(width) + rows * LINE + PAD - 2;
    }

    /** Legend on one row, or two lines when items plus coins won't fit one row. */
    private boolean legendOnOneLine(int width) {
        // The same test picks the layout in drawNetworth, which keeps measured and drawn heights
        // in step.
        return PvKit.font().width("Items " + PvKit.compact(itemsValue)) + 6
                + PvKit.font().width("Coins " + PvKit.compact(purse + bank)) <= width - 2 * PAD;
    }

    /**
     * What is left after the 30% slayers and 34% highlights columns, using the same integer maths
     * as render. Example: width 400 gives inner 392, 117 and 133, leaving 142.
     */
    private static int networthWidth(int width) {
        int inner = width - 2 * GAP;
        return inner - inner * 30 / 100 - inner * 34 / 100;
    }

    private static boolean threeColumns(int width) {
        // Below 270 px the three cards stack in one column instead.
        return width >= 270;
    }

    /**
     * Example: with fit 116, a 300 px area and a 69 px grid, minimum is 227 and ten items need
     * 158; 227 - 158 = 69 ≥ MIN_PEEK, so the row stops at 158. With a 230 px area, minimum 157
     * isn't above 158, so 157 is used.
     */
    private int rowHeight(int width, int areaHeight, int skillsHeight) {
        int networthW = networthWidth(width);
        // The row has to fit the slayers, the highlights and at least five top items.
        int fit = Math.max(Math.max(slayersHeight(), highlightsHeight()),
                networthHeight(networthW, 5));
        int minimum = Math.max(fit, areaHeight - skillsHeight - GAP);
        // With plenty of spare height the row stops at ten top items and the extras
        // move up into view instead.
        int idealTop = Math.max(fit, networthHeight(networthW, 10));
        return minimum > idealTop && minimum - idealTop >= MIN_PEEK ? idealTop : minimum;
    }

    /**
     * Total scroll height; render compares it with the area to decide whether to scroll.
     */
    private int contentHeight(int width, int areaHeight) {
        return topHeight(width, areaHeight) + extrasHeight(width);
    }

    /** Height of the skills grid plus the stat cards below it. */
    private int topHeight(int width, int areaHeight) {
        // The stacked layout always reserves ten item rows, while the three-column one uses
        // rowHeight.
        int skills = skillsHeight(width);
        if (threeColumns(width)) return skills + GAP + rowHeight(width, areaHeight, skills);
        return skills + GAP + highlightsHeight() + GAP + slayersHeight()
                + GAP + networthHeight(width, 10);
    }

    /** One extras block; half-width ones pair up when there's room for both. */
    private record Block(boolean half, IntUnaryOperator height, BlockDrawer drawer) {}

    /**
     * Draws one block at a given position and width; layoutBlocks calls it only when it has
     * graphics.
     */
    @FunctionalInterface
    private interface BlockDrawer {
        void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int width);
    }

    /**
     * Rebuilt on every call in a fixed order: card, records, breakdown, essence. Only the card and
     * records are half-width, so pairing happens only when both are present.
     */
    private List<Block> blocks() {
        List<Block> blocks = new ArrayList<>();
        if (profileCard != null) blocks.add(new Block(true, profileCard::height, profileCard::render));
        if (records != null && records.hasData()) {
            blocks.add(new Block(true, records::compactHeight, (graphics, mouseX, mouseY, x, y, w) -> {
                records.renderCompact(graphics, mouseX, mouseY, x, y, w);
                addHit(x, y, w, records.compactHeight(w), () -> openDetail(records, "Records & extras"));
            }));
        }
        if (breakdown != null) blocks.add(new Block(false, breakdown::height, breakdown::render));
        if (essence != null && essence.hasData()) {
            blocks.add(new Block(false, essence::compactHeight, (graphics, mouseX, mouseY, x, y, w) -> {
                essence.renderCompact(graphics, mouseX, mouseY, x, y, w);
                addHit(x, y, w, essence.compactHeight(w), () -> openDetail(essence, "Essence shops"));
            }));
        }
        return blocks;
    }

    /**
     * Lays the blocks out pairwise when the width allows - each pair takes the taller
     * block's height - and full width otherwise. Draws when {@code graphics} is provided;
     * always returns the total height, so layout and hit boxes can't drift apart.
     */
    private int layoutBlocks(@Nullable GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                             int x, int y, int width) {
        List<Block> blocks = blocks();
        // Below 300 px every block takes the full width. Example: width 400 gives halves of 198 px
        // each.
        boolean pair = width >= 300;
        int half = (width - GAP) / 2;
        int cursor = y;
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            Block neighbour = i + 1 < blocks.size() ? blocks.get(i + 1) : null;
            // A half block pairs only with a half neighbour directly after it; otherwise it falls
            // to the full-width branch.
            if (pair && block.half() && neighbour != null && neighbour.half()) {
                int rowHeight = Math.max(
                        block.height().applyAsInt(half),
                        neighbour.height().applyAsInt(width - half - GAP));
                if (graphics != null) {
                    block.drawer().draw(graphics, mouseX, mouseY, x, cursor, half);
                    neighbour.drawer().draw(graphics, mouseX, mouseY,
                            x + half + GAP, cursor, width - half - GAP);
                }
                cursor += rowHeight + GAP;
                // Skips the neighbour, which was already placed beside this block.
                i++;
            } else {
                int height = block.height().applyAsInt(width);
                if (graphics != null) block.drawer().draw(graphics, mouseX, mouseY, x, cursor, width);
                cursor += height + GAP;
            }
        }
        // Includes one GAP after the last block.
        return cursor - y;
    }

    private int extrasHeight(int width) {
        // Measuring pass: no drawer runs, so no hits are recorded while measuring.
        int total = layoutBlocks(null, 0, 0, 0, 0, width);
        // With no blocks the extras add nothing to the content height.
        return total > 0 ? GAP + total - GAP : 0;
    }

    /** Opens a detail page inline, framed by a back strip. */
    private void openDetail(PvModernPage page, String title) {
        // Replaces the overview surface from the next frame; the page is attached now so it can
        // use the host at once.
        detail = page;
        detailTitle = title;
        if (host != null) page.attach(host);
    }

    // --- Rendering ------------------------------------------------------------------------

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                       int x, int y, int width, int height) {
        // Cleared first so the hit list describes only what this frame draws.
        hits.clear();
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        // Runs every frame, even while a detail page is open, so live requests keep going.
        requestLive();

        // A detail page renders inline, framed by its own back strip - no tab jump.
        if (detail != null) {
            renderDetail(graphics, mouseX, mouseY, partialTick, detail, x, y, width, height);
            return;
        }

        // First measures at full width; if that overflows it measures again with a 5 px gutter,
        // since narrower content can grow taller.
        int drawWidth = width;
        int content = contentHeight(drawWidth, height);
        if (content > height) {
            // The scrollbar takes the right gutter only when it shows.
            drawWidth = width - 5;
            content = contentHeight(drawWidth, height);
        }
        // Clamping here also fixes a stale scroll after the area or the content shrinks.
        maxScroll = Math.max(0, content - height);
        scroll = Math.clamp(scroll, 0, maxScroll);

        boolean over = PvKit.hovered(mouseX, mouseY, x, y, width, height);
        // A far-off position outside the area means no hover effects or tooltips there, while hits
        // are still recorded.
        int mx = over ? mouseX : -10_000;
        int my = over ? mouseY : -10_000;

        // Clips scrolled content to the area; the scrollbar is drawn after the scissor ends.
        graphics.enableScissor(x, y, x + width, y + height);
        // Every card is placed relative to this, so scrolling just shifts all of them up.
        int baseY = y - scroll;

        int skillsHeight = skillsHeight(drawWidth);
        drawSkills(graphics, mx, my, x, baseY, drawWidth, skillsHeight);
        int statsY = baseY + skillsHeight + GAP;

        if (threeColumns(drawWidth)) {
            // Widths use the same percentages as networthWidth, so the three columns and two gaps
            // add up to the width.
            int rowHeight = rowHeight(drawWidth, height, skillsHeight);
            int inner = drawWidth - 2 * GAP;
            int slayerW = inner * 30 / 100;
            int highlightW = inner * 34 / 100;
            int networthW = networthWidth(drawWidth);
            drawSlayers(graphics, mx, my, x, statsY, slayerW, rowHeight);
            drawHighlights(graphics, mx, my, x + slayerW + GAP, statsY, highlightW, rowHeight);
            drawNetworth(graphics, mx, my, x + slayerW + highlightW + 2 * GAP, statsY,
                    networthW, rowHeight);
        } else {
            drawHighlights(graphics, mx, my, x, statsY, drawWidth, highlightsHeight());
            drawSlayers(graphics, mx, my, x, statsY + highlightsHeight() + GAP,
                    drawWidth, slayersHeight());
            drawNetworth(graphics, mx, my, x, statsY + highlightsHeight() + GAP
                    + slayersHeight() + GAP, drawWidth, networthHeight(drawWidth, 10));
        }

        // Starts one GAP below the top part, matching the height contentHeight measured.
        layoutBlocks(graphics, mx, my, x, baseY + topHeight(drawWidth, height) + GAP,
                drawWidth);

        graphics.disableScissor();

        if (maxScroll > 0) {
            // Sits in the 5 px gutter freed when the content was remeasured.
            int barX = x + width - 3;
            graphics.fill(barX, y, barX + 2, y + height, 0xFF2A303A);
            // Thumb size scales with the visible share: a 200 px area over 500 px content gives 80
            // px, never less than 14.
            int thumb = Math.max(14, height * height / content);
            // Example: scroll 150 of 300 over a 120 px track gives 60 px. The long cast keeps the
            // product from overflowing.
            int thumbY = y + (int) ((long) (height - thumb) * scroll / maxScroll);
            graphics.fill(barX, thumbY, barX + 2, thumbY + thumb, SkyMeUi.ACCENT);
        }
    }

    // Grid ---------------------------------------------------------------------------------

    private void drawSkills(GuiGraphicsExtractor graphics, int mx, int my,
                            int x, int y, int width, int height) {
        // Column count and cell width follow from the same inner width used by skillsHeight.
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Skills", x + PAD, y + PAD, true);
        // The hint only when the header has room for it.
        String hint = "hover for XP · click for details";
        int titleEnd = x + PAD + PvKit.font().width("SKILLS") + 8;
        // The hint goes to the right edge, and only when it would end past the title plus 8 px.
        if (x + width - PAD - PvKit.font().width(hint) >= titleEnd) {
            graphics.text(PvKit.font(), hint,
                    x + width - PAD - PvKit.font().width(hint), y + PAD,
                    0xFFA3ACB9, false);
        }
        if (skills.isEmpty()) {
            PvKit.text(graphics, PvKit.fit("No skill data – the player's Skills API is off",
                    width - 2 * PAD), x + PAD, y + PAD + LINE + 1, 0xFFA3ACB9);
            return;
        }

        int inner = width - 2 * PAD;
        int columns = columnsFor(inner);
        // Leftover pixels stay on the right; inner 290 with 6 columns gives (290 - 15) / 6 = 45.
        int cellWidth = (inner - (columns - 1) * TILE_GAP) / columns;
        for (int i = 0; i < skills.size(); i++) {
            Skill skill = skills.get(i);
            // Tiles fill row by row in SKILL_DEFS order.
            int cellX = x + PAD + (i % columns) * (cellWidth + TILE_GAP);
            int cellY = y + PAD + LINE + (i / columns) * (TILE_H + TILE_GAP);
            boolean hovered = PvKit.hovered(mx, my, cellX, cellY, cellWidth, TILE_H);
            SkyMeUi.roundedFill(graphics, cellX, cellY, cellWidth, TILE_H,
                    hovered ? TILE_HOVER : TILE);
            if (hovered) graphics.outline(cellX, cellY, cellWidth, TILE_H, SkyMeUi.ACCENT);

            PvKit.icon(graphics, skill.icon(), cellX + 3, cellY + 3, 12);
            String shown = String.valueOf(skill.level());
            // Whole levels only; the colour marks maxed and capped skills.
            PvKit.textRight(graphics, shown, cellX + cellWidth - 3, cellY + 5,
                    skill.maxed() ? CAPPED
                            : (skill.perkCapped() ? CAPPED : 0xFFE6EAF0));
            // The name yields to the level when the cell is too narrow — never overlaps.
            int nameX = cellX + 3 + 12 + 3;
            // Room left after the icon, both insets, the level text and 6 px of spacing; if the
            // name doesn't fit it is not drawn.
            int nameMax = cellWidth - 3 - 12 - 3 - PvKit.font().width(shown) - 6;
            if (nameMax >= PvKit.font().width(skill.name())) {
                graphics.text(PvKit.font(), skill.name(), nameX, cellY + 5,
                        0xFFA3ACB9, false);
            }

            int barY = cellY + TILE_H - 5;
            // Bar colour follows the same maxed, capped, normal order as the level text.
            int fillColor = skill.maxed() ? PvKit.maxedColor()
                    : (skill.perkCapped() ? CAPPED : PvKit.progressColor());
            PvKit.bar(graphics, cellX + 3, barY, cellWidth - 6, 3, skill.fill(), fillColor);

            if (hovered) PvKit.tooltip(graphics, skill.tooltip(), mx, my);
            // Recorded for every tile, hovered or not, so a click anywhere on a tile opens Skills.
            addHit(cellX, cellY, cellWidth, TILE_H, () -> openTab("Skills"));
        }
    }

    // Slayers ------------------------------------------------------------------------------

    private void drawSlayers(GuiGraphicsExtractor graphics, int mx, int my,
                             int x, int y, int width, int height) {
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Slayers", x + PAD, y + PAD, true);
        // Rows start below the header line.
        int rowY = y + PAD + LINE;
        if (!slayersApi) {
            PvKit.text(graphics, PvKit.fit("No slayer data", width - 2 * PAD),
                    x + PAD, rowY + 1, 0xFFA3ACB9);
            return;
        }

        // Column widths from the content, not the card: the bar flexes, the level glues
        // to the right edge.
        int nameWidth = 0;
        // Bars start after the widest short name, so all six bars line up.
        for (Slayer slayer : slayers) nameWidth = Math.max(nameWidth, PvKit.font().width(slayer.shortName()));
        // Room for one digit, which is as wide as the slayer levels used here get.
        int levelWidth = PvKit.font().width("9") + 1;
        for (Slayer slayer : slayers) {
            // Rows that would pass the card's bottom are dropped rather than drawn outside it.
            if (rowY + LINE > y + height) break;
            boolean hovered = PvKit.hovered(mx, my, x + 2, rowY - 1, width - 4, LINE);
            if (hovered) SkyMeUi.roundedFill(graphics, x + 2, rowY - 1, width - 4, LINE, ROW_HOVER);

            head(graphics, slayer.head(), x + PAD, rowY);
            int nameX = x + PAD + 13;
            int levelRight = x + width - PAD;
            int barX = nameX + nameWidth + GAP;
            int barWidth = levelRight - levelWidth - GAP - barX;
            // Under 10 px a bar is left out and the name gets its space instead.
            if (barWidth >= 10) {
                graphics.text(PvKit.font(), slayer.shortName(), nameX, rowY + 1, 0xFFE6EAF0, true);
                PvKit.bar(graphics, barX, rowY + 3, barWidth, 3, slayer.fill(), slayer.maxed());
            } else {
                // Too narrow for a bar: the name takes the bar's room.
                graphics.text(PvKit.font(), PvKit.fit(slayer.shortName(),
                        levelRight - levelWidth - GAP - nameX), nameX, rowY + 1,
                        0xFFE6EAF0, true);
            }
            PvKit.textRight(graphics, String.valueOf(slayer.level()), levelRight, rowY + 1,
                    slayer.maxed() ? CAPPED : 0xFFE6EAF0);

            if (hovered) PvKit.tooltip(graphics, slayer.tooltip(), mx, my);
            addHit(x + 2, rowY - 1, width - 4, LINE, () -> openTab("Slayers"));
            rowY += LINE;
        }
    }

    /** The boss head, drawn at half size: the 20px texture fills a 10px slot. */
    private static void head(GuiGraphicsExtractor graphics, Identifier id, int x, int y) {
        // The scale is pushed and popped so it doesn't leak into later drawing.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(0.5f, 0.5f);
        // Draws the whole 20×20 texture; the 0.5 scale makes it 10 px on screen.
        graphics.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, 20, 20, 20, 20);
        pose.popMatrix();
    }

    // Highlights ---------------------------------------------------------------------------

    private void drawHighlights(GuiGraphicsExtractor graphics, int mx, int my,
                                int x, int y, int width, int height) {
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Highlights", x + PAD, y + PAD, true);
        int rowY = y + PAD + LINE;
        for (int i = 0; i < highlights.size(); i++) {
            Highlight highlight = highlights.get(i);
            if (rowY + LINE > y + height) break;
            boolean hovered = PvKit.hovered(mx, my, x + 2, rowY - 1, width - 4, LINE);
            // The hover background marks only rows with a tab, though every hovered row shows its
            // tooltip.
            if (hovered && highlight.tab() != null) {
                SkyMeUi.roundedFill(graphics, x + 2, rowY - 1, width - 4, LINE, ROW_HOVER);
            }
            // A 1 px divider above every row but the first.
            if (i > 0) graphics.fill(x + PAD, rowY - 1, x + width - PAD, rowY, DIVIDER);

            // Values glue to the right edge, labels fill the rest – and collapse to the
            // short form ("Catacombs" → "Cata") when they'd reach into the value column.
            int valueWidth = width - 2 * PAD - 13 - 20;
            String shownValue = PvKit.fit(highlight.value(), valueWidth);
            // The label falls back to shortLabel when it wouldn't fit before the value.
            int labelMax = width - 2 * PAD - 14
                    - PvKit.font().width(shownValue) - GAP;
            String shownLabel = PvKit.font().width(highlight.label()) <= labelMax
                    ? highlight.label() : highlight.shortLabel();
            PvKit.statRow(graphics, highlight.icon(), shownLabel,
                    shownValue, highlight.color(), x + PAD, rowY + 1, width - 2 * PAD, mx, my);

            if (hovered) PvKit.tooltip(graphics, highlight.tooltip(), mx, my);
            String tab = highlight.tab();
            if (tab != null) addHit(x + 2, rowY - 1, width - 4, LINE, () -> openTab(tab));
            rowY += LINE;
        }
    }

    // Networth -----------------------------------------------------------------------------

    private void drawNetworth(GuiGraphicsExtractor graphics, int mx, int my,
                              int x, int y, int width, int height) {
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Networth", x + PAD, y + PAD, true);
        // The compact total sits in the header line; hovering that line shows the full networth
        // tooltip.
        PvKit.textRight(graphics, PvKit.compact(networth), x + width - PAD, y + PAD, 0xFFFFC857);
        if (PvKit.hovered(mx, my, x + 2, y + 2, width - 4, LINE - 1)) {
            PvKit.tooltip(graphics, networthTooltip, mx, my);
        }

        int barX = x + PAD;
        int barY = y + PAD + LINE;
        int barWidth = width - 2 * PAD;
        graphics.fill(barX, barY, barX + barWidth, barY + 4, 0xFF2A303A);
        if (networth > 0) {
            // Example: bar 100 px, networth 1,000,000 with items 500,000, bank 300,000 and purse
            // 200,000 gives 50, 30 and 20 px. The purse segment is capped to what is left, so
            // rounding can't run past the bar.
            int itemWidth = (int) Math.round(barWidth * itemsValue / networth);
            int bankWidth = (int) Math.round(barWidth * Math.max(0, bank) / networth);
            int purseWidth = Math.max(0, Math.min(barWidth - itemWidth - bankWidth,
                    (int) Math.round(barWidth * Math.max(0, purse) / networth)));
            graphics.fill(barX, barY, barX + itemWidth, barY + 4, ITEMS_COLOR);
            graphics.fill(barX + itemWidth, barY, barX + itemWidth + bankWidth, barY + 4, BANK_COLOR);
            graphics.fill(barX + itemWidth + bankWidth, barY,
                    barX + itemWidth + bankWidth + purseWidth, barY + 4, PURSE_COLOR);
        }

        // On a narrow card the coins wrap under the items so neither value gets clipped.
        int legendY = barY + 7;
        String itemsText = PvKit.compact(itemsValue);
        String coinsText = PvKit.compact(purse + bank);
        // Same test as networthHeader, so the item rows start where the header height says.
        boolean oneLine = legendOnOneLine(width);
        graphics.text(PvKit.font(), "Items", x + PAD, legendY, ITEMS_COLOR, false);
        int coinsY = oneLine ? legendY : legendY + LEGEND_LINE;
        if (oneLine) {
            PvKit.text(graphics, itemsText, x + PAD + PvKit.font().width("Items "),
                    legendY, 0xFFE6EAF0);
            int edge = x + width - PAD;
            PvKit.textRight(graphics, coinsText, edge, coinsY, 0xFFE6EAF0);
            graphics.text(PvKit.font(), "Coins",
                    edge - PvKit.font().width(coinsText) - PvKit.font().width("Coins "),
                    coinsY, BANK_COLOR, false);
        } else {
            PvKit.textRight(graphics, PvKit.fit(itemsText, barWidth - PvKit.font().width("Items ")),
                    x + width - PAD, legendY, 0xFFE6EAF0);
            graphics.text(PvKit.font(), "Coins", x + PAD, coinsY, BANK_COLOR, false);
            PvKit.textRight(graphics, PvKit.fit(coinsText, barWidth - PvKit.font().width("Coins ")),
                    x + width - PAD, coinsY, 0xFFE6EAF0);
        }
        // Split tooltip spans the bar and the legend below it.
        if (PvKit.hovered(mx, my, x + 2, barY - 1, width - 4, coinsY + LEGEND_LINE - barY)) {
            PvKit.tooltip(graphics, splitTooltip, mx, my);
        }

        // Item rows start right after the header height used for measuring.
        int rowY = y + networthHeader(width);

        if (topItems.isEmpty()) {
            PvKit.text(graphics,
                    PvKit.fit(inventoryApi ? "No priced items" : "Inventory API off", barWidth),
                    x + PAD, rowY, 0xFFA3ACB9);
            return;
        }
        // The first item's price is the full-bar reference; at least 1 avoids dividing by zero.
        double maxValue = Math.max(1, topItems.getFirst().price());
        for (TopItem top : topItems) {
            // Stops before a row would cross the card's bottom padding.
            if (rowY + LINE > y + height - PAD + 2) break;
            boolean hovered = PvKit.hovered(mx, my, x + 2, rowY - 1, width - 4, LINE);
            if (hovered) SkyMeUi.roundedFill(graphics, x + 2, rowY - 1, width - 4, LINE, ROW_HOVER);

            int leftX = x + PAD;
            int rightX = x + width - PAD;
            int valueWidth = PvKit.font().width(top.value());
            PvKit.icon(graphics, top.stack(), leftX, rowY - 1, 9);
            PvKit.text(graphics, PvKit.fit(top.name(), barWidth - valueWidth - 16),
                    leftX + 12, rowY, 0xFFE6EAF0);
            PvKit.textRight(graphics, top.value(), rightX, rowY, 0xFFFFC857);

            // Share of the most valuable item as a thin proportion bar under the row.
            int fill = (int) Math.round(barWidth * Math.clamp(top.price() / maxValue, 0.0, 1.0));
            graphics.fill(leftX, rowY + LINE - 3, leftX + barWidth, rowY + LINE - 2, 0xFF2A303A);
            if (fill > 0) graphics.fill(leftX, rowY + LINE - 3, leftX + fill, rowY + LINE - 2, ITEMS_COLOR);

            if (hovered) {
                PvKit.tooltip(graphics, List.of(
                        line("§f" + top.name()),
                        line("§7Value: §6" + top.value() + " coins"),
                        line("§7Share of networth: §e" + share(top.price())),
                        line("§8Click to search for it")), mx, my);
            }
            // The host is read when clicked, so a host attached later is still used.
            addHit(x + 2, rowY - 1, width - 4, LINE, () -> {
                if (host != null) host.search(top.name());
            });
            rowY += LINE;
        }
    }

    // Inline detail pages ------------------------------------------------------------------

    private void requestLive() {
        // Only with live data; records get synced requests every frame once both records and
        // context exist.
        if (live == null) return;
        live.request();
        if (records == null || context == null) return;
        records.requestSynced(context);
        // The player result is handed to the records once, ready or failed.
        if (playerSent) return;
        HomeLive.State state = live.playerState();
        if (state == HomeLive.State.READY) {
            records.setPlayer(live.player());
            playerSent = true;
        } else if (state == HomeLive.State.ERROR) {
            records.setPlayerError(live.playerError());
            playerSent = true;
        }
    }

    private void renderDetail(GuiGraphicsExtractor graphics, int mx, int my, float partialTick,
                              PvModernPage page, int x, int y, int width, int height) {
        // The back strip is 12 px high and the page starts 14 px down, leaving a 2 px gap.
        String back = "‹ Overview";
        int backWidth = PvKit.font().width(back) + 8;
        boolean hovered = PvKit.hovered(mx, my, x, y, backWidth, 12);
        SkyMeUi.control(graphics, x, y, backWidth, 12, hovered, true);
        graphics.text(PvKit.font(), back, x + 4, y + 2, SkyMeUi.TEXT, false);
        if (hovered) PvKit.tooltip(graphics, List.of(
                line("§fBack to the Overview"), line("§8Backspace")), mx, my);
        graphics.text(PvKit.font(), PvKit.fit(detailTitle, width - backWidth - 8),
                x + backWidth + 6, y + 2, SkyMeUi.TEXT_MUTED, false);
        // Any left click on the strip, handled in mouseClicked, also clears detail.
        addHit(x, y, backWidth, 12, () -> detail = null);
        // The page gets the rest of the area, shrunk by the strip.
        page.render(graphics, mx, my, partialTick, x, y + 14, width, height - 14);
    }

    // Navigation ---------------------------------------------------------------------------

    private void addHit(int x, int y, int width, int height, Runnable action) {
        // Hits are checked in the order added: skills, then the stat cards, then the extras.
        hits.add(new Hit(x, y, width, height, action));
    }

    private void openTab(String tabName) {
        // Does nothing before attach.
        if (host != null) host.openTab(tabName);
    }

    // Input --------------------------------------------------------------------------------

    @Override
    public void attach(PvHost host) {
        // Also hands the host to the sections that take it, so their own clicks can reach tabs.
        this.host = host;
        if (breakdown != null) breakdown.attach(host);
        if (records != null) records.attach(host);
        if (essence != null) essence.attach(host);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the last rendered area aren't handled here.
        if (!PvKit.hovered((int) mouseX, (int) mouseY, areaX, areaY, areaWidth, areaHeight)) return false;

        if (detail != null) {
            // The back strip closes the detail; everything else goes to the sub-page.
            if (button == 0 && mouseY < areaY + 14
                    && mouseX < areaX + PvKit.font().width("‹ Overview") + 8) {
                detail = null;
                return true;
            }
            return detail.mouseClicked(mouseX, mouseY, button);
        }

        // Profile card first, then the breakdown; everything else goes through the hits.
        if (profileCard != null && profileCard.mouseClicked(mouseX, mouseY, button)) return true;
        if (breakdown != null && breakdown.mouseClicked(mouseX, mouseY, button)) return true;

        if (button != 0) return false;
        // Copy for iteration: an action may refill `hits` mid-traversal.
        for (Hit hit : List.copyOf(hits)) {
            if (PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // An open detail page takes all scrolling, even outside the area.
        if (detail != null) return detail.mouseScrolled(mouseX, mouseY, amount);
        if (maxScroll <= 0 || !PvKit.hovered((int) mouseX, (int) mouseY, areaX, areaY, areaWidth, areaHeight)) {
            return false;
        }
        // 14 px per wheel step; a positive amount scrolls up, since it lowers the offset.
        scroll = Math.clamp(scroll - (int) Math.round(amount * 14), 0, maxScroll);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, boolean hasShiftDown, boolean hasControlDown) {
        if (detail != null) {
            // Backspace closes the detail page; other keys go to it.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) { detail = null; return true; }
            return detail.keyPressed(keyCode, hasShiftDown, hasControlDown);
        }
        if (maxScroll <= 0) return false; // fits: let navigation keys through
        // A page is the area height minus 24, at least 12: a 200 px area scrolls 176 px.
        int page = Math.max(12, areaHeight - 24);
        int next = switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> scroll - 12;
            case GLFW.GLFW_KEY_DOWN -> scroll + 12;
            case GLFW.GLFW_KEY_PAGE_UP -> scroll - page;
            case GLFW.GLFW_KEY_PAGE_DOWN -> scroll + page;
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> maxScroll;
            // A sentinel for unhandled keys, which are left to the caller.
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) return false;
        scroll = Math.clamp(next, 0, maxScroll);
        return true;
    }

    // Plumbing -----------------------------------------------------------------------------

    @Override
    public String summary() {
        return summary;
    }

    @Override
    public @Nullable String missingData() {
        // A message only when all four sources are empty at once; any one of them hides it.
        return !skillsApi && !slayersApi && cataLevel == 0 && networth <= 0
                ? "No profile data – the player's API settings are probably off" : null;
    }

    /**
     * Flattens what the page shows into text lines, then appends the texts of each extra section
     * that was built.
     */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        for (Skill skill : skills) texts.add(skill.name() + " " + skill.level());
        for (Slayer slayer : slayers) texts.add(slayer.shortName() + " " + slayer.level());
        for (Highlight highlight : highlights) texts.add(highlight.label() + " " + highlight.value());
        texts.add("Networth " + PvKit.compact(networth));
        texts.add("Items " + PvKit.compact(itemsValue));
        texts.add("Coins " + PvKit.compact(purse + bank));
        for (TopItem top : topItems) texts.add(top.name() + " " + top.value());
        if (profileCard != null) texts.addAll(profileCard.textsForTesting());
        if (breakdown != null) texts.addAll(breakdown.textsForTesting());
        if (records != null) texts.addAll(records.textsForTesting());
        if (essence != null) texts.addAll(essence.textsForTesting());
        return texts;
    }
}
