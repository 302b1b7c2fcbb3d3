/*
 * Runs three Mirrorverse parkour assists. Each Parkour pairs a route loaded from repo data with a
 * ParkourHelper and reads its settings live through config suppliers. Static entry points pass
 * repo reloads, config changes, chat lines, world rendering and the hide-players check to all
 * three parkours in array order. Until onRepoReload has built a helper, config updates, resets,
 * rendering and hiding do nothing for that parkour. When the locations waypoint option is on,
 * plain green boxes are also drawn along each route whose helper option is off.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.ParkourHelper;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class MirrorverseParkours {
    /**
     * Zero offset keeps repo coordinates as they are. No room is given, so it is active anywhere
     * in the Mirrorverse. No outline supplier is given, so the helper's outline field is never set
     * from config.
     */
    static final Parkour LAVA_MAZE = new Parkour("RiftLavaMazeParkour", 0.0, 1.0, 1.0, "§c§lEEK! THE LAVA OOFED YOU!", null, () -> config().lavaMaze.enabled, () -> config().lavaMaze.lookAhead, () -> config().lavaMaze.rainbowColor, () -> config().lavaMaze.monochromeColor, () -> config().lavaMaze.hidePlayers, null);
    /**
     * An offset of -1 is added to every axis of each point. A repo entry "10:64:-5" becomes (9,
     * 63, -6).
     */
    static final Parkour UPSIDE_DOWN = new Parkour("RiftUpsideDownParkour", -1.0, 2.0, 2.0, "§c§lOH NO! THE LAVA OOFED YOU BACK TO THE START!", null, () -> config().upsideDownParkour.enabled, () -> config().upsideDownParkour.lookAhead, () -> config().upsideDownParkour.rainbowColor, () -> config().upsideDownParkour.monochromeColor, () -> config().upsideDownParkour.hidePlayers, () -> config().upsideDownParkour.outline);
    /**
     * No reset message is given, so chat never resets this helper. The room box limits the helper
     * to times when the player is inside that volume.
     */
    static final Parkour TUBULATOR = new Parkour("RiftTubulator", 0.0, 1.0, 2.0, null, new AABB(-298.0, 0.0, -112.0, -309.0, 63.0, -101.0), () -> config().tubulator.enabled, () -> config().tubulator.lookAhead, () -> config().tubulator.rainbowColor, () -> config().tubulator.monochromeColor, () -> config().tubulator.hidePlayers, () -> config().tubulator.outline);
    /**
     * Array positions must match the indices in replacesSkyblockerRoute: 0 is the lava maze, 1 is
     * upside down and 2 is the tubulator.
     */
    private static final Parkour[] ALL = {LAVA_MAZE, UPSIDE_DOWN, TUBULATOR};

    private MirrorverseParkours() {
    }

    private static RiftMirrorverseConfig config() {
        return RiftMirrorverse.config();
    }

    static void onRepoReload() {
        for (Parkour parkour : ALL) parkour.onRepoReload();
    }

    static void updateConfig() {
        for (Parkour parkour : ALL) parkour.updateConfig();
    }

    static void onChat(String message) {
        for (Parkour parkour : ALL) parkour.onChat(message);
    }

    static void onRenderWorld(WorldRender render) {
        for (Parkour parkour : ALL) parkour.render(render);
        // The plain routes (locations.rift.mirrorverseWaypoints), for each one the parkour helper does not replace.
        if (!LocationsFeatures.config().rift.mirrorverseWaypoints) return;
        for (int route = 0; route < ALL.length; route++) {
            if (replacesSkyblockerRoute(route)) continue;
            // Route points already include the parkour's offset. BlockPos.containing picks the
            // block that holds each point.
            for (Vec3 location : ALL[route].route) render.submitFilledBox(BlockPos.containing(location), WorldRender.rgb(0x55FF55), 0.5f, false);
        }
    }

    /**
     * The first parkour that asks to hide players decides the result; later ones are not checked.
     */
    static boolean shouldHide() {
        for (Parkour parkour : ALL) if (parkour.shouldHide()) return true;
        return false;
    }

    /**
     * This checks only the enabled flag, not whether the player is in the Mirrorverse or the room.
     * An enabled helper therefore suppresses its plain route even where the helper itself is not
     * drawing.
     */
    public static boolean replacesSkyblockerRoute(int route) {
        return switch (route) {
            case 0 -> config().lavaMaze.enabled;
            case 1 -> config().upsideDownParkour.enabled;
            case 2 -> config().tubulator.enabled;
            default -> false;
        };
    }

    /**
     * Returns null until a repo reload with a "locations" array has built the helper.
     */
    static @Nullable ParkourHelper helperForTesting(Parkour parkour) {
        return parkour.parkourHelper;
    }

    static final class Parkour {
        final String repoConstant;
        private final double offset;
        private final double platformSize;
        private final double detectionRange;
        private final @Nullable String resetMessage;
        private final @Nullable AABB room;
        private final BooleanSupplier enabled;
        private final IntSupplier lookAhead;
        private final BooleanSupplier rainbowColor;
        private final IntSupplier monochromeColor;
        private final BooleanSupplier hidePlayers;
        private final @Nullable BooleanSupplier outline;
        /**
         * Replaced by a new instance on each effective reload, so any progress in the old helper
         * is discarded.
         */
        @Nullable ParkourHelper parkourHelper;
        /**
         * Stays empty until the first load, so the plain-route loop draws nothing for it.
         */
        List<Vec3> route = List.of();
        private @Nullable JsonObject lastData;

        Parkour(String repoConstant, double offset, double platformSize, double detectionRange, @Nullable String resetMessage, @Nullable AABB room, BooleanSupplier enabled, IntSupplier lookAhead, BooleanSupplier rainbowColor, IntSupplier monochromeColor, BooleanSupplier hidePlayers, @Nullable BooleanSupplier outline) {
            this.repoConstant = repoConstant;
            this.offset = offset;
            this.platformSize = platformSize;
            this.detectionRange = detectionRange;
            this.resetMessage = resetMessage;
            this.room = room;
            this.enabled = enabled;
            this.lookAhead = lookAhead;
            this.rainbowColor = rainbowColor;
            this.monochromeColor = monochromeColor;
            this.hidePlayers = hidePlayers;
            this.outline = outline;
        }

        void onRepoReload() {
            JsonObject data = RiftMirrorverse.repo(repoConstant);
            // Uses reference comparison: if the repo hands back the same object, the route is not
            // rebuilt and progress is kept. Data without "locations" keeps the previous route and
            // helper.
            if (data == lastData || !data.has("locations")) return;
            lastData = data;
            List<Vec3> locations = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("locations")) {
                // Each entry is an "x:y:z" string, and the offset is added to all three parsed
                // values.
                String[] coordinates = element.getAsString().split(":");
                locations.add(new Vec3(Double.parseDouble(coordinates[0]) + offset, Double.parseDouble(coordinates[1]) + offset, Double.parseDouble(coordinates[2]) + offset));
            }
            List<ParkourHelper.ShortCut> shortCuts = new ArrayList<>();
            // Shortcuts are optional; each one is read as integer "from" and "to" fields.
            JsonArray array = data.has("shortCuts") ? data.getAsJsonArray("shortCuts") : null;
            if (array != null) {
                for (JsonElement element : array) {
                    JsonObject shortCut = element.getAsJsonObject();
                    shortCuts.add(new ParkourHelper.ShortCut(shortCut.get("from").getAsInt(), shortCut.get("to").getAsInt()));
                }
            }
            route = locations;
            parkourHelper = new ParkourHelper(locations, shortCuts, platformSize, detectionRange, () -> {
            });
            // The new helper starts with default settings, so the current config is pushed to it
            // right away.
            updateConfig();
        }

        void updateConfig() {
            ParkourHelper helper = parkourHelper;
            if (helper == null) return;
            helper.rainbowColor = rainbowColor.getAsBoolean();
            helper.monochromeColor = monochromeColor.getAsInt();
            // Stores one more than the configured value, so a setting of 2 becomes 3.
            helper.lookAhead = lookAhead.getAsInt() + 1;
            if (outline != null) helper.outline = outline.getAsBoolean();
        }

        boolean isEnabled() {
            // Needs the player in the Rift and in the Mirrorverse, the option on and, if a room is
            // set, the player inside it.
            return RiftApi.inRift() && RiftApi.inMirrorVerse() && enabled.getAsBoolean() && (room == null || RiftMirrorverse.isPlayerInside(room));
        }

        boolean shouldHide() {
            // Hiding needs the parkour to be enabled, its hidePlayers option on and an existing
            // helper that reports the player is in the parkour.
            if (!isEnabled() || !hidePlayers.getAsBoolean()) return false;
            ParkourHelper helper = parkourHelper;
            return helper != null && helper.inParkour();
        }

        void onChat(String message) {
            if (resetMessage == null || !isEnabled()) return;
            // Compared exactly, including the § formatting codes.
            if (message.equals(resetMessage) && parkourHelper != null) parkourHelper.reset();
        }

        void render(WorldRender render) {
            if (!isEnabled()) return;
            ParkourHelper helper = parkourHelper;
            if (helper != null) helper.render(render);
        }
    }
}
