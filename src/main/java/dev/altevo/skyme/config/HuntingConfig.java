/*
 * Holds the hunting feature settings as public mutable fields, grouped into nested section objects
 * that each start at their default values, so a newly constructed instance is fully usable. The
 * int color fields hold 24-bit RGB values with the top byte left at zero. fillNulls repairs a
 * partly populated instance by putting fresh default sections in place of null ones, and returns
 * that same object.
 */
package dev.altevo.skyme.config;

import org.jspecify.annotations.Nullable;

public class HuntingConfig {

    public HuntingBox huntingBox = new HuntingBox();
    public MoongladeMobs moongladeMobs = new MoongladeMobs();
    public TorrhusMobs torrhusMobs = new TorrhusMobs();
    public Safari safari = new Safari();
    public SafariChecklist safariChecklist = new SafariChecklist();
    public CavernBiome cavernBiome = new CavernBiome();
    public ForestBiome forestBiome = new ForestBiome();
    public HauntedBiome hauntedBiome = new HauntedBiome();
    public FloorDrops floorDrops = new FloorDrops();

    public static class HuntingBox {
        public boolean enabled = true;
    }

    public static class MoongladeMobs {
        public boolean silencePhantoms = true;
        public boolean highlightHideonleaf = true;
        public int hideonleafGlowColor = 0xFFFF00;
        public boolean highlightShellwise = true;
        public int shellwiseGlowColor = 0xFF681F;
        public boolean highlightCoralot = true;
        public int coralotGlowColor = 0x0000FF;
    }

    public static class TorrhusMobs {
        public boolean highlightHideonsun = true;
        public int hideonsunHighlightColor = 0x00FFFF;
        public boolean highlightBlueJay = true;
        public int blueJayHighlightColor = 0x00FF00;
    }

    public static class Safari {
        public boolean silencePhantoms = true;
        public boolean announceBosses = true;
        public boolean announceBiomes = true;
        public boolean announceBalls = true;
        public boolean hideyhoFinder = true;
    }

    public static class SafariChecklist {
        public boolean importedFromSkyHanni = false;
        public boolean enabled = true;
        /**
         * Defaults to ONLY_CURRENT. This enum reference can be null where the boolean fields
         * beside it cannot, so fillNulls restores it separately.
         */
        public ChecklistDisplay runDisplay = ChecklistDisplay.ONLY_CURRENT;
        public boolean hideCaught = true;
        public boolean showIcons = true;
    }

    public enum ChecklistDisplay {
        ALL,
        CURRENT_ON_TOP,
        ONLY_CURRENT
    }

    public static class CavernBiome {
        public boolean highlightRockmiteMounds = true;
        public int rockmiteMoundHighlightColor = 0x9AC0CD;
    }

    public static class ForestBiome {
        public boolean highlightHideonfloor = true;
        public int hideonfloorHighlightColor = 0xFF00FF;
    }

    public static class HauntedBiome {
        public boolean highlightDuplico = true;
        public int duplicoHighlightColor = 0xFF0000;
        public boolean highlightBloodbat = true;
        public int bloodbatHighlightColor = 0xBFFF00;
    }

    public static class FloorDrops {
        public boolean highlightFloorDrops = true;
        public int floorDropHighlightColor = 0xF9801D;
    }

    /**
     * A null argument yields a brand-new default config; any other argument is changed in place
     * and returned. Each substituted section comes from a default config built for this call, so
     * it is never shared with another config. Only reference fields are checked, because the
     * primitive flags and colors cannot hold null.
     */
    public static HuntingConfig fillNulls(@Nullable HuntingConfig config) {
        HuntingConfig defaults = new HuntingConfig();
        if (config == null) return defaults;
        if (config.huntingBox == null) config.huntingBox = defaults.huntingBox;
        if (config.moongladeMobs == null) config.moongladeMobs = defaults.moongladeMobs;
        if (config.torrhusMobs == null) config.torrhusMobs = defaults.torrhusMobs;
        if (config.safari == null) config.safari = defaults.safari;
        if (config.safariChecklist == null) config.safariChecklist = defaults.safariChecklist;
        // This check must stay after the safariChecklist check above, because on a null section it
        // would throw a NullPointerException. It is the only nested field repaired here, since
        // runDisplay is the only non-primitive field inside any section.
        if (config.safariChecklist.runDisplay == null) config.safariChecklist.runDisplay = defaults.safariChecklist.runDisplay;
        if (config.cavernBiome == null) config.cavernBiome = defaults.cavernBiome;
        if (config.forestBiome == null) config.forestBiome = defaults.forestBiome;
        if (config.hauntedBiome == null) config.hauntedBiome = defaults.hauntedBiome;
        if (config.floorDrops == null) config.floorDrops = defaults.floorDrops;
        return config;
    }
}
