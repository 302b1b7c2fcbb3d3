/*
 * Rarity tiers, declared in ascending order, each with a display name, a modern color and a legacy
 * chat color; the one-argument constructor uses the chat color for both. of resolves a stack's
 * rarity: pets by the tier in their petInfo JSON, other items by scanning lore from the bottom for
 * a tier name, then by a Skyblock tooltip style path. Results stay in a weak map until clearCache,
 * which the manager calls on a timer.
 */
package dev.altevo.skyme.features.inventory.background;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.inventory.InvItemUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum SkyblockItemRarity
{
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.GREEN),
    RARE(0x459BFF, ChatFormatting.BLUE),
    EPIC(0xA335EE, ChatFormatting.DARK_PURPLE),
    LEGENDARY(0xFF9000, ChatFormatting.GOLD),
    MYTHIC(ChatFormatting.LIGHT_PURPLE),
    DIVINE(ChatFormatting.AQUA),
    SPECIAL(ChatFormatting.RED),
    VERY_SPECIAL(ChatFormatting.RED),
    ULTIMATE(0xD13228, ChatFormatting.DARK_RED),
    ADMIN(0xD13228, ChatFormatting.DARK_RED),
    UNKNOWN(ChatFormatting.DARK_GRAY);

    /**
     * Spaced form such as "VERY SPECIAL"; toString returns it and containsName matches against it.
     */
    public final String name = name().replace("_", " ");
    public final int color;
    public final int legacyColor;

    /**
     * Weak keys let entries go once a stack is no longer strongly reachable elsewhere.
     */
    private static final Map<ItemStack, SkyblockItemRarity> CACHE = new WeakHashMap<>();

    SkyblockItemRarity(int color, ChatFormatting formatting) {
        this.color = color;
        this.legacyColor = TextColor.fromLegacyFormat(formatting).getValue();
    }

    SkyblockItemRarity(ChatFormatting formatting) {
        this.color = TextColor.fromLegacyFormat(formatting).getValue();
        this.legacyColor = this.color;
    }

    /**
     * Unlisted tiers, ULTIMATE and UNKNOWN, fall to 1; for example EPIC gives 12 and DIVINE gives
     * 28.
     */
    public int getMP()
    {
        return switch (this)
        {
            case COMMON, SPECIAL -> 3;
            case UNCOMMON, VERY_SPECIAL -> 5;
            case RARE -> 8;
            case EPIC -> 12;
            case LEGENDARY -> 16;
            case MYTHIC, ADMIN -> 22;
            case DIVINE -> 28;
            default -> 1;
        };
    }

    /**
     * One tier up, except DIVINE goes to SPECIAL, the top specials settle on VERY_SPECIAL, and
     * ADMIN or UNKNOWN give UNKNOWN.
     */
    public SkyblockItemRarity recombobulate()
    {
        return switch (this)
        {
            case COMMON -> UNCOMMON;
            case UNCOMMON -> RARE;
            case RARE -> EPIC;
            case EPIC -> LEGENDARY;
            case LEGENDARY -> MYTHIC;
            case MYTHIC -> DIVINE;
            case DIVINE -> SPECIAL;
            case SPECIAL, VERY_SPECIAL, ULTIMATE -> VERY_SPECIAL;
            default -> UNKNOWN;
        };
    }

    /**
     * Wraps around: EPIC gives LEGENDARY, while UNKNOWN, the last constant, gives COMMON.
     */
    public SkyblockItemRarity next()
    {
        SkyblockItemRarity[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    @Override
    public String toString() { return name; }

    /**
     * Every match overwrites the previous one, so the last match in declaration order wins:
     * "UNCOMMON" also contains "COMMON" but yields UNCOMMON, and "VERY SPECIAL" yields
     * VERY_SPECIAL.
     */
    public static Optional<SkyblockItemRarity> containsName(String input) {
        SkyblockItemRarity found = null;
        for(SkyblockItemRarity rarity : values())
        {
            if(input.contains(rarity.toString()))
            {
                found = rarity;
            }
        }

        return Optional.ofNullable(found);
    }

    /**
     * Compares against the underscored constant name, case-sensitively, unlike containsName.
     */
    public static Optional<SkyblockItemRarity> byName(String name) {
        return Arrays.stream(values()).filter(it -> it.name().equals(name)).findFirst();
    }

    /**
     * Gets the Skyblock rarity of a stack. Result is cached.
     */
    public static SkyblockItemRarity of(ItemStack stack) {
        SkyblockItemRarity cached = CACHE.get(stack);
        // compute never returns null, so UNKNOWN results are cached too and not recomputed.
        if (cached != null) {
            return cached;
        }
        SkyblockItemRarity computed = compute(stack);
        CACHE.put(stack, computed);
        return computed;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static SkyblockItemRarity compute(ItemStack stack) {
        if (stack.is(Items.AIR)) return UNKNOWN;
        // Pets carry their tier in JSON instead of lore; any parse or type error falls to the
        // catch and gives UNKNOWN.
        if (InvItemUtils.getItemId(stack).equals("PET")) {
            String info = InvItemUtils.getCustomData(stack).getStringOr("petInfo", "");
            try {
                JsonObject pet = JsonParser.parseString(info).getAsJsonObject();
                if (!pet.has("type") || !pet.has("tier")) return UNKNOWN;
                SkyblockItemRarity baseRarity = byName(pet.get("tier").getAsString()).orElse(null);
                if (baseRarity == null) return UNKNOWN;
                // The tier boost held item lifts the pet one step, e.g. LEGENDARY becomes MYTHIC.
                return pet.has("heldItem") && pet.get("heldItem").getAsString().equals("PET_ITEM_TIER_BOOST")
                        ? baseRarity.next() : baseRarity;
            } catch (Exception e) {
                return UNKNOWN;
            }
        }
        List<Component> lore = InvItemUtils.getLore(stack);
        // The first match counted from the last lore line wins, so earlier lines naming a tier are
        // ignored.
        for (int i = lore.size() - 1; i >= 0; i--) {
            Optional<SkyblockItemRarity> line = containsName(lore.get(i).getString());
            if (line.isPresent()) return line.get();
        }
        // Used only when no lore line names a tier; the path is upper-cased so it can match the
        // constant-based names.
        Identifier style = stack.get(DataComponents.TOOLTIP_STYLE);
        if (style != null && style.getNamespace().equals("hypixel_skyblock")) {
            return containsName(style.getPath().toUpperCase(Locale.ENGLISH)).orElse(UNKNOWN);
        }
        return UNKNOWN;
    }
}
