/*
 * Builds risk markers from one registry that maps option translation keys to a degree and a risk
 * translation key, filled once in the static block. Option names get a coloured glyph-and-info
 * prefix, and descriptions get a warning block placed above the tooltip text. isMarked(Component)
 * and recolour find markers by matching a component's plain text against the same prefix strings.
 * Because prefix text is both written and parsed, changing GLYPH, GLYPH_SECOND or INFO changes
 * what those two methods detect.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.OptionDescription;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * First- and second-degree risk markers for risky settings. Option names, marker
 * prefixes and tooltip warnings are all built from the {@link #MARKED} registry.
 */
public final class RiskMarker {

    public static final String GLYPH = "\u26A0";
    public static final String GLYPH_SECOND = "\u25B3";
    public static final String INFO = "(i)";
    public static final int COLOR = 0xFF4545;
    public static final int COLOR_SECOND = 0x5AA9E6;
    /**
     * The degree suffix is appended to this key, giving "skyme.risk.warning.first" or
     * "skyme.risk.warning.second". warning() adds ".title" to that result for the heading.
     */
    private static final String WARNING_KEY = "skyme.risk.warning";

    /** The degree of risk a marker calls out. */
    public enum Degree {
        FIRST(GLYPH, COLOR, ".first"),
        SECOND(GLYPH_SECOND, COLOR_SECOND, ".second");

        public final String glyph;
        public final int color;
        private final String suffix;

        Degree(String glyph, int color, String suffix) {
            this.glyph = glyph;
            this.color = color;
            this.suffix = suffix;
        }

        /**
         * For FIRST this is GLYPH, a space, "(i)" and a trailing space, which keeps the name apart
         * from the marker. isMarked(Component) and recolour compare against this exact string.
         */
        public String prefix() { return glyph + " " + INFO + " "; }
    }

    /**
     * risk holds the full translation key, already prefixed with "skyme.risk." by first or second.
     */
    private record Mark(Degree degree, String risk) {}

    private RiskMarker() {}

    /** Translation key -> marker. Insertion order is the canonical risk list. */
    private static final Map<String, Mark> MARKED = new LinkedHashMap<>();

    /** Marks a first-degree risk. */
    private static void first(String key, String risk) {
        // put replaces the mark of a key that is already present. LinkedHashMap keeps that key in
        // its original position, so a duplicate keeps its first place in the order but takes the
        // later mark.
        MARKED.put(key, new Mark(Degree.FIRST, "skyme.risk." + risk));
    }

    /** Marks a second-degree risk. */
    private static void second(String key, String risk) {
        MARKED.put(key, new Mark(Degree.SECOND, "skyme.risk." + risk));
    }

