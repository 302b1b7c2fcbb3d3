/*
 * Holds the miscellaneous settings as a tree of public mutable fields, where each object-typed
 * field starts as a fresh default instance, plus a static repair step. fillNulls is meant to run
 * on a loaded instance before use. It replaces each null object field with the matching object
 * from a newly built MiscConfig. For several sub-configs it instead hands the value to that type's
 * own fillNulls and stores what comes back. Primitive fields are outside this repair, since they
 * cannot be null.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.misc.attribute.AttributeConfig;
import dev.altevo.skyme.features.misc.bits.BitsConfig;
import dev.altevo.skyme.features.misc.buffs.BuffAlertsConfig;
import dev.altevo.skyme.features.misc.commands.CommandsConfig;
import dev.altevo.skyme.features.misc.discord.DiscordConfig;
import dev.altevo.skyme.features.misc.effects.EffectsConfig;
import dev.altevo.skyme.features.misc.events.MiscEventsConfig;
import dev.altevo.skyme.features.misc.hannimisc.HanniMiscConfig;
import dev.altevo.skyme.features.misc.hudqol.HudQolConfig;
import dev.altevo.skyme.features.misc.menus.MenusConfig;
import dev.altevo.skyme.features.misc.minion.MinionsConfig;
import dev.altevo.skyme.features.misc.party.PartyCommandsConfig;
import dev.altevo.skyme.features.misc.pickuplog.PickupLogConfig;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerConfig;
import dev.altevo.skyme.features.misc.profit.ActivityProfitConfig;
import dev.altevo.skyme.features.misc.quiver.ArrowWarningsConfig;
import dev.altevo.skyme.features.misc.quiver.QuiverConfig;
import dev.altevo.skyme.features.misc.reminders.RemindersConfig;
import dev.altevo.skyme.features.misc.sbachat.SbaChatConfig;
import dev.altevo.skyme.features.misc.spotify.SpotifyConfig;
import dev.altevo.skyme.features.misc.totem.TotemOfCorruptionConfig;
import dev.altevo.skyme.features.misc.trevor.TrevorConfig;
import dev.altevo.skyme.features.misc.warnings.WarningsConfig;

/**
 * Field initializers give every new instance its own default objects, and fillNulls depends on
 * that. A throwaway MiscConfig is then a complete set of defaults whose parts can be given to a
 * loaded config without being shared with any other config.
 */
public class MiscConfig {
    /**
     * Both flags start false, and fillNulls leaves them as loaded.
     */
    public boolean importedFromOriginals = false;
    public boolean importedSkyHanniMiscBatch = false;
    public PetDisplay petDisplay = new PetDisplay();
    public RemainingBaits remainingBaits = new RemainingBaits();
    public RareCatches rareCatches = new RareCatches();
    public ModHider modHider = new ModHider();
    public ZealotColor zealotColor = new ZealotColor();
    public HideHealthBar hideHealthBar = new HideHealthBar();
    public EnderChestColor enderChestColor = new EnderChestColor();
    public EntityHiding entityHiding = new EntityHiding();
    public HideEffectsHud hideEffectsHud = new HideEffectsHud();
    public SbaChatConfig sbaChat = new SbaChatConfig();
    public AttributeConfig attribute = new AttributeConfig();
    public QuiverConfig quiver = new QuiverConfig();
    public ArrowWarningsConfig arrowWarnings = new ArrowWarningsConfig();
    public PartyCommandsConfig partyCommands = new PartyCommandsConfig();
    public TotemOfCorruptionConfig totemOfCorruption = new TotemOfCorruptionConfig();
    public DiscordConfig discord = new DiscordConfig();
    public SpotifyConfig spotify = new SpotifyConfig();
    public WarningsConfig warnings = new WarningsConfig();
    public PickupLogConfig pickupLog = new PickupLogConfig();
    public MenusConfig menus = new MenusConfig();
    /**
     * These plain booleans default to true. As primitives they are outside fillNulls, which only
     * repairs null references.
     */
    public boolean tabCompleteWarps = true;
    public boolean tabCompleteShowItem = true;
    public boolean tabCompleteCall = true;
    public boolean keybindSearch = true;
    public CommandsConfig commands = new CommandsConfig();
    public BitsConfig bits = new BitsConfig();
    public BuffAlertsConfig buffAlerts = new BuffAlertsConfig();
    public EffectsConfig effects = new EffectsConfig();
    public RemindersConfig reminders = new RemindersConfig();
    public ActivityProfitConfig activityProfit = new ActivityProfitConfig();
    public PetCandy petCandy = new PetCandy();
    public boolean backpackOpeningSound = true;
    public EquipmentsInInventory equipmentsInInventory = new EquipmentsInInventory();
    public HanniMiscConfig hanniMisc = new HanniMiscConfig();
    public TrevorConfig trevor = new TrevorConfig();
    public MinionsConfig minions = new MinionsConfig();
    public MiscEventsConfig events = new MiscEventsConfig();
    public ProfileViewerConfig profileViewer = new ProfileViewerConfig();
    public HudQolConfig hudQol = new HudQolConfig();

    public static class PetDisplay {
        public boolean enabled = true;
        public int color = 0xFFFFAA00;
    }

    public static class RemainingBaits {
        public boolean enabled = true;
        public int color = 0xFF55FFFF;
        public boolean lowBaitWarning = true;
        /**
         * lowBaitAmount is a count threshold with a default of 10. Nothing here bounds it, so zero
         * or negative values pass through unchanged.
         */
        public int lowBaitAmount = 10;
    }

