/*
 * Makes a bare storage command reopen the last storage page. Every fully opened inventory title is
 * checked. Ender chest and backpack titles store their kind and page number in the current
 * profile's LastStorage. A typed "ec", "enderchest", "bp" or "backpack" with no argument is then
 * cancelled, and "ec <page>" or "bp <page>" is sent for whatever was remembered. Until something
 * is remembered, the configured fallback command is sent instead.
 */
package dev.altevo.skyme.features.misc.commands;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;

/**
 * Remembers the last ender chest page or backpack opened (per profile) and turns a bare "/ec" or
 * "/bp" into a command that reopens it; with nothing remembered the fallback command is sent.
 */
public final class OpenLastStorage {
    /**
     * Matches a title such as "Ender Chest (2/9)", capturing page 2.
     */
    private static final Pattern ENDER_CHEST = Pattern.compile("Ender Chest \\((?<page>\\d+)/\\d+\\)");
    /**
     * matches() requires the whole title; any prefix before "Backpack" is allowed, as in "Large
     * Backpack (Slot #5)", which captures 5.
     */
    private static final Pattern BACKPACK = Pattern.compile(".*Backpack\\s*\\(Slot #(?<page>\\d+)\\)");

    public enum StorageType {
        ENDER_CHEST("enderchest", "ec"),
        BACKPACK("backpack", "bp");

        /**
         * Long and short forms typed by the player; only shortCommand is used when sending.
         */
        final String command;
        final String shortCommand;

        StorageType(String command, String shortCommand) {
            this.command = command;
            this.shortCommand = shortCommand;
        }
    }

    private OpenLastStorage() {}

    static CommandsConfig.LastStorage config() {
        return SkyMeConfigManager.get().misc.commands.lastStorage;
    }

    public static void init() {
        MiscInventory.onFullyOpened(inventory -> onOpen(inventory.title));
        ClientSendMessageEvents.ALLOW_COMMAND.register(OpenLastStorage::onCommand);
    }

    static void onOpen(String title) {
        var profile = MiscProfileStorage.profileSpecific();
        if (profile == null) return;
        Matcher ender = ENDER_CHEST.matcher(title);
        Matcher backpack = BACKPACK.matcher(title);
        if (ender.matches()) {
            remember(profile.lastStorage, StorageType.ENDER_CHEST, Integer.parseInt(ender.group("page")));
        } else if (backpack.matches()) {
            remember(profile.lastStorage, StorageType.BACKPACK, Integer.parseInt(backpack.group("page")));
        }
    }

    private static void remember(MiscProfileStorage.LastStorage storage, StorageType type, int page) {
        // The enum constant's name is stored as text.
        storage.type = type.name();
        storage.page = page;
        MiscProfileStorage.markDirty();
    }

    /** A bare storage command reopens the last storage; false cancels the typed command. */
    static boolean onCommand(String command) {
        if (!config().openLastStorage || !SkyblockState.isOnSkyblock()) return true;
        String lower = command.trim().toLowerCase(Locale.ROOT);
        boolean storageCommand = false;
        for (StorageType type : StorageType.values()) {
            // Only exact bare commands count, so "ec 3" or "bp 2" pass through untouched.
            storageCommand |= lower.equals(type.command) || lower.equals(type.shortCommand);
        }
        if (!storageCommand) return true;
        var profile = MiscProfileStorage.profileSpecific();
        var player = Minecraft.getInstance().player;
        // Without a player connection nothing can be sent, so the typed command goes through.
        if (player == null) return true;
        if (profile == null || profile.lastStorage.page == null) {
            String fallback = config().fallbackCommand.trim();
            if (fallback.startsWith("/")) fallback = fallback.substring(1);
            // An empty fallback, or a fallback equal to what was typed, lets the typed command
            // through rather than sending it again.
            if (fallback.isEmpty() || fallback.equalsIgnoreCase(lower)) return true;
            player.connection.sendCommand(fallback);
            return false;
        }
        StorageType type = profile.lastStorage.type();
        // The remembered type decides the command, whichever one was typed: after ender chest page
        // 3, typing "/bp" sends "ec 3".
        player.connection.sendCommand(type.shortCommand + " " + profile.lastStorage.page);
        return false;
    }
}
