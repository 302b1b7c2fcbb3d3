/*
 * Reads SkyBlock data from item stacks for the inventory features and turns text found on them
 * into numbers. Most accessors forward straight to ItemsItemUtils, and the price lookups go to
 * PriceService keyed by the item's SkyBlock API id. The remaining methods match lore lines or the
 * hover name against fixed regex patterns. They then hand the resulting matcher to the parse
 * helpers, which drop comma grouping and yield OptionalInt or OptionalDouble. The class holds no
 * mutable state: the patterns are compiled once and every method works only on its arguments.
 */
package dev.altevo.skyme.features.inventory;

import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Shared item-reading helpers for the inventory package. */
public final class InvItemUtils {
    private InvItemUtils() {
    }

    public static CompoundTag getCustomData(DataComponentGetter stack) {
        return ItemsItemUtils.getCustomData(stack);
    }

    public static String getItemId(DataComponentGetter stack) {
        return ItemsItemUtils.getItemId(stack);
    }

    public static String getApiId(ItemStack stack) {
        return ItemsItemUtils.getSkyblockApiId(stack);
    }

    public static String getUuid(DataComponentGetter stack) {
        return ItemsItemUtils.getItemUuid(stack);
    }

    public static List<Component> getLore(DataComponentGetter stack) {
        return ItemsItemUtils.getLore(stack);
    }

    public static List<String> getLoreStrings(DataComponentGetter stack) {
        return ItemsItemUtils.getLoreStrings(stack);
    }

    public static @Nullable String getLoreLineIf(ItemStack stack, Predicate<String> predicate) {
        return ItemsItemUtils.getLoreLineIf(stack, predicate);
    }

    /**
     * Wraps the substring as a predicate for getLoreLineIf, so a line containing it anywhere
     * qualifies, not just a line equal to it.
     */
    public static @Nullable String getLoreLineContains(ItemStack stack, String substring) {
        return getLoreLineIf(stack, line -> line.contains(substring));
    }

