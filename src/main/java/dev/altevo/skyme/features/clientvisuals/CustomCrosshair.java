package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Custom crosshair drawn over the HUD in place of the vanilla one. Every part it draws is a
 * solid, integer-aligned pixel block.
 * <p>
 * Unless it scales with the GUI, the overlay runs through {@code GuiGraphicsExtractor#pose} with
 * the integer GUI scale divided out, so the centre lands on an exact screen pixel, and the dynamic
 * gap is rounded to whole pixels before drawing. Entity colours classify the entity under the
 * crosshair on the client only.
 */
public final class CustomCrosshair {

    /** The custom painting grid is 15×15 cells. */
    public static final int GRID = 15;
    private static final int MAX_SIZE = 40;

    /** Dynamic gap currently applied, tweened over frames. */
    private static float dynamicGap = 0;
    private static long lastFrame = 0L;
    /** Rasterised glyph cache, keyed by its exact configuration. */
    private static @Nullable Mask cached = null;
    private static String cachedKey = "";

    /** Override for game tests: classify colour for an arbitrary entity without a live aim. */
    static @Nullable Entity entityForTesting = null;

    private CustomCrosshair() {}

    private static ClientVisualsConfig.Crosshair config() {
        return SkyMeConfigManager.get().clientVisuals.crosshair;
    }

    /** Whether the custom crosshair is drawn (and therefore {@link #replacesVanilla}). */
    public static boolean enabled() {
        return config().enabled;
    }

    /** Whether vanilla suppresses its own crosshair sprite (the feature's core). */
    public static boolean replacesVanilla() {
        return enabled();
    }

    /**
     * Whether vanilla's attack indicator still renders while the custom crosshair replaces
     * vanilla's.
     */
    public static boolean keepAttackIndicator() {
        // True whenever the custom crosshair is off, so vanilla keeps its indicator.
        return !enabled() || config().keepAttackIndicator;
    }

    /** HUD-layer entry point: draws the crosshair for the current frame. */
    public static void extract(GuiGraphicsExtractor g) {
        ClientVisualsConfig.Crosshair ch = config();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!ch.enabled || player == null || mc.gameMode == null) return;
        if (!mc.options.getCameraType().isFirstPerson() && ch.hideInThirdPerson) return;
        if (ch.hideInGuis && mc.gui.screen() != null) return;
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) return;

        updateDynamicGap(ch, player);

        /*
         * Unless scaling with the GUI, undo the GUI scale so the glyph is drawn in physical
         * pixels around an integer window centre.
         */
        int g0 = ch.scaleWithGui ? 1 : mc.getWindow().getGuiScale();
        // The gap is rounded before masking, so the cache rebuilds only when the whole-pixel gap
        // changes.
        Mask mask = mask(ch, Math.round(dynamicGap));
        int colour = colourFor(ch, aimedEntity(mc));
        // Opacity is clamped to 10–100%, so the crosshair never becomes fully invisible.
        float alpha = Math.clamp(ch.opacity, 10, 100) / 100F;

        // Draw on a new stratum above the rest of the HUD.
        g.nextStratum();
        g.pose().pushMatrix();
        int cx;
        int cy;
        if (g0 > 1) {
            g.pose().scale(1F / g0, 1F / g0);
            // After scaling by 1/g0, coordinates are physical pixels, so the centre comes from the
            // window size, not the GUI size.
            cx = mc.getWindow().getWidth() / 2;
            cy = mc.getWindow().getHeight() / 2;
        } else {
            cx = g.guiWidth() / 2;
            cy = g.guiHeight() / 2;
        }
        draw(g, mask, cx, cy, ch, colour, alpha);
        g.pose().popMatrix();
    }

    private static void draw(GuiGraphicsExtractor g, Mask mask, int cx, int cy, ClientVisualsConfig.Crosshair ch,
                             int colour, float alpha) {
        int half = mask.radius;
        int side = mask.side();
        // Outline cells never overlap main cells, so the outline and fill can be drawn
        // independently.
        if (ch.outline) {
            spans(g, mask.outline, side, cx - half, cy - half, ClientColours.fade(ch.outlineColour, alpha));
        }
        // Gradient modes draw per pixel; the entity colour wins only when the classified colour
        // differs from the base colour.
        boolean uniform = ch.colourMode == ClientVisualsConfig.ColourMode.SOLID
                || (ch.entityColours && colour != ch.colour);
        if (uniform) {
            spans(g, mask.main, side, cx - half, cy - half, ClientColours.fade(colour, alpha));
            return;
        }
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (!mask.main[y * side + x]) continue;
                // Diagonal progress from top-left; with side 23 it runs from 0 up to 44/23*2 ≈
                // 3.83.
                double progress = (double) (x + y) / Math.max(1, side) * 2D;
                g.fill(cx - half + x, cy - half + y, cx - half + x + 1, cy - half + y + 1,
                        ClientColours.fade(ClientColours.sample(ch.colourMode, ch.colour, ch.gradientColour,
                                ch.colourSpeed, progress), alpha));
            }
        }
    }

    /** Draws a mask as horizontal fill() runs instead of one fill per pixel. */
    private static void spans(GuiGraphicsExtractor g, boolean[] m, int side, int x0, int y0, int colour) {
        for (int y = 0; y < side; y++) {
            int x = 0;
            while (x < side) {
                if (!m[y * side + x]) { x++; continue; }
                int from = x;
                while (x < side && m[y * side + x]) x++;
                // The run is [from, x) with an exclusive end, matching fill's right edge.
                g.fill(x0 + from, y0 + y, x0 + x, y0 + y + 1, colour);
            }
        }
    }

    private static void updateDynamicGap(ClientVisualsConfig.Crosshair ch, LocalPlayer player) {
        long now = System.nanoTime();
        // No previous frame (lastFrame 0) gives dt 0, and long stalls are capped at 0.25 s so the
        // gap cannot jump.
        float dt = lastFrame == 0L ? 0 : Math.min(0.25F, (now - lastFrame) / 1_000_000_000F);
        lastFrame = now;
        // Horizontal speed must exceed 0.02 per tick (squared 4.0e-4) to count as moving.
        boolean moving = ch.dynamicGap && ch.dynamicGapMoving && player.getDeltaMovement().horizontalDistanceSqr() > 4.0e-4D;
        boolean attacking = ch.dynamicGap && ch.dynamicGapAttacking && player.swinging;
        float target = moving ? ch.dynamicGapAmount : 0;
        // Attacking alone widens to dynamicGapAmount; attacking while moving widens to 1.5× that.
        if (attacking) target = Math.max(target, ch.dynamicGapAmount) * (moving ? 1.5F : 1F);
        // Frame-rate independent exponential ease toward the target.
        float t = 1F - (float) Math.exp(-dt * 18F);
        // At 60 fps dt ≈ 0.0167, so t = 1 − e^(−0.3) ≈ 0.26 of the remaining distance per frame.
        dynamicGap += (target - dynamicGap) * t;
        // Snaps once within 0.05 so the eased value settles exactly on the target.
        if (Math.abs(target - dynamicGap) < 0.05F) dynamicGap = target;
    }

    private static @Nullable Entity aimedEntity(Minecraft mc) {
        return entityForTesting != null ? entityForTesting : mc.crosshairPickEntity;
    }

    /** Entity colour classification from client-side entity data only. */
    static int colourFor(ClientVisualsConfig.Crosshair ch, @Nullable Entity entity) {
        if (!ch.entityColours || entity == null || !entity.isAlive()) return ch.colour;
        if (entity instanceof Player player) {
            // Only version-4 (random) UUIDs count as players and get playerColour; a player entity
            // with any other UUID version gets friendlyColour.
            boolean name = player.getUUID().version() == 4;
            return name ? ch.playerColour : ch.friendlyColour;
        }
        // Enemy is tested before LivingEntity, so hostile mobs never fall through to
        // friendlyColour.
        if (entity instanceof Enemy) return ch.enemyColour;
        if (entity instanceof LivingEntity) return ch.friendlyColour;
        return ch.colour;
    }

    /** Rasterised glyph: the filled cells plus the outline ring around them. */
    record Mask(int radius, boolean[] main, boolean[] outline) {
        int side() { return radius * 2 + 1; }

        int count() {
            int n = 0;
            for (boolean b : main) if (b) n++;
            return n;
        }
    }

    static Mask mask(ClientVisualsConfig.Crosshair ch, int gapBonus) {
        // The key covers every input to build; custom pixels count only for CUSTOM, so editing the
        // grid does not rebuild other presets.
        String key = ch.preset + "|" + ch.size + "|" + ch.gap + "|" + ch.thickness + "|" + ch.centerDot
                + "|" + ch.outline + "|" + ch.outlineThickness + "|" + gapBonus
                + "|" + (ch.preset == ClientVisualsConfig.CrosshairPreset.CUSTOM ? String.join("/", ch.customPixels) : "");
        // Single-entry cache: any config or gap change replaces the previous mask.
        if (cached != null && key.equals(cachedKey)) return cached;
        // Inputs are clamped here, so build sees size 1–40, thickness 1–10, outline 0–4 and gap
        // from 0 up to 30 plus the bonus.
        Mask mask = build(ch.preset, Math.clamp(ch.size, 1, MAX_SIZE), Math.clamp(ch.gap, 0, 30) + gapBonus,
                Math.clamp(ch.thickness, 1, 10), ch.centerDot, ch.outline ? Math.clamp(ch.outlineThickness, 1, 4) : 0,
                ch.customPixels);
        cached = mask;
        cachedKey = key;
        return mask;
    }

    static Mask build(ClientVisualsConfig.CrosshairPreset preset, int size, int gap, int thickness, boolean centerDot,
                      int outlineWidth, List<String> pixels) {
        int bound = switch (preset) {
            case DOT -> thickness + 1;
            // 8 cells of thickness pixels on each side of centre cell 7 cover the whole 15-cell
            // grid.
            case CUSTOM -> 8 * thickness;
            default -> gap + size + thickness + 1;
        };
        // One spare pixel beyond bound and outline keeps the outline ring inside the array; CROSS
        // with size 5, gap 2, thickness 1, outline 1 gives bound 9, half 11, side 23.
        int half = bound + outlineWidth + 1;
        int side = half * 2 + 1;
        boolean[] main = new boolean[side * side];
        // The band spans thickness pixels around 0: thickness 1 gives 0..0, thickness 2 gives
        // −1..0, thickness 3 gives −1..1.
        int bandLo = -(thickness / 2);
        int bandHi = bandLo + thickness - 1;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int dx = x - half;
                int dy = y - half;
                boolean hit = switch (preset) {
                    case CROSS -> arm(dx, dy, bandLo, bandHi, gap, size, true, true, true, true);
                    case PLUS -> arm(dx, dy, bandLo, bandHi, 0, size, true, true, true, true)
                            || (band(dx, bandLo, bandHi) && band(dy, bandLo, bandHi));
                    // Thickness 1 gives a 3×3 square (≤ 2); thickness 2 gives a rounded 5×5 (≤ 6).
                    case DOT -> dx * dx + dy * dy <= thickness * thickness + thickness;
                    // Pixels within thickness − 1 of a diagonal, between gap and gap + size.
                    case X -> diagonal(dx, dy, thickness, gap, size);
                    case T -> arm(dx, dy, bandLo, bandHi, gap, size, true, true, false, true);
                    case CIRCLE -> ring(dx, dy, gap + size, thickness);
                    case CUSTOM -> custom(dx, dy, bandLo, thickness, pixels);
                };
                // centerDot fills the centre of presets that leave it empty;
                // DOT, PLUS, and the drawing-board CUSTOM are left as they are.
                boolean dot = centerDot && preset != ClientVisualsConfig.CrosshairPreset.DOT
                        && preset != ClientVisualsConfig.CrosshairPreset.PLUS
                        && preset != ClientVisualsConfig.CrosshairPreset.CUSTOM
                        && band(dx, bandLo, bandHi) && band(dy, bandLo, bandHi);
                main[y * side + x] = hit || dot;
            }
        }
        boolean[] outline = new boolean[side * side];
        if (outlineWidth > 0) {
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (!main[y * side + x]) continue;
                    // A square ring of exactly the configured width: the band's neighbourhood
                    // union, clipped to exclude the inside.
                    for (int ny = -outlineWidth; ny <= outlineWidth; ny++) {
                        for (int nx = -outlineWidth; nx <= outlineWidth; nx++) {
                            int ox = x + nx;
                            int oy = y + ny;
                            if (ox >= 0 && oy >= 0 && ox < side && oy < side && !main[oy * side + ox]) {
                                outline[oy * side + ox] = true;
                            }
                        }
                    }
                }
            }
        }
        return new Mask(half, main, outline);
    }

    private static boolean band(int v, int lo, int hi) {
        return v >= lo && v <= hi;
    }

    private static boolean arm(int dx, int dy, int lo, int hi, int gap, int size,
                               boolean l, boolean r, boolean u, boolean d) {
        if (band(dy, lo, hi)) {
            // With bandHi 0, gap 2 and size 5, the right arm covers dx 3 through 7.
            if (r && dx > hi + gap && dx <= hi + gap + size) return true;
            if (l && dx < lo - gap && dx >= lo - gap - size) return true;
        }
        if (band(dx, lo, hi)) {
            if (d && dy > hi + gap && dy <= hi + gap + size) return true;
            if (u && dy < lo - gap && dy >= lo - gap - size) return true;
        }
        return false;
    }

    private static boolean diagonal(int dx, int dy, int thickness, int gap, int size) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Chebyshev distance, so gap and size measure along the axis like the straight arms do.
        int span = Math.max(ax, ay);
        return Math.abs(ax - ay) < thickness && span > gap && span <= gap + size;
    }

    private static boolean ring(int dx, int dy, int radius, int thickness) {
        double d = Math.sqrt(dx * dx + dy * dy);
        // Keeps pixels whose distance lies in (radius + 0.5 − thickness, radius + 0.5], a ring
        // thickness pixels wide.
        return d <= radius + 0.5D && d > radius + 0.5D - thickness;
    }

    /**
     * CUSTOM coverage: each painted cell is {@code ct} pixels wide, and the containing cell of an
     * offset is {@code floorDiv(dx - bandLo, ct) + 7}, with cell 7 at the crosshair centre.
     */
    private static boolean custom(int dx, int dy, int bandLo, int ct, List<String> pixels) {
        // With thickness 2, bandLo is −1, so dx −1..0 fall in cell 7 and dx 1..2 in cell 8.
        return cell(pixels, Math.floorDiv(dx - bandLo, ct) + 7, Math.floorDiv(dy - bandLo, ct) + 7);
    }

    // --- Grid painting helpers ---------------------------------------------------------------

    /** Whether painted cell {@code (x, y)} is on; out-of-range is off. */
    public static boolean cell(List<String> pixels, int x, int y) {
        // Rows beyond the list or columns beyond 15 are off; a null or short row is off past its
        // end.
        if (y < 0 || y >= pixels.size() || x < 0 || x >= GRID) return false;
        String row = pixels.get(y);
        // Only '#' marks a cell on; any other character is off.
        return row != null && x < row.length() && row.charAt(x) == '#';
    }

    /** The blank 15×15 painting grid that starts a fresh custom design. */
    public static List<String> emptyGrid() {
        List<String> grid = new ArrayList<>();
        char[] blank = new char[GRID];
        Arrays.fill(blank, '.');
        for (int i = 0; i < GRID; i++) grid.add(new String(blank));
        return grid;
    }

    /**
     * Paints a starting design from a preset into the 15×15 grid, centred on cell 7.
     * {@link ClientVisualsConfig.CrosshairPreset#CUSTOM} has no template of its own and
     * seeds from {@link ClientVisualsConfig.CrosshairPreset#CROSS}.
     */
    public static List<String> gridOf(ClientVisualsConfig.CrosshairPreset preset,
                                      int size, int gap, int thickness, boolean centerDot) {
        ClientVisualsConfig.CrosshairPreset p = preset == ClientVisualsConfig.CrosshairPreset.CUSTOM
                ? ClientVisualsConfig.CrosshairPreset.CROSS : preset;
        // Size is capped at 7 and the outline is off, so one glyph pixel maps to one grid cell.
        Mask m = build(p, Math.min(size, 7), gap, thickness, centerDot, 0, List.of());
        List<String> grid = new ArrayList<>();
        for (int y = 0; y < GRID; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < GRID; x++) {
                boolean on = false;
                // Shifts so grid cell 7 lands on the mask centre; mask cells outside the grid are
                // dropped.
                int mx = x - 7 + m.radius;
                int my = y - 7 + m.radius;
                if (mx >= 0 && my >= 0 && mx < m.side() && my < m.side()) {
                    on = m.main[my * m.side() + mx];
                }
                row.append(on ? '#' : '.');
            }
            grid.add(row.toString());
        }
        return grid;
    }

    /** Test seam: aim the classifier at {@code entity} without a live game. */
    public static void setAimedForTesting(@Nullable Entity entity) {
        entityForTesting = entity;
    }

    /** Test seam: filled glyph cells at the current config (gap bonus 0). */
    public static int pixelCountForTesting() {
        return mask(config(), 0).count();
    }

    /** Test seam: the colour the current config paints entity {@code entity}. */
    public static int colourForTesting(@Nullable Entity entity) {
        return colourFor(config(), entity);
    }
}
