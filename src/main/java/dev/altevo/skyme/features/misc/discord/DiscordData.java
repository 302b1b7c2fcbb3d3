/*
 * Collects the values shown in the Rich Presence into the shared INSTANCE. tick() is polled with
 * the current island mode; it refreshes mode, guest status, profile and held item, then parses the
 * sidebar. The action bar and chat are fed in separately through parseActionBar and onChat.
 * Sidebar and action bar values keep their last reading when their line is missing. The slayer
 * fields are reset on every sidebar pass, and onSkyblockLeft clears everything.
 */
package dev.altevo.skyme.features.misc.discord;

import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.features.misc.SbaLocation;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.warnings.MinionWarnings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * What the Rich Presence shows, read from the game: location, purse, bits and motes, date and
 * slayer quest from the sidebar; health, defence and mana from the action bar; the held item and
 * the profile.
 */
public final class DiscordData {
    public static final DiscordData INSTANCE = new DiscordData();

    /**
     * A location line starts with either of two marker symbols followed by a space.
     */
    private static final Pattern LOCATION = Pattern.compile("^[⏣ф] (?<location>.+)$");
    private static final Pattern PURSE = Pattern.compile("^(?:Purse|Piggy): (?<amount>[\\d,.]+).*$");
    private static final Pattern BITS = Pattern.compile("^Bits: (?<amount>[\\d,.]+).*$");
    private static final Pattern MOTES = Pattern.compile("^Motes: (?<amount>[\\d,.]+).*$");
    private static final Pattern DATE = Pattern.compile("^(?<season>(?:Early |Late )?(?:Spring|Summer|Autumn|Winter)) (?<day>\\d+)(?:st|nd|rd|th)$");
    private static final Pattern HEALTH = Pattern.compile("(?<health>[\\d,]+)/[\\d,]+❤");
    private static final Pattern DEFENCE = Pattern.compile("(?<defence>[\\d,]+)❈ Defense");
    private static final Pattern MANA = Pattern.compile("(?<mana>[\\d,]+)/[\\d,]+✎");
    /**
     * The lazy boss group splits at the last space before the roman numeral: "Revenant Horror IV"
     * gives boss "Revenant Horror" and level "IV".
     */
    private static final Pattern SLAYER_BOSS = Pattern.compile("^(?<boss>.+?) (?<level>[IVX]+)$");
    private static final Pattern PLOT = Pattern.compile("Plot - (?<plot>.+)");

    /** A SkyBlock calendar date as the sidebar shows it. */
    public record SkyblockDate(String season, int day) {
        @Override
        public String toString() {
            return season + " " + day + suffix(day);
        }

        /**
         * Ordinal suffix of a day number: 1 gives "st", 22 gives "nd", 11 to 13 give "th", and 112
         * also gives "th" because of the % 100 check.
         */
        private static String suffix(int day) {
            if (day % 100 >= 11 && day % 100 <= 13) return "th";
            return switch (day % 10) {
                case 1 -> "st";
                case 2 -> "nd";
                case 3 -> "rd";
                default -> "th";
            };
        }
    }

    /** The slayer bosses, with their sidebar name and the island modes they are fought on. */
    public enum SlayerQuest {
        /**
         * The strings in each set are compared with the mode passed to tick(); Sven counts on both
         * "hub" and "foraging_1".
         */
        REVENANT("Revenant Horror", Set.of("hub")),
        TARANTULA("Tarantula Broodfather", Set.of("combat_1")),
        SVEN("Sven Packmaster", Set.of("hub", "foraging_1")),
        VOIDGLOOM("Voidgloom Seraph", Set.of("combat_3")),
        INFERNO("Inferno Demonlord", Set.of("crimson_isle")),
        RIFTSTALKER("Riftstalker Bloodfiend", Set.of("rift"));

        public final String scoreboardName;
        final Set<String> modes;

        SlayerQuest(String scoreboardName, Set<String> modes) {
            this.scoreboardName = scoreboardName;
            this.modes = modes;
        }

        /**
         * Exact, case-sensitive name match; an unknown boss name gives null.
         */
        static @Nullable SlayerQuest byName(String name) {
            for (SlayerQuest quest : values()) {
                if (quest.scoreboardName.equals(name)) return quest;
            }
            return null;
        }
    }

    public String location = "";
    public String mode = "";
    public boolean onRift = false;
    public boolean guest = false;
    public String plotName = "";
    public double purse = 0;
    public double bits = 0;
    public double motes = 0;
    public double health = 0;
    public double defence = 0;
    public double mana = 0;
    public @Nullable String heldItemName = null;
    public @Nullable SkyblockDate currentDate = null;
    public @Nullable String profileName = null;
    public @Nullable SlayerQuest slayerQuest = null;
    public String slayerQuestLevel = "";
    public boolean slayerBossAlive = false;

