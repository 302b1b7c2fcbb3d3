package dev.altevo.skyme.features.chat.patches.gui;

import dev.altevo.skyme.features.chat.extras.ChatTabs;
import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.accessor.ChatScreenAccess;
import dev.altevo.skyme.features.chat.patches.util.ChatUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The "jump to message" action. Clears the active search and any chat-tab filter, then scrolls
 * the live buffer to the chosen message and flashes it with a fading background so it's easy to
 * spot. A jump to a message that can no longer be found shows a toast instead.
 */
public final class ChatJump {
    private static final long HOLD_MS = 800L;
    private static final long FADE_MS = 1700L;
    // Peak alphas of the flash fill and outline; both fade with the highlight strength.
    private static final int FILL_ALPHA = 70;
    private static final int OUTLINE_ALPHA = 200;
    private static final int BACKGROUND_EXTRA_WIDTH = 12;

    private static @Nullable GuiMessage highlighted = null;
    private static long highlightStart = 0L;

    /** Test hook: whether the most recent {@link #jump} resolved its target as still live. */
    private static boolean lastJumpFound = false;

    private ChatJump() {}

    /** Jumping is offered while searching or while a chat-tab filter is active. */
    public static boolean available(ChatScreenAccess screenAccess) {
        return screenAccess.skyme$isSearching() || ChatTabs.filterActive();
    }

    /** Clear search and any tab filter, then scroll the live buffer to {@code source} and flash it. */
    public static void jump(ChatScreen chatScreen, GuiMessage source) {
        ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
        ChatTabs.showAll();
        // When clearSearch changed nothing, rescaleChat still rebuilds the wrapped lines so
        // showAll above takes effect before the lookup.
        if (!((ChatScreenAccess) chatScreen).skyme$clearSearch()) {
            chat.rescaleChat();
        }
        GuiMessage target = resolve(chat.allMessages, source);
        int firstLine = -1;
        int lineCount = 0;
        if (target != null) {
            List<GuiMessage.Line> trimmed = chat.trimmedMessages;
            // A message's wrapped lines are contiguous, so stop at the first mismatch after the
            // block starts.
            for (int i = 0; i < trimmed.size(); i++) {
                if (trimmed.get(i).parent() == target) {
                    if (firstLine < 0) {
                        firstLine = i;
                    }
                    lineCount++;
                } else if (firstLine >= 0) {
                    break;
                }
            }
        }
        // Both fields are reset even on failure, so a missed jump drops the previous flash.
        lastJumpFound = firstLine >= 0;
        highlighted = null;
        if (!lastJumpFound) {
            ChatPatches.pushInfoToast(
                    Component.translatable("skyme.chatpatches.context.jump"),
                    Component.translatable("skyme.chatpatches.context.jumpGone"));
            return;
        }
        // scrollChat moves relative to the current position, so reset first to make the offset
        // absolute.
        chat.resetChatScroll();
        chat.scrollChat(scrollFor(firstLine, lineCount, chat.getLinesPerPage()));
        highlighted = target;
        highlightStart = Util.getMillis();
    }

    /** Scroll offset that centres the block when it fits, and ends the page at its last line otherwise. */
    private static int scrollFor(int firstLine, int lineCount, int linesPerPage) {
        // With 10 lines per page and 4 lines at index 20: 20 - 3 = 17. With 12 lines at 20: 20 +
        // 12 - 10 = 22.
        return lineCount >= linesPerPage
                ? firstLine + lineCount - linesPerPage
                : firstLine - (linesPerPage - lineCount) / 2;
    }

    /**
     * Matches by identity first, then by equal addedTime and text, then by part 1. The last pass
     * skips older messages and those with an empty part 2.
     */
    private static @Nullable GuiMessage resolve(List<GuiMessage> messages, GuiMessage source) {
        for (GuiMessage guiMessage : messages) {
            if (guiMessage == source) {
                return guiMessage;
            }
        }
        String sourceString = source.content().getString();
        for (GuiMessage guiMessage : messages) {
            if (guiMessage.addedTime() == source.addedTime() && sourceString.equals(guiMessage.content().getString())) {
                return guiMessage;
            }
        }
        String sourceTime = ChatUtil.getPart(source.content(), 1).getString();
        // Without a part 1 the last pass would have nothing to compare.
        if (sourceTime.isEmpty()) {
            return null;
        }
        for (GuiMessage guiMessage : messages) {
            if (guiMessage.addedTime() < source.addedTime()
                    || ChatUtil.getPart(guiMessage.content(), 2).getString().isEmpty()) {
                continue;
            }
            if (sourceTime.equalsIgnoreCase(ChatUtil.getPart(guiMessage.content(), 1).getString())) {
                return guiMessage;
            }
        }
        return null;
    }

    /** Draw the flash highlight (if any, and still visible) behind the resolved message. */
    public static void extractHighlight(GuiGraphicsExtractor graphics) {
        // Call strength() before the null check: it clears highlighted once the flash has expired,
        // so the check then stops drawing.
        float strength = strength();
        if (highlighted == null) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        ChatComponent chat = minecraft.gui.hud.getChat();
        List<GuiMessage.Line> trimmed = chat.trimmedMessages;
        // chatScrollbarPos is the index of the first displayed line.
        int scrollPos = chat.chatScrollbarPos;
        int linesPerPage = chat.getLinesPerPage();
        int firstLine = -1;
        int lastLine = -1;
        // Only the visible page is scanned, so firstLine and lastLine are page-relative row
        // indices.
        for (int index = 0; index < linesPerPage && scrollPos + index < trimmed.size(); index++) {
            if (trimmed.get(scrollPos + index).parent() == highlighted) {
                if (firstLine < 0) {
                    firstLine = index;
                }
                lastLine = index;
            }
        }
        if (firstLine < 0) {
            return; // scrolled out of the visible pane; nothing to flash
        }
        float scale = (float) chat.getScale();
        int lineHeight = chat.getLineHeight();
        int y2 = Mth.floor((minecraft.getWindow().getGuiScaledHeight() - 40) / scale)
                - ChatPatches.config().calcDynamicChatShift();
        int backgroundLeft = 0;
        int backgroundWidth = Mth.ceil(chat.getWidth() / scale) + BACKGROUND_EXTRA_WIDTH;
        // Rows stack upward from y2. With lineHeight 9 and rows 1 to 2, the top is y2 - 27 and the
        // height is 18.
        int highlightY1 = y2 - (lastLine + 1) * lineHeight;
        int highlightHeight = (lastLine - firstLine + 1) * lineHeight;
        int base = ChatPatches.config().contextOutlineColor;
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        graphics.fill(backgroundLeft, highlightY1, backgroundWidth, highlightY1 + highlightHeight,
                ARGB.color(Math.round(FILL_ALPHA * strength), base));
        graphics.outline(backgroundLeft, highlightY1, backgroundWidth, highlightHeight,
                ARGB.color(Math.round(OUTLINE_ALPHA * strength), base));
        graphics.pose().popMatrix();
    }

    private static float strength() {
        long held = Util.getMillis() - highlightStart;
        // The flash ends 2500 ms after the jump.
        if (held >= HOLD_MS + FADE_MS) {
            highlighted = null;
            return 0F;
        }
        // At 1650 ms: 1 - 850 / 1700 = 0.5.
        return held <= HOLD_MS ? 1F : 1F - (held - HOLD_MS) / (float) FADE_MS;
    }

    public static @Nullable GuiMessage highlightedForTesting() {
        return highlighted;
    }

    public static boolean lastJumpFoundForTesting() {
        return lastJumpFound;
    }
}
