/*
 * Watches game chat for the Archfiend Dice roll line, turns it into a DiceSlots scene, records it
 * in the Ledger and plays it through SuperAnimations when enabled. The listener from init skips
 * overlay lines and non-Skyblock states, strips formatting, then passes the text to onLine, which
 * calls parse. The listener always returns true, so chat lines are never hidden, and exceptions
 * are logged rather than escaping.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/**
 * Chopping Block's Dice Slots trigger - the "Your [High Class] Archfiend
 * Dice rolled a #!" game line, and only that line. Faces 1 to 7 count;
 * the bonus hearts text is passed along.
 */
public final class DiceTrigger {
    /**
     * The number group takes any single character, so non-digit faces are rejected in parse rather
     * than by the regex; hearts captures everything before the trailing heart.
     */
    static final Pattern ROLL = Pattern.compile(
            "Your (?<high>High Class )?Archfiend Dice rolled a (?<number>.)!"
                    + " Bonus: (?<hearts>.*)❤");

    private DiceTrigger() {
    }

    /** Hooks the client chat events. */
    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register(
                (message, overlay) -> {
                    if (overlay || !SkyblockState.skyblockFeaturesActive()) return true;
                    try {
                        onLine(ChatFormatting.stripFormatting(message.getString()).strip());
                    } catch (Exception e) {
                        SkyMe.LOGGER.error("[SkyMe] Dice Slots trigger failed", e);
                    }
                    return true;
                });
    }

    /** The targets of one dice result line, or null for anything else. */
    public static @Nullable DiceSlots parse(String action) {
        Matcher m = ROLL.matcher(action);
        if (!m.matches() || !Character.isDigit(m.group("number").charAt(0))) return null;
        // Example: "rolled a 8!" passes the regex and digit check, gives face 8, then returns null
        // below.
        int face = m.group("number").charAt(0) - '0';
        if (face < 1 || face > 7) return null;
        boolean high = m.group("high") != null;
        String hearts = m.group("hearts").strip();
        return new DiceSlots(high, face, hearts);
    }

    static void onLine(String action) {
        DiceSlots dice = parse(action);
        if (dice == null) return;
        boolean win = dice.outcome() == Cutscene.Outcome.WIN;
        // Every parsed roll is recorded; losses pass a null name but still report bestDropCoins.
        Ledger.record("dice", win, win ? dice.bestDropName() : null,
                dice.bestDropCoins());
        SuperAnimationsConfig cfg = SkyMeConfigManager.get().superAnimations;
        // Since && binds tighter than ||, the WINS_ONLY check only suppresses losses; wins play
        // whenever both toggles are on.
        if (!cfg.enabled || !cfg.dice.enabled
                || !win && cfg.dice.playOn
                == SuperAnimationsConfig.PlayOn.WINS_ONLY) return;
        SuperAnimations.play(dice, false);
    }
}
