/*
 * Holds the command feature settings in two nested groups with built-in defaults, and repairs a
 * loaded config whose groups or fallback command are null.
 */
package dev.altevo.skyme.features.misc.commands;

public class CommandsConfig {

    public BetterWiki betterWiki = new BetterWiki();
    public LastStorage lastStorage = new LastStorage();

    /**
     * Returns a fresh default when cfg is null; otherwise it fills each null field in place from a
     * throwaway default and returns the same object.
     */
    public static CommandsConfig fillNulls(CommandsConfig cfg) {
        CommandsConfig d = new CommandsConfig();
        if (cfg == null) return d;
        if (cfg.betterWiki == null) cfg.betterWiki = d.betterWiki;
        if (cfg.lastStorage == null) cfg.lastStorage = d.lastStorage;
        // This must follow the lastStorage repair above, or a missing group would throw here.
        if (cfg.lastStorage.fallbackCommand == null) cfg.lastStorage.fallbackCommand = d.lastStorage.fallbackCommand;
        return cfg;
    }

    public static class BetterWiki {
        public boolean enabled = true;
        public boolean skyblockGuide = false;
        public boolean autoOpenWiki = false;
        public boolean menuOpenWiki = false;
    }

    public static class LastStorage {
        public boolean openLastStorage = false;
        public String fallbackCommand = "ec 1";
    }
}
