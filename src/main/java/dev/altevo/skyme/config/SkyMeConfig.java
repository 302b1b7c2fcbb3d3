/*
 * Holds the mod's whole set of user settings as one tree of public, mutable fields. SkyMeConfig
 * has one field per feature section, and each section is either a nested class here or a config
 * type owned by a feature, with its fields starting at default values. Building a SkyMeConfig
 * creates the whole tree at once, so every section, map, set and list field starts non-null; the
 * only field here that starts as null is General.uiPackEnabled. Maps and sets use the Linked
 * variants, so iterating them follows insertion order. Two enums override toString to turn their
 * constant names into I18n lookup keys for display.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.capes.CapesConfig;
import dev.altevo.skyme.features.chat.BigDropValue;
import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.customrank.CustomRankConfig;
import dev.altevo.skyme.features.chat.extras.ChatExtrasConfig;
import dev.altevo.skyme.features.chat.patches.ChatPatchesConfig;
import dev.altevo.skyme.features.chat.rules.ChatRule;
import dev.altevo.skyme.features.fancybars.StatusBarsConfig;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.features.fishing.Rarity;
import dev.altevo.skyme.features.fonts.FontsConfig;
import dev.altevo.skyme.features.garden.GardenConfig;
import dev.altevo.skyme.features.hudkit.HudKitConfig;
import dev.altevo.skyme.features.locations.LocationsConfig;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;
import dev.altevo.skyme.features.shinventory.ShInvConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;

import org.jspecify.annotations.Nullable;

/**
 * Fields are public and non-final, so any code holding the instance can replace a whole section
 * object, not just change values inside it.
 */
public class SkyMeConfig {

    /**
     * Starts at 1 and is separate from General.defaultsVersion, which starts from a shared
     * constant.
     */
    public int version = 1;

    public General general = new General();

    public Api api = new Api();

    public Fishing fishing = new Fishing();

    public Dungeons dungeons = new Dungeons();

    public Chat chat = new Chat();

    public ChatPatchesConfig chatPatches = new ChatPatchesConfig();

    public ChatExtrasConfig chatExtras = new ChatExtrasConfig();

    public Titles titles = new Titles();

    public Camera camera = new Camera();

    public Visuals visuals = new Visuals();

    public ContainersConfig containers = new ContainersConfig();
    public MiscConfig misc = new MiscConfig();
    public DungeonsExtraConfig dungeonsExtra = new DungeonsExtraConfig();
    public ItemsConfig items = new ItemsConfig();
    public ItemListConfig itemList = new ItemListConfig();
    public DungeonMapConfig dungeonMap = new DungeonMapConfig();
    public KuudraConfig kuudra = new KuudraConfig();
    public SlayerConfig slayer = new SlayerConfig();
    public CombatConfig combat = new CombatConfig();
    public CrimsonStorageConfig crimsonStorage = new CrimsonStorageConfig();
    public AuctionBazaarConfig auctionBazaar = new AuctionBazaarConfig();
    public MiningConfig mining = new MiningConfig();
    public ForagingConfig foraging = new ForagingConfig();
    public HuntingConfig hunting = new HuntingConfig();
    public InventoryConfig inventory = new InventoryConfig();
    public StatusBarsConfig statusBars = new StatusBarsConfig();
    public SmoothAote smoothAote = new SmoothAote();
    public IslandHudConfig islandHud = new IslandHudConfig();
    public ArmorCustomizationConfig armorCustomization = new ArmorCustomizationConfig();
    public HelpersConfig helpers = new HelpersConfig();
    public GardenConfig garden = new GardenConfig();
    public LocationsConfig locations = new LocationsConfig();
    public ShInvConfig shInventory = new ShInvConfig();
    public ShFishingCrimsonConfig shFishingCrimson = new ShFishingCrimsonConfig();
    public ShDungeonChatConfig shDungeonChat = new ShDungeonChatConfig();
    public ShEventsConfig shEvents = new ShEventsConfig();
    public RiftConfig rift = new RiftConfig();
    public HudKitConfig hudKit = new HudKitConfig();
    public SuperAnimationsConfig superAnimations = new SuperAnimationsConfig();
    public ClientVisualsConfig clientVisuals = new ClientVisualsConfig();

