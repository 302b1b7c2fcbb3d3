/*
 * Starts every dungeon and chat feature of this section and copies matching SkyHanni settings into
 * the SkyMe config on the first client tick where a world and a player exist. init sets up
 * ShStorage and ShChatEvents first, then each feature class, then registers a tick listener. That
 * listener is guarded by a per-run flag and by the persisted importedFromSkyHanni flag. The import
 * reads SkyHanni's JSON and overwrites only fields it finds, passing each current value as the
 * fallback, so absent keys leave settings unchanged. Reading the config and importing the storage
 * are caught and logged separately, so a failure in one does not skip the other.
 */
package dev.altevo.skyme.features.shdungeonchat;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.totem.TotemOfCorruption;
import dev.altevo.skyme.features.shdungeonchat.chat.ChatFilterBuffs;
import dev.altevo.skyme.features.shdungeonchat.chat.CompactBestiaryChatMessage;
import dev.altevo.skyme.features.shdungeonchat.chat.CompactSplashPotionMessage;
import dev.altevo.skyme.features.shdungeonchat.chat.CurrentChatDisplay;
import dev.altevo.skyme.features.shdungeonchat.chat.DarkAuctionItemDisplay;
import dev.altevo.skyme.features.shdungeonchat.chat.RareDropMessages;
import dev.altevo.skyme.features.shdungeonchat.chat.SkyblockXPInChat;
import dev.altevo.skyme.features.shdungeonchat.chat.StashCompact;
import dev.altevo.skyme.features.shdungeonchat.dungeon.CroesusChestTracker;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonArchitectFeatures;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonCleanEnd;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonFinderFeatures;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonHideItems;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonMobManager;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonSecretTrackerLocator;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonTrinityHelper;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonsRaceGuide;
import dev.altevo.skyme.features.shdungeonchat.dungeon.HighlightDungeonDeathmite;
import dev.altevo.skyme.features.shdungeonchat.dungeon.LowHealthAlert;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShContainerOverlays;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonMobs;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShEntityGlow;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * The SkyHanni dungeon and chat section: initializes its features and imports SkyHanni's settings once.
 */
public final class ShDungeonChat {

    /**
     * Per-run guard: the tick listener fires every tick, but once this is true it does nothing
     * more until the next launch.
     */
    private static boolean importChecked = false;

    private ShDungeonChat() {
        // No instances: static facade wiring the dungeon/chat sub-package together.
    }

    /**
     * Every read and write in this class goes through this object from the config manager, so the
     * fields the import assigns are the ones the later save call in init follows.
     */
    public static ShDungeonChatConfig config() {
        return SkyMeConfigManager.get().shDungeonChat;
    }

