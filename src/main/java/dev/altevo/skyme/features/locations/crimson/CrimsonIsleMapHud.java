/*
 * Draws a fixed-size Crimson Isle minimap HUD element: a background, the map texture, optional
 * warp and miniboss dots, named icons, a faction house icon taken from the reputation API, and a
 * rotated player arrow. World X/Z coordinates become map pixels through mapX and mapY, which scale
 * at six blocks per pixel from a fixed origin and clamp to the texture bounds. render wraps all
 * drawing in one pushed pose matrix, so the frame offset and the arrow's translate, scale and
 * rotate are popped before other HUD elements draw. init registers the element with the HUD
 * manager, and shouldRender limits it to the Crimson Isle with a player present.
 */
package dev.altevo.skyme.features.locations.crimson;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationApi;
import dev.altevo.skyme.features.crimson.reputationhelper.FactionType;
import dev.altevo.skyme.features.locations.LocationsConfig;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

public final class CrimsonIsleMapHud extends HudElement {
    public static final String ID = "crimson_isle_map";

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Identifier MAP_TEXTURE = SkyMe.id("textures/gui/crimson_isle_map.png");
    private static final Identifier PLAYER_ICON = Identifier.withDefaultNamespace("textures/map/decorations/player.png");

    /**
     * World coordinates of the map's top-left corner; together with BLOCKS_PER_PIXEL they define
     * the linear mapping used by mapX and mapY.
     */
    private static final int MIN_X = -760;
    private static final int MIN_Z = -1080;
    private static final int BLOCKS_PER_PIXEL = 6;
    /**
     * Pixel size of the map texture; the optional frame adds one pixel on each side.
     */
    private static final int WIDTH = 134;
    private static final int HEIGHT = 114;
    private static final int WARP_COLOR = 0xFF55FFFF;
    private static final int MINIBOSS_COLOR = 0xFFFF5555;

    private record Marker(int x, int z, int color) {
    }

    /**
     * Dots are stored in world X/Z and converted to map pixels on every render.
     */
    private static final List<Marker> MARKERS = List.of(
            new Marker(-361, -431, WARP_COLOR),
            new Marker(-373, -989, WARP_COLOR),
            new Marker(-291, -998, WARP_COLOR),
            new Marker(-295, -518, MINIBOSS_COLOR),
            new Marker(-375, -805, MINIBOSS_COLOR)
    );

    private record IconMarker(int x, int z, String icon, int size) {
    }

    /**
     * Each name resolves to textures/gui/crimson_map_icons/<name>.png, and size is the edge of the
     * drawn square in pixels.
     */
    private static final List<IconMarker> ICONS = List.of(
            new IconMarker(-485, -1016, "blaze", 11),
            new IconMarker(-533, -904, "barbarian", 11),
            new IconMarker(-181, -860, "mage", 11),
            new IconMarker(-372, -988, "kuudra", 11),
            new IconMarker(-245, -598, "sword", 12)
    );

    private CrimsonIsleMapHud() {
        super(ID, Component.translatable("skyme.hud.crimsonIsleMap"));
    }

    public static void init() {
        HudManager.register(new CrimsonIsleMapHud());
    }

    private static LocationsConfig.CrimsonIsle config() {
        return SkyMeConfigManager.get().locations.crimsonIsle;
    }

    @Override
    public boolean isEnabled() {
        return config().map;
    }

    @Override
    public boolean shouldRender() {
        return SkyblockState.skyblockFeaturesActive() && "crimson_isle".equals(SkyblockState.mode()) && CLIENT.player != null;
    }

    /**
     * One-pixel border used only by the custom UI style; width and height grow by twice this so
     * the panel encloses the map.
     */
    private static int frame() {
        return SkyMeUi.custom() ? 1 : 0;
    }

    @Override
    public int width(boolean preview) {
        return WIDTH + frame() * 2;
    }

    @Override
    public int height(boolean preview) {
        return HEIGHT + frame() * 2;
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int width) {
        // Anchors the element 5 pixels from the right screen edge.
        return screenWidth - width - 5;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int width) {
        return 5;
    }

