/*
 * Holds the dungeon feature settings as a tree of public mutable fields, with defaults set by
 * field initializers and grouped into nested static holder classes and enums. fillNulls repairs an
 * instance that may have null sub-objects: it builds a fresh default instance and moves its
 * objects into whichever holders, or chosen reference fields inside them, are null, so readers can
 * dereference them without checks. Each enum's toString returns translated text from a key built
 * on the constant's name. FragRunFloors and WaypointType add small helpers for floor matching and
 * for dropping the beacon from a waypoint style.
 */
package dev.altevo.skyme.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

public class DungeonsExtraConfig {
    public PuzzleSolvers puzzleSolvers = new PuzzleSolvers(); //On by default
    public Devices devices = new Devices(); //On by default
    public SecretWaypoints secretWaypoints = new SecretWaypoints(); //On by default
    public DoorHighlight doorHighlight = new DoorHighlight(); //On by default
    public DungeonScore dungeonScore = new DungeonScore(); //On by default
    public Goldor goldor = new Goldor(); //On by default
    public Livid livid = new Livid(); //On by default
    /**
     * Separate holder from livid above, with its own enabled flag; fillNulls checks the two
     * independently.
     */
    public LividSolver lividSolver = new LividSolver();
    public boolean bloodCampHelper = true; //On by default
    public boolean classBasedPlayerGlow = true; //On by default
    public boolean starredMobGlow = true; //On by default
    public ShadowAssassin shadowAssassin = new ShadowAssassin(); //On by default
    public boolean highlightDoorKeys = true; //On by default
    public boolean keyObtainedAlert = true; //On by default
    public boolean classDuplicateAlert = true; //On by default
    public boolean sendMimicMessage = true; //On by default
    public boolean sendPrinceMessage = true; //On by default
    public boolean sendBatMessage = false; //Off by default
    public boolean dungeonSplits = true; //On by default
    public boolean fragRunHud = true; //On by default
    //Which floors the frags counter runs in
    public FragRunFloors fragRunFloors = FragRunFloors.BOTH;
    public boolean fragDropLog = true; //On by default
    public CustomWaypoints customWaypoints = new CustomWaypoints(); //On by default
    public SecretRoutes secretRoutes = new SecretRoutes(); //On by default
    public boolean playerSecretsTracker = true; //On by default
    public SecretChime secretChime = new SecretChime(); //On by default
    public ClickedBlocks clickedBlocks = new ClickedBlocks(); //On by default
    public DeathRecap deathRecap = new DeathRecap(); //On by default
    /**
     * Enabled flag lives inside the holder and starts false, so the whole check stays off until
     * switched on.
     */
    public PreRunCheck preRunCheck = new PreRunCheck(); //Off by default
    public ChestAnimation chestAnimation = new ChestAnimation(); //Off by default
    //True once split bests have been imported from Skyblocker
    public boolean importedSkyblockerSplitBests = false;
    public TickTimers tickTimers = new TickTimers();
    public TerminalTimes terminalTimes = new TerminalTimes(); //On by default
    public boolean termTracker = true;
    public TerminalSimulator terminalSimulator = new TerminalSimulator();
    public MageBeam mageBeam = new MageBeam(); //Off by default
    public BreakerDisplay breakerDisplay = new BreakerDisplay(); //On by default
    public RareRoomAlert rareRoomAlert = new RareRoomAlert(); //Off by default
    
