/*
 * Tracks, per catalogue route key, the version last installed, and saves that map as JSON in
 * Waypointer's storage directory. load() builds the state. actionFor() weighs the recorded version
 * against the catalogue's and checks whether any route in the manager still carries that key's
 * pack. markInstalled() records a version and writes the file at once. isFrom() recognises
 * installed routes by a pack id of "catalog:" plus the key.
 */
package dev.altevo.skyme.features.waypointer.catalog;

import dev.altevo.skyme.features.waypointer.config.Storage;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RoutePack;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which catalogue versions are installed (kept in {@code catalog-installed.json}), and what
 * installing a catalogue route would do now.
 */
public final class CatalogInstallState {
    /** What the install button does for a catalogue route. */
    public enum Action {
        /** Not installed: install it. */
        INSTALL,
        /** The installed version is current. */
        INSTALLED,
        /** The installed copy is newer than the catalogue's. */
        LOCAL_NEWER,
        /** Installed, but its routes were deleted: install again. */
        REPAIR,
        /** A newer version is in the catalogue. */
        UPDATE
    }

    static final String FILE = "catalog-installed.json";

    /**
     * Route key to installed version, kept in insertion order so the saved file keeps the order
     * routes were installed in.
     */
    private Map<String, Integer> installed = new LinkedHashMap<>();

    public static CatalogInstallState load() {
        CatalogInstallState state = Storage.readJson(file(), CatalogInstallState.class);
        if (state == null) state = new CatalogInstallState();
        // A stored file may hold a null map; replacing it keeps the get in actionFor() and the put
        // in markInstalled() from failing.
        if (state.installed == null) state.installed = new LinkedHashMap<>();
        return state;
    }

    private static Path file() {
        return Storage.directory().resolve(FILE);
    }

    public Action actionFor(ActiveGroupManager manager, CatalogRouteSummary route) {
        Integer version = installed.get(route.key());
        boolean present = manager.allGroups().stream().anyMatch(group -> isFrom(group, route.key()));
        // With no record but routes already carrying the pack, the result is INSTALLED, not
        // INSTALL.
        if (version == null) return present ? Action.INSTALLED : Action.INSTALL;
        // A record with no matching route left means the routes were deleted, and REPAIR is chosen
        // before any version comparison.
        if (!present) return Action.REPAIR;
        // Recorded 3 against catalogue 4 gives UPDATE, recorded 5 against 4 gives LOCAL_NEWER, and
        // equal versions give INSTALLED.
        if (version < route.version()) return Action.UPDATE;
        return version > route.version() ? Action.LOCAL_NEWER : Action.INSTALLED;
    }

    /** Records an installed version and saves. */
    public void markInstalled(CatalogRouteSummary route) {
        installed.put(route.key(), route.version());
        // The whole map is written on every call, so each install is on disk before the next one.
        Storage.writeJson(file(), this);
    }

    public static RoutePack pack(CatalogRouteSummary route) {
        return RoutePack.catalog(route.key(), route.title());
    }

    public static boolean isFrom(WaypointGroup group, String key) {
        return group.routePack() != null && group.routePack().id().equals("catalog:" + key);
    }
}
