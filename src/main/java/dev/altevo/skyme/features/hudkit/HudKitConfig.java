package dev.altevo.skyme.features.hudkit;

/**
 * Persistent configuration of the HUD Kit: the SkyBlock limit, the shared default style and one settings block per
 * element.
 */
public class HudKitConfig {
    /** Limit all HUD Kit elements to SkyBlock. Off by default. */
    public boolean onlyOnSkyblock = false;

    /** Base style: the fallback for every element whose own style field is unset. */
    public HudKitStyle globalStyle = new HudKitStyle();

    /**
     * Every block must stay a public field of an Element subtype. HudKit.fillNulls finds the
     * blocks by reflection and replaces a null block with a fresh default.
     */
    public Fps fps = new Fps();
    public Tps tps = new Tps();
    public Ping ping = new Ping();
    public Cps cps = new Cps();
    public Keystrokes keystrokes = new Keystrokes();
    public Clock clock = new Clock();
    public GameTime gameTime = new GameTime();
    public DayCounter dayCounter = new DayCounter();
    public Playtime playtime = new Playtime();
    public ServerAddress server = new ServerAddress();
    public Memory memory = new Memory();
    public Stopwatch stopwatch = new Stopwatch();
    public Coordinates coordinates = new Coordinates();
    public ArmorStatus armor = new ArmorStatus();
    public BossBar bossBar = new BossBar();
    public Totems totems = new Totems();
    public PvpInfo pvp = new PvpInfo();
    public NetGraph netGraph = new NetGraph();
    public Potions potions = new Potions();

    /**
     * Every public field of a subclass is a backfill candidate for fillNulls, so non-primitive
     * fields need non-null defaults.
     */
    public static class Element {
        /** Render this component in-game. Off by default. */
        public boolean enabled = false;
        /** Style override; an unset (null) field falls back to {@link HudKitConfig#globalStyle}. */
        public HudKitStyle style = new HudKitStyle();
    }

    public static class Fps extends Element {
        /** Color the framerate by how healthy it is. */
        public boolean colorByValue = false;
    }

    public static class Tps extends Element {
        /** Color the tick rate by how healthy it is. */
        public boolean colorByValue = true;
    }

    public static class Ping extends Element {
        /** Color the latency by how healthy it is. */
        public boolean colorByValue = true;
    }

    public static class Cps extends Element {
        /** Show the right-click CPS next to the left-click one. */
        public boolean showRight = true;
    }

    public static class Keystrokes extends Element {
        /** Show the two mouse buttons below the WASD block. */
        public boolean showMouse = true;
        /** Show the mouse keys' own CPS counters under the buttons. */
        public boolean showCps = true;
        /** Show the space-bar row. */
        public boolean showSpace = true;
        /** Key square size in pixels. */
        public int keySize = 18;
        /** Spacing between the key squares in pixels. */
        public int gap = 1;
        /** Pressed fill color (ARGB). */
        public int pressedColor = 0xC0FFFFFF;
        /** Text color on pressed keys (ARGB). */
        public int pressedTextColor = 0xFF000000;
        /** Fade-out in milliseconds after a key release (0 = instant off). */
        public int fadeMs = 80;
    }

    /**
     * A null timeZone or customFormat left by loading is backfilled with the empty default.
     */
    public static class Clock extends Element {
        public boolean twentyFourHour = true;
        public boolean showSeconds = false;
        public boolean showDate = false;
        /** Override zone id; empty uses the system time zone. */
        public String timeZone = "";
        /** Explicit java.time pattern; overrides the format flags when non-blank. */
        public String customFormat = "";
    }

    public static class GameTime extends Element {
        public boolean twentyFourHour = true;
        /** Append a day/night indicator. */
        public boolean showDayNight = true;
    }

    /** The in-game day counter. */
    public static class DayCounter extends Element {
    }

    public static class Playtime extends Element {
        /** Show the session playtime. */
        public boolean showSession = true;
        /** Show the total playtime. */
        public boolean showTotal = true;
    }

    public static class ServerAddress extends Element {
        /** Hide the server line while no multiplayer server is connected (singleplayer worlds). */
        public boolean hideInSingleplayer = false;
    }

    /**
     * A null format is backfilled with PERCENT_AND_MB.
     */
    public static class Memory extends Element {
        /** How the used heap is displayed. */
        public MemoryFormat format = MemoryFormat.PERCENT_AND_MB;
    }

