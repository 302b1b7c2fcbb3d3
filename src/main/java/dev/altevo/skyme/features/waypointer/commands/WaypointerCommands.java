/*
 * Hooks the waypoint commands into Fabric's client command registration. register() only
 * subscribes, and the tree is built each time the callback fires. Each build makes fresh
 * suggestion, route and waypoint helpers that share the manager and config, and the waypoint
 * helpers also get the route helpers. "/waypoints" on its own, or with "gui", opens the route
 * list, and "gui <id>" opens that route's editor. "/wpch" either hands a structure and its
 * coordinates to CrystalHollowsShare or defocuses the tracker.
 */
package dev.altevo.skyme.features.waypointer.commands;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsShare;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsStructure;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsTracker;
import dev.altevo.skyme.features.waypointer.screen.GroupEditScreen;
import dev.altevo.skyme.features.waypointer.screen.WaypointerScreen;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Registers the "/waypoints" command tree (its route and waypoint subcommands come from
 * {@link WaypointerRouteCommands} and {@link WaypointerWaypointCommands}) and "/wpch", the target
 * of the Crystal Hollows chat links.
 */
public final class WaypointerCommands {
    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    private final CrystalHollowsTracker tracker;

    public WaypointerCommands(ActiveGroupManager manager, WaypointerConfig config, CrystalHollowsTracker tracker) {
        this.manager = manager;
        this.config = config;
        this.tracker = tracker;
    }

    public void register() {
        // The registry access the callback supplies is not used; only the dispatcher is passed on.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> register(dispatcher));
    }

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Creation order matters: route and waypoint helpers both take the suggestions, and the
        // waypoint helpers take the route helpers, so each must exist before the next.
        WaypointerCommandSuggestions suggestions = new WaypointerCommandSuggestions(manager, config);
        WaypointerRouteCommands routes = new WaypointerRouteCommands(manager, config, suggestions);
        WaypointerWaypointCommands waypoints = new WaypointerWaypointCommands(manager, config, suggestions, routes);
        // Subcommands are attached in this order under one root, and Brigadier matches each
        // literal by name.
        LiteralArgumentBuilder<FabricClientCommandSource> root = literal("waypoints")
                .executes(context -> openGui(context.getSource(), null))
                .then(literal("gui")
                        .executes(context -> openGui(context.getSource(), null))
                        .then(argument("id", greedyString())
                                .executes(context -> openGui(context.getSource(), getString(context, "id")))))
                .then(routes.listCommand())
                .then(routes.targetCommand())
                .then(routes.visibilityCommand("show", true))
                .then(routes.visibilityCommand("hide", false))
                .then(routes.routeCommand())
                .then(routes.folderCommand())
                .then(routes.editCommand())
                .then(routes.appearanceCommand(waypoints))
                .then(routes.clearCommand())
                .then(waypoints.waypointsCommand())
                .then(waypoints.addCommand())
                .then(waypoints.insertCommand())
                .then(waypoints.removeCommand())
                .then(waypoints.moveCommand())
                .then(waypoints.skipCommand())
                .then(waypoints.unskipCommand())
                .then(waypoints.skipToCommand())
                .then(waypoints.resetCommand())
                .then(waypoints.waypointCommand());
        // The two roots are separate literals registered on the same dispatcher, so "/wpch" is not
        // nested under "/waypoints".
        dispatcher.register(root);
        // Each argument is nested inside the one before, so only the full form with a structure
        // word and three integers runs. The word goes through CrystalHollowsStructure.byId, and
        // send's return value becomes the command result.
        dispatcher.register(literal("wpch")
                .then(literal("sendcoords")
                        .then(argument("structure", word())
                                .then(argument("x", integer())
                                        .then(argument("y", integer())
                                                .then(argument("z", integer())
                                                        .executes(context -> CrystalHollowsShare.send(
                                                                CrystalHollowsStructure.byId(getString(context, "structure")),
                                                                getInteger(context, "x"), getInteger(context, "y"), getInteger(context, "z"))))))))
                .then(literal("defocus").executes(context -> {
                    // Defocusing takes no arguments and always reports success with 1.
                    tracker.defocus();
                    return 1;
                })));
    }

    /** Opens the route list, or straight into one route's editor when its id is given. */
    private int openGui(FabricClientCommandSource source, String id) {
        Minecraft client = Minecraft.getInstance();
        // The id is unquoted before lookup, but the error shows it exactly as typed, together with
        // the current zone's name.
        WaypointGroup group = id == null ? null : manager.get(RouteTargets.unquote(id));
        if (id != null && group == null) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.error.route_not_found", id,
                    new RouteTargets(manager).zoneName()));
            // Returning 0 marks the command as failed, and no screen is opened.
            return 0;
        }
        // The screen change is queued with client.execute. The list screen is always created, and
        // it is handed to the editor when a route was found.
        client.execute(() -> {
            WaypointerScreen list = new WaypointerScreen(manager, config);
            MinecraftCompat.setScreen(client, group == null ? list : new GroupEditScreen(list, manager, config, group));
        });
        return 1;
    }
}