    static {
        first("skyme.config.general.safetySwitch", "safetySwitch");
        first("skyme.config.containers.terminals.blockIncorrectClicks", "blockTerminals");
        first("skyme.config.containers.experiments.blockIncorrectClicks", "blockExperiments");
        first("skyme.config.containers.experiments.blockIncorrectSuperpairsClicks", "blockSuperpairs");
        first("skyme.dungeons.config.puzzleSolvers.threeWeirdosBlockIncorrectClicks", "blockThreeWeirdos");
        first("skyme.dungeons.config.puzzleSolvers.ticTacToeBlockIncorrectClicks", "blockTicTacToe");
        first("skyme.dungeons.config.puzzleSolvers.boulderBlockIncorrectClicks", "blockBoulder");
        first("skyme.dungeons.config.puzzleSolvers.triviaBlockIncorrectClicks", "blockTrivia");
        first("skyme.dungeons.config.puzzleSolvers.waterboardBlockIncorrectClicks", "blockWaterboard");
        first("skyme.dungeons.config.devices.simonSaysBlockIncorrectClicks", "blockSimonSays");
        first("skyme.dungeons.config.devices.lightsOnBlockIncorrectClicks", "blockLightsOn");
        first("skyme.dungeons.config.devices.arrowAlignBlockIncorrectClicks", "blockArrowAlign");
        first("skyme.misc.party.warpCommand", "partyWarp");
        first("skyme.misc.party.transferCommand", "partyTransfer");
        first("skyme.config.dungeons.partyQueueCommands", "partyQueue");
        first("skyme.misc.hanniMisc.fixDoubleClicks", "fixDoubleClicks");
        // Several options can share one risk key. All five smoothAote transmission switches
        // resolve to "skyme.risk.smoothAote" and show the same risk text.
        first("skyme.config.smoothAote.enableWeirdTransmission", "smoothAote");
        first("skyme.config.smoothAote.enableInstantTransmission", "smoothAote");
        first("skyme.config.smoothAote.enableEtherTransmission", "smoothAote");
        first("skyme.config.smoothAote.enableSinrecallTransmission", "smoothAote");
        first("skyme.config.smoothAote.enableWitherImpact", "smoothAote");
        first("skyme.config.smoothAote.predictive", "smoothAotePredictive");
        first("skyme.gardenExtras.mouseLock.lockMouseTool", "mouseLock");
        first("skyme.economy.marketGuard.blockLowSales", "blockLowSales");
        first("skyme.misc.minions.fuelProtection", "fuelProtection");
        first("skyme.misc.minions.warpToIslandDirectly", "islandWarp");

        // Second-degree entries are inserted after every first-degree one, so marked() lists all
        // first-degree risks before any second-degree risk.
        second("skyme.dungeons.config.dungeonScore.enableDungeonCryptsMessage", "cryptsMessage");
        second("skyme.dungeons.config.dungeonScore.enableDungeonScore270Message", "score270Message");
        second("skyme.dungeons.config.dungeonScore.enableDungeonScore300Message", "score300Message");
        second("skyme.dungeons.config.sendMimicMessage", "mimicMessage");
        second("skyme.dungeons.config.sendPrinceMessage", "princeMessage");
        second("skyme.dungeons.config.sendBatMessage", "batMessage");
        second("skyme.config.containers.leapOverlay.enableLeapMessage", "leapMessage");
        second("skyme.dungeons.config.livid.enableLividColorText", "lividMessage");
        second("skyme.misc.rareCatches.announceRareInParty", "rareCatchMessage");
        second("skyme.mining.sh.mineshaftDetection.sendTypeToPartyChat", "mineshaftMessage");
        second("skyme.hunting.config.safari.announceBosses", "safariBosses");
        second("skyme.hunting.config.safari.announceBiomes", "safariBiomes");
        second("skyme.hunting.config.safari.announceBalls", "safariBalls");
        second("skyme.dungeons.config.starredMobGlow", "starredGlow");
        second("skyme.dungeons.config.classBasedPlayerGlow", "classGlow");
        second("skyme.config.general.sendCommandLinksDirectly", "commandLinks");
        second("skyme.misc.minions.fuelReminder", "fuelReminder");
        second("skyme.config.chatExtras.chatTabs.switchChannel", "chatTabs");
        second("skyme.misc.equipmentsInInventory.slotClick", "slotClick");
        second("skyme.config.inventory.loadoutKeybinds", "loadoutKeybinds");
        second("skyme.helpers.islands.dojo.measurePing", "dojoPing");
        second("skyme.config.hudKit.ping", "hudKitPing");
        second("skyme.config.hudKit.netGraph.showPing", "netGraphPing");
        second("skyme.misc.hudQol.performanceHud.showPing", "performancePing");
        second("skyme.misc.hudQol.performanceHud.lagMeter", "lagMeter");
    }

    /** The marked options and their risk keys, in marking order. */
    public static Map<String, String> marked() {
        // Copies the registry into a new map from option key to risk key, dropping the degree. The
        // copy is wrapped as unmodifiable, so callers cannot write through it.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        MARKED.forEach((key, mark) -> map.put(key, mark.risk()));
        return Collections.unmodifiableMap(map);
    }

    public static boolean isMarked(String key) {
        return MARKED.containsKey(key);
    }

