/*
 * Watches incoming chat (not action-bar) lines and turns drop announcements into a Drop with a
 * name, the text as shown, and a count. Prices are looked up for several candidate item ids: names
 * found in the message's hover tooltips first, then the parsed name. When count times the first
 * positive price reaches the configured minimum, the line and its value go to the clipboard.
 */
package dev.altevo.skyme.features.chat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.jspecify.annotations.Nullable;

/**
 * Reads "RARE DROP!" / "PET DROP!" chat lines. A drop worth at least the configured value is
 * copied to the clipboard, and a chat note says so.
 */
public final class CopyBigDrops {

    /** A parsed drop line: the item name, the item text as shown, how many, and whether it is a pet. */
    public record Drop(String name, String text, int count, boolean pet) {
    }

    /**
     * The whole line must be one of the known drop headers followed by the item text.
     */
    private static final Pattern DROP = Pattern.compile(
            "^(?<kind>(?:RARE|VERY RARE|CRAZY RARE|INSANE|RNGESUS INCARNATE|PRAY TO RNGESUS|PRAY RNGESUS) DROP!|PET DROP!)\\s+(?<rest>.+)$");
    /** Trailing "(+123% ✯ Magic Find)" and the like. */
    private static final Pattern BONUS = Pattern.compile("\\s*\\(\\+[^)]*\\)\\s*$");
    /**
     * Counts may be written "3x Name" or "Name x3", with thousands commas allowed in the number.
     */
    private static final Pattern COUNT_PREFIX = Pattern.compile("^(?<count>\\d[\\d,]*)x\\s+(?<name>.+)$");
    private static final Pattern COUNT_SUFFIX = Pattern.compile("^(?<name>.+?)\\s+x(?<count>\\d[\\d,]*)$");

    private CopyBigDrops() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar messages are ignored; only chat lines can be drops.
            if (!overlay) {
                onMessage(message);
            }
        });
    }

    static void onMessage(Component message) {
        SkyMeConfig.Chat config = SkyMeConfigManager.get().chat;
        if (!config.copyBigDrops || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        // Formatting codes are stripped before matching, so colours cannot break the patterns.
        String plain = ChatFormatting.stripFormatting(message.getString()).strip();
        Drop drop = parse(plain);
        if (drop == null) {
            return;
        }
        double each = 0;
        // Tries the ids in order. For each, a missing or non-positive market price falls back to
        // the NPC price, and the first positive price wins. If none is found, each stays 0 and the
        // drop is ignored.
        for (String id : candidateIds(message, drop)) {
            OptionalDouble price = PriceService.getItemPrice(id);
            if (price.isEmpty() || price.getAsDouble() <= 0) {
                price = PriceService.npcPrice(id);
            }
            if (price.isPresent() && price.getAsDouble() > 0) {
                each = price.getAsDouble();
                break;
            }
        }
        // For example, 3 items at 1,200,000 each give 3,600,000.
        double value = each * drop.count();
        // A value of zero is never copied, even when the minimum is set to 0.
        if (value <= 0 || value < config.copyBigDropsMinValue.coins) {
            return;
        }
        // The clipboard gets the plain line plus the value with grouping commas, e.g. "...
        // (3,600,000 coins)".
        String text = plain + " (" + String.format(Locale.ROOT, "%,.0f", value) + " coins)";
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
        SkyMe.message(Component.literal("Copied big drop: " + drop.text()).withStyle(ChatFormatting.GOLD));
    }

    /** The drop a plain (unformatted) chat line announces, or null when it is no drop line. */
    public static @Nullable Drop parse(String plain) {
        Matcher matcher = DROP.matcher(plain.strip());
        if (!matcher.matches()) {
            return null;
        }
        // Only the "PET DROP!" header sets the pet flag.
        boolean pet = matcher.group("kind").startsWith("PET");
        // Removes a trailing magic-find note, e.g. "Enchanted Diamond (+150% ✯ Magic Find)"
        // becomes "Enchanted Diamond". The whole item text is unwrapped if it is in parentheses.
        String rest = BONUS.matcher(matcher.group("rest")).replaceFirst("").strip();
        if (rest.startsWith("(") && rest.endsWith(")")) {
            rest = rest.substring(1, rest.length() - 1).strip();
        }
        // text keeps the count as displayed, e.g. "3x Summoning Eye", while the name below loses
        // it.
        String text = rest;
        int count = 1;
        Matcher counted = COUNT_PREFIX.matcher(rest);
        // The prefix form is tried first; if neither form matches, the count stays 1.
        if (!counted.matches()) {
            counted = COUNT_SUFFIX.matcher(rest);
        }
        if (counted.matches()) {
            count = Integer.parseInt(counted.group("count").replace(",", ""));
            rest = counted.group("name").strip();
        }
        int start = 0;
        // Skips leading symbols but keeps a '[' so a pet's "[Lvl 1] ..." prefix survives here.
        // candidateIds strips it later.
        while (start < rest.length() && !Character.isLetterOrDigit(rest.charAt(start)) && rest.charAt(start) != '[') {
            start++;
        }
        String name = rest.substring(start).strip();
        // A line with nothing but symbols after the header is not a drop.
        if (name.isEmpty()) {
            return null;
        }
        // A written count of 0 is still treated as one item.
        return new Drop(name, text, Math.max(1, count), pet);
    }

    /**
     * Item ids the drop may stand for, best first: the name on the line's hover text, then the
     * drop's name, each resolved through the item index and then derived from the name.
     */
    public static List<String> candidateIds(Component message, Drop drop) {
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        collectHoverNames(message, names);
        // The parsed name goes last, after every hover name.
        names.add(drop.name());
        for (String name : names) {
            String plain = ChatFormatting.stripFormatting(name).strip();
            // Pet names lose their "[Lvl N]" prefix before lookup.
            int bracket = plain.startsWith("[Lvl") ? plain.indexOf(']') : -1;
            if (bracket >= 0) {
                plain = plain.substring(bracket + 1).strip();
            }
            if (plain.isEmpty()) {
                continue;
            }
            String indexed = SkyblockItemIndex.idOf(plain);
            if (indexed != null && !ids.contains(indexed)) {
                ids.add(indexed);
            }
            // The fallback id upper-cases the name, drops apostrophes and turns hyphens and spaces
            // into underscores, e.g. "Griffin Feather" becomes "GRIFFIN_FEATHER". Duplicates are
            // skipped.
            String derived = plain.toUpperCase(Locale.ROOT).replace("'", "").replace("-", "_").replace(' ', '_');
            if (!ids.contains(derived)) {
                ids.add(derived);
            }
        }
        return ids;
    }

    private static void collectHoverNames(Component component, List<String> names) {
        // Only text hovers count, and only the first line of each tooltip, taken to be the item
        // name. Siblings are walked depth-first, so earlier parts of the message come first.
        if (component.getStyle().getHoverEvent() instanceof HoverEvent.ShowText(Component value)) {
            String first = value.getString().split("\n", 2)[0];
            if (!first.isBlank() && !names.contains(first)) {
                names.add(first);
            }
        }
        for (Component sibling : component.getSiblings()) {
            collectHoverNames(sibling, names);
        }
    }
}
