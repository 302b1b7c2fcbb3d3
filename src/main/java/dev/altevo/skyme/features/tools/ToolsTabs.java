/*
 * Collects every tab from the three tab lists into TABS and looks tabs up by id or by group. The
 * tab parsers use the readers here to pull values from loose JSON without throwing, and use the
 * formatters to turn those values into cells. For missing or mistyped keys the readers return an
 * empty string, an empty list, false or NaN, and each number formatter turns NaN into "?", so a
 * parser can pass values straight through.
 */
package dev.altevo.skyme.features.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The tab list of the tools screen and the JSON readers and cell formats the tab parsers share.
 * A missing number reads as NaN, which every format shows as "?".
 */
public final class ToolsTabs {
    private ToolsTabs() {
    }

    /** The group row of the tools screen, in button order. */
    public enum Group {
        FLIPS, AUCTIONS, PLANNERS;

        public Component title() {
            // PLANNERS gives the key "skyme.tools.group.planners".
            return Component.translatable("skyme.tools.group." + name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * One table: its id, group, title key, column header keys ("skyme.tools.col." + key), server
     * path, query parameters, cache time and the parser that turns the reply into rows.
     */
    public record Tab(String id, Group group, String titleKey, List<String> columnKeys, String path,
                      Supplier<Map<String, String>> params, int cacheSeconds,
                      Function<JsonElement, List<ToolsRow>> parse) {
        public Component title() {
            return Component.translatable(titleKey);
        }
    }

    /** Every tab, groups in enum order as the halves list them. */
    public static final List<Tab> TABS = Stream.of(ToolsTabsBazaarFlips.TABS, ToolsTabsItemFlips.TABS, ToolsTabsPlanners.TABS)
            .flatMap(List::stream).toList();

    public static @Nullable Tab byId(String id) {
        // A linear scan in which the first tab with the id wins; null when none matches.
        for (Tab tab : TABS) {
            if (tab.id().equals(id)) return tab;
        }
        return null;
    }

    public static List<Tab> of(Group group) {
        // Keeps the order of TABS.
        return TABS.stream().filter(tab -> tab.group() == group).toList();
    }

    // --- JSON readers ---------------------------------------------------------------------------

    /** The objects of a JSON array; anything else gives an empty list. */
    public static List<JsonObject> objects(@Nullable JsonElement element) {
        List<JsonObject> out = new ArrayList<>();
        if (element instanceof JsonArray array) {
            for (JsonElement item : array) {
                // Elements that are not objects are skipped.
                if (item instanceof JsonObject object) out.add(object);
            }
        }
        return out;
    }

    public static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A primitive of any kind reads as text, so the number 5 gives "5"; JSON null, objects and
        // arrays give "".
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    public static double num(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only numeric primitives count: the string "12" gives NaN.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return Double.NaN;
        return value.getAsDouble();
    }

    public static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Gson reads a string "true" on a primitive as true and any number as false.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    public static List<String> strings(JsonObject object, String key) {
        List<String> out = new ArrayList<>();
        if (object.get(key) instanceof JsonArray array) {
            for (JsonElement item : array) {
                // JSON null, nested arrays and objects in the list are skipped.
                if (item.isJsonPrimitive()) out.add(item.getAsString());
            }
        }
        return out;
    }

    // --- cell formats ---------------------------------------------------------------------------

    /** Compact coins: 950 gives "950", 12,500 gives "12.5k", 3,400,000 gives "3.4M". */
    public static String coins(double value) {
        if (Double.isNaN(value)) return "?";
        double abs = Math.abs(value);
        // The sign is kept: -12,500 gives "-12.5k".
        if (abs < 1_000) return String.format(Locale.ENGLISH, "%.0f", value);
        // The 999,950 cut-off stops rounding from showing "1000.0k": 999,949 gives "999.9k", while
        // 999,950 goes on to "1.0M". The next cut-off does the same for millions.
        if (abs < 999_950) return String.format(Locale.ENGLISH, "%.1fk", value / 1_000);
        if (abs < 999_950_000) return String.format(Locale.ENGLISH, "%.1fM", value / 1_000_000);
        return String.format(Locale.ENGLISH, "%.2fB", value / 1_000_000_000);
    }

    /** Coins as a gold cell. */
    public static Component coinsC(double value) {
        return Component.literal(coins(value)).withStyle(ChatFormatting.GOLD);
    }

    /** Signed coins, green for a gain and red for a loss. */
    public static Component profit(double value) {
        if (Double.isNaN(value)) return Component.literal("?").withStyle(ChatFormatting.GRAY);
        // The plus sign appears only above zero; zero shows as a green "0".
        return Component.literal((value > 0 ? "+" : "") + coins(value))
                .withStyle(value >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /** A fraction as a percentage: 0.125 gives "12.5%". */
    public static String pct(double fraction) {
        if (Double.isNaN(fraction)) return "?";
        return String.format(Locale.ENGLISH, "%.1f%%", fraction * 100);
    }

    /** A count with thousands separators: 71680 gives "71,680"; fractions keep one decimal. */
    public static String plain(double value) {
        if (Double.isNaN(value)) return "?";
        // Whole values get no decimals: 71680 gives "71,680", while 1.5 gives "1.5".
        return value == Math.rint(value) ? String.format(Locale.ENGLISH, "%,.0f", value)
                : String.format(Locale.ENGLISH, "%,.1f", value);
    }

    /** Hours as a short duration: 0.5 gives "30m", 5.25 gives "5h 15m", 50 gives "2d 2h". */
    public static String duration(double hours) {
        if (Double.isNaN(hours)) return "?";
        // Rounded to whole minutes, and negative hours show "0m". 5.25 hours is 315 minutes, which
        // gives "5h 15m"; 50 hours is 3000 minutes, which gives 2 days and 50 % 24 = 2 hours, with
        // minutes dropped at the day scale.
        long minutes = Math.max(0, Math.round(hours * 60));
        if (minutes < 60) return minutes + "m";
        if (minutes < 24 * 60) return minutes / 60 + "h " + minutes % 60 + "m";
        return minutes / (24 * 60) + "d " + minutes / 60 % 24 + "h";
    }

    /** An item name coloured by its rarity tier; an unknown tier leaves it white. */
    public static MutableComponent named(String name, String tier) {
        SkyblockItemRarity rarity;
        try {
            // "very special" becomes VERY_SPECIAL; an empty or unknown tier throws, and the name
            // stays white.
            rarity = SkyblockItemRarity.valueOf(tier.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return Component.literal(name).withStyle(ChatFormatting.WHITE);
        }
        int color = rarity.color;
        return Component.literal(name).withStyle(style -> style.withColor(color));
    }

    /** An alert's price field as its key segment, or null for a field this client does not know. */
    public static @Nullable String alertField(String field) {
        return switch (field) {
            // Known fields pass through unchanged as their own segment.
            case "buy", "sell", "lbin" -> field;
            default -> null;
        };
    }

    /** An alert's comparison as its key segment, or null for an unknown one. */
    public static @Nullable String alertOp(String op) {
        return switch (op) {
            // The symbol, short and word forms all map to one segment.
            case "<", "lt", "below" -> "below";
            case ">", "gt", "above" -> "above";
            default -> null;
        };
    }
}
