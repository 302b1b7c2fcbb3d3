/*
 * Registers the client command "/smnavall" and turns a type name into a multi-stop route. The
 * skip, undo and stop literals go straight to NavigateAllApi and IslandGraphs. Any other text goes
 * to start, which resolves it to a GraphNodeTag and collects that tag's nodes from the current
 * island's graph. It then hands them to NavigateAllApi.navigateAll with a finish message and a
 * check that the player is still on the island the route began on.
 */
package dev.altevo.skyme.features.misc.pathfind;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphNodeTag;
import dev.altevo.skyme.util.graph.IslandGraphs;
import dev.altevo.skyme.util.graph.NavigateAllApi;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * "/smnavall &lt;type&gt;" shows the way to every place of one kind on the island (all NPCs, all
 * mob spawn areas, ...), closest first; "/smnavall skip", "undo" and "stop" steer the route.
 */
public final class NavigateAllCommand {
    private NavigateAllCommand() {}

    public static void init() {
        // The three literals are registered before the greedy argument, so a bare "skip", "undo"
        // or "stop" always runs its subcommand rather than being looked up as a type.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("smnavall")
                        .then(ClientCommands.literal("skip").executes(context -> {
                            NavigateAllApi.handleSkip();
                            return 1;
                        }))
                        .then(ClientCommands.literal("undo").executes(context -> {
                            NavigateAllApi.handleUndo();
                            return 1;
                        }))
                        .then(ClientCommands.literal("stop").executes(context -> {
                            IslandGraphs.manualCancel();
                            return 1;
                        }))
                        .then(ClientCommands.argument("type", StringArgumentType.greedyString())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(typeNames(), builder))
                                .executes(context -> {
                                    start(StringArgumentType.getString(context, "type"));
                                    return 1;
                                }))));
    }

    private static List<String> typeNames() {
        List<String> names = new ArrayList<>();
        // Suggestions and the unknown-type message both list the internal names, in enum
        // declaration order.
        for (GraphNodeTag tag : GraphNodeTag.values()) names.add(tag.internalName);
        return names;
    }

    static void start(String type) {
        // Spaces become underscores, so typing "a b" looks up the internal name "a_b"; the
        // original text is kept for the error message.
        GraphNodeTag tag = GraphNodeTag.byInternalName(type.trim().replace(' ', '_'));
        if (tag == null) {
            SkyMe.message(Component.literal("§cUnknown type §e" + type + "§c. Types: " + String.join(", ", typeNames())));
            return;
        }
        Graph graph = IslandGraphs.currentIslandGraph();
        // No graph for the current island counts as no places, so the player gets the same "No ...
        // places" message.
        List<GraphNode> goals = graph == null ? List.of() : graph.getNodesWithTags(tag);
        if (goals.isEmpty()) {
            SkyMe.message(Component.literal("§cNo " + tag.displayName + " §cplaces on this island."));
            return;
        }
        // The island is captured once here; the last callback compares it with the island at each
        // later call and returns false once they differ.
        String island = IslandGraphs.currentIsland();
        NavigateAllApi.navigateAll(goals, tag.displayName, tag.argb(),
                () -> SkyMe.message(Component.literal("§aVisited every " + tag.displayName + "§a.")),
                () -> island.equals(IslandGraphs.currentIsland()));
    }
}
