/*
 * Builds the Brigadier client-command subtrees for listing, targeting, showing and hiding,
 * editing, foldering and clearing waypoint routes, and runs each command against one shared
 * ActiveGroupManager. Most route commands follow the same path: targetOrError resolves the route
 * through RouteTargets, a static parser checks the argument, the WaypointGroup is changed, and
 * then changed, fireDataChanged or fireDataChangedFor notifies the manager before CommandHelpers
 * sends the chat reply. Several commands open screens instead of editing data. Executors return 0
 * when they fail or change nothing, 1 when they succeed, and a count for the list, clear and
 * show/hide-all commands.
 */
package dev.altevo.skyme.features.waypointer.commands;

import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.DoubleArgumentType.getDouble;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.string;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.WaypointStyles;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RouteFolder;
import dev.altevo.skyme.features.waypointer.core.RouteIcon;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomRouteLibrary;
import dev.altevo.skyme.features.waypointer.i18n.Counts;
import dev.altevo.skyme.features.waypointer.screen.GroupEditScreen;
import dev.altevo.skyme.features.waypointer.screen.SettingsScreen;
import dev.altevo.skyme.features.waypointer.screen.WaypointerScreen;
import dev.altevo.skyme.features.waypointer.screen.WaypointerZoneCatalog;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Only builds argument trees and executors; the root literal these subtrees are attached to is
 * chosen by whoever calls the builder methods.
 */
final class WaypointerRouteCommands {
    /**
     * Holds the routes, folders, current zone and recording target, and every executor reads from
     * it and writes to it.
     */
    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    private final WaypointerCommandSuggestions suggestions;
    /**
     * Resolves route and folder arguments, the listed routes, route numbers and the zone name
     * against the same manager, so lookups match what the manager holds.
     */
    private final RouteTargets targets;

    WaypointerRouteCommands(ActiveGroupManager manager, WaypointerConfig config, WaypointerCommandSuggestions suggestions) {
        this.manager = manager;
        this.config = config;
        this.suggestions = suggestions;
        // Built here rather than passed in, so it always wraps the manager this instance uses.
        this.targets = new RouteTargets(manager);
    }