    /** Display formats of the memory mini. */
    public enum MemoryFormat {
        PERCENT,
        MB,
        PERCENT_AND_MB
    }

    /**
     * enabled also gates the stopwatch keybinds in HudKit.tick; presses made while it is off are
     * dropped.
     */
    public static class Stopwatch extends Element {
        /** Show milliseconds. */
        public boolean showMillis = true;
        /** Hide the element while the stopwatch is reset. */
        public boolean hideWhenReset = false;
    }

    public static class Coordinates extends Element {
        /** Stack the axes and facing vertically instead of one line. */
        public boolean vertical = false;
        /** Decimal digits per position axis; 0 (the default) shows whole blocks. */
        public int decimals = 0;
        /** Append the facing direction. */
        public boolean showFacing = true;
        /** Append the current biome. */
        public boolean showBiome = false;
    }

    /**
     * A null durability is backfilled with PERCENT; HudKitArmor would otherwise treat it as NONE.
     */
    public static class ArmorStatus extends Element {
        /** Vertical column (true) or horizontal row. */
        public boolean vertical = true;
        /** Which value replaces the stack size when a durability bar exists. */
        public Durability durability = Durability.PERCENT;
        /** Show the main-hand item. */
        public boolean showMainHand = false;
        /** Show the off-hand item. */
        public boolean showOffHand = false;
        /** Color the durability value by the damage state. */
        public boolean colorByDurability = true;
    }

    /** Value rendered next to a damageable stack instead of its stack size. */
    public enum Durability {
        /**
         * HudKitArmor.durability switches over all four; a new constant must be handled there.
         */
        NONE,
        VALUE,
        VALUE_AND_MAX,
        PERCENT
    }

    /**
     * barWidth is clamped to 40-400 when drawn and only applies to FLAT; replacesVanilla does not
     * consult hideAll.
     */
    public static class BossBar extends Element {
        /** Override that hides the element even if enabled. */
        public boolean hideAll = false;
        /** Vanilla bars, or the compact flat style. */
        public BarStyle barStyle = BarStyle.VANILLA;
        /** Width of the flat bars in pixels; the vanilla style keeps the fixed vanilla width. */
        public int barWidth = 182;
        /** Show the boss name above the bar. */
        public boolean showName = true;
        /** Show the percentage ("75%") above the bar. */
        public boolean showPercent = false;
        /** Center the text and bars instead of using the style's alignment. */
        public boolean centered = true;
    }

    /** Bar appearance of the boss-bar replacement. */
    public enum BarStyle {
        /**
         * Any style other than FLAT draws through the vanilla bar code.
         */
        VANILLA,
        FLAT
    }

    public static class Totems extends Element {
        /** Hide the element while no totems are in the inventory. */
        public boolean hideWhenNone = false;
    }

    /**
     * enabled also gates feeding attacks to HudKitStats in HudKit's attack hook.
     */
    public static class PvpInfo extends Element {
        /** Show the targeted enemy's name. */
        public boolean showTarget = true;
        /** Show the enemy's health. */
        public boolean showHealth = true;
        /** Show the distance to the enemy. */
        public boolean showDistance = true;
        /** Show the hit combo. */
        public boolean showCombo = true;
        /** Show the reach of the last attack. */
        public boolean showReach = true;
        /** Seconds the enemy block stays after losing the target. */
        public int timeoutSeconds = 5;
    }

    /**
     * showPing starts the ping sampler through HudKit.wantsPing even while the ping mini is off.
     */
    public static class NetGraph extends Element {
        /** Draw the FPS trace line. */
        public boolean showFps = true;
        /** Draw the ping trace line. */
        public boolean showPing = true;
        /** Draw the TPS trace line. */
        public boolean showTps = false;
        /** Graph width in pixels. */
        public int width = 120;
        /** Height of the trace area in pixels. */
        public int height = 30;
        /** Line colors (ARGB). */
        public int fpsColor = 0xFF5BE38A;
        /**
         * These defaults match the first two armor durability colors.
         */
        public int pingColor = 0xFFFFC857;
        public int tpsColor = 0xFF55CDFC;
    }

    public static class Potions extends Element {
        /** Draw the effect sprites in front of the labels. */
        public boolean showIcons = true;
        /** Show the remaining duration behind the effect name. */
        public boolean showDuration = true;
        /** Blink the icon when the effect is about to end. */
        public boolean blinkWhenEnding = true;
        /** Hide the vanilla effect icons while the element is enabled. */
        public boolean hideVanilla = true;
    }
}
