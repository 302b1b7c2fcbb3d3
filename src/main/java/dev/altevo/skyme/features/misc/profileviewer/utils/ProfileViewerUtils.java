/*
 * Shared helpers for the profile viewer pages: a US-locale thousands formatter with synchronized
 * overrides, a short letter-suffix formatter, a Roman numeral pass-through and a player-head
 * builder from a texture value. Everything is static, and the formatter instance is the only
 * shared state.
 */
package dev.altevo.skyme.features.misc.profileviewer.utils;

import com.mojang.authlib.GameProfile;

import dev.altevo.skyme.features.items.qol.RomanNumeralParser;
import dev.altevo.skyme.util.item.ItemUtils;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

/** Number formats and icons shared by the viewer's pages. */
public final class ProfileViewerUtils {
    /**
     * Whole numbers with thousands separators: 1234567 gives "1,234,567". Pages are built on several
     * threads at once, so formatting is serialised.
     */
    public static final NumberFormat INTEGER_NUMBERS = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)) {
        // DecimalFormat keeps internal state while formatting. NumberFormat.format(long) and
        // format(double) delegate to these two overloads, so locking them covers the common calls.
        @Override
        public synchronized StringBuffer format(long number, StringBuffer result, FieldPosition position) {
            return super.format(number, result, position);
        }

        @Override
        public synchronized StringBuffer format(double number, StringBuffer result, FieldPosition position) {
            return super.format(number, result, position);
        }
    };

    /**
     * Values past the trillions keep the "T" suffix and show a number of 1000 or more.
     */
    private static final String[] SUFFIXES = {"", "k", "M", "B", "T"};

    private ProfileViewerUtils() {
    }

    /** Short form with a letter: 950 gives "950", 1500 gives "1.5k", 2000000 gives "2M". */
    public static String numLetterFormat(double value) {
        // The sign is set aside and restored at the end, so -1500 gives "-1.5k".
        double shown = Math.abs(value);
        int suffix = 0;
        // Divides by 1000 per step: 1500 becomes 1.5 with suffix index 1, and 2000000 becomes 2.0
        // with index 2.
        while (shown >= 1000 && suffix < SUFFIXES.length - 1) {
            shown /= 1000;
            suffix++;
        }
        // Below 1000 the value is rounded whole, so 999.6 gives "1000" with no suffix. Above that
        // it is truncated to one decimal, so 1999 gives "1.9k", and a trailing ".0" is removed, so
        // 2.0M prints as "2M".
        String number = suffix == 0 ? String.valueOf(Math.round(shown))
                : String.format(Locale.US, "%.1f", Math.floor(shown * 10) / 10).replaceAll("\\.0$", "");
        return (value < 0 ? "-" : "") + number + SUFFIXES[suffix];
    }

    public static String decimalToRoman(int value) {
        return RomanNumeralParser.integerToRoman(value);
    }

    /** A player head wearing the skin whose base64 "textures" value is {@code texture}. */
    public static ItemStack createSkull(String texture) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        // The UUID is derived from the texture bytes, so the same texture always gives the same
        // profile UUID. The profile name is the fixed "a".
        head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(new GameProfile(
                UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)), "a",
                ItemUtils.propertyMapWithTexture(texture))));
        return head;
    }
}
