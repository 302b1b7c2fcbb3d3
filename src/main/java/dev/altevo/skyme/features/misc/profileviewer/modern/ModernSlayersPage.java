/*
 * Turns a profile's slayer JSON into a page of boss cards with a calculator sub-tab. The
 * constructor reads the boss data and any active quest once and builds one immutable Slayer record
 * per fixed row, with level, progress, per-tier kills and a ready-made tooltip. It passes a
 * parallel list of entries to the calculator. render draws a notice, the calculator, or a scrolled
 * two-column card grid, and stores the grid geometry that mouseClicked later uses to map a click
 * to a card. The key and scroll handlers route input by the selected sub-tab.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.features.misc.profileviewer.slayers.SlayerWidget;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Slayers page: a two-column grid of boss cards with level, XP and kills, plus a calculator sub-tab. */
public class ModernSlayersPage implements PvModernPage {
    /** Id, display name, short name, default tier count. */
    private static final String[][] SLAYERS = {
        {"Zombie", "Revenant Horror", "Revenant", "5"},
        {"Spider", "Tarantula Broodfather", "Tarantula", "5"},
        {"Wolf", "Sven Packmaster", "Sven", "4"},
        {"Enderman", "Voidgloom Seraph", "Voidgloom", "4"},
        {"Blaze", "Inferno Demonlord", "Inferno", "4"},
        {"Vampire", "Riftstalker Bloodfiend", "Riftstalker", "5"},
    };
    /**
     * HEADER, CARD_HEIGHT and GAP lay out the grid in render and are also used for hit-testing in
     * mouseClicked, so a change to one of them affects both.
     */
    private static final int HEADER = 12, CARD_HEIGHT = 60, GAP = 3;
    private static final int WELL = 0xFF181C23;

    /**
     * level is clamped to the last threshold index; fill is the fraction toward the next level and
     * is 1 when maxed; a kills entry of -1 marks a boss with no data at all; questActive flags the
     * boss of the current slayer quest.
     */
    private record Slayer(String id, String name, String shortName, @Nullable Identifier head, ItemStack drop, long xp, int level,
                          boolean maxed, double fill, String detail, long[] kills, List<Component> tooltip, boolean questActive) {}

    private final List<Slayer> slayers = new ArrayList<>();
    private final List<Component> totalTooltip = new ArrayList<>();
    private final SkillsScroll scroll = new SkillsScroll();
    /**
     * When this is non-null the constructor returns early, so subTabs and calculator stay null and
     * the lists stay empty.
     */
    private final @Nullable String missing;
    private String totalText = "";
    private @Nullable PvSubTabs subTabs;
    private @Nullable SlayerCalculator calculator;
    /**
     * contentX starts far off-screen and cardsInner at 0, so mouseClicked rejects every card click
     * until render has run and written these four values.
     */
    private int contentX = -10000, cardsTop, cardColumn, cardsInner;
    private @Nullable String questText;