    public static void init() {
        // Storage and the chat event hooks come before the feature classes; ShChatEvents.init
        // ignores repeat calls, while the tick listener below is registered on every call of this
        // method.
        ShStorage.init();
        ShChatEvents.init();
        ShDungeonApi.init();
        ShDungeonMobs.init();
        ShEntityGlow.init();
        ShContainerOverlays.init();
        HighlightDungeonDeathmite.init();
        DungeonArchitectFeatures.init();
        DungeonHideItems.init();
        DungeonMobManager.init();
        CroesusChestTracker.init();
        DungeonSecretTrackerLocator.init();
        DungeonFinderFeatures.init();
        DungeonTrinityHelper.init();
        DungeonsRaceGuide.init();
        DungeonCleanEnd.init();
        LowHealthAlert.init();
        CurrentChatDisplay.init();
        CompactBestiaryChatMessage.init();
        SkyblockXPInChat.init();
        ChatFilterBuffs.init();
        DarkAuctionItemDisplay.init();
        StashCompact.init();
        RareDropMessages.init();
        CompactSplashPotionMessage.init();
        // One-time config import, checked on the first tick with a world and player.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) mc -> {
            // importChecked is set before the persisted flag is tested, so a config that was
            // already imported is checked once per run and then never again.
            if (!importChecked && mc.level != null && mc.player != null) {
                importChecked = true;
                if (config().importedFromSkyHanni) {
                    return;
                }
                // importFromSkyHanni catches its own exceptions, so the flag is set and saved even
                // when reading failed, and a failed import is not retried on the next launch.
                importFromSkyHanni(FabricLoader.getInstance().getConfigDir());
                config().importedFromSkyHanni = true;
                SkyMeConfigManager.save();
            }
        });
    }

    /** Imports the dungeon and chat settings, plus the dungeon/chat share of SkyHanni's storage. */
    public static void importFromSkyHanni(Path configDir) {
        try {
            JsonObject root = MiscSkyHanniConfig.read(configDir);
            // A null result means no readable SkyHanni config, so no settings change, but the
            // storage import below still runs.
            if (root != null) {
                applySkyHanniConfig(root);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni dungeon/chat settings", e);
        }
        try {
            ShStorage.importFromSkyHanni(configDir);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni dungeon/chat storage", e);
        }
    }

    static void applySkyHanniConfig(JsonObject root) {
        ShDungeonChatConfig cfg = config();
        // These nested lookups pass their results on unchecked; only the innermost objects are
        // null-checked before any field is assigned.
        JsonObject dungeon = MiscSkyHanniConfig.object(root, "dungeon");
        JsonObject fel = MiscSkyHanniConfig.object(dungeon, "objectHighlighter", "fel");
        if (fel != null) {
            cfg.dungeon.fel.line = MiscSkyHanniConfig.bool(fel, "line", cfg.dungeon.fel.line);
            // chroma keeps the current colour when the string is missing or not in the five-number
            // form.
            cfg.dungeon.fel.color = chroma(MiscSkyHanniConfig.string(fel, "color"), cfg.dungeon.fel.color);
        }
        JsonObject partyFinder = MiscSkyHanniConfig.object(dungeon, "partyFinder");
        if (partyFinder != null) {
            cfg.dungeon.partyFinder.markBelowClassLevel = MiscSkyHanniConfig.integer(partyFinder,
                "markBelowClassLevel", cfg.dungeon.partyFinder.markBelowClassLevel);
        }
        JsonObject trinity = MiscSkyHanniConfig.object(dungeon, "trinityHelper");
        if (trinity != null) {
            cfg.dungeon.trinityHelper.sendPartyChat = MiscSkyHanniConfig.bool(trinity, "sendPartyChat",
                cfg.dungeon.trinityHelper.sendPartyChat);
        }
        JsonObject race = MiscSkyHanniConfig.object(dungeon, "dungeonsRaceGuide");
        if (race != null) {
            cfg.dungeon.dungeonsRaceGuide.lookAhead = MiscSkyHanniConfig.integer(race, "lookAhead",
                cfg.dungeon.dungeonsRaceGuide.lookAhead);
            cfg.dungeon.dungeonsRaceGuide.rainbowColor = MiscSkyHanniConfig.bool(race, "rainbowColor",
                cfg.dungeon.dungeonsRaceGuide.rainbowColor);
            cfg.dungeon.dungeonsRaceGuide.monochromeColor = chroma(MiscSkyHanniConfig.string(race, "monochromeColor"),
                cfg.dungeon.dungeonsRaceGuide.monochromeColor);
        }
        JsonObject chat = MiscSkyHanniConfig.object(root, "chat");
        // The SkyHanni path chat, filterType, stashMessages maps onto cfg.chat.stashMessages; the
        // enabled field there is not imported.
        JsonObject stash = MiscSkyHanniConfig.object(chat, "filterType", "stashMessages");
        if (stash != null) {
            ShDungeonChatConfig.Stash cStash = cfg.chat.stashMessages;
            JsonObject dup = MiscSkyHanniConfig.object(stash, "hideDuplicateWarning");
            // Both hideDuplicateWarning (from key "enabled") and worldChangeReset come from the
            // nested hideDuplicateWarning object rather than from the stash object itself.
            cStash.hideDuplicateWarning = MiscSkyHanniConfig.bool(dup, "enabled", cStash.hideDuplicateWarning);
            cStash.worldChangeReset = MiscSkyHanniConfig.bool(dup, "worldChangeReset", cStash.worldChangeReset);
            cStash.hideAddedMessages = MiscSkyHanniConfig.bool(stash, "hideAddedMessages", cStash.hideAddedMessages);
            cStash.hideLowWarningsThreshold = MiscSkyHanniConfig.integer(stash, "hideLowWarningsThreshold",
                cStash.hideLowWarningsThreshold);
            cStash.useViewStash = MiscSkyHanniConfig.bool(stash, "useViewStash", cStash.useViewStash);
            cStash.tabCompleteStashCommand = MiscSkyHanniConfig.bool(stash, "tabCompleteStashCommand",
                cStash.tabCompleteStashCommand);
        }
        JsonObject potions = MiscSkyHanniConfig.object(chat, "compactPotionMessages");
        if (potions != null) {
            cfg.chat.compactPotionMessages.clickableChatMessage = MiscSkyHanniConfig.bool(potions,
                "clickableChatMessage", cfg.chat.compactPotionMessages.clickableChatMessage);
        }
    }

    /** A chroma colour string of five colon-separated numbers parsed to a colour, or {@code fallback}. */
    static int chroma(@Nullable String value, int fallback) {
        // The pattern needs an optional minus, digits, then exactly four groups of colon and
        // digits: "0:255:200:100:50" is parsed, while "255:0:0" or "a:1:2:3:4" returns fallback.
        return value != null && value.matches("-?\\d+(:\\d+){4}") ? TotemOfCorruption.parseChromaColour(value) : fallback;
    }
}
