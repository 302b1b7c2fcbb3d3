package dev.altevo.skyme.config;

import dev.altevo.skyme.features.fishing.FishingHudLocation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * Every section is created when the config is constructed, so a new instance has no null section.
 * Each list is its own ArrayList, so editing one config's list never changes another's.
 */
public class ClientVisualsConfig {

    public Crosshair crosshair = new Crosshair();
    public Hitboxes hitboxes = new Hitboxes();
    public BlockOutline blockOutline = new BlockOutline();
    public Zoom zoom = new Zoom();
    public ToggleMovement toggleMovement = new ToggleMovement();
    public Weather weather = new Weather();
    public Time time = new Time();
    public Sky sky = new Sky();
    public TntCountdown tntCountdown = new TntCountdown();
    public DeathWaypoints deathWaypoints = new DeathWaypoints();
    public StepRings stepRings = new StepRings();

    // ================= Step Rings =================
    public static class StepRings {
        public boolean enabled = false;
        // distance readout under each ring
        public boolean showCount = true;
        // whether chat hints are sent when a step ring appears
        public boolean messages = true;
    }

    // ================= Hitboxes =================
    public static class Hitboxes {
        public boolean enabled = false;
        // which entity categories get boxes (each with its own colour)
        public boolean players = true;
        /**
         * Colours are ARGB ints with alpha in the top byte. 0xFFFFFFFF is opaque white and
         * 0xFFFF5555 is opaque light red.
         */
        public int playerColour = 0xFFFFFFFF;
        public boolean hostile = true;
        public int hostileColour = 0xFFFF5555;
        public boolean passive = false;
        public int passiveColour = 0xFF55FF55;
        public boolean items = false;
        public int itemColour = 0xFFFFFF55;
        public boolean projectiles = false;
        public int projectileColour = 0xFF55FFFF;
        public boolean armorStands = false;
        public float lineWidth = 2.0F;
        public boolean lookLine = true;
        public int lookLineColour = 0xFF0000FF;
        public boolean eyeHeight = false;
        public int eyeHeightColour = 0xFFFF0000;
        // only draw the box on entities you're pointing at
        public boolean onlyLookedAt = false;
        public int maxDistance = 32;
        public boolean self = false;
    }

    // ================= Block Outline =================
    public static class BlockOutline {
        public boolean enabled = false;
        public ColourMode colourMode = ColourMode.SOLID;
        public int colour = 0xFF000000;
        public int gradientColour = 0xFFFFFFFF;
        public float colourSpeed = 1.0F;
        // line thickness
        public float thickness = 3.0F;
        // additionally render a semi-transparent face fill
        public boolean fill = false;
        /**
         * White RGB with alpha byte 0x33, which is 51, and 51 / 255 = 0.20.
         */
        public int fillColour = 0x33FFFFFF;  // ~20% alpha
        // modulate the outline colour alpha over time
        public boolean pulse = false;
        public float pulseSpeed = 1.0F;
    }

    public enum ColourMode {
        SOLID,
        GRADIENT,
        CHROMA;

        @Override
        public String toString() {
            // The label is the translation of this key plus the constant name, e.g.
            // skyme.config.clientVisuals.colourMode.SOLID. Renaming a constant needs a matching
            // language entry, or Minecraft shows the raw key instead.
            return I18n.get("skyme.config.clientVisuals.colourMode." + name());
        }
    }

