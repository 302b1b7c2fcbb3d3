package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.features.auction.BazaarOrderTotals;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Formatting for the money/duration numbers across the flip UI. */
public final class Fmt {
    private Fmt() {}

    /** Compact coins: whole or one-decimal under 1k, then {@link BazaarOrderTotals#compactCoins}. */
    public static String coins(double amount) {
        // NaN and infinity print as "?" so a missing price never shows as "NaN" or "Infinity".
        if (Double.isNaN(amount) || Double.isInfinite(amount)) return "?";
        double abs = Math.abs(amount);
        String body;
        // Whole amounts under 1k drop the decimal: 12 gives "12", 12.34 gives "12.3".
        if (abs < 1_000) body = abs == Math.rint(abs) ? String.format(Locale.ENGLISH, "%.0f", abs) : String.format(Locale.ENGLISH, "%.1f", abs);
        else body = BazaarOrderTotals.compactCoins(abs);
        // The minus sign appears only when the amount rounds to a nonzero tenth, so -0.04 prints
        // "0" rather than "-0".
        return (amount < 0 && Math.round(abs * 10) != 0 ? "-" : "") + body;
    }

    /**
     * More precise coins: thousands separators under 100k ({@code "12,500.5"}), then one decimal
     * under 1M ({@code "125.4k"}), compact two-decimal M/B above. Trailing zeros are trimmed so
     * {@code 38.7M} is not padded.
     */
    public static String precise(double amount) {
        if (Double.isNaN(amount)) return "?";
        double abs = Math.abs(amount);
        String body;
        if (abs < 100_000) body = String.format(Locale.ENGLISH, "%,.1f", abs);
        else if (abs < 1_000_000) body = trim(String.format(Locale.ENGLISH, "%.1f", abs / 1_000)) + "k";
        else if (abs < 1_000_000_000) body = trim(String.format(Locale.ENGLISH, "%.2f", abs / 1_000_000)) + "M";
        else body = trim(String.format(Locale.ENGLISH, "%.2f", abs / 1_000_000_000)) + "B";
        return (amount < 0 ? "-" : "") + body;
    }

    private static String trim(String text) {
        if (!text.contains(".")) return text;
        // Only runs on decimal text, so "100" keeps its zeros: "38.70" becomes "38.7" and "125.0"
        // becomes "125".
        String trimmed = text.replaceAll("0+$", "");
        return trimmed.endsWith(".") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /** Coins with an explicit sign: {@code "+1.25M"} when profitable, {@code "-3.4k"} when not. */
    public static String signed(double amount) {
        if (Double.isNaN(amount)) return "?";
        // Only gains get a "+". Losses already carry "-" from coins, and near-zero amounts get no
        // sign, matching coins.
        return (amount > 0 && Math.round(amount * 10) != 0 ? "+" : "") + coins(amount);
    }

    /** A profit figure coloured by sign (loss = red, gain = green). */
    public static MutableComponent profit(double amount) {
        // Zero counts as a gain (green). NaN is grey because signed prints "?".
        ChatFormatting colour = Double.isNaN(amount) ? ChatFormatting.GRAY : amount >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED;
        return net.minecraft.network.chat.Component.literal(signed(amount)).withStyle(colour);
    }

    /** Full precision with thousands separators ({@code "1,250,000"}). */
    public static String exact(double amount) {
        if (Double.isNaN(amount)) return "?";
        // Only fractional amounts under 1k keep a decimal: 12.5 gives "12.5", while 1250000.4
        // gives "1,250,000".
        return Math.abs(amount) < 1_000 && amount != Math.rint(amount)
                ? String.format(Locale.ENGLISH, "%,.1f", amount)
                : String.format(Locale.ENGLISH, "%,.0f", amount);
    }

    /** Whole-unit duration ({@code "5s"}, {@code "12m"}, {@code "3h 4m"}, {@code "2d 5h"}). */
    public static String duration(long millis) {
        // Negative spans, such as a timestamp after now, clamp to "0s". Division truncates, so
        // 59999 ms is "59s".
        long seconds = Math.max(0, millis / 1_000);
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        // Hours are shown up to 47. At 48h the format switches to days: 47h gives "47h 0m", 48h
        // gives "2d 0h".
        if (hours < 48) return hours + "h " + (minutes % 60) + "m";
        long days = hours / 24;
        return days + "d " + (hours % 24) + "h";
    }

    /** Relative "time ago" for a timestamp ({@code "12m ago"}). */
    public static String ago(long at, long now) {
        return duration(now - at) + " ago";
    }

    /** A fraction as a percent with an explicit sign ({@code "+4.2%"}). */
    public static String pct(double fraction) {
        if (Double.isNaN(fraction) || Double.isInfinite(fraction)) return "?";
        // %+ forces the sign, so 0.042 gives "+4.2%" and 0 gives "+0.0%".
        return String.format(Locale.ENGLISH, "%+.1f%%", fraction * 100);
    }
}
