/*
 * Keeps a cached area name, taken from the sidebar scoreboard, for other code to read through
 * location(). Every fifth client tick it rebuilds the sidebar as plain lines, title first, and
 * parse picks the area from the first marked line; any failure resets the cache to "Unknown".
 * readSidebar and parse are public and can also be called on their own.
 */
package dev.altevo.skyme.features.misc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Tiny shared scoreboard-location read, refreshed every few ticks from the sidebar.
 */
public final class SbaLocation {
    private static String location = "Unknown";

    private static int ticks = 0;

    private SbaLocation() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Counts every tick, including those with no world loaded; readSidebar then returns an
            // empty list and parse gives "Unknown".
            ticks++;

            // Only re-read the sidebar every fifth tick
            if (ticks % 5 != 0) {
                return;
            }

            try {
                // Exceptions are caught per refresh so the listener keeps running, and the next
                // refresh can restore a real name.
                location = parse(readSidebar(client));
            } catch (Exception exception) {
                location = "Unknown";
            }
        });
    }

    public static String location() {
        return location;
    }

    /** Reads the sidebar scoreboard as plain stripped legacy lines (title first). */
    public static List<String> readSidebar(Minecraft minecraft) {
        List<String> sidebarLines = new ArrayList<>();
        ClientLevel level = minecraft.level;

        if (level == null) {
            return sidebarLines;
        }

        Scoreboard scoreboard = level.getScoreboard();
        Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);

        if (objective == null) {
            return sidebarLines;
        }

        sidebarLines.add(LegacyText.stripColor(objective.getDisplayName().getString()));

        // Sorted by SCORE_DISPLAY_ORDER and capped at 15 entries to match the rows the sidebar
        // shows.
        scoreboard.listPlayerScores(objective).stream()
                .sorted(SCORE_DISPLAY_ORDER)
                .limit(15)
                .forEach(score -> {
                    String showStr = score.owner();
                    // The row text comes from the team prefix and suffix around the owner name;
                    // cutting out the owner string and trimming leaves just that text.
                    sidebarLines.add(LegacyText.stripColor(LegacyText.getFormattedText(
                            PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(showStr), score.ownerName()), true)
                            .replace(showStr, "").trim()));
                });
        return sidebarLines;
    }

    /** Returns the sidebar line after the area glyph, or "Unknown". */
    public static String parse(List<String> lines) {
        // Starts at 1 to skip the title and stops before index 7, so only the first six rows are
        // searched.
        for (int i = 1; i < Math.min(lines.size(), 7); i++) {
            String line = lines.get(i);

            if (line.isEmpty()) {
                continue;
            }

            if (line.contains("\uE067") || line.contains("\uE020") || line.contains("⏣") || line.contains("ф")) {
                String text = line.trim();
                // Returns what follows the first space; with no space, indexOf gives -1 and the
                // whole line is returned. Example: "⏣ Village" becomes "Village".
                return text.substring(text.indexOf(' ') + 1);
            }
        }

        return "Unknown";
    }

    // Highest score first, ties by owner name, as the sidebar shows them
    private static final Comparator<PlayerScoreEntry> SCORE_DISPLAY_ORDER = Comparator.comparing(PlayerScoreEntry::value)
            .reversed()
            .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);
}
