/*
 * Builds the Brigadier suggestion providers for the waypoints command arguments. Dynamic providers
 * read the manager (the current zone, its folders and routes, the target route) or the player each
 * time completions are asked for, so they follow the state at typing time. Fixed lists go through
 * fixed(), which attaches an empty tooltip. One RouteTargets, built from the same manager, serves
 * the route suggestions.
 */
package dev.altevo.skyme.features.waypointer.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RouteFolder;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonWaypointType;
import dev.altevo.skyme.features.waypointer.placement.PlayerWaypointPlacement;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Tab completions for the "/waypoints" arguments, read live from the routes of the current zone. */
final class WaypointerCommandSuggestions {
    /** A coordinate axis for {@link #suggestPlayerCoord(Axis)}. */
    enum Axis { X, Y, Z }

    /**
     * These seven colors are offered in this order whenever a hex color argument is completed.
     */
    private static final List<String> HEX_COLORS = List.of(
            "#4FE05A", "#FF3040", "#00BFFF", "#FFD24A", "#FF8800", "#B45CFF", "#FFFFFF");

    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    private final RouteTargets targets;

    WaypointerCommandSuggestions(ActiveGroupManager manager, WaypointerConfig config) {
        this.manager = manager;
        this.config = config;
        this.targets = new RouteTargets(manager);
    }

    /** Listed routes by name, with their list number as the tooltip. */
    SuggestionProvider<FabricClientCommandSource> suggestRoutes() {
        // Routes are suggested in list order, with their 1-based position as tooltip, so the third
        // listed route shows "#3". Routes with the same name are each suggested.
        return (context, builder) -> {
            List<WaypointGroup> listed = targets.listed();
            for (int i = 0; i < listed.size(); i++) {
                CommandHelpers.suggestText(builder, listed.get(i).name(), "#" + (i + 1));
            }
            return builder.buildFuture();
        };
    }

    /** Folder names of the current zone; quoted where a Brigadier string needs it. */
    SuggestionProvider<FabricClientCommandSource> suggestFolders(boolean quoted) {
        return (context, builder) -> {
            // With no current zone, no folders are suggested.
            Zone zone = manager.currentZone();
            if (zone != null) {
                for (RouteFolder folder : manager.foldersForZone(zone.id())) {
                    // When quoted, escapeIfRequired quotes names that aren't valid unquoted
                    // Brigadier strings, such as one containing a space. The tooltip always shows
                    // the raw name.
                    String name = quoted ? StringArgumentType.escapeIfRequired(folder.name()) : folder.name();
                    CommandHelpers.suggestText(builder, name, folder.name());
                }
            }
            return builder.buildFuture();
        };
    }

    SuggestionProvider<FabricClientCommandSource> suggestHexColors() {
        return fixed(HEX_COLORS);
    }

    SuggestionProvider<FabricClientCommandSource> suggestLoadModes() {
        return fixed(List.of("static", "sequence"));
    }

    SuggestionProvider<FabricClientCommandSource> suggestColorModes() {
        return fixed(List.of("one", "color", "gradient", "paint"));
    }

    SuggestionProvider<FabricClientCommandSource> suggestToggleStates() {
        return fixed(List.of("on", "off", "toggle"));
    }

    /** "current" and every known zone id. */
    SuggestionProvider<FabricClientCommandSource> suggestZoneTargets() {
        return (context, builder) -> {
            // "current" always comes first. Its tooltip is the current zone's display name, or
            // empty when there is no zone.
            CommandHelpers.suggestText(builder, "current", manager.currentZone() == null ? "" : manager.currentZone().displayName());
            // Every known id is offered with the display name Zone.fromId gives it as tooltip.
            for (String id : Zone.knownIds()) {
                CommandHelpers.suggestText(builder, id, Zone.fromId(id).displayName());
            }
            return builder.buildFuture();
        };
    }

    /** Labels ("1", "1.2") of the target route's waypoints, with the waypoint's name as tooltip. */
    SuggestionProvider<FabricClientCommandSource> suggestWaypointLabels() {
        return (context, builder) -> {
            WaypointGroup route = manager.targetRoute();
            if (route != null) {
                // Each waypoint's label comes from RouteTargets.label. A waypoint with a blank
                // name shows its coordinates as "x, y, z" instead.
                for (int i = 0; i < route.size(); i++) {
                    String name = route.get(i).name();
                    CommandHelpers.suggestText(builder, RouteTargets.label(route, i),
                            name.isBlank() ? route.get(i).x() + ", " + route.get(i).y() + ", " + route.get(i).z() : name);
                }
            }
            return builder.buildFuture();
        };
    }

    /** The next free "Route N" name of the current zone. */
    SuggestionProvider<FabricClientCommandSource> suggestNewRouteNames() {
        return (context, builder) -> {
            Zone zone = manager.currentZone();
            List<WaypointGroup> groups = zone == null ? List.of() : manager.groupsForZone(zone.id());
            // Counting starts at the zone's route count plus one and steps up while a route
            // already uses that name, ignoring case. With "Route 1" and "Route 3", the count
            // starts at 3, which is taken, so "Route 4" is suggested. With no zone, the result is
            // "Route 1".
            int number = groups.size() + 1;
            while (taken(groups, "Route " + number)) number++;
            CommandHelpers.suggestText(builder, "Route " + number, "");
            return builder.buildFuture();
        };
    }

    private static boolean taken(List<WaypointGroup> groups, String name) {
        return groups.stream().anyMatch(group -> group.name().equalsIgnoreCase(name));
    }

    /** The player's own block coordinate on one axis, placed as a new waypoint would be. */
    SuggestionProvider<FabricClientCommandSource> suggestPlayerCoord(Axis axis) {
        return (context, builder) -> {
            // When there is no player, no coordinate is suggested.
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                PlayerWaypointPlacement.BlockPosition position =
                        PlayerWaypointPlacement.fromPlayer(player.getX(), player.getY(), player.getZ(), config);
                int value = switch (axis) {
                    case X -> position.x();
                    case Y -> position.y();
                    case Z -> position.z();
                };
                builder.suggest(Integer.toString(value));
            }
            return builder.buildFuture();
        };
    }

    SuggestionProvider<FabricClientCommandSource> suggestWaypointFlags() {
        // Each Flag's id is offered, in declaration order.
        return fixed(java.util.Arrays.stream(WaypointerWaypointCommands.Flag.values()).map(flag -> flag.id).toList());
    }

    SuggestionProvider<FabricClientCommandSource> suggestDungeonTypes() {
        // The list is built once, when the provider is made. "none" comes first, then every
        // dungeon type in lower case. Locale.ROOT keeps the lowercasing independent of the system
        // locale.
        List<String> types = new java.util.ArrayList<>();
        types.add("none");
        for (DungeonWaypointType type : DungeonWaypointType.values()) types.add(type.name().toLowerCase(Locale.ROOT));
        return fixed(types);
    }

    /**
     * The same captured list is offered on every request, each value with an empty tooltip.
     */
    private static SuggestionProvider<FabricClientCommandSource> fixed(List<String> values) {
        return (context, builder) -> {
            for (String value : values) CommandHelpers.suggestText(builder, value, "");
            return builder.buildFuture();
        };
    }
}
