package dev.altevo.skyme.features.dungeons.secrets.routes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.dungeons.secrets.Room;
import dev.altevo.skyme.features.dungeons.secrets.SecretActions;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.render.WorldRender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Records and plays back per-room secret routes. Routes are stored by room name in
 * {@code secret-routes.json} in the config directory, with all positions relative to
 * the room. A route is a list of {@link Step}s; each step holds the line to walk and
 * the {@link Mark}s along it, and is completed by its secret.
 */
public final class SecretRoutes {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final float LABEL_SCALE = 1.5f;

    /**
     * This is not final, because resetForTesting points it at another file.
     */
    static Path file = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("secret-routes.json");

    /** Kinds of route marks; the constant names are what the routes file stores. */
    public enum MarkType {
        START("", 0x55FF55),
        BAT("Bat", 0xAA5500),
        CHEST("Click", 0x55FFFF),
        ESSENCE("Click", 0xFF55FF),
        ITEM("Item", 0x5555FF),
        MINE("Mine", 0xFFAA00),
        LEVER("Flick", 0xFFFF55),
        SUPERBOOM("Boom!", 0xFF5555),
        ETHERWARP("Warp", 0xD455FF),
        PEARL("Pearl", 0x00AAAA),
        CUSTOM("", 0xFFFFFF);

        final String label;
        final int color;

        MarkType(String label, int color) {
            this.label = label;
            this.color = color;
        }

        boolean isSecret() {
            // Only these four types end a step while recording and complete it while playing.
            return this == BAT || this == CHEST || this == ESSENCE || this == ITEM;
        }

        /** Every box but a mine's is drawn through walls. */
        boolean throughWalls() {
            return this != MINE;
        }
    }

    /** A mark as stored in the routes file, positioned relative to the room. */
    public record Mark(int x, int y, int z, MarkType type, @Nullable String name) {
        BlockPos pos() {
            return new BlockPos(x, y, z);
        }
    }

    /** One step: a run of line nodes and the marks along it. */
    public static final class Step {
        /** x y z triples relative to the room, in order; consecutive points are the line's segments. */
        final List<int[]> line = new ArrayList<>();
        final List<Mark> marks = new ArrayList<>();

        /** The first secret mark of this step, which completes it. */
        @Nullable Mark secret() {
            // This is null when the step has no secret, as in an unfinished last step.
            return marks.stream().filter(mark -> mark.type().isSecret()).findFirst().orElse(null);
        }
    }

    /** Room name -> route, as stored in the routes file. */
    private static Map<String, List<Step>> routes = new LinkedHashMap();
    /** The room {@link #route} belongs to. */
    private static @Nullable Room playingRoom;
    /**
     * This is never null: it is List.of() when there is no room or no stored route.
     */
    private static List<Step> route = List.of();
    /** Index into {@link #route} of the step that is currently being guided. */
    private static int stepIndex;

    private static boolean recording;
    private static @Nullable Room recordingRoom;
    /** The route being recorded, one entry per step. */
    private static final List<Step> recorded = new ArrayList();
    /** Index into {@link #recorded} of the step currently being recorded. */
    private static int recordIndex;
    /** The last position a line node was appended at, to throttle sampling. */
    private static @Nullable BlockPos lastLinePos;

    private static @Nullable KeyMapping nextKey;
    private static @Nullable KeyMapping previousKey;

    private SecretRoutes() {
    }

