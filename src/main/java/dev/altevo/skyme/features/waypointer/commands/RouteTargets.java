package dev.altevo.skyme.features.waypointer.commands;

import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RouteFolder;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.screen.RouteFolderListModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Resolves the route <em>targeting</em> rules shared by the route commands: the target-route
 * notion, the listing rules, and route/folder/waypoint reference resolution.
 */
final class RouteTargets {
    /** Why a route is the target. */
    enum Reason {
        /** The route pinned as the recording target. */
        PINNED,
        /** The last route edited in this Zone. */
        EDITED,
        /** Neither pinned nor last edited. */
        FIRST
    }

    /** A resolved target route plus the rule that picked it. */
    record Target(WaypointGroup route, Reason reason) {}

    /** A resolved command reference: the value, or a feedback message explaining the failure. */
    record Lookup<T>(T value, Component error) {
        static <T> Lookup<T> of(T value) {
            return new Lookup<>(value, null);
        }

        /**
         * Callers must pass a non-null error, because ok() tests only for a null error.
         */
        static <T> Lookup<T> fail(Component error) {
            return new Lookup<>(null, error);
        }

        boolean ok() {
            return error == null;
        }
    }

    private final ActiveGroupManager manager;

    RouteTargets(ActiveGroupManager manager) {
        this.manager = manager;
    }

    /**
     * The current target route with the reason it was picked: the pinned recording target, else
     * the Zone's last-edited route, else any other target; {@code null} when there is none.
     */
    Target target() {
        WaypointGroup target = manager.targetRoute();
        if (target == null) {
            return null;
        }
        Zone zone = manager.currentZone();
        // Pinned takes precedence over last-edited. With no current Zone, EDITED cannot apply.
        Reason reason = target == manager.recordingTarget()
                ? Reason.PINNED
                : zone != null && target == manager.lastEditedRoute(zone.id()) ? Reason.EDITED : Reason.FIRST;
        return new Target(target, reason);
    }

    /** The target route, or the standard no-route-yet error. */
    Lookup<WaypointGroup> targetOrError() {
        WaypointGroup target = manager.targetRoute();
        return target != null ? Lookup.of(target)
                : Lookup.fail(Component.translatable("waypointer.command.error.no_target", zoneName()));
    }

    /**
     * Explicit routes of the current Zone in list order; temp/runtime-only routes never appear
     * under a number, but the target route always appears, appended at the tail when otherwise
     * unlisted.
     */
    List<WaypointGroup> listed() {
        Zone zone = manager.currentZone();
        List<WaypointGroup> listed = new java.util.ArrayList<>();
        if (zone != null) {
            for (WaypointGroup group : RouteFolderListModel.orderedRoutes(manager, zone.id())) {
                if (!group.temp() && !group.runtimeOnly()) {
                    listed.add(group);
                }
            }
        }
        WaypointGroup target = manager.targetRoute();
        // The target is appended even when it is temp or runtime-only, so it can still be chosen
        // by number.
        if (target != null && !listed.contains(target)) {
            listed.add(target);
        }
        // Rebuilt on every call, so numbers always reflect the current Zone and target.
        return List.copyOf(listed);
    }

    /** The displayed number of a listed route ({@code 0} when it is unlisted). */
    int number(WaypointGroup route) {
        // indexOf gives -1 for an unlisted route, which becomes 0. Listed numbers start at 1.
        return listed().indexOf(route) + 1;
    }

    /**
     * Resolves a route reference among the listed routes: a list number, else an exact
     * displayed-name match, else a unique prefix.
     */
    Lookup<WaypointGroup> route(String token) {
        String query = unquote(token);
        List<WaypointGroup> listed = listed();
        if (query.isEmpty()) {
            return Lookup.fail(Component.translatable("waypointer.command.error.route_missing"));
        }
        // The empty check above must come first, since allMatch is true on an empty string. A
        // digits-only token is always taken as a number, never as a name, and one too large for an
        // int parses to -1 and is reported as out of range.
        if (query.chars().allMatch(Character::isDigit)) {
            int number = parseNumber(query);
            return number >= 1 && number <= listed.size()
                    ? Lookup.of(listed.get(number - 1))
                    : Lookup.fail(Component.translatable(
                            "waypointer.command.error.route_number", query, listed.size(), zoneName()));
        }
        return byName(listed, query, WaypointGroup::name,
                count -> Component.translatable("waypointer.command.error.route_ambiguous", query, count),
                () -> Component.translatable("waypointer.command.error.route_not_found", query, zoneName()));
    }

    /** Resolves a folder reference in the current Zone: exact name, else unique prefix. */
    Lookup<RouteFolder> folder(String token) {
        String query = unquote(token);
        Zone zone = manager.currentZone();
        List<RouteFolder> folders = zone == null ? List.of() : manager.foldersForZone(zone.id());
        return byName(folders, query, RouteFolder::name,
                count -> Component.translatable("waypointer.command.error.folder_ambiguous", query, count),
                () -> Component.translatable("waypointer.command.error.folder_not_found", query, zoneName()));
    }

