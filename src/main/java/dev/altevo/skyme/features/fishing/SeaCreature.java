package dev.altevo.skyme.features.fishing;

import dev.altevo.skyme.features.fishing.skyhanni.ShSeaCreatures;

import java.util.Locale;

/**
 * Sea creatures named by features (the lava ones for the super animations); the display name is the
 * constant in title case, and the catch message comes from the "SeaCreatures" repo data.
 */
public enum SeaCreature {
    FRIED_CHICKEN, VOLCANIC_SNAIL, FIREPROOF_WITCH, MAGMA_SLUG, MOOGMA, LAVA_LEECH, PYROCLASTIC_WORM,
    MAGMA_PILLAR, LAVA_FLAME, FIRE_EEL, TAURUS, THUNDER, FIERY_SCUTTLER, LORD_JAWBUS, RAGNAROK,
    FLAMING_WORM, LAVA_BLAZE, LAVA_PIGMAN, PLHLEGBLAST;

    /** "LORD_JAWBUS" → "Lord Jawbus". */
    public String displayName() {
        StringBuilder name = new StringBuilder();
        for (String word : name().toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** The catch message; when the repo does not know the creature, a text no chat line ends with. */
    public String chatMessage() {
        String message = ShSeaCreatures.messageOf(displayName());
        return message != null ? message : "\u0000" + displayName();
    }
}