    public static void init() {
        load();
        HudManager.register(new RouteRecordingHud());
        WorldRender.register(SecretRoutes::render);
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> DungeonsUtil.safe("secret routes", SecretRoutes::tick));
        ClientPlayConnectionEvents.JOIN.register((listener, sender, minecraft) -> {
            // A new connection invalidates the current room.
            setRoute(null);
            // An unsaved recording is not kept.
            if (recording) stopRecording("§cStopped recording (changed server)");
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> registerCommands(dispatcher));

        // It is unbound by default.
        nextKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.secretRoutesNext", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
                SkyMe.KEYBINDING_CATEGORY));
        previousKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.secretRoutesPrevious", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
                SkyMe.KEYBINDING_CATEGORY));

        SecretActions.register(new SecretActions.Listener() {
            @Override
            public void onBlockClick(BlockPos pos, SecretActions.BlockType type) {
                switch (type) {
                    case CHEST, TRAPPED_CHEST -> onSecret(MarkType.CHEST, pos);
                    case WITHER_ESSENCE -> onSecret(MarkType.ESSENCE, pos);
                    case LEVER -> {
                        // Levers are recorded only; they never advance playback.
                        if (recording) addMark(MarkType.LEVER, pos);
                    }
                    default -> {
                    }
                }
            }

            @Override
            public void onItemPickup(ItemEntity item) {
                onSecret(MarkType.ITEM, item.blockPosition());
            }

            @Override
            public void onBatDeath(AmbientCreature bat) {
                onSecret(MarkType.BAT, bat.blockPosition());
            }
        });
        // Step back when the clicked chest turns out to be locked.
        ShChatEvents.onAllow(event -> {
            // A locked chest was already counted as the step's secret by the chest click, so
            // playback steps back to it. The match is on the exact text and only applies while a
            // route is playing.
            if ("That chest is locked!".equals(event.cleanMessage) && !recording && !route.isEmpty()) {
                previousStep();
            }
        });
    }

    private static DungeonsExtraConfig.SecretRoutes config() {
        return DungeonsUtil.config().secretRoutes;
    }

    public static boolean isRecording() {
        return recording;
    }

    /**
     * The room we are standing in, if secret tracking is active and the room is matched,
     * named and has a corner position to resolve relative coordinates from.
     */
    private static @Nullable Room matchedRoom() {
        if (!SecretActions.active()) return null;
        Room room = DungeonManager.getCurrentRoom();
        // The corner position is needed to convert between relative and actual coordinates.
        return room != null && room.isMatched() && room.getName() != null && room.getPhysicalCornerPos() != null
                ? room : null;
    }

    // ------------------------------------------------------------------ store

    /** Reads the routes file, falling back to an empty store. */
    static void load() {
        // A missing file, an empty one (Gson gives null) and an unreadable one all leave an empty
        // store.
        if (!Files.isRegularFile(file)) {
            routes = new LinkedHashMap();
            return;
        }
        try {
            Map<String, List<Step>> loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, List<Step>>>() {
                    }.getType());
            routes = loaded != null ? loaded : new LinkedHashMap();
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", file, e);
            routes = new LinkedHashMap();
            // The unreadable file is kept beside the real one, so the next save does not lose it.
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                SkyMe.LOGGER.warn("[SkyMe] Could not keep a copy of {}", file, copyError);
            }
        }
    }

    static void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(routes), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save {}", file, e);
        }
    }

    /** The stored route of a room, or null if there is none. */
    public static @Nullable List<Step> route(String roomName) {
        // This returns the stored list itself, not a copy.
        return routes.get(roomName);
    }

    private static void setRoute(@Nullable Room room) {
        playingRoom = room;
        // Every route change starts over at the first step.
        stepIndex = 0;
        List<Step> next = room == null ? null : routes.get(room.getName());
        route = next != null ? next : List.of();
    }

    // ------------------------------------------------------------------ playback

    private static void tick() {
        Room room = matchedRoom();
        // Entering another room switches to its route and starts it over.
        if (room != playingRoom) setRoute(room);

        if (recording) {
            // Recording stops on any change of the matched room, including it becoming null.
            if (room != recordingRoom) stopRecording("§cLeft the room, stopped recording");
            else sampleLine(room);
        }

        while (nextKey != null && nextKey.consumeClick()) if (!recording) nextStep();
        while (previousKey != null && previousKey.consumeClick()) if (!recording) previousStep();
    }

    static void nextStep() {
        // The index is clamped at the last step. On an empty route size() - 1 is -1, so nothing
        // changes.
        if (stepIndex < route.size() - 1) stepIndex++;
    }

    static void previousStep() {
        if (stepIndex > 0) stepIndex--;
    }

    /**
     * A secret was hit. While recording, it is added as a mark; while playing, it
     * advances the route if it is the current step's secret.
     */
    private static void onSecret(MarkType type, BlockPos pos) {
        if (recording) {
            addMark(type, pos);
            return;
        }
        Room room = playingRoom;
        if (room == null || route.isEmpty() || stepIndex >= route.size()) return;
        Mark secret = route.get(stepIndex).secret();
        // A step with no secret mark can only be left with the next key or command.
        if (secret == null) return;

        // Chests and essence must match exactly; items and bats only need to be nearby.
        BlockPos expected = room.relativeToActual(secret.pos());
        boolean matched = switch (type) {
            // A CHEST hit also completes an ESSENCE mark and the other way round, as long as the
            // block is the same.
            case CHEST, ESSENCE -> expected.equals(pos)
                    && (secret.type() == MarkType.CHEST || secret.type() == MarkType.ESSENCE);
            // distSqr < 25 means strictly closer than 5 blocks between block positions; the bat
            // check below allows under 10.
            case ITEM -> expected.distSqr(pos) < 25.0;
            case BAT -> expected.distSqr(pos) < 10.0 * 10.0;
            default -> false;
        };
        if (matched) nextStep();
    }

    // ------------------------------------------------------------------ render

    private static boolean shouldDraw(Room room) {
        DungeonsExtraConfig.SecretRoutes config = config();
        if (!config.enabled || DungeonManager.isInBoss()) return false;
        // With onlyRenderAfterClear, the room must show a white or green check.
        if (config.onlyRenderAfterClear && room.clearState != Room.ClearState.WHITE_CHECKED
                && room.clearState != Room.ClearState.GREEN_CHECKED) return false;
        // With stopRenderAfterGreen, drawing ends once the room is green or all its secrets are
        // found.
        return !config.stopRenderAfterGreen || (room.clearState != Room.ClearState.GREEN_CHECKED
                && !room.areAllSecretsFound());
    }

    private static void render(WorldRender render) {
        // While recording, the step being recorded is drawn instead of the playback route, with no
        // config checks.
        if (recording && recordingRoom != null && recordIndex < recorded.size()) {
            // Keep the secret that ended the previous step visible.
            drawStep(render, recordingRoom, recorded.get(recordIndex), recordIndex == 0);
            if (recordIndex > 0) {
                Mark done = recorded.get(recordIndex - 1).secret();
                if (done != null) drawMark(render, recordingRoom, done, true);
            }
            return;
        }
        Room room = playingRoom;
        if (room == null || route.isEmpty() || stepIndex >= route.size() || !shouldDraw(room)) return;
        drawStep(render, room, route.get(stepIndex), stepIndex == 0);
    }

    /**
     * One step, drawn: its line as a single buffer, a start label on the first step,
     * and a box plus label per mark. Only the first mine of a step is labelled.
     */
    private static void drawStep(WorldRender render, Room room, Step step, boolean first) {
        DungeonsExtraConfig.SecretRoutes config = config();
        // A line needs two points. "Start!" is tied to the line, so without one no start label is
        // drawn.
        if (config.showLine && step.line.size() > 1) {
            Vec3[] points = new Vec3[step.line.size()];
            for (int i = 0; i < points.length; i++) {
                int[] node = step.line.get(i);
                points[i] = Vec3.atCenterOf(room.relativeToActual(new BlockPos(node[0], node[1], node[2])));
            }
            int color = config.lineColor;
            // The alpha comes from the top byte of lineColor; >>> keeps it 0..255 even though the
            // int is negative. For example, 0x80FFFFFF gives 128/255 ≈ 0.5. A top byte of 0 still
            // draws at 0.2.
            render.submitLinesFromPoints(points, rgb(color), Math.max(0.2f, (color >>> 24) / 255.0f), 3, true);
            if (first && config.showText) {
                render.submitText(Component.literal("Start!").withStyle(ChatFormatting.GREEN),
                        points[0].add(0, 1, 0), LABEL_SCALE, true);
            }
        }
        boolean mineLabelled = false;
        for (Mark mark : step.marks) {
            // Only the first mine of a step gets a label; later mines get a box only.
            boolean label = mark.type() != MarkType.MINE || !mineLabelled;
            if (mark.type() == MarkType.MINE) mineLabelled = true;
            drawMark(render, room, mark, label);
        }
    }

    private static void drawMark(WorldRender render, Room room, Mark mark, boolean label) {
        BlockPos pos = room.relativeToActual(mark.pos());
        render.submitOutlinedBox(new AABB(pos), rgb(mark.type().color), 1.0f, 3.0f, mark.type().throughWalls());
        // addMark always stores a null name, so a custom name can only come from the routes file.
        // Empty labels (START, CUSTOM) draw no text.
        String text = mark.name() != null ? mark.name() : mark.type().label;
        if (label && config().showText && !text.isEmpty()) {
            render.submitText(Component.literal(text).withColor(mark.type().color),
                    Vec3.atCenterOf(pos), LABEL_SCALE, true);
        }
    }

    static float[] rgb(int color) {
        // Alpha is dropped, e.g. 0x55FF55 becomes (0.333, 1.0, 0.333).
        return new float[] {((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f};
    }

    // ------------------------------------------------------------------ record

    static void startRecording() {
        // A running recording is left untouched rather than restarted.
        if (recording) return;
        Room room = matchedRoom();
        if (room == null) {
            SkyMe.message(Component.literal("Not in a known dungeon room (wait until the room is recognised)")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        recording = true;
        recordingRoom = room;
        recorded.clear();
        recorded.add(new Step());
        recordIndex = 0;
        lastLinePos = null;
        // A route begins with a START mark where the recording starts.
        if (CLIENT.player != null) addMark(MarkType.START, CLIENT.player.getOnPos());
        SkyMe.message(Component.literal("Started route recording for " + room.getName()).withStyle(ChatFormatting.GREEN));
    }

    static void stopRecording(String reason) {
        if (!recording) return;
        // The recorded steps are kept until the next startRecording clears them, so an unsaved
        // recording cannot be saved after this.
        recording = false;
        recordingRoom = null;
        SkyMe.message(Component.literal(reason));
    }

    /** Stores the recording under the current room's name, writes the file and stops recording. */
    static void saveRecording() {
        Room room = recordingRoom;
        if (!recording || room == null || recorded.isEmpty()) {
            SkyMe.message(Component.literal("No route to save").withStyle(ChatFormatting.RED));
            return;
        }
        // Drop the empty step left after the last secret.
        List<Step> saved = new ArrayList(recorded);
        // Only a trailing step with no marks at all is dropped. It usually still holds one line
        // node, because addMark samples one right after the secret, and that node alone does not
        // keep it. The first step is always kept.
        if (saved.size() > 1 && saved.getLast().secret() == null && saved.getLast().marks.isEmpty()) {
            saved.removeLast();
        }
        // Any route already stored for this room is replaced.
        routes.put(room.getName(), saved);
        save();
        SkyMe.message(Component.literal("Saved route for " + room.getName() + " (" + saved.size() + " steps)")
                .withStyle(ChatFormatting.GREEN));
        stopRecording("§7Stopped recording");
        // This runs after stopRecording, with the room held locally because recordingRoom is
        // cleared there. The room usually already equals playingRoom, so tick would not reload the
        // route and would keep showing the old list.
        setRoute(room);
    }

    /** Drops a line node once the player has moved more than two blocks since the last one. */
    private static void sampleLine(Room room) {
        if (CLIENT.player == null || recordIndex >= recorded.size()) return;
        // The block above getOnPos is the one the player's feet are in.
        BlockPos pos = room.actualToRelative(CLIENT.player.getOnPos().above());
        // A node is added only when the player is more than 2 blocks from the last node. For
        // example, (0,0,0) to (2,0,1) has distSqr 5 > 4, so it is added.
        if (lastLinePos == null || pos.distSqr(lastLinePos) > 2.0 * 2.0) {
            recorded.get(recordIndex).line.add(new int[] {pos.getX(), pos.getY(), pos.getZ()});
            lastLinePos = pos;
        }
    }

    /**
     * Appends a mark to the step being recorded. A secret ends the step: the pointer
     * advances and a fresh step is added if needed. A repeat of the secret that ended
     * the previous step is ignored.
     */
    public static void addMark(MarkType type, BlockPos pos) {
        Room room = recordingRoom;
        if (!recording || room == null) return;
        BlockPos relative = room.actualToRelative(pos);
        Step current = recorded.get(recordIndex);

        if (type.isSecret()) {
            Mark previousSecret = recordIndex > 0 ? recorded.get(recordIndex - 1).secret() : null;
            // Repeat hits are checked only against the previous step's secret. An item within
            // distSqr 3 also counts: an offset of (1,1,0) gives 2 and is ignored, while (1,1,1)
            // gives 3 and is recorded.
            if (previousSecret != null && (previousSecret.pos().equals(relative)
                    || (type == MarkType.ITEM && previousSecret.pos().distSqr(relative) < 3.0))) {
                return;
            }
            current.marks.add(new Mark(relative.getX(), relative.getY(), relative.getZ(), type, null));
            recordIndex++;
            // After "back", the following step already exists and is reused, so new marks are
            // appended to what it holds.
            if (recordIndex >= recorded.size()) {
                recorded.add(new Step());
            }
            // The next step's line starts at the player's current position.
            lastLinePos = null;
            sampleLine(room);
        } else {
            // A plain mark is part of the step that is in progress, and does not advance it.
            current.marks.add(new Mark(relative.getX(), relative.getY(), relative.getZ(), type, null));
        }
    }

    /** Derives marks from sounds while recording, based on the held item. */
    public static void onPlaySound(String sound, Vec3 pos) {
        if (!recording || CLIENT.player == null) return;
        String held = CLIENT.player.getMainHandItem().getHoverName().getString();
        // This maps a sound played at a block's centre to that block, e.g. (10.5, 64.5, 3.5)
        // becomes (10, 64, 3).
        BlockPos block = BlockPos.containing(pos.x - 0.5, pos.y - 0.5, pos.z - 0.5);
        switch (sound) {
            case "entity.generic.explode" -> {
                if (held.contains("Superboom TNT") || held.contains("boom TNT")
                        || held.contains("Explosive Bow")) addMark(MarkType.SUPERBOOM, block);
            }
            case "entity.enderman.teleport" -> {
                // The mark goes at the block under the player, not at the sound position.
                if (held.contains("Ender Pearl")) addMark(MarkType.PEARL, CLIENT.player.getOnPos());
            }
            case "entity.ender_dragon.hurt" -> {
                // Only sounds within 4 blocks of the player count.
                if (pos.distanceToSqr(CLIENT.player.position()) < 4.0 * 4.0) {
                    // The y is lowered by a full block, so a sound at y 65.0 marks the block at y
                    // 64.
                    addMark(MarkType.ETHERWARP, BlockPos.containing(pos.x - 0.5, pos.y - 1.0, pos.z - 0.5));
                }
            }
            default -> {
                // Any block break counts while the held item's name contains this text.
                if (sound.startsWith("block.") && sound.endsWith(".break") && held.contains("Dungeonbreaker")) {
                    addMark(MarkType.MINE, block);
                }
            }
        }
    }

    // ------------------------------------------------------------------ command

    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal("skyme").then(ClientCommands.literal("routes")
                .executes(context -> run(SecretRoutes::status))
                .then(ClientCommands.literal("record").executes(context -> run(SecretRoutes::startRecording)))
                .then(ClientCommands.literal("save").executes(context -> run(SecretRoutes::saveRecording)))
                .then(ClientCommands.literal("stop").executes(context -> run(() -> stopRecording("§cStopped recording (not saved)"))))
                .then(ClientCommands.literal("next").executes(context -> run(() -> {
                    if (recording) {
                        // This advances without a secret and adds a step at the end if needed.
                        // lastLinePos is kept, so the next step's line waits for movement.
                        recordIndex++;
                        if (recordIndex >= recorded.size()) recorded.add(new Step());
                    } else {
                        nextStep();
                    }
                })))
                .then(ClientCommands.literal("back").executes(context -> run(() -> {
                    if (recording) {
                        // Later marks are appended to the earlier step.
                        if (recordIndex > 0) recordIndex--;
                    } else {
                        previousStep();
                    }
                })))
                .then(ClientCommands.literal("delete").executes(context -> run(SecretRoutes::deleteCurrent)))
                .then(ClientCommands.literal("reload").executes(context -> run(() -> {
                    load();
                    // This reloads the current room's route from the new map and restarts it at
                    // step 0.
                    setRoute(playingRoom);
                    SkyMe.message(Component.literal("Reloaded routes (" + routes.size() + " rooms)")
                            .withStyle(ChatFormatting.GREEN));
                })))));
    }

    private static int run(Runnable action) {
        DungeonsUtil.safe("secret routes command", action);
        // This returns 1 whether or not the action succeeded.
        return 1;
    }

    private static void status() {
        Room room = matchedRoom();
        SkyMe.message(Component.literal("Secret routes: " + routes.size() + " rooms recorded"
                + (room != null ? ", this room (" + room.getName() + "): "
                + (routes.containsKey(room.getName()) ? routes.get(room.getName()).size() + " steps" : "none") : "")));
        SkyMe.message(Component.literal("/skyme routes record · save · stop · next · back · delete · reload")
                .withStyle(ChatFormatting.GRAY));
    }

    private static void deleteCurrent() {
        Room room = matchedRoom();
        // remove returns null when the room has no stored route.
        if (room == null || routes.remove(room.getName()) == null) {
            SkyMe.message(Component.literal("No route for this room").withStyle(ChatFormatting.RED));
            return;
        }
        save();
        // This clears the playing route, because the room now has none.
        setRoute(room);
        SkyMe.message(Component.literal("Deleted the route of " + room.getName()).withStyle(ChatFormatting.GREEN));
    }

    // ------------------------------------------------------------------ hud

    /**
     * The recording overlay's lines: fixed sample lines when {@code sample} is set,
     * otherwise the live state, or nothing while not recording.
     */
    static List<String> recordingLines(boolean sample) {
        if (sample) {
            return List.of("§bRecording Room §draccoon-4", "§7On Step§8: §b2", "§7Line Nodes§8: §b6",
                    "§7Etherwarps§8: §b1", "§7Superbooms§8: §b1", "§7Levers§8: §b0", "§7Stonks§8: §b2",
                    "§7Last Secret§8: §fCHEST");
        }
        if (!recording || recordingRoom == null || recordIndex >= recorded.size()) return List.of();
        Step current = recorded.get(recordIndex);
        long warps = 0;
        long booms = 0;
        long levers = 0;
        long mines = 0;
        for (Mark mark : current.marks) {
            switch (mark.type()) {
                case ETHERWARP -> warps++;
                case SUPERBOOM -> booms++;
                case LEVER -> levers++;
                case MINE -> mines++;
                default -> {
                }
            }
        }
        Mark lastSecret = recordIndex > 0 ? recorded.get(recordIndex - 1).secret() : null;
        return List.of("§bRecording Room §d" + recordingRoom.getName(),
                "§7On Step§8: §b" + recordIndex,
                "§7Line Nodes§8: §b" + current.line.size(),
                "§7Etherwarps§8: §b" + warps,
                "§7Superbooms§8: §b" + booms,
                "§7Levers§8: §b" + levers,
                "§7Stonks§8: §b" + mines,
                "§7Last Secret§8: " + (lastSecret == null ? "§cNone" : "§f" + lastSecret.type()));
    }

    // ------------------------------------------------------------------ testing

    public static void resetForTesting(Path file) {
        SecretRoutes.file = file;
        recording = false;
        recordingRoom = null;
        recorded.clear();
        // recordIndex and lastLinePos are not reset here; startRecording resets them.
        load();
        setRoute(null);
    }

    public static void tickForTesting() {
        tick();
    }

    public static void startRecordingForTesting() {
        startRecording();
    }

    public static void saveRecordingForTesting() {
        saveRecording();
    }

    public static int stepIndexForTesting() {
        return stepIndex;
    }

    public static int routeSizeForTesting() {
        return route.size();
    }

    public static void secretForTesting(MarkType type, BlockPos pos) {
        onSecret(type, pos);
    }

    public static List<String> recordingLinesForTesting() {
        return recordingLines(false);
    }

    public static boolean drawsForTesting() {
        // This ignores recording and only reports playback drawing.
        return playingRoom != null && !route.isEmpty() && shouldDraw(playingRoom);
    }
}