    public static class RareCatches {
        public boolean alertOwnCatches = true;
        public boolean announceRareInParty = true;
        public boolean creatureName = true;
        public boolean playSound = true;
    }

    public static class ModHider {
        public boolean enabled = true;
    }

    public static class ZealotColor {
        public boolean enabled = true;
        public int color = 0xFFFF55FF;
    }

    public static class EquipmentsInInventory {
        public boolean enabled = true;
        public boolean petPanel = true;
        /**
         * Defaults to ON, one of the three SlotClick states. fillNulls repairs a null here only
         * after equipmentsInInventory itself is known to be non-null.
         */
        public SlotClick slotClick = SlotClick.ON;
    }

    public enum SlotClick {OFF, WAIT_FOR_INPUT, ON}

    public static class PetCandy {
        public boolean showCandy = true;
        public boolean hideOnMaxed = true;
    }

    public static class HideHealthBar {
        public boolean enabled = true;
        public boolean hideOnlyOutsideRift = false;
    }

    public static class EnderChestColor {
        public boolean enabled = true;
        public int color = 0xFF55FF55;
    }

    public static class EntityHiding {
        public boolean hideBones = true;
        public boolean hideOtherPlayersPresents = true;
        public boolean hidePlayersNearNpcs = false;
    }

    public static class HideEffectsHud {
        public boolean enabled = true;
    }

    /**
     * Returns a config whose object fields at this level are all non-null. A null argument yields
     * a brand-new default MiscConfig. Otherwise the same instance is repaired in place and
     * returned, so the argument and the result are one object.
     */
    public static MiscConfig fillNulls(MiscConfig config) {
        // This instance is built before the null check so it can serve both outcomes. It is the
        // return value for null input, and otherwise its sub-objects are donated to fill missing
        // fields. Because it is discarded afterwards, each donated object belongs to config alone.
        MiscConfig defaults = new MiscConfig();
        if (config == null) return defaults;
        // Nested objects: a null (e.g. a key missing from or having a JSON-null value in an
        // older/hand-edited config) falls back to the default rather than NPEing on first use.
        if (config.petDisplay == null) config.petDisplay = defaults.petDisplay;
        if (config.remainingBaits == null) config.remainingBaits = defaults.remainingBaits;
        if (config.rareCatches == null) config.rareCatches = defaults.rareCatches;
        if (config.modHider == null) config.modHider = defaults.modHider;
        if (config.zealotColor == null) config.zealotColor = defaults.zealotColor;
        if (config.hideHealthBar == null) config.hideHealthBar = defaults.hideHealthBar;
        if (config.enderChestColor == null) config.enderChestColor = defaults.enderChestColor;
        if (config.entityHiding == null) config.entityHiding = defaults.entityHiding;
        if (config.hideEffectsHud == null) config.hideEffectsHud = defaults.hideEffectsHud;
        if (config.sbaChat == null) config.sbaChat = defaults.sbaChat;
        if (config.pickupLog == null) config.pickupLog = defaults.pickupLog;
        if (config.menus == null) config.menus = defaults.menus;
        if (config.warnings == null) config.warnings = defaults.warnings;
        if (config.discord == null) config.discord = defaults.discord;
        if (config.spotify == null) config.spotify = defaults.spotify;
        if (config.totemOfCorruption == null) config.totemOfCorruption = defaults.totemOfCorruption;
        if (config.partyCommands == null) config.partyCommands = defaults.partyCommands;
        if (config.quiver == null) config.quiver = defaults.quiver;
        if (config.arrowWarnings == null) config.arrowWarnings = defaults.arrowWarnings;
        if (config.attribute == null) config.attribute = defaults.attribute;
        // This check must run before the slotClick check below, which dereferences
        // equipmentsInInventory. If the order were swapped, a null equipmentsInInventory would
        // throw a NullPointerException.
        if (config.equipmentsInInventory == null) config.equipmentsInInventory = defaults.equipmentsInInventory;
        // A missing slotClick falls back to the default as well.
        if (config.equipmentsInInventory.slotClick == null) config.equipmentsInInventory.slotClick = defaults.equipmentsInInventory.slotClick;
        // These sub-configs repair themselves. The field, null or not, is passed to the type's
        // static fillNulls and replaced by its result, so nulls nested inside them are handled
        // there. For fields filled by plain substitution, the inner fields of a loaded object are
        // not inspected here.
        config.hanniMisc = HanniMiscConfig.fillNulls(config.hanniMisc);
        config.commands = CommandsConfig.fillNulls(config.commands);
        if (config.bits == null) config.bits = defaults.bits;
        if (config.buffAlerts == null) config.buffAlerts = defaults.buffAlerts;
        config.effects = EffectsConfig.fillNulls(config.effects);
        if (config.reminders == null) config.reminders = defaults.reminders;
        config.activityProfit = ActivityProfitConfig.fillNulls(config.activityProfit);
        if (config.petCandy == null) config.petCandy = defaults.petCandy;
        // TrevorConfig offers an instance fillNulls rather than a static one, so the null case is
        // decided here. A null takes the default object as is; otherwise the loaded object repairs
        // itself and its return value is stored.
        config.trevor = config.trevor == null ? defaults.trevor : config.trevor.fillNulls();
        config.minions = MinionsConfig.fillNulls(config.minions);
        config.events = MiscEventsConfig.fillNulls(config.events);
        if (config.profileViewer == null) config.profileViewer = defaults.profileViewer;
        config.hudQol = HudQolConfig.fillNulls(config.hudQol);
        // Returns the same reference that was passed in, now free of null object fields at this
        // level.
        return config;
    }
}