    //Computes the config based on the provided argument. Used to keep SkyMeConfig clean if new values are added
    public static DungeonsExtraConfig fillNulls(DungeonsExtraConfig config) {
        // Built fresh on every call, so the holder objects handed to config below belong to no
        // other config instance.
        final DungeonsExtraConfig defaultConfig = new DungeonsExtraConfig();
        
        // A null argument is not an error: the caller gets a complete default config instead.
        if (config == null)
            return defaultConfig;
        
        // Only reference fields are checked; primitive fields can't be null and keep whatever
        // values they hold. Holders such as PuzzleSolvers contain only primitives, so a single
        // null check on the whole object is enough for them.
        if (config.puzzleSolvers == null)
            config.puzzleSolvers = defaultConfig.puzzleSolvers;
        
        // An enum field can be null as well, and then falls back to BOTH.
        if (config.fragRunFloors == null)
            config.fragRunFloors = defaultConfig.fragRunFloors;
        
        if (config.devices == null)
            config.devices = defaultConfig.devices;
        
        // A null holder receives the whole default object; a present holder only has its reference
        // field patched. The fresh default never has nulls, so the else branch is needed only for
        // existing holders.
        if (config.secretWaypoints == null)
            config.secretWaypoints = defaultConfig.secretWaypoints;
        else if (config.secretWaypoints.waypointType == null)
            config.secretWaypoints.waypointType = defaultConfig.secretWaypoints.waypointType;
        
        if (config.doorHighlight == null)
            config.doorHighlight = defaultConfig.doorHighlight;
        else if (config.doorHighlight.doorHighlightType == null)
            config.doorHighlight.doorHighlightType = defaultConfig.doorHighlight.doorHighlightType;
        
        // The three message templates are checked independently: a holder with only
        // dungeonScore300Message null keeps its other two messages and gets just the S+ default.
        if (config.dungeonScore == null)
            config.dungeonScore = defaultConfig.dungeonScore;
        else {
            if (config.dungeonScore.dungeonScore270Message == null)
                config.dungeonScore.dungeonScore270Message = defaultConfig.dungeonScore.dungeonScore270Message;
            
            if (config.dungeonScore.dungeonScore300Message == null)
                config.dungeonScore.dungeonScore300Message = defaultConfig.dungeonScore.dungeonScore300Message;
            
            if (config.dungeonScore.dungeonCryptsMessage == null)
                config.dungeonScore.dungeonCryptsMessage = defaultConfig.dungeonScore.dungeonCryptsMessage;
        }
        
        if (config.goldor == null)
            config.goldor = defaultConfig.goldor;
        else if (config.goldor.waypointType == null)
            config.goldor.waypointType = defaultConfig.goldor.waypointType;
        
        if (config.livid == null)
            config.livid = defaultConfig.livid;
        else if (config.livid.lividColorText == null)
            config.livid.lividColorText = defaultConfig.livid.lividColorText;
        
        if (config.lividSolver == null)
            config.lividSolver = defaultConfig.lividSolver;
        
        if (config.shadowAssassin == null)
            config.shadowAssassin = defaultConfig.shadowAssassin;
        
        if (config.tickTimers == null)
            config.tickTimers = defaultConfig.tickTimers;
        
        // The default pbs map is empty, so a repaired holder starts with no stored best times.
        if (config.terminalTimes == null)
            config.terminalTimes = defaultConfig.terminalTimes;
        else if (config.terminalTimes.pbs == null)
            config.terminalTimes.pbs = defaultConfig.terminalTimes.pbs;
        
        if (config.terminalSimulator == null)
            config.terminalSimulator = defaultConfig.terminalSimulator;
        else if (config.terminalSimulator.pbs == null)
            config.terminalSimulator.pbs = defaultConfig.terminalSimulator.pbs;
        
        if (config.mageBeam == null)
            config.mageBeam = defaultConfig.mageBeam;
        
        if (config.breakerDisplay == null)
            config.breakerDisplay = defaultConfig.breakerDisplay;
        
        if (config.rareRoomAlert == null)
            config.rareRoomAlert = defaultConfig.rareRoomAlert;
        
        // All three reference fields are patched one by one, so a missing selectedPacks falls back
        // to a list holding "default" without touching the other two.
        if (config.customWaypoints == null)
            config.customWaypoints = defaultConfig.customWaypoints;
        else {
            if (config.customWaypoints.waypointType == null)
                config.customWaypoints.waypointType = defaultConfig.customWaypoints.waypointType;
            if (config.customWaypoints.selectedPacks == null)
                config.customWaypoints.selectedPacks = defaultConfig.customWaypoints.selectedPacks;
            if (config.customWaypoints.editPack == null)
                config.customWaypoints.editPack = defaultConfig.customWaypoints.editPack;
        }
        
        if (config.secretRoutes == null)
            config.secretRoutes = defaultConfig.secretRoutes;
        
        if (config.secretChime == null)
            config.secretChime = defaultConfig.secretChime;
        else if (config.secretChime.soundName == null)
            config.secretChime.soundName = defaultConfig.secretChime.soundName;
        
        if (config.clickedBlocks == null)
            config.clickedBlocks = defaultConfig.clickedBlocks;
        
        if (config.deathRecap == null)
            config.deathRecap = defaultConfig.deathRecap;
        
        if (config.preRunCheck == null)
            config.preRunCheck = defaultConfig.preRunCheck;
        
        if (config.chestAnimation == null)
            config.chestAnimation = defaultConfig.chestAnimation;
        
        // Returns the same instance that was passed in, now mutated in place; only the null-input
        // case returns a different object.
        return config;
    }
    
