/*
 * Gathers in one place the item helpers that features call. Most methods forward straight to
 * ItemUtils, DungeonsUtil, KuudraChestProfit or MiscRepo. getLoreLineIfContainsMatch and getRarity
 * scan lore text, and shardApiIdFromItemName turns a display name into a shard product id through
 * two MiscRepo lookups. Nothing here keeps state.
 */
package dev.altevo.skyme.util.item;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.fishing.Rarity;
import dev.altevo.skyme.features.kuudra.profit.KuudraChestProfit;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The item helpers the item features use: {@link ItemUtils} for custom data and lore, plus the
 * SkyBlock price id, rarity, head texture and shard lookups, each kept where it is already
 * written.
 */
public final class ItemsItemUtils {
    /** A rarity line, e.g. "LEGENDARY SWORD" or (recombobulated) "a MYTHIC DUNGEON BOOTS a". */
    private static final Pattern RARITY = Pattern.compile(
            "^(?:a )?(VERY SPECIAL|UNCOMMON|COMMON|RARE|EPIC|LEGENDARY|MYTHIC|DIVINE|SPECIAL|ULTIMATE|ADMIN)\\b");

    private ItemsItemUtils() {
    }

    public static CompoundTag getCustomData(DataComponentGetter stack) {
        return ItemUtils.getCustomData(stack);
    }

    public static String getItemId(DataComponentGetter stack) {
        return ItemUtils.getItemId(stack);
    }

    public static String getItemUuid(DataComponentGetter stack) {
        return ItemUtils.getItemUuid(stack);
    }

    public static List<Component> getLore(DataComponentGetter stack) {
        return ItemUtils.getLore(stack);
    }

    public static List<String> getLoreStrings(DataComponentGetter stack) {
        return ItemUtils.getLoreStrings(stack);
    }

    public static @Nullable String getLoreLineIf(ItemStack stack, Predicate<String> predicate) {
        return ItemUtils.getLoreLineIf(stack, predicate);
    }

    public static String concatenateLore(List<Component> lore) {
        return ItemUtils.concatenateLore(lore);
    }

    /** The matcher of the first lore line in which the pattern is found, or null. */
    public static @Nullable Matcher getLoreLineIfContainsMatch(ItemStack stack, Pattern pattern) {
        // Uses find rather than matches, so the pattern may sit anywhere in the line. Lines are
        // searched as ItemUtils returns them, with no formatting stripped. The returned matcher
        // has already found its match, so callers can read its groups directly.
        for (String line : getLoreStrings(stack)) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return matcher;
            }
        }
        return null;
    }

    /** The head's base64 textures value, or "" for anything but a textured head. */
    public static String getHeadTexture(ItemStack stack) {
        return DungeonsUtil.getHeadTexture(stack);
    }

    /**
     * The id prices are kept under: enchanted books, pets, potions, runes, shiny items and shards
     * get their market id, anything else its SkyBlock id ("" without one).
     */
    public static String getSkyblockApiId(ItemStack stack) {
        return KuudraChestProfit.getSkyblockApiId(stack);
    }

    /** The rarity named by the last rarity line of the lore. */
    public static Optional<Rarity> getRarity(ItemStack stack) {
        List<String> lore = getLoreStrings(stack);
        // Searched from the bottom, so the last line starting with a rarity word wins over any
        // earlier one.
        for (int i = lore.size() - 1; i >= 0; i--) {
            String line = ChatFormatting.stripFormatting(lore.get(i));
            // Stripped lines are trimmed first, but the raw fallback is matched untrimmed.
            Matcher matcher = RARITY.matcher(line == null ? lore.get(i) : line.strip());
            if (matcher.find()) {
                // Spaces become underscores for the enum constant, so "VERY SPECIAL" looks up
                // VERY_SPECIAL. A name missing from Rarity makes valueOf throw
                // IllegalArgumentException.
                return Optional.of(Rarity.valueOf(matcher.group(1).replace(' ', '_')));
            }
        }
        return Optional.empty();
    }

    /**
     * The bazaar id of the shard an item is named after ("Foo Shard x3" → its SHARD_ product id),
     * or null when the item has no custom name or the name is no known shard.
     */
    public static @Nullable String shardApiIdFromItemName(String name, boolean hasCustomName) {
        // Without a custom name, the item is treated as no shard.
        if (!hasCustomName) {
            return null;
        }
        String plain = ChatFormatting.stripFormatting(name);
        plain = plain == null ? name : plain;
        // Cuts everything from " Shard" on, so "Foo Shard x3" becomes "Foo". Names without "
        // Shard" are kept whole.
        int shard = plain.indexOf(" Shard");
        if (shard > -1) {
            plain = plain.substring(0, shard);
        }
        // Removes BUY and SELL prefixes and trims. The result is then uppercased for the attribute
        // lookup, so "Foo" becomes "FOO".
        plain = plain.replace("BUY ", "").replace("SELL ", "").strip();
        String internal = MiscRepo.attributeNameToInternalName(plain.toUpperCase(Locale.ROOT));
        // A null from the attribute lookup ends the search here. Otherwise the internal name is
        // mapped to its bazaar product id.
        return internal == null ? null : MiscRepo.shardBazaarProductId(internal);
    }
}
