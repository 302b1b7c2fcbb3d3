/*
 * Holds the Mirrorverse settings as a tree of public, mutable section objects, with defaults set
 * in field initializers, so a new instance is the full default tree. fillNulls repairs a partly
 * populated instance by putting default objects and strings in place of nulls. Callers reach this
 * tree through RiftMirrorverse.config().
 */
package dev.altevo.skyme.features.rift.mirrorverse;

public class RiftMirrorverseConfig {
    public LavaMaze lavaMaze = new LavaMaze();
    public CraftingRoom craftingRoom = new CraftingRoom();
    public UpsideDownParkour upsideDownParkour = new UpsideDownParkour();
    public DanceRoomHelper danceRoomHelper = new DanceRoomHelper();
    public Tubulator tubulator = new Tubulator();
    public Colosseum colosseum = new Colosseum();
    public StillgoreChateau stillgoreChateau = new StillgoreChateau();
    public Vampire vampire = new Vampire();

    /**
     * The LavaMaze, UpsideDownParkour and Tubulator sections share the same shape; only
     * Tubulator's lookAhead default differs, at 2 instead of 3.
     */
    public static class LavaMaze {
        public boolean enabled = true;
        public int lookAhead = 3;
        public boolean rainbowColor = true;
        public int monochromeColor = 0x3C0000FF;
        public boolean hidePlayers = true;
    }

    public static class CraftingRoom {
        public boolean enabled = true;
        public boolean showName = true;
        public boolean showHealth = true;
        public boolean hidePlayers = true;
    }

    public static class UpsideDownParkour {
        public boolean enabled = true;
        public int lookAhead = 3;
        public boolean outline = true;
        public boolean rainbowColor = true;
        public int monochromeColor = 0x3C0000FF;
        public boolean hidePlayers = true;
    }

    public static class DanceRoomHelper {
        public boolean enabled = true;
        public int lineToShow = 3;
        public int extraSpace = 0;
        public boolean hidePlayers = true;
        public boolean hideOriginalTitle = true;
        public DanceRoomFormatting danceRoomFormatting = new DanceRoomFormatting();
    }

    /**
     * These labels and colours are nested two levels deep, and fillNulls repairs them field by
     * field.
     */
    public static class DanceRoomFormatting {
        public String now = "&7Now:";
        public String next = "&7Next:";
        public String later = "&7Later:";
        public DanceRoomColors color = new DanceRoomColors();
    }

    public static class DanceRoomColors {
        public String move = "&e";
        public String stand = "&e";
        public String sneak = "&5";
        public String jump = "&b";
        public String punch = "&d";
        public String countdown = "&f";
        public String fallback = "&f";
    }

    public static class Tubulator {
        public boolean enabled = true;
        public int lookAhead = 2;
        public boolean outline = true;
        public boolean rainbowColor = true;
        public int monochromeColor = 0x3C0000FF;
        public boolean hidePlayers = true;
    }

    /**
     * Besides the other flags, RiftMirrorverse reads bactePhaseDisplay to decide whether the Bacte
     * phase HUD element is enabled.
     */
    public static class Colosseum {
        public boolean killZoneWarning = true;
        public boolean tentacleWaypoints = true;
        public boolean bactePhaseDisplay = true;
    }

    public static class StillgoreChateau {
        public BloodEffigies bloodEffigies = new BloodEffigies();
        public boolean highlightSplatterHearts = true;
    }

    public static class BloodEffigies {
        public boolean enabled = true;
        public boolean respawningSoon = true;
        public int respawningSoonTime = 3;
        public boolean unknownTime = true;
    }

    public static class Vampire {
        public int withAlpha = 80;
        public boolean drawLine = false;
        public int lineColor = 0xFFFF0058;
        public int lineWidth = 1;
        public BloodIchor bloodIchor = new BloodIchor();
        public KillerSpring killerSpring = new KillerSpring();
    }

    public static class BloodIchor {
        public boolean highlight = true;
        public boolean renderBeam = true;
        public int color = 0xC7640058;
        public boolean showLines = true;
        public int linesColor = 0xFFFF0D00;
    }

    public static class KillerSpring {
        public boolean highlight = true;
        public int color = 0xC7640058;
        public boolean showLines = true;
        public int linesColor = 0xFFFF0D00;
    }

    /** Replaces null sections and strings with their default values. */
    public static RiftMirrorverseConfig fillNulls(RiftMirrorverseConfig config) {
        RiftMirrorverseConfig defaults = new RiftMirrorverseConfig();
        if (config == null) return defaults;
        if (config.lavaMaze == null) config.lavaMaze = defaults.lavaMaze;
        if (config.craftingRoom == null) config.craftingRoom = defaults.craftingRoom;
        if (config.upsideDownParkour == null) config.upsideDownParkour = defaults.upsideDownParkour;
        if (config.danceRoomHelper == null) config.danceRoomHelper = defaults.danceRoomHelper;
        // Must follow the danceRoomHelper check, because it dereferences that section.
        if (config.danceRoomHelper.danceRoomFormatting == null) {
            config.danceRoomHelper.danceRoomFormatting = defaults.danceRoomHelper.danceRoomFormatting;
        }
        // formatting and, after the colour check, color are both non-null from here on, so their
        // fields can be read without further checks.
        DanceRoomFormatting formatting = config.danceRoomHelper.danceRoomFormatting;
        DanceRoomFormatting defaultFormatting = defaults.danceRoomHelper.danceRoomFormatting;
        // Only null is replaced; an empty string is kept as the user's value.
        if (formatting.now == null) formatting.now = defaultFormatting.now;
        if (formatting.next == null) formatting.next = defaultFormatting.next;
        if (formatting.later == null) formatting.later = defaultFormatting.later;
        if (formatting.color == null) formatting.color = defaultFormatting.color;
        DanceRoomColors color = formatting.color;
        DanceRoomColors defaultColor = defaultFormatting.color;
        // For example, a loaded colour section with only sneak null keeps its other codes and gets
        // the default sneak value back.
        if (color.move == null) color.move = defaultColor.move;
        if (color.stand == null) color.stand = defaultColor.stand;
        if (color.sneak == null) color.sneak = defaultColor.sneak;
        if (color.jump == null) color.jump = defaultColor.jump;
        if (color.punch == null) color.punch = defaultColor.punch;
        if (color.countdown == null) color.countdown = defaultColor.countdown;
        if (color.fallback == null) color.fallback = defaultColor.fallback;
        if (config.tubulator == null) config.tubulator = defaults.tubulator;
        if (config.colosseum == null) config.colosseum = defaults.colosseum;
        if (config.stillgoreChateau == null) config.stillgoreChateau = defaults.stillgoreChateau;
        // Relies on stillgoreChateau having been filled just before.
        if (config.stillgoreChateau.bloodEffigies == null) {
            config.stillgoreChateau.bloodEffigies = defaults.stillgoreChateau.bloodEffigies;
        }
        if (config.vampire == null) config.vampire = defaults.vampire;
        // These two checks depend on the vampire check above having run first.
        if (config.vampire.bloodIchor == null) config.vampire.bloodIchor = defaults.vampire.bloodIchor;
        if (config.vampire.killerSpring == null) config.vampire.killerSpring = defaults.vampire.killerSpring;
        // This is the argument object itself, now free of null sections and strings.
        return config;
    }
}
