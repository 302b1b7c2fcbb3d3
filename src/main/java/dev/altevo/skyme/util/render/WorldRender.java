/*
 * Collects world-space drawings from registered callbacks once per frame. init hooks extract into
 * level extraction. Each pass, extract points the shared instance at the current level state and
 * frustum, routes Gizmos calls into a collector while every live renderer runs, then clears that
 * state and hands the collected gizmos to the level renderer. Renderers call the instance's submit
 * methods, which turn boxes, lines, circles, cylinders, spheres and text into gizmo cuboids,
 * lines, rects and billboard text. Beacon beams go into the level state instead, so they only
 * appear when submitted during a pass.
 */
package dev.altevo.skyme.util.render;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.mixin.dungeons.BlockEntityRenderStateAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.state.BeaconRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.SimpleGizmoCollector;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Runs the registered world renderers during level extraction. Their draw
 * calls become gizmos (collected into a {@link SimpleGizmoCollector} and
 * handed to the level renderer) and beacon beams become fake beacon
 * block-entity render states. A renderer that throws is logged once and
 * disabled until restart.
 */
public final class WorldRender {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Top of every beacon beam: it sets the upper face of the culling box and the height of the
     * beam's single section.
     */
    private static final int MAX_OVERWORLD_BUILD_HEIGHT = 319;
    /** Factor from the renderers' text scale to the gizmo text scale. */
    private static final float SKYBLOCKER_TEXT_SCALE_TO_GIZMO = 0.025f * 16f;
    /** How far each block-sized outline offsets past the block, both ways. */
    public static final double OUTLINED_BLOCK_DELTA = 0.0005d;

    /**
     * This is a plain ArrayList walked with a for-each in extract, so registering from inside a
     * renderer callback would throw ConcurrentModificationException.
     */
    private static final List<Renderer> RENDERERS = new ArrayList<>();
    /**
     * Keyed by identity, so only the exact failing instance is skipped; the stored value is always
     * TRUE and only containsKey is read. It is synchronized, unlike RENDERERS.
     */
    private static final Map<Renderer, Boolean> FAILED = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * The one engine handed to every renderer; its levelState and frustum fields hold values only
     * while extract is running.
     */
    private static final WorldRender INSTANCE = new WorldRender();
    /** Drained to the level renderer's main thread gizmos after each extraction. */
    private static final SimpleGizmoCollector GIZMOS = new SimpleGizmoCollector();
    /** The legacy chat text colour palette, in ChatFormatting order. */
    private static final int[] LEGACY_COLOURS = {
            0x000000, 0x0000aa, 0x00aa00, 0x00aaaa,
            0xaa0000, 0xaa00aa, 0xffaa00, 0xaaaaaa,
            0x555555, 0x5555ff, 0x55ff55, 0x55ffff,
            0xff5555, 0xff55ff, 0xffff55, 0xffffff,
    };
    /**
     * Makes a second init call a no-op, so the extraction listener is registered at most once.
     */
    private static boolean initialized = false;

    /**
     * Non-null only during extract; submitBeaconBeam does nothing when this is null.
     */
    private @Nullable LevelRenderState levelState;
    /**
     * Set from the camera render state during extract and used to cull beacon beams; null outside
     * a pass.
     */
    private @Nullable Frustum frustum;

    /**
     * Private so INSTANCE stays the only engine.
     */
    private WorldRender() {}