    // ================= Crosshair =================
    public static class Crosshair {
        public boolean enabled = false;
        public CrosshairPreset preset = CrosshairPreset.CROSS;
        // user-supplied pixel layout used with the CUSTOM preset
        public List<String> customPixels = new ArrayList<>();
        public ColourMode colourMode = ColourMode.SOLID;
        public int colour = 0xFFFFFFFF;
        public int gradientColour = 0xFF55FFFF;
        public float colourSpeed = 1.0F;
        public int size = 6;
        public int gap = 3;
        public int thickness = 2;
        public boolean centerDot = false;
        public boolean outline = true;
        public int outlineColour = 0xFF000000;
        public int outlineThickness = 1;
        public int opacity = 100;
        public boolean scaleWithGui = false;
        public boolean dynamicGap = false;
        // widen the gap while the player is moving and/or attacking
        public int dynamicGapAmount = 4;
        public boolean dynamicGapMoving = true;
        public boolean dynamicGapAttacking = true;
        public boolean entityColours = false;
        public int enemyColour = 0xFFFF5555;
        public int playerColour = 0xFF55FFFF;
        public int friendlyColour = 0xFF55FF55;
        public boolean hideInThirdPerson = true;
        public boolean hideInGuis = false;
        public boolean keepAttackIndicator = true;
    }

    // CUSTOM means "use Crosshair.customPixels"
    public enum CrosshairPreset {
        CROSS,
        PLUS,
        DOT,
        CIRCLE,
        T,
        X,
        CUSTOM;

        @Override
        public String toString() {
            // Same key scheme as ColourMode: the constant name is appended to the key, so renaming
            // a constant needs a new language entry.
            return I18n.get("skyme.config.clientVisuals.crosshair.preset." + name());
        }
    }

    // ================= Zoom =================
    public static class Zoom {
        /**
         * Zoom is the only section in this class that is switched on by default.
         */
        public boolean enabled = true;
        public ZoomMode mode = ZoomMode.HOLD;
        /**
         * The default of 4.0 lies between minZoom 1.5 and maxZoom 50.0. Keep it inside that range
         * if either bound changes.
         */
        public float startZoom = 4.0F;
        // scroll-to-adjust while zooming + zoom reset on release
        public boolean scroll = true;
        public int scrollStep = 25;
        public float minZoom = 1.5F;
        public float maxZoom = 50.0F;
        public boolean resetOnRelease = true;
        // animated transitions into/out of zoom
        public boolean transition = true;
        public int transitionMs = 200;
        public Easing easing = Easing.EASE_OUT_CUBIC;
        // smooth out camera movements while zoomed
        public boolean smoothCamera = false;
        // lower mouse sensitivity in proportion to the zoom factor
        public boolean scaleSensitivity = true;
        public int sensitivityScaling = 100;
        public boolean hideHand = true;
        public boolean hideHud = false;
        // zoom readout while zooming
        public boolean indicator = false;
    }

    // toggle-sneak and toggle-sprint latch
    public static class ToggleMovement {
        public boolean toggleSprint = false;
        public boolean toggleSneak = false;
        // small hint when one of the toggles is active
        public boolean hud = false;
    }

    public enum ZoomMode {
        HOLD,
        TOGGLE;

        @Override
        public String toString() {
            // Same key scheme as ColourMode; the key changes with the constant name.
            return I18n.get("skyme.config.clientVisuals.zoom.mode." + name());
        }
    }

    public enum Easing {
        LINEAR,
        EASE_OUT_CUBIC,
        EASE_IN_OUT_SINE,
        EASE_OUT_EXPO,
        EASE_OUT_BACK;

        @Override
        public String toString() {
            // Same key scheme as ColourMode; the key changes with the constant name.
            return I18n.get("skyme.config.clientVisuals.zoom.easing." + name());
        }
    }

    // ================= Weather =================
    // SERVER keeps whatever the server sends; the others force a fixed condition.
    public enum FixedWeather {
        SERVER, CLEAR, RAIN, THUNDER;

        @Override
        public String toString() {
            // Same key scheme as ColourMode; the key changes with the constant name.
            return I18n.get("skyme.config.clientVisuals.weather.weather." + name());
        }
    }

    // Apply the visual everywhere, or only while on one of the chosen islands.
    public enum Scope {
        EVERYWHERE, CHOSEN_ISLANDS;

