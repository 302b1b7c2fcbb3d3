/*
 * Carries settings from older JSON config layouts into newer grouped settings. apply looks at the
 * raw JsonObject, and for each new section that is missing under an existing parent it reads the
 * old keys and writes derived values into the SkyMeConfig. The object and bool helpers walk nested
 * objects without failing: an absent or wrongly typed entry gives null or the fallback, so old
 * keys that were never saved count as true.
 */
package dev.altevo.skyme.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.quiver.ArrowWarningsConfig;

import org.jspecify.annotations.Nullable;

public final class FeatureMerges {
    private FeatureMerges() {
    }

    /**
     * Returns true if at least one migration ran. Each one runs only when its parent section
     * exists but lacks the new key, so running again on JSON that already has those keys changes
     * nothing.
     */
    public static boolean apply(JsonObject object, SkyMeConfig config) {
        boolean changed = false;
        JsonObject misc = object(object, "misc");
        if (misc != null && !misc.has("arrowWarnings")) {
            migrateArrowWarnings(object, config.misc.arrowWarnings);
            changed = true;
        }
        // object(null, ...) returns null, so a missing "items" section skips this migration
        // without throwing.
        JsonObject tooltips = object(object(object, "items"), "tooltips");
        if (tooltips != null && !tooltips.has("stackingEnchants")) {
            migrateStackingEnchants(tooltips, config.items.tooltips.stackingEnchants);
            changed = true;
        }
        return changed;
    }

    public static void migrateArrowWarnings(JsonObject object, ArrowWarningsConfig config) {
        JsonObject quiver = object(object(object, "misc"), "quiver");
        JsonObject quiverWarning = object(object(object(object, "helpers"), "effects"), "quiverWarning");
        JsonObject warnings = object(object(object, "misc"), "warnings");
        boolean lowQuiver = bool(quiver, "lowQuiverNotification", true);
        boolean outOfArrows = bool(quiver, "outOfArrowsNotification", true);
        boolean reminderAfterRun = bool(quiver, "reminderAfterRun", true);
        boolean enableQuiverWarning = bool(quiverWarning, "enableQuiverWarning", true);
        boolean enableQuiverWarningInDungeons = bool(quiverWarning, "enableQuiverWarningInDungeons", true);
        boolean enableQuiverWarningAfterDungeon = bool(quiverWarning, "enableQuiverWarningAfterDungeon", true);
        boolean noArrowsLeft = bool(warnings, "noArrowsLeftAlert", true);

        // Worked case: with all seven old flags false, enabled, lowArrows, outOfArrows and
        // afterRunReminder become false, but inDungeons becomes true through !enableQuiverWarning.
        config.enabled = lowQuiver || outOfArrows || reminderAfterRun || enableQuiverWarning || noArrowsLeft;
        config.lowArrows = lowQuiver || enableQuiverWarning || noArrowsLeft;
        config.outOfArrows = outOfArrows || enableQuiverWarning || noArrowsLeft;
        config.afterRunReminder = reminderAfterRun || enableQuiverWarning && enableQuiverWarningAfterDungeon && enableQuiverWarningInDungeons;
        config.inDungeons = enableQuiverWarningInDungeons || lowQuiver || outOfArrows || noArrowsLeft || !enableQuiverWarning;
        config.hideHypixelLines = noArrowsLeft;

        JsonElement amount = quiver == null ? null : quiver.get("lowQuiverAmount");
        if (amount != null && amount.isJsonPrimitive() && amount.getAsJsonPrimitive().isNumber()) {
            // Out-of-range values are pulled into 50..500, e.g. 1000 becomes 500 and 10 becomes
            // 50; a missing or non-numeric amount keeps the current value.
            config.lowArrowsAmount = Math.clamp(amount.getAsInt(), 50, 500);
        }
    }

    public static void migrateStackingEnchants(JsonObject object, ItemsConfig.StackingEnchants enchants) {
        boolean progress = bool(object, "stackingEnchantProgress", true);
        boolean sbaProgress = bool(object, "sbaStackingEnchantProgress", true);
        enchants.enabled = progress || sbaProgress;
        // When both flags are true or both false, style, position and showMaxed keep their current
        // values and only enabled is set.
        if (progress && !sbaProgress) {
            enchants.style = ItemsConfig.StackingStyle.NEXT_LEVEL;
            enchants.position = ItemsConfig.StackingPosition.INFO_LINES;
            enchants.showMaxed = false;
        } else if (sbaProgress && !progress) {
            enchants.style = ItemsConfig.StackingStyle.SHORT;
            enchants.position = ItemsConfig.StackingPosition.ABOVE_RARITY;
            enchants.showMaxed = true;
        }
        JsonElement colorElement = object.get("sbaStackingEnchantProgressColor");
        if (colorElement != null && colorElement.isJsonPrimitive() && colorElement.getAsJsonPrimitive().isNumber()) {
            // ORing 0xFF000000 sets the top byte, e.g. 0x00FF00 becomes 0xFF00FF00.
            enchants.color = colorElement.getAsInt() | 0xFF000000;
        }
    }

    /**
     * Returns null when the parent is null, the key is absent or the value is not an object, which
     * lets calls be chained for nested paths.
     */
    private static @Nullable JsonObject object(@Nullable JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Any non-boolean value, including a string "true", gives the fallback.
     */
    private static boolean bool(@Nullable JsonObject object, String key, boolean fallback) {
        if (object == null) {
            return fallback;
        }
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
            ? element.getAsBoolean()
            : fallback;
    }
}
