/*
 * Holds at most one ad-hoc waypoint in a static field that a render hook, a tick hook and a client
 * command, all registered in init, share. The render hook draws it only while waypoints are
 * enabled in the config. The tick hook clears it once the player stands within the activation
 * radius of its block centre. The command accepts "clear" or three integers with an optional name,
 * and both setting paths end in setWaypoint, which replaces any earlier waypoint and reports it in
 * chat. Nothing here works until init has run.
 */
package dev.altevo.skyme.features.helpers.world.waypoint;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.helpers.world.WorldHelpers;
import dev.altevo.skyme.util.render.WorldRender;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * One waypoint set from chat ("/skymewaypoint x y z [name]", which shared positions link to); it is
 * drawn until the player reaches it or runs "/skymewaypoint clear".
 */
public final class IndividualWaypoint {
    public static final String COMMAND = "skymewaypoint";

    /**
     * The single active waypoint; null means none, and every hook checks for null before using it.
     */
    private static @Nullable Waypoint waypoint = null;

    private IndividualWaypoint() {
    }

    public static void init() {
        WorldRender.register(render -> {
            if (waypoint != null && WorldHelpers.config().waypoints.enableWaypoints) waypoint.render(render);
        });
        // The check runs at the end of each client tick, so the waypoint disappears on the first
        // tick the player is close enough; e.g. with radius 3, a player 2.5 blocks from the block
        // centre clears it.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (waypoint != null && client.player != null
                    && waypoint.distanceTo(client.player.position()) <= WorldHelpers.config().waypoints.waypointActivationRadius) {
                waypoint = null;
            }
        });
        // The name argument is greedy, so everything after z, spaces included, becomes the name;
        // leaving it off passes an empty name, which later draws no label.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(ClientCommands.literal(COMMAND)
                .then(ClientCommands.literal("clear").executes(context -> {
                    waypoint = null;
                    return 1;
                }))
                .then(ClientCommands.argument("x", IntegerArgumentType.integer())
                        .then(ClientCommands.argument("y", IntegerArgumentType.integer())
                                .then(ClientCommands.argument("z", IntegerArgumentType.integer())
                                        .executes(context -> set(context, ""))
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                                .executes(context -> set(context, StringArgumentType.getString(context, "name")))))))));
    }

    /**
     * Builds the block position from the three parsed integer arguments and returns 1 as the
     * command's success count.
     */
    private static int set(CommandContext<FabricClientCommandSource> context, String name) {
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
        setWaypoint(pos, name);
        return 1;
    }

    /**
     * Replaces any existing waypoint. The colour's top byte 0x80 becomes an alpha of 128/255,
     * about 0.5, in Waypoint.render. The draw type is read from the config only here, so changing
     * it later does not restyle a waypoint that is already set. An empty name leaves out the
     * parenthesised part of the chat message.
     */
    public static void setWaypoint(BlockPos pos, String name) {
        waypoint = new Waypoint(pos, name, 0x80FF5555, WorldHelpers.config().waypoints.waypointType);
        SkyMe.message(Component.literal("§aWaypoint set at " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                + (name.isEmpty() ? "" : " (" + name + ")") + "."));
    }
}
