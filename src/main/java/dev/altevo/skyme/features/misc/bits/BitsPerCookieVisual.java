/*
 * Adds extra tooltip lines to Booster Cookie items while SkyBlock features are active. Each
 * tooltip build passes the stored fame rank and bits available into lines(). lines() returns
 * nothing for other items and otherwise builds up to three lines, each behind its own BitsConfig
 * switch. Any exception is logged, so a failed tooltip keeps the lines it already had.
 */
package dev.altevo.skyme.features.misc.bits;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Booster Cookie tooltip additions: the bits one cookie gives at the player's fame rank, the
 * available bits before and after eating it, and how long a stack of cookies lasts.
 */
public final class BitsPerCookieVisual {
    /**
     * Compared with MiscItems.internalName to recognise the cookie.
     */
    private static final String BOOSTER_COOKIE = "BOOSTER_COOKIE";
    /** Bits a cookie gives at the lowest fame rank. */
    private static final int BASE_BITS = 4_800;
    /**
     * Days one cookie lasts; a stack of 5 is shown as 20d.
     */
    private static final int COOKIE_DAYS = 4;
    /** Fame rank → bits multiplier. */
    private static final Map<String, Double> FAME_MULTIPLIER = Map.ofEntries(
            Map.entry("new player", 1.0), Map.entry("settler", 1.1), Map.entry("citizen", 1.2),
            Map.entry("contributor", 1.3), Map.entry("philanthropist", 1.4), Map.entry("patron", 1.6),
            Map.entry("famous player", 1.8), Map.entry("attaché", 1.9), Map.entry("ambassador", 2.0),
            Map.entry("statesperson", 2.04), Map.entry("senator", 2.08), Map.entry("dignitary", 2.12),
            Map.entry("councilor", 2.16), Map.entry("minister", 2.2), Map.entry("premier", 2.24),
            Map.entry("chancellor", 2.28), Map.entry("supreme", 2.32));

    private BitsPerCookieVisual() {}

    public static void init() {
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            try {
                if (!SkyblockState.skyblockFeaturesActive()) return;
                // When the profile's value is not known, bitsAvailable() returns -1, and lines()
                // then leaves out the before-and-after line.
                lines.addAll(lines(stack, MiscProfileStorage.fameRank(), BitsApi.bitsAvailable()));
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Bits per cookie tooltip failed", exception);
            }
        });
    }

    /** The lines added under a Booster Cookie's tooltip; empty for any other item. */
    static List<Component> lines(ItemStack stack, String fameRank, int bitsAvailable) {
        if (stack.isEmpty() || !BOOSTER_COOKIE.equals(MiscItems.internalName(stack))) return List.of();
        BitsConfig config = SkyMeConfigManager.get().misc.bits;
        List<Component> lines = new ArrayList<>();
        int count = stack.getCount();
        // For example, a "Patron" rank gives 4,800 × 1.6 = 7,680 per cookie, and a stack of 3
        // shows "(23,040 total)".
        int perCookie = bitsPerCookie(fameRank);
        if (config.showBitsOnCookie) {
            lines.add(Component.literal("§7Bits per cookie: §b" + MiscText.addSeparators(perCookie)
                    + (count > 1 ? " §8(§b" + MiscText.addSeparators((long) perCookie * count) + " §8total)" : "")));
        }
        // The line is skipped while bits available is unknown (-1). Otherwise, 1,000 available and
        // one Patron cookie show "1,000 → 8,680".
        if (config.showBitsChangeOnCookie && bitsAvailable >= 0) {
            lines.add(Component.literal("§7Bits available: §b" + MiscText.addSeparators(bitsAvailable)
                    + " §7→ §b" + MiscText.addSeparators(bitsAvailable + (long) perCookie * count)));
        }
        if (config.bulkBuyCookieTime && count > 1) {
            lines.add(Component.literal("§7Total cookie time: §b" + (COOKIE_DAYS * count) + "d"));
        }
        return lines;
    }

    /**
     * A null or unlisted rank falls back to the 1.0 multiplier, so unknown ranks give the base
     * 4,800.
     */
    static int bitsPerCookie(String fameRank) {
        double multiplier = fameRank == null ? 1.0
                : FAME_MULTIPLIER.getOrDefault(fameRank.trim().toLowerCase(Locale.ROOT), 1.0);
        return (int) Math.round(BASE_BITS * multiplier);
    }
}
