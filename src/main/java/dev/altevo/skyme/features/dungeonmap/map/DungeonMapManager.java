/*
 * Reads the filled map from hotbar slot 8 and paints it into the HUD square, keeping the last map
 * seen so the view survives the slot emptying. drawDungeonsMap draws the frame, then either a
 * fixed preview pattern or the real map, wrapping drawMap in a scissored rotation when rotation is
 * on. drawMap scales the 128×128 map by size·zoom/128, merges runs of equal pixels in a row into
 * one fill, and clips every fill to the square. It then draws the decorations: the one nearest the
 * player as a ring, the rest as small squares coloured from the teammate list.
 */
package dev.altevo.skyme.features.dungeonmap.map;

import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonPlayer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jspecify.annotations.Nullable;

/**
 * Draws the dungeon map the game hands out (the filled map in the last hotbar slot) into the map HUD:
 * the map's colours scaled into the square, zoomed around the player, with a marker per map decoration
 * and a ring on your own. The zoom steps with the keys and is saved in the config. With rotation on, the
 * map turns about the centre of the view so that the way you look points up.
 */
public final class DungeonMapManager {
    /**
     * Zoom moves in tenths between 0.5 and 5. MAP_PIXELS is the side of the map item in pixels,
     * and MAP_SLOT is the index of the last hotbar slot.
     */
    private static final float ZOOM_STEP = 0.1F;
    private static final float MIN_ZOOM = 0.5F;
    private static final float MAX_ZOOM = 5.0F;
    private static final int MAP_PIXELS = 128;
    private static final int MAP_SLOT = 8;

    /** Map decoration id to the teammate it stands for, resolved once per world. */
    private static final Map<String, String> MARKER_NAMES = new HashMap<>();
    /**
     * The last map data found. It is kept while the slot holds no map and is cleared only by
     * resetIfNotInDungeon.
     */
    private static @Nullable MapItemSavedData lastMap;

    private DungeonMapManager() {
    }

    private static DungeonMapConfig.Map config() {
        return SkyMeConfigManager.get().dungeonMap.map;
    }

    public static void increaseZoomByStep() {
        setZoom(config().zoom + ZOOM_STEP);
    }

    public static void decreaseZoomByStep() {
        setZoom(config().zoom - ZOOM_STEP);
    }

    private static void setZoom(float zoom) {
        // Rounds to one decimal before clamping so repeated steps don't drift by float error. For
        // example, 1.2 + 0.1 computes as 13.000001 tenths, which rounds to 1.3, and stepping up
        // from 5.0 stays at 5.0. Every change is saved at once.
        config().zoom = Math.clamp(Math.round(zoom * 10) / 10F, MIN_ZOOM, MAX_ZOOM);
        SkyMeConfigManager.save();
    }

    /** Forgets which marker belongs to which teammate; they are matched again in the next world. */
    public static void clearSkinCache() {
        MARKER_NAMES.clear();
    }

    /** Outside a dungeon the last map is dropped. */
    public static void resetIfNotInDungeon() {
        if (!SkyblockState.isInDungeon()) {
            lastMap = null;
            MARKER_NAMES.clear();
        }
    }

    private static @Nullable MapItemSavedData currentMap() {
        Minecraft client = Minecraft.getInstance();
        // Without a player or level the last map is returned unchanged. A slot without a filled
        // map, or a map id with no data yet, also leaves lastMap as it was.
        if (client.player == null || client.level == null) return lastMap;
        ItemStack stack = client.player.getInventory().getItem(MAP_SLOT);
        MapId id = stack.is(Items.FILLED_MAP) ? stack.get(DataComponents.MAP_ID) : null;
        MapItemSavedData data = id == null ? null : client.level.getMapData(id);
        if (data != null) lastMap = data;
        return lastMap;
    }

    public static void drawDungeonsMap(GuiGraphicsExtractor graphics, boolean preview) {
        int size = DungeonMapHud.SIZE;
        SbaMapStyle.frame(graphics, size, config().color);
        // The preview draws fixed sample squares and never reads a map.
        if (preview) {
            graphics.fill(8, 8, 30, 30, 0xFF6B4A2C);
            graphics.fill(34, 8, 56, 30, 0xFF6B4A2C);
            graphics.fill(8, 34, 30, 56, 0xFFD8473D);
            return;
        }
        MapItemSavedData data = currentMap();
        if (data == null) return;
        var player = Minecraft.getInstance().player;
        // Rotation needs the player's yaw, so it is skipped when there is no player even if the
        // option is on.
        boolean rotate = config().rotateMap && player != null;
        if (rotate) {
            // The scissor keeps the turned map's corners inside the square, and the translate,
            // rotate, translate sequence turns the map about the square's centre.
            graphics.enableScissor(0, 0, size, size);
            graphics.pose().pushMatrix();
            graphics.pose().translate(size / 2F, size / 2F);
            // Yaw 0 looks to +Z, which is down on the map.
            graphics.pose().rotate((float) Math.toRadians(180.0F - player.getYRot()));
            graphics.pose().translate(-size / 2F, -size / 2F);
        }
        drawMap(graphics, data, size);
        // The pose and the scissor are undone in the reverse order of setup, so later HUD drawing
        // is unaffected.
        if (rotate) {
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }
    }

