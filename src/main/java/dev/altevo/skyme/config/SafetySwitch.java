/*
 * Keeps an ordered table from config paths to getter and setter pairs for protected boolean
 * features. It uses the table to force those features false in the config held by
 * SkyMeConfigManager. turnOn writes the flag, runs enforce and then saves. enforce does nothing
 * unless the flag is set, so the flag must be written first. allowed gates a request at runtime
 * too: a feature still true in memory is refused while the switch is on. valuesOf and
 * forceForTesting read and write through the same table.
 */
package dev.altevo.skyme.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * The safety switch: one master toggle that forces a fixed set of risky functions
 * off in the config.
 * <p>
 * Turning the switch on sets the protected features off via
 * {@link #enforce(SkyMeConfig)} and saves. Turning it off only clears the switch;
 * the protected features' settings are not restored.
 */
public final class SafetySwitch {

    /**
     * value reads a feature and set writes it. Both work on whatever SkyMeConfig is passed in, so
     * one entry serves any config instance.
     */
    private record Feature(Predicate<SkyMeConfig> value, BiConsumer<SkyMeConfig, Boolean> set) {}

    /** Config path -> the feature it controls. Insertion order is the list order. */
    private static final Map<String, Feature> FEATURES = new LinkedHashMap<>();

    static {
        // The string is only a map key for valuesOf and forceForTesting and is never resolved
        // against the config. The lambdas alone decide which field is read or written, so keep
        // them in step when a field is renamed.
        add("containers.terminals.blockIncorrectClicks",
                c -> c.containers.terminals.blockIncorrectClicks,
                (c, v) -> c.containers.terminals.blockIncorrectClicks = v);
        add("containers.experiments.blockIncorrectClicks",
                c -> c.containers.experiments.blockIncorrectClicks,
                (c, v) -> c.containers.experiments.blockIncorrectClicks = v);
        add("containers.experiments.blockIncorrectSuperpairsClicks",
                c -> c.containers.experiments.blockIncorrectSuperpairsClicks,
                (c, v) -> c.containers.experiments.blockIncorrectSuperpairsClicks = v);
        add("dungeonsExtra.puzzleSolvers.threeWeirdosBlockIncorrectClicks",
                c -> c.dungeonsExtra.puzzleSolvers.threeWeirdosBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.puzzleSolvers.threeWeirdosBlockIncorrectClicks = v);
        add("dungeonsExtra.puzzleSolvers.ticTacToeBlockIncorrectClicks",
                c -> c.dungeonsExtra.puzzleSolvers.ticTacToeBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.puzzleSolvers.ticTacToeBlockIncorrectClicks = v);
        add("dungeonsExtra.puzzleSolvers.boulderBlockIncorrectClicks",
                c -> c.dungeonsExtra.puzzleSolvers.boulderBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.puzzleSolvers.boulderBlockIncorrectClicks = v);
        add("dungeonsExtra.puzzleSolvers.triviaBlockIncorrectClicks",
                c -> c.dungeonsExtra.puzzleSolvers.triviaBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.puzzleSolvers.triviaBlockIncorrectClicks = v);
        add("dungeonsExtra.puzzleSolvers.waterboardBlockIncorrectClicks",
                c -> c.dungeonsExtra.puzzleSolvers.waterboardBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.puzzleSolvers.waterboardBlockIncorrectClicks = v);
        add("dungeonsExtra.devices.simonSaysBlockIncorrectClicks",
                c -> c.dungeonsExtra.devices.simonSaysBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.devices.simonSaysBlockIncorrectClicks = v);
        add("dungeonsExtra.devices.lightsOnBlockIncorrectClicks",
                c -> c.dungeonsExtra.devices.lightsOnBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.devices.lightsOnBlockIncorrectClicks = v);
        add("dungeonsExtra.devices.arrowAlignBlockIncorrectClicks",
                c -> c.dungeonsExtra.devices.arrowAlignBlockIncorrectClicks,
                (c, v) -> c.dungeonsExtra.devices.arrowAlignBlockIncorrectClicks = v);
        add("misc.partyCommands.warpCommand",
                c -> c.misc.partyCommands.warpCommand,
                (c, v) -> c.misc.partyCommands.warpCommand = v);
        add("misc.partyCommands.transferCommand",
                c -> c.misc.partyCommands.transferCommand,
                (c, v) -> c.misc.partyCommands.transferCommand = v);
        add("misc.hanniMisc.fixDoubleClicks",
                c -> c.misc.hanniMisc.fixDoubleClicks,
                (c, v) -> c.misc.hanniMisc.fixDoubleClicks = v);
        add("dungeons.partyQueueCommands",
                c -> c.dungeons.partyQueueCommands,
                (c, v) -> c.dungeons.partyQueueCommands = v);
        add("smoothAote.enableWeirdTransmission",
                c -> c.smoothAote.enableWeirdTransmission,
                (c, v) -> c.smoothAote.enableWeirdTransmission = v);
        add("smoothAote.enableInstantTransmission",
                c -> c.smoothAote.enableInstantTransmission,
                (c, v) -> c.smoothAote.enableInstantTransmission = v);
        add("smoothAote.enableEtherTransmission",
                c -> c.smoothAote.enableEtherTransmission,
                (c, v) -> c.smoothAote.enableEtherTransmission = v);
        add("smoothAote.enableSinrecallTransmission",
                c -> c.smoothAote.enableSinrecallTransmission,
                (c, v) -> c.smoothAote.enableSinrecallTransmission = v);
        add("smoothAote.enableWitherImpact",
                c -> c.smoothAote.enableWitherImpact,
                (c, v) -> c.smoothAote.enableWitherImpact = v);
        add("smoothAote.predictive",
                c -> c.smoothAote.predictive,
                (c, v) -> c.smoothAote.predictive = v);
        add("garden.extras.mouseLock.lockMouseTool",
                c -> c.garden.extras.mouseLock.lockMouseTool,
                (c, v) -> c.garden.extras.mouseLock.lockMouseTool = v);
        add("auctionBazaar.marketGuard.blockLowSales",
                c -> c.auctionBazaar.marketGuard.blockLowSales,
                (c, v) -> c.auctionBazaar.marketGuard.blockLowSales = v);
        add("misc.minions.fuelProtection",
                c -> c.misc.minions.fuelProtection,
                (c, v) -> c.misc.minions.fuelProtection = v);
        add("misc.minions.warpToIslandDirectly",
                c -> c.misc.minions.warpToIslandDirectly,
                (c, v) -> c.misc.minions.warpToIslandDirectly = v);
    }

    private SafetySwitch() {}

    private static void add(String key, Predicate<SkyMeConfig> value, BiConsumer<SkyMeConfig, Boolean> set) {
        // A repeated key replaces the earlier feature but keeps its original position in the
        // order.
        FEATURES.put(key, new Feature(value, set));
    }

    /** Whether the switch is on. */
    public static boolean on() {
        // Reads through SkyMeConfigManager.get() on every call instead of caching the flag.
        return SkyMeConfigManager.get().general.safetySwitch;
    }

    /**
     * Whether {@code requested} is honoured: a risky feature is allowed only while
     * the switch is off.
     */
    public static boolean allowed(boolean requested) {
        // Returns true only when requested is true and the switch is off. A false request
        // short-circuits, so the switch is not read at all.
        return requested && !on();
    }

    /** Turns the switch on and applies it. */
    public static void turnOn() {
        SkyMeConfig config = SkyMeConfigManager.get();
        // The flag is set before enforce runs, because enforce returns early while it is false.
        // The save comes last so the forced-off values are stored.
        config.general.safetySwitch = true;
        enforce(config);
        SkyMeConfigManager.save();
    }

    /**
     * Turns the switch off. The protected features' settings are left as they are.
     */
    public static void turnOff() {
        // Only the flag changes. Features turned off by turnOn stay off until each is re-enabled
        // on its own.
        SkyMeConfigManager.get().general.safetySwitch = false;
        SkyMeConfigManager.save();
    }

    /**
     * Forces the protected features off while the switch is on. No-op otherwise.
     * Returns whether anything was changed.
     */
    static boolean enforce(SkyMeConfig config) {
        // Returns false without touching anything while the switch is off.
        if (!config.general.safetySwitch) return false;

        boolean changed = false;
        for (Feature feature : FEATURES.values()) {
            // A feature is written only when it reads true, so changed shows whether anything was
            // actually switched. With two features on, both become false and true is returned.
            // With all already off, the result is false.
            if (feature.value().test(config)) {
                feature.set().accept(config, false);
                changed = true;
            }
        }
        return changed;
    }

    /** Each protected feature's live value in {@code config}. */
    public static Map<String, Boolean> valuesOf(SkyMeConfig config) {
        LinkedHashMap<String, Boolean> values = new LinkedHashMap<>();
        // Each value is read once through its getter. The map is a snapshot from this call and
        // does not follow later changes.
        FEATURES.forEach((key, feature) -> values.put(key, feature.value().test(config)));
        return Collections.unmodifiableMap(values);
    }

    /** Sets one feature's stored setting; for tests. */
    public static void forceForTesting(String key, boolean value) {
        // An unregistered key makes get return null, and set() then throws a NullPointerException.
        // The write goes to the live config with no save and no enforce, so a protected feature
        // can be set true while the switch is on.
        FEATURES.get(key).set().accept(SkyMeConfigManager.get(), value);
    }

}
