/*
 * Changes incoming chat lines in place. A sack summary's hover tooltips are read line by line, and
 * each "+N name" or "-N name" entry is priced. The signed sum is then appended to the message.
 * Messages with no priced item are returned unchanged.
 */
package dev.altevo.skyme.features.chat;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.Locale;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.jspecify.annotations.Nullable;

/**
 * Adds the coin value of the items a "[Sacks] +N items." message reports (read from its hover
 * list, "+64 Enchanted Coal (Mining Sack)") to the end of the message.
 */
public final class SackWorth {
    /**
     * Example: "+64 Enchanted Coal (Mining Sack)" gives sign "+", count "64" and name "Enchanted
     * Coal". The lazy name leaves the trailing parenthesised part out.
     */
    private static final Pattern ITEM = Pattern.compile("^\\s*(?<sign>[+-])(?<count>[\\d,]+) (?<name>.+?)(?: \\([^)]*\\))?$");

    private SackWorth() {
    }

    public static void init() {
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> {
            // Action-bar messages, or the feature or SkyBlock being off, return the original
            // message untouched.
            if (overlay || !SkyMeConfigManager.get().chat.sackWorth || !SkyblockState.skyblockFeaturesActive()) {
                return message;
            }
            return withWorth(message);
        });
    }

    /** The message with " (≈ N coins)" appended, or the message itself when it is no sack message or nothing is priced. */
    static Component withWorth(Component message) {
        String plain = ChatFormatting.stripFormatting(message.getString());
        if (!plain.startsWith("[Sacks] ")) {
            return message;
        }
        double total = 0;
        boolean priced = false;
        // Collects every text hover in the message tree, depth-first.
        for (String hover : hoverTexts(message, new java.util.ArrayList<>())) {
            for (String line : ChatFormatting.stripFormatting(hover).split("\n")) {
                Matcher matcher = ITEM.matcher(line);
                if (!matcher.matches()) {
                    continue;
                }
                double each = price(matcher.group("name").strip());
                // Items with no positive price are left out of the total instead of counting as
                // zero.
                if (each <= 0) {
                    continue;
                }
                priced = true;
                long count = Long.parseLong(matcher.group("count").replace(",", ""));
                // Removed items count against the total. For example, +64 at 160 and -10 at 5 give
                // 10,240 - 50 = 10,190.
                total += (matcher.group("sign").equals("-") ? -count : count) * each;
            }
        }
        // Nothing priced means no suffix at all, rather than "≈ 0 coins".
        if (!priced) {
            return message;
        }
        // The original is copied, so it is not changed. A negative total is shown in red, anything
        // else in gold.
        return message.copy().append(Component.literal(String.format(Locale.ROOT, " (≈ %,.0f coins)", total))
                .withStyle(total < 0 ? ChatFormatting.RED : ChatFormatting.GOLD));
    }

    private static java.util.List<String> hoverTexts(Component component, java.util.List<String> out) {
        if (component.getStyle().getHoverEvent() instanceof HoverEvent.ShowText(Component value)) {
            out.add(value.getString());
        }
        for (Component sibling : component.getSiblings()) {
            hoverTexts(sibling, out);
        }
        return out;
    }

    private static double price(String name) {
        @Nullable String id = SkyblockItemIndex.idOf(name);
        if (id == null) {
            // Names the item index does not know fall back to an upper-case id with apostrophes
            // removed and spaces and hyphens as underscores.
            id = name.toUpperCase(Locale.ROOT).replace("'", "").replace("-", "_").replace(' ', '_');
        }
        OptionalDouble price = PriceService.getItemPrice(id);
        if (price.isPresent() && price.getAsDouble() > 0) {
            return price.getAsDouble();
        }
        OptionalDouble npc = PriceService.npcPrice(id);
        // NPC prices are used when there is no positive market price. Having neither gives 0.
        return npc.isPresent() ? npc.getAsDouble() : 0;
    }
}
