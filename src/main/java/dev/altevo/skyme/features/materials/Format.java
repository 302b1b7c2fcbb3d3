/*
 * Formats numbers with English digit grouping: counts in full, and coin values either in full or
 * compact with a k, M or B suffix.
 */
package dev.altevo.skyme.features.materials;

import java.util.Locale;

/** Shared number formatting. */
final class Format
{
    private Format()
    {
    }

    static String amount(long value)
    {
        // For example, 71680 becomes "71,680".
        return String.format(Locale.ENGLISH, "%,d", value);
    }

    static String coins(double value)
    {
        double absolute = Math.abs(value);
        if (absolute < 1000)
        {
            // Below 1000, whole values print with no decimals and others with one; for example,
            // 999 gives "999" and 12.5 gives "12.5".
            return absolute == Math.rint(absolute)
                    ? String.format(Locale.ENGLISH, "%,.0f", value)
                    : String.format(Locale.ENGLISH, "%,.1f", value);
        }
        // Switch units just below the rounding boundary, so e.g. 999,999 shows as 1M rather than 1000k.
        double scaled;
        String term;
        if (absolute < 999_500)
        {
            scaled = value / 1_000;
            term = "k";
        }
        else if (absolute < 999_500_000)
        {
            scaled = value / 1_000_000;
            term = "M";
        }
        else
        {
            scaled = value / 1_000_000_000;
            term = "B";
        }
        // Scaled values under 100 get two decimals and larger ones one, with trailing zeros and
        // the dot removed: 1,500,000 gives "1.5M" and 250,000 gives "250k".
        String number = String.format(Locale.ENGLISH, Math.abs(scaled) >= 100 ? "%.1f" : "%.2f", scaled);
        if (number.contains("."))
        {
            number = number.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return number + term;
    }

    /** The same figures in full ("2,000,000"). */
    static String fullCoins(double value)
    {
        // Rounds to whole coins with grouping, with no unit suffix.
        return String.format(Locale.ENGLISH, "%,.0f", value);
    }
}
