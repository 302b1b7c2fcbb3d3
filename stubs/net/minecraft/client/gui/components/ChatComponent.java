// Stand-in for the game's chat HUD (game not available here): KEEPS every message added (newest first, in allMessages) so the launcher can print them; the trimmed lines are one per message; draws nothing; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public class ChatComponent implements dev.altevo.skyme.mixin.ChatComponentAccessor, dev.altevo.skyme.features.chat.patches.accessor.ChatComponentAccess {
    private static final int MAX_MESSAGES = 100;
    private final Minecraft minecraft;
    public final List<GuiMessage> allMessages = new ArrayList<>();
    public final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    public int chatScrollbarPos;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        addMessage(message, null, null);
    }

    public void addClientSystemMessage(Component message) {
        addMessage(message, null, GuiMessageTag.systemSinglePlayer());
    }

    public void addServerSystemMessage(Component message) {
        addMessage(message, null, null);
    }

    /** Every chat line comes in here; a client system message is known by its tag. */
    public void addMessage(Component message, @Nullable MessageSignature signature, @Nullable GuiMessageTag tag) {
        GuiMessageSource source = tag == GuiMessageTag.systemSinglePlayer() ? GuiMessageSource.SYSTEM_CLIENT : GuiMessageSource.SYSTEM_SERVER;
        GuiMessage guiMessage = new GuiMessage(minecraft.gui.hud.getGuiTicks(), message, signature, source, tag);
        allMessages.addFirst(guiMessage);
        while (allMessages.size() > MAX_MESSAGES) allMessages.removeLast();
        addMessageToDisplayQueue(guiMessage);
    }

    /** Wraps the message to the chat width; each wrapped line goes on top of the shown lines. */
    private void addMessageToDisplayQueue(GuiMessage message) {
        // Unlike the game's chat, which scrolls a focused, scrolled-up chat down by one line when
        // a message arrives, this stub leaves chatScrollbarPos unchanged here.
        int width = Mth.floor(getWidth() / getScale());
        List<FormattedCharSequence> lines = ComponentRenderUtils.wrapComponents(message.content(), width, minecraft.font);
        for (int i = 0; i < lines.size(); i++) {
            trimmedMessages.addFirst(new GuiMessage.Line(message, message.addedTime(), lines.get(i), message.tag(), i == lines.size() - 1));
        }
        while (trimmedMessages.size() > MAX_MESSAGES) trimmedMessages.removeLast();
    }

    /** The chat is focused while the chat screen is open. */
    public boolean isChatFocused() {
        return minecraft.gui.screen() instanceof ChatScreen;
    }

    private void refreshTrimmedMessages() {
        trimmedMessages.clear();
        for (GuiMessage message : allMessages.reversed()) addMessageToDisplayQueue(message);
    }

    public void rescaleChat() {
        refreshTrimmedMessages();
        resetChatScroll();
    }

    public void resetChatScroll() {
        chatScrollbarPos = 0;
    }

    public void scrollChat(int lines) {
        chatScrollbarPos = Math.max(0, Math.min(chatScrollbarPos + lines, Math.max(0, trimmedMessages.size() - getLinesPerPage())));
    }

    /** The server hides a message: it leaves the chat. */
    public void deleteMessage(MessageSignature signature) {
        if (allMessages.removeIf(message -> message.signature() != null && java.util.Arrays.equals(signature.bytes(), message.signature().bytes()))) {
            refreshTrimmedMessages();
        }
    }

    /**
     * The flag is ignored in this stub, unlike the game, which also clears the sent-message
     * history when it is true.
     */
    public void clearMessages(boolean clearSentMsgHistory) {
        allMessages.clear();
        trimmedMessages.clear();
        chatScrollbarPos = 0;
    }

    public int getWidth() {
        return getWidth(minecraft.options.chatWidth().get());
    }

    /**
     * This stub always uses the focused height setting; the game uses the unfocused height while
     * the chat is closed.
     */
    public int getHeight() {
        return getHeight(minecraft.options.chatHeightFocused().get());
    }

    public double getScale() {
        return minecraft.options.chatScale().get();
    }

    public int getLinesPerPage() {
        return getHeight() / getLineHeight();
    }

    /**
     * Fixed at 9 in this stub; the game scales the line height by the chat line spacing option.
     */
    public int getLineHeight() {
        return 9;
    }

    public static int getWidth(double setting) {
        return (int) Math.floor(setting * 280.0 + 40.0);
    }

    public static int getHeight(double setting) {
        return (int) Math.floor(setting * 160.0 + 20.0);
    }

    /** Hands each visible line to the access, as the game's chat drawing does; the stand-in draws nothing itself. */
    public void extractRenderState(ChatGraphicsAccess access, int screenHeight, int tickCount, DisplayMode mode) {
        forEachLine(new LineConsumer() {
            @Override
            public void accept(GuiMessage.Line line, int lineIndex, float opacity) {
                access.handleMessage(screenHeight - (lineIndex + 1) * getLineHeight(), opacity, line.content());
            }
        });
    }

    private void forEachLine(LineConsumer consumer) {
        int scroll = isChatFocused() ? chatScrollbarPos : 0;
        int lines = Math.min(getLinesPerPage(), trimmedMessages.size() - scroll);
        // Every line gets full opacity in this stub, unlike the game, which fades old lines out
        // while the chat is unfocused.
        for (int i = 0; i < lines; i++) consumer.accept(trimmedMessages.get(scroll + i), i, 1.0F);
    }

    private interface LineConsumer {
        void accept(GuiMessage.Line line, int lineIndex, float opacity);
    }

    /** Where the chat lines are drawn to. */
    public interface ChatGraphicsAccess {
        boolean handleMessage(int y, float opacity, FormattedCharSequence text);

        void fill(int x0, int y0, int x1, int y1, int color);

        void updatePose(Consumer<Matrix3x2f> change);
    }

    public enum DisplayMode {
        BACKGROUND,
        FOREGROUND
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public List<GuiMessage> skyme$getAllMessages() {
        return allMessages;
    }

    @Override
    public void skyme$refreshTrimmedMessages() {
        refreshTrimmedMessages();
    }

    // The mod's duck mixin (chat patches), which the game's mixin loader would apply: finds the
    // message under the cursor.

    /** Index in trimmedMessages of the line under the cursor, or -1. */
    private int skyme$lineIndex(double mouseX, double mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        double scale = getScale();
        double x = mouseX / scale - 4;
        double bottom = Mth.floor((minecraft.getWindow().getGuiScaledHeight() - 40) / scale)
                - dev.altevo.skyme.features.chat.patches.ChatPatches.config().calcDynamicChatShift();
        double y = bottom - mouseY / scale;
        if (x < 0 || x > Mth.floor(getWidth() / scale) || y < 0) {
            return -1;
        }
        int row = (int) (y / getLineHeight());
        if (row >= getLinesPerPage()) {
            return -1;
        }
        int index = row + chatScrollbarPos;
        return index < trimmedMessages.size() ? index : -1;
    }

    @Override
    public int skyme$getGuiMessageIndex(double mouseX, double mouseY) {
        int line = skyme$lineIndex(mouseX, mouseY);
        return line < 0 ? -1 : allMessages.indexOf(trimmedMessages.get(line).parent());
    }

    @Override
    public int skyme$getEoEIndex(double mouseX, double mouseY) {
        int line = skyme$lineIndex(mouseX, mouseY);
        if (line < 0) {
            return -1;
        }
        // Lines run newest first, so a message's end-of-entry line is at or below the hovered one.
        while (line > 0 && !trimmedMessages.get(line).endOfEntry()) {
            line--;
        }
        return line;
    }
}