    private static void drawMap(GuiGraphicsExtractor graphics, MapItemSavedData data, int size) {
        float zoom = config().zoom;
        // HUD pixels per map pixel. For a 128-pixel square at zoom 2, each map pixel covers 2 HUD
        // pixels.
        float scale = size * zoom / MAP_PIXELS;
        // With zoom the view is centred on your own marker, else on the map centre.
        float centerX = MAP_PIXELS / 2F;
        float centerY = MAP_PIXELS / 2F;
        MapDecoration self = selfMarker(data);
        // The view follows your marker only when a marker is found, zoom is above 1 and centring
        // is on. Decoration coordinates run from −128 to 127, and (x + 128)/2 turns them into map
        // pixels, so x = 0 gives pixel 64.
        if (self != null && zoom > 1 && config().centerRotationOnPlayer) {
            centerX = (self.x() + 128) / 2F;
            centerY = (self.y() + 128) / 2F;
        }
        // The offsets put the centre pixel in the middle of the square. Anything pushed outside
        // the square is cut away by fillClipped.
        float offsetX = size / 2F - centerX * scale;
        float offsetY = size / 2F - centerY * scale;
        // Each row is scanned once, with x running one past the end, where a sentinel of 0 forces
        // the last run to be flushed. Runs with alpha 0 (packed id 0) are skipped, so blank parts
        // of the map stay transparent.
        for (int y = 0; y < MAP_PIXELS; y++) {
            int runStart = 0;
            int runColour = colour(data, 0, y);
            for (int x = 1; x <= MAP_PIXELS; x++) {
                int next = x < MAP_PIXELS ? colour(data, x, y) : 0;
                if (x == MAP_PIXELS || next != runColour) {
                    if ((runColour >>> 24) != 0) fillClipped(graphics, offsetX + runStart * scale, offsetY + y * scale,
                            offsetX + x * scale, offsetY + (y + 1) * scale, runColour, size);
                    runStart = x;
                    runColour = next;
                }
            }
        }
        // With heads off, only the map colours are drawn.
        if (!config().showPlayerHeads) return;
        for (MapDecoration decoration : data.getDecorations()) {
            // Decorations use the same half-pixel mapping and the same scale as the map, so the
            // markers line up with the rooms.
            float x = offsetX + (decoration.x() + 128) / 2F * scale;
            float y = offsetY + (decoration.y() + 128) / 2F * scale;
            if (decoration == self) {
                // Your own marker is the light ring, drawn around its centre.
                graphics.pose().pushMatrix();
                graphics.pose().translate(x, y);
                SbaMapStyle.headRing(graphics, graphics.pose());
                graphics.pose().popMatrix();
            } else {
                // Teammate markers are 3×3 squares centred on their position, clipped like the
                // map.
                fillClipped(graphics, x - 1.5F, y - 1.5F, x + 1.5F, y + 1.5F, markerColour(decoration), size);
            }
        }
    }

    private static int colour(MapItemSavedData data, int x, int y) {
        // Map colour bytes are signed, so & 0xFF yields the 0–255 packed id. Id 0 is treated as
        // empty and returns 0, which is fully transparent.
        int packed = data.colors[x + y * MAP_PIXELS] & 0xFF;
        return packed == 0 ? 0 : MapColor.getColorFromPackedId(packed);
    }

    private static void fillClipped(GuiGraphicsExtractor graphics, float x0, float y0, float x1, float y1, int colour, int size) {
        // Rounds the float edges to whole pixels and clips them to [0, size]. Fills that end up
        // empty or lie fully outside the square are dropped.
        int left = Math.max(0, Math.round(x0));
        int top = Math.max(0, Math.round(y0));
        int right = Math.min(size, Math.round(x1));
        int bottom = Math.min(size, Math.round(y1));
        if (right > left && bottom > top) graphics.fill(left, top, right, bottom, colour);
    }

    /** Your own marker: the decoration nearest the map position of the player. */
    private static @Nullable MapDecoration selfMarker(MapItemSavedData data) {
        var player = Minecraft.getInstance().player;
        if (player == null) return null;
        // The dungeon map spans the 6x6 room grid from (-200, -200), 32 blocks per room.
        double mapX = (player.getX() + 200) / 192.0 * 256 - 128;
        // Z maps the same way as X. A player at X = −104 gives (96/192)·256 − 128 = 0, the centre
        // of the map.
        double mapY = (player.getZ() + 200) / 192.0 * 256 - 128;
        MapDecoration best = null;
        double bestDistance = Double.MAX_VALUE;
        // Squared distance is enough for ranking. With no decorations the result is null, so no
        // ring is drawn and the view is not centred on you.
        for (MapDecoration decoration : data.getDecorations()) {
            double distance = Math.pow(decoration.x() - mapX, 2) + Math.pow(decoration.y() - mapY, 2);
            if (distance < bestDistance) {
                best = decoration;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** A teammate marker in the teammate's class colour, red when critical. */
    private static int markerColour(MapDecoration decoration) {
        // A decoration without a name is looked up as the empty string. An unmatched teammate, or
        // one without a class, falls back to opaque white.
        String name = decoration.name().map(component -> component.getString()).orElse("");
        String teammate = MARKER_NAMES.computeIfAbsent(name, key -> key);
        SbaDungeonPlayer player = SbaDungeonManager.getDungeonPlayerByName(teammate);
        if (player == null || player.getDungeonClass() == null) return 0xFFFFFFFF;
        // When that option is on, critical health wins over the class colour. The class colour is
        // made fully opaque before it is returned.
        if (config().showCriticalTeammates && player.isCritical()) return 0xFFFF5555;
        return 0xFF000000 | player.getDungeonClass().getColor();
    }
}