    /** The risk degree of a marked option; only for marked keys. */
    public static Degree degree(String key) {
        // For an unmarked key, get returns null and calling degree() on it throws a
        // NullPointerException. Check isMarked(String) first.
        return MARKED.get(key).degree();
    }

    public static boolean isMarked(Component component) {
        // Checks only the rendered text, not the registry. Any component whose string starts with
        // either degree's prefix counts as marked, even if its key was never registered.
        String string = component.getString();
        return string.startsWith(Degree.FIRST.prefix()) || string.startsWith(Degree.SECOND.prefix());
    }

    public static String prefix(String key) {
        Mark mark = MARKED.get(key);
        // Returns an empty string for unmarked keys, so callers can concatenate the result without
        // checking.
        return mark == null ? "" : mark.degree().prefix();
    }

    /** An option name, with its coloured risk marker prepended when {@code key} is marked. */
    public static MutableComponent name(String key) {
        return decorate(key, Component.translatable(key));
    }

    /** Prepends the marker for a marked {@code key}; leaves other names untouched. */
    public static MutableComponent decorate(String key, Component name) {
        Mark mark = MARKED.get(key);
        // Even unmarked names are wrapped in a new empty root. The caller always gets a fresh
        // MutableComponent to style without changing name.
        if (mark == null) return Component.empty().append(name);
        // The prefix is its own literal, so only the marker takes the degree colour and the name
        // keeps its own style.
        return Component.empty()
                .append(Component.literal(mark.degree().prefix()).withColor(mark.degree().color))
                .append(name);
    }

    /** Recolours a leading marker to its risk colour; leaves other names untouched. */
    public static Component recolour(Component name) {
        // Flattens the name to plain text. On a match, the name is rebuilt as a root with the
        // original top-level style, a coloured prefix literal and the remaining text as one plain
        // string. Any separate styling of parts inside the original name is lost.
        String text = name.getString();
        // values() runs FIRST then SECOND. The two prefixes start with different glyphs, so at
        // most one can match.
        for (Degree degree : Degree.values()) {
            if (text.startsWith(degree.prefix())) {
                return Component.empty()
                        .withStyle(name.getStyle())
                        .append(Component.literal(degree.prefix()).withColor(degree.color))
                        .append(text.substring(degree.prefix().length()));
            }
        }
        // An unmatched name is returned as the same instance, not a copy.
        return name;
    }

    /** The description for {@code key}, prefixed with the warning when the option is marked. */
    public static OptionDescription description(String key) {
        // The tooltip key is the option key plus ".@Tooltip", for example
        // "skyme.config.general.safetySwitch.@Tooltip".
        return OptionDescription.of(tooltip(key, Component.translatable(key + ".@Tooltip")));
    }

    /** Prefixes {@code description} with the warning when {@code key} is marked. */
    public static Component tooltip(String key, Component description) {
        Mark mark = MARKED.get(key);
        if (mark == null) return description;
        // A marked option's tooltip is the warning block, a blank line, then the original
        // description.
        return Component.empty()
                .append(warning(mark.degree(), mark.risk()))
                .append("\n\n")
                .append(description);
    }

    /**
     * Builds the glyph in the degree colour and a bold coloured title, then a line break. The
     * translated risk text follows, then a space and the coloured closing line. For FIRST, the
     * title key is "skyme.risk.warning.first.title" and the closing key is
     * "skyme.risk.warning.first".
     */
    public static MutableComponent warning(Degree degree, String riskKey) {
        String warning = WARNING_KEY + degree.suffix;
        return Component.empty()
                .append(Component.literal(degree.glyph + " ").withColor(degree.color))
                .append(Component.translatable(warning + ".title")
                        .withColor(degree.color)
                        .withStyle(ChatFormatting.BOLD))
                .append("\n")
                .append(Component.translatable(riskKey))
                .append(" ")
                .append(Component.translatable(warning).withColor(degree.color));
    }

    /** Translation key of the warning closing line for a degree. */
    public static String closingKey(Degree degree) {
        // Produces the same key warning() uses for its closing line, so a caller can render that
        // line separately and stay in step with it.
        return WARNING_KEY + degree.suffix;
    }

}