    /**
     * Lists the routes of the current zone; the row numbers it prints are the ones the clickable
     * rows pass back to the target command.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> listCommand() {
        return literal("list").executes(context -> runList(context.getSource()));
    }

    /**
     * With no argument it reports the current target, "auto" drops the pinned target, and any
     * other text is resolved as a route and pinned.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> targetCommand() {
        return literal("target")
                .executes(context -> runShowTarget(context.getSource()))
                .then(literal("auto").executes(context -> runTargetAuto(context.getSource())))
                .then(argument("route", greedyString())
                        .suggests(suggestions.suggestRoutes())
                        .executes(context -> runTarget(context.getSource(), getString(context, "route"))));
    }

    /**
     * Serves both the show and hide verbs, so the subtree is built once and the visible flag is
     * baked into every executor.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> visibilityCommand(String name, boolean visible) {
        LiteralArgumentBuilder<FabricClientCommandSource> command = literal(name)
                .then(literal("all").executes(context -> runSetAllShown(context.getSource(), visible)))
                .then(argument("route", greedyString())
                        .suggests(suggestions.suggestRoutes())
                        .executes(context -> runSetShown(context.getSource(), getString(context, "route"), visible)));
        // Only the hiding variant runs without an argument, and it hides the current target;
        // passing null makes runSetShown use targetOrError instead of a lookup.
        return visible ? command : command.executes(context -> runSetShown(context.getSource(), null, false));
    }

    /**
     * Every subcommand except "new" edits the current target route from targetOrError rather than
     * taking a route argument; a bare "route" reports that target.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> routeCommand() {
        // The radius argument is bounded by doubleArg to 0.5 through 100, so runSetRadius never
        // sees a value outside that range; "icon none" passes an empty item that clears the icon,
        // and a bare "skipahead" acts as "toggle".
        return literal("route")
                .executes(context -> runShowTarget(context.getSource()))
                .then(literal("new")
                        .then(argument("name", greedyString())
                                .suggests(suggestions.suggestNewRouteNames())
                                .executes(context -> runCreate(context.getSource(), getString(context, "name")))))
                .then(literal("rename")
                        .then(argument("name", greedyString())
                                .executes(context -> runRename(context.getSource(), getString(context, "name")))))
                .then(literal("delete")
                        .executes(context -> runDelete(context.getSource(), false))
                        .then(literal("confirm").executes(context -> runDelete(context.getSource(), true))))
                .then(literal("mode")
                        .then(argument("mode", word())
                                .suggests(suggestions.suggestLoadModes())
                                .executes(context -> runSetMode(context.getSource(), getString(context, "mode")))))
                .then(literal("radius")
                        .then(argument("blocks", doubleArg(0.5, 100D))
                                .executes(context -> runSetRadius(context.getSource(), getDouble(context, "blocks")))))
                .then(literal("icon")
                        .then(literal("none").executes(context -> runSetIcon(context.getSource(), "", false)))
                        .then(argument("item", word())
                                .suggests(WaypointerRouteCommands::suggestItems)
                                .executes(context -> runSetIcon(context.getSource(), getString(context, "item"), false))
                                .then(literal("glint")
                                        .executes(context -> runSetIcon(context.getSource(), getString(context, "item"), true)))))
                .then(literal("skipahead")
                        .executes(context -> runSetSkipAhead(context.getSource(), "toggle"))
                        .then(argument("state", word())
                                .suggests(suggestions.suggestToggleStates())
                                .executes(context -> runSetSkipAhead(context.getSource(), getString(context, "state")))))
                .then(literal("colormode")
                        .then(argument("mode", word())
                                .suggests(suggestions.suggestColorModes())
                                .executes(context -> runSetColorMode(context.getSource(), getString(context, "mode")))))
                .then(literal("color")
                        .then(argument("hex", word())
                                .suggests(suggestions.suggestHexColors())
                                .executes(context -> runSetColor(context.getSource(), getString(context, "hex")))))
                .then(literal("gradient")
                        .then(argument("start", word())
                                .suggests(suggestions.suggestHexColors())
                                .then(argument("end", word())
                                        .suggests(suggestions.suggestHexColors())
                                        .executes(context -> runSetGradient(context.getSource(), getString(context, "start"), getString(context, "end"))))))
                .then(literal("zone")
                        .then(argument("zone", greedyString())
                                .suggests(suggestions.suggestZoneTargets())
                                .executes(context -> runSetZone(context.getSource(), getString(context, "zone")))))
                .then(literal("move")
                        .then(literal("up").executes(context -> runMove(context.getSource(), -1)))
                        .then(literal("down").executes(context -> runMove(context.getSource(), 1))))
                .then(literal("folder")
                        .then(literal("none").executes(context -> runSetFolder(context.getSource(), null)))
                        .then(argument("folder", greedyString())
                                .suggests(suggestions.suggestFolders(false))
                                .executes(context -> runSetFolder(context.getSource(), getString(context, "folder")))));
    }

    /**
     * Rename and color read the folder with string(), a single word or a quoted phrase, because
     * another argument follows it; new and delete use greedyString, which must always be the last
     * argument.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> folderCommand() {
        return literal("folder")
                .then(literal("new")
                        .then(argument("name", greedyString())
                                .executes(context -> runCreateFolder(context.getSource(), getString(context, "name")))))
                .then(literal("rename")
                        .then(argument("folder", string())
                                .suggests(suggestions.suggestFolders(true))
                                .then(argument("name", greedyString())
                                        .executes(context -> runRenameFolder(context.getSource(), getString(context, "folder"), getString(context, "name"))))))
                .then(literal("color")
                        .then(argument("folder", string())
                                .suggests(suggestions.suggestFolders(true))
                                .then(argument("hex", word())
                                        .suggests(suggestions.suggestHexColors())
                                        .executes(context -> runFolderColor(context.getSource(), getString(context, "folder"), getString(context, "hex"))))))
                .then(literal("delete")
                        .then(argument("folder", greedyString())
                                .suggests(suggestions.suggestFolders(false))
                                .executes(context -> runDeleteFolder(context.getSource(), getString(context, "folder")))));
    }

    /**
     * Opens the group editor for the current target route.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> editCommand() {
        return literal("edit").executes(context -> runOpenEditor(context.getSource()));
    }

    /**
     * The bare form opens the target route's appearance; the waypoint branch is handed to the
     * given waypoint command object, and "zone" with no argument lets runOpenZoneAppearance choose
     * a key from the current zone.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> appearanceCommand(WaypointerWaypointCommands waypointCommands) {
        return literal("appearance")
                .executes(context -> runOpenAppearance(context.getSource()))
                .then(literal("route")
                        .then(argument("route", greedyString())
                                .suggests(suggestions.suggestRoutes())
                                .executes(context -> runOpenRouteAppearance(context.getSource(), getString(context, "route")))))
                .then(literal("waypoint")
                        .then(argument("waypoint", word())
                                .suggests(suggestions.suggestWaypointLabels())
                                .executes(context -> waypointCommands.runOpenAppearance(context.getSource(), getString(context, "waypoint")))))
                .then(literal("zone")
                        .executes(context -> runOpenZoneAppearance(context.getSource(), null))
                        .then(argument("zone", greedyString())
                                .suggests(this::suggestAppearanceZones)
                                .executes(context -> runOpenZoneAppearance(context.getSource(), getString(context, "zone")))))
                .then(literal("everywhere").executes(context -> {
                    // Global appearance needs no route or zone, so it opens directly and always
                    // reports success.
                    SettingsScreen.openGlobalAppearance(this.config);
                    return Command.SINGLE_SUCCESS;
                }));
    }

    /**
     * Offers the appearance keys that SettingsScreen lists for this manager and config, each sent
     * with its display label.
     */
    private CompletableFuture<Suggestions> suggestAppearanceZones(
            CommandContext<FabricClientCommandSource> context,
            SuggestionsBuilder builder
    ) {
        // Lowercasing the typed text makes matching case-insensitive, assuming the keys are
        // lowercase; for example "Dun" becomes "dun".
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String key : SettingsScreen.appearanceZoneKeys(this.manager, this.config)) {
            if (key.startsWith(remaining)) {
                CommandHelpers.suggestText(builder, key, SettingsScreen.appearanceZoneLabel(key));
            }
        }
        return builder.buildFuture();
    }

    /**
     * Prints a header and one row per listed route, and returns the number of rows, or 0 with a
     * message when the zone has no routes.
     */
    int runList(FabricClientCommandSource source) {
        List<WaypointGroup> groups = targets.listed();
        if (groups.isEmpty()) {
            CommandHelpers.info(source, Component.translatable("waypointer.command.list.none", targets.zoneName()));
            return 0;
        }
        // Read once before the loop so each row is compared with the same target by reference.
        WaypointGroup target = manager.targetRoute();
        CommandHelpers.info(source, Component.translatable("waypointer.command.list.header", targets.zoneName())
                .withStyle(ChatFormatting.GRAY));
        for (int i = 0; i < groups.size(); i++) {
            // Rows are numbered from 1, so the third route in the list shows as "3.".
            CommandHelpers.info(source, listRow(i + 1, groups.get(i), groups.get(i) == target));
        }
        return groups.size();
    }

    /**
     * A row shows a marker for the target, its number, the clickable name, the waypoint count, and
     * a hidden tag for disabled routes.
     */
    private Component listRow(int index, WaypointGroup group, boolean target) {
        // Both prefixes are three characters wide, so names stay aligned whether or not the row
        // carries the marker.
        MutableComponent row = Component.literal(target ? " ▶ " : "   ").withStyle(ChatFormatting.YELLOW);
        row.append(Component.literal(index + ". ").withStyle(ChatFormatting.DARK_GRAY));
        // Clicking the name runs the target command with the row number as its route text; hidden
        // routes are grayed out.
        Style style = Style.EMPTY.withColor(group.enabled() ? ChatFormatting.WHITE : ChatFormatting.GRAY)
                .withClickEvent(new ClickEvent.RunCommand("/waypoints target " + index))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable(target
                        ? "waypointer.command.list.target_hover" : "waypointer.command.list.pick_hover")));
        row.append(Component.literal(group.name()).withStyle(style));
        // Counts.of builds the waypoint count as its own component, and it is dark gray like the
        // separators.
        row.append(Component.literal("  ").append(Counts.of("waypoint", group.size()))
                .withStyle(ChatFormatting.DARK_GRAY));
        if (!group.enabled()) {
            row.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("waypointer.command.list.hidden").withStyle(ChatFormatting.DARK_GRAY));
        }
        return row;
    }

    /**
     * Reports why the current target was chosen (pinned, last edited or first), or returns 0 when
     * the zone has none.
     */
    int runShowTarget(FabricClientCommandSource source) {
        RouteTargets.Target target = targets.target();
        if (target == null) {
            CommandHelpers.info(source, Component.translatable("waypointer.command.target.none", targets.zoneName()));
            return 0;
        }
        // The switch covers all three reasons, so every target maps to exactly one message key.
        String key = switch (target.reason()) {
            case PINNED -> "waypointer.command.target.pinned";
            case EDITED -> "waypointer.command.target.edited";
            case FIRST -> "waypointer.command.target.first";
        };
        CommandHelpers.info(source, Component.translatable(key, CommandHelpers.routeName(target.route())));
        return 1;
    }

    /**
     * Resolves the text to a route, refuses hidden routes, and pins the route as the recording
     * target.
     */
    int runTarget(FabricClientCommandSource source, String input) {
        RouteTargets.Lookup lookup = targets.route(input);
        // On a failed lookup the error component comes from RouteTargets, and the value is not
        // cast.
        if (!lookup.ok()) {
            CommandHelpers.error(source, lookup.error());
            return 0;
        }
        WaypointGroup group = (WaypointGroup) lookup.value();
        // Hidden routes cannot be pinned; the user has to show them first.
        if (!group.enabled()) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.target.hidden", group.name()));
            return 0;
        }
        manager.setRecordingTarget(group);
        // The manager may decline the request, so the command reads the target back by reference
        // instead of assuming the set worked.
        if (manager.recordingTarget() != group) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.target.unavailable", group.name()));
            return 0;
        }
        CommandHelpers.routeSuccess(source, group, Component.translatable("waypointer.command.target.set"));
        return 1;
    }

    /**
     * Clears the pinned target so the manager picks one again, then reports which route it picked,
     * if any.
     */
    int runTargetAuto(FabricClientCommandSource source) {
        manager.setRecordingTarget(null);
        WaypointGroup target = manager.targetRoute();
        if (target == null) {
            CommandHelpers.success(source, Component.translatable("waypointer.command.target.auto"));
        } else {
            CommandHelpers.routeSuccess(source, target, Component.translatable("waypointer.command.target.auto_now"));
        }
        return 1;
    }

    /**
     * Creates an empty route in the current zone using the config's skip-ahead default, and
     * reports the zone it was placed in.
     */
    int runCreate(FabricClientCommandSource source, String rawName) {
        // Whitespace is trimmed, so "  " counts as a missing name and nothing is created.
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.error.name_missing"));
            return 0;
        }
        // Without a current zone the route is still created, filed under Zone.UNKNOWN.
        Zone zone = manager.currentZone() == null ? Zone.UNKNOWN : manager.currentZone();
        WaypointGroup group = WaypointGroup.create(name, zone.id(), this.config.skipAheadMechanicEnabled());
        // This is read before add, so the new route is pinned only when a route was already
        // pinned; otherwise automatic targeting stays in effect.
        boolean targetedBefore = this.manager.recordingTarget() != null;
        this.manager.add(group);
        if (targetedBefore) {
            this.manager.setRecordingTarget(group);
        }
        // Marked as edited like any other route change, after the optional pin has been applied.
        this.manager.noteRouteEdited(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.created_here", zone.displayName()));
        return 1;
    }

    /**
     * Renames the current target after trimming; the reply quotes the old name, which is captured
     * before setName runs.
     */
    int runRename(FabricClientCommandSource source, String rawName) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.error.name_missing"));
            return 0;
        }
        String oldName = group.name();
        group.setName(name);
        changed(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.renamed_from", oldName));
        return 1;
    }

    /**
     * Deletes the current target only when confirmed; the unconfirmed form warns with the route
     * and its waypoint count, changes nothing and returns 0.
     */
    int runDelete(FabricClientCommandSource source, boolean confirmed) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        if (!confirmed) {
            CommandHelpers.warn(source, Component.translatable("waypointer.command.route.delete_ask",
                    CommandHelpers.routeName(group), Counts.of("waypoint", group.size())));
            return 0;
        }
        // Removed by id; the local group is still used afterwards to print the name.
        manager.remove(group.id());
        CommandHelpers.success(source, Component.translatable("waypointer.command.route.deleted", group.name()));
        return 1;
    }

    /**
     * Shows or hides either a named route or, when rawRoute is null, the current target, then
     * fires a single data change.
     */
    int runSetShown(FabricClientCommandSource source, String rawRoute, boolean shown) {
        WaypointGroup group;
        if (rawRoute == null) {
            group = targetOrError(source);
        } else {
            // A named lookup prints its own error; the method stops only at the null check below.
            RouteTargets.Lookup lookup = targets.route(rawRoute);
            if (!lookup.ok()) {
                CommandHelpers.error(source, lookup.error());
            }
            group = (WaypointGroup) lookup.value();
        }
        // A null group means the target or lookup already failed and sent its error.
        if (group == null) {
            return 0;
        }
        setShown(group, shown);
        manager.fireDataChanged();
        CommandHelpers.routeSuccess(source, group, Component.translatable(shown
                ? "waypointer.command.route.shown" : "waypointer.command.route.hidden"));
        return 1;
    }

    /**
     * Changes only the listed routes whose state differs. For example, with three routes of which
     * two are hidden, "show all" changes two and returns 2.
     */
    int runSetAllShown(FabricClientCommandSource source, boolean shown) {
        int changed = 0;
        for (WaypointGroup group : targets.listed()) {
            if (group.enabled() == shown) {
                continue;
            }
            setShown(group, shown);
            changed++;
        }
        // Listeners are notified once for the whole batch, and not at all when nothing changed.
        if (changed > 0) {
            manager.fireDataChanged();
        }
        CommandHelpers.success(source, Component.translatable(shown
                ? "waypointer.command.route.shown_all"
                : "waypointer.command.route.hidden_all", Counts.of("route", changed), targets.zoneName()));
        return changed;
    }

    /**
     * Dungeon routes change through the dungeon route library with the dungeon config; other
     * routes set their enabled flag directly.
     */
    private void setShown(WaypointGroup group, boolean shown) {
        if (group.routeKind() == WaypointGroup.RouteKind.DUNGEON) {
            DungeonRoomRouteLibrary.setRouteEnabled(this.manager, WaypointerClient.dungeonConfig(), group, shown);
        } else {
            group.setEnabled(shown);
        }
    }

    /**
     * Sets static or sequence loading from the text accepted by parseLoadMode, and names the mode
     * with the editor screen's label.
     */
    int runSetMode(FabricClientCommandSource source, String rawMode) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        // A null result means the text matched no alias, and the group is left unchanged.
        WaypointGroup.LoadMode mode = parseLoadMode(rawMode);
        if (mode == null) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.mode_value", rawMode));
            return 0;
        }
        group.setLoadMode(mode);
        changed(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.mode", Component.translatable(mode == WaypointGroup.LoadMode.STATIC
                        ? "waypointer.screen.group_edit.mode.static" : "waypointer.screen.group_edit.mode.sequence")));
        return 1;
    }

    /**
     * Applies the custom radius, whose range is already checked by the argument type.
     */
    int runSetRadius(FabricClientCommandSource source, double radius) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        group.setCustomRadius(radius);
        changed(group);
        // The reply reads defaultRadius back from the group instead of echoing the argument,
        // formatted to one decimal place.
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.radius", formatBlocks(group.defaultRadius())));
        return 1;
    }

    /**
     * Suggests item ids from the whole item registry, which is scanned on each request.
     */
    private static CompletableFuture<Suggestions> suggestItems(
            CommandContext<FabricClientCommandSource> context,
            SuggestionsBuilder builder
    ) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            // Items in the minecraft namespace are shown by path alone, such as "stone"; other
            // namespaces keep the full "ns:path" form.
            String label = id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
            // Air is left out because runSetIcon refuses it.
            if (label.equals("air")) {
                continue;
            }
            // Matching on either form means "minecraft:sto" still suggests "stone".
            if (label.startsWith(remaining) || id.toString().startsWith(remaining)) {
                builder.suggest(label);
            }
        }
        return builder.buildFuture();
    }

    /**
     * An empty item clears the icon; otherwise the item is encoded with RouteIcon, checked against
     * the registry, and saved as the icon spec.
     */
    int runSetIcon(FabricClientCommandSource source, String rawItem, boolean glint) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        if (rawItem.isEmpty()) {
            group.setIcon("");
            changed(group);
            CommandHelpers.routeSuccess(source, group, Component.translatable("waypointer.command.route.icon_none"));
            return 1;
        }
        // The glint flag goes into the spec, so "diamond glint" and plain "diamond" are stored
        // differently.
        String spec = RouteIcon.of(rawItem, glint);
        Item item = spec.isEmpty() ? null : BuiltInRegistries.ITEM.getOptional(
                Identifier.tryParse(RouteIcon.itemId(spec))
        ).orElse(null);
        // Unknown ids and air give the same error, which quotes the user's raw text.
        if (item == null || item == Items.AIR) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.icon_value", rawItem));
            return 0;
        }
        // The spec is saved, not the item, so the glint flag is kept; the reply names the item by
        // its stack hover name.
        group.setIcon(spec);
        changed(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.icon", new ItemStack(item).getHoverName()));
        return 1;
    }

    /**
     * Sets skip-ahead from the parsed state, where toggle words flip the route's current value.
     */
    int runSetSkipAhead(FabricClientCommandSource source, String rawState) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        // Boxed Boolean: null is how parseToggleState reports text it does not recognize.
        Boolean enabled = parseToggleState(rawState, group.skipAheadEnabled());
        if (enabled == null) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.state_value", rawState));
            return 0;
        }
        group.setSkipAheadEnabled(enabled);
        changed(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.skip_ahead", Component.translatable(
                        enabled ? "options.on" : "options.off")));
        return 1;
    }

    /**
     * Maps several aliases onto paint or one of three gradient modes, then stores the change and
     * names the result with the editor's label.
     */
    int runSetColorMode(FabricClientCommandSource source, String rawMode) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        String labelKey;
        // Null becomes "", which matches no case and falls to the error branch.
        switch (rawMode == null ? "" : rawMode.trim().toLowerCase(Locale.ROOT)) {
            case "one", "static", "solid" -> {
                group.setPaintEnabled(false);
                group.setGradientMode(WaypointGroup.GradientMode.STATIC);
                labelKey = "waypointer.screen.group_edit.color_mode.one";
            }
            case "color", "manual" -> {
                group.setPaintEnabled(false);
                group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
                labelKey = "waypointer.screen.group_edit.color_mode.color";
            }
            case "gradient", "auto" -> {
                group.setPaintEnabled(false);
                group.setGradientMode(WaypointGroup.GradientMode.AUTO);
                labelKey = "waypointer.screen.group_edit.color_mode.gradient";
            }
            // Paint only turns paint on and keeps the gradient mode, so switching back to a
            // non-paint mode finds the old mode unchanged.
            case "paint" -> {
                group.setPaintEnabled(true);
                labelKey = "waypointer.screen.group_edit.color_mode.paint";
            }
            // Returns before changed is called, so an invalid mode neither marks the route edited
            // nor fires a change.
            default -> {
                CommandHelpers.error(source, Component.translatable(
                        "waypointer.command.error.color_mode_value", rawMode));
                return 0;
            }
        }
        changed(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.color_mode", Component.translatable(labelKey)));
        return 1;
    }

    /**
     * Sets one solid color: paint off, static color stored, gradient mode set to STATIC.
     */
    int runSetColor(FabricClientCommandSource source, String rawHex) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        Integer rgb = parseRgb(rawHex);
        if (rgb == null) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.hex_value", rawHex));
            return 0;
        }
        // Paint is turned off because otherwise the chosen color mode would not be the one in use.
        group.setPaintEnabled(false);
        group.setStaticColor(rgb);
        group.setGradientMode(WaypointGroup.GradientMode.STATIC);
        changed(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.one_color", formatRgb(rgb)));
        return 1;
    }

    /**
     * Sets both gradient ends and switches to AUTO gradient mode with paint off.
     */
    int runSetGradient(FabricClientCommandSource source, String rawStart, String rawEnd) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        Integer start = parseRgb(rawStart);
        Integer end = parseRgb(rawEnd);
        // Only one value is quoted: if the start is invalid it is reported even when the end is
        // invalid too.
        if (start == null || end == null) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.hex_value", start == null ? rawStart : rawEnd));
            return 0;
        }
        group.setPaintEnabled(false);
        group.setGradientStartColor(start);
        group.setGradientEndColor(end);
        group.setGradientMode(WaypointGroup.GradientMode.AUTO);
        changed(group);
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.gradient", formatRgb(start), formatRgb(end)));
        return 1;
    }

    /**
     * Moves the target route to another zone resolved from the text, and reports the zone the
     * route now holds.
     */
    int runSetZone(FabricClientCommandSource source, String rawZone) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        Zone zone = resolveZone(source, rawZone);
        if (zone == null) {
            return 0;
        }
        // The zone catalog decides whether the move is allowed and returns false when it refuses.
        if (!WaypointerZoneCatalog.retargetRoute(group, zone.id())) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.error.zone_move",
                    group.name(), zone.displayName()));
            return 0;
        }
        // Notifies for this group only, without marking it edited.
        manager.fireDataChangedFor(group);
        // The label is taken from the group's zone id after the move.
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.zone", WaypointerZoneCatalog.displayZoneLabel(group.zoneId())));
        return 1;
    }

    /**
     * Delta -1 moves the route one place up and +1 one place down in the manager's order.
     */
    int runMove(FabricClientCommandSource source, int delta) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        // A false result means the manager refused the move, and nothing is fired.
        if (!manager.moveGroupBy(group.id(), delta)) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.route.move_blocked"));
            return 0;
        }
        manager.fireDataChanged();
        // Reports the route's new number from RouteTargets, the same numbering the list command
        // shows.
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.position", targets.number(group)));
        return 1;
    }

    /**
     * With null (the "none" literal) the target leaves its folder; otherwise the route is put in
     * the folder named by the text.
     */
    int runSetFolder(FabricClientCommandSource source, String rawFolder) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        // Fails when removeGroupFromFolder returns false.
        if (rawFolder == null) {
            if (!manager.removeGroupFromFolder(group.id())) {
                CommandHelpers.error(source, Component.translatable("waypointer.command.route.no_folder"));
                return 0;
            }
            manager.fireDataChanged();
            CommandHelpers.routeSuccess(source, group, Component.translatable("waypointer.command.route.folder_cleared"));
            return 1;
        }
        RouteTargets.Lookup lookup = targets.folder(rawFolder);
        if (!lookup.ok()) {
            CommandHelpers.error(source, lookup.error());
            return 0;
        }
        // The manager can refuse an assignment, for example when the folder and route do not
        // match.
        if (!manager.assignGroupToFolder(group.id(), ((RouteFolder) lookup.value()).id())) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.folder_route", group.name()));
            return 0;
        }
        manager.fireDataChanged();
        CommandHelpers.routeSuccess(source, group, Component.translatable(
                "waypointer.command.route.folder_set", ((RouteFolder) lookup.value()).name()));
        return 1;
    }

    /**
     * Clearing takes two steps: the bare form only warns, and "confirm" removes the routes.
     */
    LiteralArgumentBuilder<FabricClientCommandSource> clearCommand() {
        return literal("clear")
                .executes(context -> runClearZone(context.getSource(), false))
                .then(literal("confirm").executes(context -> runClearZone(context.getSource(), true)));
    }

    /**
     * Checks that the current zone has routes, warns with their count when unconfirmed, and on
     * confirm removes them and returns how many were removed.
     */
    int runClearZone(FabricClientCommandSource source, boolean confirmed) {
        Zone zone = manager.currentZone();
        if (zone == null) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.error.no_zone"));
            return 0;
        }
        List<WaypointGroup> groups = manager.groupsForZone(zone.id());
        if (groups.isEmpty()) {
            CommandHelpers.info(source, Component.translatable("waypointer.command.clear.empty", zone.displayName()));
            return 0;
        }
        if (!confirmed) {
            CommandHelpers.warn(source, Component.translatable("waypointer.command.clear.ask",
                    Counts.of("route", groups.size()), zone.displayName()));
            return 0;
        }
        // The shared static helper does the removal, and its return value is what gets reported.
        int removed = clearCurrentZoneGroups(manager, true);
        CommandHelpers.success(source, Component.translatable("waypointer.command.clear.done",
                Counts.of("route", removed), zone.displayName()));
        return removed;
    }

    /**
     * Removes every route of the current zone and returns how many there were; unconfirmed calls
     * or a missing zone return 0 without change.
     */
    static int clearCurrentZoneGroups(ActiveGroupManager manager, boolean confirmed) {
        Zone zone = manager.currentZone();
        if (!confirmed || zone == null) {
            return 0;
        }
        // Takes a snapshot first, because remove changes the manager while the loop is running.
        List<WaypointGroup> groups = List.copyOf(manager.groupsForZone(zone.id()));
        for (WaypointGroup group : groups) {
            manager.remove(group.id());
        }
        return groups.size();
    }

    /**
     * Creates an empty folder in the current zone with an unquoted name.
     */
    int runCreateFolder(FabricClientCommandSource source, String rawName) {
        // RouteTargets.unquote strips quotes from the greedy name text.
        String name = RouteTargets.unquote(rawName);
        Zone zone = manager.currentZone();
        // A missing zone is checked first, so with both problems the message is about the zone.
        if (zone == null || name.isEmpty()) {
            CommandHelpers.error(source, Component.translatable(zone == null
                    ? "waypointer.command.error.no_zone" : "waypointer.command.error.name_missing"));
            return 0;
        }
        // A null folder means the manager refused to create it.
        RouteFolder folder = manager.createFolder(name, zone.id(), List.of());
        if (folder == null) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.folder_create", name));
            return 0;
        }
        manager.fireDataChanged();
        CommandHelpers.success(source, Component.translatable(
                "waypointer.command.folder.created", folder.name(), zone.displayName()));
        return 1;
    }

    /**
     * Renames a folder found by the first argument; an empty name or a refused rename both give
     * the name-missing error.
     */
    int runRenameFolder(FabricClientCommandSource source, String rawFolder, String rawName) {
        RouteTargets.Lookup lookup = targets.folder(rawFolder);
        if (!lookup.ok()) {
            CommandHelpers.error(source, lookup.error());
            return 0;
        }
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty() || !manager.renameFolder(((RouteFolder) lookup.value()).id(), name)) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.error.name_missing"));
            return 0;
        }
        manager.fireDataChanged();
        CommandHelpers.success(source, Component.translatable(
                "waypointer.command.folder.renamed", ((RouteFolder) lookup.value()).name(), name));
        return 1;
    }

    /**
     * Resolves the folder, parses the hex color, then stores it on the folder by id.
     */
    int runFolderColor(FabricClientCommandSource source, String rawFolder, String rawHex) {
        RouteTargets.Lookup lookup = targets.folder(rawFolder);
        if (!lookup.ok()) {
            CommandHelpers.error(source, lookup.error());
            return 0;
        }
        Integer rgb = parseRgb(rawHex);
        if (rgb == null) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.hex_value", rawHex));
            return 0;
        }
        manager.setFolderColor(((RouteFolder) lookup.value()).id(), rgb);
        manager.fireDataChanged();
        CommandHelpers.success(source, Component.translatable(
                "waypointer.command.folder.color", ((RouteFolder) lookup.value()).name(), formatRgb(rgb)));
        return 1;
    }

    /**
     * Deletes the resolved folder; a false return from deleteFolder prints an error that names the
     * folder.
     */
    int runDeleteFolder(FabricClientCommandSource source, String rawFolder) {
        RouteTargets.Lookup lookup = targets.folder(rawFolder);
        if (!lookup.ok()) {
            CommandHelpers.error(source, lookup.error());
            return 0;
        }
        if (!manager.deleteFolder(((RouteFolder) lookup.value()).id())) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.folder_delete", ((RouteFolder) lookup.value()).name()));
            return 0;
        }
        manager.fireDataChanged();
        CommandHelpers.success(source, Component.translatable(
                "waypointer.command.folder.deleted", ((RouteFolder) lookup.value()).name()));
        return 1;
    }

    /**
     * Opens the group editor for the target route with a new WaypointerScreen as its first
     * argument.
     */
    int runOpenEditor(FabricClientCommandSource source) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        Minecraft client = Minecraft.getInstance();
        // The screen change is queued on the client with execute, not applied inside the command
        // callback.
        client.execute(() -> MinecraftCompat.setScreen(
                client,
                new GroupEditScreen(new WaypointerScreen(this.manager, this.config), this.manager, this.config, group)
        ));
        return 1;
    }

    /**
     * Opens the target route's appearance settings; a false result from SettingsScreen becomes an
     * error and returns 0.
     */
    int runOpenAppearance(FabricClientCommandSource source) {
        WaypointGroup group = targetOrError(source);
        if (group == null) {
            return 0;
        }
        if (!SettingsScreen.openRouteAppearance(this.manager, this.config, group)) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.screen.group_edit.menu.appearance.room_copy"));
            return 0;
        }
        return 1;
    }

    /**
     * Same as runOpenAppearance, but the route comes from the argument instead of the current
     * target.
     */
    int runOpenRouteAppearance(FabricClientCommandSource source, String rawRoute) {
        RouteTargets.Lookup lookup = targets.route(rawRoute);
        if (!lookup.ok()) {
            CommandHelpers.error(source, lookup.error());
            return 0;
        }
        if (!SettingsScreen.openRouteAppearance(this.manager, this.config, (WaypointGroup) lookup.value())) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.screen.group_edit.menu.appearance.room_copy"));
            return 0;
        }
        return 1;
    }

    /**
     * Chooses one appearance key, either from the current zone or by matching the text, then opens
     * that zone's appearance settings.
     */
    int runOpenZoneAppearance(FabricClientCommandSource source, String rawZone) {
        List<String> keys = SettingsScreen.appearanceZoneKeys(this.manager, this.config);
        String target = null;
        if (rawZone == null || rawZone.isBlank()) {
            // Prefer the most specific key of the current zone, then fall back to the broadest one
            Zone zone = this.manager.currentZone();
            List<String> zoneKeys = zone == null ? List.of() : WaypointStyles.zoneKeys(zone.id());
            // The last key is checked before the first; both must be in the key list
            // SettingsScreen offers.
            if (!zoneKeys.isEmpty() && keys.contains(zoneKeys.getLast())) {
                target = zoneKeys.getLast();
            } else if (!zoneKeys.isEmpty() && keys.contains(zoneKeys.getFirst())) {
                target = zoneKeys.getFirst();
            }
        } else {
            // Text is stripped and lowercased before it is compared.
            String value = rawZone.strip().toLowerCase(Locale.ROOT);
            for (String key : keys) {
                // A key matches on its exact text, with spaces replaced by underscores ("foo bar"
                // matches "foo_bar"), or by its display label compared case-insensitively.
                if (key.equals(value) || key.equals(value.replace(' ', '_'))
                        || SettingsScreen.appearanceZoneLabel(key).getString()
                        .toLowerCase(Locale.ROOT).equals(value)) {
                    target = key;
                    break;
                }
            }
        }
        // With blank input the error names the current zone; otherwise it quotes the text the user
        // typed.
        if (target == null) {
            CommandHelpers.error(source, Component.translatable("waypointer.command.error.appearance_zone",
                    rawZone == null || rawZone.isBlank() ? this.targets.zoneName() : Component.literal(rawZone)));
            return 0;
        }
        SettingsScreen.openZoneAppearance(this.config, target);
        return 1;
    }

    /**
     * Returns the current target or sends the lookup's error; callers stop when the returned group
     * is null.
     */
    WaypointGroup targetOrError(FabricClientCommandSource source) {
        RouteTargets.Lookup lookup = targets.targetOrError();
        if (!lookup.ok()) {
            CommandHelpers.error(source, lookup.error());
        }
        return (WaypointGroup) lookup.value();
    }

    /**
     * Route property edits go through here, so they are marked edited and then fired; visibility,
     * move and folder commands fire without marking.
     */
    void changed(WaypointGroup group) {
        manager.noteRouteEdited(group);
        manager.fireDataChanged();
    }

    /**
     * Returns the zone for the text, or null after sending an error.
     */
    private Zone resolveZone(FabricClientCommandSource source, String rawZone) {
        String zoneName = RouteTargets.unquote(rawZone);
        // Empty text and "current" in any case both mean the player's current zone, which may be
        // missing.
        if (zoneName.isEmpty() || "current".equalsIgnoreCase(zoneName)) {
            Zone zone = manager.currentZone();
            if (zone == null) {
                CommandHelpers.error(source, Component.translatable("waypointer.command.error.no_zone"));
            }
            return zone;
        }
        // Plain ids have no spaces or apostrophes; anything else is treated as a display name
        Zone zone = zoneName.indexOf(' ') < 0 && zoneName.indexOf('\'') < 0
                ? Zone.fromId(zoneName) : Zone.resolveFromDisplayName(zoneName);
        // The UNKNOWN zone counts as not found, so routes cannot be moved into it by name.
        if (zone == null || Zone.UNKNOWN.equals(zone)) {
            CommandHelpers.error(source, Component.translatable(
                    "waypointer.command.error.zone_unknown", zoneName));
            return null;
        }
        return zone;
    }

    /**
     * Always one decimal place with a dot, whatever the locale: 3 gives "3.0" and 12.345 gives
     * "12.3".
     */
    static String formatBlocks(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Hyphens are removed first, so "step-by-step" becomes "stepbystep" and maps to SEQUENCE,
     * while "show-all" maps to STATIC; unknown text gives null.
     */
    static WaypointGroup.LoadMode parseLoadMode(String raw) {
        return switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace("-", "")) {
            case "all", "static", "showall" -> WaypointGroup.LoadMode.STATIC;
            case "step", "sequence", "stepbystep", "seq", "sequenced" -> WaypointGroup.LoadMode.SEQUENCE;
            default -> null;
        };
    }

    /**
     * Null and empty text both flip the current value; each word group maps to a fixed value, and
     * anything else gives null.
     */
    static Boolean parseToggleState(String raw, boolean current) {
        return switch (raw == null ? "toggle" : raw.trim().toLowerCase(Locale.ROOT)) {
            case "", "toggle", "flip" -> !current;
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> null;
        };
    }

    /**
     * Accepts exactly six hex digits after an optional "#" and an optional "0x" or "0X" prefix,
     * checked in that order; otherwise returns null.
     */
    static Integer parseRgb(String raw) {
        if (raw == null) {
            return null;
        }
        String hex = raw.trim();
        // Both prefixes are stripped one after the other, so "#0xFF8800" also parses.
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        // Length is checked after the prefixes are removed, so "#FFF" (three digits) is refused.
        if (hex.length() != 6) {
            return null;
        }
        try {
            // The mask keeps the result within 0 to 0xFFFFFF; for "FF8800" the result is 0xFF8800,
            // and since parseInt accepts a sign, "-00001" masks to 0xFFFFFF.
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Always prints six uppercase digits with zero padding: 0xFF gives "#0000FF".
     */
    static String formatRgb(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }
}