    /**
     * Settings and stored best times for the terminal simulator; fillNulls restores pbs if it is
     * null.
     */
    public static class TerminalSimulator {
        public int ping = 0; //Simulated ping in ms
        public java.util.Map<String, Float> pbs = new java.util.HashMap<>(); //Best time per terminal name
    }
    
    /**
     * Only boolean toggles, so fillNulls only replaces the whole holder when it is null.
     */
    public static class TickTimers {
        public boolean displayInTicks = false; //Show the timer as a tick count
        public boolean symbolDisplay = true;
        public boolean showPrefix = true;
        public boolean necronHud = true;
        public boolean goldorHud = true;
        public boolean startTimer = true;
        public boolean stormPadHud = true;
        public boolean lightningHud = true;
        public boolean pyHud = true;
        public boolean stormTickHud = true;
    }
    
    //Stored terminal PBs and whether terminal times and splits are shown
    public static class TerminalTimes {
        public boolean terminalTimes = true;
        public boolean terminalSplits = true;
        public boolean useRealTime = true;
        public Map<String, Float> pbs = new HashMap<>();
    }
    
    public static class MageBeam {
        public boolean enabled = false; //Off by default
        public int duration = 40; //How long the line lingers in ticks
        /**
         * The top byte of the packed int is FF, the same byte FeatureMerges forces onto migrated
         * colors.
         */
        public int color = 0xFFAA0000; //Tracer color
        public boolean depth = true;
        public boolean hideParticles = true;
        public int minPoints = 3;
    }

    public static class BreakerDisplay {
        public boolean enabled = true;
        public boolean renderFull = false;
    }

    public static class RareRoomAlert {
        public boolean enabled = false; //Off by default
        public boolean showForTrinity = false;
        public boolean showForTomioka = true;
        public boolean showForDuncan = true;
    }

    public static class CustomWaypoints {
        public boolean enabled = true;
        public boolean allowTextEdit = false;
        public float titleScale = 1.0F;
        public boolean disableDepth = false;
        public boolean editorHud = true;
        public CustomWaypointType waypointType = CustomWaypointType.NONE;
        public int color = 0xFF55FF55;
        public boolean filled = false;
        public boolean depthCheck = false;
        public boolean useBlockSize = true;
        public double sizeX = 1.0;
        public double sizeY = 1.0;
        public double sizeZ = 1.0;
        /**
         * Wrapping List.of in an ArrayList makes the default list mutable; List.of alone would
         * reject add and remove.
         */
        public List<String> selectedPacks = new ArrayList<>(List.of("default"));
        /**
         * Starts equal to the single entry in selectedPacks.
         */
        public String editPack = "default";
    }

    /**
     * NONE is the default waypointType in CustomWaypoints.
     */
    public enum CustomWaypointType {
        NONE,
        NORMAL,
        SECRET,
        ETHERWARP;
        
        @Override
        public String toString() {
            // Display text comes from a translation key built from name(), e.g. NORMAL looks up
            // skyme.dungeons.config.customWaypoints.type.NORMAL; code that needs the constant
            // itself should use name(), because toString changes with the language.
            return I18n.get("skyme.dungeons.config.customWaypoints.type." + name());
        }
    }
    
