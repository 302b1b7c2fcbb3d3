/*
 * Static helpers that turn bestiary mob ids into display names. pretty strips the level with
 * stripLevel, looks the bare id up in the catalog's familyNames and falls back to titleCase.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** Display names for the bestiary's mob ids ("zealot_enderman_55" is a Zealot, at level 55). */
final class MobNames {
    private MobNames() {
    }

    /** The id without its trailing level: "zombie_1" gives "zombie"; an id without one is kept. */
    static String stripLevel(String mobId) {
        // Only one trailing underscore-and-digits run is removed: "zombie_1_2" gives "zombie_1".
        return mobId.replaceFirst("_\\d+$", "");
    }

    /** "crimson_isle" gives "Crimson Isle". */
    static String titleCase(String id) {
        StringBuilder out = new StringBuilder();
        // Splits on runs of underscores or spaces and skips the empty pieces they leave at the
        // start.
        for (String word : id.toLowerCase(Locale.ROOT).split("[_ ]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** The mob's family name from the catalog when one family claims it, else its id title-cased. */
    static String pretty(String mobId, @Nullable BestiaryCatalog catalog) {
        String stripped = stripLevel(mobId);
        // With no catalog, or no family entry for the id, the name is title-cased.
        String family = catalog != null ? catalog.familyNames.get(stripped) : null;
        return family != null ? family : titleCase(stripped);
    }
}
