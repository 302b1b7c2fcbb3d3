/*
 * Adds channel tabs above the open chat and filters chat lines by the selected tab. Pressing a tab
 * button runs select, which stores the static current tab, may send a channel command and rescales
 * the chat; the labels are then restyled. shows and visibleOnly are the per-line entry points.
 * Each line is reduced to plain text and tested with matches. Separator lines are kept only when a
 * matching message has the same addedTime, using a tick set that is cached and extended
 * incrementally.
 */
package dev.altevo.skyme.features.chat.extras;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class ChatTabs {

    static final int TAB_HEIGHT = 15;
    static final int TAB_SPACING = 1;
    static final int TAB_LABEL_PADDING = 10;

    /** Plain-text chat messages sent by a user (vs the server). */
    private static final Pattern USER_MESSAGE = Pattern.compile(
            "^(?:(?:Party|Guild|Co-op|Officer) > |(?:To|From) |Friend > )?" // channel prefix
                    + "(?:\\[[^]]+] )*[a-zA-Z0-9_]{1,16}(?: \\[[^]]+])?: .*"); // rank(s), name, guild tag

    /**
     * Matches a trailing count such as " (×3)", so "Hello (×3)" becomes "Hello" in plain.
     */
    private static final Pattern COMPACT_SUFFIX = Pattern.compile(" \\(×\\d+\\)$");

    private static final String SEPARATOR_CHARS = "-—=▬";

    public enum Tab {
        ALL("All", "chat a"),
        USER("Players", ""),
        PARTY("Party", "chat p"),
        GUILD("Guild", "chat g"),
        PM("Private", ""),
        COOP("Co-op", "chat skyblock-coop");

        final String label;
        /**
         * The channel command that select sends when switchChannel is on. It is empty for USER and
         * PM, so nothing is sent for them.
         */
        final String command;

        Tab(String label, String command) {
            this.label = label;
            this.command = command;
        }
    }

    private static Tab current = Tab.ALL;
    /**
     * Buttons from the last addButtons call, in Tab declaration order. updateLabels relies on that
     * order to pair each button with its tab.
     */
    private static List<Button> tabButtons = List.of();

    /** Tests can enable tabs off-Hypixel. */
    static boolean forceForTesting = false;

    /**
     * Holds the addedTime values of non-separator lines that match cacheTab. A separator is shown
     * only if its own addedTime is in this set.
     */
    private static final IntOpenHashSet matchingTicks = new IntOpenHashSet();
    /**
     * The four cache fields record the tab, list object, first entry and size that matchingTicks
     * was built from. cacheSize starts at -1 so no real size matches before the first build.
     */
    @Nullable
    private static Tab cacheTab = null;
    @Nullable
    private static List<GuiMessage> cacheList = null;
    @Nullable
    private static GuiMessage cacheHead = null;
    private static int cacheSize = -1;

    private ChatTabs() {
    }

    static ChatExtrasConfig.ChatTabs config() {
        return SkyMeConfigManager.get().chatExtras.chatTabs;
    }

    static boolean shown() {
        return config().enabled && (SkyblockState.isOnHypixel() || forceForTesting);
    }

    /** Cheap gate: whether a tab other than ALL is filtering chat. */
    public static boolean filterActive() {
        return shown() && current != Tab.ALL;
    }

    public static Tab current() {
        return current;
    }

    /** The hot-path predicate. Exceptions fail open: a broken filter must never hide lines silently. */
    public static boolean shows(GuiMessage message, List<GuiMessage> allMessages) {
        // Returns early when no filter applies, so with ALL selected or tabs hidden the only cost
        // is the shown() check.
        if (!filterActive()) {
            return true;
        }
        try {
            return showsInTab(message, allMessages);
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static boolean showsInTab(GuiMessage message, List<GuiMessage> allMessages) {
        String text = plain(message);
        // A divider carries no channel text of its own. It is kept when some matching message has
        // the same addedTime, so dividers added together with matching lines stay visible.
        if (isSeparator(text)) {
            updateMatchingTicks(allMessages);
            return matchingTicks.contains(message.addedTime());
        }
        return matches(current, text);
    }

    private static void updateMatchingTicks(List<GuiMessage> allMessages) {
        GuiMessage head = allMessages.isEmpty() ? null : allMessages.getFirst();
        if (cacheTab == current && cacheList == allMessages && head == cacheHead
                && allMessages.size() == cacheSize) {
            return;
        }
        int fromIndex = -1;
        // With the same tab and list, looks for the old first entry among the first 512 entries,
        // so only entries now in front of it need scanning.
        if (cacheTab == current && cacheList == allMessages && cacheHead != null) {
            int limit = Math.min(allMessages.size(), 512);
            for (int i = 0; i < limit; i++) {
                if (allMessages.get(i) == cacheHead) {
                    fromIndex = i;
                    break;
                }
            }
        }
        // Rebuilds from the whole list when the old head is not found, or when the tab or list has
        // changed.
        if (fromIndex < 0) {
            matchingTicks.clear();
            fromIndex = allMessages.size();
        }
        // Scans only indices below fromIndex. For example, if two lines were inserted at the
        // front, the old head sits at index 2 and only indices 0 and 1 are checked.
        for (int i = 0; i < fromIndex; i++) {
            GuiMessage entry = allMessages.get(i);
            String plain = plain(entry);
            if (!isSeparator(plain) && matches(current, plain)) {
                matchingTicks.add(entry.addedTime());
            }
        }
        cacheTab = current;
        cacheList = allMessages;
        cacheHead = head;
        cacheSize = allMessages.size();
    }

    public static List<GuiMessage> visibleOnly(List<GuiMessage> candidates, List<GuiMessage> allMessages) {
        if (!filterActive()) {
            return candidates;
        }
        List<GuiMessage> result = new ArrayList<>();
        for (GuiMessage message : candidates) {
            if (shows(message, allMessages)) {
                result.add(message);
            }
        }
        return result;
    }

    static String plain(GuiMessage message) {
        // Flattens the component to text, strips formatting codes, removes a compact count and
        // trims. A null from stripFormatting becomes the empty string.
        String flattened = ChatPatchesHooks.messageText(message.content());
        String text = ChatFormatting.stripFormatting(flattened);
        if (text == null) {
            return "";
        }
        // Compacted lines carry a count suffix that no channel pattern accounts for.
        return COMPACT_SUFFIX.matcher(text).replaceAll("").trim();
    }

    /**
     * Needs at least 5 characters. A line made only of SEPARATOR_CHARS counts, such as "-----".
     * Otherwise it needs 10 or more characters with a separator character at both ends, so "--
     * Hello --" counts but "- hi -" does not.
     */
    static boolean isSeparator(String plain) {
        if (plain.length() < 5) {
            return false;
        }
        boolean pure = true;
        for (int i = 0; i < plain.length(); i++) {
            if (SEPARATOR_CHARS.indexOf(plain.charAt(i)) < 0) {
                pure = false;
                break;
            }
        }
        if (pure) {
            return true;
        }
        // A designed divider, not a chat line that happens to start/end with a hyphen.
        return plain.length() >= 10
                && SEPARATOR_CHARS.indexOf(plain.charAt(0)) >= 0
                && SEPARATOR_CHARS.indexOf(plain.charAt(plain.length() - 1)) >= 0;
    }

    /**
     * Tests one stripped line against a tab. USER accepts an optional channel prefix, any
     * bracketed ranks, a name of 1-16 letters, digits or underscores, and then ": "; for example,
     * "Party > [MVP+] Steve: hi" matches. The other tabs check fixed prefixes and exact server
     * texts, and ALL accepts everything.
     */
    static boolean matches(Tab tab, String plain) {
        return switch (tab) {
            case ALL -> true;
            case USER -> USER_MESSAGE.matcher(plain).matches();
            case PARTY -> plain.startsWith("Party > ") || plain.startsWith("P > ")
                    || plain.contains("has invited you to join their party!")
                    || plain.contains("to the party! They have 60 seconds to accept.")
                    || plain.contains("has disbanded the party!")
                    || plain.startsWith("The party was transferred to ")
                    || plain.equals("The party was disbanded because all invites expired and the party was empty")
                    || plain.endsWith("joined the party.")
                    || plain.endsWith("has left the party.")
                    || plain.endsWith("has been removed from the party.")
                    || plain.equals("You are now in the PARTY channel")
                    || plain.equals("You must be in a party to join the party channel!");
            case GUILD -> plain.startsWith("Guild > ") || plain.startsWith("G > ")
                    || plain.equals("You are now in the GUILD channel");
            case PM -> plain.startsWith("To ") || plain.startsWith("From ")
                    || plain.startsWith("Friend > ");
            case COOP -> plain.startsWith("Co-op > ")
                    || plain.equals("You are now in the SKYBLOCK CO-OP channel");
        };
    }

    static void select(Tab tab) {
        // Reselecting the current tab does nothing, so no command is resent and the chat is not
        // rescaled.
        if (tab == current) {
            return;
        }
        current = tab;
        // No command is sent for tabs without one, or while tests force tabs on.
        if (config().switchChannel && !tab.command.isEmpty() && !forceForTesting) {
            Scheduler.sendCommand(tab.command);
        }
        Minecraft.getInstance().gui.hud.getChat().rescaleChat();
    }

    /** Unconditionally resets the selected tab to ALL. */
    public static void showAll() {
        current = Tab.ALL;
        updateLabels();
    }

    /** Selects a tab without sending a channel command. */
    static void selectForTesting(Tab tab) {
        current = tab;
        Minecraft.getInstance().gui.hud.getChat().rescaleChat();
    }

    /**
     * Adds one button per tab in a row above the focused chat area, 40 pixels from the bottom
     * plus the scaled chat height.
     */
    public static void addButtons(
            int chatStartX,
            int screenHeight,
            Consumer<AbstractWidget> addWidget,
            Runnable onTabChanged
    ) {
        // Adds no buttons when tabs are disabled or the player is off Hypixel and tabs are not
        // forced.
        if (!shown()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        List<Button> buttons = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        // Focused chat height scaled by the chat scale. For example, a 180-pixel height on a
        // 480-high screen gives y = 480 - 40 - 180 - 15 - 2 = 243, clamped to at least 2.
        int chatHeight = (int) Math.round(ChatComponent.getHeight(
                minecraft.options.chatHeightFocused().get()) * minecraft.options.chatScale().get());
        int x = 2;
        int y = Math.max(2, screenHeight - 40 - chatHeight - TAB_HEIGHT - 2);
        for (Tab tab : Tab.values()) {
            // Each button is its label width plus 10 pixels, never below 15, with 1 pixel of
            // spacing between buttons.
            int width = Math.max(TAB_HEIGHT, font.width(tab.label) + TAB_LABEL_PADDING);
            // select updates current before updateLabels runs, so the new tab gets the highlighted
            // label. The caller is notified last.
            Button button = Button.builder(label(tab), pressed -> {
                        select(tab);
                        updateLabels();
                        onTabChanged.run();
                    })
                    .bounds(x, y, width, TAB_HEIGHT)
                    .build();
            buttons.add(button);
            addWidget.accept(button);
            x += width + TAB_SPACING;
        }
        tabButtons = buttons;
    }

    private static void updateLabels() {
        Tab[] tabs = Tab.values();
        // Indexes Tab.values() by button position, which assumes one button per tab in declaration
        // order.
        for (int i = 0; i < tabButtons.size(); i++) {
            tabButtons.get(i).setMessage(label(tabs[i]));
        }
    }

    private static Component label(Tab tab) {
        return tab == current
                ? Component.literal(tab.label).withStyle(ChatFormatting.YELLOW, ChatFormatting.UNDERLINE)
                : Component.literal(tab.label);
    }
}
