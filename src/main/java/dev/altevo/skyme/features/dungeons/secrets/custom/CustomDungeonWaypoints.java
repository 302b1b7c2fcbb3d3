/*
 * Keeps custom dungeon waypoints: named packs are read from disk into loadedPacks, the shown ones
 * are merged per room into active, and render, the secret listeners and the teleport handler all
 * read from active. Edits go only to the edit pack's lists inside loadedPacks, after which
 * saveEditPack writes that pack and rebuilds active. Positions and boxes are stored relative to
 * the room and converted through Room on every read and write, so one stored waypoint fits the
 * room in any orientation. Cleared waypoints are remembered in clicked until a server join or a
 * resetsecrets command. init must run first, since it registers every event, key and command and
 * does the first load.
 */
package dev.altevo.skyme.features.dungeons.secrets.custom;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.config.DungeonsExtraConfig.CustomWaypointType;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.dungeons.secrets.Room;
import dev.altevo.skyme.features.dungeons.secrets.SecretActions;
import dev.altevo.skyme.features.dungeons.secrets.custom.CustomWaypointPacks.Waypoint;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.render.WorldRender;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The custom dungeon waypoint editor and runtime: waypoints stored in reusable packs, with
 * several shown packs and one edit pack.
 */
public final class CustomDungeonWaypoints {

    /**
     * One client instance, shared by the tick, render, aim and clipboard code.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * cycleType indexes this by the new waypoint type's ordinal, so it needs an entry for each
     * CustomWaypointType constant the cycle can reach.
     */
    private static final int[] PRESETS = {-11141291, -43691, -11184641, -22016};
    /**
     * Line width used for outlined boxes, both stored waypoints and the aiming preview.
     */
    private static final float OUTLINE_WIDTH = 3.0f;

    /**
     * Flipped by the toggle key and the edit command, or set through setAllowEdits; it lives only
     * in this field, so each game start begins outside edit mode.
     */
    private static boolean allowEdits = false;

    /** The packs currently shown, merged into the active waypoint map, plus the pack being edited. */
    private static final Map<String, Map<String, List<Waypoint>>> loadedPacks = new LinkedHashMap<>();
    /**
     * Room name to the concatenated waypoints of every shown pack, in selectedPacks order; only
     * rebuildActive writes it, so edits must go through loadedPacks and then a rebuild.
     */
    private static final Map<String, List<Waypoint>> active = new LinkedHashMap<>();
    /** Waypoints already cleared (secrets clicked or etherwarps reached), keyed as "room|blockPos". */
    private static final Set<String> clicked = new HashSet<>();

    /**
     * Use-key state from the previous tick, so that holding right-click places or removes only one
     * waypoint.
     */
    private static boolean useWasDown = false;
    /**
     * Null until init registers the key mappings; tick checks for null before reading them.
     */
    private static @Nullable KeyMapping toggleKey;
    private static @Nullable KeyMapping cycleKey;

    private CustomDungeonWaypoints() {
    }

    /**
     * The default pack is set up before the first load, because the load reads the pack list and
     * falls back to a pack named "default".
     */
    public static void init() {
        CustomWaypointPacks.ensureDefault();
        loadWaypoints();
        HudManager.register(new CustomWaypointEditorHud());
        WorldRender.register(CustomDungeonWaypoints::render);

        // Reloading on join picks up pack files changed on disk, and clearing clicked lets every
        // waypoint draw again in the new world.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> {
            loadWaypoints();
            clicked.clear();
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> registerCommands(dispatcher));

