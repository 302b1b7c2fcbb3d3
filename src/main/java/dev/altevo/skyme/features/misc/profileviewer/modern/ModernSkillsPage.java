/*
 * Builds the Skills tab of a profile viewer from the member's player_data.experience JSON. The
 * constructor does all the work once: it reads each skill's XP, derives the Farming, Taming and
 * Foraging caps from perks, sacrificed pets and the Foraging cap helper, sums Social XP over the
 * co-op, turns each skill into a Skill record through build, and stores the averages and tooltips.
 * render only lays out that stored state as a header line plus a two-column grid with one extra
 * averages card, scrolled by SkillsScroll, and draws at most one hovered tooltip last. Without
 * experience data, only a notice is drawn and summary returns null.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The modern Skills tab: one card per skill plus a card with the skill average and a "true" average that counts
 * only whole levels.
 *
 * <p>Foraging's cap is 50 + log collections IX + Agatha/Miria, so a skill held at its current cap reads "Cap ".
 * Farming's cap is 50 + Anita perks and Taming's is 50 + pet types sacrificed, up to 60. Runecrafting, Social and
 * Hunting show their level but are left out of the averages.
 */
public class ModernSkillsPage implements PvModernPage {

    /**
     * Array order sets card order in the grid; the averages card always comes after the last skill
     * card.
     */
    private static final String[] SKILLS = {
            "Combat", "Mining", "Farming", "Foraging", "Fishing", "Enchanting",
            "Alchemy", "Taming", "Carpentry", "Runecraft", "Social", "Hunting"
    };

    // highest level per skill
    private static final Map<String, Integer> CAP = Map.ofEntries(
            Map.entry("Combat", 60), Map.entry("Farming", 60), Map.entry("Mining", 60),
            Map.entry("Foraging", 57), Map.entry("Fishing", 50), Map.entry("Enchanting", 60),
            Map.entry("Alchemy", 50), Map.entry("Taming", 60), Map.entry("Carpentry", 50),
            Map.entry("Runecraft", 25), Map.entry("Social", 25), Map.entry("Hunting", 50));

    /**
     * Base level for skills whose cap grows with an input. build reads this map only when input is
     * not -1, and the constructor sets an input only for these three skills, so a missing entry
     * would fail on unboxing.
     */
    private static final Map<String, Integer> SOFT_CAP = Map.of(
            "Farming", 50, "Taming", 50, "Foraging", 50);

    /**
     * build falls back to a barrier icon for any skill missing here.
     */
    private static final Map<String, ItemStack> ICON = Map.ofEntries(
            Map.entry("Combat", PvIcons.STONE_SWORD),
            Map.entry("Farming", PvIcons.GOLDEN_HOE),
            Map.entry("Mining", PvIcons.STONE_PICKAXE),
            Map.entry("Foraging", PvIcons.JUNGLE_SAPLING),
            Map.entry("Fishing", PvIcons.FISH_ROD),
            Map.entry("Enchanting", PvIcons.ENCHANTING_TABLE),
            Map.entry("Alchemy", PvIcons.BREWING_STAND),
            Map.entry("Taming", PvIcons.SPAWN_EGG),
            Map.entry("Carpentry", PvIcons.CRAFTING_TABLE),
            Map.entry("Runecraft", PvIcons.MAGMA_CREAM),
            Map.entry("Social", PvIcons.EMERALD),
            Map.entry("Hunting", new ItemStack(Items.LEAD)));

    // Skills left out of every average
    private static final List<String> NOT_AVERAGED = List.of("Runecraft", "Social", "Hunting");

    private static final ItemStack AVERAGE_ICON = new ItemStack(Items.EXPERIENCE_BOTTLE);

    /**
     * Pixel heights: HEADER is reserved above the grid for the title and cap text, and GAP
     * separates cards both across and down.
     */
    private static final int HEADER = 12;
    private static final int CARD_HEIGHT = 28;
    private static final int GAP = 3;

