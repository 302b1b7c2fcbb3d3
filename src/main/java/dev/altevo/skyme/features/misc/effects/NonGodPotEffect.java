/*
 * Lists the timed non-god effects as enum constants. Each constant is built from a coloured
 * display name, an optional chat line that starts it, how that line changes the timer, a duration
 * in minutes and a mixin flag. The constructor derives every matching pattern from those values
 * once, when the class loads: a tab-list pattern from the name without formatting codes, a menu
 * pattern that accepts the name with or without its trailing tier numeral, a pattern for the
 * starting chat line, and an expiry-line pattern covering both name forms. Lookups go through
 * byTabName, which tries each constant in declaration order.
 */
package dev.altevo.skyme.features.misc.effects;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The non-god potion effects whose end times {@link EffectsApi} tracks. Each carries its display
 * name (with tier), how it is named in the tab list and the /effects menu, and the chat lines that
 * start or end it.
 */
public enum NonGodPotEffect {
    /**
     * Each constant passes the display name, the gaining chat line, the change type, the duration
     * in minutes and the mixin flag, in that order. SET replaces the time left, while ADD, used by
     * every mixin, stacks onto it.
     */
    SMOLDERING("§aSmoldering Polarization I", "You ate a Re-heated Gummy Polar Bear!", ChangeType.SET, 60, false),
    GLOWY("§2Mushed Glowy Tonic I", "You consumed a Glowy Chum Bait!", ChangeType.SET, 60, false),
    WISP("§bWisp's Ice-Flavored Water I", "You drank a Wisp's Ice-Flavored Water Potion!", ChangeType.SET, 5, false),
    GOBLIN("§2King's Scent I", "You consumed a King's Scent!", ChangeType.SET, 20, false),
    /**
     * With no gaining line, gained and changeType stay null and durationMillis is 0.
     */
    INVISIBILITY("§8Invisibility I", null, null, 0, false),
    REV("§cZombie Brain Mixin I", "You consumed a Zombie Brain Mixin!", ChangeType.ADD, 60, true),
    TARA("§6Spider Egg Mixin I", "You consumed a Spider Egg Mixin!", ChangeType.ADD, 60, true),
    SVEN("§bWolf Fur Mixin I", "You consumed a Wolf Fur Mixin!", ChangeType.ADD, 60, true),
    VOID("§6Ender Portal Fumes I", "You consumed an Ender Portal Fumes!", ChangeType.ADD, 60, true),
    BLAZE("§fGabagoey Mixin I", "You consumed a Gabagoey Mixin!", ChangeType.ADD, 60, true),
    GLOWING_MUSH_MIXIN("§2Glowing Mush Mixin I", "You consumed a Glowing Mush Mixin!", ChangeType.ADD, 60, true),
    HOT_CHOCOLATE("§6Hot Chocolate Mixin I", "You consumed a Hot Chocolate Mixin!", ChangeType.ADD, 60, true),
    DEEP_TERROR("§4Deepterror Mixin I", "You consumed a Deepterror Mixin!", ChangeType.ADD, 60, true),
    /**
     * 24 * 60 gives a 1,440-minute run, which the constructor turns into 86,400,000 ms.
     */
    GREAT_SPOOK("§fGreat Spook I", "You ate a Great Spook Potion!", ChangeType.SET, 24 * 60, false),
    HARVEST_HARBINGER("§6Harvest Harbinger V", "You drank a Harvest Harbinger Potion!", ChangeType.SET, 25, false),
    PEST_REPELLENT("§6Pest Repellent I", "YUM! Pests will now spawn 2x less while you break crops for the next 60m!", ChangeType.SET, 60, false),
    PEST_REPELLENT_MAX("§6Pest Repellent II", "YUM! Pests will now spawn 4x less while you break crops for the next 60m!", ChangeType.SET, 60, false),
    CURSE_OF_GREED("§4Curse of Greed I", null, null, 0, false),
    COLD_RESISTANCE_4("§bCold Resistance IV", "You consumed a Cold Resistance Potion IV!", ChangeType.SET, 8, false),
    POWDER_PUMPKIN("§fPowder Pumpkin I", "You ate a Powder Pumpkin!", ChangeType.SET, 60, false),
    FILET_O_FORTUNE("§fFilet O' Fortune I", "You ate a Filet O' Fortune!", ChangeType.SET, 60, false),
    CHILLED_PRISTINE_POTATO("§fChilled Pristine Potato I", "You ate a Chilled Pristine Potato!", ChangeType.SET, 60, false),
    LUSHLILAC_BONBON("§dLushlilac Bonbon I", "You ate a Lushlilac Bonbon!", ChangeType.SET, 60, false),
    PRIME_LUSHLILAC_BONBON("§dPrime Lushlilac Bonbon I", "You ate a Prime Lushlilac Bonbon!", ChangeType.SET, 60, false),
    EXALTED_LUSHLILAC_BONBON("§dExalted Lushlilac Bonbon I", "You ate an Exalted Lushlilac Bonbon!", ChangeType.SET, 60, false),
    OCEANDY("§3Oceandy I", "You ate an Oceandy!", ChangeType.SET, 60, false),
    CANDYCOMB("§6Candycomb I", "You ate a Candycomb!", ChangeType.SET, 60, false),
    BRINE_TONIC("§9Brine Tonic I", "You drank a Brine Tonic!", ChangeType.SET, 60, false);

