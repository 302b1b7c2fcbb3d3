/*
 * Watches incoming non-overlay game chat and, on Skyblock with the option on, answers a piggy-bank
 * death message with a clickable line that runs a sacks command for eight Enchanted Pork. init
 * registers the listener, which hands the chat text to onChat through HanniMisc.safe.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * "you died and your piggy bank cracked/broke!" — shows "CLICK HERE to grab x8 Enchanted Pork from sacks!".
 */
public final class GfsPiggyBank {
    static final Pattern CRACKED = Pattern.compile("§cYou died and your piggy bank cracked!");
    /**
     * The coin amount may be any run of digits, dots and commas, even an empty one.
     */
    static final Pattern BROKE = Pattern.compile("§cYou died, lost [\\d.,]* coins and your piggy bank broke!");

    private GfsPiggyBank() {
    }

    static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) {
                HanniMisc.safe("gfs piggy bank", () -> onChat(MiscText.chatMessage(message)));
            }
        });
    }

    /**
     * Returns true only when a clickable prompt was sent.
     */
    static boolean onChat(String clean) {
        if (!HanniMisc.onSkyblock() || !HanniMisc.config().gfsPiggyBank) {
            return false;
        }
        for (Pattern pattern : List.of(CRACKED, BROKE)) {
            // matches() needs the whole text to fit, so it must still carry the leading §c code.
            if (pattern.matcher(clean).matches()) {
                HanniMisc.clickableChat("§lCLICK HERE§r§e to grab §ax8 §9§aEnchanted Pork§e from sacks!",
                        "/gfs ENCHANTED_PORK 8", "§eClick to get from sacks!");
                // Returning here sends the prompt at most once per message.
                return true;
            }
        }
        return false;
    }
}