    /**
     * Uses matches(), so a line is taken only when the pattern covers it entirely; the returned
     * matcher already holds that match, so its groups can be read directly.
     */
    public static @Nullable Matcher getLoreLineIfMatch(ItemStack stack, Pattern pattern) {
        for (String line : getLoreStrings(stack)) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * A matcher for every pattern, each one holding the match of some lore line, or an empty list when any pattern
     * matches no line.
     */
    public static List<Matcher> getLoreLineIfMatch(ItemStack stack, Pattern... patterns) {
        List<String> lore = getLoreStrings(stack);
        if (lore.isEmpty()) {
            // Empty lore can never yield a match; skip allocating matchers for it.
            return List.of();
        }
        // Index i of the returned list always belongs to patterns[i], so callers read groups by
        // the position of the pattern they passed.
        List<Matcher> matchers = new ArrayList<>(patterns.length);
        for (Pattern pattern : patterns) {
            // Placeholder matcher, set below.
            matchers.add(pattern.matcher(""));
        }
        // Different patterns may match different lines, and the list is returned after the first
        // line at which every matcher holds a match. For lines A then B, where p matches only A
        // and q only B, p is fixed on A, q on B, and the list returns after B.
        for (String line : lore) {
            boolean found = true;
            // Matchers that already matched an earlier line keep their match.
            for (Matcher matcher : matchers) {
                // hasMatch() short-circuits, so a matcher that has matched is never reset again;
                // an unmatched one is reset onto this line, which also discards its earlier failed
                // attempt.
                if (!matcher.hasMatch() && !matcher.reset(line).matches()) {
                    found = false;
                }
            }
            // With no patterns at all, the first lore line already counts as found and an empty
            // list comes back.
            if (found) {
                return matchers;
            }
        }
        // Reached when some pattern matched no line, even if others did; the partly matched list
        // is dropped in favour of an empty one.
        return List.of();
    }

    public static @Nullable Matcher getLoreLineIfContainsMatch(ItemStack stack, Pattern pattern) {
        return ItemsItemUtils.getLoreLineIfContainsMatch(stack, pattern);
    }

    public static String getConcatenatedLore(ItemStack stack) {
        return ItemsItemUtils.concatenateLore(getLore(stack));
    }

    public static String concatenateLore(List<Component> components) {
        return ItemsItemUtils.concatenateLore(components);
    }

    /**
     * The price is looked up under the stack's SkyBlock API id, not the id from getItemId.
     */
    public static OptionalDouble getItemPrice(ItemStack stack) {
        return PriceService.getItemPrice(getApiId(stack));
    }

    public static OptionalDouble getItemPrice(@Nullable String itemId) {
        return PriceService.getItemPrice(itemId);
    }

    /**
     * Reads the amount stored in a sack from the given lore lines. Handles both the normal "Stored: X/Y" line and the
     * gemstone sack's "Amount: X" line.
     */
    public static OptionalInt getItemCountInSack(ItemStack stack, List<String> lore) {
        // Needs at least two lines with the first ending in "Sack" or "Gemstones"; anything else
        // is treated as not a sack entry.
        if (lore.size() < 2 || !(lore.getFirst().endsWith("Sack") || lore.getFirst().endsWith("Gemstones"))) {
            return OptionalInt.empty();
        }

        // Only items whose shown name ends in "Gemstone" try the Amount line, and when it is
        // absent they fall through to the Stored line below.
        if (stack.getHoverName().getString().endsWith("Gemstone")) {
            Matcher gemstoneSackAmount = matchInList(lore, GEMSTONES_SACK_AMOUNT_PATTERN);
            if (gemstoneSackAmount != null) {
                return parseOptionalIntFromMatcher(gemstoneSackAmount, 1);
            }
        }

        // Takes the first fully matching Stored line; for "Stored: 1,250/2.5k" group 1 is "1,250",
        // parsed as 1250.
        Matcher sackAmount = matchInList(lore, STORED_PATTERN);
        if (sackAmount != null) {
            return parseOptionalIntFromMatcher(sackAmount, 1);
        }

        return OptionalInt.empty();
    }


    /**
     * Uses find() with an end anchor, so only the tail of the name must match: "Enchanted Coal
     * x1,024" gives 1024, a name without a trailing count gives empty.
     */
    public static OptionalInt getItemCountInStash(ItemStack stack) {
        Matcher stashMatch = STASH_COUNT_PATTERN.matcher(stack.getHoverName().getString());
        if (!stashMatch.find()) {
            return OptionalInt.empty();
        }
        // A count beyond Integer.MAX_VALUE makes parseInt throw NumberFormatException out of this
        // method.
        return OptionalInt.of(Integer.parseInt(stashMatch.group(1).replace(",", "")));
    }

    /** Reads the owned shard count from a Hunting Box item's lore. */
    public static OptionalInt getItemCountInHuntingBox(ItemStack stack) {
        Matcher ownedMatch = getLoreLineIfContainsMatch(stack, HUNTING_BOX_COUNT_PATTERN);
        // Reads the named group, so both "Owned: 12 Shards" and "Owned: 1 Shard" parse, to 12 and
        // 1.
        return ownedMatch != null ? parseOptionalIntFromMatcher(ownedMatch, "shards") : OptionalInt.empty();
    }

    // Patterns

    private static final Pattern STORED_PATTERN = Pattern.compile("Stored: ([\\d,]+)/\\S+");
    /**
     * The leading space belongs to the pattern and matchInList needs the whole line to match, so
     * the line must be exactly " Amount: " followed by the digits.
     */
    private static final Pattern GEMSTONES_SACK_AMOUNT_PATTERN = Pattern.compile(" Amount: ([\\d,]+)");
    private static final Pattern STASH_COUNT_PATTERN = Pattern.compile("x([\\d,]+)$");
    private static final Pattern HUNTING_BOX_COUNT_PATTERN = Pattern.compile("Owned: (?<shards>[\\d,]+) Shards?");

    /** First line in the list fully matching the pattern, or null. */
    public static @Nullable Matcher matchInList(List<String> lore, Pattern pattern) {
        // Same full-line rule as getLoreLineIfMatch, but over a lore list the caller already
        // holds, so the stack's lore is not read again.
        for (String line : lore) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Empty only when the group took no part in the match; "1,250" becomes 1250, and digits past
     * int range make parseInt throw NumberFormatException.
     */
    public static OptionalInt parseOptionalIntFromMatcher(Matcher matcher, int group) {
        String raw = matcher.group(group);
        if (raw == null) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(Integer.parseInt(raw.replace(",", "")));
    }

    /**
     * Same parsing as the numbered-group variant, but looks the group up by name and accepts any
     * MatchResult.
     */
    public static OptionalInt parseOptionalIntFromMatcher(MatchResult result, String group) {
        String raw = result.group(group);
        if (raw == null) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(Integer.parseInt(raw.replace(",", "")));
    }

    /**
     * Repeated calls on one matcher step through successive matches, each parsed from group 1 with
     * commas removed, so "1,250.5" gives 1250.5.
     */
    public static OptionalDouble findDoubleFromMatcher(Matcher matcher) {
        // Continues after the previous match, or searches from the start when there is none.
        if (!matcher.find(matcher.hasMatch() ? matcher.end() : 0)) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(Double.parseDouble(matcher.group(1).replace(",", "")));
    }

    /**
     * Strips commas before parsing, so "1,000" gives 1000 here, and text that is not a number
     * gives empty instead of throwing.
     */
    public static OptionalInt parseInt(String value) {
        try {
            return OptionalInt.of(Integer.parseInt(value.replace(",", "")));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    /**
     * No comma stripping here: "1,000" gives 0. Null and non-numeric text also give 0, so a result
     * of 0 cannot tell a real zero from a failure.
     */
    public static int toInt(@Nullable String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits; null and empty strings give false.
     */
    public static boolean isDigits(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only uppercase numeral letters have a value; 0 marks every other character and is the value
     * both callers test for.
     */
    private static int romanValue(char c) {
        return switch (c) {
            case 'I' -> 1;
            case 'V' -> 5;
            case 'X' -> 10;
            case 'L' -> 50;
            case 'C' -> 100;
            case 'D' -> 500;
            case 'M' -> 1000;
            default -> 0;
        };
    }

    /** Whether every character of the string is an uppercase roman numeral digit. */
    public static boolean isValidRomanNumeral(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Only the letters are checked, not their order, so "IIII" or "VX" pass; lowercase input
        // fails here although romanToDecimal accepts it.
        for (int i = 0; i < value.length(); i++) {
            if (romanValue(value.charAt(i)) == 0) {
                return false;
            }
        }
        return true;
    }

    /** 0 when the string is not a roman numeral. */
    public static int romanToDecimal(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        // Trimmed and upper-cased, so " xiv " reads as XIV; a blank string becomes empty, skips
        // the loop and gives 0.
        String upper = value.trim().toUpperCase(java.util.Locale.ENGLISH);
        int total = 0;
        int prev = 0;
        // Walks from the right, keeping in prev the value of the numeral just processed.
        for (int i = upper.length() - 1; i >= 0; i--) {
            int cur = romanValue(upper.charAt(i));
            if (cur == 0) {
                return 0;
            }
            total = cur >= prev ? total + cur : total - cur;
            prev = cur;
        }
        return total;
    }
}