    /** How a reading changes the tracked end time (see {@link EffectsApi#update}). */
    public enum ChangeType {
        /** Adds to the time left (stacking consumables). */
        ADD,
        /** Sets the time left exactly. */
        SET,
        /** Ends the effect. */
        REMOVE,
        /** Sets the time left from a rounded display, keeping a tracked time inside its window. */
        PARTIAL_SET
    }

    /** Name with colour and tier, e.g. "§2Mushed Glowy Tonic I". */
    public final String displayName;
    /** The name as the tab list's effects widget shows it. */
    public final Pattern tabListName;
    /** The item name in the /effects menu. */
    public final Pattern inventoryItemName;
    /** The chat line that starts it, or null when no chat line does. */
    public final @Nullable Pattern gained;
    /** The chat line that ends it early, or null. */
    public final @Nullable Pattern removed;
    /**
     * Null exactly for the constants built without a gaining chat line.
     */
    public final @Nullable ChangeType changeType;
    /**
     * Minutes times 60,000, so it is zero for the constants without a gaining line.
     */
    public final long durationMillis;
    /** Slayer and event mixins, hidden from the display unless shown on purpose. */
    public final boolean isMixin;

    NonGodPotEffect(String displayName, @Nullable String gainedLine, @Nullable ChangeType changeType, int minutes, boolean isMixin) {
        this.displayName = displayName;
        // Strips every formatting code, a section sign plus one character, so "§2Mushed Glowy
        // Tonic I" becomes "Mushed Glowy Tonic I".
        String plain = displayName.replaceAll("§.", "");
        // Quoted so the name is matched literally, never as regex syntax; byTabName uses
        // matches(), so the whole trimmed name must equal it.
        this.tabListName = Pattern.compile(Pattern.quote(plain));
        // The /effects item name may drop the tier numeral.
        String base = plain.replaceAll(" [IVXLC]+$", "");
        // For "Harvest Harbinger V" the base is "Harvest Harbinger", and this pattern accepts both
        // "Harvest Harbinger" and "Harvest Harbinger V" or any other numeral.
        this.inventoryItemName = Pattern.compile(Pattern.quote(base) + "(?: [IVXLC]+)?");
        this.gained = gainedLine == null ? null : Pattern.compile(Pattern.quote(gainedLine));
        this.removed = Pattern.compile(Pattern.quote("Your " + base + " effect has expired!")
                + "|" + Pattern.quote("Your " + plain + " effect has expired!"));
        this.changeType = changeType;
        // The long literal makes the multiplication run in long, so large minute counts cannot
        // overflow int.
        this.durationMillis = minutes * 60_000L;
        this.isMixin = isMixin;
    }

    /** The effect a tab-list name (with tier) stands for, or null. */
    public static @Nullable NonGodPotEffect byTabName(String name) {
        // Surrounding whitespace is dropped first because the pattern must match the whole string.
        String trimmed = name.trim();
        for (NonGodPotEffect effect : values()) {
            // The first match in declaration order wins. Names are matched with their tier, so
            // "Pest Repellent II" maps only to PEST_REPELLENT_MAX.
            if (effect.tabListName.matcher(trimmed).matches()) return effect;
        }
        // Unknown names, and names whose tier differs from every constant's, give null.
        return null;
    }
}
