/*
 * Builds and draws a small menu of actions for one chat message, owned by a ChatScreen that passes
 * clicks and render calls to it. open records the message and position and rebuilds the option
 * list; mouseClicked runs the row under the cursor and always closes; extractRenderState draws
 * rows of fixed height below the click point, with the message's time part above them. Each option
 * captures its message in a lambda, so an action works on the clicked line even after the menu has
 * closed.
 */
package dev.altevo.skyme.features.chat.patches.gui;

import dev.altevo.skyme.features.chat.ChatHeads;
import dev.altevo.skyme.features.chat.customrank.CustomRank;
import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.chat.patches.util.ChatUtil;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * The right-click menu over a chat message: copy its text (with the time it came in), reply to its
 * sender, delete it (after a confirmation, when so configured), or jump to it (while searching or
 * filtering by tab).
 */
public class ContextMenu {
    /**
     * Row height in GUI pixels; both the click hit test and the drawing rely on it.
     */
    private static final int ROW = 12;
    private static final int WIDTH = 90;

    /** One menu line and what it does. */
    public record Option(Component label, Runnable action) {
    }

    private final ChatScreen screen;
    /**
     * Non-null exactly while the menu is open.
     */
    private @Nullable GuiMessage target;
    private final List<Option> options = new ArrayList<>();
    private int x;
    private int y;

    public ContextMenu(ChatScreen screen) {
        this.screen = screen;
    }

    public boolean isOpen() {
        return target != null;
    }

    public @Nullable GuiMessage target() {
        return target;
    }

    public List<Option> options() {
        return options;
    }

    /** Opens the menu for {@code message} at the cursor. */
    public void open(GuiMessage message, int x, int y, boolean jumpAvailable) {
        this.target = message;
        this.x = x;
        this.y = y;
        // The list is rebuilt on every open so options can depend on the message, as Reply depends
        // on finding a sender.
        options.clear();
        options.add(new Option(Component.literal("Copy"), () -> Minecraft.getInstance().keyboardHandler
                .setClipboard(CustomRank.forCopy(ChatPatchesHooks.messageText(message.content())))));
        options.add(new Option(Component.literal("Copy with time"), () -> Minecraft.getInstance().keyboardHandler
                .setClipboard(CustomRank.forCopy(withTime(message)))));
        // Formatting codes are stripped first so the sender is read from plain text.
        ChatHeads.Sender sender = ChatHeads.sender(ChatFormatting.stripFormatting(ChatPatchesHooks.messageText(message.content())));
        if (sender != null) {
            options.add(new Option(Component.literal("Reply"), () -> Minecraft.getInstance().gui
                    .setScreen(new ChatScreen(ChatPatches.config().contextReplyFormat.replace("$", sender.name()), false))));
        }
        options.add(new Option(Component.literal("Delete"), () -> {
            if (!ChatPatches.config().contextDeletionWarning) {
                delete(message);
                return;
            }
            // Confirming and cancelling both return to the chat screen that owns the menu.
            Minecraft.getInstance().gui.setScreen(new ConfirmScreen(yes -> {
                if (yes) {
                    delete(message);
                }
                Minecraft.getInstance().gui.setScreen(screen);
            }, Component.literal("Delete this message?"), message.content()));
        }));
        if (jumpAvailable) {
            options.add(new Option(Component.translatable("skyme.chatpatches.context.jump"), () -> ChatJump.jump(screen, message)));
        }
    }

    public void close() {
        target = null;
        options.clear();
    }

    /** The message's text after the time it came in, in the context time format (its whole line when that time is unknown). */
    private static String withTime(GuiMessage message) {
        Date received = ChatPatchesHooks.received(message.content());
        // An unknown time falls back to the whole line, which may include its time and counter
        // parts.
        return received == null ? message.content().getString()
                : new SimpleDateFormat(ChatPatches.config().contextTimeFormat).format(received) + " " + ChatPatchesHooks.messageText(message.content());
    }

    private static void delete(GuiMessage message) {
        Minecraft minecraft = Minecraft.getInstance();
        // Matches by identity and removes at most one line, so a line with identical text
        // elsewhere stays.
        ChatPatchesHooks.removeMessages(minecraft.gui.hud.getChat(), candidate -> candidate == message, 1);
        if (ChatPatches.config().contextDeletionSizzle) {
            SkyMeSounds.play(SkyMeSound.CHAT_DELETE_SIZZLE,
                    () -> minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.FIRE_EXTINGUISH, 1.0F)));
        }
    }

    /** Runs the option under the cursor; any click closes the menu. Returns whether the menu took the click. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!isOpen()) {
            return false;
        }
        // Height grows with the option count; with five options the box spans 60 pixels below y.
        boolean inside = mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + options.size() * ROW;
        if (inside) {
            // The row index is the offset divided by the row height: y 100 and mouseY 125 give 2,
            // the third option.
            options.get((int) ((mouseY - y) / ROW)).action().run();
        }
        // Closes after the action runs, including when the action has just opened another screen.
        close();
        // A click outside still closes the menu but is reported as not taken, so the screen can
        // handle it.
        return inside;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        if (!isOpen()) {
            return;
        }
        int height = options.size() * ROW;
        graphics.fill(x, y, x + WIDTH, y + height, 0xF0101010);
        // Forces full alpha onto the configured RGB outline colour.
        graphics.outline(x, y, WIDTH, height, 0xFF000000 | ChatPatches.config().contextOutlineColor);
        for (int i = 0; i < options.size(); i++) {
            int rowY = y + i * ROW;
            if (mouseX >= x && mouseX < x + WIDTH && mouseY >= rowY && mouseY < rowY + ROW) {
                // Highlights the hovered row with a translucent fill inset one pixel from each
                // side.
                graphics.fill(x + 1, rowY, x + WIDTH - 1, rowY + ROW, 0x40FFFFFF);
            }
            graphics.text(font, options.get(i).label(), x + 4, rowY + 2, 0xFFFFFFFF);
        }
        // Part 0 is the time prefix added by ChatPatches.modifyMessage; it is empty when
        // timestamps were off or the line was not built.
        String time = ChatUtil.getPart(target.content(), 0).getString();
        if (!time.isEmpty()) {
            // Drawn 10 pixels above the menu's top edge.
            graphics.text(font, time.strip(), x + 4, y - 10, 0xFFA0A0A0);
        }
    }
}