    /**
     * Centers the texture on the mapped point by subtracting half its size; integer halving means
     * an 11-pixel icon starts 5 pixels left of and above the point.
     */
    private static void drawIcon(GuiGraphicsExtractor graphics, String icon, int size, double x, double z) {
        // House icons are always drawn 12x11, whatever size is requested.
        boolean house = icon.startsWith("house");
        int w = house ? 12 : size;
        int h = house ? 11 : size;
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                SkyMe.id("textures/gui/crimson_map_icons/" + icon + ".png"),
                mapX(x) - w / 2, mapY(z) - h / 2, 0.0f, 0.0f,
                w, h, w, h);
    }

    /**
     * Example: x = -361 gives (-361 + 760) / 6 = 66.5, floored to 66, plus one is 67, inside
     * 0..133. Points off the map stick to the nearest edge pixel rather than being dropped.
     */
    static int mapX(double x) {
        return Mth.clamp((int) Math.floor((x - MIN_X) / BLOCKS_PER_PIXEL) + 1, 0, WIDTH - 1);
    }

    /**
     * Same mapping for Z: z = -431 gives floor(649 / 6) = 108, plus one is 109, inside 0..113.
     */
    static int mapY(double z) {
        return Mth.clamp((int) Math.floor((z - MIN_Z) / BLOCKS_PER_PIXEL) + 1, 0, HEIGHT - 1);
    }

    /**
     * Example: yaw 0 becomes 180, plus 8 is 188, times 16 / 360 is 8.36, truncated to step 8, and
     * 8 * 22.5 returns 180 degrees.
     */
    private static float yaw2Cardinal(float yaw) {
        // Rounds the yaw to one of 16 directions.
        float adjusted = yaw + 180;
        return (byte) (int) ((adjusted + (adjusted < 0.0 ? -8.0 : 8.0)) * 16.0 / 360.0) * 360.0f / 16.0f;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float delta) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The custom style draws a panel two pixels larger than the map and shifts everything
        // inside it by one pixel; otherwise a translucent dark fill sits under the texture.
        if (SkyMeUi.custom()) {
            SkyMeUi.hudPanel(graphics, 0, 0, WIDTH + 2, HEIGHT + 2);
            pose.translate(1, 1);
        } else {
            graphics.fill(0, 0, WIDTH, HEIGHT, 0xB0101418);
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, MAP_TEXTURE, 0, 0, 0.0F, 0.0F, WIDTH, HEIGHT, WIDTH, HEIGHT);

        if (config().showMarkers) {
            for (Marker marker : MARKERS) {
                int x = mapX(marker.x());
                int y = mapY(marker.z());
                // A 4x4 dark square is drawn first so the 2x2 colored center has an outline.
                graphics.fill(x - 2, y - 2, x + 2, y + 2, 0xE0000000);
                graphics.fill(x - 1, y - 1, x + 1, y + 1, marker.color());
            }
            for (IconMarker marker : ICONS) {
                drawIcon(graphics, marker.icon(), marker.size(), marker.x(), marker.z());
            }
            FactionType faction = CrimsonIsleReputationApi.factionType();
            // The house icon appears only once a faction is known; a null faction skips it.
            if (faction != null) {
                Vec3 node = faction.getQuestBoardNode();
                drawIcon(graphics, faction == FactionType.MAGE ? "house_mage" : "house_barbarian", 12, node.x, node.z);
            }
        }

        // Checked here as well as in shouldRender, because the rest of this block reads the
        // player's position and rotation.
        if (CLIENT.player != null) {
            // In preview outside the Crimson Isle, show a sample position on the map
            boolean sample = preview && !"crimson_isle".equals(SkyblockState.mode());
            // The sample point matches the first warp marker; the rotation still comes from the
            // real player.
            double px = sample ? -361 : CLIENT.player.getX();
            double pz = sample ? -431 : CLIENT.player.getZ();
            // Moves the origin so the icon lands near the mapped point, shrinks it to 0.75, then
            // rotates about (2.5, 3.5), the center of the 5x7 icon, so it turns in place.
            pose.translate(mapX(px) - 2, mapY(pz) - 3);
            pose.scale(0.75f, 0.75f);
            pose.rotateAbout(yaw2Cardinal(CLIENT.player.getYRot()) * (float) (Math.PI / 180.0), 2.5f, 3.5f);
            // Copies the 5x7 region starting at u = 2 from the 8x8 player decoration texture.
            graphics.blit(RenderPipelines.GUI_TEXTURED, PLAYER_ICON, 0, 0, 2.0f, 0.0f, 5, 7, 8, 8);
        }
        pose.popMatrix();
    }

    // For testing
    public static int[] mapPositionForTesting(double x, double z) {
        return new int[]{mapX(x), mapY(z)};
    }
}
