/*
 * Migrates a loaded JSON config tree when built-in defaults change, based on the version stored at
 * general.defaultsVersion. Entries in CHANGES newer than that version write the former default
 * only where the key is absent, so an older file keeps behaving as before. Entries in TURNED_ON
 * newer than that version overwrite the key unconditionally. The result says whether the tree was
 * modified, and the stored version is not updated here.
 */
package dev.altevo.skyme.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class DefaultChanges {
    public static final int CURRENT = 10;

    /**
     * version is the defaults version that introduced the change, path is a dot-separated key path
     * from the root, and oldValue is the value to write.
     */
    record Change(int version, String path, JsonElement oldValue) {
    }

    static final List<Change> CHANGES = List.of(
            new Change(1, "slayer.skyhanni.rngMeterDisplay.enabled", new JsonPrimitive(true)),
            new Change(1, "islandHud.endHud.enabled", new JsonPrimitive(true)),
            new Change(2, "rift.everywhere.timer.percentage", new JsonPrimitive(true)),
            new Change(3, "superAnimations.enabled", new JsonPrimitive(true)),
            new Change(4, "auctionBazaar.bazaarQuickQuantities.enabled", new JsonPrimitive(true)),
            new Change(5, "superAnimations.vault.playOn", new JsonPrimitive("EVERY_TIME")),
            new Change(6, "superAnimations.lava.playOn", new JsonPrimitive("EVERY_TIME")),
            new Change(7, "superAnimations.slayer.playOn", new JsonPrimitive("EVERY_TIME")),
            new Change(8, "auctionBazaar.tools.snipeAlerts", new JsonPrimitive(true)),
            new Change(8, "auctionBazaar.tools.priceAlertChat", new JsonPrimitive(true)),
            new Change(10, "misc.trevor.dataTracker", new JsonPrimitive(true))
    );

    static final List<Change> TURNED_ON = List.of(
            new Change(9, "general.sendCommandLinksDirectly", new JsonPrimitive(true)),
            new Change(10, "hudEditorFilter.hereOnly", new JsonPrimitive(true))
    );

    private DefaultChanges() {
    }

    static boolean keepOldDefaults(JsonObject root) {
        int fileVersion = fileVersion(root);
        boolean changed = false;
        for (Change change : CHANGES) {
            // Only changes newer than the file's version apply. With fileVersion 7, the two
            // version-8 entries and the version-10 entry run here, and both TURNED_ON entries run
            // below.
            if (change.version() <= fileVersion) continue;
            String[] parts = change.path().split("\\.");
            JsonObject current = root;
            for (int i = 0; i < parts.length - 1; i++) {
                JsonElement next = current.get(parts[i]);
                // A missing or null parent becomes an empty object, and everything below it is
                // then created too. The leaf is therefore written, so the tree is only altered
                // when changed becomes true.
                if (next == null || next.isJsonNull()) {
                    JsonObject empty = new JsonObject();
                    current.add(parts[i], empty);
                    next = empty;
                }
                // A non-object parent, such as a primitive at "tools", means the path cannot hold
                // the key, so this change is skipped.
                if (!next.isJsonObject()) {
                    current = null;
                    break;
                }
                current = next.getAsJsonObject();
            }
            String key = parts[parts.length - 1];
            if (current != null && !current.has(key)) {
                current.add(key, change.oldValue().deepCopy());
                changed = true;
            }
        }
        for (Change change : TURNED_ON) {
            if (change.version() <= fileVersion) continue;
            JsonObject parent = objectAt(root, change.path());
            if (parent == null) continue;
            // Writes the leaf even if it already exists. For hudEditorFilter.hereOnly, the parent
            // is hudEditorFilter and the key is hereOnly.
            parent.add(change.path().substring(change.path().lastIndexOf('.') + 1), change.oldValue().deepCopy());
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the parent of the path's last segment, creating missing or null parents along the
     * way. Returns null if a parent is not an object.
     */
    private static @Nullable JsonObject objectAt(JsonObject root, String path) {
        String[] parts = path.split("\\.");
        JsonObject current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            JsonElement next = current.get(parts[i]);
            if (next == null || next.isJsonNull()) {
                JsonObject empty = new JsonObject();
                current.add(parts[i], empty);
                next = empty;
            }
            if (!next.isJsonObject()) return null;
            current = next.getAsJsonObject();
        }
        return current;
    }

    /**
     * Returns 0 when general, defaultsVersion or a numeric value is missing, so every change
     * applies to such a file.
     */
    static int fileVersion(JsonObject root) {
        JsonElement general = root.get("general");
        if (general == null || !general.isJsonObject()) return 0;
        JsonElement version = general.getAsJsonObject().get("defaultsVersion");
        return version != null && version.isJsonPrimitive() && version.getAsJsonPrimitive().isNumber()
                ? version.getAsInt()
                : 0;
    }

    public static boolean keepOldDefaultsForTesting(JsonObject root) {
        return keepOldDefaults(root);
    }
}