    /**
     * level holds the displayed level after clamping to max and cap, not the raw level. fill is
     * the bar fraction, forced to 1.0 when maxed or capped.
     */
    private record Skill(String name, ItemStack icon, int level, boolean maxed, boolean capped, double fill,
                         String detail, List<Component> tooltip) {
    }

    /**
     * These are filled only by the constructor and stay empty when data is missing; missing is
     * null exactly when experience data was found.
     */
    private final List<Skill> skills = new ArrayList<>();
    private final List<Component> capTooltip = new ArrayList<>();
    private final List<Component> averageTooltip = new ArrayList<>();
    private final SkillsScroll scroll = new SkillsScroll();
    private final @Nullable String missing;

    private String capText = "";
    private double average, trueAverage;

    public ModernSkillsPage(JsonObject profile, JsonObject member) {
        // The pattern chain yields null if player_data or experience is absent or not a JSON
        // object.
        JsonObject experience = member.get("player_data") instanceof JsonObject pd
                && pd.get("experience") instanceof JsonObject xp ? xp : null;
        this.missing = experience == null ? "No skill data – the player's Skills API is probably off" : null;
        // Returning early leaves skills empty and both averages at 0, so render, summary and the
        // test texts all branch on missing.
        if (experience == null) return;

        int perks = farmingPerks(member);
        int pets = petsSacrificed(member);
        HomeSkillCaps.ForagingCap foraging = HomeSkillCaps.foragingCap(profile, member);
        int extra = foraging.extra();

        // members counts only co-op members whose SKILL_SOCIAL is a primitive, so the count shown
        // in the Social tooltip matches the XP actually summed.
        int members = 0;
        long socialXp = 0;
        if (profile.get("members") instanceof JsonObject profileMembers) {
            for (String id : profileMembers.keySet())
                if (profileMembers.get(id) instanceof JsonObject other
                        && other.get("player_data") instanceof JsonObject otherData
                        && otherData.get("experience") instanceof JsonObject otherXp
                        && otherXp.get("SKILL_SOCIAL") instanceof JsonElement social && social.isJsonPrimitive()) {
                    socialXp += social.getAsLong();
                    members++;
                }
        }

        // The three sums line up with build's out-array: level with progress, whole level, and
        // overflow level.
        double sumFill = 0, sumTrue = 0, sumOverflow = 0;
        int averaged = 0;
        for (String skill : SKILLS) {
            // When the Hunting key is absent there are 11 cards instead of 12, which changes the
            // grid's row count.
            if (skill.equals("Hunting") && !experience.has("SKILL_HUNTING")) continue; // Hunting only when present
            // Runecraft's JSON key does not follow the name pattern; other skills map like
            // "Combat" to SKILL_COMBAT.
            long xp = switch (skill) {
                case "Social" -> socialXp;
                case "Runecraft" -> xp(experience, "SKILL_RUNECRAFTING");
                default -> xp(experience, "SKILL_" + skill.toUpperCase(Locale.ENGLISH));
            };
            // -1 means the skill has no variable cap, so build uses only CAP and the thresholds.
            int input = switch (skill) {
                case "Farming" -> perks;
                case "Taming" -> pets;
                case "Foraging" -> extra;
                default -> -1;
            };
            // Out-parameter that build fills with the three per-skill values added to the sums
            // below.
            double[] values = new double[3];
            skills.add(build(skill, xp, input, skill.equals("Social") ? members : 0, values));
            // Nine skills are averaged; the three in NOT_AVERAGED still get cards.
            if (!NOT_AVERAGED.contains(skill)) {
                sumFill += values[0];
                sumTrue += values[1];
                sumOverflow += values[2];
                averaged++;
            }
        }

        // The zero guard avoids a division by zero; each average is a plain mean over the averaged
        // skills.
        average = averaged == 0 ? 0 : sumFill / averaged;
        trueAverage = averaged == 0 ? 0 : sumTrue / averaged;
        double overflowAverage = averaged == 0 ? 0 : sumOverflow / averaged;

        // The header cap uses the same 50 + input rule as build, capped at 60. For example, 7
        // perks gives 57, and 12 perks still gives 60.
        int farmingCap = Math.min(60, 50 + perks);
        int tamingCap = Math.min(60, 50 + pets);
        capText = "Farming cap " + farmingCap + " · Taming cap " + tamingCap;
        capTooltip.add(Component.literal("Level caps").withStyle(ChatFormatting.GREEN));
        capTooltip.add(pair("Farming ", farmingCap + " (Anita perks " + perks + "/10)"));
        capTooltip.add(pair("Taming ", tamingCap + " (" + pets + " pet types sacrificed)"));
        capTooltip.add(Component.literal("Both start at 50 and go up by 1 per perk / pet type, up to 60")
                .withStyle(ChatFormatting.DARK_GRAY));
        capTooltip.add(pair("Foraging ", foraging.total() + " (50 + " + foraging.logs() + "/3 log collections IX + "
                + foraging.shops() + "/4 Agatha / Miria)"));

        // Locale.US keeps the decimal separator a dot whatever the user's locale.
        averageTooltip.add(Component.literal("Skill average " + String.format(Locale.US, "%.2f", average))
                .withStyle(ChatFormatting.GOLD));
        averageTooltip.add(Component.literal("Levels with progress, like Hypixel's skill average:")
                .withStyle(ChatFormatting.GRAY));
        averageTooltip.add(Component.literal("Combat, Mining, Farming, Foraging, Fishing,")
                .withStyle(ChatFormatting.GRAY));
        averageTooltip.add(Component.literal("Enchanting, Alchemy, Taming, Carpentry")
                .withStyle(ChatFormatting.GRAY));
        averageTooltip.add(Component.literal("Not counted: Runecrafting, Social")
                .withStyle(ChatFormatting.DARK_GRAY));
        averageTooltip.add(pair("True average ", String.format(Locale.US, "%.2f", trueAverage) + " (whole levels only)"));
        averageTooltip.add(pair("Overflow average ", String.format(Locale.US, "%.2f", overflowAverage)));
        averageTooltip.add(Component.literal("(XP past max counted as further levels)")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Builds one skill card; {@code input} is the perk count, pet count or extra cap, or -1 for none. */
    private static Skill build(String skill, long xp, int input, int members, double[] averages) {
        // ls is indexed by level: ls[n] is the XP where level n starts and ls[n + 1] where it
        // ends. Clamping maxLevel to ls.length - 1 keeps ls[maxLevel] in range.
        long[] ls = SkillsLevels.thresholds(skill);
        int maxLevel = Math.min(CAP.get(skill), ls.length - 1);
        // Raw level from the XP alone, before any cap; it is compared with the cap below.
        int level = LevelFinder.getLevelInfo(skill, xp).level;
        int shown = Math.min(level, maxLevel);
        int cap = -1;
        // For example, Farming with 3 perks gives cap = min(60, 53) = 53 and clamps the shown
        // level to 53.
        if (input != -1) {
            cap = Math.min(maxLevel, SOFT_CAP.get(skill) + input);
            shown = Math.min(shown, SOFT_CAP.get(skill) + input);
        }

        // capped needs a variable cap reached below max. Farming at level 55 with 3 perks gives
        // shown 53, maxed false and capped true.
        boolean maxed = shown >= maxLevel;
        boolean capped = !maxed && cap >= 0 && level >= cap;
        long maxXp = ls[maxLevel];
        // ls[shown + 1] is in range here because shown < maxLevel. Math.max(1, …) guards against a
        // zero-width level.
        double fill = (maxed || capped) ? 1.0
                : (double) (xp - ls[shown]) / Math.max(1, ls[shown + 1] - ls[shown]);
        // The width of the final level is reused as the size of each overflow level. This needs
        // maxLevel ≥ 1.
        long last = ls[maxLevel] - ls[maxLevel - 1];
        // For example, with maxLevel 50, last = 100 and 250 XP past max, overflow is 52.5. Unmaxed
        // skills fall back to the ordinary average value.
        double overflow = maxed && xp > maxXp ? maxLevel + (double) (xp - maxXp) / last
                : (maxed || capped) ? shown : shown + fill;
        // Capped skills contribute only whole levels, so XP beyond the cap does not raise the
        // average.
        averages[0] = maxed || capped ? shown : shown + fill;
        averages[1] = shown;
        averages[2] = overflow;

        String name = skill.equals("Runecraft") ? "Runecrafting" : skill;
        String detail;
        if (maxed) {
            detail = "Maxed · " + PvKit.compact(xp) + " XP";
        } else if (capped) {
            // Taming's pet count is clamped to 10 in the text only, while cap uses the raw count.
            detail = "Cap " + cap + (skill.equals("Farming") ? " · Anita " + input + "/10"
                    : skill.equals("Foraging") ? " · floating" : " · " + Math.min(input, 10) + "/10 pets");
        } else {
            detail = PvKit.percent(fill) + " to " + (shown + 1);
        }

        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(name + " " + shown).withStyle(maxed ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        tip.add(pair("Total XP ", PvKit.full(xp)));
        if (!maxed && !capped) {
            // toNext is the XP already earned inside the current level, shown against that level's
            // full width.
            long toNext = xp - ls[shown];
            long needed = ls[shown + 1] - ls[shown];
            tip.add(pair("To level " + (shown + 1) + " ", PvKit.compact(toNext) + " / " + PvKit.compact(needed)
                    + " (" + PvKit.percent(fill) + ")"));
        }
        // Foraging counts down to its current cap instead of max. cap is set for Foraging because
        // it always gets an input, and cap ≤ maxLevel keeps ls[cap] in range.
        if (!maxed && skill.equals("Foraging")) {
            long capXp = ls[cap];
            if (!capped) tip.add(pair("To cap (" + cap + ") ", PvKit.compact(Math.max(0, capXp - xp)) + " left ("
                    + PvKit.percent((double) xp / Math.max(1, capXp)) + ")"));
        } else if (!maxed) tip.add(pair("To max (" + maxLevel + ") ", PvKit.compact(Math.max(0, maxXp - xp)) + " left ("
                + PvKit.percent((double) xp / Math.max(1, maxXp)) + ")"));
        else {
            // Overflow lines appear only when XP actually exceeds the max-level threshold.
            tip.add(Component.literal("Max level (" + maxLevel + ")").withStyle(ChatFormatting.LIGHT_PURPLE));
            if (xp > maxXp) {
                tip.add(pair("Past max ", PvKit.full(xp - maxXp) + " XP"));
                tip.add(pair("Overflow level ", String.format(Locale.US, "%.2f", overflow)));
                tip.add(Component.literal("(each " + PvKit.compact(last) + " XP past max counted as a level)")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        // Variable-cap skills always list their cap, whether or not it has been reached.
        if (skill.equals("Farming")) tip.add(pair("Level cap ", cap + " (Anita perks " + input + "/10)"));
        else if (skill.equals("Taming")) tip.add(pair("Level cap ", cap + " (" + input + " pet types sacrificed)"));
        else if (skill.equals("Foraging")) {
            tip.add(pair("Level cap ", cap + " (floating: 50 + extra cap + log collections IX)"));
            if (capped) tip.add(Component.literal("Reached the current skill cap").withStyle(ChatFormatting.YELLOW));
        }
        // Shown when the raw level has passed the cap, so the player's XP already covers the
        // missing levels.
        if (capped && level > shown) tip.add(Component.literal("XP is already enough for level "
                + Math.min(level, maxLevel)).withStyle(ChatFormatting.YELLOW));
        // Social XP is the co-op total summed in the constructor, not this member's own value.
        if (skill.equals("Social")) tip.add(Component.literal("Co-op total (" + members
                + (members == 1 ? " member)" : " members)")).withStyle(ChatFormatting.GRAY));
        tip.add(Component.literal(NOT_AVERAGED.contains(skill) ? "Not in the skill average"
                : "Counts towards the skill average").withStyle(ChatFormatting.DARK_GRAY));

        // The clamped level is stored, so cards and textsForTesting both show the capped value.
        return new Skill(name, ICON.getOrDefault(skill, PvIcons.BARRIER), shown, maxed, capped, fill, detail, tip);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, int left, int top, int width, int height) {
        var font = PvKit.font();
        // Missing data replaces the whole tab with a centred notice.
        if (missing != null) {
            drawNotice(graphics, missing, left, top, width, height);
            return;
        }

        // One extra cell for the averages card, with rows rounded up. For 12 skills that is 13
        // cells and 7 rows, so content = 12 + 7·31 − 3 = 226.
        int cells = skills.size() + 1;
        int rows = (cells + 1) / 2;
        int content = HEADER + rows * (CARD_HEIGHT + GAP) - GAP;
        int offset = scroll.update(left, top, width, height, content);
        // When scrolling is possible, 5 px is left free for the scroll bar.
        int cardWidth = scroll.scrollable() ? width - 5 : width;
        boolean inside = scroll.inView(mouseX, mouseY);
        List<Component> hovered = null;

        // Scissor clips cards that are only partly in view; it is turned off before the tooltip so
        // the tooltip can extend past the tab.
        graphics.enableScissor(left, top, left + width, top + height);
        PvKit.label(graphics, "Skills", left, top - offset + 2, false);
        // The cap text is trimmed to the width left after the title, right-aligned, and given its
        // own hover area.
        String cap = PvKit.fit(capText, cardWidth - font.width("SKILLS") - 10);
        int capX = left + cardWidth - font.width(cap);
        graphics.text(font, cap, capX, top - offset + 2, SkyMeUi.TEXT_MUTED, false);
        // inside stops hidden content from showing tooltips when the cursor is outside the visible
        // area.
        if (inside && PvKit.hovered(mouseX, mouseY, capX, top - offset, font.width(cap), 11)) hovered = capTooltip;

        // Two equal columns sharing one GAP; an odd card count leaves the averages card alone in
        // the left column of the last row.
        int cardWidthEach = (cardWidth - GAP) / 2;
        for (int i = 0; i < cells; i++) {
            int col = i % 2;
            int row = i / 2;
            int x = left + col * (cardWidthEach + GAP);
            int y = top - offset + HEADER + row * (CARD_HEIGHT + GAP);
            // Cards wholly above or below the visible area are skipped but still take up their
            // grid slot.
            if (y > top + height || y + CARD_HEIGHT < top) continue;

            boolean over = inside && PvKit.hovered(mouseX, mouseY, x, y, cardWidthEach, CARD_HEIGHT);
            PvKit.card(graphics, x, y, cardWidthEach, CARD_HEIGHT, over);
            if (i < skills.size()) {
                Skill skill = skills.get(i);
                drawSkill(graphics, skill, x, y, cardWidthEach);
                // Only one tooltip is kept; if areas overlap, the last card checked wins.
                if (over) hovered = skill.tooltip();
            } else {
                drawAverages(graphics, x, y, cardWidthEach);
                if (over) hovered = averageTooltip;
            }
        }
        graphics.disableScissor();
        scroll.drawBar(graphics);
        if (hovered != null) PvKit.tooltip(graphics, hovered, mouseX, mouseY);
    }

    private static void drawSkill(GuiGraphicsExtractor g, Skill skill, int x, int y, int width) {
        var font = PvKit.font();
        PvKit.iconWell(g, skill.icon(), x + 4, y + 4, 16);
        String level = String.valueOf(skill.level());
        // Level number colour shows state, distinct for maxed, capped and in progress.
        PvKit.textRight(g, level, x + width - 5, y + 4,
                skill.maxed() ? -14249 : skill.capped() ? -171 : -1643792);
        int textLeft = x + 28;
        // Leaves room for the right-aligned level number so the name never overlaps it.
        int nameWidth = x + width - 9 - font.width(level) - textLeft;
        PvKit.text(g, PvKit.fit(skill.name(), nameWidth), textLeft, y + 4, -1643792);
        g.text(font, PvKit.fit(skill.detail(), x + width - 5 - textLeft), textLeft, y + 13, -6050631, false);
        // The bar stays full when capped because build forces fill to 1.0, and only its colour
        // tells capped apart from maxed.
        int color = skill.maxed() ? PvKit.maxedColor() : skill.capped() ? -14249 : PvKit.progressColor();
        PvKit.bar(g, textLeft, y + 22, x + width - 5 - textLeft, 3, skill.fill(), color);
    }

    private void drawAverages(GuiGraphicsExtractor g, int x, int y, int width) {
        PvKit.iconWell(g, AVERAGE_ICON, x + 4, y + 4, 16);
        int textLeft = x + 28;
        int right = x + width - 5;
        g.text(PvKit.font(), "Skill avg", textLeft, y + 5, -6050631, false);
        // The card shows one decimal, while the tooltip shows two.
        PvKit.textRight(g, String.format(Locale.US, "%.1f", average), right, y + 5, -14249);
        g.text(PvKit.font(), "True avg", textLeft, y + 16, -6050631, false);
        PvKit.textRight(g, String.format(Locale.US, "%.1f", trueAverage), right, y + 16, -14249);
    }

    /**
     * Package-visible so other pages can reuse it. It wraps the text to the card width minus
     * padding and centres the lines vertically at 10 px each.
     */
    static void drawNotice(GuiGraphicsExtractor g, String text, int x, int y, int width, int height) {
        var font = PvKit.font();
        PvKit.card(g, x, y, width, height);
        List<FormattedCharSequence> lines = font.split(Component.literal(text), width - 16);
        int lineY = y + (height - lines.size() * 10) / 2;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x + (width - font.width(line)) / 2, lineY, -6050631, true);
            lineY += 10;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaY) {
        return scroll.wheel(mouseX, mouseY, deltaY);
    }

    @Override
    public boolean keyPressed(int key, boolean scanCode, boolean shift) {
        // Shift-modified keys are not consumed, so they reach other handlers.
        return !shift && scroll.key(key);
    }

    @Override
    public @Nullable String summary() {
        // Same one-decimal format as the averages card.
        return missing != null ? null : "Skill avg " + String.format(Locale.US, "%.1f", average);
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }

    /** Skill names with levels and the averages, or the missing-data notice, for tests. */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        for (Skill skill : skills) texts.add(skill.name() + " " + skill.level());
        // The test output lists skill lines first, then either both averages or the notice.
        if (missing == null) {
            texts.add("Skill avg " + String.format(Locale.US, "%.1f", average));
            texts.add("True avg " + String.format(Locale.US, "%.1f", trueAverage));
        } else texts.add(missing);
        return texts;
    }

    /**
     * Shared tooltip style: grey label followed by a white value.
     */
    static MutableComponent pair(String label, String value) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    private static long xp(JsonObject experience, String key) {
        try {
            // A missing key or non-primitive value counts as 0 XP, and any parse exception also
            // gives 0.
            return experience.get(key) instanceof JsonElement v && v.isJsonPrimitive() ? v.getAsLong() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int farmingPerks(JsonObject member) {
        try {
            // Any missing step in the chain throws and is caught, so 0 perks means a cap of 50.
            return member.getAsJsonObject("jacobs_contest").getAsJsonObject("perks")
                    .get("farming_level_cap").getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int petsSacrificed(JsonObject member) {
        try {
            // The cap input is the number of entries in the array, not a stored count.
            return member.getAsJsonObject("pets_data").getAsJsonObject("pet_care")
                    .getAsJsonArray("pet_types_sacrificed").size();
        } catch (Exception e) {
            return 0;
        }
    }
}
