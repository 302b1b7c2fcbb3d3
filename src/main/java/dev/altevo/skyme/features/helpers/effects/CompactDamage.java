/*
 * compactDamage checks the config and SkyBlock state, strips formatting from the armour stand's
 * name and parses it with DAMAGE. format shortens the number and lerp colours each character of a
 * crit. The new text is handed to the stand through CompactDamageName, and names that are not
 * plain damage numbers are left untouched.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.util.SkyblockState;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Compact damage numbers: a damage armour stand's name ("123,456" or the crit form "✧123,456✧") is
 * shown as "123.46k" — at most maxPrecision significant digits, decimalPlaces after the point —
 * in the normal colour, or for crits with the colour running from the gradient start to its end.
 */
public final class CompactDamage {
    /**
     * Accepts an optional leading crit mark, then either comma-grouped digits ("123,456") or
     * unbroken digits ("123456"), then any run of trailing symbols. The suffix is matched but
     * never shown again.
     */
    static final Pattern DAMAGE = Pattern.compile("^(?<crit>[✧✯]?)(?<number>\\d{1,3}(?:,\\d{3})*|\\d+)(?<suffix>[✧✯♞☄❤⚔]*)$");
    /**
     * Each step up divides by 1,000. T is the last unit, so a thousand trillion or more stays in
     * T, e.g. "1500T".
     */
    static final String[] UNITS = {"", "k", "M", "B", "T"};

    private CompactDamage() {
    }

    public static void compactDamage(ArmorStand armorStand) {
        EffectsConfig.CompactDamage config = EffectsFeatures.config().compactDamage;
        if (!config.enabled || !SkyblockState.skyblockFeaturesActive() || !armorStand.hasCustomName()) return;
        String name = ChatFormatting.stripFormatting(armorStand.getName().getString());
        if (name == null) return;
        Matcher matcher = DAMAGE.matcher(name.strip());
        if (!matcher.matches()) return;
        // Commas are removed before parsing, so "123,456" becomes 123456.
        long damage = Long.parseLong(matcher.group("number").replace(",", ""));
        String text = format(damage, config.maxPrecision, config.decimalPlaces);
        // Either crit mark counts, and a crit is always redrawn with ✧ on both sides.
        boolean crit = !matcher.group("crit").isEmpty();
        MutableComponent result;
        if (crit) {
            String shown = "✧" + text + "✧";
            result = Component.empty();
            for (int i = 0; i < shown.length(); i++) {
                // t runs from 0 at the first character to 1 at the last. For "✧123k✧" (6
                // characters) the third character gets 2/5 = 0.4. The guard avoids dividing by
                // zero for a one-character string.
                float t = shown.length() == 1 ? 0 : i / (float) (shown.length() - 1);
                result.append(Component.literal(String.valueOf(shown.charAt(i)))
                        .withColor(lerp(config.critDamageGradientStart, config.critDamageGradientEnd, t)));
            }
        } else {
            result = Component.literal(text).withColor(config.normalDamageColor);
        }
        ((CompactDamageName) armorStand).skyme$setDisplayName(result);
    }

    /** 123456 with precision 4 and 2 places → "123.5k". */
    static String format(long damage, int maxPrecision, int decimalPlaces) {
        int unit = 0;
        BigDecimal value = BigDecimal.valueOf(damage);
        // Dividing by 1,000 always gives an exact decimal, so divide without a MathContext cannot
        // throw here.
        while (value.compareTo(BigDecimal.valueOf(1000)) >= 0 && unit < UNITS.length - 1) {
            value = value.divide(BigDecimal.valueOf(1000));
            unit++;
        }
        // Precision is kept at least 1, because a MathContext of 0 means unlimited and a negative
        // one is rejected. Example: 1234567 with precision 3 and 1 place divides twice to 1.234567
        // (M) and rounds to 1.23. Its scale of 2 exceeds 1, so setScale gives 1.2 and the result
        // is "1.2M".
        value = value.round(new MathContext(Math.max(1, maxPrecision), RoundingMode.HALF_UP));
        if (value.scale() > decimalPlaces) value = value.setScale(Math.max(0, decimalPlaces), RoundingMode.HALF_UP);
        // stripTrailingZeros turns "1.20" into "1.2", and toPlainString prints a stripped 100
        // (1E+2) as "100".
        return value.stripTrailingZeros().toPlainString() + UNITS[unit];
    }

    /**
     * Blends each RGB channel separately and truncates toward zero. The inputs' alpha byte is
     * dropped, so the result's top byte is 0. From 0xFF0000 to 0x0000FF at t 0.5, red 127 and blue
     * 127 give 0x7F007F.
     */
    static int lerp(int from, int to, float t) {
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }
}