        // Both keys start unbound, so they only fire once the player assigns them.
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.dungeonWaypointsEdit",
                InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), SkyMe.KEYBINDING_CATEGORY));
        cycleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.dungeonWaypointsCycle",
                InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), SkyMe.KEYBINDING_CATEGORY));
        // Tick work runs at the end of every client tick, wrapped in DungeonsUtil.safe with a
        // label.
        ClientTickEvents.END_CLIENT_TICK.register(client -> DungeonsUtil.safe("custom dungeon waypoints", CustomDungeonWaypoints::tick));

        // The second argument of clickSecret is a squared radius, with 0 meaning exact block:
        // block clicks need an exact match, item pickups accept up to 3 (e.g. one block off on
        // each axis) and bat deaths up to 5.
        SecretActions.register(new SecretActions.Listener() {
            @Override
            public void onBlockClick(BlockPos clickedPos, SecretActions.BlockType type) {
                clickSecret(clickedPos, 0);
            }

            @Override
            public void onItemPickup(ItemEntity item) {
                clickSecret(item.blockPosition(), 3);
            }

            @Override
            public void onBatDeath(AmbientCreature bat) {
                clickSecret(bat.blockPosition(), 5);
            }
        });

        // Only the destination matters; onTeleport checks it against etherwarp waypoints.
        DungeonsWorldEvents.TELEPORT.register((from, to) -> DungeonsUtil.safe("custom waypoint etherwarp", () -> onTeleport(to)));
    }

    /**
     * Read fresh on each call, so changes from commands or the config screen apply right away.
     */
    static DungeonsExtraConfig.CustomWaypoints config() {
        return DungeonsUtil.config().customWaypoints;
    }

    private static boolean enabled() {
        return config().enabled;
    }

    /** Whether the editor is in edit mode. Non-persistent. */
    public static boolean allowEdits() {
        return allowEdits;
    }

    public static void setAllowEdits(boolean value) {
        allowEdits = value;
    }

    /** The matched room the player is in, or null when not in a dungeon or unmatched. */
    static @Nullable Room currentRoom() {
        // Callers use the returned room's name and coordinate conversions without further null
        // checks, which is why every condition here must hold.
        if (!SecretActions.active()) return null;
        Room room = DungeonManager.getCurrentRoom();
        return room != null && room.isMatched() && room.getName() != null && room.getPhysicalCornerPos() != null ? room : null;
    }

    private static void tick() {
        // The while loop drains all presses queued since the last tick, so two presses in one tick
        // toggle twice and end where they began.
        while (toggleKey != null && toggleKey.consumeClick()) {
            allowEdits = !allowEdits;
            SkyMe.message(Component.literal("Dungeon Waypoint editing ")
                    .append(allowEdits ? Component.literal("enabled").withStyle(ChatFormatting.GREEN) : Component.literal("disabled").withStyle(ChatFormatting.RED))
                    .append("!"));
        }
        while (cycleKey != null && cycleKey.consumeClick()) {
            // Presses outside edit mode are still consumed and dropped, so they don't pile up and
            // fire when editing is later turned on.
            if (!allowEdits) continue;
            cycleType();
        }

        // Acts only on the tick the use key goes down, with no screen open and the feature
        // enabled.
        boolean useDown = CLIENT.options.keyUse.isDown();
        if (useDown && !useWasDown && CLIENT.gui.screen() == null && enabled()) {
            handleEditorInput();
        }
        // Stored every tick, even when no edit happens, so a press that began inside a screen does
        // not fire once the screen closes.
        useWasDown = useDown;
    }

    /**
     * The ordinal wraps: from the last constant the next press goes back to the first. The color
     * is then reset to that type's preset, replacing any custom color.
     */
    static void cycleType() {
        var cfg = config();
        cfg.waypointType = CustomWaypointType.values()[(cfg.waypointType.ordinal() + 1) % CustomWaypointType.values().length];
        cfg.color = PRESETS[cfg.waypointType.ordinal()];
        SkyMeConfigManager.save();
        SkyMe.message(Component.literal("Waypoint type changed to ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(cfg.waypointType.toString()).withStyle(ChatFormatting.RED))
                .append(Component.literal(".").withStyle(ChatFormatting.GREEN)));
    }

    // region State

    /** (Re)load the shown packs and the edit pack, then rebuild the active map. */
    static void loadWaypoints() {
        // Normalizing first makes the configured names point at packs that exist before any of
        // them are read.
        normalizePackState(CustomWaypointPacks.listPackNames());
        loadedPacks.clear();
        for (String pack : config().selectedPacks) loadedPacks.put(pack, CustomWaypointPacks.loadPack(pack));
        // Covers an edit pack missing from selectedPacks, such as "default" when no packs exist at
        // all, so editable always finds a map for it.
        if (!loadedPacks.containsKey(config().editPack)) loadedPacks.put(config().editPack, CustomWaypointPacks.loadPack(config().editPack));
        rebuildActive();
    }

    /**
     * Example: with packs [default, A], selected [B, A, A] and edit pack B, the missing B and the
     * duplicate A are dropped, giving [A], and the edit pack falls back to A. Selected is never
     * empty while a pack exists, and the edit pack is added to it when it exists.
     */
    private static void normalizePackState(java.util.List<String> allPacks) {
        var cfg = config();
        java.util.List<String> selected = new java.util.ArrayList<>(cfg.selectedPacks.stream().filter(allPacks::contains).distinct().toList());
        if (selected.isEmpty() && !allPacks.isEmpty()) selected.add(allPacks.contains("default") ? "default" : allPacks.getFirst());

        String edit = cfg.editPack;
        if (!allPacks.contains(edit)) edit = selected.isEmpty() ? "default" : selected.getFirst();
        if (!selected.contains(edit) && allPacks.contains(edit)) selected.add(edit);
        // Writes the config only when something changed, so routine reloads don't save.
        if (!selected.equals(cfg.selectedPacks) || !edit.equals(cfg.editPack)) {
            cfg.selectedPacks = selected;
            cfg.editPack = edit;
            SkyMeConfigManager.save();
        }
    }

    /**
     * A room found in two shown packs gets both lists joined, so two waypoints at the same block
     * in different packs are both drawn.
     */
    private static void rebuildActive() {
        active.clear();
        for (String pack : config().selectedPacks) {
            Map<String, List<Waypoint>> waypoints = loadedPacks.get(pack);
            // A selected pack with no loaded map is skipped instead of failing.
            if (waypoints == null) continue;
            waypoints.forEach((room, list) -> active.computeIfAbsent(room, ignored -> new ArrayList<>()).addAll(list));
        }
        // Dropping empty lists lets waypoints fall back to List.of for those rooms.
        active.values().removeIf(List::isEmpty);
    }

    /** The edit pack's waypoint list for a room, created on demand. */
    private static List<Waypoint> editable(String room) {
        // Returns the live list inside loadedPacks, so callers change the pack in place and must
        // call saveEditPack afterwards; a list created here stays empty in memory until that save
        // prunes it.
        return loadedPacks.computeIfAbsent(config().editPack, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(room, ignored -> new ArrayList<>());
    }

    private static void saveEditPack() {
        Map<String, List<Waypoint>> waypoints = loadedPacks.get(config().editPack);
        if (waypoints != null) {
            // Empty room lists, left by editable or a room reset, are removed from memory and from
            // the saved pack.
            waypoints.values().removeIf(List::isEmpty);
            CustomWaypointPacks.savePack(config().editPack, waypoints);
        }
        // Rebuilt after every save so the edit shows up in active and on screen immediately.
        rebuildActive();
    }

    /** Active waypoints for a room, or an empty list when it has none. */
    public static List<Waypoint> waypoints(String room) {
        // Returns the list held in active, so callers only read it.
        return active.getOrDefault(room, List.of());
    }

    /** The box to persist: the absolute world box rewound to the room's canonical coordinate space. */
    static AABB toRelativeBox(Room room, AABB actualBox) {
        // Subtracting the image of Vec3.ZERO removes the translation part of the room transform,
        // leaving only its rotation to apply to the box corners.
        return rotate(actualBox, rotation -> room.actualToRelative(rotation).subtract(room.actualToRelative(Vec3.ZERO)));
    }

    /** The box to draw: the stored room-relative box rotated for the room's actual orientation. */
    static AABB toActualBox(Room room, AABB relativeBox) {
        return rotate(relativeBox, rotation -> room.relativeToActual(rotation).subtract(room.relativeToActual(Vec3.ZERO)));
    }

    /**
     * Corners are turned about the block center so a box inside the unit block stays inside it.
     * Example: for box (0,0,0)-(0.5,1,1) and a half turn about the vertical axis, the corners map
     * to (1,0,1) and (0.5,1,0), and the AABB constructor sorts each axis into (0.5,0,0)-(1,1,1).
     */
    private static AABB rotate(AABB box, UnaryOperator<Vec3> rotation) {
        Vec3 center = new Vec3(0.5, 0.5, 0.5);
        Vec3 first = rotation.apply(new Vec3(box.minX, box.minY, box.minZ).subtract(center)).add(center);
        Vec3 second = rotation.apply(new Vec3(box.maxX, box.maxY, box.maxZ).subtract(center)).add(center);
        return new AABB(first, second);
    }

    /**
     * Callers pass room-relative positions, so a key such as "Room|3,70,-2" stays the same
     * whichever way the room is turned.
     */
    private static String key(String room, BlockPos pos) {
        return room + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    // endregion

    // region Render

    private static void render(WorldRender render) {
        if (!enabled()) return;
        // Nothing is drawn outside a matched room.
        Room room = currentRoom();
        if (room == null) return;
        var cfg = config();
        String roomName = room.getName();

        // Persisted waypoints.
        for (Waypoint waypoint : waypoints(roomName)) {
            // Waypoints already cleared by a secret or an etherwarp are hidden until the marks are
            // reset.
            if (clicked.contains(key(roomName, waypoint.pos()))) continue;
            // The top byte is alpha; with zero there is nothing visible, so the draw is skipped.
            if (waypoint.color() >>> 24 == 0) continue;
            // The stored position is room-relative; the box is rotated on its own and then moved
            // to this world block.
            BlockPos actual = room.relativeToActual(waypoint.pos());
            AABB box = toActualBox(room, waypoint.box()).move(actual);
            // Drawn through walls if the waypoint was saved without depth checking or if the
            // global disableDepth option is on.
            boolean visibleThroughWalls = !waypoint.depth() || cfg.disableDepth;
            float[] rgb = rgb(waypoint.color());
            float alpha = (waypoint.color() >>> 24) / 255f;

            if (waypoint.filled()) render.submitFilledBox(box, rgb, alpha, visibleThroughWalls);
            else render.submitOutlinedBox(box, rgb, alpha, OUTLINE_WIDTH, visibleThroughWalls);

            if (waypoint.title() != null) {
                // The title sits at the block center, raised by 0.1 times the scale; e.g. at scale
                // 2 it is 0.2 above the center. Text visibility follows only the waypoint's own
                // depth flag, not disableDepth.
                Vec3 text = Vec3.atCenterOf(actual).add(0, 0.1 * cfg.titleScale, 0);
                render.submitText(Component.literal(waypoint.title()), text, cfg.titleScale, !waypoint.depth());
            }
        }

        // Preview box of the new waypoint being aimed at.
        BlockPos aim = allowEdits ? reachPosition() : null;
        if (aim != null) {
            AABB box = relativeAabbAt(aim).move(aim);
            float[] rgb = rgb(cfg.color);
            if (cfg.filled) render.submitFilledBox(box, rgb, 0.3f, !cfg.depthCheck);
            else render.submitOutlinedBox(box, rgb, 0.3f, OUTLINE_WIDTH, !cfg.depthCheck);
        }
    }

    static float[] rgb(int argb) {
        // Example: 0xFF336699 gives 0.2, 0.4 and 0.6; the alpha byte is ignored, so callers work
        // it out on their own.
        return new float[]{((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f};
    }

    /** The block position the player is crosshairing, or a point 5 blocks out when not looking at one. */
    static @Nullable BlockPos reachPosition() {
        HitResult hit = CLIENT.hitResult;
        // The type check is needed because a block result can also report a miss.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return blockHit.getBlockPos();
        }
        // With no hit, the position is the block holding the point five blocks along the look
        // direction; an entity hit falls through to null.
        if (CLIENT.player != null && (hit == null || hit.getType() == HitResult.Type.MISS)) {
            return BlockPos.containing(CLIENT.player.getEyePosition().add(CLIENT.player.getLookAngle().scale(5)));
        }
        return null;
    }

    /** The relative box for a new waypoint: configured size, or the bounds of the selected block's shape. */
    static AABB relativeAabbAt(BlockPos pos) {
        var cfg = config();
        // Sizes from the size command are 0.1 to 1, so inflating by (size - 1) / 2 shrinks the box
        // around the block center; e.g. size 0.5 inflates by -0.25, giving 0.25 to 0.75 on that
        // axis.
        if (!cfg.useBlockSize) {
            return new AABB(0, 0, 0, 1, 1, 1).inflate((cfg.sizeX - 1) / 2, (cfg.sizeY - 1) / 2, (cfg.sizeZ - 1) / 2);
        }
        if (CLIENT.level != null) {
            VoxelShape shape = CLIENT.level.getBlockState(pos).getShape(CLIENT.level, pos);
            // An empty shape, such as air, falls back to the full block below. The bounds are in
            // block-local coordinates, so callers move the box to the block.
            if (!shape.isEmpty()) return shape.bounds();
        }
        return new AABB(0, 0, 0, 1, 1, 1);
    }

    // endregion

    // region Editing

    private static void handleEditorInput() {
        // Crouching while placing asks for a title instead of toggling.
        if (!allowEdits) return;
        Room room = currentRoom();
        BlockPos pos = reachPosition();
        if (room == null || pos == null) return;
        toggleAt(room, pos, CLIENT.player != null && CLIENT.player.isCrouching());
    }

    /** Place/remove the waypoint at a world position, or prompt for a titled one. */
    public static void toggleAt(Room room, BlockPos actualPos, boolean prompt) {
        String roomName = room.getName();
        // Matching is done in room-relative space, the same space the packs store.
        BlockPos pos = room.actualToRelative(actualPos);
        // Active includes the edit pack, so this only means another pack when the edit pack lacks
        // the position, as the next check tests.
        boolean existsInOtherShownPack = waypoints(roomName).stream().anyMatch(waypoint -> waypoint.pos().equals(pos));
        List<Waypoint> editable = editable(roomName);
        boolean existsInEditPack = editable.stream().anyMatch(waypoint -> waypoint.pos().equals(pos));
        if (existsInOtherShownPack && !existsInEditPack) {
            SkyMe.message(Component.literal("That waypoint belongs to another active pack. Switch edit packs to change it.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // The box comes from the world block, whose shape or configured size applies, and is then
        // rewound into room space to be stored.
        AABB box = toRelativeBox(room, relativeAabbAt(actualPos));

        if (config().allowTextEdit && prompt) {
            // Runs only once a title is confirmed; any waypoint at that block is replaced instead
            // of duplicated.
            Scheduler.queueOpenScreen(new WaypointTitleScreen(title -> {
                editable.removeIf(waypoint -> waypoint.pos().equals(pos));
                editable.add(createWaypoint(pos, box, title));
                saveEditPack();
            }));
            return;
        }

        // Without a prompt the click toggles: every edit-pack waypoint at the block is removed, or
        // a new one is added if none was there.
        if (editable.removeIf(waypoint -> waypoint.pos().equals(pos))) {
            saveEditPack();
        } else {
            editable.add(createWaypoint(pos, box, null));
            saveEditPack();
        }
    }

    private static Waypoint createWaypoint(BlockPos pos, AABB box, @Nullable String title) {
        var cfg = config();
        // The NONE type is stored as a null type, and a blank title as no title, so render draws
        // no text for it.
        CustomWaypointType type = cfg.waypointType == CustomWaypointType.NONE ? null : cfg.waypointType;
        return new Waypoint(pos, cfg.color, cfg.filled, cfg.depthCheck, box,
                title == null || title.isBlank() ? null : title, type);
    }

    // endregion

    // region Secrets

    /**
     * Mark secret waypoints clicked: mode 0 requires the exact block, anything else a radius in
     * blocks². Applies regardless of the rendering toggle.
     */
    static void clickSecret(BlockPos pos, int mode) {
        Room room = currentRoom();
        if (room == null) return;
        String roomName = room.getName();
        BlockPos relative = room.actualToRelative(pos);

        Waypoint best = null;
        for (Waypoint waypoint : waypoints(roomName)) {
            // Only secret waypoints not yet cleared are candidates.
            if (!waypoint.isSecret() || clicked.contains(key(roomName, waypoint.pos()))) continue;
            if (mode != 0) {
                // The nearest candidate within the squared radius wins, with the first found kept
                // on a tie. Example with mode 3: one block off on each axis gives 3 and counts,
                // two blocks off on one axis gives 4 and does not.
                double distance = waypoint.pos().distSqr(relative);
                if (distance <= mode && (best == null || distance < best.pos().distSqr(relative))) best = waypoint;
            } else if (waypoint.pos().equals(relative)) {
                best = waypoint;
                break;
            }
        }
        // At most one waypoint is cleared per event.
        if (best != null) clicked.add(key(roomName, best.pos()));
    }

    private static void onTeleport(BlockPos to) {
        Room room = currentRoom();
        if (room == null) return;
        String roomName = room.getName();
        // The block below the destination is compared, because that is the block being stood on.
        BlockPos position = room.actualToRelative(to.below());
        for (Waypoint waypoint : waypoints(roomName)) {
            // Every etherwarp waypoint within a squared distance of 2 is cleared, e.g. one block
            // off on two axes, not just the nearest; the type is checked here, not isSecret.
            if (waypoint.type() == CustomWaypointType.ETHERWARP && waypoint.pos().distSqr(position) <= 2) {
                clicked.add(key(roomName, waypoint.pos()));
            }
        }
    }

    static void resetSecrets() {
        clicked.clear();
    }

    // endregion

    // region Commands

    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The same tree is registered under two roots, so both spellings accept the same
        // subcommands.
        dispatcher.register(build(ClientCommands.literal("dwp")));
        dispatcher.register(ClientCommands.literal("skyme").then(build(ClientCommands.literal("dungeonwaypoints"))));
    }

    /**
     * Every handler runs through run, which wraps it in DungeonsUtil.safe and reports success.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> build(LiteralArgumentBuilder<FabricClientCommandSource> root) {
        return root
                .executes(context -> run(CustomDungeonWaypoints::showPacks))
                .then(ClientCommands.literal("edit").executes(context -> run(() -> {
                    allowEdits = !allowEdits;
                    SkyMe.message(Component.literal("Dungeon Waypoint editing ")
                            .append(allowEdits ? Component.literal("enabled").withStyle(ChatFormatting.GREEN) : Component.literal("disabled").withStyle(ChatFormatting.RED))
                            .append("!"));
                })))
                .then(ClientCommands.literal("fill").executes(context -> run(() -> {
                    // Fill, depth and size settings apply only to waypoints placed later; saved
                    // ones keep their own values.
                    config().filled = !config().filled;
                    SkyMeConfigManager.save();
                    SkyMe.message(Component.literal("Fill status changed to: " + config().filled));
                })))
                .then(ClientCommands.literal("size").then(ClientCommands.argument("x", DoubleArgumentType.doubleArg(0.1, 1)).then(ClientCommands.argument("y", DoubleArgumentType.doubleArg(0.1, 1))
                        .then(ClientCommands.argument("z", DoubleArgumentType.doubleArg(0.1, 1)).executes(context -> run(() -> {
                            config().sizeX = DoubleArgumentType.getDouble(context, "x");
                            config().sizeY = DoubleArgumentType.getDouble(context, "y");
                            config().sizeZ = DoubleArgumentType.getDouble(context, "z");
                            SkyMeConfigManager.save();
                            SkyMe.message(Component.literal("Size changed to: " + config().sizeX + ", " + config().sizeY + ", " + config().sizeZ));
                        }))))))
                .then(ClientCommands.literal("resetsecrets").executes(context -> run(() -> {
                    resetSecrets();
                    SkyMe.message(Component.literal("Secrets have been reset!").withStyle(ChatFormatting.GREEN));
                })))
                .then(ClientCommands.literal("reset").executes(context -> run(CustomDungeonWaypoints::resetCurrentRoom)))
                .then(ClientCommands.literal("type").then(ClientCommands.argument("type", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // Suggestions are lowercase, and the handler uppercases the input, so
                            // either case is accepted.
                            for (CustomWaypointType type : CustomWaypointType.values()) {
                                builder.suggest(type.name().toLowerCase(Locale.ROOT));
                            }
                            return builder.buildFuture();
                        }).executes(context -> run(() -> {
                            try {
                                // An unknown name makes valueOf throw IllegalArgumentException,
                                // which turns into the error message; unlike cycleType, this keeps
                                // the current color.
                                config().waypointType = CustomWaypointType.valueOf(StringArgumentType.getString(context, "type").toUpperCase(Locale.ROOT));
                                SkyMeConfigManager.save();
                                SkyMe.message(Component.literal("Waypoint type changed to: " + config().waypointType));
                            } catch (IllegalArgumentException e) {
                                SkyMe.message(Component.literal("Unknown type (none, normal, secret, etherwarp)").withStyle(ChatFormatting.RED));
                            }
                        }))))
                .then(ClientCommands.literal("useblocksize").executes(context -> run(() -> {
                    config().useBlockSize = !config().useBlockSize;
                    SkyMeConfigManager.save();
                    SkyMe.message(Component.literal("Use block size status changed to: " + config().useBlockSize));
                })))
                .then(ClientCommands.literal("depth").executes(context -> run(() -> {
                    config().depthCheck = !config().depthCheck;
                    SkyMeConfigManager.save();
                    SkyMe.message(Component.literal("Next waypoint will be added with depth check: " + config().depthCheck));
                })))
                .then(ClientCommands.literal("color").then(ClientCommands.argument("hex", StringArgumentType.word()).executes(context -> run(() -> {
                    String hex = StringArgumentType.getString(context, "hex");
                    // Exactly eight hex digits in RRGGBBAA order are required.
                    if (!hex.matches("[0-9A-Fa-f]{8}")) {
                        SkyMe.message(Component.literal("Color hex not properly formatted! Use format RRGGBBAA").withStyle(ChatFormatting.RED));
                        return;
                    }
                    // Parsed as a long because values from 80000000 up don't fit a signed int; the
                    // cast keeps the low 32 bits, which rgbaToArgb reorders so that alpha sits in
                    // the top byte that render reads.
                    config().color = CustomWaypointPacks.rgbaToArgb((int) Long.parseLong(hex, 16));
                    SkyMeConfigManager.save();
                    SkyMe.message(Component.literal("Color changed to: " + hex.toUpperCase(Locale.ROOT)));
                }))))
                .then(ClientCommands.literal("export").executes(context -> run(CustomDungeonWaypoints::export)))
                .then(ClientCommands.literal("import").executes(context -> run(() -> importPack(CLIENT.keyboardHandler.getClipboard())))
                        .then(ClientCommands.argument("data", StringArgumentType.greedyString()).executes(context -> run(() -> importPack(StringArgumentType.getString(context, "data"))))))
                .then(ClientCommands.literal("pack")
                        .executes(context -> run(CustomDungeonWaypoints::showPacks))
                        .then(ClientCommands.literal("create").then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> run(() -> createPack(StringArgumentType.getString(context, "name"))))))
                        .then(ClientCommands.literal("delete").then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .suggests(CustomDungeonWaypoints::suggestPacks)
                                .executes(context -> run(() -> deletePack(StringArgumentType.getString(context, "name"))))))
                        .then(ClientCommands.literal("rename").then(ClientCommands.argument("old", StringArgumentType.string())
                                .suggests(CustomDungeonWaypoints::suggestPacks)
                                .then(ClientCommands.argument("new", StringArgumentType.greedyString())
                                        .executes(context -> run(() -> renamePack(StringArgumentType.getString(context, "old"), StringArgumentType.getString(context, "new")))))))
                        .then(ClientCommands.literal("show").then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .suggests(CustomDungeonWaypoints::suggestPacks)
                                .executes(context -> run(() -> toggleShown(StringArgumentType.getString(context, "name"))))))
                        .then(ClientCommands.literal("edit").then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .suggests(CustomDungeonWaypoints::suggestPacks)
                                .executes(context -> run(() -> setEditPack(StringArgumentType.getString(context, "name")))))));
    }

    /**
     * Lists names from disk on each request, so newly created packs show up without a reload.
     */
    private static CompletableFuture<Suggestions> suggestPacks(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
        for (String name : CustomWaypointPacks.listPackNames()) {
            // Quote names containing spaces.
            builder.suggest(name.contains(" ") ? "\"" + name + "\"" : name);
        }
        return builder.buildFuture();
    }

    private static int run(Runnable action) {
        // Returns 1, so the command counts as successful even when the action only prints an
        // error.
        DungeonsUtil.safe("dungeon waypoint command", action);
        return 1;
    }

    private static void showPacks() {
        SkyMe.message(Component.literal("Dungeon waypoint packs (")
                .append(Component.literal("shown").withStyle(ChatFormatting.GREEN)).append(", ")
                .append(Component.literal("edited").withStyle(ChatFormatting.GOLD)).append("):"));
        for (String pack : CustomWaypointPacks.listPackNames()) {
            boolean shown = config().selectedPacks.contains(pack);
            boolean edit = pack.equals(config().editPack);
            // Loaded packs are counted from memory; others are read from disk on each listing.
            int count = loadedPacks.containsKey(pack)
                    ? loadedPacks.get(pack).values().stream().mapToInt(List::size).sum()
                    : CustomWaypointPacks.loadPack(pack).values().stream().mapToInt(List::size).sum();
            SkyMe.message(Component.literal(" " + (shown ? "✔ " : "✘ "))
                    .withStyle(shown ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                    .append(Component.literal(pack).withStyle(edit ? ChatFormatting.GOLD : ChatFormatting.WHITE))
                    .append(Component.literal(" (" + count + " waypoints)").withStyle(ChatFormatting.GRAY)));
        }
        SkyMe.message(Component.literal("/dwp edit · /dwp pack show|edit|create|delete|rename · /dwp export · /dwp import")
                .withStyle(ChatFormatting.GRAY));
    }

    private static void resetCurrentRoom() {
        Room room = currentRoom();
        if (room == null) {
            SkyMe.message(Component.literal("Room not found!").withStyle(ChatFormatting.RED));
            return;
        }
        // Only the edit pack's waypoints for this room are cleared; waypoints from other shown
        // packs remain.
        List<Waypoint> waypoints = editable(room.getName());
        if (waypoints.isEmpty()) {
            SkyMe.message(Component.literal("Current room does not have any editable waypoints!").withStyle(ChatFormatting.RED));
            return;
        }
        // The live list is emptied in place, and saveEditPack then removes the empty room from the
        // pack.
        waypoints.clear();
        saveEditPack();
        SkyMe.message(Component.literal("Successfully reset current room!").withStyle(ChatFormatting.GREEN));
    }

    static void export() {
        // Only the edit pack is exported; an empty map is encoded if it isn't loaded.
        Map<String, List<Waypoint>> packData = loadedPacks.getOrDefault(config().editPack, Map.of());
        CLIENT.keyboardHandler.setClipboard(CustomWaypointPacks.encode(packData));
        SkyMe.message(Component.literal("Wrote waypoint config to clipboard."));
    }

    /** Import waypoints as a NEW pack; returns its generated name, or null on failure. */
    public static @Nullable String importPack(@Nullable String clipboard) {
        Map<String, List<Waypoint>> imported = CustomWaypointPacks.decode(clipboard);
        if (imported == null) {
            SkyMe.message(Component.literal("Failed to decode waypoints from clipboard. ")
                    .withStyle(ChatFormatting.RED)
                    .append(Component.literal("Is the data valid?").withStyle(ChatFormatting.WHITE)));
            return null;
        }
        java.util.List<String> packs = CustomWaypointPacks.listPackNames();
        String name = "Imported";
        // Takes the first free name: with "Imported" and "Imported 2" taken, the loop ends at
        // "Imported 3".
        for (int i = 2; packs.contains(name); i++) name = "Imported " + i;
        String error = CustomWaypointPacks.createPack(name);
        if (error != null) {
            SkyMe.message(Component.literal(error).withStyle(ChatFormatting.RED));
            return null;
        }
        // The pack is written to disk before it is shown and made the edit pack, so the reload
        // that follows reads the imported data.
        CustomWaypointPacks.savePack(name, imported);
        config().selectedPacks.add(name);
        config().editPack = name;
        SkyMeConfigManager.save();
        loadWaypoints();
        SkyMe.message(Component.literal("Imported waypoints as new pack '" + name + "'!")
                .withStyle(ChatFormatting.GREEN)
                .append(enabled() ? Component.empty() : Component.literal(" (Make sure to enable Custom Dungeon Waypoints)").withStyle(ChatFormatting.GRAY)));
        return name;
    }

    static void createPack(String name) {
        // A null error means the pack was created; any text is shown to the player as-is.
        String error = CustomWaypointPacks.createPack(name);
        if (error != null) {
            SkyMe.message(Component.literal(error).withStyle(ChatFormatting.RED));
            return;
        }
        config().selectedPacks.add(name);
        config().editPack = name;
        SkyMeConfigManager.save();
        loadWaypoints();
        SkyMe.message(Component.literal("Created new pack: " + name).withStyle(ChatFormatting.GREEN));
    }

    static void deletePack(String name) {
        String error = CustomWaypointPacks.deletePack(name);
        if (error != null) {
            SkyMe.message(Component.literal(error).withStyle(ChatFormatting.RED));
            return;
        }
        config().selectedPacks.remove(name);
        // An empty edit pack name matches no pack, so the normalize step in loadWaypoints replaces
        // it with the first shown pack, or "default", and saves.
        if (config().editPack.equals(name)) config().editPack = "";
        loadWaypoints();
        SkyMe.message(Component.literal("Deleted pack: " + name).withStyle(ChatFormatting.GREEN));
    }

    static void renamePack(String oldName, String newName) {
        String error = CustomWaypointPacks.renamePack(oldName, newName);
        if (error != null) {
            SkyMe.message(Component.literal(error).withStyle(ChatFormatting.RED));
            return;
        }
        // replaceAll keeps the renamed pack at its place in the shown order, which sets the merge
        // order in active.
        config().selectedPacks.replaceAll(name -> name.equals(oldName) ? newName : name);
        if (config().editPack.equals(oldName)) config().editPack = newName;
        SkyMeConfigManager.save();
        loadWaypoints();
        SkyMe.message(Component.literal("Renamed pack from '" + oldName + "' to '" + newName + "'").withStyle(ChatFormatting.GREEN));
    }

    static void toggleShown(String name) {
        if (!CustomWaypointPacks.listPackNames().contains(name)) {
            SkyMe.message(Component.literal("Pack '" + name + "' does not exist!").withStyle(ChatFormatting.RED));
            return;
        }
        if (config().selectedPacks.contains(name)) {
            // The edit pack and the last shown pack can't be hidden, since loading would show them
            // again; both cases give the same message.
            if (name.equals(config().editPack) || config().selectedPacks.size() <= 1) {
                SkyMe.message(Component.literal("The edited pack always shows; edit another pack first.").withStyle(ChatFormatting.RED));
                return;
            }
            config().selectedPacks.remove(name);
        } else {
            config().selectedPacks.add(name);
        }
        SkyMeConfigManager.save();
        loadWaypoints();
        SkyMe.message(Component.literal("Pack '" + name + "' is now " + (config().selectedPacks.contains(name) ? "shown" : "hidden") + ".")
                .withStyle(ChatFormatting.GREEN));
    }

    static void setEditPack(String name) {
        if (!CustomWaypointPacks.listPackNames().contains(name)) {
            SkyMe.message(Component.literal("Pack '" + name + "' does not exist!").withStyle(ChatFormatting.RED));
            return;
        }
        config().editPack = name;
        // The pack being edited is always shown, so it is added to selectedPacks if it is missing.
        if (!config().selectedPacks.contains(name)) config().selectedPacks.add(name);
        SkyMeConfigManager.save();
        loadWaypoints();
        SkyMe.message(Component.literal("Now editing pack '" + name + "'.").withStyle(ChatFormatting.GREEN));
    }

    // endregion

    /** Test hook: retarget the pack folder and reload. */
    public static void setFolderForTesting(Path folder) {
        // The folder is changed before the default pack is set up and the packs are reloaded, so
        // both use the new folder; clearing clicked makes every waypoint count again.
        CustomWaypointPacks.folder = folder;
        CustomWaypointPacks.ensureDefault();
        loadWaypoints();
        clicked.clear();
    }

    /** Test hook: the number of waypoints that would draw in a room (active minus those cleared). */
    public static long drawnCountForTesting(Room room) {
        String roomName = room.getName();
        // Filters out cleared waypoints the way render does, but still counts waypoints whose
        // alpha is zero.
        return waypoints(roomName).stream().filter(waypoint -> !clicked.contains(key(roomName, waypoint.pos()))).count();
    }

    /** Test hook: resolve a secret waypoint as the block listener would for a click at an ABSOLUTE pos. */
    public static void clickSecretForTesting(BlockPos actualPos, int mode) {
        clickSecret(actualPos, mode);
    }

    /** Test hook: resolve an etherwarp teleport to an ABSOLUTE destination (checked against the block below). */
    public static void teleportForTesting(BlockPos actualDestination) {
        onTeleport(actualDestination);
    }

    /** Test hook: the absolute box a waypoint draws at. */
    public static AABB actualBoxForTesting(Room room, Waypoint waypoint) {
        // Same conversion as render: rotate the stored box, then move it to the waypoint's world
        // block.
        return toActualBox(room, waypoint.box()).move(room.relativeToActual(waypoint.pos()));
    }

    /** Test hook: a box converted to room-relative space and back. */
    public static AABB roundTripBoxForTesting(Room room, AABB container) {
        // Applies toRelativeBox and then toActualBox to the same room.
        return toActualBox(room, toRelativeBox(room, container));
    }

    /** Test hook: a box converted to room-relative space. */
    public static AABB relativeBoxForTesting(Room room, AABB relativeContainer) {
        return toRelativeBox(room, relativeContainer);
    }

    /** Test hook: export the edit pack to the clipboard. */
    public static void exportForTesting() {
        export();
    }

}
