package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Client-only sky changer.
 *
 * <p>The configured {@link ClientVisualsConfig.SkyPreset} picks which skybox art
 * to draw; the tint and brightness settings wrap every preset. The fog colour
 * is blended toward a plain horizon colour in {@link #tweakFogColour}.
 *
 * <p>Any failure while drawing turns the feature off until restart.
 */
public final class SkyChanger {

    /**
     * Last sky conditions copied in by onExtract. Before the first extract, starBrightness 0 gives
     * presence 0 when the sky is limited to night.
     */
    static float sunAngle;
    static float moonAngle;
    static float starAngle;
    static float rainBrightness = 1.0F;
    static float starBrightness = 0.0F;
    static MoonPhase moonPhase = MoonPhase.FULL_MOON;

    private static boolean failed = false;
    static boolean overworldSky = false;

    private SkyChanger() {
    }

    static ClientVisualsConfig.Sky config() {
        return SkyMeConfigManager.get().clientVisuals.sky;
    }

    /** Stamps the live sky conditions once the sky state has been extracted. */
    public static void onExtract(SkyRenderState state) {
        // Any other skybox turns on() false, so that dimension keeps the vanilla sky.
        overworldSky = state.skybox == DimensionType.Skybox.OVERWORLD;
        sunAngle = state.sunAngle;
        moonAngle = state.moonAngle;
        starAngle = state.starAngle;
        rainBrightness = state.rainBrightness;
        starBrightness = state.starBrightness;
        moonPhase = state.moonPhase;
    }

    /**
     * failed is set only by guard and never cleared. Once it is set, preset() returns VANILLA and
     * every hide check returns false, so vanilla draws again.
     */
    private static boolean on() {
        return config().enabled && overworldSky && !failed;
    }

    /** The preset to draw, or {@link ClientVisualsConfig.SkyPreset#VANILLA} when off. */
    static ClientVisualsConfig.SkyPreset preset() {
        return on() ? config().preset : ClientVisualsConfig.SkyPreset.VANILLA;
    }

    /** {@code true} for the night presets. */
    static boolean nightScene(ClientVisualsConfig.SkyPreset preset) {
        return preset == ClientVisualsConfig.SkyPreset.STARRY_NIGHT
                || preset == ClientVisualsConfig.SkyPreset.GALAXY_NIGHT
                || preset == ClientVisualsConfig.SkyPreset.AURORA;
    }

    /** {@code true} for any preset that draws its own sky dome over the vanilla one. */
    static boolean ownDome(ClientVisualsConfig.SkyPreset preset) {
        return nightScene(preset) || preset == ClientVisualsConfig.SkyPreset.SUNSET;
    }

    /**
     * How visible our new sky should be, 0..1, from the live star brightness.
     * Always 1 when the sky is not limited to night.
     */
    static float presence() {
        if (!config().onlyAtNight) {
            return 1.0F;
        }
        // Full presence is reached at half star brightness. For example, star brightness 0.25
        // gives 0.5, and anything from 0.5 up gives 1.
        return Math.clamp(starBrightness * 2.0F, 0.0F, 1.0F);
    }

    /**
     * {@code true} when our sky fully replaces the vanilla dome.
     * Only then may the dome pass be dropped.
     */
    public static boolean replaceDome() {
        // This uses the same 0.999 cut as drawDomeOverlay, which draws nothing from this presence
        // on.
        return ownDome(preset()) && presence() >= 0.999F;
    }

    /** Vanilla's sunrise and sunset glow, hidden while our own sky mostly shows. */
    public static boolean hideSunrise() {
        // Between 0 and 0.5 the overlay is drawn over the vanilla glow, which is still showing.
        return ownDome(preset()) && presence() > 0.5F;
    }

    /** Vanilla's sun disc, hidden while our own sky sits over it. */
    public static boolean hideSun() {
        return ownDome(preset()) && presence() > 0.5F;
    }

    /** Vanilla's moon, hidden in a moon preset or while the sunset sky mostly shows. */
    public static boolean hideMoon() {
        ClientVisualsConfig.SkyPreset preset = preset();
        // && binds tighter than ||, so the presence check applies only to SUNSET. The moon presets
        // hide the moon at any presence.
        return preset == ClientVisualsConfig.SkyPreset.MOON_2D
                || preset == ClientVisualsConfig.SkyPreset.MOON_3D
                || preset == ClientVisualsConfig.SkyPreset.SUNSET && presence() > 0.5F;
    }

    /** Vanilla's stars, hidden for the dome presets whenever their sky shows at all. */
    public static boolean hideStars() {
        ClientVisualsConfig.SkyPreset preset = preset();
        return (nightScene(preset) || preset == ClientVisualsConfig.SkyPreset.SUNSET)
                && presence() > 0.0F;
    }

    /**
     * Colours {@code colour} for the fog, blended between vanilla's reading and
     * our own horizon by {@link #presence()}, then tinted and toned.
     * Other presets return the vanilla fog with only tint and tone applied.
     */
    public static int tweakFogColour(int colour) {
        if (!on()) {
            return colour;
        }
        ClientVisualsConfig.SkyPreset preset = preset();
        if (ownDome(preset)) {
            // Presence 0 keeps vanilla's colour and 1 gives the opaque horizon colour. At 0.5 the
            // result is halfway between them.
            colour = ClientColours.lerp(colour, ARGB.opaque(SkyArt.horizonColour(preset)), presence());
        }
        return tweak(colour);
    }

    /** Applies the configured tint and overall brightness to a vanilla sky colour. */
    public static int tweakSkyColour(int colour) {
        // This checks only enabled and not on(), so tint and brightness still apply outside the
        // overworld and after a drawing failure.
        if (!config().enabled) {
            return colour;
        }
        return tweak(colour);
    }

    /**
     * Tint and brightness shared by the vanilla sky colour and the
     * fog colour. Tint is a multiply toward the tint colour.
     */
    static int tweak(int colour) {
        ClientVisualsConfig.Sky sky = config();

        int adjusted = colour;

        // A percentage clamped to 0..100. For example, 50 moves the colour halfway to the
        // multiplied colour.
        float tint = Math.clamp(sky.tintStrength, 0, 100) / 100.0F;
        if (tint > 0.0F) {
            // The tint's alpha is forced opaque, and the next line restores the input alpha, so
            // tinting never changes alpha.
            int multiplied = ARGB.multiply(colour, sky.tint | 0xFF000000);
            adjusted = ClientColours.lerp(colour, ARGB.color(ARGB.alpha(colour), multiplied & 0xFFFFFF), tint);
        }

        // A percentage clamped to 25..200. For example, 150 turns red 200 into 300, which is
        // capped at 255. Alpha is kept.
        float brightness = Math.clamp(sky.brightness, 25, 200) / 100.0F;
        if (brightness != 1.0F) {
            int r = Math.min(255, Math.round(ARGB.red(adjusted) * brightness));
            int g = Math.min(255, Math.round(ARGB.green(adjusted) * brightness));
            int b = Math.min(255, Math.round(ARGB.blue(adjusted) * brightness));
            adjusted = ARGB.color(ARGB.alpha(adjusted), r, g, b);
        }
        return adjusted;
    }

    /** Draws our sky dome for the current preset. */
    public static void drawDome(float brightness) {
        guard(() -> SkyArt.drawDome(preset(), brightness * 1.0F));
    }

    /**
     * Draws our sky over vanilla's dome at the current {@link #presence()},
     * while it is only partly in view. Only for the presets with their own dome.
     */
    public static void drawDomeOverlay() {
        ClientVisualsConfig.SkyPreset preset = preset();
        float presence = presence();
        // Presence 0 shows nothing, and from 0.999 up the full dome replaces vanilla's instead.
        if (!ownDome(preset) || presence <= 0.0F || presence >= 0.999F) {
            return;
        }
        guard(() -> SkyArt.drawDome(preset, presence));
    }

    /** Draws the preset's overlays. Nothing happens for the vanilla preset. */
    public static void drawOverlays() {
        ClientVisualsConfig.SkyPreset preset = preset();
        if (preset == ClientVisualsConfig.SkyPreset.VANILLA) {
            return;
        }
        guard(() -> SkyArt.drawOverlays(preset, presence()));
    }

    /**
     * Only Exception is caught, so Errors still propagate. After the first failure, no draw runs
     * again.
     */
    private static void guard(Runnable draw) {
        if (failed) {
            return;
        }
        try {
            draw.run();
        } catch (Exception exception) {
            failed = true;
            SkyMe.LOGGER.error("[SkyMe] Sky changer failed and was turned off until restart", exception);
        }
    }

    public static boolean failedForTesting() {
        return failed;
    }
}
