/*
 * Mutable settings tree for the container-screen features, read and written through public fields.
 * Nested static classes group related flags, and each field initializer is the default a new
 * instance carries. ContainersCategory.fillNulls builds a fresh instance to restore null branches.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.dungeons.map.DungeonMapLabels;

public class ContainersConfig {
    public Terminals terminals = new Terminals();
    public TerminalHud terminalHud = new TerminalHud();

    public static class Terminals {
        public boolean simpleUi = true;
        /**
         * The settings slider limits edits to 0.6 to 1.6 in 0.05 steps; 1.0 lies on that grid.
         */
        public float simpleUiScale = 1.0f;
        public boolean simpleUiInSimulator = true;
        public boolean solveColor = true;
        public boolean solveOrder = true;
        public boolean solveStartsWith = true;
        public boolean solveSameColor = true;
        public boolean blockIncorrectClicks = false;
    }

    public static class TerminalHud {
        public boolean enableTerminalHud = true;
        public boolean showTerminalStatus = true;
        public boolean showPlayerAtTerminal = true;
        public boolean showTerminals = true;
        public boolean showDevice = true;
        public boolean showLevers = true;
        public boolean showGate = true;
    }

    public Experiments experiments = new Experiments();

    public LeapOverlay leapOverlay = new LeapOverlay();

    public static class Experiments {
        public boolean enableChronomatronSolver = true;
        public boolean enableSuperpairsSolver = false;
        public boolean enableUltrasequencerSolver = true;
        public boolean blockIncorrectClicks = false;
        public boolean allowWrongClicksAfterMaxClicks = true;
        public boolean blockIncorrectSuperpairsClicks = false;
        public boolean guardianPetCheck = true;
        public boolean maxClicksPopup = true;
        /**
         * The slider offers only 0 to 3, so the default is its highest value.
         */
        public int metaphysicalSerums = 3;
    }

    public static class LeapOverlay {
        public boolean enableLeapOverlay = true;
        public boolean showMap = true;
        /**
         * The default of 1.2 sits four 0.05 steps above the slider's minimum of 1.0.
         */
        public float scale = 1.2f;
        public boolean enableLeapMessage = true;
        /**
         * fillNulls restores this text only when the field is null. The screen setter stores ""
         * for null, so an empty message stays empty.
         */
        public String leapMessage = "Spirit leaping to [name]!";
        public LeapDungeonMap dungeonMap = new LeapDungeonMap();
    }

    public static class LeapDungeonMap {
        public boolean showSelfHead = true;
        public boolean showRoomLabels = true;
        /**
         * Each constant needs a translation key ending in its name() for the enum control on the
         * settings screen.
         */
        public DungeonMapLabels.RoomLabelType roomLabelType =
                DungeonMapLabels.RoomLabelType.ROOM_NAME_AND_SECRETS_FOUND;
        public boolean hideCheckmarks = true;
        public boolean showOutline = true;
    }

    public boolean croesusHelper = true;
    public boolean fancyPartyFinder = true;
    public boolean partyMemberStats = true;

    public boolean museumOverlay = true;
    public boolean fancyCraftingTable = true;
    public boolean anvilHelper = true;
}