    private DiscordData() {}

    /** Polled from the client tick. */
    public void tick(Minecraft client, String mode) {
        this.mode = mode;
        this.onRift = mode.equals("rift");
        this.guest = MinionWarnings.isGuest();
        String profile = MiscProfileStorage.profileName();
        // An empty profile name is stored as null.
        this.profileName = profile.isEmpty() ? null : profile;
        this.heldItemName = client.player == null || client.player.getMainHandItem().isEmpty() ? null
                : LegacyText.stripColor(client.player.getMainHandItem().getHoverName().getString());
        readSidebar(SbaLocation.readSidebar(client));
    }

    void readSidebar(List<String> lines) {
        // Reset on every pass so that a quest gone from the sidebar is no longer shown; the other
        // fields keep their last value when their line is absent.
        slayerQuest = null;
        slayerBossAlive = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            Matcher matcher;
            if ((matcher = LOCATION.matcher(line)).matches()) {
                location = matcher.group("location").trim();
                Matcher plot = PLOT.matcher(location);
                // A location such as "Plot - Barn" sets plotName to "Barn"; any other location
                // clears it.
                plotName = plot.matches() ? plot.group("plot") : "";
            } else if ((matcher = PURSE.matcher(line)).matches()) {
                purse = number(matcher.group("amount"));
            } else if ((matcher = BITS.matcher(line)).matches()) {
                bits = number(matcher.group("amount"));
            } else if ((matcher = MOTES.matcher(line)).matches()) {
                motes = number(matcher.group("amount"));
            } else if ((matcher = DATE.matcher(line)).matches()) {
                currentDate = new SkyblockDate(matcher.group("season"), Integer.parseInt(matcher.group("day")));
            } else if (line.equals("Slayer Quest") && i + 1 < lines.size()) {
                Matcher boss = SLAYER_BOSS.matcher(lines.get(i + 1).trim());
                if (boss.matches()) {
                    slayerQuest = SlayerQuest.byName(boss.group("boss"));
                    slayerQuestLevel = boss.group("level");
                }
                slayerBossAlive = i + 2 < lines.size() && lines.get(i + 2).trim().equals("Slay the boss!");
            }
        }
    }

    /** Reads health, defence and mana from the action bar. */
    public void parseActionBar(String raw) {
        String plain = stripColor(raw);
        Matcher matcher;
        // find() searches anywhere in the text, so "1,234/2,000❤ 500❈ Defense 300/600✎" gives
        // health 1234, defence 500 and mana 300. Only the current value before the slash is kept.
        if ((matcher = HEALTH.matcher(plain)).find()) health = number(matcher.group("health"));
        if ((matcher = DEFENCE.matcher(plain)).find()) defence = number(matcher.group("defence"));
        if ((matcher = MANA.matcher(plain)).find()) mana = number(matcher.group("mana"));
    }

    public void onChat(String message) {
        // A finished or failed quest ends the boss fight shown until the sidebar updates.
        if (message.trim().startsWith("SLAYER QUEST COMPLETE!") || message.trim().startsWith("SLAYER QUEST FAILED!")) {
            // Only the alive flag is cleared; the quest itself stays until the next sidebar pass.
            slayerBossAlive = false;
        }
    }

    public boolean isOnSlayerLocation(@Nullable SlayerQuest quest) {
        // False for a null quest, and when the current mode is not among that quest's modes.
        return quest != null && quest.modes.contains(mode);
    }

    /** Clears the session values when SkyBlock is left. */
    public void onSkyblockLeft() {
        location = "";
        mode = "";
        onRift = false;
        guest = false;
        plotName = "";
        // Chained assignment sets all six numbers to 0.
        purse = bits = motes = health = defence = mana = 0;
        heldItemName = null;
        currentDate = null;
        slayerQuest = null;
        slayerQuestLevel = "";
        slayerBossAlive = false;
    }

    public static String stripColor(String text) {
        return LegacyText.stripColor(text);
    }

    /** 1234.5 → "1,234.5"; whole numbers without decimals. */
    public static String formatNumber(double number) {
        // Locale.ENGLISH fixes the comma and dot separators whatever the system locale. The
        // pattern keeps at most one decimal, so 1234.56 becomes "1,234.6".
        return new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(number);
    }

    private static double number(String text) {
        try {
            // Grouping commas are removed before parsing, so "12,345.6" reads as 12345.6. Text
            // that still fails to parse, such as "1.2.3", gives 0.
            return Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }
}
