package dev.altevo.skyme.features.shinventory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * SkyBlock's time model: months fall into named seasons ("Early Spring", "Spring", "Late Spring" are
 * months 1/2/3, and so on), a month holds 31 days of twenty real minutes each, and a year holds 12 months.
 * <p>
 * Everything is derived from one anchor: epoch milliseconds map to a SkyBlock date by pure
 * modular arithmetic from {@link #SKYBLOCK_EPOCH_START_MILLIS}.
 */
public record ShSkyBlockTime(int year, int month, int day, int hour, int minute, int second) {
    /** Real epoch millis at the start of SkyBlock year 0. */
    public static final long SKYBLOCK_EPOCH_START_MILLIS = 1_559_829_300_000L;
    /**
     * Each unit is the next smaller one times a count: 12 months, 31 days, 24 hours of 50,000 ms.
     */
    public static final long SKYBLOCK_YEAR_MILLIS = 446_400_000L;
    public static final long SKYBLOCK_MONTH_MILLIS = 37_200_000L;
    public static final long SKYBLOCK_DAY_MILLIS = 1_200_000L;
    public static final long SKYBLOCK_HOUR_MILLIS = 50_000L;

    /**
     * Integer division truncates: a minute is 50,000 / 60 = 833 ms and a second is 833 / 60 = 13
     * ms. So the sub-hour fields do not add up to exactly one hour.
     */
    private static final long SKYBLOCK_MINUTE_MILLIS = 1000L * 50L / 60L;
    private static final long SKYBLOCK_SECOND_MILLIS = 1000L * 50L / 60L / 60L;

    private static final Pattern DURATION_PART = Pattern.compile("(?<amount>\\d+)(?<unit>[ydhms])");
    private static final Pattern TWELVE_HOUR = Pattern.compile("\\s*(?<hour>\\d{1,2}):(?<minute>\\d{2})\\s*(?<period>[ap]m)\\s*", Pattern.CASE_INSENSITIVE);

    /** Date scope defaults sub-day fields to zero. */
    public ShSkyBlockTime(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    /** Epoch millis for this moment based on the conversion table. */
    public long toMillis() {
        long millis = 0;
        // The long constant promotes the int field, so the product cannot overflow int.
        millis += year * SKYBLOCK_YEAR_MILLIS;
        millis += (month - 1) * SKYBLOCK_MONTH_MILLIS;
        millis += (day - 1) * SKYBLOCK_DAY_MILLIS;
        millis += hour * SKYBLOCK_HOUR_MILLIS;
        millis += minute * SKYBLOCK_MINUTE_MILLIS;
        millis += second * SKYBLOCK_SECOND_MILLIS;
        return millis + SKYBLOCK_EPOCH_START_MILLIS;
    }

    public static ShSkyBlockTime fromMillis(long realMillis) {
        long virtualMillis = realMillis - SKYBLOCK_EPOCH_START_MILLIS;
        // Java division and remainder truncate toward zero, so a time before the anchor gives
        // negative fields rather than wrapping into the previous year.
        int year = (int) (virtualMillis / SKYBLOCK_YEAR_MILLIS);
        virtualMillis %= SKYBLOCK_YEAR_MILLIS;
        int month = (int) (virtualMillis / SKYBLOCK_MONTH_MILLIS) + 1;
        virtualMillis %= SKYBLOCK_MONTH_MILLIS;
        int day = (int) (virtualMillis / SKYBLOCK_DAY_MILLIS) + 1;
        virtualMillis %= SKYBLOCK_DAY_MILLIS;
        int hour = (int) (virtualMillis / SKYBLOCK_HOUR_MILLIS);
        virtualMillis %= SKYBLOCK_HOUR_MILLIS;
        int minute = (int) Math.min(59L, virtualMillis / SKYBLOCK_MINUTE_MILLIS);
        virtualMillis -= minute * SKYBLOCK_MINUTE_MILLIS;
        int second = (int) Math.min(59L, virtualMillis / SKYBLOCK_SECOND_MILLIS);
        return new ShSkyBlockTime(year, month, day, hour, minute, second);
    }

    public static ShSkyBlockTime now() {
        return fromMillis(System.currentTimeMillis());
    }

    /** "Early Spring" for month 1, "Spring" month 2, "Late Spring" month 3, and so on through Autumn/Winter. */
    public static String monthName(int month) {
        // Any month outside 1..12 yields a name containing "Undefined!", e.g. 13 gives "Early
        // Undefined!".
        String season = switch (((month - 1) / 3)) {
            case 0 -> "Spring";
            case 1 -> "Summer";
            case 2 -> "Autumn";
            case 3 -> "Winter";
            default -> "Undefined!";
        };
        String prefix = switch ((month - 1) % 3) {
            case 0 -> "Early ";
            case 1 -> "";
            case 2 -> "Late ";
            default -> "Undefined!";
        };
        return prefix + season;
    }

    /** Inverse of {@link #monthName}; yields 0 when no month has the name. */
    public static int monthByName(String name) {
        int result = 0;
        // The names are distinct, so at most one month matches. Because 0 is not a valid month, it
        // marks "not found".
        for (int month = 1; month <= 12; month++) {
            if (name.equals(monthName(month))) {
                result = month;
            }
        }

        return result;
    }

    /** 0 = Spring, 1 = Summer, 2 = Autumn, 3 = Winter - the three months sharing a name share the season. */
    public static int seasonOfMonth(int month) {
        return (month - 1) / 3;
    }

    /**
     * Parses an interval like {@code 5m}, {@code 2h}, {@code 1d5h} (or any mix of
     * {@code y/d/h/m/s} parts) into milliseconds, or {@code null} if no part is found.
     */
    public static @Nullable Long durationMillis(String text) {
        Matcher matcher = DURATION_PART.matcher(text);
        long millis = 0;
        boolean found = false;
        // find() scans, so text between parts is skipped. For example, "1d5h" = 86,400,000 +
        // 18,000,000 = 104,400,000 ms.
        while (matcher.find()) {
            found = true;
            // A digit run too long for a long makes parseLong throw NumberFormatException.
            long amount = Long.parseLong(matcher.group("amount"));
            millis += switch (matcher.group("unit")) {
                // These are real-time units, not SkyBlock ones; a year counts as 365 days.
                case "y" -> amount * 365 * 24 * 60 * 60 * 1000;
                case "d" -> amount * 24 * 60 * 60 * 1000;
                case "h" -> amount * 60 * 60 * 1000;
                case "m" -> amount * 60 * 1000;
                default -> amount * 1000;
            };
        }

        return found ? millis : null;
    }

    /**
     * Parses a 12-hour clock time like {@code 11:35 PM} into a two element {@code {hour, minute}}
     * array, or {@code null} if the text has no such time.
     */
    public static int @Nullable [] parse12HourTime(String text) {
        Matcher matcher = TWELVE_HOUR.matcher(text);
        if (!matcher.matches()) {
            return null;
        }

        // 12 wraps to 0, so "12:05 AM" gives {0, 5} and "11:35 PM" gives {23, 35}. Hours are not
        // range-checked, so "13:00 am" gives 1.
        int hour = Integer.parseInt(matcher.group("hour")) % 12;
        if (matcher.group("period").equalsIgnoreCase("pm")) {
            hour += 12;
        }
        return new int[] {hour, Integer.parseInt(matcher.group("minute"))};
    }
}
