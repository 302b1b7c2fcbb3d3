/*
 * Copies wiki, last-storage and bits settings from a SkyHanni config file into the live misc
 * config, then passes the same path on to the profile storage import. Settings are changed only
 * when a "misc" object is found, and each value falls back to what is already set.
 */
package dev.altevo.skyme.features.misc.commands;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;

import java.nio.file.Path;

/** Imports the wiki / last-storage / bits settings from a SkyHanni config. */
public final class CommandsImport {
    private CommandsImport() {}

    public static void importFromSkyHanni(Path skyhanniConfig) {
        // Any exception while reading or applying is logged and swallowed, so fields assigned
        // before the failure stay changed.
        try {
            JsonObject root = MiscSkyHanniConfig.read(skyhanniConfig);
            JsonObject misc = MiscSkyHanniConfig.object(root, "misc");
            if (misc != null) {

                MiscConfig cfg = SkyMeConfigManager.get().misc;

                JsonObject betterWiki = MiscSkyHanniConfig.object(misc, "commands", "betterWiki");
                if (betterWiki != null) {
                    // Each call passes the current value as its default, so keys missing from the
                    // SkyHanni object leave the setting as it is.
                    cfg.commands.betterWiki.skyblockGuide = MiscSkyHanniConfig.bool(betterWiki, "skyblockGuide", cfg.commands.betterWiki.skyblockGuide);
                    cfg.commands.betterWiki.autoOpenWiki = MiscSkyHanniConfig.bool(betterWiki, "autoOpenWiki", cfg.commands.betterWiki.autoOpenWiki);
                    cfg.commands.betterWiki.menuOpenWiki = MiscSkyHanniConfig.bool(betterWiki, "menuOpenWiki", cfg.commands.betterWiki.menuOpenWiki);
                    // importKey receives -1 when wikiKeybind is absent.
                    BetterWiki.importKey(MiscSkyHanniConfig.integer(betterWiki, "wikiKeybind", -1));
                }

                JsonObject lastStorage = MiscSkyHanniConfig.object(misc, "lastStorage");
                String fallback = MiscSkyHanniConfig.string(lastStorage, "fallbackCommand");
                // The existing command is replaced only when a string value comes back.
                if (fallback != null) cfg.commands.lastStorage.fallbackCommand = fallback;

                JsonObject bits = MiscSkyHanniConfig.object(misc, "bits");
                if (bits != null) {
                    cfg.bits.showBitsChangeOnCookie = MiscSkyHanniConfig.bool(bits, "showBitsChangeOnCookie", cfg.bits.showBitsChangeOnCookie);
                    cfg.bits.notificationSound = MiscSkyHanniConfig.bool(bits, "notificationSound", cfg.bits.notificationSound);
                    cfg.bits.messageThreshold = MiscSkyHanniConfig.integer(bits, "messageThreshold", cfg.bits.messageThreshold);
                }

                SkyMe.LOGGER.info("[SkyMe] Imported SkyHanni wiki / last storage / bits / pet candy settings");
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni wiki / last storage / bits settings", e);
        }

        // This runs outside the try, so profile storage is imported even when the settings import
        // failed or found no "misc" section.
        MiscProfileStorage.importBitsAndStorageFromSkyHanni(skyhanniConfig);
    }
}