    public FontsConfig fonts = new FontsConfig();

    public CapesConfig capes = new CapesConfig();

    /**
     * HUD positions keyed by a string id. LinkedHashMap keeps the order entries were added, so
     * iterating gives the same order each time.
     */
    public Map<String, HudPosition> hud = new LinkedHashMap<>();

    public HudEditorFilter hudEditorFilter = new HudEditorFilter();

    public HudLayouts hudLayouts = new HudLayouts();

    public Waypoints waypoints = new Waypoints();

    /**
     * As a set, adding the same id twice leaves one entry, and the order of first insertion is
     * kept.
     */
    public Set<String> hudHidden = new LinkedHashSet<>();

    /**
     * A List rather than a set, so unlike hudHidden it keeps duplicate entries and holds them in
     * index order; nothing in this class removes repeats.
     */
    public java.util.List<String> hudLayerOrder = new java.util.ArrayList<>();

    public SkyMeSoundsConfig sounds = new SkyMeSoundsConfig();

    public Map<String, String> acknowledgedUpstream = new LinkedHashMap<>();

    public static class HudLayouts {

        public boolean enabled = true;

        /**
         * Named layouts, each with its own positions map and hidden and shown sets. These are
         * separate from the top-level hud map and hudHidden set.
         */
        public Map<String, HudLayout> layouts = new LinkedHashMap<>();

    }

    public static class HudLayout {

        public Map<String, HudPosition> positions = new LinkedHashMap<>();

        public Set<String> hidden = new LinkedHashSet<>();

        public Set<String> shown = new LinkedHashSet<>();

    }

    public static class Waypoints {

        public boolean enabled = true;

    }

    public static class SkyMeSoundsConfig {

        /**
         * Values are boxed Integers, so Map.get on an id with no entry returns null rather than a
         * number, and unboxing that throws NullPointerException.
         */
        public Map<String, Integer> volumes = new LinkedHashMap<>();

        public Set<String> muted = new LinkedHashSet<>();

    }

    /**
     * Starts at 100f, while HudPosition.scale starts at 1f, so the two scales do not share a
     * starting value.
     */
    public static class Titles {

        public float scale = 100f;

    }

    public static class HudEditorFilter {

        public boolean hereOnly = true;

        public String category = "";

        public String type = "";

    }

    public static class HudPosition {

        public float x = -1;
        public float y = -1;
        public float scale = 1f;

        /**
         * The no-arg constructor leaves x and y at -1 and scale at 1. The three-argument
         * constructor overwrites all three.
         */
        public HudPosition() {}

