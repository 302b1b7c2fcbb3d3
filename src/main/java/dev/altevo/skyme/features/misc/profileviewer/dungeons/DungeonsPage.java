/*
 * Reads a member's dungeon data into six level bars, one for Catacombs and one per class, plus a
 * two-column table of floor runs drawn below them. The constructor precomputes everything: the bar
 * boxes, a header with the secret count and class average, and a row string and tooltip for each
 * mode and floor. Rows and tooltips are stored in the same order, so the renderer finds a row's
 * tooltip by index. extractExtra only lays out and hit-tests those rows each frame and returns the
 * hovered row's tooltip.
 */
package dev.altevo.skyme.features.misc.profileviewer.dungeons;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.PvStyle;
import dev.altevo.skyme.features.misc.profileviewer.extra.InfoBoxPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The classic Dungeons page: Catacombs and class levels as bars, then a run table per floor
 * (normal and Master Mode) with completions and best times.
 */
public class DungeonsPage extends InfoBoxPage {
    private static final String[] CLASSES = {"healer", "mage", "berserk", "archer", "tank"};
    private static final ItemStack[] CLASS_ICONS = {PvIcons.S_POTION, PvIcons.B_ROD, PvIcons.IRON_SWORD, PvIcons.BOW, PvIcons.CHESTPLATE};
    /**
     * Level cap used both for the class average and for marking a bar maxed.
     */
    private static final int CAP = 50;
    private static final int FLOORS = 8;
    /**
     * Pixel height of one table row.
     */
    private static final int LINE = 9;

    private final @Nullable String missing;
    private final String header;
    /** Per floor (index = floor), normal then Master Mode: the row text and its tooltip. */
    private final String[][] rows = new String[2][FLOORS];
    /**
     * Flat list in mode-then-floor order, so the tooltip for rows[t][floor] sits at t * FLOORS +
     * floor.
     */
    private final List<List<Component>> tooltips = new ArrayList<>();

