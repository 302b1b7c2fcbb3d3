/*
 * Holds the island HUD settings as mutable public fields whose defaults are set when an instance
 * is constructed. Each Widget carries look flags, the islands it shows on, and placement Rules
 * keyed by island id. A Rule places a widget against a parent using Anchor fractions and pixel
 * offsets. fillNulls repairs an instance whose object fields may be null, taking missing parts
 * from a fresh default instance and pruning bad islands and rules.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.fishing.FishingHudLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

public class IslandHudConfig {
    public boolean importedFromSkyblocker = false;

    public Widget commissions = new Widget(FishingHudLocation.DWARVEN_MINES, FishingHudLocation.GLACITE_MINESHAFTS);
    public boolean commissionsInMineshafts = false;
    public Widget powders = new Widget(FishingHudLocation.DWARVEN_MINES, FishingHudLocation.CRYSTAL_HOLLOWS);
    public Widget powderMiningTracker = new Widget(FishingHudLocation.DWARVEN_MINES, FishingHudLocation.CRYSTAL_HOLLOWS, FishingHudLocation.GLACITE_MINESHAFTS);
    /**
     * Static and immutable. It holds the same three islands as the powderMiningTracker default,
     * but as a separate list that is never edited.
     */
    public static final List<FishingHudLocation> POWDER_ISLANDS = List.of(FishingHudLocation.DWARVEN_MINES, FishingHudLocation.CRYSTAL_HOLLOWS, FishingHudLocation.GLACITE_MINESHAFTS);
    public Widget farmingHud = new Widget(FishingHudLocation.GARDEN);
    public Widget lassoHud = new Widget(FishingHudLocation.GALATEA, FishingHudLocation.TORRHUS_CANYON);
    public Widget treeProgress = new Widget(FishingHudLocation.GALATEA, FishingHudLocation.TORRHUS_CANYON);
    public Widget sweepDetails = new Widget(FishingHudLocation.GALATEA, FishingHudLocation.TORRHUS_CANYON, FishingHudLocation.GARDEN);
    /**
     * Starts disabled with one rule for THE_END, keyed by its id. The rule centres vertically on
     * both the parent and itself, keeps horizontal START anchors, and offsets by 5 and -19.
     */
    public Widget endHud = Util.make(new Widget(FishingHudLocation.THE_END), hud -> {
        hud.enabled = false;
        Rule rule = new Rule();
        rule.parentV = Anchor.CENTER;
        rule.thisV = Anchor.CENTER;
        rule.relativeX = 5;
        rule.relativeY = -19;
        hud.rules.put(FishingHudLocation.THE_END.id, rule);
    });
    public boolean importedEndHudFromSkyblocker = false;
    public Widget pickobulus = pickobulusDefault();
    public boolean countNaturalChestsInTracker = true;
    public boolean showPowderTotals = true;
    public List<String> powderTrackerFilter = new ArrayList<>();
    public FarmingHud farming = new FarmingHud();
    public EndHud end = new EndHud();
    /**
     * Outer and inner maps are LinkedHashMaps, so iteration follows insertion order.
     */
    public Map<String, Map<String, Rule>> otherWidgetRules = new LinkedHashMap<>();

    public static class Widget {
        public boolean enabled = true;
        public List<FishingHudLocation> islands = new ArrayList<>();
        public boolean drawBorder = true;
        public boolean drawTitle = true;
        public boolean roundedCorners = true;
        public float backgroundOpacity = 0.75f;
        public boolean hideIfMissing = false;
        /**
         * Keyed by island id string, as the defaults below use FishingHudLocation.id;
         * LinkedHashMap keeps insertion order.
         */
        public Map<String, Rule> rules = new LinkedHashMap<>();

        /**
         * Leaves islands and rules empty, unlike the varargs constructor.
         */
        public Widget() {
        }

        /**
         * List.of rejects null elements, so a null location here throws NullPointerException.
         */
        Widget(FishingHudLocation... location) {
            this.islands.addAll(List.of(location));
        }
    }

    /**
     * Gives each of the five default islands its own rule. Every rule anchors the widget's right
     * edge to the parent's right edge (END on both), keeps vertical START, and offsets by -5 and
     * 5.
     */
    private static Widget pickobulusDefault() {
        Widget pickobulus = new Widget(
                FishingHudLocation.GOLD_MINE,
                FishingHudLocation.DEEP_CAVERNS,
                FishingHudLocation.DWARVEN_MINES,
                FishingHudLocation.CRYSTAL_HOLLOWS,
                FishingHudLocation.GLACITE_MINESHAFTS
        );

        for (FishingHudLocation island : pickobulus.islands) {
            Rule rule = new Rule();
            rule.parentH = Anchor.END;
            rule.thisH = Anchor.END;
            rule.relativeX = -5;
            rule.relativeY = 5;
            pickobulus.rules.put(island.id, rule);
        }
        return pickobulus;
    }

    /**
     * parent starts null. With all four anchors at START, the default offset is 5 and 5 from the
     * parent's top-left corner.
     */
    public static class Rule {
        public @Nullable String parent;
        public Anchor parentV = Anchor.START;
        public Anchor parentH = Anchor.START;
        public Anchor thisV = Anchor.START;
        public Anchor thisH = Anchor.START;
        public int relativeX = 5;
        public int relativeY = 5;
    }

    public enum Anchor {
        /**
         * Each percentage is a fraction along an edge: START is 0, CENTER is 0.5 and END is 1.
         */
        START(0f),
        CENTER(0.5f),
        END(1f);

        public final float percentage;

        Anchor(float percentage) {
            this.percentage = percentage;
        }

        /**
         * Maps external anchor names. "CENTER" becomes CENTER, "RIGHT" and "BOTTOM" become END,
         * and anything else, such as "LEFT" or "TOP", becomes START. A null value throws
         * NullPointerException from the string switch.
         */
        public static Anchor fromSkyblocker(String value) {
            return switch (value) {
                case "CENTER" -> CENTER;
                case "RIGHT", "BOTTOM" -> END;
                default -> START;
            };
        }
    }

    public static class FarmingHud {
        public boolean showCounter = true;
        public boolean showCoins = true;
        public boolean showBlocks = true;
        public boolean showExperience = true;
        public boolean showAngle = true;
        public boolean includeSeedsPrice = true;
        public PriceType priceType = PriceType.BOTH;
    }

    public static class EndHud {
        public boolean showZealotKills = true;
        public boolean showProtectorLocation = true;
    }

    public enum PriceType {
        NPC,
        BAZAAR,
        BOTH;

        @Override
        public String toString() {
            // Translates by constant name in the current language. For example, NPC looks up
            // "skyme.islandHud.farming.priceType.NPC".
            return I18n.get("skyme.islandHud.farming.priceType." + this.name());
        }
    }

    /**
     * A null input returns a brand-new default instance. Otherwise the given instance is patched
     * in place and returned. Primitive fields cannot be null and are left as they are. A null
     * priceType falls back to BOTH even when farming itself was present.
     */
    public static IslandHudConfig fillNulls(@Nullable IslandHudConfig config) {
        IslandHudConfig defaults = new IslandHudConfig();
        if (config == null) return defaults;

        config.commissions = fill(config.commissions, defaults.commissions);
        config.powders = fill(config.powders, defaults.powders);
        config.powderMiningTracker = fill(config.powderMiningTracker, defaults.powderMiningTracker);
        config.farmingHud = fill(config.farmingHud, defaults.farmingHud);
        config.lassoHud = fill(config.lassoHud, defaults.lassoHud);
        config.treeProgress = fill(config.treeProgress, defaults.treeProgress);
        config.sweepDetails = fill(config.sweepDetails, defaults.sweepDetails);
        config.endHud = fill(config.endHud, defaults.endHud);
        config.end = config.end == null ? defaults.end : config.end;
        config.pickobulus = fill(config.pickobulus, defaults.pickobulus);
        config.powderTrackerFilter = config.powderTrackerFilter == null ? defaults.powderTrackerFilter : config.powderTrackerFilter;
        config.farming = config.farming == null ? defaults.farming : config.farming;
        config.farming.priceType = config.farming.priceType == null ? PriceType.BOTH : config.farming.priceType;
        config.otherWidgetRules = config.otherWidgetRules == null ? defaults.otherWidgetRules : config.otherWidgetRules;
        return config;
    }

    /**
     * A null widget is replaced whole by the default widget. Otherwise its null islands or rules
     * are swapped for the defaults' collections. Then null and UNKNOWN islands are dropped, along
     * with rules that have any null anchor. For example, islands [null, UNKNOWN, GARDEN] become
     * [GARDEN]. A rule with a null parent is kept, since parent may be null.
     */
    private static Widget fill(@Nullable Widget widget, Widget defaults) {
        if (widget == null) return defaults;
        widget.islands = widget.islands == null ? defaults.islands : widget.islands;
        widget.islands.removeIf(island -> island == null || island == FishingHudLocation.UNKNOWN);
        widget.rules = widget.rules == null ? defaults.rules : widget.rules;
        widget.rules.values().removeIf(rule -> rule == null || rule.parentV == null || rule.parentH == null || rule.thisV == null || rule.thisH == null);
        return widget;
    }
}
