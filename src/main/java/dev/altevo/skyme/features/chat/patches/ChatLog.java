/*
 * Keeps an in-memory log of received chat components and sent lines, stores it as JSON with
 * "messages" and "history" arrays, and puts the messages back into chat when a world is joined.
 * ChatPatches feeds addMessage and addHistory, and saves through serializeIfDirty on disconnect,
 * shutdown and timed intervals, so the dirty flag decides whether a save writes anything. load
 * fills both lists from disk at most once unless forced, and restore calls it before adding
 * messages back, so the file is first read on the first join. All state is static and shared by
 * the whole client.
 */
package dev.altevo.skyme.features.chat.patches;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * The chat log kept across sessions: received messages (as component JSON) and sent-message
 * history, in config/skyme/chatlog.json.
 */
public final class ChatLog {
    /**
     * Resolved under the Fabric config directory when the class loads, so the path stays fixed for
     * the run.
     */
    public static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("chatlog.json");
    /** Tag given to messages put back into chat from the log. */
    public static final GuiMessageTag RESTORED_INDICATOR = new GuiMessageTag(0x382FB5, null, "Restored");
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Oldest first: new entries are appended and trimming removes index 0.
     */
    private static final List<Component> MESSAGES = new ArrayList<>();
    private static final List<String> HISTORY = new ArrayList<>();
    /**
     * Set before reading in load, so a failed read is not retried unless load is forced.
     */
    private static boolean loaded = false;
    /**
     * True when the lists differ from what was last read or written; cleared only after a full
     * successful read or write.
     */
    private static boolean dirty = false;
    /**
     * Never cleared in this class, so restore puts the log back at most once while the game runs.
     */
    private static boolean restored = false;

    private ChatLog() {
    }

    public static int messageCount() {
        return MESSAGES.size();
    }

    public static int historyCount() {
        return HISTORY.size();
    }

    public static void clearMessages() {
        MESSAGES.clear();
        dirty = true;
    }

    public static void clearHistory() {
        HISTORY.clear();
        dirty = true;
    }

    /** Logs a received (unbuilt) message, dropping the oldest past the chat's message limit. */
    public static void addMessage(Component message) {
        MESSAGES.add(message);
        // The limit follows the chat's own message limit but never drops below 16; with
        // chatMaxMessages 0 the log still keeps 16 entries.
        int max = Math.max(16, ChatPatches.config().chatMaxMessages);
        while (MESSAGES.size() > max) {
            MESSAGES.removeFirst();
        }
        dirty = true;
    }

    public static void addHistory(String sent) {
        HISTORY.add(sent);
        // Sent history uses the same limit as messages, so both lists are capped at the same size.
        while (HISTORY.size() > Math.max(16, ChatPatches.config().chatMaxMessages)) {
            HISTORY.removeFirst();
        }
        dirty = true;
    }

    /**
     * Hands out the live list rather than a copy.
     */
    public static List<String> history() {
        return HISTORY;
    }

    /** Drops the newest logged message equal to {@code message} (or to its raw part). */
    public static void removeMessage(Component message) {
        Component raw = ChatPatchesHooks.messageComponent(message);
        // Walks from the end because the newest entries are appended last; only the first match
        // found is removed.
        for (int i = MESSAGES.size() - 1; i >= 0; i--) {
            Component logged = MESSAGES.get(i);
            // Identity catches the very object that was logged; equal plain text also matches a
            // different object with the same wording.
            if (logged == raw || logged.getString().equals(raw.getString())) {
                MESSAGES.remove(i);
                dirty = true;
                return;
            }
        }
    }

    /** Reads the log file; {@code force} reloads even when it was read already. */
    public static void load(boolean force) {
        if (loaded && !force) {
            return;
        }
        loaded = true;
        // Both lists are emptied before the file check, so a forced load with no file leaves an
        // empty log.
        MESSAGES.clear();
        HISTORY.clear();
        if (!Files.exists(PATH)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("messages")) {
                for (JsonElement element : root.getAsJsonArray("messages")) {
                    // Entries the component codec cannot parse are skipped without failing the
                    // whole load.
                    ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, element).result().ifPresent(MESSAGES::add);
                }
            }
            if (root.has("history")) {
                for (JsonElement element : root.getAsJsonArray("history")) {
                    HISTORY.add(element.getAsString());
                }
            }
            dirty = false;
        } catch (IOException | RuntimeException exception) {
            ChatPatches.LOGGER.error("[SkyMe] Could not read the chat log {}", PATH, exception);
        }
    }

    /** Writes the log file. */
    public static void serialize() {
        JsonObject root = new JsonObject();
        var messages = new com.google.gson.JsonArray();
        for (Component message : MESSAGES) {
            // Messages the codec cannot encode are left out of the file.
            ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, message).result().ifPresent(messages::add);
        }
        var history = new com.google.gson.JsonArray();
        HISTORY.forEach(history::add);
        root.add("messages", messages);
        root.add("history", history);
        try {
            // Creates the skyme directory on the first save.
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(root), StandardCharsets.UTF_8);
            dirty = false;
        } catch (IOException exception) {
            ChatPatches.LOGGER.error("[SkyMe] Could not save the chat log {}", PATH, exception);
        }
    }

    /** Saves when something changed since the last save. */
    static void serializeIfDirty() {
        if (dirty) {
            serialize();
        }
    }

    /** Copies the saved log beside itself as chatlog_&lt;date&gt;.json. */
    public static void backup() {
        // Writes first so the copy holds the current in-memory log; if that write fails and no
        // file exists yet, the copy fails and is only logged.
        serialize();
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        try {
            // The stamp has second resolution, so two backups in the same second share a name and
            // the later one replaces the earlier.
            Files.copy(PATH, PATH.resolveSibling("chatlog_" + stamp + ".json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            ChatPatches.LOGGER.error("[SkyMe] Could not back up the chat log", exception);
        }
    }

    /**
     * Puts the logged messages back into chat once a session, each tagged {@link #RESTORED_INDICATOR},
     * followed by the session boundary line when that is on.
     */
    static void restore(Minecraft minecraft) {
        if (restored) {
            return;
        }
        restored = true;
        load(false);
        // Iterates a snapshot so any change to MESSAGES while chat receives these lines cannot
        // disturb the loop.
        List<Component> saved = List.copyOf(MESSAGES);
        // Makes modifyMessage return messages unchanged, so restored lines are not timestamped,
        // counted or logged a second time.
        ChatPatches.restoring = true;
        try {
            for (Component message : saved) {
                minecraft.gui.hud.getChat().addMessage(message, null, RESTORED_INDICATOR);
            }
            ChatPatchesConfig config = ChatPatches.config();
            // No boundary line is added when nothing was restored.
            if (config.boundary && !saved.isEmpty()) {
                // A line between the restored log and this session, naming where the session is.
                var server = minecraft.getCurrentServer();
                // The integrated-server and no-server cases both read "singleplayer"; otherwise
                // the server address replaces "$" in the boundary format.
                String where = server == null || minecraft.hasSingleplayerServer() ? "singleplayer" : server.ip;
                minecraft.gui.hud.getChat().addMessage(Component.literal(config.boundaryFormat.replace("$", where).replace('&', '\u00a7'))
                        .withColor(config.boundaryColor), null, RESTORED_INDICATOR);
            }
        } finally {
            // Reset in finally so a failure while adding messages cannot leave every later message
            // skipping the patches.
            ChatPatches.restoring = false;
        }
    }
}
