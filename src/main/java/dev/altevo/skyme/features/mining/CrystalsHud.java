/*
 * Draws a 62-pixel square map of the Crystal Hollows for the HUD: a dark background, faint centre
 * lines for the quadrants, optional dots for places known to CrystalsLocationsManager, then a
 * white dot for the player. toMap turns a world x or z into a map pixel, and both axes use it, so
 * z grows downward on screen.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.hud.HudElement;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Crystal Hollows map: the hollows as a square (quadrant lines at the centre), the player as a
 * white dot and, when chosen, every known place as a dot of its colour.
 */
public class CrystalsHud extends HudElement {
    static final int SIZE = 62;
    /** The hollows span 202..823 on x and z. */
    private static final int MIN = 202;
    /**
     * SPAN is 823 − 202 + 1.
     */
    private static final int SPAN = 622;

    public CrystalsHud() {
        super("skyme_crystals_hud", Component.translatable("skyme.mining.config.crystalsHud"));
    }

    @Override
    public boolean isEnabled() {
        return MiningUtil.config().crystalsHud.enabled;
    }

    @Override
    public boolean shouldRender() {
        return isEnabled() && MiningUtil.isInCrystalHollows();
    }

    @Override
    public int width(boolean preview) {
        return SIZE;
    }

    @Override
    public int height(boolean preview) {
        return SIZE;
    }

    /** Map pixel of a world coordinate on x or z. */
    static int toMap(double coordinate) {
        // Scales by 62/622 and clamps into 0..61: x = 513 gives 311 × 62 / 622 = 31; x = 823 gives
        // 61.9, clamped to 61; anything below 202 gives 0.
        return (int) Math.clamp((coordinate - MIN) * SIZE / SPAN, 0, SIZE - 1);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        graphics.fill(0, 0, SIZE, SIZE, 0x80000000);
        graphics.fill(SIZE / 2, 0, SIZE / 2 + 1, SIZE, 0x40FFFFFF);
        graphics.fill(0, SIZE / 2, SIZE, SIZE / 2 + 1, 0x40FFFFFF);
        if (MiningUtil.config().crystalsHud.showLocations) {
            // A dot is half of locationSize but at least 1 pixel; locationSize 6 gives 3 pixels,
            // from x − 1 to x + 2.
            int dot = Math.max(1, MiningUtil.config().crystalsHud.locationSize / 2);
            for (Map.Entry<CrystalsLocation, BlockPos> place : CrystalsLocationsManager.knownPlaces().entrySet()) {
                int x = toMap(place.getValue().getX());
                int z = toMap(place.getValue().getZ());
                // Where dots overlap, places later in enum order cover earlier ones.
                graphics.fill(x - dot / 2, z - dot / 2, x - dot / 2 + dot, z - dot / 2 + dot, place.getKey().getColor());
            }
        }
        var player = Minecraft.getInstance().player;
        // The player dot is left out of the preview.
        if (player != null && !preview) {
            int x = toMap(player.getX());
            int z = toMap(player.getZ());
            // 3 × 3 pixels centred on the player's pixel, drawn last so it sits above the place
            // dots.
            graphics.fill(x - 1, z - 1, x + 2, z + 2, 0xFFFFFFFF);
        }
    }

    @Override
    public int defaultX(int screenW, int screenH, int width) {
        // By default, 4 pixels in from the top-right corner.
        return screenW - width - 4;
    }

    @Override
    public int defaultY(int screenW, int screenH, int height) {
        return 4;
    }
}