    /** Hooks the extraction event. Idempotent. */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The outline target argument is ignored; every pass depends only on the context.
        LevelExtractionEvents.AFTER_BLOCK_OUTLINE_EXTRACTION.register((context, target) -> extract(context));
    }

    /** A renderer's draw callback. */
    @FunctionalInterface
    public interface Renderer {
        /**
         * Called once per extraction pass with the shared engine; an Exception thrown here
         * disables this renderer for the rest of the session.
         */
        void extractRendering(WorldRender engine);
    }

    /**
     * Duplicates are not filtered, so registering one renderer twice runs it twice per frame, and
     * one failure disables both entries because they share the identity key.
     */
    public static void register(Renderer renderer) {
        RENDERERS.add(renderer);
    }

    /**
     * Per-pass driver: publish the state, run the renderers inside a collector scope, then clear
     * the state and drain.
     */
    private static void extract(LevelExtractionContext context) {
        // When this returns early, no collector scope opens and nothing is drained for that frame.
        if (RENDERERS.isEmpty() || CLIENT.level == null) {
            return;
        }
        // Must be set before any renderer runs so submitBeaconBeam can add to this frame's list.
        INSTANCE.levelState = context.levelState();
        INSTANCE.frustum = context.levelState().cameraRenderState.cullFrustum;
        // While this try-with-resources is open, Gizmos.cuboid, line, rect and billboardText calls
        // anywhere land in GIZMOS rather than any other collector.
        try (Gizmos.TemporaryCollection ignored = Gizmos.withCollector(GIZMOS)) {
            for (Renderer renderer : RENDERERS) {
                if (FAILED.containsKey(renderer)) {
                    continue;
                }
                try {
                    renderer.extractRendering(INSTANCE);
                } catch (Exception e) {
                    FAILED.put(renderer, Boolean.TRUE);
                    SkyMe.LOGGER.error("[SkyMe] World renderer {} failed and was disabled until restart", renderer, e);
                }
            }
        } finally {
            // Cleared in finally so beacon submissions outside a pass cannot reach a stale level
            // state, and the drain happens even if an Error escapes.
            INSTANCE.levelState = null;
            INSTANCE.frustum = null;
            context.levelRenderer().addMainThreadGizmos(GIZMOS.drainGizmos());
        }
    }

    /** A packed RGB colour as a float triple, for the renderers. */
    public static float[] rgb(int colour) {
        // Alpha is dropped; callers pass it separately to the submit methods.
        return new float[]{ARGB.redFloat(colour), ARGB.greenFloat(colour), ARGB.blueFloat(colour)};
    }

    public static Camera camera() {
        return CLIENT.gameRenderer.mainCamera();
    }

    /**
     * @return the bounds of the block's shape in world space, or null when
     *         the shape is empty.
     */
    public static @Nullable AABB getBlockBoundingBox(ClientLevel level, BlockPos pos) {
        return getBlockBoundingBox(level, level.getBlockState(pos), pos);
    }

    public static @Nullable AABB getBlockBoundingBox(ClientLevel level, BlockState state, BlockPos pos) {
        // singleEncompassing merges the shape into one enclosing box, so hollow or L-shaped blocks
        // report their full outer bounds.
        VoxelShape shape = state.getShape(level, pos).singleEncompassing();
        if (shape.isEmpty()) {
            return null;
        }
        // Shape bounds are block-local; for a bottom slab at (10,64,-3) this yields (10,64,-3) to
        // (11,64.5,-2).
        return shape.bounds().move(pos);
    }

    private static int argb(float[] rgb, float alpha) {
        // colorFromFloat takes alpha first, then red, green and blue in 0 to 1.
        return ARGB.colorFromFloat(alpha, rgb[0], rgb[1], rgb[2]);
    }

    /** Draws marked as through walls are shown on top of everything. */
    private static void apply(GizmoProperties properties, boolean throughWalls) {
        if (throughWalls) {
            properties.setAlwaysOnTop();
        }
    }

    /** A filled block with a beacon beam rising from it. */
    public void submitFilledBoxWithBeaconBeam(BlockPos pos, float[] rgb, float alpha, boolean throughWalls) {
        submitFilledBox(pos, rgb, alpha, throughWalls);
        submitBeaconBeam(pos, rgb);
    }

    /**
     * A filled box with a beacon beam rising from its min corner, truncated
     * to a block position.
     */
    public void submitFilledBoxWithBeaconBeam(AABB aabb, float[] rgb, float alpha, boolean throughWalls) {
        submitFilledBox(aabb, rgb, alpha, throughWalls);
        // The int casts truncate toward zero, so a minX of -2.5 gives block x -2, not -3.
        submitBeaconBeam(new BlockPos((int) aabb.minX, (int) aabb.minY, (int) aabb.minZ), rgb);
    }

    public void submitFilledBox(BlockPos pos, float[] rgb, float alpha, boolean throughWalls) {
        // new AABB(pos) spans exactly the one block, pos to pos plus one on each axis.
        submitFilledBox(new AABB(pos), rgb, alpha, throughWalls);
    }

    public void submitFilledBox(Vec3 pos, Vec3 delta, float[] rgb, float alpha, boolean throughWalls) {
        // delta may be negative; the AABB constructor orders the corners, so the two points can be
        // given either way round.
        submitFilledBox(new AABB(pos, pos.add(delta)), rgb, alpha, throughWalls);
    }

    public void submitFilledBox(AABB aabb, float[] rgb, float alpha, boolean throughWalls) {
        apply(Gizmos.cuboid(aabb, GizmoStyle.fill(argb(rgb, alpha))), throughWalls);
    }

    /** A block-sized wireframe hugging {@code pos}. */
    public void submitOutlinedBox(BlockPos pos, float[] rgb, float lineWidth, boolean throughWalls) {
        // Outlines drawn from a block position are always fully opaque.
        submitOutlinedBox(outlinedBlockBox(pos), rgb, 1f, lineWidth, throughWalls);
    }

    /**
     * {@code pos}'s block bounds grown by {@link #OUTLINED_BLOCK_DELTA} on
     * every side.
     */
    public static AABB outlinedBlockBox(BlockPos pos) {
        // With 0.0005 on each side, the box is 1.001 blocks wide.
        return new AABB(pos).inflate(OUTLINED_BLOCK_DELTA);
    }

    public void submitOutlinedBox(AABB aabb, float[] rgb, float lineWidth, boolean throughWalls) {
        submitOutlinedBox(aabb, rgb, 1f, lineWidth, throughWalls);
    }

    public void submitOutlinedBox(AABB aabb, float[] rgb, float alpha, float lineWidth, boolean throughWalls) {
        apply(Gizmos.cuboid(aabb, GizmoStyle.stroke(argb(rgb, alpha), lineWidth)), throughWalls);
    }

    /**
     * Adds a fake beacon block-entity render state at {@code blockPos}, so the
     * beacon renderer draws a beam up to the build height.
     */
    public void submitBeaconBeam(BlockPos blockPos, float[] rgb) {
        // A local copy so the null check and the later add use the same reference.
        LevelRenderState levelState = this.levelState;
        if (levelState == null || CLIENT.level == null) {
            return;
        }
        // The culled volume runs from the block up to the build height, so a beam whose base is
        // off screen still draws if its upper part is visible; with no frustum nothing is culled.
        if (frustum != null && !frustum.isVisible(new AABB(blockPos.getX(), blockPos.getY(), blockPos.getZ(),
                blockPos.getX() + 1, MAX_OVERWORLD_BUILD_HEIGHT, blockPos.getZ() + 1))) {
            return;
        }
        // Beams ignore the caller's alpha and are always opaque.
        int colour = ARGB.colorFromFloat(1f, rgb[0], rgb[1], rgb[2]);
        // Only horizontal distance counts, so looking straight down the beam from above does not
        // widen it.
        float distance = (float) camera().position().subtract(Vec3.atCenterOf(blockPos)).horizontalDistance();

        BeaconRenderState state = new BeaconRenderState();
        state.blockPos = blockPos;
        ((BlockEntityRenderStateAccessor) state).skyme$setBlockState(Blocks.BEACON.defaultBlockState());
        state.blockEntityType = BlockEntityTypes.BEACON;
        // Packed light at full block and sky brightness, so the beam does not darken in unlit
        // areas.
        state.lightCoords = 0xF000F0;
        state.breakProgress = null;
        // Game time modulo 40 plus the partial tick gives a smooth animation phase in [0, 41) that
        // wraps every 40 ticks.
        state.animationTime = Math.floorMod(CLIENT.level.getGameTime(), 40) + CLIENT.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // A single section in the given colour with the build-height constant as its height.
        state.sections.add(new BeaconRenderState.Section(colour, MAX_OVERWORLD_BUILD_HEIGHT));
        // Beams widen past 96 blocks to stay visible, for example 192 blocks gives scale 2; closer
        // than that, or while scoping, scale stays 1.
        state.beamRadiusScale = CLIENT.player != null && CLIENT.player.isScoping() ? 1f : Math.max(1f, distance / 96f);
        // The level renderer draws this list, which makes the fake state render like a real
        // beacon.
        levelState.blockEntityRenderStates.add(state);
    }

    public void submitLinesFromPoints(Vec3[] points, float[] rgb, float alpha, float lineWidth, boolean throughWalls) {
        int colour = argb(rgb, alpha);
        // Joins consecutive points, so n points give n-1 segments, and fewer than two points draw
        // nothing.
        for (int i = 0; i + 1 < points.length; i++) {
            apply(Gizmos.line(points[i], points[i + 1], colour, lineWidth), throughWalls);
        }
    }

    /** A line from one block in front of the camera to {@code cursor}, always on top. */
    public void submitLineFromCursor(Vec3 cursor, float[] rgb, float alpha, float lineWidth) {
        Camera camera = camera();
        Vector3fc forward = camera.forwardVector();
        // forwardVector is a unit vector, so the start sits one block ahead of the eye, and the
        // line is always on top whatever the caller wants.
        Gizmos.line(camera.position().add(forward.x(), forward.y(), forward.z()), cursor, argb(rgb, alpha), lineWidth)
                .setAlwaysOnTop();
    }

    public void submitQuad(Vec3[] points, float[] rgb, float alpha, boolean throughWalls) {
        // Fewer than four points draws nothing; points past the fourth are ignored.
        if (points.length < 4) {
            return;
        }
        apply(Gizmos.rect(points[0], points[1], points[2], points[3], GizmoStyle.fill(argb(rgb, alpha))), throughWalls);
    }

    /** A filled quad in a packed ARGB colour. */
    private void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int colour, boolean throughWalls) {
        apply(Gizmos.rect(a, b, c, d, GizmoStyle.fill(colour)), throughWalls);
    }

    public void submitFilledCircle(Vec3 centre, float radius, int segments, int colour, boolean throughWalls) {
        // A fan of triangles in the horizontal plane, each a quad with the centre repeated; zero
        // segments draws nothing.
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            quad(centre,
                    centre.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius),
                    centre.add(Math.cos(a2) * radius, 0, Math.sin(a2) * radius),
                    centre,
                    colour, throughWalls);
        }
    }

    public void submitOutlinedCircle(Vec3 centre, float radius, float outlineWidth, int segments, int colour, boolean throughWalls) {
        // The ring is centred on radius, for example radius 2 and width 0.5 span 1.75 to 2.25.
        float inner = radius - outlineWidth / 2;
        float outer = radius + outlineWidth / 2;
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            double cos1 = Math.cos(a1);
            double sin1 = Math.sin(a1);
            double cos2 = Math.cos(a2);
            double sin2 = Math.sin(a2);
            quad(centre.add(cos1 * inner, 0, sin1 * inner),
                    centre.add(cos1 * outer, 0, sin1 * outer),
                    centre.add(cos2 * outer, 0, sin2 * outer),
                    centre.add(cos2 * inner, 0, sin2 * inner),
                    colour, throughWalls);
        }
    }

    public void submitCylinder(Vec3 base, float radius, float height, int segments, int colour, boolean throughWalls) {
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            Vec3 p1 = base.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
            Vec3 p2 = base.add(Math.cos(a2) * radius, 0, Math.sin(a2) * radius);
            // Only the side walls are drawn; the top and bottom are left open.
            quad(p1, p2, p2.add(0, height, 0), p1.add(0, height, 0), colour, throughWalls);
        }
    }

    /**
     * Bands run from polar angle 0 at centre plus radius in y down to pi at the bottom, so the
     * first and last bands have a zero-radius edge and form triangle fans.
     */
    public void submitSphere(Vec3 centre, float radius, int longitudes, int latitudes, int colour, boolean throughWalls) {
        for (int lat = 0; lat < latitudes; lat++) {
            double prevPolar = Math.PI * lat / latitudes;
            double polar = Math.PI * (lat + 1) / latitudes;
            double prevY = Math.cos(prevPolar) * radius;
            double y = Math.cos(polar) * radius;
            double prevRadius = Math.sin(prevPolar) * radius;
            double currentRadius = Math.sin(polar) * radius;
            for (int lon = 0; lon < longitudes; lon++) {
                double a1 = 2 * Math.PI * lon / longitudes;
                double a2 = 2 * Math.PI * (lon + 1) / longitudes;
                quad(centre.add(Math.cos(a1) * prevRadius, prevY, Math.sin(a1) * prevRadius),
                        centre.add(Math.cos(a2) * prevRadius, prevY, Math.sin(a2) * prevRadius),
                        centre.add(Math.cos(a2) * currentRadius, y, Math.sin(a2) * currentRadius),
                        centre.add(Math.cos(a1) * currentRadius, y, Math.sin(a1) * currentRadius),
                        colour, throughWalls);
            }
        }
    }

    public void submitText(Component text, Vec3 pos, boolean throughWalls) {
        submitText(text, pos, 1f, throughWalls);
    }

    public void submitText(Component text, Vec3 pos, float scale, boolean throughWalls) {
        submitText(text, pos, scale, 0, throughWalls);
    }

    /**
     * Billboarded text; {@code screenOffset}, in text pixels, moves it down
     * along the camera's up axis.
     */
    public void submitText(Component text, Vec3 pos, float scale, float screenOffset, boolean throughWalls) {
        if (screenOffset != 0) {
            Vector3fc up = camera().upVector();
            // One text pixel at scale 1 is 0.025 blocks, so an offset of 10 at scale 2 moves the
            // text 0.5 blocks against the camera's up vector.
            double offsetY = screenOffset * scale * 0.025;
            pos = pos.subtract(up.x() * offsetY, up.y() * offsetY, up.z() * offsetY);
        }
        TextColor colour = singleColour(text);
        // A single colour is forced opaque by OR-ing in full alpha; -1 is opaque white, with
        // colour then coming from the legacy codes.
        int legacyColour = colour != null ? 0xFF000000 | colour.getValue() : -1;
        // Scale 1 becomes a gizmo scale of 0.4.
        TextGizmo.Style style = new TextGizmo.Style(legacyColour, scale * SKYBLOCKER_TEXT_SCALE_TO_GIZMO, OptionalDouble.empty());
        // Single-coloured text carries its colour in the style; mixed text keeps legacy colour codes.
        apply(Gizmos.billboardText(toLegacy(text, colour == null), pos, style), throughWalls);
    }

    /**
     * @return the one colour all non-empty text parts share, or null when
     *         they mix colours or a part has none
     */
    private static @Nullable TextColor singleColour(Component text) {
        // One-element arrays let the visitor lambda update values it captures.
        TextColor[] shared = new TextColor[1];
        boolean[] mixed = new boolean[1];
        text.visit((leafStyle, leaf) -> {
            if (leaf.isEmpty()) {
                return Optional.empty();
            }
            TextColor colour = leafStyle.getColor();
            // The first coloured part sets the shared colour; later parts must match its RGB value
            // exactly.
            if (colour != null && (shared[0] == null || shared[0].getValue() == colour.getValue())) {
                shared[0] = colour;
                return Optional.empty();
            }
            mixed[0] = true;
            // An uncoloured or differently coloured part marks the text as mixed, and returning a
            // value stops the visit early.
            return Optional.of(Boolean.TRUE);
        }, Style.EMPTY);
        // Text made only of empty parts yields null, the same as mixed text.
        return mixed[0] ? null : shared[0];
    }

    /**
     * Serialises a component to legacy formatting codes, each colour mapped
     * to the nearest legacy colour.
     */
    public static String toLegacy(Component text) {
        return toLegacy(text, true);
    }

    private static String toLegacy(Component text, boolean includeColour) {
        StringBuilder builder = new StringBuilder();
        text.visit((leafStyle, leaf) -> {
            if (leaf.isEmpty()) {
                return Optional.empty();
            }
            // Each part starts with RESET so bold, colour and other styles from the previous part
            // do not carry over.
            builder.append(ChatFormatting.RESET);
            // Null when colour is suppressed or the part has none, so the part then falls back to
            // the style colour or default.
            ChatFormatting colour = includeColour ? nearestFormatting(leafStyle.getColor()) : null;
            if (colour != null) {
                builder.append(colour);
            }
            if (leafStyle.isBold()) {
                builder.append(ChatFormatting.BOLD);
            }
            if (leafStyle.isItalic()) {
                builder.append(ChatFormatting.ITALIC);
            }
            if (leafStyle.isUnderlined()) {
                builder.append(ChatFormatting.UNDERLINE);
            }
            if (leafStyle.isStrikethrough()) {
                builder.append(ChatFormatting.STRIKETHROUGH);
            }
            if (leafStyle.isObfuscated()) {
                builder.append(ChatFormatting.OBFUSCATED);
            }
            builder.append(leaf);
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }

    private static @Nullable ChatFormatting nearestFormatting(@Nullable TextColor colour) {
        if (colour == null) {
            return null;
        }
        // The mask keeps only the RGB bits for comparison with the palette.
        int rgb = colour.getValue() & 0xFFFFFF;
        ChatFormatting nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (int i = 0; i < LEGACY_COLOURS.length; i++) {
            int candidate = LEGACY_COLOURS[i];
            // Relies on the first sixteen ChatFormatting constants being the colours in the same
            // order as LEGACY_COLOURS.
            ChatFormatting formatting = ChatFormatting.values()[i];
            // An exact palette match returns at once without finishing the scan.
            if (candidate == rgb) {
                return formatting;
            }
            long dr = ((candidate >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            long dg = ((candidate >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            long db = (candidate & 0xFF) - (rgb & 0xFF);
            // Squared RGB distance; for 0xff0000, dark red 0xaa0000 scores 7225 and red 0xff5555
            // scores 14450, so dark red wins.
            long distance = dr * dr + dg * dg + db * db;
            // The strict comparison keeps the earlier palette entry on a tie.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = formatting;
            }
        }
        return nearest;
    }
}
