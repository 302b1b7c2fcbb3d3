package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Chat -&gt; the Ghost Wisp.
 *
 * <p>In the Dwarven Mines a rare drop of one of the ghost drops is recorded and plays
 * as a win when it is worth at least the minimum drop value, otherwise as a bust. When
 * a kill combo in The Mist expires with no such drop since the last one, that combo is
 * recorded as a bust.
 */
public final class GhostTrigger {
    /** The ghost drop ids. */
    static final Set<String> DROPS = Set.of("SORROW", "PLASMA", "VOLTA", "GHOST_BOOTS");

    /** The ghost drop names as CopyBigDrops parses them. */
    private static final Set<String> NAMES =
            Set.of("Sorrow", "Plasma", "Volta", "Ghostly Boots");

    /** The line sent when a kill combo ends. */
    static final Pattern KILL_COMBO_END = Pattern.compile(
            "Your Kill Combo has expired! You reached a (?<kill>[\\d,.]+) Kill Combo!");

    /** Whether a ghost drop came since the last finished kill combo. */
    private static boolean droppedThisCombo = false;

    private GhostTrigger() {
    }

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((component, overlay) -> {
            if (!overlay) {
                try {
                    onChat(component);
                } catch (Exception exception) {
                    SkyMe.LOGGER.error("[SkyMe] Super Animations ghost trigger failed", exception);
                }
            }
            // Always true, so chat is observed and never blocked.
            return true;
        });
        Triggers.claim(GhostTrigger::claims);
    }

    static @Nullable Identifier icon(String dropId) {
        return switch (dropId) {
            case "SORROW" -> SceneArt.tex("ghost", "drop_sorrow");
            case "PLASMA" -> SceneArt.tex("ghost", "drop_plasma");
            // Other drops have no scene texture.
            default -> null;
        };
    }

    private static boolean inMines() {
        return MiningUtil.isInDwarvenMinesIsland();
    }

    private static boolean claims(String message) {
        SuperAnimationsConfig config = SuperAnimations.config();
        if (!config.enabled || !config.ghost.enabled || !inMines()) {
            return false;
        }
        CopyBigDrops.Drop drop = CopyBigDrops.parse(message);
        // Pet drops never count, even under a ghost drop name.
        return drop != null && !drop.pet() && NAMES.contains(drop.name());
    }

    static void onChat(Component component) {
        if (!SkyblockState.skyblockFeaturesActive() || !inMines()) {
            return;
        }
        String plain = ChatFormatting.stripFormatting(component.getString()).strip();
        if (Triggers.rareDropTier(plain) >= 0) {
            SceneArt.SceneDrop drop = SceneArt.fromDropLine(component, plain, DROPS, GhostTrigger::icon);
            // The line is not one of the ghost drops, so the combo flag is left unchanged.
            if (drop == null) {
                return;
            }
            // This combo had a drop: its end is no bust.
            droppedThisCombo = true;
            SuperAnimationsConfig config = SuperAnimations.config();
            // The outcome hinges on this: with a minimum of 1,000,000, a drop worth 999,999 is a
            // bust.
            boolean valuable = drop.price() >= config.minDropValue.coins;
            // Recorded before the config check, so the ledger counts drops even with the cutscene
            // off.
            Ledger.record("ghost", valuable, drop.name(), drop.price());
            if (!config.enabled || !config.ghost.enabled
                    || (!valuable && config.ghost.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY)) {
                return;
            }
            // The outcome follows the drop's value.
            SuperAnimations.play(new GhostWisp(drop, valuable ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST), false);
        } else if (KILL_COMBO_END.matcher(plain).matches() && MiningUtil.area().equals("The Mist")) {
            // A combo ending with no drop since the last one is one bust for the whole combo.
            boolean drop = droppedThisCombo;
            // Cleared on every combo end, so each combo is judged only on its own drops.
            droppedThisCombo = false;
            if (drop) {
                return;
            }
            Ledger.record("ghost", false, null, 0);
            SuperAnimationsConfig config = SuperAnimations.config();
            if (config.enabled && config.ghost.enabled
                    && config.ghost.playOn == SuperAnimationsConfig.PlayOn.EVERY_TIME) {
                SuperAnimations.play(new GhostWisp(null, Cutscene.Outcome.BUST), false);
            }
        }
    }

    public static void resetForTesting() {
        droppedThisCombo = false;
    }
}