    public ModernSlayersPage(JsonObject profile) {
        // Both "slayer" and its "slayer_bosses" must be JSON objects. An absent, null or array
        // value leaves bosses null and shows the notice.
        JsonObject bosses = profile.get("slayer") instanceof JsonObject slayer
            && slayer.get("slayer_bosses") instanceof JsonObject b ? b : null;
        missing = bosses == null ? "No slayer data on this profile" : null;
        if (bosses == null) return;

        JsonObject quest = profile.get("slayer") instanceof JsonObject slayer
            && slayer.get("slayer_quest") instanceof JsonObject q ? q : null;
        // The quest type is lowercased so it can be matched against the lowercased row ids.
        String type = quest != null && quest.get("type") instanceof JsonPrimitive t
            ? t.getAsString().toLowerCase(Locale.ROOT) : "";
        // The stored tier is shifted up by one, so 0 shows as T1. A missing or non-numeric tier
        // gives -1, and the next line then blanks the type so no boss is marked as the quest.
        int questTier = quest != null && quest.get("tier") instanceof JsonPrimitive t && t.isNumber()
            ? t.getAsInt() + 1 : -1;
        if (questTier < 1) type = "";

        long totalXp = 0, totalKills = 0;
        List<SlayerCalculator.Entry> entries = new ArrayList<>();
        for (String[] row : SLAYERS) {
            // Boss objects are keyed by the lowercased id, such as "zombie". A boss with no object
            // gets null data and is still built as a card.
            JsonObject data = bosses.get(row[0].toLowerCase(Locale.ENGLISH)) instanceof JsonObject b ? b : null;
            boolean isQuest = row[0].toLowerCase(Locale.ROOT).equals(type);
            Slayer slayer = build(row, data, isQuest ? quest : null, questTier);
            slayers.add(slayer);
            // Entries are added in the same order as slayers, so a card index passed to
            // calculator.select refers to the same boss.
            entries.add(new SlayerCalculator.Entry(slayer.id(), row[1], slayer.head(), slayer.xp(), slayer.level()));
            totalXp += xp(data);
            // Math.max drops the -1 markers of bosses without data from the total.
            for (long kills : slayer.kills()) totalKills += Math.max(0, kills);
            if (isQuest) questText = row[2] + " T" + questTier;
        }
        calculator = new SlayerCalculator(entries);
        subTabs = new PvSubTabs("slayers", List.of(
            new PvSubTabs.Entry("Bosses", new ItemStack(Items.ZOMBIE_HEAD)),
            new PvSubTabs.Entry("Calculator", new ItemStack(Items.COMPARATOR), "Bosses and quest costs to a target level")));

        totalText = PvKit.compact(totalXp) + " XP \u00b7 " + PvKit.full(totalKills) + " kills";
        totalTooltip.add(Component.literal("All slayers").withStyle(ChatFormatting.GREEN));
        totalTooltip.add(ModernSkillsPage.pair("Total XP ", PvKit.full(totalXp)));
        totalTooltip.add(ModernSkillsPage.pair("Boss kills ", PvKit.full(totalKills)));
        for (Slayer slayer : slayers) {
            totalTooltip.add(ModernSkillsPage.pair(slayer.shortName() + " ", String.valueOf(slayer.level())));
        }
    }

