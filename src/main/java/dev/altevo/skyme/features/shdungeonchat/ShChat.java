package dev.altevo.skyme.features.shdungeonchat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.CommandLinks;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/**
 * SkyHanni-style chat message helpers that do not exist in {@link MiscText}: client-side output with
 * the SkyMe prefix, clickable/hoverable messages, message removal and a few chat-inspection helpers.
 */
public final class ShChat {

    /**
     * No instances: static chat helpers only.
     */
    private ShChat() {
    }

    /** Prints a {@code §e} message with the SkyMe chat prefix. */
    public static void chat(String message) {
        chat(message, true);
    }

    public static void chat(String message, boolean prefix) {
        // With the prefix the text is forced to §e after the prefix. Without it the message is
        // added as given, with no colour code prepended.
        add(prefix ? SkyMe.prefix().append(Component.literal("§e" + message)) : Component.literal(message));
    }

    /** Prints a yellow message that runs {@code command} when clicked and shows {@code hover} on hover. */
    public static void clickableChat(String message, String command, String hover, boolean prefix) {
        MutableComponent component = Component.literal(message)
            .withStyle(s -> s.withColor(ChatFormatting.YELLOW).withClickEvent(CommandLinks.click(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
        add(prefix ? SkyMe.prefix().append(component) : component);
    }

    /**
     * Hover lines are joined with newlines, so an empty list gives empty hover text. The click
     * action is attached only when command is non-null.
     */
    public static void hoverableChat(String message, List<String> hoverLines, @Nullable String command, boolean prefix) {
        MutableComponent component = Component.literal(message).withStyle(s -> {
            Style styled = s.withColor(ChatFormatting.YELLOW)
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(String.join("\n", hoverLines))));
            return command != null ? styled.withClickEvent(CommandLinks.click(command)) : styled;
        });
        add(prefix ? SkyMe.prefix().append(component) : component);
    }

    /**
     * Messages are dropped silently while there is no player, for example on the title screen,
     * instead of being queued.
     */
    private static void add(Component component) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.gui.hud.getChat().addClientSystemMessage(component);
        }
    }

    /** The text of a chat line's content component. */
    public static String chatMessage(GuiMessage message) {
        return MiscText.chatMessage(ChatPatchesHooks.messageComponent(message.content()));
    }

    /** Whether the chat message was sent within the last {@code millis} milliseconds. */
    public static boolean sentWithin(GuiMessage message, long millis) {
        // Elapsed GUI ticks times 50 ms per tick. For example, 30 ticks ago is 1500 ms, so
        // sentWithin(message, 2000) is true and sentWithin(message, 1500) is false because the
        // check is strict.
        return (Minecraft.getInstance().gui.hud.getGuiTicks() - message.addedTime()) * 50L < millis;
    }

    /** Whether the text is blank once colors, resets and whitespace are removed. */
    public static boolean isEmpty(String message) {
        return MiscText.trimWhiteSpace(MiscText.removeResets(MiscText.removeColor(message))).isEmpty();
    }

    /**
     * Deletes chat lines matching {@code match}.
     *
     * @param depth how far back in the chat to look
     */
    public static void deleteMessages(int depth, Predicate<GuiMessage> match) {
        // Matching and how far back depth reaches are handled by ChatPatchesHooks. This method
        // only targets the HUD chat.
        ChatPatchesHooks.removeMessages(Minecraft.getInstance().gui.hud.getChat(), match, depth);
    }
}
