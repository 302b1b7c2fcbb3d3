package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Scatha pet-drop recognition and the pet drop-chance math.
 */
public final class ScathaPets {

    public enum Rarity {
        RARE(2, 0x5555FF, ChatFormatting.BLUE, "Rare"),
        EPIC(3, 0xAA00AA, ChatFormatting.DARK_PURPLE, "Epic"),
        LEGENDARY(4, 0xFFAA00, ChatFormatting.GOLD, "Legendary");

        public final int tier;
        public final int rgb;
        public final ChatFormatting color;
        public final String label;

        Rarity(int tier, int rgb, ChatFormatting color, String label) {
            this.tier = tier;
            this.rgb = rgb;
            this.color = color;
            this.label = label;
        }

        public String itemId() {
            return "SCATHA;" + tier;
        }

        /**
         * Maps a Minecraft colour code to the rarity with that ChatFormatting: '9' blue, '5' dark
         * purple, '6' gold. Any other code gives null.
         */
        static @Nullable Rarity ofColor(char code) {
            return switch (code) {
                case '9' -> RARE;
                case '5' -> EPIC;
                case '6' -> LEGENDARY;
                default -> null;
            };
        }
    }

    /**
     * A pet-drop line: the dropping pet's rarity (null when the color code is unrecognized).
     */
    public record Drop(@Nullable Rarity rarity) {
    }

    // Per-tier base drop rates in [rare, epic, legendary] order.
    static final double[] BESTIARY = {0.0024, 0.0012, 0.0004};

    private ScathaPets() {
    }

    /** Returns the drop if the message is a Scatha pet drop, else null. */
    public static @Nullable Drop petDrop(Component message) {
        // Matching runs on text with formatting removed. Only a pet drop whose name ends in
        // "Scatha" passes.
        var drop = CopyBigDrops.parse(ChatFormatting.stripFormatting(message.getString()).strip());
        if (drop == null || !drop.pet() || !drop.name().endsWith("Scatha")) {
            return null;
        }
        // Rarity comes from the formatted text instead. With no match or an unknown code, the drop
        // still counts, with null rarity.
        var colored = PET_COLOR.matcher(MiscText.chatMessage(message));
        return new Drop(colored.find() ? Rarity.ofColor(colored.group("color").charAt(0)) : null);
    }

    /**
     * Lazily skips codes until a colour code followed only by style codes and name text. For
     * example, "PET DROP! §r§6§lScatha" captures '6'.
     */
    private static final Pattern PET_COLOR = Pattern.compile(
            "PET DROP! (?:§.)*?§(?<color>[0-9a-f])(?:§[k-or])*(?<name>[^§(]+)");

    /**
     * The three tiers' probabilities in [rare, epic, legendary] order: the base rate split by the
     * tier weights, buffed by the summed percent of both stats.
     */
    public static double[] chances(double magicFind, double petLuck) {
        var specialRate = BESTIARY[0] + BESTIARY[1] + BESTIARY[2];
        var multiplier = 1 + (magicFind + petLuck) / 100;
        var chance = new double[3];
        var sum = 0D;
        for (var tier = 0; tier < 3; tier++) {
            // The rare base rate split 0.6, 0.3, 0.1. With no buffs this gives 0.00144, 0.00072
            // and 0.00024, and 100 combined percent doubles each.
            chance[tier] = BESTIARY[0] * (BESTIARY[tier] / specialRate) * multiplier;
            sum += chance[tier];
        }
        // Dividing by sum is smaller only when sum exceeds 1, so the tiers then total exactly 1.
        for (var tier = 0; tier < 3; tier++) {
            // Scale down when the tiers together exceed 1.
            chance[tier] = Math.min(chance[tier], chance[tier] / sum);
        }
        return chance;
    }

    public static double any(double[] chances) {
        return Math.min(1, chances[0] + chances[1] + chances[2]);
    }

    /** Chance of at least one drop across the given kills. */
    public static double atLeastOnce(double chance, int dailyKills) {
        // Zero kills gives 0. For example, 0.0024 over 100 kills gives about 0.214.
        return 1 - Math.pow(1 - chance, dailyKills);
    }

    /** The average kill count to a drop. */
    public static int averageKills(double chance) {
        // The epsilon stops floating-point error just above an integer from rounding up. For
        // example, 0.0024 gives 417.
        return chance <= 0 ? Integer.MAX_VALUE : (int) Math.ceil(1 / chance - 1e-9);
    }

    /** The expected coin rate from the per-tier values, the kill rate and magic find. */
    public static double coinsPerHour(double rareBlock, double epicBlock, double legendaryBlock,
                                      double kills, double magicFind) {
        var specialRate = BESTIARY[0] + BESTIARY[1] + BESTIARY[2];
        // Unlike chances, only magic find buffs the rate. For example, values of 1M, 2M and 10M at
        // 100 magic find over 100 kills give 2.2M × 0.0048 × 100 = 1,056,000.
        var expected = BESTIARY[0] / specialRate * rareBlock
                + BESTIARY[1] / specialRate * epicBlock
                + BESTIARY[2] / specialRate * legendaryBlock;
        // Buffed base rate, capped at 100%.
        var dropFactor = Math.min(1, BESTIARY[0] * (1 + magicFind / 100));
        return expected * dropFactor * kills;
    }
}