    public static class SecretRoutes {
        public boolean enabled = true;
        public boolean onlyRenderAfterClear = false;
        public boolean stopRenderAfterGreen = true;
        public boolean showLine = true;
        public boolean showText = true;
        public int lineColor = 0xFF00FFFF;
        public boolean recordingHud = true;
    }
    
    public static class SecretChime {
        public boolean enabled = true;
        public boolean muteChestSound = false;
        public boolean muteLeverSound = false;
        /**
         * A sound identifier kept as text; fillNulls restores it when it is null.
         */
        public String soundName = "entity.experience_orb.pickup";
        public float soundPitch = 1.0F;
    }
    
    public static class ClickedBlocks {
        public boolean enabled = true;
        /**
         * These colors are stored as signed ints, so any value whose top bit is set shows up
         * negative here.
         */
        public int chestColor = -1302986923;
        public int trappedChestColor = -1308579328;
        public int lockedChestColor = -1291889323;
        public int witherEssenceColor = -1291889153;
        public int leverColor = -1291845803;
        public boolean showText = true;
        public boolean randomColor = false;
    }
    
    public static class DeathRecap {
        public boolean enabled = true;
        public int showSeconds = 10;
        public boolean chatSummary = true;
    }
    
    public static class PreRunCheck {
        public boolean enabled = false;
        public int showSeconds = 20;
        public int minArrows = 500;
        public boolean checkArrowPoison = true;
        public int minBuffMinutes = 60;
        public boolean checkGodPotion = true;
        public boolean checkCookie = true;
        public boolean checkPet = true;
        public boolean checkKismet = true;
    }
    
    public static class ChestAnimation {
        public boolean enabled = false;
        public boolean inCroesus = true;
        public int seconds = 5;
    }
    
    public static class PuzzleSolvers {
        public boolean solveTicTacToe = true;
        public boolean ticTacToeBlockIncorrectClicks = false;
        public boolean solveThreeWeirdos = true;
        public boolean threeWeirdosBlockIncorrectClicks = false;
        public boolean creeperSolver = true;
        public boolean waterboardOneFlow = true;
        public boolean waterboardBlockIncorrectClicks = false;
        public boolean previewWaterPath = true;
        public boolean previewLeverEffects = true;
        public boolean blazeSolver = true;
        public boolean solveBoulder = true;
        public boolean boulderBlockIncorrectClicks = false;
        public boolean solveIceFill = true;
        public boolean solveSilverfish = true;
        public boolean solveTrivia = true;
        public boolean triviaBlockIncorrectClicks = false;
        public boolean solveTeleportMaze = true;
    }
    
    public static class Devices {
        public boolean solveSimonSays = true;
        public boolean simonSaysBlockIncorrectClicks = false;
        public boolean solveLightsOn = true;
        public boolean lightsOnBlockIncorrectClicks = false;
        public boolean solveArrowAlign = true;
        public boolean arrowAlignBlockIncorrectClicks = false;
        public boolean solveTargetPractice = true;
    }
    
    public static class SecretWaypoints {
        public boolean enableSecretWaypoints = true;
        public WaypointType waypointType = WaypointType.WAYPOINT;
        public boolean adaptiveBoxSize = true;
        public boolean showSecretText = true;
        public boolean secretTracers = false;
        public boolean enableEntranceWaypoints = true;
        public boolean enableSuperboomWaypoints = true;
        public boolean enableChestWaypoints = true;
        public boolean enableItemWaypoints = true;
        public boolean enableBatWaypoints = true;
        public boolean enableWitherWaypoints = true;
        public boolean enableRedstoneKeyWaypoints = true;
        public boolean enableLeverWaypoints = true;
        public boolean enableFairySoulWaypoints = true;
        public boolean enableStonkWaypoints = true;
        public boolean enableAotvWaypoints = true;
        public boolean enablePearlWaypoints = true;
        public boolean enablePrinceWaypoints = true;
        public boolean enableDefaultWaypoints = true;
    }
    
