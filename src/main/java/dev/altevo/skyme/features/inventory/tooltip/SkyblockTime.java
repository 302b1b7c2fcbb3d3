/*
 * Skyblock calendar arithmetic: real milliseconds elapsed since a fixed epoch, the length of each
 * calendar unit in milliseconds, and the twelve month names.
 */
package dev.altevo.skyme.features.inventory.tooltip;

import java.time.Instant;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

public final class SkyblockTime {
    private SkyblockTime() {

    }

    public static final Instant SKYBLOCK_EPOCH = Instant.ofEpochMilli(1_560_275_700_000L);
    /**
     * Worked lengths: a day is 1,200,000 ms (20 minutes), a month 37,200,000 ms, a season
     * 111,600,000 ms, and a year 446,400,000 ms (124 hours).
     */
    public static final double HOUR_LENGTH = 50_000;
    public static final double DAY_LENGTH = 24 * HOUR_LENGTH;
    public static final double MONTH_LENGTH = 31 * DAY_LENGTH;
    public static final double SEASON_LENGTH = 3 * MONTH_LENGTH;
    public static final double YEAR_LENGTH = 4 * SEASON_LENGTH;

    public static long getSkyblockMillis() {
        // Negative if the system clock is set before the epoch.
        return System.currentTimeMillis() - SKYBLOCK_EPOCH.toEpochMilli();
    }

    public static enum Month {
        EARLY_SPRING,
        SPRING,
        LATE_SPRING,
        EARLY_SUMMER,
        SUMMER,
        LATE_SUMMER,
        EARLY_AUTUMN,
        AUTUMN,
        LATE_AUTUMN,
        EARLY_WINTER,
        WINTER,
        LATE_WINTER;

        private final String name;

        /**
         * Builds the display name from the constant, for example LATE_SPRING becomes "Late
         * Spring".
         */
        Month() {
            StringBuilder sb = new StringBuilder();
            for (String part : this.name().split("_")) {
                if (!sb.isEmpty()) {
                    sb.append(' ');
                }
                sb.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ENGLISH));
            }
            this.name = sb.toString();
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Matches the display name ignoring case, so "late spring" finds LATE_SPRING but
         * "LATE_SPRING" itself does not; it returns null when nothing matches.
         */
        public static @Nullable Month of(String name) {
            for (Month m : Month.values()) {
                if (m.name.equalsIgnoreCase(name)) {
                    return m;
                }
            }
            return null;
        }
    }
}
