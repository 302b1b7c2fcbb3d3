/*
 * Holds the chat-patch settings as public mutable fields with their defaults, plus helpers that
 * check a date pattern, repair a partly loaded instance and compute the chat's vertical shift. The
 * chat classes read these values through ChatPatches.config() each time they need them rather than
 * caching them.
 */
package dev.altevo.skyme.features.chat.patches;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

/**
 * Chat patches settings, kept in SkyMe's config under "chatPatches". Format strings put the value
 * where "$" stands; "&amp;" codes colour them.
 */
public class ChatPatchesConfig {
    public boolean time = false;
    public boolean timeSystemMessages = true;
    /**
     * A SimpleDateFormat pattern applied to each message's time; the result replaces "$" in
     * timeFormat.
     */
    public String timeDate = "HH:mm:ss";
    public String timeFormat = "[$] ";
    public int timeColor = 0xFF55FF;

    public boolean hover = true;
    public String hoverDate = "MM/dd/yyyy HH:mm:ss";
    public String hoverFormat = "$";
    public int hoverColor = 0xFFFFFF;

    public boolean counter = true;
    /**
     * After each "&" becomes a section sign, "$" takes the count, so three repeats render as
     * "(x3)" with the given colour codes.
     */
    public String counterFormat = "&8(&7x$&8)";
    public int counterColor = 0xFFFF55;
    public boolean counterCheckStyle = false;
    /** Texts a repeated message may be split by without breaking the count (e.g. separators). */
    public List<String> counterDividerList = new ArrayList<>();

    public boolean compactChat = false;
    /**
     * Used only when compactChat is on; 0 or less searches every line in chat.
     */
    public int compactDistance = 0;

    public boolean boundary = true;
    public String boundaryFormat = "&8[&r$&8]";
    public int boundaryColor = 0x55FFFF;

    public boolean chatlog = true;
    /** Minutes between automatic saves; 0 saves only when leaving a world or closing the game. */
    public int chatlogSaveInterval = 0;

    /**
     * Also caps the chat log and the sent history, with a floor of 16.
     */
    public int chatMaxMessages = 16384;
    public int chatWidth = 0;
    public int chatHeight = 0;
    public int chatShift = 0;
    public boolean dynamicChatShift = true;
    public boolean vanillaClearing = false;
    public boolean chatHidePacket = true;
    public boolean messageDrafting = false;
    public boolean onlyInvasiveDrafting = false;

    public boolean name = true;
    public String nameFormat = "<$>";
    public int nameColor = 0xFFFFFF;

    public boolean contextMenu = true;
    public boolean contextDeletionWarning = true;
    public boolean contextDeletionSizzle = true;
    public int contextOutlineColor = 0xD5D5D5;
    /**
     * "$" takes the sender's name, so the default opens chat with "@" plus the name and a space.
     */
    public String contextReplyFormat = "@$ ";
    public String contextTimeFormat = "HH:mm:ss";

    public boolean search = true;
    public boolean searchDrafting = true;
    public boolean searchPrefix = true;
    public boolean searchEmptyShowsFullChat = true;

    public boolean logMessageStructures = false;

    /** Whether {@code format} is a usable SimpleDateFormat pattern. */
    public static boolean validDateFormat(String format) {
        try {
            // The constructor rejects a bad pattern with IllegalArgumentException, the only
            // failure caught here.
            new SimpleDateFormat(format);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /** Fills every null field (left out of a loaded file) with its default; a null config becomes the defaults. */
    public static ChatPatchesConfig fillNulls(ChatPatchesConfig config) {
        ChatPatchesConfig defaults = new ChatPatchesConfig();
        if (config == null) {
            return defaults;
        }
        for (Field field : ChatPatchesConfig.class.getDeclaredFields()) {
            // Primitive fields cannot hold null and static fields are not per instance, so both
            // are skipped.
            if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                continue;
            }
            try {
                if (field.get(config) == null) {
                    // Takes the value from a fresh default instance that is then discarded, so the
                    // filled field shares its object with no other config.
                    field.set(config, field.get(defaults));
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return config;
    }

    /**
     * How far the chat is lifted above its usual place. With the dynamic shift on, the open chat
     * screen needs no shift since its input line already covers the bottom rows.
     */
    public int calcDynamicChatShift() {
        if (dynamicChatShift && Minecraft.getInstance().gui.screen() instanceof ChatScreen) {
            return 0;
        }
        return chatShift;
    }
}