    public DungeonsPage(JsonObject member) {
        // A missing dungeons object only sets the missing message; the rest of the constructor
        // still runs with it null.
        JsonObject dungeons = member.get("dungeons") instanceof JsonObject d ? d : null;
        this.missing = dungeons == null ? "No dungeon data – the player hasn't entered the Catacombs" : null;

        long cataXp = PvJson.getLong(dungeons, "dungeon_types.catacombs.experience", 0);
        boxes.add(level(new ItemStack(Items.WITHER_SKELETON_SKULL), "Catacombs", cataXp));
        String selected = PvJson.getString(dungeons, "selected_dungeon_class");
        double classSum = 0;
        for (int i = 0; i < CLASSES.length; i++) {
            long xp = PvJson.getLong(dungeons, "player_classes." + CLASSES[i] + ".experience", 0);
            // Class levels use the Catacombs XP table and are capped at 50 before averaging:
            // levels 50, 50, 40, 30 and 20 sum to 190 and give "Class avg 38.0".
            classSum += Math.min(CAP, LevelFinder.getLevelInfo("Catacombs", xp).level);
            // The currently selected class gets a check mark after its name.
            String name = Character.toUpperCase(CLASSES[i].charAt(0)) + CLASSES[i].substring(1)
                    + (CLASSES[i].equals(selected) ? " ✔" : "");
            boxes.add(level(CLASS_ICONS[i].copy(), name, xp));
        }
        // Locale.US keeps the decimal point a dot whatever the user's locale.
        this.header = "Secrets " + ProfileViewerUtils.INTEGER_NUMBERS.format(PvJson.getLong(dungeons, "secrets", 0))
                + " · Class avg " + String.format(Locale.US, "%.1f", classSum / CLASSES.length);

        String[] types = {"catacombs", "master_catacombs"};
        for (int t = 0; t < 2; t++) {
            String base = "dungeon_types." + types[t] + ".";
            for (int floor = 0; floor < FLOORS; floor++) {
                // Normal floor 0 is the Entrance "E" and the others are "F1" to "F7"; Master Mode
                // floors are "M0" to "M7".
                String name = t == 1 ? "M" + floor : floor == 0 ? "E" : "F" + floor;
                long runs = PvJson.getLong(dungeons, base + "tier_completions." + floor, 0);
                long sPlus = PvJson.getLong(dungeons, base + "fastest_time_s_plus." + floor, 0);
                long s = PvJson.getLong(dungeons, base + "fastest_time_s." + floor, 0);
                long score = PvJson.getLong(dungeons, base + "best_score." + floor, 0);
                // Master Mode floor 0 gets an empty row, which the renderer skips, but a tooltip
                // is still added for it so the index alignment with tooltips holds. Other rows
                // show completions and, only when one is recorded, the fastest S+ time.
                rows[t][floor] = t == 1 && floor == 0 ? "" : name + ": " + runs + (sPlus > 0 ? "  S+ " + time(sPlus) : "");
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(title((t == 1 ? "Master Mode " + floor : floor == 0 ? "Entrance" : "Floor " + floor)));
                tooltip.add(line("§7Completions: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(runs)));
                // Zero means no record, so the score and time lines are left out rather than
                // showing 0.
                if (score > 0) tooltip.add(line("§7Best score: §e" + score));
                if (sPlus > 0) tooltip.add(line("§7Fastest S+: §e" + time(sPlus)));
                if (s > 0) tooltip.add(line("§7Fastest S: §e" + time(s)));
                tooltips.add(tooltip);
            }
        }
    }

    private static Box level(ItemStack icon, String name, long xp) {
        LevelFinder.LevelInfo info = LevelFinder.getLevelInfo("Catacombs", xp);
        // At or above the cap the bar is drawn full and the progress line is dropped.
        boolean maxed = info.level >= CAP;
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(title(name));
        tooltip.add(line("§7Level: §e" + info.level + "§7/" + CAP));
        tooltip.add(line("§7XP: §6" + ProfileViewerUtils.INTEGER_NUMBERS.format(xp)));
        if (!maxed) {
            tooltip.add(line("§7Progress: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(info.levelXP)
                    + "§6/§e" + ProfileViewerUtils.INTEGER_NUMBERS.format(info.nextLevelXP)));
        }
        return Box.bar(icon, "§a" + name + " " + info.level, maxed ? 1 : info.fill, maxed, tooltip);
    }

    /** 312450 ms gives "5:12". */
    private static String time(long millis) {
        // Minutes are not wrapped into hours: 3700000 ms gives "61:40".
        return millis / 60000 + ":" + String.format(Locale.US, "%02d", millis / 1000 % 60);
    }

    @Override
    protected int boxRows() {
        return 3;
    }

    /** The run table under the level bars: a header line, then normal floors left and Master Mode right. */
    @Override
    protected @Nullable List<Component> extractExtra(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        PvStyle.textBox(graphics, PvStyle.DUNGEONS_HEADER, x, y, 222, 12);
        // The header is clipped to 214 px so it fits inside the 222 px box.
        graphics.text(FONT, FONT.plainSubstrByWidth(header, 214), x + 4, y + 2, PvStyle.labelColor(), false);
        int bodyTop = y + 13;
        // The body is tall enough for all eight rows: 8 * 9 + 4 = 76 px.
        PvStyle.textBox(graphics, PvStyle.DUNGEONS_BODY, x, bodyTop, 222, FLOORS * LINE + 4);
        List<Component> tooltip = null;
        for (int t = 0; t < 2; t++) {
            for (int floor = 0; floor < FLOORS; floor++) {
                if (rows[t][floor].isEmpty()) continue;
                // The Master Mode column starts 111 px to the right of the normal one.
                int rowX = x + 3 + t * 111;
                int rowY = bodyTop + 2 + floor * LINE;
                PvStyle.textBox(graphics, PvStyle.RUN_ICON, rowX, rowY, 7, 7);
                graphics.text(FONT, FONT.plainSubstrByWidth(rows[t][floor], 98), rowX + 10, rowY, PvStyle.labelColor(), false);
                // The hit box is 108 px wide and one row tall; if no row is hovered, the method
                // returns null.
                if (mouseX >= rowX && mouseX < rowX + 108 && mouseY >= rowY && mouseY < rowY + LINE) {
                    tooltip = tooltips.get(t * FLOORS + floor);
                }
            }
        }
        return tooltip;
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }
}
