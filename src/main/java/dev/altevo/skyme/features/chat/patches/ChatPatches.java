/*
 * Turns each incoming chat line into a component with three siblings (time, message, repeat
 * counter) and connects the chat log to Fabric client events. init registers listeners only when
 * the standalone mod is absent: joining restores the log, leaving or stopping saves it, sent chat
 * and commands go into the log history, and every tick checks the timed save. modifyMessage
 * consumes the sender data that ChatUtil.messageData holds for the line being received, logs the
 * message before adding time and counter, and may delete an older identical line through
 * foldRepeat so the new one carries the combined count.
 */
package dev.altevo.skyme.features.chat.patches;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.patches.util.ChatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat patches: timestamps, "(xN)" compaction of repeated messages and the chat log kept across
 * sessions. Each added chat message is built into three parts (time, message, counter); see
 * {@link ChatUtil#getPart}.
 */
public final class ChatPatches {
    public static final Logger LOGGER = LoggerFactory.getLogger("SkyMe/ChatPatches");
    /**
     * Passing one fixed id to addOrUpdate makes a new toast update one still showing instead of
     * stacking beside it.
     */
    private static final SystemToast.SystemToastId TOAST_ID = new SystemToast.SystemToastId(5000L);

    /** True while the chat log is being put back, so restored messages are neither logged nor rebuilt. */
    static boolean restoring = false;
    /**
     * Starts when the class loads, so the first timed save waits a full interval.
     */
    private static long lastSave = System.currentTimeMillis();

    private ChatPatches() {
    }

    /** Off when the standalone Chat Patches mod is installed, which then does this work. */
    public static boolean active() {
        return !FabricLoader.getInstance().isModLoaded("chatpatches");
    }

    public static ChatPatchesConfig config() {
        return SkyMeConfigManager.get().chatPatches;
    }

    public static void init() {
        if (!active()) {
            return;
        }
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (config().chatlog) {
                ChatLog.restore(client);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> saveLog());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> saveLog());
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            logSent(message);
            return true;
        });
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
            // Commands reach this event without their leading slash, so it is put back to record
            // the line as typed.
            logSent("/" + command);
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            int minutes = config().chatlogSaveInterval;
            // Multiplying by a long constant keeps large intervals from overflowing int; 30
            // minutes gives 1,800,000 ms.
            if (config().chatlog && minutes > 0 && System.currentTimeMillis() - lastSave >= minutes * 60_000L) {
                saveLog();
            }
        });
    }

    private static void logSent(String message) {
        if (config().chatlog) {
            ChatLog.addHistory(message);
        }
    }

    private static void saveLog() {
        // The clock resets even when nothing is written, so the interval counts from the last
        // attempt.
        lastSave = System.currentTimeMillis();
        if (config().chatlog) {
            ChatLog.serializeIfDirty();
        }
    }

    public static void pushInfoToast(Component title, Component text) {
        SystemToast.addOrUpdate(Minecraft.getInstance().gui.toastManager(), TOAST_ID, title, text);
    }

    /**
     * Builds an incoming chat message into its time, message and counter parts, logging it and
     * folding a recent identical message into it. Called by the chat HUD's addMessage hook.
     */
    public static Component modifyMessage(ChatComponent chat, Component message) {
        // Log messages being restored pass through untouched, as does every message while the
        // standalone mod is installed.
        if (!active() || restoring) {
            return message;
        }
        ChatPatchesConfig config = config();
        Component source = message;
        ChatUtil.MessageData data = ChatUtil.messageData;
        // The cached data is reset at once so it belongs to this message only; a following message
        // without its own data then sees NIL_MESSAGE_DATA.
        ChatUtil.messageData = ChatUtil.NIL_MESSAGE_DATA;
        if (config.name && data.vanilla()) {
            // "<Name> text" gets the sender's name in the configured format.
            String text = message.getString();
            message = Component.empty().append(formatted(config.nameFormat, data.sender().name(), config.nameColor))
                    .append(text.substring(text.indexOf('>') + 1));
        }
        if (config.chatlog) {
            // Logged before the time and counter are added, so the log stores the bare message.
            ChatLog.addMessage(message);
        }
        // Identity with the shared NIL value marks a message that arrived without player message
        // data.
        boolean system = data == ChatUtil.NIL_MESSAGE_DATA;
        Date when = system ? new Date() : data.timestamp();

        MutableComponent time = Component.empty();
        // System messages get a time only when timeSystemMessages is on.
        if (config.time && (!system || config.timeSystemMessages)) {
            time = formatted(config.timeFormat, new SimpleDateFormat(config.timeDate).format(when), config.timeColor);
            if (config.hover) {
                MutableComponent hover = formatted(config.hoverFormat, new SimpleDateFormat(config.hoverDate).format(when), config.hoverColor);
                time = time.withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(hover)));
            }
        }
        // The count is 1 when nothing folds; if the removed copy showed x3, the new line shows x4.
        int count = config.counter ? 1 + foldRepeat(chat, message, config) : 1;
        MutableComponent counter = count > 1
                ? Component.literal(" ").append(formatted(config.counterFormat, Integer.toString(count), config.counterColor))
                : Component.empty();
        Component built = Component.empty().append(time).append(message).append(counter);
        return ChatPatchesHooks.built(source, built, when);
    }

    /**
     * Removes the most recent message with the same text within the compact distance (only the
     * newest message when compact chat is off) and returns its count, or 0 when there is none.
     */
    private static int foldRepeat(ChatComponent chat, Component message, ChatPatchesConfig config) {
        List<GuiMessage> messages = chat.allMessages;
        // Distance 1 checks only the newest line at index 0; a compact distance of 0 or less
        // searches the whole chat.
        int distance = config.compactChat ? (config.compactDistance <= 0 ? messages.size() : config.compactDistance) : 1;
        String text = message.getString();
        for (int i = 0; i < Math.min(distance, messages.size()); i++) {
            GuiMessage old = messages.get(i);
            // A divider line does not use up the search range: each one met raises the limit by
            // one, so distance 3 over a divider and three other lines still reaches the third of
            // them.
            if (config.counterDividerList.contains(ChatPatchesHooks.messageText(old.content()).strip())) {
                distance++;
                continue;
            }
            Component raw = ChatPatchesHooks.messageComponent(old.content());
            boolean same = raw.getString().equals(text)
                    && (!config.counterCheckStyle || raw.getStyle().equals(message.getStyle()));
            if (!same) {
                continue;
            }
            // Strips formatting codes before dropping non-digits, so the digits of section codes
            // do not join the count: " §8(§7x3§8)" becomes " (x3)" and then "3".
            String previous = ChatFormatting.stripFormatting(ChatUtil.getPart(old.content(), 2).getString()).replaceAll("\\D", "");
            // A line without a counter part was a single message, counted as 1.
            int oldCount = previous.isEmpty() ? 1 : Integer.parseInt(previous);
            GuiMessage target = old;
            // Removes by identity and at most one line.
            ChatPatchesHooks.removeMessages(chat, candidate -> candidate == target, 1);
            return oldCount;
        }
        return 0;
    }

    /** {@code format} with "$" replaced by {@code value}, "&amp;" codes turned into section codes, in {@code color}. */
    private static MutableComponent formatted(String format, String value, int color) {
        return Component.literal(format.replace("$", value).replace('&', '\u00a7')).withColor(color);
    }
}
