// Stand-in for the networth library (library not available here): one priced part of an item (kind, id, count, price).
package net.azureaaron.networth;

public record Calculation(Type type, String id, int count, double price) {

    public enum Type {
        SHEN_AUCTION,
        WINNING_BID,
        ENCHANTMENT,
        GEMSTONE,
        GEMSTONE_SLOT,
        SACK_ITEM,
        NEW_YEAR_CAKES,
        STAR,
        MASTER_STAR,
        RECOMBOBULATOR,
        WITHER_BLADE_SCROLL,
        DRILL_PART,
        RUNE,
        DYE,
        POWER_SCROLL,
        PET_ITEM,
        GOD_ROLL,
        SKIN,
        REFORGE,
        HOT_POTATO_BOOK,
        FUMING_POTATO_BOOK,
        ART_OF_WAR,
        ART_OF_PEACE,
        FARMING_FOR_DUMMIES,
        ETHERWARP_CONDUIT,
        TRANSMISSION_TUNER,
        WOOD_SINGULARITY,
        DIVAN_POWDER_COATING,
        JALAPENO_BOOK,
        MANA_DISINTEGRATOR,
        POLARVOID_BOOK,
        THUNDER_IN_A_BOTTLE,
        TALISMAN_ENRICHMENT,
        POCKET_SACK_IN_A_SACK,
        PET_CANDY
    }
}
