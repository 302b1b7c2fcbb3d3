/*
 * Gives tests package-level access to the static state of the chat extras. The hooks force
 * Hypixel-only features and peeking on, select and match tabs by constant name, run scam checks
 * and reset the screener. The state persists between calls until it is set again.
 */
package dev.altevo.skyme.features.chat.extras;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class ChatExtrasTestHooks {

    private ChatExtrasTestHooks() {
    }

    public static void forceHypixel(boolean enabled) {
        BetterHypixelChat.forceForTesting = enabled;
        ChatTabs.forceForTesting = enabled;
    }

    /**
     * The name must be an exact Tab constant such as PARTY, or valueOf throws. No channel command
     * is sent, but the chat is rescaled.
     */
    public static void selectTab(String name) {
        ChatTabs.selectForTesting(ChatTabs.Tab.valueOf(name));
    }

    public static boolean tabMatches(String tab, String text) {
        return ChatTabs.matches(ChatTabs.Tab.valueOf(tab), text);
    }

    public static void forcePeek(boolean on) {
        ChatPeek.forceForTesting = on;
    }

    public static ScamScreener.@Nullable Result scamCheck(String plain, long gameTime) {
        return ScamScreener.check(plain, gameTime);
    }

    public static Component scamWarning(String plain, ScamScreener.Result result) {
        return ScamScreener.warning(plain, result);
    }

    /** Resets the scam screener state. */
    public static void resetScamScreener() {
        ScamScreener.resetForTesting();
    }
}