    /**
     * The level comes from the table and is capped at the last threshold index, so
     * thresholds[level + 1] is only read when the boss is not maxed. For example, with thresholds
     * {0, 5, 15}, xp 10 and a table level of 1, fill is (10-5)/(15-5) = 0.5.
     */
    private static Slayer build(String[] row, @Nullable JsonObject data, @Nullable JsonObject quest, int tier) {
        String id = row[0];
        String key = id.toLowerCase(Locale.ROOT);
        long xp = xp(data);
        long[] thresholds = SlayerTables.thresholds(key);
        int max = thresholds.length - 1;
        int level = Math.min(SlayerTables.level(key, xp), max);
        boolean maxed = level >= max;
        // Math.max(1, …) keeps the division defined if two adjacent thresholds are equal.
        double fill = maxed ? 1 : (double) (xp - thresholds[level]) / Math.max(1, thresholds[level + 1] - thresholds[level]);

        // The row's default tier count grows to cover any boss_kills_tier_N key, as N+1. A key
        // boss_kills_tier_5 on a four-tier row gives six tiles. Suffixes that are not numbers are
        // skipped.
        int tierCount = Integer.parseInt(row[3]);
        if (data != null) {
            for (String k : data.keySet()) {
                if (k.startsWith("boss_kills_tier_")) {
                    try { tierCount = Math.max(tierCount, Integer.parseInt(k.substring("boss_kills_tier_".length())) + 1); }
                    catch (NumberFormatException ignored) {}
                }
            }
        }
        // The count is capped at eight tiles, whatever keys appear.
        tierCount = Math.min(tierCount, 8);
        long[] kills = new long[tierCount];
        long totalKills = 0;
        for (int i = 0; i < tierCount; i++) {
            // A missing boss gives -1 for every tier, which is drawn as a dash. A missing or
            // non-primitive tier key in present data counts as 0.
            kills[i] = data == null ? -1
                : data.get("boss_kills_tier_" + i) instanceof JsonElement k && k.isJsonPrimitive() ? k.getAsLong() : 0;
            totalKills += Math.max(0, kills[i]);
        }

        String detail = data == null ? "No data"
            : maxed ? "Maxed \u00b7 " + PvKit.compact(xp) + " XP"
            : PvKit.compact(xp) + " XP \u00b7 " + PvKit.percent(fill) + " to " + (level + 1);

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(row[1] + " " + level).withStyle(maxed ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        tooltip.add(ModernSkillsPage.pair("Total XP ", PvKit.full(xp)));
        if (!maxed) {
            long into = xp - thresholds[level];
            long toLevel = thresholds[level + 1] - thresholds[level];
            tooltip.add(ModernSkillsPage.pair("To level " + (level + 1) + " ",
                PvKit.full(into) + " / " + PvKit.full(toLevel) + " (" + PvKit.percent(fill) + ")"));
            tooltip.add(ModernSkillsPage.pair("To max (" + max + ") ",
                PvKit.full(thresholds[max] - xp) + " left (" + PvKit.percent((double) xp / Math.max(1, thresholds[max])) + ")"));
            // Estimated number of highest-tier kills needed to reach the next level.
            int highest = SlayerTables.highestTier(key);
            // The bossXp array is read at highest - 1 because tiers are numbered from one. The
            // kill estimate rounds up, so 1000 XP remaining at 300 XP per boss needs ceil(3.33) =
            // 4 kills.
            long bossXp = SlayerTables.bossXp(key)[highest - 1];
            long toNext = (long) Math.ceil((double) (thresholds[level + 1] - xp) / bossXp);
            tooltip.add(Component.literal("\u2248 " + PvKit.full(toNext) + " T" + highest
                + (toNext == 1 ? " kill" : " kills") + " to level " + (level + 1)).withStyle(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.literal("Max level (" + max + ")").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (data == null) {
            tooltip.add(Component.literal("No kills recorded").withStyle(ChatFormatting.GRAY));
        } else {
            for (int i = 0; i < tierCount; i++) {
                tooltip.add(ModernSkillsPage.pair("Tier " + (i + 1) + " kills ", PvKit.full(kills[i])));
            }
            tooltip.add(ModernSkillsPage.pair("Total kills ", PvKit.full(totalKills)));
        }
        if (quest != null) {
            tooltip.add(Component.literal("Active quest").withStyle(ChatFormatting.GOLD));
            tooltip.add(ModernSkillsPage.pair("Tier ", ProfileViewerUtils.decimalToRoman(tier)));
            // The boss counts as spawned only when spawn_timestamp is a positive number.
            tooltip.add(ModernSkillsPage.pair("Boss ", quest.get("spawn_timestamp") instanceof JsonPrimitive s
                && s.isNumber() && s.getAsLong() > 0 ? "Spawned" : "Not spawned"));
            if (quest.get("combat_xp") instanceof JsonPrimitive combat && combat.isNumber()) {
                tooltip.add(ModernSkillsPage.pair("Spawn progress ", PvKit.full(Math.max(0.0, combat.getAsDouble())) + " Combat XP"));
            }
            // The island name is shown only when it is non-blank, after words() turns it into
            // spaced capitalised words.
            if (quest.get("last_killed_mob_island") instanceof JsonPrimitive island && !island.getAsString().isBlank()) {
                tooltip.add(ModernSkillsPage.pair("Island ", words(island.getAsString())));
            }
            tooltip.add(ModernSkillsPage.pair("Mode ", quest.get("solo") instanceof JsonPrimitive s
                && s.isBoolean() && s.getAsBoolean() ? "Solo" : "Group"));
        }
        tooltip.add(Component.literal("Click for the calculator").withStyle(ChatFormatting.DARK_GRAY));
        // head may be null when no icon is mapped for the id, and drawSlayer then skips it. The
        // drop icon falls back to a barrier.
        return new Slayer(key, row[1], row[2], SlayerWidget.HEAD_ICON.get(id),
            SlayerWidget.DROP_ICON.getOrDefault(id, PvIcons.BARRIER), xp, level, maxed, fill,
            detail, kills, tooltip, quest != null);
    }

    /**
     * Splits on underscores and spaces and capitalises each piece, so "crimson_isle" becomes
     * "Crimson Isle". The empty pieces left by repeated separators are skipped.
     */
    private static String words(String value) {
        StringBuilder out = new StringBuilder();
        for (String word : value.toLowerCase(Locale.ROOT).split("[_ ]")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta,
                       int x, int y, int width, int height) {
        Font font = PvKit.font();
        if (missing != null) {
            ModernSkillsPage.drawNotice(graphics, missing, x, y, width, height);
            return;
        }
        if (subTabs != null) {
            subTabs.render(graphics, x, y, height, mouseX, mouseY);
            // Make room for the sub-tab rail.
            x += 26;
            width -= 26;
            contentX = x;
            // Index 1 is the "Calculator" entry in the sub-tab list, and index 0 is the card grid.
            if (subTabs.selected() == 1 && calculator != null) {
                calculator.render(graphics, mouseX, mouseY, x, y, width, height);
                return;
            }
        }
        // The row count is rounded up. Six bosses give three rows, and a content height of 12 +
        // 3*63 - 3 = 198.
        int rows = (slayers.size() + 1) / 2;
        int content = HEADER + rows * (CARD_HEIGHT + GAP) - GAP;
        // scroll.update returns the current offset, so top moves up as the page scrolls.
        int top = y - scroll.update(x, y, width, height, content);
        // 5 px are kept free for the scroll bar only when the content overflows.
        int track = scroll.scrollable() ? width - 5 : width;
        boolean inside = scroll.inView(mouseX, mouseY);
        List<Component> tooltip = null;

        graphics.enableScissor(x, y, x + width, y + height);
        PvKit.label(graphics, "Slayers", x, top + 2, false);
        String total = PvKit.fit(totalText, track - font.width("SLAYERS") - 10);
        int totalX = x + track - font.width(total);
        graphics.text(font, total, totalX, top + 2, SkyMeUi.TEXT_MUTED, false);
        if (inside && PvKit.hovered(mouseX, mouseY, totalX, top, font.width(total), HEADER - 1)) tooltip = totalTooltip;

        // Two columns share the width minus one gap. With track 300, each card is (300-3)/2 = 148
        // px wide.
        int cardWidth = (track - GAP) / 2;
        cardsTop = top + HEADER;
        cardColumn = cardWidth;
        cardsInner = track;
        for (int i = 0; i < slayers.size(); i++) {
            int cardX = x + (i % 2) * (cardWidth + GAP);
            int cardY = top + HEADER + (i / 2) * (CARD_HEIGHT + GAP);
            // Cards lying wholly above or below the viewport are not drawn.
            if (cardY > y + height || cardY + CARD_HEIGHT < y) continue;
            boolean hovered = inside && PvKit.hovered(mouseX, mouseY, cardX, cardY, cardWidth, CARD_HEIGHT);
            Slayer slayer = slayers.get(i);
            PvKit.card(graphics, cardX, cardY, cardWidth, CARD_HEIGHT, hovered);
            // The quest outline is left off while the card is hovered, so the hover style shows
            // instead.
            if (slayer.questActive() && !hovered) graphics.outline(cardX, cardY, cardWidth, CARD_HEIGHT, SkyMeUi.ACCENT_WARM);
            drawSlayer(graphics, slayer, cardX, cardY, cardWidth);
            if (hovered) tooltip = slayer.tooltip();
        }
        graphics.disableScissor();
        scroll.drawBar(graphics);
        // The tooltip is drawn after the scissor is removed, so it can extend past the page
        // bounds.
        if (tooltip != null) PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
    }

    private static void drawSlayer(GuiGraphicsExtractor graphics, Slayer slayer, int x, int y, int width) {
        Font font = PvKit.font();
        SkyMeUi.roundedFill(graphics, x + 4, y + 4, 24, 24, WELL);
        if (slayer.head() != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, slayer.head(), x + 6, y + 6, 0.0F, 0.0F, 20, 20, 20, 20);
        }
        int level1 = x + 32;
        int right = x + width - 5;
        String level = String.valueOf(slayer.level());
        // The level number is drawn in gold when the boss is maxed.
        PvKit.textRight(graphics, level, right, y + 5, slayer.maxed() ? 0xFFFFC857 : 0xFFE6EAF0);
        if (slayer.questActive()) {
            int dot = right - font.width(level) - 5;
            graphics.fill(dot, y + 7, dot + 3, y + 10, SkyMeUi.ACCENT_WARM);
        }
        // The full name is used if it fits between the icon well and the level (less the quest
        // dot). Otherwise the short name is trimmed to fit.
        int nameLimit = right - 4 - font.width(level) - (slayer.questActive() ? 6 : 0) - level1;
        String name = font.width(slayer.name()) <= nameLimit ? slayer.name() : PvKit.fit(slayer.shortName(), nameLimit);
        PvKit.text(graphics, name, level1, y + 5, 0xFFE6EAF0);
        PvKit.icon(graphics, slayer.drop(), right - 10, y + 14, 10);
        int detailLimit = right - 15 - level1;
        String detail = slayer.detail();
        // When the detail is too wide, it falls back to compact XP alone, or for maxed bosses to
        // "Maxed" if that is still too wide.
        if (font.width(detail) > detailLimit && slayer.xp() >= 0) {
            detail = slayer.maxed() ? "Maxed \u00b7 " + PvKit.compact(slayer.xp()) + " XP" : PvKit.compact(slayer.xp()) + " XP";
            if (font.width(detail) > detailLimit && slayer.maxed()) detail = "Maxed";
        }
        graphics.text(font, PvKit.fit(detail, detailLimit), level1, y + 15, 0xFFA3ACB9, false);
        PvKit.bar(graphics, level1, y + 25, right - level1, 3, slayer.fill(), slayer.maxed());

        long[] kills = slayer.kills();
        int spanX = x + 4;
        // Tiles split the inner width with 2 px gaps. A 148 px card with five tiers gives
        // (148-8-8)/5 = 26 px tiles.
        int tile = (width - 8 - (kills.length - 1) * 2) / Math.max(1, kills.length);
        int tileY = y + 33;
        for (int i = 0; i < kills.length; i++) {
            int tileX = spanX + i * (tile + 2);
            SkyMeUi.roundedFill(graphics, tileX, tileY, tile, 23, WELL);
            String tier = "T" + (i + 1);
            graphics.text(font, tier, tileX + (tile - font.width(tier)) / 2, tileY + 3, 0xFFA3ACB9, false);
            String count = kills[i] < 0 ? "\u2013" : PvKit.full(kills[i]);
            // Counts shrink step by step to fit: full digits, then compact form, then whole
            // millions or thousands by integer division, and finally a trimmed string.
            if (font.width(count) > tile - 2) count = PvKit.compact(kills[i]);
            if (font.width(count) > tile - 2) count = kills[i] >= 1_000_000L ? kills[i] / 1_000_000L + "M" : kills[i] / 1_000L + "K";
            count = PvKit.fit(count, tile - 2);
            // Non-zero kills are highlighted, with the last tier in gold. Zero and missing counts
            // are drawn grey.
            int countColor = kills[i] > 0 ? (i == kills.length - 1 ? 0xFFFFC857 : 0xFFE6EAF0) : 0xFFA3ACB9;
            PvKit.text(graphics, count, tileX + (tile - font.width(count)) / 2, tileY + 13, countColor);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (subTabs == null || calculator == null) return false;
        // A click on the sub-tab rail also ends any calculator text entry before the tab changes.
        if (subTabs.mouseClicked(mouseX, mouseY)) {
            calculator.stopTyping();
            return true;
        }
        if (subTabs.selected() == 1) return calculator.mouseClicked(mouseX, mouseY);
        // Hit-testing uses the geometry stored by the last render. Clicks outside the card
        // columns, above the cards or outside the scroll view are ignored.
        if (mouseX < contentX || mouseX >= contentX + cardsInner) return false;
        if (mouseY < cardsTop || !scroll.inView((int) mouseX, (int) mouseY)) return false;
        int column = (int) ((mouseX - contentX) / (cardColumn + GAP));
        int row = (int) ((mouseY - cardsTop) / (CARD_HEIGHT + GAP));
        // The remainders reject clicks that land in a gap. With cards 148 px wide and a 3 px gap,
        // an offset of 150 falls in column 0 with remainder 150 ≥ 148, so it is rejected.
        if ((mouseX - contentX) % (cardColumn + GAP) >= cardColumn
            || (mouseY - cardsTop) % (CARD_HEIGHT + GAP) >= CARD_HEIGHT || column > 1) return false;
        int index = row * 2 + column;
        if (index < 0 || index >= slayers.size()) return false;
        // Clicking a card selects that boss in the calculator and switches to the Calculator
        // sub-tab.
        calculator.select(index);
        subTabs.select(1);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // The wheel scrolls the card grid unless the calculator tab is shown, and then only
        // scrolls the calculator for points right of the rail.
        if (subTabs == null || subTabs.selected() != 1 || calculator == null) return scroll.wheel(mouseX, mouseY, amount);
        return mouseX >= contentX && calculator.mouseScrolled(mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int key, boolean shift, boolean ctrl) {
        if (subTabs != null && calculator != null) {
            // While the calculator is taking text, it gets every key, including ctrl combinations,
            // before the sub-tabs or scroll see it.
            if (subTabs.selected() == 1 && calculator.typing()) return calculator.keyPressed(key);
            if (ctrl) return false;
            if (subTabs.keyPressed(key, shift)) return true;
            if (subTabs.selected() == 1) return calculator.keyPressed(key);
        }
        return !ctrl && scroll.key(key);
    }

    @Override
    public boolean capturesKeys() {
        // This is true only while the calculator tab is open and text entry is active.
        return subTabs != null && subTabs.selected() == 1 && calculator != null && calculator.typing();
    }

    @Override
    public @Nullable String summary() {
        if (missing != null) return null;
        StringBuilder out = new StringBuilder("Slayers ");
        // Levels are joined in row order, for example "Slayers 9/7/5/4/0/2".
        for (int i = 0; i < slayers.size(); i++) out.append(i == 0 ? "" : "/").append(slayers.get(i).level());
        return out.toString();
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }

    /**
     * Lists each boss name with its level, then either the notice or the totals, the active quest
     * if any, and the calculator's own texts.
     */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        for (Slayer slayer : slayers) texts.add(slayer.name() + " " + slayer.level());
        texts.add(missing != null ? missing : "Total " + totalText);
        if (questText != null) texts.add("Active quest " + questText);
        if (calculator != null) texts.addAll(calculator.textsForTesting());
        return texts;
    }

    /**
     * Returns 0 for missing data, a non-primitive "xp", or a value that getAsLong cannot convert.
     */
    private static long xp(@Nullable JsonObject data) {
        try {
            return data != null && data.get("xp") instanceof JsonElement x && x.isJsonPrimitive() ? x.getAsLong() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }
}
