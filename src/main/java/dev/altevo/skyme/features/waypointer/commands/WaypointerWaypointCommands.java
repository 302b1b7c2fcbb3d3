/*
 * Builds the Brigadier client-command nodes that edit single waypoints, and holds the handlers
 * those nodes run. Each builder returns a literal node for the caller to register. Most handlers
 * follow the same path: they resolve the targeted route and turn a waypoint reference into a
 * 0-based index through find. They then change the WaypointGroup, announce the change through
 * routes.changed or manager.fireDataChanged, and finally send chat feedback. Handlers return 0
 * after reporting a failure, and 1 or a count on success. Player positions pass through
 * PlayerWaypointPlacement, and new or moved waypoints pass through DungeonRoomWaypointPlacement,
 * whose refusals become an "unavailable" error.
 */
package dev.altevo.skyme.features.waypointer.commands;

import static dev.altevo.skyme.features.waypointer.commands.CommandHelpers.error;
import static dev.altevo.skyme.features.waypointer.commands.CommandHelpers.info;
import static dev.altevo.skyme.features.waypointer.commands.CommandHelpers.routeName;
import static dev.altevo.skyme.features.waypointer.commands.CommandHelpers.routeSuccess;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomRouteLibrary;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomWaypointPlacement;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonWaypointSkipRules;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonWaypointType;
import dev.altevo.skyme.features.waypointer.i18n.Counts;
import dev.altevo.skyme.features.waypointer.input.WaypointAddFlow;
import dev.altevo.skyme.features.waypointer.input.WaypointerKeybinds;
import dev.altevo.skyme.features.waypointer.placement.PlayerWaypointPlacement;
import dev.altevo.skyme.features.waypointer.screen.SettingsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class WaypointerWaypointCommands {
    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    private final WaypointerCommandSuggestions suggestions;
    private final WaypointerRouteCommands routes;
    /**
     * One WaypointAddFlow instance is told about every waypoint that this object's add, insert and
     * addsub handlers create.
     */
    private final WaypointAddFlow addFlow = new WaypointAddFlow();

    WaypointerWaypointCommands(ActiveGroupManager manager, WaypointerConfig config, WaypointerCommandSuggestions suggestions, WaypointerRouteCommands routes) {
        this.manager = manager;
        this.config = config;
        this.suggestions = suggestions;
        this.routes = routes;
    }

    LiteralArgumentBuilder<FabricClientCommandSource> waypointsCommand() {
        // The command result is the route's waypoint count, as returned by runListWaypoints.
        return literal("waypoints").executes(context -> runListWaypoints(context.getSource()));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> addCommand() {
        // A bare "add" uses the player's position and an empty name. "add at x y z [name]" uses
        // the typed coordinates. "add <name>" takes the rest of the line as the name. Brigadier
        // prefers a matching literal child, so a name whose first word is exactly "at" is sent to
        // the coordinate branch.
        return literal("add")
            .executes(context -> runAdd(context.getSource(), ""))
            .then(atCoordinates((context, name) -> runAddAt(context.getSource(), coordinate(context, "x"), coordinate(context, "y"), coordinate(context, "z"), name)))
            .then(argument("name", StringArgumentType.greedyString()).executes(context -> runAdd(context.getSource(), StringArgumentType.getString(context, "name"))));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> insertCommand() {
        // The form is "insert <before> [at x y z [name] | name]". The coordinate branch passes an
        // int array, and the other branches pass null. Null makes runInsert fall back to the
        // player's position.
        return literal("insert").then(label("before")
            .executes(context -> runInsert(context.getSource(), labelArg(context, "before"), "", null))
            .then(atCoordinates((context, name) -> runInsert(context.getSource(), labelArg(context, "before"), name, new int[] {coordinate(context, "x"), coordinate(context, "y"), coordinate(context, "z")})))
            .then(argument("name", StringArgumentType.greedyString())
                .executes(context -> runInsert(context.getSource(), labelArg(context, "before"), StringArgumentType.getString(context, "name"), null))));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> removeCommand() {
        // This does the same thing as "waypoint <w> remove".
        return literal("remove")
            .then(label("waypoint").executes(context -> runRemove(context.getSource(), labelArg(context, "waypoint"))));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> moveCommand() {
        // Both arguments are waypoint labels resolved against the same target route. The first
        // label is the waypoint to move, and the second is the index it should end up at.
        return literal("move").then(label("waypoint").then(label("to").executes(context -> runMoveTo(context.getSource(), labelArg(context, "waypoint"), labelArg(context, "to")))));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> skipCommand() {
        // Acts on every active group through the keybind logic, not only on the route the other
        // commands target.
        return literal("skip").executes(context -> runSkip(context.getSource()));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> unskipCommand() {
        return literal("unskip").executes(context -> runUnskip(context.getSource()));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> skipToCommand() {
        // Shares runSetCurrent with "waypoint <w> current".
        return literal("skipto")
            .then(label("waypoint").executes(context -> runSetCurrent(context.getSource(), labelArg(context, "waypoint"))));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> resetCommand() {
        return literal("reset").executes(context -> runReset(context.getSource()));
    }

    LiteralArgumentBuilder<FabricClientCommandSource> waypointCommand() {
        // "waypoint <w>" on its own prints that waypoint's row. "up" passes a delta of -1 (toward
        // index 0) and "down" passes +1. The radius argument is limited to 0 through 100 by
        // DoubleArgumentType, so runSetRadius never sees a negative value. "flag <name>" with no
        // state defaults to "toggle".
        return literal("waypoint")
            .then(label("waypoint")
                .executes(context -> runInfo(context.getSource(), labelArg(context, "waypoint")))
                .then(literal("rename")
                    .executes(context -> runRename(context.getSource(), labelArg(context, "waypoint"), ""))
                    .then(argument("name", StringArgumentType.greedyString())
                        .executes(context -> runRename(context.getSource(), labelArg(context, "waypoint"), StringArgumentType.getString(context, "name")))))
                .then(literal("here").executes(context -> runMoveHere(context.getSource(), labelArg(context, "waypoint"))))
                .then(literal("at").then(coordinates(builder -> builder
                    .executes(context -> runMoveAt(context.getSource(), labelArg(context, "waypoint"), coordinate(context, "x"), coordinate(context, "y"), coordinate(context, "z"))))))
                .then(literal("up").executes(context -> runStep(context.getSource(), labelArg(context, "waypoint"), -1)))
                .then(literal("down").executes(context -> runStep(context.getSource(), labelArg(context, "waypoint"), 1)))
                .then(literal("color")
                    .then(literal("reset").executes(context -> runResetColor(context.getSource(), labelArg(context, "waypoint"))))
                    .then(argument("hex", StringArgumentType.word())
                        .suggests(suggestions.suggestHexColors())
                        .executes(context -> runSetColor(context.getSource(), labelArg(context, "waypoint"), StringArgumentType.getString(context, "hex")))))
                .then(literal("radius")
                    .then(argument("blocks", DoubleArgumentType.doubleArg(0, 100))
                        .executes(context -> runSetRadius(context.getSource(), labelArg(context, "waypoint"), DoubleArgumentType.getDouble(context, "blocks")))))
                .then(literal("current").executes(context -> runSetCurrent(context.getSource(), labelArg(context, "waypoint"))))
                .then(literal("enable").executes(context -> runSetDisabled(context.getSource(), labelArg(context, "waypoint"), false)))
                .then(literal("disable").executes(context -> runSetDisabled(context.getSource(), labelArg(context, "waypoint"), true)))
                .then(literal("sub").executes(context -> runToggleSubwaypoint(context.getSource(), labelArg(context, "waypoint"))))
                .then(literal("addsub")
                    .executes(context -> runAddSubwaypoint(context.getSource(), labelArg(context, "waypoint"), ""))
                    .then(argument("name", StringArgumentType.greedyString())
                        .executes(context -> runAddSubwaypoint(context.getSource(), labelArg(context, "waypoint"), StringArgumentType.getString(context, "name")))))
                .then(literal("flag")
                    .then(argument("flag", StringArgumentType.word()).suggests(suggestions.suggestWaypointFlags())
                        .executes(context -> runSetFlag(context.getSource(), labelArg(context, "waypoint"), StringArgumentType.getString(context, "flag"), "toggle"))
                        .then(argument("state", StringArgumentType.word()).suggests(suggestions.suggestToggleStates())
                            .executes(context -> runSetFlag(context.getSource(), labelArg(context, "waypoint"), StringArgumentType.getString(context, "flag"), StringArgumentType.getString(context, "state"))))))
                .then(literal("type")
                    .then(argument("type", StringArgumentType.word()).suggests(suggestions.suggestDungeonTypes())
                        .executes(context -> runSetType(context.getSource(), labelArg(context, "waypoint"), StringArgumentType.getString(context, "type")))))
                .then(literal("appearance").executes(context -> runOpenAppearance(context.getSource(), labelArg(context, "waypoint"))))
                .then(literal("remove").executes(context -> runRemove(context.getSource(), labelArg(context, "waypoint")))));
    }

    private RequiredArgumentBuilder<FabricClientCommandSource, String> label(String name) {
        // A single-word argument, so a waypoint reference cannot contain spaces. Suggestions come
        // from the route's waypoint labels.
        return argument(name, StringArgumentType.word()).suggests(suggestions.suggestWaypointLabels());
    }

    private static String labelArg(CommandContext<FabricClientCommandSource> context, String name) {
        // Returns the raw typed reference. Resolving it to an index happens in find or
        // RouteTargets.
        return StringArgumentType.getString(context, name);
    }

    private static int coordinate(CommandContext<FabricClientCommandSource> context, String name) {
        // Block coordinates are ints, with no range limit beyond what
        // IntegerArgumentType.integer() accepts.
        return IntegerArgumentType.getInteger(context, name);
    }

    int runListWaypoints(FabricClientCommandSource source) {
        // Returns 0 with no output of its own when no route is targeted.
        WaypointGroup route = routes.targetOrError(source);
        if (route == null) return 0;
        // Header with route name and waypoint count, then one row per waypoint (at most 20).
        info(source, Component.empty().append(routeName(route))
            .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Counts.of("waypoint", route.size()).copy().withStyle(ChatFormatting.GRAY)));
        // The list is capped at 20 rows. For example, a 25-waypoint route prints rows 0 to 19,
        // then a "more" line carrying 5.
        int shown = Math.min(route.size(), 20);
        for (int i = 0; i < shown; i++) info(source, waypointLine(route, i));
        if (route.size() > shown) {
            info(source, Component.translatable("waypointer.command.waypoints.more", route.size() - shown)
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        // The command result is the full waypoint count even when rows were cut off. An empty
        // route prints only the header and returns 0, the same value as a failure.
        return route.size();
    }

    /** One row: index label, coordinates, optional name and a current marker; rows before the current one are grayed. */
    private static Component waypointLine(WaypointGroup route, int index) {
        // Colour precedence: disabled is dark gray whatever its position. Otherwise rows before
        // the current index are gray, the current row is yellow, and later rows are white. With
        // currentIndex 2, rows 0 and 1 are gray, row 2 is yellow and row 3 on are white.
        Waypoint waypoint = route.get(index);
        ChatFormatting state = waypoint.isDisabled() ? ChatFormatting.DARK_GRAY
            : index < route.currentIndex() ? ChatFormatting.GRAY
            : index == route.currentIndex() ? ChatFormatting.YELLOW : ChatFormatting.WHITE;
        // Sub-waypoints are indented by five spaces instead of two, so they read as nested under
        // their main waypoint. The index label itself comes from displayIndexLabel.
        MutableComponent line = Component.literal((route.isSubwaypoint(index) ? "     " : "  ")
            + route.displayIndexLabel(index) + "  ").withStyle(ChatFormatting.DARK_GRAY);
        line.append(Component.literal(coordinates(waypoint)).withStyle(state));
        if (waypoint.hasName()) {
            line.append(Component.literal("  " + waypoint.name()).withStyle(ChatFormatting.GRAY));
        }
        // Only the row whose index equals currentIndex gets the yellow "current" marker.
        if (index == route.currentIndex()) {
            line.append(Component.literal("  ").append(Component.translatable("waypointer.command.waypoints.current"))
                .withStyle(ChatFormatting.YELLOW));
        }
        return line;
    }

    int runInfo(FabricClientCommandSource source, String waypointRef) {
        // find has already reported any lookup error, so a null here just ends the command.
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        info(source, Component.empty().append(routeName(found.route))
            .append(Component.literal(" › ").withStyle(ChatFormatting.DARK_GRAY))
            .append(waypointLine(found.route, found.index)));
        return 1;
    }

    int runAdd(FabricClientCommandSource source, String name) {
        // A null position means playerPosition already reported that no player is in the world.
        int[] position = playerPosition(source);
        return position == null ? 0 : runAddAt(source, position[0], position[1], position[2], name);
    }

    int runAddAt(FabricClientCommandSource source, int x, int y, int z, String name) {
        // A negative index is the only failure signal addPersistentWaypointAt gives. It means the
        // waypoint could not be stored at that position.
        if (addPersistentWaypointAt(manager, config, addFlow, x, y, z, name) < 0) {
            error(source, DungeonRoomWaypointPlacement.unavailableMessage());
            return 0;
        }
        return 1;
    }

    /**
     * Static, with all dependencies passed in, so it needs no instance of this class. It returns
     * the new waypoint's index, or -1 when DungeonRoomWaypointPlacement refuses the position. It
     * notifies through manager.fireDataChanged instead of routes.changed.
     */
    static int addPersistentWaypointAt(ActiveGroupManager manager, WaypointerConfig config, WaypointAddFlow addFlow,
                                      int x, int y, int z, String name) {
        // Always adds to the active group, creating one if needed, and passes along the config's
        // skip-ahead setting. It does not use the route the other commands target.
        WaypointGroup route = manager.getOrCreateActiveGroup(config.skipAheadMechanicEnabled());
        Waypoint waypoint = storedCommandWaypoint(route, config, x, y, z, name);
        if (waypoint == null) return -1;
        route.add(waypoint);
        // The appended waypoint sits at the last index. After an add that brings the size to 4,
        // the index is 3.
        int index = route.size() - 1;
        addFlow.afterWaypointAdded(route, index, config.showWaypointChatShareButtons());
        // The add flow runs before the data-changed event, so anything the flow changes is
        // included in that notification.
        manager.fireDataChanged();
        return index;
    }

    int runInsert(FabricClientCommandSource source, String waypointRef, String name, int[] coordinates) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        // Explicit coordinates win. Otherwise the player's position is used, and null there has
        // already produced an error.
        int[] position = coordinates != null ? coordinates : playerPosition(source);
        if (position == null) return 0;
        // The new waypoint takes the referenced waypoint's index.
        if (insertPersistentWaypointAt(found.route, config, addFlow, found.index, position[0], position[1], position[2], name) < 0) {
            // Unlike runAddAt, this uses the route-specific form of the unavailable message.
            error(source, DungeonRoomWaypointPlacement.unavailableMessage(found.route));
            return 0;
        }
        // insertPersistentWaypointAt does not notify anyone, so the change is announced here only
        // after a successful insert.
        routes.changed(found.route);
        return 1;
    }

    static int insertPersistentWaypointAt(WaypointGroup route, WaypointerConfig config, WaypointAddFlow addFlow,
                                         int insertAt, int x, int y, int z, String name) {
        // insertAt may equal route.size(), which appends. For a 3-waypoint route, indices 0
        // through 3 are accepted. A null route or an index outside that range returns -1 without
        // building a waypoint.
        if (route == null || insertAt < 0 || insertAt > route.size()) return -1;
        Waypoint waypoint = storedCommandWaypoint(route, config, x, y, z, name);
        if (waypoint == null) return -1;
        route.insert(insertAt, waypoint);
        addFlow.afterWaypointAdded(route, insertAt, config.showWaypointChatShareButtons());
        return insertAt;
    }

    private static Waypoint storedCommandWaypoint(WaypointGroup route, WaypointerConfig config,
                                                 int x, int y, int z, String name) {
        // Only dungeon routes get default flags, derived by DungeonWaypointSkipRules from the
        // block position. Every other route kind starts with no flags.
        int flags = route != null && route.routeKind() == WaypointGroup.RouteKind.DUNGEON
            ? DungeonWaypointSkipRules.defaultFlagsAt(x, y, z) : 0;
        // The name is trimmed, with null treated as empty. The colour comes from the configured
        // default. The result may be null when DungeonRoomWaypointPlacement will not store the
        // point, and every caller checks for that.
        return DungeonRoomWaypointPlacement.toStoredWaypoint(route, new Waypoint(
            x, y, z, name == null ? "" : name.trim(), config.defaultWaypointColor(), flags, 0));
    }

    int runAddSubwaypoint(FabricClientCommandSource source, String parentRef, String name) {
        // The new sub-waypoint is placed at the player's position; this command has no coordinate
        // form.
        Found found = find(source, parentRef);
        if (found == null) return 0;
        int[] position = playerPosition(source);
        if (position == null) return 0;
        WaypointGroup route = found.route;
        // When the reference is itself a sub-waypoint, its parent main waypoint is used, so
        // "addsub" on a child adds a sibling. A negative parent index is rejected below.
        int mainIndex = route.isSubwaypoint(found.index) ? route.parentMainIndex(found.index) : found.index;
        Waypoint waypoint = storedCommandWaypoint(route, config,
            position[0], position[1], position[2], name);
        if (mainIndex < 0 || waypoint == null) {
            error(source, DungeonRoomWaypointPlacement.unavailableMessage(route));
            return 0;
        }
        // Inserts at the position childEndExclusive gives for the main waypoint, and the waypoint
        // is marked as a sub-waypoint on the way in.
        int at = route.childEndExclusive(mainIndex);
        route.insert(at, waypoint.withSubwaypoint(true));
        // As with runToggleSubwaypoint, having a sub-waypoint on the route switches skip-ahead
        // off.
        if (route.skipAheadEnabled()) route.setSkipAheadEnabled(false);
        addFlow.afterWaypointAdded(route, at, config.showWaypointChatShareButtons());
        routes.changed(route);
        return 1;
    }

    int runRemove(FabricClientCommandSource source, String waypointRef) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        // The label and waypoint are captured before removal, because afterwards found.index names
        // a different waypoint or is out of range.
        String label = route.displayIndexLabel(found.index);
        Waypoint removed = route.get(found.index);
        route.remove(found.index);
        routes.changed(route);
        routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.removed_at", label,
            coordinates(removed)));
        return 1;
    }

    int runMoveTo(FabricClientCommandSource source, String waypointRef, String targetRef) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        // The target reference is resolved against the same route as the waypoint being moved. A
        // failed lookup reports its own error text.
        RouteTargets.Lookup target = RouteTargets.waypoint(found.route, targetRef);
        if (!target.ok()) {
            error(source, target.error());
            return 0;
        }
        WaypointGroup route = found.route;
        // The "from" label is read before the move, since labels follow index positions. The "to"
        // label is read afterwards at the target index, where the moved waypoint now sits.
        String from = route.displayIndexLabel(found.index);
        route.move(found.index, (Integer) target.value());
        routes.changed(route);
        routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.moved_to",
            from, route.displayIndexLabel((Integer) target.value())));
        return 1;
    }

    int runStep(FabricClientCommandSource source, String waypointRef, int delta) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        String label = route.displayIndexLabel(found.index);
        // moveBy returns the resulting index. Getting the same index back means the waypoint could
        // not move, for example "up" on index 0, and that is reported as an edge error.
        int newIndex = route.moveBy(found.index, delta);
        if (newIndex == found.index) {
            error(source, Component.translatable("waypointer.command.waypoint.move_edge", label));
            return 0;
        }
        routes.changed(route);
        routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.moved_to",
            label, route.displayIndexLabel(newIndex)));
        return 1;
    }

    int runMoveHere(FabricClientCommandSource source, String waypointRef) {
        // Resolves the player's block position, then delegates to runMoveAt.
        int[] position = playerPosition(source);
        return position == null ? 0 : runMoveAt(source, waypointRef, position[0], position[1], position[2]);
    }

    int runMoveAt(FabricClientCommandSource source, String waypointRef, int x, int y, int z) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        // A false return means DungeonRoomWaypointPlacement refused to store the waypoint at those
        // coordinates. Nothing is announced in that case.
        if (!DungeonRoomWaypointPlacement.moveWaypointToStoredPosition(found.route, found.index, x, y, z)) {
            error(source, DungeonRoomWaypointPlacement.unavailableMessage(found.route));
            return 0;
        }
        routes.changed(found.route);
        // The message repeats the x, y and z passed in.
        routeSuccess(source, found.route, Component.translatable("waypointer.command.waypoint.repositioned",
            found.route.displayIndexLabel(found.index), x + ", " + y + ", " + z));
        return 1;
    }

    int runRename(FabricClientCommandSource source, String waypointRef, String name) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        // A blank or null name becomes empty. That clears the name, and the message below switches
        // to the "name cleared" text.
        String trimmed = name == null ? "" : name.trim();
        WaypointGroup route = found.route;
        route.set(found.index, route.get(found.index).withName(trimmed));
        routes.changed(route);
        routeSuccess(source, route, trimmed.isEmpty()
            ? Component.translatable("waypointer.command.waypoint.name_cleared", route.displayIndexLabel(found.index))
            : Component.translatable("waypointer.command.waypoint.renamed_to", route.displayIndexLabel(found.index), trimmed));
        return 1;
    }

    int runSetColor(FabricClientCommandSource source, String waypointRef, String hex) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        // parseRgb returns null for text it cannot read as a colour, and that becomes an error
        // naming the input.
        Integer color = WaypointerRouteCommands.parseRgb(hex);
        if (color == null) {
            error(source, Component.translatable("waypointer.command.error.hex_value", hex));
            return 0;
        }
        WaypointGroup route = found.route;
        // Locks the waypoint's colour and turns paint mode off so the colour sticks.
        route.lockWaypointColor(found.index, color);
        route.setPaintEnabled(false);
        routes.changed(route);
        routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.color",
            route.displayIndexLabel(found.index), WaypointerRouteCommands.formatRgb(color)));
        return 1;
    }

    int runResetColor(FabricClientCommandSource source, String waypointRef) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        // Only the lock is removed. Paint mode, which runSetColor switches off, is left as it is.
        route.unlockWaypointColor(found.index);
        routes.changed(route);
        routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.color_reset",
            route.displayIndexLabel(found.index)));
        return 1;
    }

    int runSetRadius(FabricClientCommandSource source, String waypointRef, double blocks) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        // The radius is within 0 to 100 because of the argument type. A value of 0 gets the
        // "default radius" message instead of a block count.
        route.set(found.index, route.get(found.index).withRadius(blocks));
        routes.changed(route);
        String label = route.displayIndexLabel(found.index);
        routeSuccess(source, route, blocks <= 0.0
            ? Component.translatable("waypointer.command.waypoint.radius_default", label)
            : Component.translatable("waypointer.command.waypoint.radius",
            label, WaypointerRouteCommands.formatBlocks(blocks)));
        return 1;
    }

    int runSetDisabled(FabricClientCommandSource source, String waypointRef, boolean disabled) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        // Disabled waypoints stay in the route. waypointLine shows them in dark gray.
        route.setWaypointDisabled(found.index, disabled);
        routes.changed(route);
        routeSuccess(source, route, Component.translatable(disabled ? "waypointer.command.waypoint.disabled"
                : "waypointer.command.waypoint.enabled",
            route.displayIndexLabel(found.index)));
        return 1;
    }

    int runToggleSubwaypoint(FabricClientCommandSource source, String waypointRef) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        // A false return means the toggle was refused. Index 0 gets the "first waypoint" message,
        // and any other index gets the "no main waypoint" message.
        if (!route.toggleSubwaypoint(found.index)) {
            error(source, Component.translatable(found.index == 0
                ? "waypointer.screen.group_edit.menu.subwaypoint_first"
                : "waypointer.screen.group_edit.menu.subwaypoint_no_main"));
            return 0;
        }
        int index = found.index;
        // The state is read again after the toggle to learn which way it went.
        boolean subwaypoint = route.isSubwaypoint(index);
        // Turning a waypoint into a sub-waypoint disables skip-ahead on the route.
        if (subwaypoint && route.skipAheadEnabled()) route.setSkipAheadEnabled(false);
        routes.changed(route);
        routeSuccess(source, route, Component.translatable(subwaypoint
                ? "waypointer.command.waypoint.subwaypoint" : "waypointer.command.waypoint.main",
            route.displayIndexLabel(index)));
        return 1;
    }

    int runSetFlag(FabricClientCommandSource source, String waypointRef, String flagName, String state) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        // Checks run in order: flag name, then sub-waypoint scope, then dungeon scope, then the
        // state word. Flags with ANY scope pass both scope checks.
        Flag flag = Flag.parse(flagName);
        if (flag == null) {
            error(source, Component.translatable("waypointer.command.error.flag", flagName));
            return 0;
        }
        WaypointGroup route = found.route;
        if (flag.scope == Flag.Scope.SUBWAYPOINT && !route.isSubwaypoint(found.index)) {
            error(source, Component.translatable("waypointer.command.error.flag_subwaypoint",
                Component.translatable(flag.labelKey), route.displayIndexLabel(found.index)));
            return 0;
        }
        if (flag.scope == Flag.Scope.DUNGEON && route.routeKind() != WaypointGroup.RouteKind.DUNGEON) {
            error(source, Component.translatable("waypointer.command.error.flag_dungeon",
                Component.translatable(flag.labelKey)));
            return 0;
        }
        Waypoint waypoint = route.get(found.index);
        // The current bit is passed in so that "toggle" can flip it. A null result means the state
        // word was not recognised.
        Boolean enabled = WaypointerRouteCommands.parseToggleState(state, waypoint.hasFlag(flag.bit));
        if (enabled == null) {
            error(source, Component.translatable("waypointer.command.error.state_value", state));
            return 0;
        }
        // Sets or clears only this flag's bit. With flags 96 (tiny and filled), disabling filled
        // (64) gives 96 & ~64 = 32. Enabling line-of-sight (256) on 32 gives 288.
        route.set(found.index, waypoint.withFlags(enabled ? waypoint.flags() | flag.bit : waypoint.flags() & ~flag.bit));
        routes.changed(route);
        routeSuccess(source, route, Component.translatable(enabled
                ? "waypointer.command.waypoint.flag_on" : "waypointer.command.waypoint.flag_off",
            route.displayIndexLabel(found.index), Component.translatable(flag.labelKey)));
        return 1;
    }

    int runSetType(FabricClientCommandSource source, String waypointRef, String typeName) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        // Types exist only on dungeon routes. The error reuses the dungeon-only flag message, with
        // the types title as its subject.
        if (route.routeKind() != WaypointGroup.RouteKind.DUNGEON) {
            error(source, Component.translatable("waypointer.command.error.flag_dungeon",
                Component.translatable("waypointer.screen.group_edit.control.types.title")));
            return 0;
        }
        // Input is trimmed, lowercased and has hyphens turned into underscores, so "Foo-Bar" is
        // compared as "foo_bar" against lowercased enum names.
        String wanted = typeName == null ? "" : typeName.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        Waypoint waypoint = route.get(found.index);
        if (wanted.equals("none")) {
            // "none" clears every bit in the 0xff000 mask and keeps all other flag bits.
            route.set(found.index, waypoint.withFlags(waypoint.flags() & ~0xff000));
            routes.changed(route);
            routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.type_cleared",
                route.displayIndexLabel(found.index)));
            return 1;
        }
        DungeonWaypointType type = dungeonType(wanted);
        if (type == null) {
            error(source, Component.translatable("waypointer.command.error.type", typeName));
            return 0;
        }
        // applyExclusive computes the new flag word from the old one for the chosen type.
        route.set(found.index, waypoint.withFlags(type.applyExclusive(waypoint.flags())));
        routes.changed(route);
        routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.type_set",
            route.displayIndexLabel(found.index), Component.translatable(typeKey(type))));
        return 1;
    }

    /**
     * Expects a name that is already lowercased and uses underscores. It does a linear scan over
     * the enum and returns null when nothing matches.
     */
    static DungeonWaypointType dungeonType(String name) {
        for (DungeonWaypointType type : DungeonWaypointType.values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(name)) return type;
        }
        return null;
    }

    static String typeKey(DungeonWaypointType type) {
        // Builds the translation key from the lowercased enum name.
        return "waypointer.dungeon.waypoint_type." + type.name().toLowerCase(Locale.ROOT);
    }

    int runOpenAppearance(FabricClientCommandSource source, String waypointRef) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        // A false return is reported with the room-copy message.
        if (!SettingsScreen.openWaypointAppearance(manager, config, found.route, found.index)) {
            error(source, Component.translatable("waypointer.screen.group_edit.menu.appearance.room_copy"));
            return 0;
        }
        return 1;
    }

    int runSetCurrent(FabricClientCommandSource source, String waypointRef) {
        Found found = find(source, waypointRef);
        if (found == null) return 0;
        WaypointGroup route = found.route;
        int target = found.index;
        // The change goes through DungeonRoomRouteLibrary.applyProgress rather than straight onto
        // the route, and is then announced through manager.fireDataChanged rather than
        // routes.changed.
        DungeonRoomRouteLibrary.applyProgress(manager, route, group -> group.setCurrentTargetIndex(target));
        manager.fireDataChanged();
        routeSuccess(source, route, Component.translatable("waypointer.command.waypoint.current",
            route.displayIndexLabel(Math.min(route.currentIndex(), route.size() - 1))));
        return 1;
    }

    int runReset(FabricClientCommandSource source) {
        WaypointGroup route = routes.targetOrError(source);
        if (route == null) return 0;
        // As in runSetCurrent, the progress reset runs through applyProgress, and then the manager
        // is told the data changed.
        DungeonRoomRouteLibrary.applyProgress(manager, route, WaypointGroup::resetProgress);
        manager.fireDataChanged();
        routeSuccess(source, route, Component.translatable("waypointer.command.route.reset"));
        return 1;
    }

    int runSkip(FabricClientCommandSource source) {
        // The routes with a pending target are recorded before skipping, since a skip can leave a
        // route complete and no longer recognisable as one that had a target.
        List<WaypointGroup> routesWithTargets = new ArrayList<>();
        for (WaypointGroup active : manager.activeGroups()) {
            if (!active.isComplete() && !active.isEmpty()) routesWithTargets.add(active);
        }
        // advanced only decides between success and the "nothing to skip" error. The command
        // result is the number of routes recorded above.
        int advanced = WaypointerKeybinds.skipCurrentWaypointTargets(manager, config);
        if (advanced == 0) {
            error(source, Component.translatable("waypointer.command.skip.none"));
            return 0;
        }
        reportProgress(source, routesWithTargets, "waypointer.command.skip.done");
        return routesWithTargets.size();
    }

    int runUnskip(FabricClientCommandSource source) {
        List<WaypointGroup> routesWithBack = new ArrayList<>();
        List<Integer> beforeIndices = new ArrayList<>();
        // Both the active groups and the completed dungeon room groups in the current zone can be
        // rewound. Each one's current index is recorded first.
        List<WaypointGroup> unskipTargets = new ArrayList<>(manager.activeGroups());
        unskipTargets.addAll(manager.completedDungeonRoomGroupsInCurrentZone());
        for (WaypointGroup active : unskipTargets) {
            routesWithBack.add(active);
            beforeIndices.add(active.currentIndex());
        }
        int rewound = WaypointerKeybinds.unskipCurrentWaypointTargets(manager);
        if (rewound == 0) {
            error(source, Component.translatable("waypointer.command.unskip.none"));
            return 0;
        }
        List<WaypointGroup> moved = new ArrayList<>();
        for (int i = 0; i < routesWithBack.size(); i++) {
            // Only routes whose current index changed during the unskip are reported and counted.
            if (routesWithBack.get(i).currentIndex() != beforeIndices.get(i)) moved.add(routesWithBack.get(i));
        }
        reportProgress(source, moved, "waypointer.command.unskip.done");
        return moved.size();
    }

    private static void reportProgress(FabricClientCommandSource source, List<WaypointGroup> routes, String messageKey) {
        for (WaypointGroup route : routes) {
            // Empty routes are skipped. Complete routes get the "complete" message, and the others
            // show their current label with the given message key.
            if (route.isEmpty()) continue;
            routeSuccess(source, route, route.isComplete()
                ? Component.translatable("waypointer.command.progress.complete")
                : Component.translatable(messageKey, route.displayIndexLabel(route.currentIndex())));
        }
    }

    /** Waypoint flags that can be set by command, with the route scope each applies to. */
    enum Flag {
        /**
         * Each bit is a distinct power of two (32, 64, 128, 256, 512, 1024, 2048), so runSetFlag
         * can set and clear them one at a time with | and & ~.
         */
        TINY("tiny", 32, Scope.SUBWAYPOINT, "waypointer.screen.group_edit.control.subwaypoint.tiny"),
        FILLED("filled", 64, Scope.SUBWAYPOINT, "waypointer.screen.group_edit.control.subwaypoint.filled"),
        HIDE_AFTER_PARENT("hide-after-parent", 128, Scope.SUBWAYPOINT,
            "waypointer.screen.group_edit.control.subwaypoint.hide_after_parent"),
        STAND_TO_SKIP("stand-to-skip", 512, Scope.DUNGEON,
            "waypointer.screen.group_edit.control.stand.tooltip"),
        INTERACT_TO_SKIP("interact-to-skip", 1024, Scope.DUNGEON,
            "waypointer.screen.group_edit.control.interact.tooltip"),
        MINE_TO_SKIP("mine-to-skip", 2048, Scope.DUNGEON,
            "waypointer.screen.group_edit.control.mine.tooltip"),
        LINE_OF_SIGHT("line-of-sight", 256, Scope.ANY,
            "waypointer.screen.group_edit.control.los.tooltip");

        /**
         * ANY applies to every waypoint. SUBWAYPOINT requires the waypoint to be a sub-waypoint.
         * DUNGEON requires a dungeon route.
         */
        enum Scope { ANY, SUBWAYPOINT, DUNGEON }

        /**
         * The canonical hyphenated id, matched by parse before any alias.
         */
        final String id;
        final int bit;
        final Scope scope;
        final String labelKey;

        Flag(String id, int bit, Scope scope, String labelKey) {
            this.id = id;
            this.bit = bit;
            this.scope = scope;
            this.labelKey = labelKey;
        }

        /** Parses a flag reference: the canonical id ({@code stand-to-skip}) or a short alias
         *  ({@code sts}). {@code null} when it names no known flag. */
        static Flag parse(String value) {
            // Underscores become hyphens, so "Stand_To_Skip" is read as "stand-to-skip". Null
            // becomes an empty string, which matches no flag.
            String key = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            for (Flag flag : values()) {
                if (flag.id.equals(key)) return flag;
            }
            return switch (key) {
                case "small" -> TINY;
                case "hap", "hide" -> HIDE_AFTER_PARENT;
                case "sts", "stand" -> STAND_TO_SKIP;
                case "its", "interact" -> INTERACT_TO_SKIP;
                case "mine" -> MINE_TO_SKIP;
                case "los" -> LINE_OF_SIGHT;
                default -> null;
            };
        }
    }

    /**
     * A lambda target for atCoordinates whose run method may throw CommandSyntaxException, so the
     * Brigadier argument getters can be called inside it.
     */
    @FunctionalInterface
    private interface NamedAction {
        int run(CommandContext<FabricClientCommandSource> context, String name) throws CommandSyntaxException;
    }

    private LiteralArgumentBuilder<FabricClientCommandSource> atCoordinates(NamedAction action) {
        // Builds "at x y z [name]". Leaving out the name passes an empty string to the action.
        return literal("at").then(coordinates(builder -> builder
            .executes(context -> action.run(context, ""))
            .then(argument("name", StringArgumentType.greedyString())
                .executes(context -> action.run(context, StringArgumentType.getString(context, "name"))))));
    }

    private RequiredArgumentBuilder<FabricClientCommandSource, Integer> coordinates(
        UnaryOperator<RequiredArgumentBuilder<FabricClientCommandSource, Integer>> terminal) {
        // Chains x, then y, then z, each suggesting the player's coordinate on that axis. The
        // terminal function is applied only to the z node, so a command ending after x or y does
        // not execute.
        return argument("x", IntegerArgumentType.integer())
            .suggests(suggestions.suggestPlayerCoord(WaypointerCommandSuggestions.Axis.X))
            .then(argument("y", IntegerArgumentType.integer())
                .suggests(suggestions.suggestPlayerCoord(WaypointerCommandSuggestions.Axis.Y))
                .then(terminal.apply(argument("z", IntegerArgumentType.integer())
                    .suggests(suggestions.suggestPlayerCoord(WaypointerCommandSuggestions.Axis.Z)))));
    }

    /** A waypoint resolved against its target route; {@code index} is 0-based. */
    private record Found(WaypointGroup route, int index) {
    }

    private Found find(FabricClientCommandSource source, String waypointRef) {
        // Returns null when no route is targeted, or after reporting a failed waypoint lookup.
        // Callers then return 0 without sending anything more.
        WaypointGroup route = routes.targetOrError(source);
        if (route == null) return null;
        RouteTargets.Lookup waypoint = RouteTargets.waypoint(route, waypointRef);
        if (!waypoint.ok()) {
            error(source, waypoint.error());
            return null;
        }
        // A successful lookup carries the 0-based index boxed as an Integer.
        return new Found(route, (Integer) waypoint.value());
    }

    private int[] playerPosition(FabricClientCommandSource source) {
        // No local player means the client is not in a world. That is reported, and null is
        // returned.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            error(source, Component.translatable("waypointer.command.error.not_in_world"));
            return null;
        }
        // The player's position is turned into stored block coordinates by PlayerWaypointPlacement
        // according to the config, not simply truncated here.
        PlayerWaypointPlacement.BlockPosition stored = PlayerWaypointPlacement.fromPlayer(player.getX(), player.getY(), player.getZ(), config);
        return new int[] {stored.x(), stored.y(), stored.z()};
    }

    private static String coordinates(Waypoint waypoint) {
        // Formats a waypoint's position as "x, y, z", for example "10, 64, -3".
        return waypoint.x() + ", " + waypoint.y() + ", " + waypoint.z();
    }
}