    /**
     * Resolves a waypoint reference in the map's own label space — "1", "1.2", optionally with a
     * leading "#". A bare number names a main waypoint; "main.sub" names the sub-th child of that
     * main waypoint. Either resolves to its internal index.
     */
    static Lookup<Integer> waypoint(WaypointGroup group, String token) {
        // A null token is treated as empty, but the error message shows the original token.
        String value = token == null ? "" : token.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        // The -1 limit keeps trailing empty parts, so "1." yields ["1", ""] and fails on the empty
        // sub instead of resolving to main 1.
        String[] parts = value.split("\\.", -1);
        int main = parts.length >= 1 && parts.length <= 2 ? parseNumber(parts[0]) : -1;
        // A bare main leaves sub at 0. An explicit "1.0" passes this check but is rejected by the
        // sub < 1 test below.
        int sub = parts.length == 2 ? parseNumber(parts[1]) : 0;
        if (main < 1 || sub < 0) {
            return Lookup.fail(Component.translatable("waypointer.command.error.waypoint_label", token));
        }
        int mainIndex = indexForMain(group, main);
        if (mainIndex < 0) {
            // An empty route gets its own message instead of a range of zero.
            return Lookup.fail(group.mainWaypointCount() == 0
                    ? Component.translatable("waypointer.command.error.route_empty", group.name())
                    : Component.translatable("waypointer.command.error.waypoint_range",
                    "#" + main, group.mainWaypointCount()));
        }
        if (parts.length == 1) {
            return Lookup.of(mainIndex);
        }
        // Children sit directly after their main waypoint. For example, with main at index 4 and
        // childEndExclusive 7, "x.2" resolves to 6, while "x.3" fails and reports 7 - 4 - 1 = 2
        // children.
        int subIndex = mainIndex + sub;
        if (sub < 1 || subIndex >= group.childEndExclusive(mainIndex)) {
            return Lookup.fail(Component.translatable("waypointer.command.error.subwaypoint_range",
                    "#" + main, group.childEndExclusive(mainIndex) - mainIndex - 1));
        }
        return Lookup.of(subIndex);
    }

    /** The user-facing label of a waypoint position, without a leading "#". */
    static String label(WaypointGroup group, int index) {
        String label = group.displayIndexLabel(index);
        return label.startsWith("#") ? label.substring(1) : label;
    }

    /** The internal index of the {@code main}-th main waypoint, skipping sub-waypoints. */
    private static int indexForMain(WaypointGroup group, int main) {
        int seen = 0;
        for (int index = 0; index < group.size(); index++) {
            if (group.isSubwaypoint(index)) {
                continue;
            }
            // Counts only main waypoints, so main is 1-based among them.
            if (++seen == main) {
                return index;
            }
        }
        return -1;
    }

    Component zoneName() {
        Zone zone = manager.currentZone();
        return zone == null
                ? Component.translatable("waypointer.command.this_zone")
                : Component.literal(zone.displayName());
    }

    /** Exact displayed-name match first (case-insensitive), then a unique prefix. */
    private static <T> Lookup<T> byName(List<T> items, String query, Function<T, String> nameOf,
            IntFunction<Component> ambiguous, Supplier<Component> notFound) {
        String needle = query.toLowerCase(Locale.ROOT);
        List<T> exact = new java.util.ArrayList<>();
        List<T> prefixed = new java.util.ArrayList<>();
        for (T item : items) {
            // Names are trimmed to match the already-trimmed query. Locale.ROOT keeps case folding
            // independent of the player's locale.
            String name = nameOf.apply(item).trim().toLowerCase(Locale.ROOT);
            if (name.equals(needle)) {
                exact.add(item);
            } else if (name.startsWith(needle)) {
                prefixed.add(item);
            }
        }
        // Exact matches win over prefixes. Two exact matches are ambiguous, not resolved by
        // prefix. Every name starts with an empty query, so an empty folder token resolves when
        // exactly one folder exists.
        List<T> pool = exact.isEmpty() ? prefixed : exact;
        if (pool.size() == 1) {
            return Lookup.of(pool.get(0));
        }
        return Lookup.fail(pool.isEmpty() ? notFound.get() : ambiguous.apply(pool.size()));
    }

    /** Strips one pair of surrounding quotes. */
    static String unquote(String text) {
        String value = text == null ? "" : text.trim();
        // The length check stops a lone quote character from being stripped. Mismatched quotes are
        // left as they are.
        if (value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    private static int parseNumber(String value) {
        try {
            // -1 is the failure value. Callers accept only numbers of 1 or more (subs of 0 or
            // more), so it never collides with a valid value.
            return value == null || value.isBlank() ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
