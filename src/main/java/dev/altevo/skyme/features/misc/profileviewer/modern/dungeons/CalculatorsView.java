/*
 * Draws a scrollable panel of three dungeon XP calculators for one player profile: runs to a
 * target Catacombs level, runs to a target level for a chosen class, and runs to a target class
 * average. Three number fields hold the targets, and calculate() turns them, the selected class
 * and the current mayor factor into cached DungeonXp results. Each render recomputes only when
 * those inputs change, then stacks three cards. Each card may return a tooltip, and the last
 * hovered element wins. drawClass records where the class chips sit on screen, and mouseClicked
 * reads those positions, so chip clicks only register after at least one render.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.dungeons;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CalculatorsView {
    /**
     * Height in pixels of every list row and hover strip; GAP is the vertical space between cards.
     */
    private static final int ROW = 11;
    private static final int GAP = 4;
    /**
     * Text colours passed to the draw calls: MASTER for master-mode floor labels, NORMAL for
     * reached or neutral states, DIM for per-class cells when no floor is available.
     */
    private static final int MASTER = -38024;
    private static final int NORMAL = -10755190;
    private static final int DIM = -9735296;
    private static final int ROW_HOVER = 0x18FFFFFF;
    /**
     * Sentinel coordinate far off-screen. It stands in for the cursor when the mouse is outside
     * the scroll view, so every hover test fails. It is also chipsY before the first render, so
     * the chip click test cannot match.
     */
    private static final int OFF = -10000;
    private static final ItemStack CATA_ICON = new ItemStack(Items.WITHER_SKELETON_SKULL);
    private static final ItemStack AVERAGE_ICON = new ItemStack(Items.NETHER_STAR);

    private final DungeonXp.Profile profile;
    private final DungeonMods mods;
    private final String[] classNames;
    private final ItemStack[] classIcons;
    private final NumberField cataField;
    private final NumberField classField;
    private final NumberField averageField;
    private final ScrollArea scroll = new ScrollArea();
    /**
     * Selected class; indexes classNames, classIcons, profile.classLevel() and profile.classXp()
     * in parallel.
     */
    private int classIndex;
    /**
     * Left x of each class chip as drawn in the last render; rebuilt in drawClass and read by
     * mouseClicked.
     */
    private int[] classChips = new int[0];
    private int chipsY = OFF;
    private DungeonXp.Result cataResult;
    private DungeonXp.Result classResult;
    private DungeonXp.AverageResult averageResult;
    /**
     * Joined inputs of the last calculation, compared in calculate() to skip redundant work.
     */
    private String key = "";

    public CalculatorsView(
            DungeonXp.Profile profile,
            DungeonMods mods,
            String[] classNames,
            ItemStack[] classIcons,
            int selectedClass
    ) {
        this.profile = profile;
        this.mods = mods;
        this.classNames = classNames;
        this.classIcons = classIcons;
        // Negative selections fall back to the first class; each target field starts one level
        // above the current level.
        this.classIndex = Math.max(0, selectedClass);
        this.cataField = new NumberField(1, 200, profile.cataLevel() + 1);
        this.classField = new NumberField(1, 200, profile.classLevel()[classIndex] + 1);
        // Each class level is capped at 50 before averaging, and the floor of the mean plus one
        // becomes the start value. Example: levels 50, 60, 30, 20, 10 cap to 50, 50, 30, 20, 10,
        // sum 160, mean 32, so the field starts at 33.
        double sum = 0;
        for (int level : profile.classLevel()) sum += Math.min(50, level);
        this.averageField = new NumberField(
                1, 50, (int) Math.floor(sum / profile.classLevel().length) + 1
        );
        // Computes once here so all three results are non-null before the first render reads them.
        calculate(DungeonMods.mayor());
    }

    /**
     * render and textsForTesting call this every time, so it rebuilds the results only when a
     * target, the class or the mayor factor differs from the cached key. For example
     * "51/2/41/33/1.0" is followed by an unchanged frame that returns at once. Any change
     * recomputes all three results together.
     */
    private void calculate(DungeonMods.Mayor mayor) {
        String next = cataField.value() + "/" + classIndex + "/" + classField.value()
                + "/" + averageField.value() + "/" + mayor.factor();
        if (next.equals(key)) return;
        key = next;
        cataResult = DungeonXp.cata(profile, mods, mayor.factor(), cataField.value());
        classResult = DungeonXp.clazz(profile, mods, mayor.factor(), classIndex, classField.value());
        averageResult = DungeonXp.average(profile, mods, mayor.factor(), averageField.value());
    }

    public void render(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            int x, int y, int width, int height
    ) {
        DungeonMods.Mayor mayor = DungeonMods.mayor();
        calculate(mayor);
        Font font = PvKit.font();
        // Card heights are header space, plus one ROW per floor (at least one, for the "Nothing
        // left" or "No floor" message), plus 3 padding. The class card reserves 44 instead of 30
        // for its chip row. Example: five floors give a Catacombs card of 30 + 55 + 3 = 88.
        int cataHeight = 30 + Math.max(1, cataResult.floors().size()) * ROW + 3;
        int classHeight = 44 + Math.max(1, classResult.floors().size()) * ROW + 3;
        int averageHeight = 30 + classNames.length * ROW + 3;
        // The extra 12 is the title line above the first card; the total lets the scroll area
        // compute its range.
        int total = 12 + cataHeight + GAP + classHeight + GAP + averageHeight;
        // The returned offset shifts all content up; top may lie above y while scrolled.
        int offset = scroll.update(x, y, width, height, total);
        int top = y - offset;
        // leave room for the scroll bar
        int inner = scroll.scrollable() ? width - 5 : width;
        // When the cursor is outside the viewport, rows scrolled out of view still get hover
        // coordinates of OFF and cannot light up or show tooltips.
        boolean active = scroll.inView(mouseX, mouseY);
        int cursorX = active ? mouseX : OFF;
        int cursorY = active ? mouseY : OFF;
        List<Component> tooltip = null;

        // Clips the cards to the viewport. It is disabled before the bar and tooltip are drawn, so
        // those are not cut off.
        graphics.enableScissor(x, y, x + width, y + height);
        PvKit.label(graphics, "Calculators", x, top + 2, false);
        // The factor suffix appears only for a known mayor with a factor above 1. trim shortens
        // it: 1.5 formats as "1.50" and trims to "1.5".
        String tag = (mayor.known() ? mayor.name() : mayor.name())
                + (mayor.known() && mayor.factor() > 1.0
                ? " " + "×" + trim(mayor.factor()) : "");
        // The tag is right-aligned and fitted to the width left after the uppercase title and an 8
        // px gap.
        tag = PvKit.fit("S+ runs · " + tag, inner - font.width("CALCULATORS") - 8);
        int tagX = x + inner - font.width(tag);
        graphics.text(font, tag, tagX, top + 2, SkyMeUi.TEXT_MUTED, false);
        if (PvKit.hovered(cursorX, cursorY, tagX, top, font.width(tag), ROW)) {
            tooltip = modifiersTooltip(mayor);
        }

        int rowY = top + 12;
        // Each card returns its hovered tooltip or null. A non-null result replaces any earlier
        // one, so a hovered row beats the tag tooltip.
        List<Component> hit = drawCata(graphics, cursorX, cursorY, x, rowY, inner, cataHeight);
        if (hit != null) tooltip = hit;
        rowY += cataHeight + GAP;
        hit = drawClass(graphics, cursorX, cursorY, x, rowY, inner, classHeight);
        if (hit != null) tooltip = hit;
        rowY += classHeight + GAP;
        hit = drawAverage(graphics, cursorX, cursorY, x, rowY, inner, averageHeight);
        if (hit != null) tooltip = hit;
        graphics.disableScissor();
        scroll.drawBar(graphics);
        if (tooltip != null) PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
    }

    // ================================ Cata & class targets =========================

    private List<Component> drawCata(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            int x, int y, int width, int height
    ) {
        // Header row: icon, title fitted beside the 50 px target field, then a summary line at y +
        // 17 and floor rows from y + 29.
        PvKit.card(graphics, x, y, width, height);
        int left = x + 4;
        int right = x + width - 4;
        int headerY = y + 3;
        PvKit.icon(graphics, CATA_ICON, left, headerY, 10);
        PvKit.label(graphics, PvKit.fit(
                "Catacombs XP", width - 50 - 24
        ), left + 13, headerY + 1, true);
        cataField.render(graphics, right - 50, headerY - 1, mouseX, mouseY);
        List<Component> tooltip = cataField.hovered(mouseX, mouseY)
                ? fieldTooltip("Target Catacombs level", "1–200, past 50 counts 200M XP per level")
                : null;
        // Current level shown with two decimals from total XP, independent of the integer
        // cataLevel used for the field.
        String current = String.format(
                Locale.US, "%.2f", DungeonXp.fractionalLevel(profile.cataXp())
        );
        // A non-positive xpNeeded means the current XP already covers the target; the colour
        // switches to match.
        String summary = cataResult.xpNeeded() <= 0
                ? "Catacombs " + current + ": already past " + cataResult.target()
                : "Catacombs " + current + " → " + cataResult.target() + ": "
                        + PvKit.compact(cataResult.xpNeeded()) + " XP";
        PvKit.text(graphics, PvKit.fit(summary, width - 8), left, y + 17,
                cataResult.xpNeeded() <= 0 ? NORMAL : -1643792);

        List<Component> rows = floorRows(
                graphics, mouseX, mouseY, x, y + 14 + 15, width, cataResult, true, -1
        );
        // A hovered floor row takes precedence over the field tooltip.
        return rows != null ? rows : tooltip;
    }

    private List<Component> drawClass(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            int x, int y, int width, int height
    ) {
        PvKit.card(graphics, x, y, width, height);
        int left = x + 4;
        int right = x + width - 4;
        int headerY = y + 3;
        PvKit.icon(graphics, classIcons[classIndex], left, headerY, 10);
        PvKit.label(graphics, PvKit.fit(
                "Class XP", width - 50 - 24
        ), left + 13, headerY + 1, true);
        classField.render(graphics, right - 50, headerY - 1, mouseX, mouseY);
        List<Component> tooltip = classField.hovered(mouseX, mouseY)
                ? fieldTooltip("Target " + classNames[classIndex] + " level",
                        "1–200, past 50 counts 200M XP per level")
                : null;

        // Stores the chip row position for mouseClicked. The array is recreated each frame, so its
        // length always follows classNames.
        chipsY = y + 15;
        classChips = new int[classNames.length];
        int chipX = left;
        for (int i = 0; i < classNames.length; i++) {
            classChips[i] = chipX;
            boolean selected = i == classIndex;
            // Chips are 14 px square and placed 16 px apart, leaving a 2 px gap; the selected chip
            // gets an accent outline.
            boolean hovered = PvKit.hovered(mouseX, mouseY, chipX, chipsY, 14, 14);
            SkyMeUi.roundedFill(graphics, chipX, chipsY, 14, 14,
                    selected ? -13940134 : hovered ? -14012358 : -15197149);
            if (selected) graphics.outline(chipX, chipsY, 14, 14, SkyMeUi.ACCENT);
            PvKit.icon(graphics, classIcons[i], chipX + 1, chipsY + 1, 12);
            if (hovered) tooltip = List.of(
                    Component.literal(classNames[i] + " " + profile.classLevel()[i])
                            .withStyle(ChatFormatting.GREEN),
                    Component.literal("Click to calculate this class")
                            .withStyle(ChatFormatting.DARK_GRAY)
            );
            chipX += 16;
        }

        String current = classNames[classIndex] + " "
                + String.format(Locale.US, "%.2f", DungeonXp.fractionalLevel(
                        profile.classXp()[classIndex]
                ));
        // The current level text starts after the last chip and is fitted to the space left before
        // the right edge.
        PvKit.text(graphics, PvKit.fit(current, right - chipX - 2), chipX + 2, chipsY + 3, NORMAL);
        String summary = classResult.xpNeeded() <= 0
                ? "Already past level " + classResult.target()
                : "To " + classResult.target() + ": "
                        + PvKit.compact(classResult.xpNeeded()) + " XP";
        // Modifier labels are appended only while XP is still needed. If the full suffix is wider
        // than the card, the three-argument labels call supplies the alternative list instead.
        List<String> effects = mods.labels(false, classIndex);
        if (!effects.isEmpty() && classResult.xpNeeded() > 0) {
            String suffix = " · " + String.join(" · ", effects);
            summary = PvKit.font().width(summary + suffix) <= width - 8
                    ? summary + suffix
                    : summary + " · " + String.join(
                            " · ", mods.labels(false, classIndex, true)
                    );
        }
        PvKit.text(graphics, PvKit.fit(summary, width - 8), left, y + 32,
                classResult.xpNeeded() <= 0 ? NORMAL : -1643792);
        // Hovering the summary line shows the modifiers tooltip, but only when some modifier label
        // exists.
        if (PvKit.hovered(mouseX, mouseY, left, y + 31, width - 8, ROW) && !effects.isEmpty()) {
            tooltip = modifiersTooltip(DungeonMods.mayor());
        }

        // Floor rows start at y + 43, below the header, chip row and summary.
        List<Component> rows = floorRows(
                graphics, mouseX, mouseY, x, y + 43, width, classResult, false, classIndex
        );
        return rows != null ? rows : tooltip;
    }

    /**
     * Shared by the Catacombs and class cards; the cata flag and classIndex only shape the tooltip
     * text.
     */
    private List<Component> floorRows(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            int x, int y, int width, DungeonXp.Result result, boolean cata, int classIndex
    ) {
        int left = x + 4;
        int right = x + width - 4;
        // The target-reached check comes first, so a reached target reads "Nothing left to run"
        // even when no floor is unlocked. Both early exits return null, so the caller keeps its
        // own tooltip.
        if (result.xpNeeded() <= 0) {
            graphics.text(PvKit.font(), "Nothing left to run", left, y + 1, -6050631, false);
            return null;
        }
        if (result.floors().isEmpty()) {
            graphics.text(PvKit.font(), PvKit.fit("No floor unlocked yet", width - 8), left, y + 1, -6050631, false);
            return null;
        }

        List<Component> tooltip = null;
        Font font = PvKit.font();
        // The runs column starts at a fixed offset. The rate is right-aligned, and the runs text
        // is fitted into the space between them minus 6 px.
        int runsX = left + 34;
        for (int i = 0; i < result.floors().size(); i++) {
            DungeonXp.Estimate estimate = result.floors().get(i);
            int rowY = y + i * ROW;
            boolean hovered = PvKit.hovered(mouseX, mouseY, x + 2, rowY, width - 4, ROW);
            if (hovered) graphics.fill(x + 2, rowY, x + width - 2, rowY + ROW, ROW_HOVER);
            DungeonXp.FloorDef floor = estimate.floor();
            PvKit.icon(graphics, PvSkulls.floorBoss(floor.floor()), left, rowY + 1, 9);
            PvKit.text(graphics, floor.label(), left + 12, rowY + 2,
                    floor.master() ? MASTER : NORMAL);
            String rate = PvKit.compact(estimate.xpPerRun()) + " XP/run";
            // Uses the singular "run" only when exactly one run is needed.
            String runs = "≈ " + PvKit.full(estimate.runs())
                    + (estimate.runs() == 1 ? " run" : " runs");
            runs = PvKit.fit(runs, right - font.width(rate) - 6 - runsX);
            // The first floor in the result list gets a distinct colour from the rest.
            PvKit.text(graphics, runs, runsX, rowY + 2, i == 0 ? -14249 : -1643792);
            graphics.text(font, rate, right - font.width(rate), rowY + 2, -6050631, false);
            if (hovered) tooltip = estimateTooltip(estimate, result, cata, classIndex);
        }
        return tooltip;
    }

    private List<Component> estimateTooltip(
            DungeonXp.Estimate estimate, DungeonXp.Result result, boolean cata, int classIndex
    ) {
        DungeonXp.FloorDef floor = estimate.floor();
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal((floor.master() ? "Master Mode " : "")
                        + (floor.floor() == 0 ? "Entrance" : "Floor " + floor.floor())
                        + " · " + PvSkulls.floorBossName(floor.floor()))
                .withStyle(floor.master() ? ChatFormatting.RED : ChatFormatting.GREEN));
        // Floor 0 is titled Entrance. The XP label names Catacombs or the chosen class depending
        // on which card asked.
        tip.add(stat(cata ? "Catacombs XP per S+ run: " : classNames[classIndex] + " XP per S+ run: ",
                PvKit.full(estimate.xpPerRun()), ChatFormatting.GOLD));
        tip.add(stat("Runs to level " + result.target() + ": ", PvKit.full(estimate.runs()),
                ChatFormatting.YELLOW));
        tip.add(stat("Base XP: ", PvKit.full(floor.base()), ChatFormatting.WHITE));
        tip.add(stat("Your completions: ", PvKit.full(estimate.completions()), ChatFormatting.WHITE));
        // The Catacombs tooltip notes the +50% Experienced Floor bonus, which is active at five or
        // more completions. The class tooltip notes the full share for the played class instead.
        if (cata) {
            tip.add(Component.literal(estimate.completions() >= 5
                            ? "Experienced Floor: +50%"
                            : "Experienced Floor (+50%) from 5 completions")
                    .withStyle(estimate.completions() >= 5 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        } else {
            tip.add(Component.literal("Played as " + classNames[classIndex]
                            + " (the full share)")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        tip.add(Component.literal("Unlocked at Catacombs " + floor.unlockCata())
                .withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    // ================================ Class average ================================

    private List<Component> drawAverage(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            int x, int y, int width, int height
    ) {
        Font font = PvKit.font();
        PvKit.card(graphics, x, y, width, height);
        int left = x + 4;
        int right = x + width - 4;
        int headerY = y + 3;
        PvKit.icon(graphics, AVERAGE_ICON, left, headerY, 10);
        PvKit.label(graphics, PvKit.fit(
                "Class average", width - 50 - 24
        ), left + 13, headerY + 1, true);
        averageField.render(graphics, right - 50, headerY - 1, mouseX, mouseY);
        List<Component> tooltip = averageField.hovered(mouseX, mouseY)
                ? fieldTooltip("Target class average", "1–50: every class to this level")
                : null;

        // Three outcomes: no playable floor (null floor), every class already at target (zero
        // total runs), or a run count with "+" appended when the simulation was capped.
        DungeonXp.AverageResult result = averageResult;
        String answer;
        int color = -1643792;
        if (result.floor() == null) {
            answer = "No floor unlocked yet";
            color = -6050631;
        } else if (result.totalRuns() == 0) {
            answer = "Every class is already " + result.target() + "+";
            color = NORMAL;
        } else {
            answer = "≈ " + PvKit.full(result.totalRuns()) + " "
                    + result.floor().label() + " runs to CA " + result.target()
                    + (result.capped() ? "+" : "");
        }
        PvKit.text(graphics, PvKit.fit(answer, width - 8), left, y + 17, color);
        if (PvKit.hovered(mouseX, mouseY, left, y + 16, width - 8, ROW) && result.floor() != null) {
            tooltip = averageTooltip(result);
        }

        // The level column lines up after the widest class name plus the icon and padding.
        int classWidth = maxWidth(font, classNames);
        int rateX = left + 12 + classWidth + 4;
        for (int i = 0; i < classNames.length; i++) {
            int rowY = y + 14 + 15 + i * ROW;
            boolean hovered = PvKit.hovered(mouseX, mouseY, x + 2, rowY, width - 4, ROW);
            if (hovered) graphics.fill(x + 2, rowY, x + width - 2, rowY + ROW, ROW_HOVER);
            PvKit.icon(graphics, classIcons[i], left, rowY + 1, 9);
            PvKit.text(graphics, classNames[i], left + 12, rowY + 2, -1643792);
            String per = String.format(
                    Locale.US, "%.2f", DungeonXp.fractionalLevel(profile.classXp()[i])
            );
            graphics.text(font, per, rateX, rowY + 2, -6050631, false);

            // Per-class cell: a dash without a floor, "covered" when the class needs no runs of
            // its own, otherwise the number of runs played as it.
            String perClass = result.floor() == null ? "–"
                    : result.runsPerClass()[i] == 0 ? "covered"
                    : PvKit.full(result.runsPerClass()[i]) + " as " + classNames[i];
            int perColor = result.floor() == null ? DIM
                    : result.runsPerClass()[i] == 0 ? NORMAL : -14249;
            // Fitted to leave 32 px for the level column between rateX and the right-aligned text.
            PvKit.textRight(graphics, PvKit.fit(
                    perClass, right - rateX - 32
            ), right, rowY + 2, perColor);
            if (hovered && result.floor() != null) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(classNames[i] + " " + profile.classLevel()[i])
                        .withStyle(ChatFormatting.GREEN));
                tip.add(stat("XP now: ", PvKit.full(profile.classXp()[i]), ChatFormatting.GOLD));
                // Remaining XP is clamped at zero, and the tooltip shows "done" instead of a
                // negative amount.
                double needed = Math.max(0, DungeonXp.xpForLevel(result.target()) - profile.classXp()[i]);
                tip.add(stat("To " + result.target() + ": ", needed <= 0
                        ? "done" : PvKit.full(needed) + " XP", ChatFormatting.WHITE));
                tip.add(stat("Runs as " + classNames[i] + ": ",
                        PvKit.full(result.runsPerClass()[i]), ChatFormatting.YELLOW));
                // The per-run rate is rounded for display; the text notes the quarter share when
                // the class is not played.
                tip.add(stat("XP per " + result.floor().label() + " run: ",
                        PvKit.full(Math.round(result.ratePerClass()[i]))
                                + " (×0.25 when not played)", ChatFormatting.WHITE));
                tooltip = tip;
            }
        }
        return tooltip;
    }

    /**
     * Explains the class-average simulation that the text describes: the run count uses the
     * best-XP floor, plays the class with most XP left, and gives the others a quarter.
     */
    private List<Component> averageTooltip(DungeonXp.AverageResult result) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Class Average " + result.target() + " on "
                        + result.floor().label())
                .withStyle(ChatFormatting.GOLD));
        tip.add(Component.literal("The floor with the most class XP per run you can play")
                .withStyle(ChatFormatting.GRAY));
        tip.add(Component.literal("Each run plays the class with the most XP left;")
                .withStyle(ChatFormatting.GRAY));
        tip.add(Component.literal("the other four get a quarter of their XP")
                .withStyle(ChatFormatting.GRAY));
        tip.add(stat("Total runs: ", PvKit.full(result.totalRuns())
                + (result.capped() ? " (stopped at 200,000)" : ""), ChatFormatting.YELLOW));
        // Passes -1 instead of a class index to get the modifier labels for this tooltip.
        List<String> effects = mods.labels(false, -1);
        if (!effects.isEmpty()) {
            tip.add(stat("Using: ", String.join(" · ", effects), ChatFormatting.WHITE));
        }
        return tip;
    }

    /**
     * Lists the modifier details, then one of three mayor lines: not read yet, an active buff
     * above ×1, or none. The § sequences are Minecraft legacy colour codes.
     */
    private List<Component> modifiersTooltip(DungeonMods.Mayor mayor) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("What the calculators assume")
                .withStyle(ChatFormatting.GOLD));
        tip.add(Component.literal("S+ runs; modifiers found in the player's items")
                .withStyle(ChatFormatting.GRAY));
        for (String detail : mods.details()) tip.add(Component.literal(detail));
        if (!mayor.known()) {
            tip.add(Component.literal("§8✘ §7Mayor not read yet §8(join SkyBlock once)"));
        } else if (mayor.factor() > 1) {
            tip.add(Component.literal("§a✔ §7Mayor " + mayor.name() + " §8(×"
                    + trim(mayor.factor()) + " Catacombs, class XP at most ×1.5)"));
        } else {
            tip.add(Component.literal("§8✘ §7No Derpy / Aura XP buff right now"));
        }
        return tip;
    }

    private static List<Component> fieldTooltip(String name, String hint) {
        return List.of(
                Component.literal(name).withStyle(ChatFormatting.WHITE),
                Component.literal(hint).withStyle(ChatFormatting.GRAY),
                Component.literal("Click and type, - / + or the mouse wheel")
                        .withStyle(ChatFormatting.DARK_GRAY)
        );
    }

    // ================================ input =======================================

    public boolean mouseClicked(double mouseX, double mouseY) {
        boolean focused = false;
        // Every field receives the click, not just the first that accepts it, so each can react to
        // a click outside itself.
        for (NumberField field : List.of(cataField, classField, averageField)) {
            if (field.mouseClicked(mouseX, mouseY)) focused = true;
        }
        if (focused) return true;
        // Chip hit test uses the positions from the last render, which already include the scroll
        // offset.
        if (mouseY >= chipsY && mouseY < chipsY + 14) {
            for (int i = 0; i < classChips.length; i++) {
                if (mouseX >= classChips[i] && mouseX < classChips[i] + 14) {
                    // Switching class resets the class target to one above that class's level; the
                    // new key then triggers a recalculation on the next render. Clicking the
                    // selected chip is consumed without change.
                    if (classIndex != i) {
                        classIndex = i;
                        classField.set(profile.classLevel()[i] + 1);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // A field under the cursor takes the wheel first; otherwise the scroll area handles it.
        for (NumberField field : List.of(cataField, classField, averageField)) {
            if (field.mouseScrolled(mouseX, mouseY, delta)) return true;
        }
        return scroll.wheel(mouseX, mouseY, delta);
    }

    public boolean keyPressed(int key) {
        // Only the first focused field gets the key, and its answer is returned even if false.
        // With no focused field, keys go to the scroll area.
        for (NumberField field : List.of(cataField, classField, averageField)) {
            if (field.focused()) return field.keyPressed(key);
        }
        return scroll.key(key);
    }

    public boolean typing() {
        return cataField.focused() || classField.focused() || averageField.focused();
    }

    public void stopTyping() {
        cataField.unfocus();
        classField.unfocus();
        averageField.unfocus();
    }

    /**
     * Recalculates and returns one line per calculator naming the first listed floor and its run
     * count, or a dash when there is none.
     */
    public List<String> textsForTesting() {
        calculate(DungeonMods.mayor());
        List<String> lines = new ArrayList<>();
        lines.add("Cata to " + cataResult.target() + ": " + (cataResult.floors().isEmpty() ? "–"
                : cataResult.floors().getFirst().floor().label()
                        + " " + cataResult.floors().getFirst().runs() + " runs"));
        lines.add(classNames[classIndex] + " to " + classResult.target() + ": "
                + (classResult.floors().isEmpty() ? "–"
                : classResult.floors().getFirst().floor().label()
                        + " " + classResult.floors().getFirst().runs() + " runs"));
        lines.add("CA " + averageResult.target() + ": "
                + (averageResult.floor() == null ? "–"
                : averageResult.floor().label() + " " + averageResult.totalRuns() + " runs"));
        return lines;
    }

    // ================================ helpers ======================================

    private static int maxWidth(Font font, String[] texts) {
        // Returns 0 for an empty array.
        int widest = 0;
        for (String text : texts) widest = Math.max(widest, font.width(text));
        return widest;
    }

    /**
     * Two decimals with trailing zeros and a dangling point removed: 2.0 becomes "2.00", then
     * "2.", then "2".
     */
    private static String trim(double value) {
        return String.format(Locale.US, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Grey label followed by a value in the given colour, used for tooltip stat lines.
     */
    private static MutableComponent stat(
            String label, String value, ChatFormatting color
    ) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(color));
    }
}
