package dev.altevo.skyme.features.misc.hudqol;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.misc.hannimisc.PiggyScoreboard;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

import org.jspecify.annotations.Nullable;

/**
 * Replaces vanilla's sidebar while SkyBlock is active. Adds a bank line read from the tab list
 * below the purse line, hides configured lines and inserts the configured custom lines. A preview
 * set is shown when there is no live objective.
 */
@SuppressWarnings("java:S1068")
public final class CustomScoreboard {
    /**
     * The whole trimmed line must match. For "Bank: 1.2B / 50M", amount is "1.2B" and personal is
     * "50M". Without " / ", the whole rest of the line is the amount.
     */
    static final Pattern BANK = Pattern.compile("Bank: (?<amount>[^/]+?)(?: / (?<personal>.+))?");
    /**
     * Highest score first; ties are ordered by owner name, ignoring case.
     */
    private static final Comparator<PlayerScoreEntry> ORDER = Comparator.comparing(PlayerScoreEntry::value)
            .reversed()
            .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);
    /**
     * The cap applies to raw scores before config hiding. Hidden lines therefore reduce the count,
     * while bank and custom lines can push the total past 15.
     */
    private static final int MAX_LINES = 15;
    private static final int LINE = 9;
    /**
     * Height is HEADER + lines * LINE; for example, 11 lines gives 10 + 99 = 109.
     */
    private static final int HEADER = 10;

    static final Element ELEMENT = new Element();

    /**
     * Kept between reads and cleared only on disconnect or by the test hook.
     */
    private static @Nullable String bank = null;
    private static int ticks = 0;

    private CustomScoreboard() {}

    static void init() {
        HudManager.register(ELEMENT);
        ScoreboardVariables.init();
        XpProgress.init();
        PlayerProgress.init();
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Reads once every 20 ticks, and only while the feature is on and the player is on
            // SkyBlock.
            if (++ticks % 20 == 0 && config().enabled && SkyblockState.isOnSkyblock()) {
                readBank();
            }
        });
        // Cleared so a bank from one connection is not shown on the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> bank = null);
    }

    static HudQolConfig.CustomScoreboard config() {
        return SkyMeConfigManager.get().misc.hudQol.customScoreboard;
    }

    static @Nullable String bank() {
        return bank;
    }

    public static boolean hidesVanilla() {
        return config().enabled && SkyblockState.skyblockFeaturesActive();
    }

    private static void readBank() {
        List<String> lines = new ArrayList<>();
        for (PlayerInfo player : DungeonsTabList.getPlayerList()) {
            String line = TabListText.text(player);
            if (line != null) lines.add(line);
        }
        String value = bankFrom(lines);
        // A scan with no match keeps the previous value.
        if (value != null) bank = value;
    }

    /**
     * The bank from one tab-list scan, formatted as "§6" + amount, followed by " §7/ §6" + personal
     * when a personal bank shares the line. Null when no line matches; the last value is kept then.
     */
    static @Nullable String bankFrom(List<String> lines) {
        for (String line : lines) {
            String stripped = ChatFormatting.stripFormatting(line);
            if (stripped == null) continue;
            Matcher match = BANK.matcher(stripped.trim());
            if (!match.matches()) continue;
            String personal = match.group("personal");
            // For the example above this gives "§61.2B §7/ §650M".
            return "§6" + match.group("amount").trim()
                    + (personal != null ? " §7/ §6" + personal.trim() : "");
        }
        return null;
    }

    private static @Nullable Objective objective(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) return null;
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        PlayerTeam team = scoreboard.getPlayersTeam(minecraft.player.getScoreboardName());
        // A team-coloured sidebar slot takes precedence; the plain SIDEBAR slot is the fallback.
        if (team != null) {
            Optional<TeamColor> color = team.getColor();
            if (color.isPresent()) {
                Objective teamSidebar = scoreboard.getDisplayObjective(color.get().displaySlot());
                if (teamSidebar != null) return teamSidebar;
            }
        }
        return scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
    }

    /** Where a line came from. */
    enum Kind {
        HYPIXEL,
        BANK,
        CUSTOM
    }

    /** A sidebar row: name on the left, score right-aligned. */
    record Line(Component name, Component score, Kind kind) {
        Line(Component name, Component score) {
            this(name, score, Kind.HYPIXEL);
        }
    }

    static List<Line> lines(Objective objective) {
        return withCustomLines(hypixelLines(objective, true), false);
    }

    private static List<Line> hypixelLines(Objective objective, boolean applyHiding) {
        Scoreboard scoreboard = objective.getScoreboard();
        NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        List<Line> lines = new ArrayList<>();
        boolean bankPlaced = false;
        for (PlayerScoreEntry entry : scoreboard.listPlayerScores(objective).stream()
                .filter(entry -> !entry.isHidden())
                .sorted(ORDER)
                .limit(MAX_LINES)
                .toList()) {
            var name = PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), entry.ownerName());
            Line line = new Line(PiggyScoreboard.replace(name), entry.formatValue(format));
            // The purse check below uses the name before PiggyScoreboard.replace. The bank still
            // follows a purse line even when that purse line is hidden.
            if (!applyHiding || !isHidden(line.name.getString())) lines.add(line);
            // The bank joins the sidebar right below the purse line.
            if (!bankPlaced && isPurseLine(name.getString())) {
                Line bank = bankLine();
                if (bank != null && (!applyHiding || !isHidden(bank.name.getString()))) lines.add(bank);
                // Set even when no bank line was added, so only the first purse line is ever
                // considered.
                bankPlaced = true;
            }
        }
        return lines;
    }

    /**
     * The sidebar's lines with nothing hidden, styles stripped; the preview set when there is no
     * live objective.
     */
    static List<String> hypixelLines() {
        Objective objective = objective(Minecraft.getInstance());
        // Nothing is hidden here, so every raw line, including hidden ones, is listed.
        List<Line> lines = objective == null ? previewHypixelLines() : hypixelLines(objective, false);
        List<String> out = new ArrayList<>();
        for (Line line : lines) {
            String plain = ChatFormatting.stripFormatting(line.name.getString());
            out.add(plain == null ? "" : plain);
        }
        return out;
    }

    /** The sidebar hide rule: a line is hidden when it contains any hidden entry, case-insensitive. */
    static boolean isHidden(String line) {
        for (String hidden : config().hiddenLines) if (hiddenBy(line, hidden)) return true;
        return false;
    }

    /**
     * Colour- and case-insensitive match: both sides are stripped of formatting, and the line must
     * contain the trimmed entry. A blank entry never matches.
     */
    static boolean hiddenBy(String line, String hidden) {
        String stripped = ChatFormatting.stripFormatting(line);
        String needle = ChatFormatting.stripFormatting(hidden);
        // A blank entry is rejected because contains("") is true for every line and would hide
        // everything.
        if (stripped == null || needle == null || needle.isBlank()) return false;
        return stripped.toLowerCase(Locale.ROOT).contains(needle.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Inserts the enabled custom lines: TOP lines above everything, BOTTOM lines at the end, and
     * BEFORE/AFTER lines around the first non-custom line matching the anchor (at the end when
     * nothing matches). With {@code resolveExamples}, placeholders resolve to example values and
     * every enabled line is shown regardless of mode.
     */
    static List<Line> withCustomLines(List<Line> hypixelLines, boolean resolveExamples) {
        List<ScoreboardLine> enabled = config().customLines;
        // This returns the input list itself, not a copy.
        if (enabled.isEmpty()) return hypixelLines;
        List<Line> lines = new ArrayList<>(hypixelLines);
        List<Line> top = new ArrayList<>();
        List<Line> bottom = new ArrayList<>();
        String mode = SkyblockState.mode();
        for (ScoreboardLine entry : enabled) {
            if (!entry.enabled) continue;
            if (!resolveExamples && !entry.showsOn(mode)) continue;
            var resolved = resolveExamples
                    ? ScoreboardVariables.resolveWithExamples(entry.text)
                    : ScoreboardVariables.resolveCached(entry.text);
            // Hide-when-empty: a placeholder that resolves to nothing drops the line instead of
            // leaving a blank row behind.
            if (resolved.empty() && entry.hideWhenEmpty) continue;
            Line line = new Line(Component.literal(resolved.text()), Component.empty(), Kind.CUSTOM);
            switch (entry.position) {
                case TOP -> top.add(line);
                case BOTTOM -> bottom.add(line);
                case AFTER, BEFORE -> {
                    // The anchor search skips CUSTOM rows, so lines inserted earlier never act as
                    // anchors. TOP and BOTTOM lines are held apart until the end and do not shift
                    // these indices.
                    int anchorIndex = anchorIndex(lines, entry.anchor);
                    if (anchorIndex < 0) {
                        bottom.add(line);
                    } else if (entry.position == ScoreboardLine.Position.BEFORE) {
                        // Later BEFORE lines on the same anchor land between earlier ones and the
                        // anchor, so config order is kept.
                        lines.add(anchorIndex, line);
                    } else {
                        // After the anchor line, still above the next hypixel line.
                        int insertAt = anchorIndex + 1;
                        while (insertAt < lines.size() && lines.get(insertAt).kind != Kind.HYPIXEL) insertAt++;
                        // BANK rows are skipped as well, so an AFTER line anchored on the purse
                        // lands below the bank line. Several AFTER lines on one anchor keep config
                        // order.
                        lines.add(insertAt, line);
                    }
                }
            }
        }
        lines.addAll(0, top);
        lines.addAll(bottom);
        return lines;
    }

    /** Index of the first raw (hypixel or bank) line matching the anchor rule, -1 when none matches. */
    private static int anchorIndex(List<Line> lines, String anchor) {
        if (anchor == null || anchor.isBlank()) return -1;
        for (int i = 0; i < lines.size(); i++) {
            // Anchors match with the same colour- and case-insensitive contains rule as hiding.
            if (lines.get(i).kind != Kind.CUSTOM && hiddenBy(lines.get(i).name.getString(), anchor)) return i;
        }
        return -1;
    }

    /**
     * Purse/Piggy lines only, by their prefix - "Purse: ..." / "Piggy: ...", never an arbitrary
     * line that happens to contain the word.
     */
    static boolean isPurseLine(String line) {
        String stripped = ChatFormatting.stripFormatting(line);
        if (stripped == null) return false;
        String trimmed = stripped.trim();
        // The prefix includes the space after the colon.
        return trimmed.startsWith("Purse: ") || trimmed.startsWith("Piggy: ");
    }

    private static @Nullable Line bankLine() {
        if (!config().bankLine || bank == null) return null;
        return new Line(Component.literal("Bank: " + bank), Component.empty(), Kind.BANK);
    }

    private static List<Line> previewHypixelLines() {
        // Sample sidebar shown when there is no live objective.
        List<Line> lines = new ArrayList<>();
        for (String text : List.of(
                "§710/22/26 §8m12AB",
                "",
                " Late Winter §b5th",
                " §76:40pm §b☽",
                " §7⏣ §bVillage",
                "",
                "Purse: §61,234,567",
                "Bank: §61.2B §7/ §650M",
                "Bits: §b12,345",
                "",
                "§ewww.hypixel.net")) {
            // The preview bank row is marked BANK so AFTER insertion treats it the same as the
            // live one.
            lines.add(new Line(Component.literal(text), Component.empty(),
                    text.startsWith("Bank") ? Kind.BANK : Kind.HYPIXEL));
        }
        return lines;
    }

    private static List<Line> previewLines() {
        List<Line> lines = new ArrayList<>();
        for (Line line : previewHypixelLines()) {
            // Hiding is applied here because the preview set does not go through
            // hypixelLines(objective, true).
            if (!isHidden(line.name.getString())) lines.add(line);
        }
        return withCustomLines(lines, true);
    }

    private static Component previewTitle() {
        return Component.literal("SKYBLOCK").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
    }

    private static int contentWidth(Font font, Component title, List<Line> lines) {
        int gap = font.width(": ");
        int width = font.width(title);
        for (Line line : lines) {
            int score = font.width(line.score);
            // The ": " gap is counted only when the score has width, so custom and bank rows
            // without a score add none.
            width = Math.max(width, font.width(line.name) + (score > 0 ? gap + score : 0));
        }
        return width;
    }

    /** Emitted (stripped) lines for the live scoreboard, for data-flow tests. */
    public static List<String> linesForTesting() {
        Objective objective = objective(Minecraft.getInstance());
        if (objective == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Line line : lines(objective)) out.add(ChatFormatting.stripFormatting(line.name.getString()));
        return out;
    }

    /** Test hook: read the bank now; {@code clear} wipes the last value instead. */
    public static void readBankForTesting(boolean clear) {
        if (clear) bank = null;
        else readBank();
    }

    /** Test hook: the current bank value. */
    public static @Nullable String bankForTesting() {
        return bank;
    }

    /** Test hook: is the sidebar currently being replaced? */
    public static boolean showingForTesting() {
        return ELEMENT.isEnabled() && ELEMENT.shouldRender();
    }

    static final class Element extends HudElement {
        Element() {
            super("misc_custom_scoreboard", Component.translatable("skyme.misc.hudQol.customScoreboard"));
        }

        @Override
        public boolean isEnabled() {
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            return hidesVanilla() && objective(Minecraft.getInstance()) != null;
        }

        private @Nullable Objective current() {
            return objective(Minecraft.getInstance());
        }

        @Override
        public int width(boolean preview) {
            Font font = Minecraft.getInstance().font;
            Objective objective = preview ? null : current();
            // The extra 4 is 2 pixels of padding on each side; text is drawn at x = 2.
            if (objective == null) return contentWidth(font, previewTitle(), previewLines()) + 4;
            return contentWidth(font, objective.getDisplayName(), lines(objective)) + 4;
        }

        @Override
        public int height(boolean preview) {
            Objective objective = preview ? null : current();
            // This builds the line list again. It must stay in step with render, which draws
            // HEADER + lines * LINE.
            int lineCount = objective == null ? previewLines().size() : lines(objective).size();
            return HEADER + lineCount * LINE;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
            Minecraft minecraft = Minecraft.getInstance();
            Font font = minecraft.font;
            Objective objective = preview ? null : current();
            Component title = objective == null ? previewTitle() : objective.getDisplayName();
            List<Line> lines = objective == null ? previewLines() : lines(objective);
            int contentWidth = contentWidth(font, title, lines);
            int width = contentWidth + 4;

            graphics.fill(0, 0, width, LINE, minecraft.options.getBackgroundColor(0.4f));
            graphics.fill(0, LINE, width, HEADER + lines.size() * LINE, minecraft.options.getBackgroundColor(0.3f));
            graphics.text(font, title, 2 + contentWidth / 2 - font.width(title) / 2, 1, -1, false);

            for (int i = 0; i < lines.size(); i++) {
                Line line = lines.get(i);
                int y = HEADER + i * LINE;
                graphics.text(font, line.name, 2, y, -1, false);
                // The score is flush with the right edge of the background, with no right padding.
                graphics.text(font, line.score, width - font.width(line.score), y, -1, false);
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int componentWidth) {
            // One pixel in from the right edge of the screen.
            return screenWidth - componentWidth - 1;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int componentHeight) {
            int extra = Math.max(0, componentHeight - HEADER);
            // For a height of 109 on a 480-high screen, extra is 99, so y = 240 + 33 - 109 = 164.
            // Taller boards move up by two thirds of their added height.
            return screenHeight / 2 + extra / 3 - componentHeight;
        }
    }
}
