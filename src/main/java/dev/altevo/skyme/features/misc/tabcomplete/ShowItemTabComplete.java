/*
 * Offers the "[item]" token as a tab-completion suggestion while a chat command is being typed.
 * init registers the handler with TabCompletion, and each completion request must then pass three
 * checks in order before the single token is added: SkyBlock features are active, the config
 * toggle is on, and the command is a chat command whose current word begins with "[".
 */
package dev.altevo.skyme.features.misc.tabcomplete;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Set;

/**
 * Completes the "[item]" token, which shows the held item in chat, inside the chat commands that
 * send a message (/pc, /gc, /ac, /msg, ...) once the typed word starts with "[".
 */
public final class ShowItemTabComplete {
    /** Commands whose arguments are a chat message. */
    static final Set<String> CHAT_COMMANDS = Set.of("ac", "pc", "gc", "oc", "cc", "msg", "w", "tell", "r", "shout");
    static final List<String> TOKENS = List.of("[item]");

    private ShowItemTabComplete() {}

    public static void init() {
        TabCompletion.register(ShowItemTabComplete::onTabCompletion);
    }

    static void onTabCompletion(TabCompletion completion) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (!SkyMeConfigManager.get().misc.tabCompleteShowItem) return;
        // Both conditions must hold, and a lone "[" already passes the word check.
        if (!CHAT_COMMANDS.contains(completion.command) || !completion.lastWord.startsWith("[")) return;
        completion.addSuggestions(TOKENS);
    }
}