    public static class DoorHighlight {
        public boolean enableDoorHighlight = true;
        public DoorHighlightType doorHighlightType = DoorHighlightType.OUTLINED_HIGHLIGHT;
        public boolean doorRoute = false;
    }
    
    public static class DungeonScore {
        public boolean enableDungeonScore270Message = false;
        public boolean enableDungeonScore270Title = true;
        public boolean enableDungeonScore270Sound = true;
        public String dungeonScore270Message = "Hit [score] score (S)!";
        
        public boolean enableDungeonScore300Message = true;
        public boolean enableDungeonScore300Title = true;
        public boolean enableDungeonScore300Sound = true;
        public String dungeonScore300Message = "Hit [score] score (S+)!";
        
        
        public boolean enableDungeonCryptsMessage = true;
        public int dungeonCryptsMessageThreshold = 250;
        public String dungeonCryptsMessage = "Only [crypts]/5 crypts so far!";
        
        public boolean enableScoreHUD = true;
    }
    
    public static class Goldor {
        public boolean enableGoldorWaypoints = true;
        public WaypointType waypointType = WaypointType.WAYPOINT;
    }
    
    public static class Livid {
        public boolean enableSolidColor = true;
        public int customColor = 0x00FF0000;
        public boolean enableLividColorGlow = true;
        public boolean enableLividColorBoundingBox = false;
        public boolean enableLividColorText = true;
        public boolean enableLividColorTitle = true;
        public String lividColorText = "Real Livid: [color]";
    }
    
    public static class ShadowAssassin {
        public boolean highlight = true;
        public int color = 0x00b266ff;
        public boolean box = true;
        public boolean boxWhileInvisible = false;
    }
    
    public static class LividSolver {
        public boolean enabled = true;
        public boolean showHp = true; //Render the matched Livid's HP to the overlay
        public boolean tracer = true; //Draw a line to the matched Livid
        public int highlightColor = 0xff0086ff;
        public int tracerColor = 0xff0086ff;
    }
    
    /**
     * Picks which floors the frag counter runs on; fillNulls restores BOTH if the field is null.
     */
    public enum FragRunFloors {
        F6,
        F7,
        BOTH;
        /**
         * BOTH accepts exactly "F6" or "F7"; F6 and F7 accept only their own name. A null floor
         * gives false in both branches, because equals is called on the constant string, e.g.
         * "F6".equals(null).
         */
        public boolean counts(String floor) {
            return this == BOTH ? ("F6".equals(floor) || "F7".equals(floor)) : name().equals(floor);
        }
        @Override
        public String toString() {
            return I18n.get("skyme.dungeons.config.fragRunFloors." + name());
        }
    }

    /**
     * Shared by SecretWaypoints and Goldor, whose fields both default to WAYPOINT.
     */
    public enum WaypointType {
        WAYPOINT,
        OUTLINED_WAYPOINT,
        HIGHLIGHT,
        OUTLINED_HIGHLIGHT,
        OUTLINE;
        
        @Override
        public String toString() {
            return I18n.get("skyme.dungeons.waypointType." + name());
        }
        
        /**
         * Maps WAYPOINT to HIGHLIGHT and OUTLINED_WAYPOINT to OUTLINED_HIGHLIGHT and returns every
         * other constant unchanged, so calling it twice gives the same result as calling it once.
         */
        public WaypointType withoutBeacon() {
            return switch (this) {
                case WAYPOINT -> HIGHLIGHT;
                case OUTLINED_WAYPOINT -> OUTLINED_HIGHLIGHT;
                default -> this;
            };
        }
    }
    
    /**
     * Unlike WaypointType, it has no waypoint constants, only highlight and outline styles.
     */
    public enum DoorHighlightType {
        HIGHLIGHT,
        OUTLINED_HIGHLIGHT,
        OUTLINE;
        
        @Override
        public String toString() {
            return I18n.get("skyme.dungeons.doorHighlightType." + name());
        }
    }
}
