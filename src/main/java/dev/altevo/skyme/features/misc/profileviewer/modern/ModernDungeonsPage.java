/*
 * Turns one profile JSON object into a read-only dungeons dashboard page. The constructor reads
 * every value once into final fields, using `-1` (from `num`) for anything absent, and builds the
 * calculator and chest sub-views only when a `dungeons` object exists. Each `render` call first
 * picks the active sub-tab, then measures the left and right column heights, clamps the two scroll
 * offsets and draws the cards inside scissor rectangles. It also records the view geometry
 * (`areaX`, `splitX`, `leftMax` and the rest) that `mouseScrolled` and `keyPressed` read
 * afterwards, so input on the Overview only behaves correctly after at least one render.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import static dev.altevo.skyme.features.misc.profileviewer.modern.PvKit.compact;
import static dev.altevo.skyme.features.misc.profileviewer.modern.PvKit.full;
import static dev.altevo.skyme.features.misc.profileviewer.modern.PvKit.percent;
import static dev.altevo.skyme.features.misc.profileviewer.modern.PvKit.time;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.features.misc.profileviewer.modern.dungeons.CalculatorsView;
import dev.altevo.skyme.features.misc.profileviewer.modern.dungeons.ChestHistory;
import dev.altevo.skyme.features.misc.profileviewer.modern.dungeons.ChestsView;
import dev.altevo.skyme.features.misc.profileviewer.modern.dungeons.DungeonMods;
import dev.altevo.skyme.features.misc.profileviewer.modern.dungeons.DungeonXp;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.ui.SkyMeUi;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/// The dashboard's Dungeons page. Two columns scroll separately: Catacombs and secrets up top,
/// dungeon classes and runs below on the left; per-floor personal bests on the right, essence
/// beneath it when the profile has any. Calculators and Croesus chests live in sub-tabs.
public class ModernDungeonsPage implements PvModernPage {
  /**
   * The order of this array is the shared class index for `CLASS_ICONS`, `classLevels`,
   * `classKnown` and `selectedIndex`. Lowercased with `Locale.ENGLISH`, each name also forms JSON
   * keys such as `player_classes.mage` and `most_damage_mage`.
   */
  private static final String[] CLASSES = {"Healer", "Mage", "Berserk", "Archer", "Tank"};
  /// One per [#CLASSES] entry.
  private static final ItemStack[] CLASS_ICONS = {
    PvIcons.S_POTION, PvIcons.B_ROD, PvIcons.IRON_SWORD, PvIcons.BOW, PvIcons.CHESTPLATE};

  /// Floor bosses, for the table.
  private static final String[] SHORT_BOSS =
      {"Watcher", "Bonzo", "Scarf", "Professor", "Thorn", "Livid", "Sadan", "Necron"};
  /// The two dungeon types, normal first.
  private static final String[] TYPES = {"catacombs", "master_catacombs"};
  /**
   * Floor tiers run from 0 to 7, and tier 0 is the entrance. Both rows of `floors` and the
   * completion arrays handed to the calculators are sized by this, and `SHORT_BOSS` is indexed by
   * the same tier.
   */
  private static final int FLOORS = 8;
  /// The dungeon classes cap at 50.
  private static final int CLASS_CAP = 50;
  /// Cumulative Catacombs XP to reach 50.
  private static final long CATA_50_XP = 569_809_640;

  /**
   * Icons are built once and shared by every page instance. `CATA_ICON` also serves as the
   * Overview sub-tab icon.
   */
  private static final ItemStack CATA_ICON = new ItemStack(Items.WITHER_SKELETON_SKULL);
  private static final ItemStack RUNS_ICON = new ItemStack(Items.IRON_DOOR);
  private static final ItemStack XP_ICON = new ItemStack(Items.EXPERIENCE_BOTTLE);
  private static final ItemStack DAILY_ICON = new ItemStack(Items.CLOCK);
  private static final ItemStack JOURNAL_ICON = new ItemStack(Items.WRITABLE_BOOK);
  /**
   * Besides the master columns, this colour paints the large Catacombs level number and the master
   * run counts in the table.
   */
  private static final int MASTER_COLOR = 0xFFFF6B78;
  /// Normal runs and the selected class.
  private static final int NORMAL_COLOR = 0xFF5BE38A;
  private static final int HEAD_PLATE = 0xFF465064;
  private static final int S_COLOR = 0xFFC9B27A;
  private static final int DIM = 0xFF6B7380;
  private static final int ROW_HOVER = 0x18FFFFFF;

  /**
   * Height in pixels of a class, floor or essence row. It is also the unit for scrolling: an arrow
   * key moves one row and a wheel notch moves two.
   */
  private static final int ROW = 12;
  private static final int GAP = 4;
  /// Mouse position for a column that isn't hovered.
  private static final int OFF = -10000;
  /**
   * The narrowest unlabelled essence cell (icon plus compact count). It is used only when
   * `labelledCell` reports that two full `name number` cells will not fit.
   */
  private static final int ESSENCE_CELL = 44;
  private static final int ESSENCE_WELL = 0xFF5D6676;
  /**
   * True when the root has a `dungeons` object. When false, `render` draws only the `missingData`
   * message, the sub-views stay null and every input handler declines.
   */
  private final boolean hasData;
  /**
   * Null when `dungeon_types.catacombs.experience` is missing or negative. Every use of it falls
   * back to a dash, `DIM` or level 0.
   */
  private final LevelFinder.@Nullable LevelInfo cata;
  /**
   * Holds `-1` when the field is missing, because of the sentinel from `num`. Every display tests
   * `>= 0` before formatting it.
   */
  private final int secrets;
  /// Pre-formatted, e.g. `1.6`. Null with no secrets or no runs.
  private final @Nullable String secretsPerRun;
  /**
   * Total completions for the type, summed from the positive `tier_completions` entries. The
   * `total` key is skipped so tiers are not counted twice.
   */
  private final int normalRuns;
  private final int masterRuns;
  /// Display name of the chosen class, null when none.
  private final @Nullable String selectedClass;
  /// Per [#CLASSES] index.
  private final LevelFinder.LevelInfo[] classLevels = new LevelFinder.LevelInfo[CLASSES.length];
  /// Whether the data carries the matching `dungeons.player_classes` entry, and so that class's
  /// XP, separate from the level a zero-XP class still shows.
  private final boolean[] classKnown = new boolean[CLASSES.length];
  /**
   * Mean of the five class levels as text with at most two decimals. A class with no data still
   * adds the level that 0 XP gives.
   */
  private final String classAverage;
  /// `[normal|master][floor]`.
  private final Floor[][] floors = new Floor[2][FLOORS];

  /// Per `DungeonEssences.TYPES` index. Null when the `essence` currency object is missing.
  private final long @Nullable [] essences;

  /// Croesus summary, null when the treasure data lists no runs.
  private final @Nullable String croesusValue;
  /**
   * Filled only in the constructor, and only when `croesusValue` is non-null. It is read each
   * frame by `drawMisc`.
   */
  private final List<Component> croesusTooltip = new ArrayList<>();
  /**
   * Missing values are clamped to 0, and the Misc row appears only when this is above 0.
   * `miscRows` relies on that same test.
   */
  private final int dailyRuns;
  /// Unique journals unlocked.
  private final int journals;
  /// Hub race lines, empty unless the profile recorded any of its three fields.
  private final List<Component> hubRace = new ArrayList<>();
  /**
   * These three are set together when `hasData` is true and are all null otherwise. The handlers
   * check each one anyway before use.
   */
  private final @Nullable PvSubTabs subTabs;
  private final @Nullable CalculatorsView calculators;
  private final @Nullable ChestsView chests;
  /**
   * Pixel offsets into each column's content. `render` and both input handlers keep them between 0
   * and the matching `leftMax` or `rightMax`.
   */
  private int leftScroll;
  private int rightScroll;
  /**
   * How far each column can scroll: its content height minus the view height, floored at 0. It is
   * recomputed on every Overview render, and 0 means that column does not scroll.
   */
  private int leftMax;
  private int rightMax;
  /**
   * The Overview's view rectangle from the last render, read by `mouseScrolled`. Before the first
   * render `areaHeight` is 0, so the test `mouseY >= areaY + areaHeight` rejects every wheel
   * event.
   */
  private int areaX;
  private int areaY;
  private int areaHeight;
  /// Left column's right edge, left of which the left column owns the wheel.
  private int splitX;
  /**
   * Set in `render` from the full right-column width, so that `drawEssences` picks the same column
   * count `essenceHeight` used when reserving space.
   */
  private int essenceLayoutWidth;
  /// Left edge of the view beside the sub-tab rail.
  private int shownX = OFF;

  /**
   * Raw stats for one floor of one mode. Every numeric field is `-1` when the JSON lacks it.
   * `mostDamageClass` is null when no class has a damage value for the tier.
   */
  private record Floor(boolean master, int tier, int completions, int played, long fastest,
      long fastestS, long fastestSPlus, int bestScore, long mobsKilled, double mostDamage,
      @Nullable String mostDamageClass, double mostHealing, int watcherKills, int milestones,
      long mostMobs) {
    /**
     * Examples: normal tier 0 gives `Entrance`, normal tier 5 gives `F5`, master tier 3 gives
     * `M3`.
     */
    String name() {
      if (master) {
        return "M" + tier;
      }
      return tier == 0 ? "Entrance" : "F" + tier;
    }
  }

  /**
   * Parses the whole profile once; nothing here is re-read later. The `obj` and `num` helpers
   * accept a null parent, so a missing `dungeons` or `dungeon_types` object simply gives nulls and
   * `-1`s through every lookup, with no early return.
   */
  public ModernDungeonsPage(JsonObject root) {
    JsonObject dungeons = obj(root, "dungeons");
    hasData = dungeons != null;
    // Null whenever `dungeons` is null, and every lookup below copes with that.
    JsonObject types = obj(dungeons, "dungeon_types");

    /// `-1` stands in for missing.
    double cataXp = num(obj(types, "catacombs"), "experience");
    // The XP is truncated to a long before the level lookup; for example, 1234.9 XP is looked up
    // as 1234.
    cata = cataXp >= 0 ? LevelFinder.getLevelInfo("Catacombs", (long) cataXp) : null;
    // Index 0 holds normal completions and index 1 master, the same order as `TYPES`.
    int[] runs = new int[2];
    for (int i = 0; i < 2; i++) {
      JsonObject tiers = obj(obj(types, TYPES[i]), "tier_completions");
      if (tiers == null) {
        continue;
      }
      /// Sums every tier, skipping the `total` key.
      for (var entry : tiers.entrySet()) {
        if (entry.getKey().equals("total")) {
          continue;
        }
        // A non-numeric value reads as `-1` and fails the `> 0` test. For example,
        // `{"0":10,"1":5,"total":15}` sums to 15, not 30.
        double value = num(tiers, entry.getKey());
        if (value > 0) {
          runs[i] += (int) value;
        }
      }
    }
    normalRuns = runs[0];
    masterRuns = runs[1];
    // A missing value stays `-1` through the int cast and shows as a dash later.
    secrets = (int) num(dungeons, "secrets");
    int totalRuns = normalRuns + masterRuns;
    // Formats to at most two decimals. For example, 800 secrets over 500 runs gives 1.6, shown as
    // `1.6`.
    DecimalFormat two = new DecimalFormat("#.##");
    secretsPerRun =
        secrets >= 0 && totalRuns > 0 ? two.format((float) secrets / totalRuns) : null;

    // Only a string or number primitive counts as a selection. It is compared with each lowercased
    // class name, so `mage` selects `Mage`.
    String selectedKey =
        dungeons != null && dungeons.get("selected_dungeon_class") instanceof JsonPrimitive p
            ? p.getAsString()
            : null;
    String picked = null;
    JsonObject classes = obj(dungeons, "player_classes");
    float levelSum = 0;
    for (int i = 0; i < CLASSES.length; i++) {
      // `Locale.ENGLISH` keeps the lowercase key the same under any default locale, for example a
      // Turkish one.
      String key = CLASSES[i].toLowerCase(Locale.ENGLISH);
      double xp = num(obj(classes, key), "experience");
      // Records whether the XP field exists, separately from the level, which is always computed.
      classKnown[i] = xp >= 0;
      // A missing class (`-1`) is clamped to 0 XP, so every `classLevels` entry is non-null. Its
      // level still counts in `levelSum`.
      classLevels[i] = LevelFinder.getLevelInfo("Catacombs", (long) Math.max(0, xp));
      levelSum += classLevels[i].level;
      if (key.equals(selectedKey)) {
        picked = CLASSES[i];
      }
    }
    selectedClass = picked;
    // Example: levels 40, 35, 30, 25 and 20 sum to 150, which divided by 5 gives `30`.
    classAverage = two.format(levelSum / CLASSES.length);

    // All eight tiers are built for both types, including master tier 0. Display code blanks or
    // dashes that one out.
    for (int i = 0; i < 2; i++) {
      JsonObject section = obj(types, TYPES[i]);
      for (int f = 0; f < FLOORS; f++) {
        floors[i][f] = floor(section, i == 1, f);
      }
    }

    // Essence is read from `root.currencies`, not from inside `dungeons`. So it can be present on
    // a profile without dungeon data, and the reverse.
    JsonObject essenceGroup = obj(obj(root, "currencies"), "essence");
    if (essenceGroup != null) {
      essences = new long[DungeonEssences.TYPES.length];
      for (int i = 0; i < essences.length; i++) {
        JsonObject e = obj(essenceGroup, DungeonEssences.TYPES[i]);
        // A missing or negative `current` becomes 0. Values are truncated to long.
        essences[i] = (long) Math.max(0, num(e, "current"));
      }
    } else {
      essences = null;
    }

    JsonObject treasures = obj(dungeons, "treasures");
    JsonArray runArray =
        treasures != null && treasures.get("runs") instanceof JsonArray a ? a : null;
    JsonArray chestArray =
        treasures != null && treasures.get("chests") instanceof JsonArray a ? a : null;
    // An empty or missing `runs` array leaves `croesusValue` null, and the Croesus Misc row and
    // the `textsForTesting` line both disappear. Example value: `1 run`, or `3 runs`.
    if (runArray != null && !runArray.isEmpty()) {
      croesusValue = runArray.size() + (runArray.size() == 1 ? " run" : " runs");
      croesusTooltip.add(Component.literal("Croesus").withStyle(ChatFormatting.GOLD));
      croesusTooltip.add(stat("Runs listed: ", full(runArray.size()), ChatFormatting.WHITE));
      if (chestArray != null) {
        croesusTooltip.add(stat("Chests listed: ", full(chestArray.size()), ChatFormatting.WHITE));
        // `paid` counts only chests whose `paid` flag is boolean true. `rerolls` sums every
        // chest's non-negative reroll count.
        int paid = 0, rerolls = 0;
        /// Whether any chest carried each field, so a line only shows when the data has it.
        boolean sawPaid = false, sawReroll = false;
        for (JsonElement element : chestArray) {
          // Non-object array entries are skipped rather than failing.
          if (!(element instanceof JsonObject chest)) {
            continue;
          }
          if (chest.get("paid") instanceof JsonPrimitive p && p.isBoolean()) {
            sawPaid = true;
            if (p.getAsBoolean()) {
              paid++;
            }
          }
          double count = num(chest, "rerolls");
          if (count >= 0) {
            sawReroll = true;
            rerolls += (int) count;
          }
        }
        if (sawPaid) {
          croesusTooltip.add(stat("Chests opened: ", full(paid), ChatFormatting.WHITE));
        }
        if (sawReroll) {
          croesusTooltip.add(stat("Rerolls: ", full(rerolls), ChatFormatting.WHITE));
        }
      }
      croesusTooltip.add(Component.literal("From the treasure data Hypixel sends")
          .withStyle(ChatFormatting.DARK_GRAY));
    } else {
      croesusValue = null;
    }

    // Clamped so that a missing count reads as 0 and hides the row.
    dailyRuns = (int) Math.max(0, num(obj(dungeons, "daily_runs"), "completed_runs_count"));
    // 0 unless `dungeon_journal.unlocked_journals` is an array. The count is its length, with no
    // check on its contents.
    journals = obj(dungeons, "dungeon_journal")
            instanceof JsonObject journal
            && journal.get("unlocked_journals") instanceof JsonArray unlocked
        ? unlocked.size()
        : 0;

    // This local shadows the `hubRace` list field, which is why the list below is reached through
    // `this.hubRace`.
    JsonObject hubRace = obj(dungeons, "dungeon_hub_race_settings");
    if (hubRace != null) {
      // Missing fields become empty strings. These, and values that `words` reduces to nothing,
      // fail the `isBlank` checks below.
      String race = hubRace.get("selected_race") instanceof JsonPrimitive p
          ? words(p.getAsString())
          : "";
      String setting = hubRace.get("selected_setting") instanceof JsonPrimitive p
          ? words(p.getAsString())
          : "";
      // A boxed Boolean, so that an absent flag (null) is told apart from an explicit Off.
      Boolean runback = hubRace.get("runback") instanceof JsonPrimitive p && p.isBoolean()
          ? p.getAsBoolean()
          : null;
      // The header is added only when at least one detail line follows it, so `hubRace` is either
      // empty or has a header plus one to three lines.
      if (!race.isBlank() || !setting.isBlank() || runback != null) {
        this.hubRace.add(Component.literal("Dungeon Hub Race").withStyle(ChatFormatting.AQUA));
        if (!race.isBlank()) {
          this.hubRace.add(stat("Race: ", race, ChatFormatting.WHITE));
        }
        if (!setting.isBlank()) {
          this.hubRace.add(stat("Setting: ", setting, ChatFormatting.WHITE));
        }
        if (runback != null) {
          this.hubRace.add(
              stat("Runback: ", runback ? "On" : "Off", runback ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
      }
    }

    // The calculator and chest views exist only with dungeon data. This matches the null checks in
    // `render` and in the input handlers.
    if (hasData) {
      /// Missing counts (`-1`) clamp to zero.
      long[][] completions = new long[2][FLOORS];
      for (int i = 0; i < 2; i++) {
        for (int f = 0; f < FLOORS; f++) {
          completions[i][f] = Math.max(0, floors[i][f].completions);
        }
      }
      // Taken from `classLevels`, so a class missing from the data contributes whatever level info
      // 0 XP gives.
      double[] classXp = new double[CLASSES.length];
      int[] classLevel = new int[CLASSES.length];
      for (int i = 0; i < CLASSES.length; i++) {
        classXp[i] = classLevels[i].xp;
        classLevel[i] = classLevels[i].level;
      }
      // A missing Catacombs entry is passed as level 0 with 0 XP.
      var profile =
          new DungeonXp.Profile(cata != null ? cata.level : 0, cata != null ? cata.xp : 0,
              completions[0], completions[1], classXp, classLevel);
      // `selectedIndex()` is `-1` when no class is chosen.
      calculators = new CalculatorsView(
          profile, DungeonMods.scan(root), CLASSES, CLASS_ICONS, selectedIndex());
      ChestHistory history = ChestHistory.parse(dungeons);
      chests = new ChestsView(history);
      // The order of the entries fixes the tab indices the rest of the page tests: 0 is Overview,
      // 1 is Calculators and 2 is Croesus chests.
      subTabs = new PvSubTabs("dungeons", List.of(
          new PvSubTabs.Entry("Overview", CATA_ICON),
          new PvSubTabs.Entry("Calculators", new ItemStack(Items.COMPARATOR),
              "Catacombs, class and Class Average runs"),
          new PvSubTabs.Entry("Croesus chests", PvSkulls.CROESUS, history.runs().isEmpty()
              ? "No recent runs in the data"
              : history.runs().size() + " recent runs")));
    } else {
      calculators = null;
      chests = null;
      subTabs = null;
    }
  }

  /// `THE_CATACOMBS` to `The Catacombs`.
  private static String words(String raw) {
    // The input is split on underscores and spaces, and empty pieces from doubled or edge
    // separators are skipped. An input made only of separators returns an empty string.
    StringBuilder built = new StringBuilder();
    for (String word : raw.toLowerCase(Locale.ROOT).split("[_ ]")) {
      if (word.isEmpty()) {
        continue;
      }
      if (!built.isEmpty()) {
        built.append(' ');
      }
      built.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return built.toString();
  }

  /**
   * Reads one tier's stats from a `dungeon_types` section. Every per-stat object is keyed by the
   * tier number as a string, for example `"3"`.
   */
  private static Floor floor(@Nullable JsonObject section, boolean master, int tier) {
    String key = String.valueOf(tier);
    // Starting at `-1` means a class wins only with a value above `-1`. With no class data the
    // result is damage `-1` and class null. On ties the earlier class in `CLASSES` keeps the spot.
    double bestDamage = -1;
    String bestClass = null;
    for (String playerClass : CLASSES) {
      JsonObject damage = obj(section, "most_damage_" + playerClass.toLowerCase(Locale.ENGLISH));
      double value = num(damage, key);
      if (value > bestDamage) {
        bestDamage = value;
        bestClass = playerClass;
      }
    }
    // Each stat passes through `num`, so an absent field stays `-1` after the cast. Fractional
    // values are truncated by the int and long casts.
    return new Floor(master, tier, (int) num(obj(section, "tier_completions"), key),
        (int) num(obj(section, "times_played"), key),
        (long) num(obj(section, "fastest_time"), key),
        (long) num(obj(section, "fastest_time_s"), key),
        (long) num(obj(section, "fastest_time_s_plus"), key),
        (int) num(obj(section, "best_score"), key),
        (long) num(obj(section, "mobs_killed"), key), bestDamage, bestClass,
        num(obj(section, "most_healing"), key),
        (int) num(obj(section, "watcher_kills"), key),
        (int) num(obj(section, "milestone_completions"), key),
        (long) num(obj(section, "most_mobs_killed"), key));
  }

  /**
   * Handles missing data, then sub-tab routing, then two-column Overview layout and drawing. The
   * layout half also refreshes the geometry and scroll limits that the input handlers read.
   */
  @Override
  public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks,
      int x, int y, int width, int height) {
    Font font = PvKit.font();
    if (!hasData) {
      PvKit.card(graphics, x, y, width, height);
      PvKit.icon(graphics, PvSkulls.WATCHER, x + width / 2 - 8, y + height / 2 - 26, 16);
      // The message wraps at the card width minus 16 and is centred, with lines spaced 10 pixels
      // apart.
      List<FormattedCharSequence> lines =
          font.split(Component.literal(missingData()), width - 16);
      int ly = y + height / 2 - 4;
      for (FormattedCharSequence line : lines) {
        graphics.text(font, line, x + (width - font.width(line)) / 2, ly, 0xFFA3ACB9, true);
        ly += 10;
      }
      return;
    }
    /// Sub-tabs draw in the column beside the rail; the Overview continues below in it.
    if (subTabs != null) {
      // The tab rail takes the left strip. `shownX` marks where the content beside it begins, and
      // `mouseScrolled` uses it to send wheel events only from the content to the sub-views.
      subTabs.render(graphics, x, y, height, mouseX, mouseY);
      int annexX = x + 22 + GAP;
      int annexWidth = width - 22 - GAP;
      shownX = annexX;
      // Tabs 1 and 2 hand the whole area to their view and return. `default`, which covers the
      // Overview, narrows `x` and `width` so the layout below fits beside the rail.
      switch (subTabs.selected()) {
        default -> {
          x = annexX;
          width = annexWidth;
        }
        case 1 -> {
          if (calculators != null) {
            calculators.render(graphics, mouseX, mouseY, annexX, y, annexWidth, height);
          }
          return;
        }
        case 2 -> {
          if (chests != null) {
            chests.render(graphics, mouseX, mouseY, annexX, y, annexWidth, height);
          }
          return;
        }
      }
    }
    // The left column takes 36% of the width, clamped to between 104 and 124. For example, width
    // 300 gives 108, and width 400 gives 144, which clamps to 124.
    int leftWidth = Math.clamp(width * 36 / 100, 104, 124);
    int rightX = x + leftWidth + GAP;
    int rightWidth = width - leftWidth - GAP;
    areaX = x;
    areaY = y;
    areaHeight = height;
    // Sits 2 pixels into the 4-pixel gap, so the wheel picks a column by which side of the gap
    // middle it is on.
    splitX = rightX - 2;

    // Heights are measured before any drawing so the scroll limits are known first. The same
    // height methods size the cards when they are drawn.
    int[] leftHeights = {cataHeight(), classesHeight(), miscHeight()};
    essenceLayoutWidth = rightWidth - 8;
    int[] rightHeights = essences != null
        ? new int[] {tableHeight(), essenceHeight(rightWidth)}
        : new int[] {tableHeight()};
    // Example: blocks of 77, 77 and 38 plus two gaps of 4 total 200. In a 180-pixel view that
    // allows 20 pixels of scroll.
    leftMax = Math.max(0, total(leftHeights) - height);
    rightMax = Math.max(0, total(rightHeights) - height);
    // Re-clamped each frame, so a taller window or a shrunken column cannot leave an offset past
    // the new limit.
    leftScroll = Math.clamp(leftScroll, 0, leftMax);
    rightScroll = Math.clamp(rightScroll, 0, rightMax);
    // Stretching comes after the limits are fixed, so the extra height fills empty space without
    // creating scroll.
    stretchLast(leftHeights, height);
    stretchLast(rightHeights, height);

    boolean insideLeft = PvKit.hovered(mouseX, mouseY, x, y, leftWidth, height);
    /// Only the column under the mouse is treated as hovered, so rows in the other column
    /// neither light up nor show their tooltips.
    int leftMouseX = insideLeft ? mouseX : OFF, leftMouseY = insideLeft ? mouseY : OFF;
    /// Leaves room for the scroll bar when the column scrolls.
    int leftInner = leftMax > 0 ? leftWidth - 4 : leftWidth;
    // The scissor clips the scrolled cards to the view. Each block starts at `y - leftScroll`, and
    // the next block begins one height plus `GAP` below it.
    graphics.enableScissor(x, y, x + leftWidth, y + height);
    int block = y - leftScroll;
    drawCatacombs(graphics, leftMouseX, leftMouseY, x, block, leftInner, leftHeights[0]);
    block += leftHeights[0] + GAP;
    drawClasses(graphics, leftMouseX, leftMouseY, x, block, leftInner, leftHeights[1]);
    block += leftHeights[1] + GAP;
    drawMisc(graphics, leftMouseX, leftMouseY, x, block, leftInner, leftHeights[2]);
    graphics.disableScissor();
    // The bar is drawn after the scissor is cleared, in the 2 pixels at the column's right edge.
    // `leftInner` keeps the cards 4 pixels narrower for it.
    if (leftMax > 0) {
      scrollBar(graphics, x + leftWidth - 2, y, height, leftScroll, leftMax);
    }

    boolean insideRight = PvKit.hovered(mouseX, mouseY, rightX, y, rightWidth, height);
    int rightMouseX = insideRight ? mouseX : OFF;
    int rightMouseY = insideRight ? mouseY : OFF;
    int rightInner = rightMax > 0 ? rightWidth - 4 : rightWidth;
    graphics.enableScissor(rightX, y, rightX + rightWidth, y + height);
    block = y - rightScroll;
    // The right column follows the same pattern: hover isolation, scissor, stacked blocks and an
    // optional bar. Essence is stacked only when the currency object exists.
    drawTable(graphics, rightMouseX, rightMouseY, rightX, block, rightInner, rightHeights[0]);
    if (essences != null) {
      block += rightHeights[0] + GAP;
      drawEssences(graphics, rightMouseX, rightMouseY, rightX, block, rightInner, rightHeights[1]);
    }
    graphics.disableScissor();
    if (rightMax > 0) {
      scrollBar(graphics, rightX + rightWidth - 2, y, height, rightScroll, rightMax);
    }
  }

  private static int total(int[] heights) {
    // Counts one `GAP` between each pair of blocks. For example, `{77, 77, 38}` gives 2×4 + 192 =
    // 200.
    int sum = (heights.length - 1) * GAP;
    for (int height : heights) {
      sum += height;
    }
    return sum;
  }

  /// Grows the last block so the column fills the view.
  private static void stretchLast(int[] heights, int viewHeight) {
    // Example: a 250-pixel view with a 200-pixel total leaves 50 spare, so the last block grows by
    // 50. When the content overflows, nothing changes.
    int spare = viewHeight - total(heights);
    if (spare > 0) {
      heights[heights.length - 1] += spare;
    }
  }

  private static void scrollBar(GuiGraphicsExtractor graphics, int x, int y, int height, int scroll,
      int max) {
    graphics.fill(x, y, x + 2, y + height, SkyMeUi.INSET);
    // The thumb is as long as the visible share of the content, but at least 12 pixels. For
    // example, height 180 with max 20 gives 180×180/200 = 162.
    int thumb = Math.max(12, height * height / (height + max));
    // The thumb slides across the leftover track in proportion to `scroll/max`. Continuing the
    // example, scroll 10 puts it (180 − 162) × 0.5 = 9 pixels down. Callers draw the bar only when
    // `max > 0`, so this never divides by zero.
    int thumbY = y + (int) ((height - thumb) * ((double) scroll / max));
    graphics.fill(x, thumbY, x + 2, thumbY + thumb, SkyMeUi.TEXT_MUTED);
  }

  // ---------- height, shared between laying out and drawing ----------

  private int cataHeight() {
    // Totals 77 pixels. It must match `drawCatacombs`, whose three stat rows sit at `y + 44`, `y +
    // 55` and `y + 66` with 11 pixels each.
    return 11 + 29 + 4 + 11 * 3;
  }

  private int classesHeight() {
    // Totals 15 + 5×12 + 2 = 77 pixels, with the class rows starting at `y + 15` as in
    // `drawClasses`.
    return 15 + CLASSES.length * ROW + 2;
  }

  private int miscHeight() {
    // Ranges from 38 pixels with two rows to 71 pixels with five.
    return 15 + miscRows() * 11 + 1;
  }

  private int miscRows() {
    // Total runs and To Cata 50, plus Croesus, daily runs and journals when present.
    return (croesusValue != null ? 3 : 2) + (dailyRuns > 0 ? 1 : 0) + (journals > 0 ? 1 : 0);
  }

  private int tableHeight() {
    // Header line, rule and 8 floor rows.
    return 15 + 10 + FLOORS * ROW + 5;
  }

  private int essenceHeight(int viewportWidth) {
    // Subtracts the card's 4-pixel side padding from both sides before counting rows, the same
    // inner width `render` stores in `essenceLayoutWidth`.
    return 15 + essenceRows(viewportWidth - 8) * ROW + 1;
  }

  // ---------- rendering ----------

  /// The full `name number` cell width, or 0 when a row of them won't leave two cells' room
  /// in [#viewportWidth].
  private int labelledCell(int viewportWidth) {
    // Without essence data there is nothing to measure. A result of 0 sends callers to the narrow,
    // number-only cells.
    if (essences == null) {
      return 0;
    }
    Font font = PvKit.font();
    // Both widths are the maximum over every essence, so all cells share one width and the columns
    // line up.
    int nameWidth = 0;
    int numberWidth = 0;
    for (int i = 0; i < essences.length; i++) {
      nameWidth = Math.max(nameWidth, font.width(DungeonEssences.NAMES[i]));
      numberWidth = Math.max(numberWidth, font.width(PvKit.compact(essences[i])));
    }
    // Icon slot 14, name, gap 4, count, right margin 3. For example, a 40-pixel name and a
    // 20-pixel count give a cell of 81, and a 200-pixel width fits 2 of them, so the cell is used.
    int cell = 14 + nameWidth + 4 + numberWidth + 3;
    return viewportWidth / cell >= 2 ? cell : 0;
  }

  private int essenceColumns(int viewportWidth) {
    // Labelled cells give 2 to 4 columns. Otherwise the count is `width / ESSENCE_CELL`, clamped
    // to between 1 and the number of essence types; for example, 120 pixels gives 2.
    int labelledCell = labelledCell(viewportWidth);
    return labelledCell > 0
        ? Math.clamp(viewportWidth / labelledCell, 2, 4)
        : Math.clamp(viewportWidth / ESSENCE_CELL, 1, DungeonEssences.TYPES.length);
  }

  private int essenceRows(int viewportWidth) {
    int columns = essenceColumns(viewportWidth);
    // Ceiling division: seven entries over three columns give (7 + 2)/3 = 3 rows.
    return (DungeonEssences.TYPES.length + columns - 1) / columns;
  }

  // ---------- the blocks ----------

  private void drawCatacombs(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
      int width, int height) {
    // Draws the header, the large level with its progress text and bar, then three stat rows
    // spaced 11 pixels apart from `y + 44`.
    Font font = PvKit.font();
    PvKit.card(graphics, x, y, width, height);
    int ix = x + 4, rightEdge = x + width - 4;

    PvKit.icon(graphics, CATA_ICON, ix, y + 3, 10);
    PvKit.label(graphics, "Catacombs", ix + 13, y + 4, true);

    /// The level, drawn at double size.
    String level = cata != null ? String.valueOf(cata.level) : "–";
    // The push/pop pair limits the 2× scale to the level text. After the translate, that text is
    // drawn at the origin.
    Matrix3x2fStack pose = graphics.pose();
    pose.pushMatrix();
    pose.translate(ix, y + 16);
    pose.scale(2, 2);
    graphics.text(font, level, 0, 0, cata != null ? MASTER_COLOR : DIM, true);
    pose.popMatrix();
    // The level is measured at normal size and doubled to match the scaled drawing, then 5 pixels
    // of gap are added.
    int textX = ix + font.width(level) * 2 + 5;
    if (cata != null) {
      String progress =
          PvKit.fit(PvKit.percent(cata.fill) + " to " + (cata.level + 1), rightEdge - textX);
      PvKit.text(graphics, progress, textX, y + 17, 0xFFA3ACB9);
      PvKit.text(graphics, PvKit.fit(PvKit.compact(cata.xp) + " XP", rightEdge - textX), textX,
          y + 27, 0xFFE6EAF0);
      // The bar is flagged as maxed at level 50 or above, the same cap that the classes use.
      PvKit.bar(graphics, ix, y + 37, width - 8, 4, cata.fill, cata.level >= CLASS_CAP);
    } else {
      PvKit.text(graphics, PvKit.fit("No Catacombs XP", rightEdge - textX), textX, y + 22, 0xFFA3ACB9);
      PvKit.bar(graphics, ix, y + 37, width - 8, 4, 0, false);
    }
    // The hover box spans from just under the card top to the bottom of the bar, so the stat rows
    // below keep their own tooltips.
    if (PvKit.hovered(mouseX, mouseY, x, y + 2, width, 41)) {
      PvKit.tooltip(graphics, cataTooltip(), mouseX, mouseY);
    }

    int rowY = y + 44;
    // `statRow`'s return value decides whether the row's tooltip is shown, so the tooltip is drawn
    // right after its row.
    if (PvKit.statRow(graphics, PvIcons.CHEST, "Secrets", secrets >= 0 ? full(secrets) : "–",
        secrets >= 0 ? 0xFFFFC857 : DIM, ix, rowY, width - 8, mouseX, mouseY)) {
      PvKit.tooltip(graphics, List.of(
          Component.literal("Secrets found").withStyle(ChatFormatting.GOLD),
          stat("All time: ", secrets >= 0 ? full(secrets) : "not in the data",
              ChatFormatting.WHITE)), mouseX, mouseY);
    }
    rowY += 11;
    if (PvKit.statRow(graphics, PvIcons.FEATHER, "Per run", secretsPerRun != null ? secretsPerRun : "–",
        secretsPerRun != null ? 0xFFE6EAF0 : DIM, ix, rowY, width - 8, mouseX, mouseY)) {
      PvKit.tooltip(graphics, List.of(
          Component.literal("Secrets per run").withStyle(ChatFormatting.GOLD),
          Component.literal("Secrets ÷ all normal and master runs")
              .withStyle(ChatFormatting.GRAY),
          stat("Runs: ", full(normalRuns + masterRuns), ChatFormatting.WHITE)), mouseX, mouseY);
    }
    rowY += 11;
    // With no class selected, the index is `-1` and the row shows the barrier icon with `None`.
    int pickedIndex = selectedIndex();
    if (PvKit.statRow(graphics, pickedIndex >= 0 ? CLASS_ICONS[pickedIndex] : PvIcons.BARRIER, "Class",
        selectedClass != null ? selectedClass : "None",
        selectedClass != null ? NORMAL_COLOR : DIM,
        ix, rowY, width - 8, mouseX, mouseY)) {
      PvKit.tooltip(graphics, List.of(
          Component.literal(
              selectedClass != null ? "Selected class: " + selectedClass : "No class selected")
              .withStyle(ChatFormatting.GREEN)), mouseX, mouseY);
    }
  }

  private List<Component> cataTooltip() {
    // With no Catacombs XP, it shows one grey line. Otherwise the lines are: level, XP, progress
    // to the next level, distance to or past 50, class average, overflow lines past 50, then any
    // hub race lines.
    List<Component> lines = new ArrayList<>();
    if (cata == null) {
      lines.add(Component.literal("No Catacombs XP in the data").withStyle(ChatFormatting.GRAY));
      return lines;
    }
    lines.add(Component.literal("Catacombs " + cata.level).withStyle(ChatFormatting.RED));
    lines.add(stat("XP: ", full(cata.xp), ChatFormatting.GOLD));
    lines.add(stat("To " + (cata.level + 1) + ": ",
        compact(cata.levelXP) + " / " + compact(cata.nextLevelXP) + " ("
            + percent(cata.fill) + ")", ChatFormatting.WHITE));
    // Below 50 this shows the XP still needed. At or past 50 it shows how much XP lies past 50.
    if (cata.xp < CATA_50_XP) {
      lines.add(stat("To Catacombs 50: ", full(CATA_50_XP - cata.xp) + " XP", ChatFormatting.YELLOW));
    } else {
      lines.add(
          stat("Past Catacombs 50 by ", full(cata.xp - CATA_50_XP) + " XP",
              ChatFormatting.LIGHT_PURPLE));
    }
    lines.add(stat("Class average: ", classAverage, ChatFormatting.YELLOW));
    if (cata.xp >= CATA_50_XP) {
      lines.add(stat("Overflow level: ",
          String.format(Locale.US, "%.2f", DungeonXp.fractionalLevel(cata.xp)),
          ChatFormatting.LIGHT_PURPLE));
      lines.add(Component.literal("Levels past 50 count 200M XP each (no extra stats)")
          .withStyle(ChatFormatting.DARK_GRAY));
    }
    if (!hubRace.isEmpty()) {
      lines.addAll(hubRace);
    }
    return lines;
  }

  private void drawClasses(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
      int width, int height) {
    Font font = PvKit.font();
    PvKit.card(graphics, x, y, width, height);
    int ix = x + 4, rightEdge = x + width - 4;
    // The header text is upper-cased and then cut by `PvKit.fit` to the card's inner width.
    PvKit.label(graphics, PvKit.fit(("Classes · avg " + classAverage).toUpperCase(Locale.ROOT),
        width - 8), ix, y + 4, true);

    /// Bars start after the longest name plus the selection mark and end before the widest
    /// level, so every row lines up.
    String selectorTail = " ●";
    int longestName = 0, longestLevel = 0;
    for (int i = 0; i < CLASSES.length; i++) {
      longestName = Math.max(longestName, font.width(CLASSES[i]));
      longestLevel = Math.max(longestLevel, font.width(String.valueOf(classLevels[i].level)));
    }
    // The width of the longest name plus the selection mark. Every bar starts after this, whether
    // or not its row is picked.
    int capped = longestName + font.width(selectorTail);

    for (int i = 0; i < CLASSES.length; i++) {
      int rowY = y + 15 + i * ROW;
      // The selected row gets an accent fill and outline in place of the hover fill. The two are
      // exclusive.
      boolean picked = i == selectedIndex();
      boolean hovered = PvKit.hovered(mouseX, mouseY, x + 2, rowY, width - 4, ROW);
      if (picked) {
        graphics.fill(x + 2, rowY, x + width - 2, rowY + ROW, 0x2255CDFC);
        graphics.outline(x + 2, rowY, width - 4, ROW, SkyMeUi.ACCENT);
      } else if (hovered) {
        graphics.fill(x + 2, rowY, x + width - 2, rowY + ROW, ROW_HOVER);
      }
      LevelFinder.LevelInfo level = classLevels[i];
      boolean maxed = level.level >= CLASS_CAP;
      PvKit.icon(graphics, CLASS_ICONS[i], ix, rowY + 1, 10);
      int textX = ix + 12;
      PvKit.text(graphics, CLASSES[i], textX, rowY + 2, picked ? NORMAL_COLOR : 0xFFE6EAF0);
      if (picked) {
        PvKit.text(graphics, selectorTail, textX + font.width(CLASSES[i]), rowY + 2, NORMAL_COLOR);
      }
      // A class missing from the data shows a dash even though its level from 0 XP exists. Known
      // classes at 50 or above use the maxed colour.
      PvKit.textRight(graphics,
          classKnown[i] ? String.valueOf(level.level) : "–", rightEdge, rowY + 2,
          !classKnown[i]
              ? DIM
              : maxed ? PvKit.maxedColor() : 0xFFE6EAF0);
      int barStart = textX + capped + 3;
      // Example: right edge 120, widest level 12 and bar start 80 give 120 − 12 − 4 − 80 = 24
      // pixels of bar.
      int barWidth = rightEdge - longestLevel - 4 - barStart;
      // In narrow cards the bar is dropped rather than drawn as a sliver.
      if (barWidth >= 10) {
        PvKit.bar(graphics, barStart, rowY + 4, barWidth, 4, level.fill, maxed);
      }
      if (hovered) {
        PvKit.tooltip(graphics, classTooltip(i), mouseX, mouseY);
      }
    }
  }

  private List<Component> classTooltip(int index) {
    // The header always shows. A class missing from the data stops after one grey line, so no XP
    // figures appear for it.
    LevelFinder.LevelInfo level = classLevels[index];
    List<Component> lines = new ArrayList<>();
    boolean selected = index == selectedIndex();
    lines.add(Component.literal(
        CLASSES[index] + " " + level.level + (selected ? " · selected" : ""))
        .withStyle(ChatFormatting.GREEN));
    if (!classKnown[index]) {
      lines.add(Component.literal("No XP for this class in the data").withStyle(ChatFormatting.GRAY));
      return lines;
    }
    lines.add(stat("XP: ", full(level.xp), ChatFormatting.GOLD));
    lines.add(stat("To " + (level.level + 1) + ": ",
        compact(level.levelXP) + " / " + compact(level.nextLevelXP) + " ("
            + percent(level.fill) + ")", ChatFormatting.WHITE));
    // Below 50 this shows the XP still missing, measured against `CATA_50_XP`. At or past 50 it
    // shows the fractional overflow level.
    if (level.xp < CATA_50_XP) {
      lines.add(stat("To level 50: ", full(CATA_50_XP - level.xp) + " XP", ChatFormatting.YELLOW));
    } else {
      lines.add(stat("Overflow level: ",
          String.format(Locale.US, "%.2f", DungeonXp.fractionalLevel(level.xp))
              + " (200M XP per level past 50)", ChatFormatting.LIGHT_PURPLE));
    }
    if (selected) {
      lines.add(Component.literal("● Selected class").withStyle(ChatFormatting.GREEN));
    }
    return lines;
  }

  private void drawMisc(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
      int width, int height) {
    // The rows go in this order: Total runs, optional Croesus, optional Daily runs, optional
    // Journals, then To Cata 50. Each drawn row moves `rowY` down 11 pixels.
    PvKit.card(graphics, x, y, width, height);
    int ix = x + 4;
    PvKit.label(graphics, "Runs", ix, y + 4, true);

    int rowY = y + 16;
    if (PvKit.statRow(graphics, RUNS_ICON, "Total runs", full(normalRuns + masterRuns),
        0xFFE6EAF0, ix, rowY, width - 8, mouseX, mouseY)) {
      PvKit.tooltip(graphics, List.of(
          Component.literal("Dungeon runs").withStyle(ChatFormatting.WHITE),
          stat("Normal: ", full(normalRuns), ChatFormatting.GREEN),
          stat("Master: ", full(masterRuns), ChatFormatting.RED)), mouseX, mouseY);
    }
    rowY += 11;
    if (croesusValue != null) {
      if (PvKit.statRow(graphics, PvSkulls.CROESUS, "Croesus", croesusValue, 0xFFFFC857, ix, rowY,
          width - 8, mouseX, mouseY)) {
        PvKit.tooltip(graphics, croesusTooltip, mouseX, mouseY);
      }
      rowY += 11;
    }
    if (dailyRuns > 0) {
      if (PvKit.statRow(graphics, DAILY_ICON, "Daily runs", full(dailyRuns), 0xFFE6EAF0, ix, rowY,
          width - 8, mouseX, mouseY)) {
        PvKit.tooltip(graphics, List.of(
            Component.literal("Runs completed today").withStyle(ChatFormatting.WHITE),
            Component.literal("From the daily runs Hypixel counts")
                .withStyle(ChatFormatting.DARK_GRAY)), mouseX, mouseY);
      }
      rowY += 11;
    }
    if (journals > 0) {
      if (PvKit.statRow(graphics, JOURNAL_ICON, "Journals", full(journals), 0xFFE6EAF0, ix, rowY,
          width - 8, mouseX, mouseY)) {
        PvKit.tooltip(graphics,
            List.of(Component.literal("Unique dungeon journals unlocked").withStyle(ChatFormatting.WHITE)),
            mouseX, mouseY);
      }
      rowY += 11;
    }
    // The goal value is a dash without Catacombs data, the remaining XP in compact form below 50,
    // and `Reached` at or past 50.
    String goalValue;
    int goalColor;
    if (cata == null) {
      goalValue = "–";
      goalColor = DIM;
    } else if (cata.xp < CATA_50_XP) {
      goalValue = compact(CATA_50_XP - cata.xp) + " XP";
      goalColor = 0xFFFFC857;
    } else {
      goalValue = "Reached";
      goalColor = PvKit.maxedColor();
    }
    // The row is always drawn, but its tooltip appears only when Catacombs data exists.
    if (PvKit.statRow(graphics, XP_ICON, "To Cata 50", goalValue, goalColor, ix, rowY,
            width - 8, mouseX, mouseY)
        && cata != null) {
      PvKit.tooltip(graphics, List.of(
          Component.literal("Catacombs 50 needs " + full(CATA_50_XP) + " XP")
              .withStyle(ChatFormatting.GRAY),
          cata.xp < CATA_50_XP
              ? stat("Still needed: ", full(CATA_50_XP - cata.xp) + " XP", ChatFormatting.GOLD)
              : stat("Overflow: ", full(cata.xp - CATA_50_XP) + " XP", ChatFormatting.LIGHT_PURPLE)),
          mouseX, mouseY);
    }
  }

  private void drawTable(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
      int width, int height) {
    // Builds every cell's text first, then sizes the columns from the right edge, decides whether
    // boss names fit, and finally draws the header and the eight rows.
    Font font = PvKit.font();
    PvKit.card(graphics, x, y, width, height);
    int ix = x + 4, rightEdge = x + width - 4;
    PvKit.label(graphics, PvKit.fit("RUNS & S+ PERSONAL BESTS", width - 8), ix, y + 4, true);

    /// Cell texts, and the widest cell per column.
    String[][] runCell = new String[2][FLOORS];
    String[][] bestCell = new String[2][FLOORS];
    int[] runWidth = new int[2];
    int[] bestWidth = new int[2];
    for (int i = 0; i < 2; i++) {
      for (int f = 0; f < FLOORS; f++) {
        Floor floor = floors[i][f];
        // Master tier 0 gets an empty cell so it does not widen the column. The row loop draws it
        // as a dash instead.
        runCell[i][f] = i == 1 && f == 0
            ? ""
            : floor.completions >= 0
                ? full(floor.completions) : "–";
        // The cell shows the S+ time when known. Otherwise it shows the S time prefixed with `S `,
        // and a dash if neither is known.
        bestCell[i][f] = i == 1 && f == 0
            ? ""
            : floor.fastestSPlus >= 0
                ? time(floor.fastestSPlus)
                : floor.fastestS >= 0 ? "S " + time(floor.fastestS) : "–";
        runWidth[i] = Math.max(runWidth[i], font.width(runCell[i][f]));
        bestWidth[i] = Math.max(bestWidth[i], font.width(bestCell[i][f]));
      }
    }
    /// Each group's columns together are at least as wide as its header.
    String[] groups = {"NORMAL", "MASTER"};
    for (int i = 0; i < 2; i++) {
      // Run columns are at least 12 pixels wide, even when every count is short.
      runWidth[i] = Math.max(runWidth[i], 12);
      // This widens the best column just enough for run plus 4 plus best to cover the header. For
      // example, a 36-pixel header over a 12-pixel run column needs a best column of at least 20.
      bestWidth[i] = Math.max(bestWidth[i], font.width(groups[i]) - runWidth[i] - 4);
    }
    /// Right-aligned columns, laid out from the right edge.
    int masterBestRight = rightEdge;
    // Each group is its run column, 4 pixels, then its best column, and the groups are separated
    // by 6 pixels. For example, right edge 300 and a 30-pixel master best column put the master
    // run column's right edge at 266.
    int masterRunRight = masterBestRight - bestWidth[1] - 4;
    int masterStart = masterRunRight - runWidth[1];
    int normalBestRight = masterStart - 6;
    int normalRunRight = normalBestRight - bestWidth[0] - 4;
    int normalStart = normalRunRight - runWidth[0];

    /// Boss names show only when the widest of them fits before the normal columns.
    int floorWidth = Math.max(26, font.width("FLOOR") + 4);
    int bossLeft = ix + floorWidth;
    int bossRight = normalStart - 6;
    int bossWidths = 0;
    for (String boss : SHORT_BOSS) {
      bossWidths = Math.max(bossWidths, font.width(boss));
    }
    // The check uses the widest boss name, so either every row shows its boss or none does.
    boolean showBoss = bossRight - bossLeft >= bossWidths;

    int headY = y + 15;
    graphics.text(font, "FLOOR", ix, headY, 0xFFA3ACB9, false);
    if (showBoss) {
      graphics.text(font, "BOSS", bossLeft, headY, 0xFFA3ACB9, false);
    }
    graphics.text(font, groups[0], normalBestRight - font.width(groups[0]), headY, NORMAL_COLOR,
        false);
    graphics.text(font, groups[1], masterBestRight - font.width(groups[1]), headY, MASTER_COLOR,
        false);
    graphics.fill(ix, headY + 9, rightEdge, headY + 10, 0xFF2A303A);

    for (int f = 0; f < FLOORS; f++) {
      // Rows start 27 pixels down, below the 15-pixel label band, the headers and the 1-pixel
      // rule.
      int rowY = y + 27 + f * ROW;
      boolean hovered = PvKit.hovered(mouseX, mouseY, x + 2, rowY, width - 4, ROW);
      if (hovered) {
        graphics.fill(x + 2, rowY, x + width - 2, rowY + ROW, ROW_HOVER);
      }
      SkyMeUi.roundedFill(graphics, ix - 1, rowY, 12, 12, HEAD_PLATE);
      PvKit.icon(graphics, PvSkulls.floorBoss(f), ix, rowY + 1, 10);
      PvKit.text(graphics, f == 0 ? "E" : "F" + f, ix + 13, rowY + 2, 0xFFE6EAF0);
      if (showBoss) {
        graphics.text(font, SHORT_BOSS[f], bossLeft, rowY + 2, 0xFFA3ACB9, false);
      }
      for (int g = 0; g < 2; g++) {
        Floor floor = floors[g][f];
        int runRight = g == 0 ? normalRunRight : masterRunRight;
        int bestRight = g == 0 ? normalBestRight : masterBestRight;
        // Run counts above 0 take their group's colour. Zero or missing counts are `DIM`.
        int run = floor.completions > 0 ? (g == 0
            ? 0xFFE6EAF0
            : MASTER_COLOR) : DIM;
        if (g == 1 && f == 0) {
          PvKit.textRight(graphics, "–", runRight, rowY + 2, DIM);
          PvKit.textRight(graphics, "–", bestRight, rowY + 2, DIM);
        } else {
          PvKit.textRight(graphics, runCell[g][f], runRight, rowY + 2, run);
          int best = floor.fastestSPlus >= 0
              ? 0xFFFFC857
              : floor.fastestS >= 0 ? S_COLOR : DIM;
          PvKit.textRight(graphics, bestCell[g][f], bestRight, rowY + 2, best);
        }
      }
      /// The tooltip follows the hovered part of the row: master, normal, or the floor itself.
      if (hovered) {
        List<Component> tip;
        // Each zone begins 3 pixels left of its group's first column. Right of `masterStart − 3`
        // is master, right of `normalStart − 3` is normal, and the rest of the row gives the floor
        // summary.
        if (mouseX >= masterStart - 3) {
          tip = f == 0
              ? List.of(
              Component.literal("No Master Mode Entrance").withStyle(ChatFormatting.GRAY))
              : runTooltip(floors[1][f]);
        } else if (mouseX >= normalStart - 3) {
          tip = runTooltip(floors[0][f]);
        } else {
          tip = floorTooltip(f);
        }
        PvKit.tooltip(graphics, tip, mouseX, mouseY);
      }
    }
  }

  private List<Component> floorTooltip(int floor) {
    // Master runs are left out for the entrance, because master mode has no tier 0.
    List<Component> lines = new ArrayList<>();
    lines.add(Component.literal(
        (floor == 0 ? "Entrance" : "Floor " + floor) + " · " + PvSkulls.floorBossName(floor))
        .withStyle(ChatFormatting.WHITE));
    lines.add(stat("Normal runs: ", countText(floors[0][floor].completions), ChatFormatting.GREEN));
    if (floor > 0) {
      lines.add(
          stat("Master runs: ", countText(floors[1][floor].completions), ChatFormatting.RED));
    }
    lines.add(Component.literal("Hover Normal or Master for the personal bests")
        .withStyle(ChatFormatting.DARK_GRAY));
    return lines;
  }

  /// Every stat the data carries for one floor of one mode.
  private static List<Component> runTooltip(Floor floor) {
    // Completions always appear, with a missing value shown as 0 by `countText`. Each other stat
    // line appears only when its field is 0 or more.
    List<Component> lines = new ArrayList<>();
    lines.add(Component.literal((floor.master ? "Master Mode " : "")
        + (floor.tier == 0 ? "Entrance" : "Floor " + floor.tier) + " · "
        + PvSkulls.floorBossName(floor.tier))
        .withStyle(floor.master ? ChatFormatting.RED : ChatFormatting.GREEN));
    lines.add(stat("Completions: ", countText(floor.completions), ChatFormatting.WHITE));
    if (floor.played >= 0) {
      lines.add(stat("Times played: ", full(floor.played), ChatFormatting.WHITE));
    }
    if (floor.fastest >= 0) {
      lines.add(stat("Fastest: ", time(floor.fastest), ChatFormatting.YELLOW));
    }
    if (floor.fastestS >= 0) {
      lines.add(stat("Fastest S: ", time(floor.fastestS), ChatFormatting.GOLD));
    }
    if (floor.fastestSPlus >= 0) {
      lines.add(stat("Fastest S+: ", time(floor.fastestSPlus), ChatFormatting.GOLD));
    }
    if (floor.bestScore >= 0) {
      lines.add(stat("Best score: ", full(floor.bestScore), ChatFormatting.AQUA));
    }
    if (floor.mobsKilled >= 0) {
      lines.add(stat("Mobs killed: ", full(floor.mobsKilled), ChatFormatting.WHITE));
    }
    if (floor.watcherKills >= 0) {
      lines.add(stat("Watcher kills: ", full(floor.watcherKills), ChatFormatting.WHITE));
    }
    if (floor.milestones >= 0) {
      lines.add(stat("Milestone completions: ", full(floor.milestones), ChatFormatting.WHITE));
    }
    if (floor.mostMobs >= 0) {
      lines.add(stat("Most mobs killed (one run): ", full(floor.mostMobs), ChatFormatting.WHITE));
    }
    // Most damage needs both a value and a class. `floor` leaves the class null when no class had
    // damage data.
    if (floor.mostDamage >= 0 && floor.mostDamageClass != null) {
      lines.add(stat("Most damage: ",
          compact(floor.mostDamage) + " (" + floor.mostDamageClass + ")", ChatFormatting.RED));
    }
    if (floor.mostHealing >= 0) {
      lines.add(stat("Most healing: ", compact(floor.mostHealing), ChatFormatting.LIGHT_PURPLE));
    }
    // A size of 2 means only the header and completions were added. The hint appears only when no
    // other stat exists and there are no completions.
    if (lines.size() == 2 && floor.completions <= 0) {
      lines.add(Component.literal("No runs on this floor yet").withStyle(ChatFormatting.DARK_GRAY));
    }
    return lines;
  }

  private void drawEssences(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
      int width, int height) {
    // A local copy, so the null check applies to the array used in the loop.
    long[] amounts = essences;
    if (amounts == null) {
      return;
    }
    Font font = PvKit.font();
    PvKit.card(graphics, x, y, width, height);
    int ix = x + 4;
    PvKit.label(graphics, "Essence", ix, y + 4, true);

    int innerWidth = width - 8;
    // Column count and labelling come from `essenceLayoutWidth`, not from this card's width, so
    // they match the rows `essenceHeight` reserved. The cell width itself comes from the drawn
    // inner width.
    int columns = essenceColumns(essenceLayoutWidth);
    int cellWidth = innerWidth / columns;
    boolean labelled = labelledCell(essenceLayoutWidth) > 0;
    for (int i = 0; i < amounts.length; i++) {
      // Cells fill row by row. For example, index 5 with 3 columns lands in column 2 of row 1.
      int cellX = ix + i % columns * cellWidth;
      int cellY = y + 15 + i / columns * ROW;
      boolean hovered = PvKit.hovered(mouseX, mouseY, cellX, cellY, cellWidth, ROW);
      if (hovered) {
        graphics.fill(cellX, cellY, cellX + cellWidth - 2, cellY + ROW, ROW_HOVER);
      }
      SkyMeUi.roundedFill(graphics, cellX, cellY, 12, 11, ESSENCE_WELL);
      PvKit.icon(graphics, DungeonEssences.ICONS[i], cellX + 1, cellY + 1, 10);
      String name = DungeonEssences.NAMES[i];
      String count = compact(amounts[i]);
      int countColor = amounts[i] > 0 ? 0xFFE6EAF0 : DIM;
      // Labelled cells show a left-aligned name and a right-aligned count. Narrow cells show only
      // the count, cut to fit after the 16-pixel icon area.
      if (labelled) {
        graphics.text(font, name, cellX + 14, cellY + 2, 0xFFA3ACB9, false);
        PvKit.textRight(graphics, count, cellX + cellWidth - 3, cellY + 2, countColor);
      } else {
        PvKit.text(graphics, PvKit.fit(count, cellWidth - 16), cellX + 14, cellY + 2, countColor);
      }
      if (hovered) {
        PvKit.tooltip(graphics, List.of(
            Component.literal(name + " Essence").withStyle(ChatFormatting.LIGHT_PURPLE),
            stat("Amount: ", full(amounts[i]), ChatFormatting.WHITE)), mouseX, mouseY);
      }
    }
  }

  // ---------- input ----------

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // Without data there are no tabs, so clicks are declined.
    if (subTabs == null) {
      return false;
    }
    // A click that lands on the tab rail ends any calculator text entry, so keys stop going to a
    // field that may no longer be visible.
    if (subTabs.mouseClicked(mouseX, mouseY)) {
      if (calculators != null) {
        calculators.stopTyping();
      }
      return true;
    }
    // Only the Calculators tab passes clicks on to its view. Clicks on the other tabs' content are
    // declined.
    if (subTabs.selected() != 1 || calculators == null) {
      return false;
    }
    return calculators.mouseClicked(mouseX, mouseY);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
    // Only events right of the tab rail go to the active sub-view. `shownX` starts at `OFF`, so
    // before the first tabbed render every x passes this check.
    if (subTabs != null && mouseX >= shownX) {
      if (subTabs.selected() == 1 && calculators != null) {
        return calculators.mouseScrolled(mouseX, mouseY, scrollY);
      }
      if (subTabs.selected() == 2 && chests != null) {
        return chests.mouseScrolled(mouseX, mouseY, scrollY);
      }
    }
    // Only the Overview has columns to scroll.
    if (subTabs != null && subTabs.selected() != 0) {
      return false;
    }
    // Wheel events outside the last Overview rectangle, or on a page without data, are declined.
    if (!hasData || mouseY < areaY || mouseY >= areaY + areaHeight || mouseX < areaX) {
      return false;
    }
    // One wheel notch moves two rows, and wheeling up makes the offset smaller. For example,
    // `scrollY = 1` gives a step of −24.
    int step = (int) Math.round(-scrollY * ROW * 2);
    // Left of `splitX` the left column scrolls, otherwise the right. A column that cannot scroll
    // declines the event.
    if (mouseX < splitX) {
      if (leftMax <= 0) {
        return false;
      }
      leftScroll = Math.clamp(leftScroll + step, 0, leftMax);
    } else {
      if (rightMax <= 0) {
        return false;
      }
      rightScroll = Math.clamp(rightScroll + step, 0, rightMax);
    }
    return true;
  }

  @Override
  public boolean keyPressed(int key, boolean shift, boolean modified) {
    // Without data there are no tabs and no scrolling, so keys are declined.
    if (!hasData) {
      return false;
    }
    if (subTabs != null) {
      /// While typing, keys go to the calculator ahead of the tab keys.
      if (subTabs.selected() == 1 && calculators != null && calculators.typing()) {
        return calculators.keyPressed(key);
      }
      // Unmodified keys go to the tab rail first. Any modified key that was not taken by
      // calculator typing is declined.
      if (!modified && subTabs.keyPressed(key, shift)) {
        return true;
      }
      if (modified) {
        return false;
      }
      // On the Calculators and Chests tabs, remaining keys go to that view, whether or not it uses
      // them. Only the Overview falls through to scrolling.
      if (subTabs.selected() == 1 && calculators != null) {
        return calculators.keyPressed(key);
      }
      if (subTabs.selected() == 2 && chests != null) {
        return chests.keyPressed(key);
      }
    }
    // Arrow keys move one row. Page keys move the view height minus two rows, but at least one
    // row; for example, a 180-pixel view pages by 156.
    int step = switch (key) {
      case InputConstants.KEY_UP -> -ROW;
      case InputConstants.KEY_DOWN -> ROW;
      case InputConstants.KEY_PAGEUP -> -Math.max(ROW, areaHeight - ROW * 2);
      case InputConstants.KEY_PAGEDOWN -> Math.max(ROW, areaHeight - ROW * 2);
      // Half of `Integer.MAX_VALUE` clamps to the top or the end. The long addition below keeps
      // the sum from overflowing an int.
      case InputConstants.KEY_HOME -> -(Integer.MAX_VALUE / 2);
      case InputConstants.KEY_END -> Integer.MAX_VALUE / 2;
      default -> 0;
    };
    if (step == 0) {
      return false;
    }
    /// Move the one that still has somewhere to go.
    if (rightMax > 0) {
      // Only one column moves per key. The right column takes the key whenever it can scroll, and
      // the left column only when the right one cannot.
      rightScroll = Math.clamp((long) rightScroll + step, 0, rightMax);
    } else if (leftMax > 0) {
      leftScroll = Math.clamp((long) leftScroll + step, 0, leftMax);
    } else {
      return false;
    }
    return true;
  }

  @Override
  public boolean capturesKeys() {
    // True only while the Calculators tab is showing and its view reports typing. This matches the
    // first branch of `keyPressed`.
    return subTabs != null && subTabs.selected() == 1 && calculators != null
        && calculators.typing();
  }

  // ---------- testing surface ----------

  @Override
  public @Nullable String missingData() {
    // Null whenever dungeon data exists. Otherwise it is the message shown by `render` and
    // returned by `textsForTesting`.
    return hasData ? null : "No Dungeons data on this profile (never played, or Hypixel didn't send it)";
  }

  @Override
  public @Nullable String summary() {
    // Builds text such as `Cata 42 (Mage) · M7 120`, or just `Cata –` with no Catacombs data and
    // no completions anywhere.
    if (!hasData) {
      return null;
    }
    StringBuilder text = new StringBuilder("Cata ");
    text.append(cata != null ? String.valueOf(cata.level) : "–");
    if (selectedClass != null) {
      text.append(" (").append(selectedClass).append(")");
    }
    /// The deepest floor with completions, master before normal.
    for (int g = 1; g >= 0; g--) {
      for (int f = FLOORS - 1; f >= 0; f--) {
        Floor floor = floors[g][f];
        if (floor.completions > 0) {
          // Master floors print as `M` plus the tier. Normal floors print as `E` for tier 0 or `F`
          // plus the tier, followed by the completion count.
          text.append(" · ").append(floor.master ? "M" + f : (f == 0 ? "E" : "F" + f))
              .append(" ").append(full(floor.completions));
          return text.toString();
        }
      }
    }
    return text.toString();
  }

  /// The render's arithmetic and labels without a mouse position, a window, or a screen.
  public List<String> textsForTesting() {
    // Lines follow the page's own order. Without data the list holds only the missing-data
    // message.
    List<String> out = new ArrayList<>();
    if (!hasData) {
      out.add(missingData());
      return out;
    }
    // The progress text uses the same pieces as `drawCatacombs`: percentage to the next level,
    // then compact XP.
    out.add(cata != null ? "Catacombs " + cata.level + ", " + percent(cata.fill) + " to "
        + (cata.level + 1) + ", " + compact(cata.xp) + " XP" : "Catacombs –");
    out.add("Secrets " + (secrets >= 0 ? full(secrets) : "–") + ", per run "
        + (secretsPerRun != null ? secretsPerRun : "–"));
    out.add("Class " + (selectedClass != null ? selectedClass : "None") + ", average " + classAverage);
    for (int i = 0; i < CLASSES.length; i++) {
      out.add(CLASSES[i] + " " + classLevels[i].level
          + (i == selectedIndex() ? " (selected)" : ""));
    }
    for (int f = 0; f < FLOORS; f++) {
      Floor normal = floors[0][f];
      Floor master = floors[1][f];
      // Each floor line starts with the normal name, boss, count and best time. Floors above 0
      // append ` | M` with the master count and best, because master mode has no entrance.
      StringBuilder line = new StringBuilder(normal.name()).append(" ").append(SHORT_BOSS[f])
          .append(" ").append(countText(normal.completions)).append(" ").append(best(normal));
      if (f > 0) {
        line.append(" | M ").append(countText(master.completions)).append(" ").append(best(master));
      }
      out.add(line.toString());
    }
    out.add("Total runs " + full(normalRuns + masterRuns)
        + " (normal " + full(normalRuns) + ", master " + full(masterRuns) + ")");
    if (croesusValue != null) {
      out.add("Croesus " + croesusValue);
    }
    if (essences != null) {
      for (int i = 0; i < essences.length; i++) {
        out.add(DungeonEssences.NAMES[i] + " Essence " + full(essences[i]));
      }
    }
    // The overflow line appears only at or past `CATA_50_XP`, the same threshold as the tooltip.
    if (cata != null && cata.xp >= CATA_50_XP) {
      out.add("Catacombs overflow "
          + String.format(Locale.US, "%.2f", DungeonXp.fractionalLevel(cata.xp)));
    }
    if (dailyRuns > 0) {
      out.add("Daily runs " + dailyRuns);
    }
    if (journals > 0) {
      out.add("Journals " + journals);
    }
    if (calculators != null) {
      out.addAll(calculators.textsForTesting());
    }
    if (chests != null) {
      out.addAll(chests.textsForTesting());
    }
    return out;
  }

  private static String best(Floor floor) {
    // Chooses the text with the same S+ then S then dash rule as the table's best column.
    return floor.fastestSPlus >= 0
        ? time(floor.fastestSPlus)
        : floor.fastestS >= 0 ? "S " + time(floor.fastestS) : "–";
  }

  private int selectedIndex() {
    // Maps `selectedClass` back to its `CLASSES` index. It returns `-1` when no class is selected.
    for (int i = 0; i < CLASSES.length; i++) {
      if (CLASSES[i].equals(selectedClass)) {
        return i;
      }
    }
    return -1;
  }

  /// Missing counts show as 0.
  private static String countText(int count) {
    // `-1` from a missing field prints as `0`, not as a dash.
    return count >= 0 ? full(count) : "0";
  }

  private static MutableComponent stat(String label, String value, ChatFormatting color) {
    // The label is grey and the value is in the given colour, appended as one component.
    return Component.literal(label).withStyle(ChatFormatting.GRAY)
        .append(Component.literal(value).withStyle(color));
  }

  private static @Nullable JsonObject obj(@Nullable JsonObject parent, String key) {
    // Returns null when the parent is null or the child is not a JSON object, so lookups can be
    // chained without checks.
    return parent != null && parent.get(key) instanceof JsonObject object ? object : null;
  }

  /// `-1` when missing or not a number.
  private static double num(@Nullable JsonObject object, String key) {
    // Booleans, arrays, objects, nulls and missing keys all give `-1`. A numeric string such as
    // `"12.5"` still parses to 12.5.
    return object != null && object.get(key) instanceof JsonPrimitive p && !p.isBoolean()
        ? parseDouble(p)
        : -1;
  }

  private static double parseDouble(JsonPrimitive value) {
    // `getAsDouble` throws `NumberFormatException` for a string primitive that is not a number,
    // and that case becomes the same `-1` as a missing value.
    try {
      return value.getAsDouble();
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