        public HudPosition(float x, float y, float scale) {
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    /**
     * No toString override, so the constants display as their plain names, SKYME and CLASSIC.
     */
    public enum UiStyle {
        SKYME,
        CLASSIC
    }

    public static class General {

        public UiStyle uiStyle = UiStyle.SKYME;
        public boolean darkMode = true;
        public boolean onlyOnSkyblock = true;
        public boolean checkForUpdates = true;
        public boolean startMaximized = true;
        public boolean sendCommandLinksDirectly = true;
        public boolean safetySwitch = true;
        public boolean upstreamUpdateChecker = true;
        public boolean migratedFromSkyblocker = false;
        public boolean migratedSkyblockerHudWidgets = false;
        public boolean uiPackDefaultApplied = false;
        public boolean titleScreenPackApplied = false;

        /**
         * A boxed Boolean has three states, and null, the starting value, is distinct from false.
         * Code that unboxes it while it is still null throws NullPointerException.
         */
        public @Nullable Boolean uiPackEnabled = null;
        public boolean migratedCompactTabListOff = false;
        /**
         * A new config copies whatever DefaultChanges.CURRENT holds when the object is built, not
         * a fixed number written in this class.
         */
        public int defaultsVersion = DefaultChanges.CURRENT;
        public String lastSeenVersion = "";
        public List<Integer> recentColours = new ArrayList<>();

    }

    public static class Api {

        public boolean useSkyMeServer = true;
        public KeyOrder keyOrder = KeyOrder.SERVER_FIRST;
        public boolean syncRecords = true;

    }

    /**
     * Without a toString override, these constants also display by name.
     */
    public enum KeyOrder {
        YOUR_KEYS_FIRST,
        SERVER_FIRST;
    }

    public static class Fishing {

        public boolean enableFishingHelper = true;
        public int alertSoundVolume = 100;
        public boolean hideOtherPlayersRods = true;
        public FishingHookDisplay fishingHookDisplay = FishingHookDisplay.HUD;
        public int timerLength = 340;
        public boolean seaCreatureTimerNotification = true;
        public boolean seaCreatureCapNotification = true;
        public Rarity minimumNotificationRarity = Rarity.EPIC;
        public FishingHudConfig hud = new FishingHudConfig();
        public SkyHanniHookDisplay skyhanniHookDisplay = new SkyHanniHookDisplay();

        public boolean trophyFishNumbers = true;
        public boolean lavaReplacement = false;
        public HotspotCircles hotspotCircles = new HotspotCircles();

        /**
         * toString appends name() to a fixed prefix and returns I18n.get of the result. For
         * example, HUD looks up skyme.config.fishing.fishingHookDisplay.HUD, so renaming a
         * constant changes the key it looks up.
         */
        public enum FishingHookDisplay {
            OFF, CROSSHAIR, HUD;

            @Override
            public String toString() {
                return I18n.get("skyme.config.fishing.fishingHookDisplay." + this.name());
            }
        }
    }

    public static class HotspotCircles {
        public boolean surface = true;
        public int surfaceTransparency = 50;
        public boolean outline = true;
        public int outlineTransparency = 100;
        public boolean column = false;
        public int columnTransparency = 25;
        public boolean matchPlayerY = false;
        public boolean hideParticles = true;
    }

    public static class SkyHanniHookDisplay {
        public boolean enabled = true;
        public String customAlertText = "&c&l!!!";
        public float customReelInTime = 0f;
        public boolean hideArmorStand = true;
        public boolean importedFromSkyHanni = false;
    }

    public static class FishingHudConfig {
        public boolean enabled = true;
        /**
         * Copies FishingHudLocation.DEFAULTS into a new ArrayList, so adding or removing entries
         * here changes neither DEFAULTS nor the list held by any other instance.
         */
        public List<FishingHudLocation> locations = new ArrayList<>(FishingHudLocation.DEFAULTS);
        public boolean showCreatureCounter = true;
        public boolean showFishingTimer = false;
        public boolean onlyShowHudInBarn = true;
    }

    public static class Chat {

        public boolean chatHeads = true;
        public ChatFilterResult hideMimicKill = ChatFilterResult.TOAST;
        public float toastDisplayDuration = 4f;
        public boolean pingOnMention = true;
        public boolean pingOnParty = true;
        public boolean pingOnPrivate = true;
        public boolean pingOnGuild = true;
        public int pingVolume = 100;
        public boolean sackWorth = true;
        public boolean copyBigDrops = true;
        public BigDropValue copyBigDropsMinValue = BigDropValue.FIFTY_M;
        public boolean chatRulesEnabled = true;
        public boolean chatRulesEverywhere = false;
        /**
         * Starts as an empty, mutable list. A config with no rules is iterated with no null check
         * needed.
         */
        public List<ChatRule> chatRules = new ArrayList<>();
        public CustomRankConfig customRank = new CustomRankConfig();

    }

    public static class Dungeons {

        public boolean partyQueueCommands = false;

    }

    public static class Camera {
        public boolean hurtCamEnabled = true;

        public double hurtCamMultiplier = 0.3d;

        public boolean heartBlink = true;

        public HurtCamType hurtCamType = HurtCamType.YAW_BASED;

        public boolean noFrontCamera = false;

        public float cameraDistance = 4f;

        public boolean cameraClip = false;
    }

    /**
     * toString works the same way as FishingHudConfig's enum: OLD looks up
     * skyme.config.camera.hurtCamType.OLD through I18n.get, so each constant needs a matching
     * translation key.
     */
    public enum HurtCamType {
        OLD, YAW_BASED;

        @Override
        public String toString() {
            return I18n.get("skyme.config.camera.hurtCamType." + name());
        }
    }

    public static class Visuals {

        /**
         * Static final, so it belongs to the class, is shared by every instance and is not part of
         * any single config's settings.
         */
        public static final float FULL_BRIGHT_LEVEL = 15f;

        public boolean quickJoinHypixel = true;
        public boolean fullBright = true;
        public boolean nightVision = true;
        public boolean clearUnderwater = true;
        public ThirdPersonScale thirdPersonScale = new ThirdPersonScale();
        public Viewmodel viewmodel = new Viewmodel();
        public boolean menuIcons = true;
        public boolean hideEntityFire = true;
        public boolean hideLightning = true;
        /**
         * List.of returns an immutable list, so wrapping it in a new ArrayList gives a mutable
         * list that starts with these six locations and can then be edited.
         */
        public List<FishingHudLocation> hideCloudsIslands = new ArrayList<>(List.of(
                FishingHudLocation.DWARVEN_MINES,
                FishingHudLocation.CRYSTAL_HOLLOWS,
                FishingHudLocation.GLACITE_MINESHAFTS,
                FishingHudLocation.DUNGEON,
                FishingHudLocation.DUNGEON_HUB,
                FishingHudLocation.KUUDRAS_HOLLOW
        ));
        public int transparentArmorSelf = 100;
        public int transparentArmorOthers = 100;
        public GyroOverlay gyroOverlay = new GyroOverlay();
    }

    public static class GyroOverlay {
        /**
         * The type name is written out in full because this nested class is also named GyroOverlay
         * and would shadow the feature class, so a bare Mode would not resolve to the feature's
         * enum.
         */
        public dev.altevo.skyme.features.visuals.GyroOverlay.Mode mode =
                dev.altevo.skyme.features.visuals.GyroOverlay.Mode.CIRCLE_OUTLINE;
        public int color = 0x7F761594;
    }

    /**
     * Three pairs of a toggle and a scale cover self, others and NPCs. Every toggle here starts
     * off except frontView, and all three scales start at 0.6.
     */
    public static class ThirdPersonScale {
        public boolean enabled = false;

        public float scale = 0.6f;

        public boolean frontView = true;

        public boolean others = false;

        public float othersScale = 0.6f;

        public boolean npcs = false;

        public float npcScale = 0.6f;
    }

    /**
     * Every toggle starts off. Offsets, rotations and speed start at 0, while the three scale and
     * three swing factors start at 1.
     */
    public static class Viewmodel {
        public boolean enabled = false;

        public boolean noHaste = false;

        public boolean noEquipAnim = false;

        public boolean applyToHand = false;

        public boolean noBowSwing = false;

        public boolean noSwingReset = false;

        public int speed = 0;

        public double offsetX = 0d;

        public double offsetY = 0d;

        public double offsetZ = 0d;

        public double scaleX = 1d;

        public double scaleY = 1d;

        public double scaleZ = 1d;

        public double rotX = 0d;

        public double rotY = 0d;

        public double rotZ = 0d;

        public double swingX = 1d;

        public double swingY = 1d;

        public double swingZ = 1d;
    }

    /**
     * All five transmission toggles and predictive start off, and thirdPerson starts on.
     * maximumAddedLag starts at 100.
     */
    public static class SmoothAote {

        public boolean predictive = false;

        public boolean thirdPerson = true;

        public boolean enableWeirdTransmission = false;

        public boolean enableInstantTransmission = false;

        public boolean enableEtherTransmission = false;

        public boolean enableSinrecallTransmission = false;

        public boolean enableWitherImpact = false;

        public int maximumAddedLag = 100;
    }

}