        @Override
        public String toString() {
            // Same key scheme as ColourMode; the key changes with the constant name.
            return I18n.get("skyme.config.clientVisuals.scope." + name());
        }
    }

    // ================= Fixed Weather =================
    public static class Weather {
        public boolean enabled = false;
        public FixedWeather weather = FixedWeather.SERVER;
        // element hiding and sound muting
        public boolean hideRain = false;
        public boolean hideClouds = false;
        public boolean hideLightning = false;
        public boolean muteRain = false;
        public boolean muteThunder = false;
        public Scope scope = Scope.EVERYWHERE;
        /**
         * Islands for Scope.CHOSEN_ISLANDS. The list starts empty.
         */
        public List<FishingHudLocation> islands = new ArrayList<>();
    }

    // ================= Fixed Time =================
    // ticks of -1 means the custom time is used
    public enum TimePreset {
        /**
         * Values are positions within a 24000-tick Minecraft day. NOON at 6000 is a quarter of the
         * way through and MIDNIGHT at 18000 is three quarters. -1 lies outside 0 to 23999, so it
         * cannot clash with a real time and serves to mark CUSTOM.
         */
        SUNRISE(23500), NOON(6000), SUNSET(12500), MIDNIGHT(18000), CUSTOM(-1);

        public final int ticks;

        TimePreset(int ticks) {
            this.ticks = ticks;
        }

        @Override
        public String toString() {
            // Same key scheme as ColourMode; the key changes with the constant name.
            return I18n.get("skyme.config.clientVisuals.time.preset." + name());
        }
    }

    public static class Time {
        public boolean enabled = false;
        public TimePreset preset = TimePreset.NOON;
        /**
         * Matches NOON's 6000, so switching to CUSTOM without editing this keeps the same time as
         * the default preset.
         */
        public int customTime = 6000;
        public float speed = 0.0F;
        public Scope scope = Scope.EVERYWHERE;
        /**
         * Islands for Scope.CHOSEN_ISLANDS. The list starts empty.
         */
        public List<FishingHudLocation> islands = new ArrayList<>();
    }

    // ================= Sky =================
    public enum SkyPreset {
        VANILLA, STARRY_NIGHT, GALAXY_NIGHT, MOON_2D, MOON_3D, AURORA, SUNSET;

        @Override
        public String toString() {
            // Same key scheme as ColourMode; the key changes with the constant name.
            return I18n.get("skyme.config.clientVisuals.sky.preset." + name());
        }
    }

    public static class Sky {
        public boolean enabled = false;
        public SkyPreset preset = SkyPreset.STARRY_NIGHT;
        public boolean onlyAtNight = false;
        public int starDensity = 100;
        public float animationSpeed = 1.0F;
        public int moonSize = 30;
        // blend the sky toward this colour by `tintStrength`, and scale overall brightness by `brightness`
        public int tint = 0xFFFFFFFF;
        public int tintStrength = 0;
        public int brightness = 100;
    }

    // ================= TNT Countdown =================
    public static class TntCountdown {
        public boolean enabled = false;
        public int decimals = 2;
        public boolean colourByTime = true;
        public float scale = 1.5F;
        public int maxDistance = 32;
    }

    // ================= Death Waypoints =================
    public static class DeathWaypoints {
        public boolean enabled = false;
        // ARGB colour of the waypoint
        public int colour = 0xFFFF5555;
        // render a coloured beam at the location
        public boolean beam = true;
        // render a tracer line to the waypoint
        public boolean tracer = true;
        // render a floating name label near the waypoint
        public boolean label = true;
        // cap on simultaneous waypoints
        public int maxWaypoints = 5;
        // entries older than this are cleared
        public int expireMinutes = 10;
        // remove when the player reaches the point
        public boolean removeWhenReached = true;
        // only show waypoints for the server the player died on
        public boolean sameServerOnly = false;
        public boolean autoNavigate = false;
        // send a chat message on each recorded death
        public boolean chatMessage = true;
    }
}
