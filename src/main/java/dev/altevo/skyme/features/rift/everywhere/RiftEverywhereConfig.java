/*
 * Holds the rift settings as a tree of mutable public fields whose defaults come from field
 * initializers. fillNulls repairs a loaded instance in which object members came back null, taking
 * each missing piece from a newly built default instance.
 */
package dev.altevo.skyme.features.rift.everywhere;

/** Settings for the features in features.rift.everywhere. */
public class RiftEverywhereConfig {

    public Timer timer = new Timer();
    
    public CruxTalisman cruxTalisman = new CruxTalisman();

    public EnigmaSoulWaypoints enigmaSoulWaypoints = new EnigmaSoulWaypoints();

    public Motes motes = new Motes();

    public MotesOrbs motesOrbs = new MotesOrbs();

    public Punchcard punchcard = new Punchcard();

    public boolean highlightGuide = true;

    public boolean horsezookaHider = true;

    public boolean temporalPillarDodge = true;

    public boolean quadLinkSolver = true;

    public static class Timer {
        public boolean enabled = true;
        public boolean maxTime = true;
        public boolean percentage = false;
        public boolean nametag = true;
    }

    public static class CruxTalisman {
        public boolean enabled = true;
        public boolean compactWhenMaxed = false;
        public boolean showBonuses = true;
    }

    public static class EnigmaSoulWaypoints {
        public boolean enabled = true;
        public boolean showPathFinder = true;
        /**
         * Kept as a single int, like the punchcard color below.
         */
        public int color = -170189882;
    }

    public static class Motes {
        public boolean motesPerSession = true;
        public InventoryValue inventoryValue = new InventoryValue();
    }

    public static class InventoryValue {
        public boolean enabled = true;
        /**
         * Short is the default number style for the mote inventory value.
         */
        public NumberFormat formatType = NumberFormat.SHORT;
    }

    /** How mote values are formatted. */
    public enum NumberFormat {
        SHORT("Short"),
        LONG("Long");

        private final String displayName;

        NumberFormat(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    public static class MotesOrbs {
        public boolean enabled = true;
        public int size = 3;
        public boolean hideParticles = true;
    }

    public static class Punchcard {
        public boolean highlight = true;
        public int color = -1552282737;
        public boolean gui = true;
        public boolean compact = false;
        public boolean reverseGUI = false;
        public boolean reverse = false;
    }

    /** Replaces null members with their defaults; a null config yields a fresh default one. */
    @SuppressWarnings("ConstantConditions")
    public static RiftEverywhereConfig fillNulls(RiftEverywhereConfig config) {
        // Built for every call, so the objects copied in are new and not shared with any other
        // config.
        RiftEverywhereConfig defaults = new RiftEverywhereConfig();
        if (config == null) {
            return defaults;
        }
        if (config.timer == null) {
            config.timer = defaults.timer;
        }
        if (config.cruxTalisman == null) {
            config.cruxTalisman = defaults.cruxTalisman;
        }
        if (config.enigmaSoulWaypoints == null) {
            config.enigmaSoulWaypoints = defaults.enigmaSoulWaypoints;
        }
        // Must run before the inventoryValue check, which dereferences config.motes.
        if (config.motes == null) {
            config.motes = defaults.motes;
        }
        // Likewise must run before formatType is read through inventoryValue.
        if (config.motes.inventoryValue == null) {
            config.motes.inventoryValue = defaults.motes.inventoryValue;
        }
        if (config.motes.inventoryValue.formatType == null) {
            config.motes.inventoryValue.formatType = defaults.motes.inventoryValue.formatType;
        }
        if (config.motesOrbs == null) {
            config.motesOrbs = defaults.motesOrbs;
        }
        if (config.punchcard == null) {
            config.punchcard = defaults.punchcard;
        }
        // Primitive booleans and ints cannot be null, so only object members need repair; the
        // same, now patched instance is returned.
        return config;
    }
}
