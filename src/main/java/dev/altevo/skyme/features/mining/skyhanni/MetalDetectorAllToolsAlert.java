/*
 * Keeps the latest action bar text from a game-message hook that is registered when the class
 * loads. onActionBar checks that text for the all-tools wording while in the Crystal Hollows. The
 * alerted flag makes the title appear once per world, and onWorldChange clears it.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Mines of Divan: once the action bar says every Automaton part was collected ("You have found
 * all the tools"), one title says the treasure hunt is over for this lobby.
 */
public final class MetalDetectorAllToolsAlert {
    private static boolean alerted = false;
    /** The action bar text, caught before the game-message listeners that call onActionBar run. */
    private static String actionBar = "";

    static {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Only overlay messages, the action bar, are stored; returning true never blocks any
            // message.
            if (overlay) actionBar = message.getString();
            return true;
        });
    }

    private MetalDetectorAllToolsAlert() {}

    static void onWorldChange() {
        alerted = false;
    }

    /** Reads the action bar text the game last showed. */
    static void onActionBar() {
        if (alerted || !ShMining.config().metalDetectorAllToolsAlert || !MiningUtil.isInCrystalHollows()) return;
        String bar = MiscText.removeColor(actionBar);
        // Either wording counts, checked on the colourless text.
        if (!bar.contains("found all the tools") && !bar.contains("FOUND ALL")) return;
        alerted = true;
        TitleContainer.addTitle(new Title(Component.literal("All tools found!").withStyle(ChatFormatting.GREEN)), 60);
    }
}
