/*
 * Shows route progress text in one of three configured ways: not at all, as a HUD line, or as a
 * single chat line that is replaced on each update. sendPathFindMessage is the entry point; it
 * marks navigation active and stores or sends the text. The HUD element renders guiText only while
 * active or within the linger window after the last message. init registers the element and, on
 * inventory screens, a left-click handler that cancels navigation when the click lands on the
 * visible element. onTick clears stale GUI text when the mode changes.
 */
package dev.altevo.skyme.util.graph;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CrimsonStorageConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

public final class NavigationFeedback {
    public static final String HUD_ID = "navigation_feedback";
    /**
     * Grace period after the last message during which isActive stays true, even after
     * setNavInactive.
     */
    private static final long ACTIVE_LINGER_MILLIS = 3_000L;

    private static @Nullable String guiText = null;

    /**
     * Time of the last chat line sent, used to throttle updates that are not important.
     */
    private static long lastChatMessageSent = 0L;
    private static boolean navActive = false;
    private static long navLastActive = 0L;
    /** The last chat line, so its replacement can remove it. */
    private static @Nullable Component lastChatLine = null;

    /** Mode last seen by {@link #onTick}, to clear the GUI text when it changes. */
    private static CrimsonStorageConfig.@Nullable FeedbackMode lastMode = null;

    private NavigationFeedback() {}

    /**
     * Read fresh on each call, so config changes take effect on the next message or tick.
     */
    private static CrimsonStorageConfig.Pathfind config() {
        return SkyMeConfigManager.get().crimsonStorage.pathfind;
    }

    static void init() {
        HudManager.register(new Element());

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof InventoryScreen)) {
                return;
            }
            // Returning false consumes the click so the inventory does not also handle it; true
            // lets it through.
            ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> {
                if (click.button() != 0 || !isActive()
                        || config().feedbackMode != CrimsonStorageConfig.FeedbackMode.GUI || guiText == null) {
                    return true;
                }
                // Finds this class's element by id to get its current placement; only the first
                // match is checked.
                for (HudElement element : HudManager.elements()) {
                    if (!element.id.equals(HUD_ID)) {
                        continue;
                    }
                    // A hidden element does not intercept clicks; bounds is taken in non-editing
                    // layout.
                    if (!HudManager.hiddenByPlayer(element)
                            && HudManager.bounds(element, false).contains(click.x(), click.y())) {
                        IslandGraphs.manualCancel();
                        return false;
                    }
                    return true;
                }
                return true;
            });
        });
    }

    static void onTick() {
        CrimsonStorageConfig.FeedbackMode mode = config().feedbackMode;
        if (mode != lastMode) {
            lastMode = mode;
            // Drops text from the previous mode so switching back to GUI does not show an old
            // line.
            guiText = null;
        }
    }

    private static boolean isActive() {
        // For example, with the last message 1000 ms ago and navActive false, the HUD stays active
        // for 2000 ms more.
        return navActive || (System.currentTimeMillis() - navLastActive < ACTIVE_LINGER_MILLIS);
    }

    public static void setNavInactive() {
        navActive = false;
    }

    public static boolean sendPathFindMessage(
            String message,
            boolean important,
            boolean customColor
    ) {
        navActive = true;
        navLastActive = System.currentTimeMillis();

        // Returns whether the message was shown: false for NONE and for throttled chat.
        return switch (config().feedbackMode) {
            case NONE -> false;
            case GUI -> {
                guiText = message;
                yield true;
            }
            case CHAT -> sendChatFeedback(message, important, customColor);
        };
    }

    private static boolean sendChatFeedback(String msg, boolean important, boolean customColor) {
        long now = System.currentTimeMillis();
        // Important messages bypass the throttle. For example, with an interval of 1000 ms, an
        // ordinary message 400 ms after the last one is dropped and the timestamp stays unchanged.
        if (!important && now - lastChatMessageSent < config().chatUpdateInterval.millis) {
            return false;
        }
        MutableComponent line = Component.literal(msg);
        // This flag adds only the click-to-stop command and hover text; no colour is applied here.
        if (customColor) {
            line.withStyle(s -> s
                    .withClickEvent(new ClickEvent.RunCommand("/skymenav stop"))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to stop the route")))
            );
        }
        replaceChatLine(SkyMe.prefix().append(line));
        // Updated even when replaceChatLine returned early because there was no player.
        lastChatMessageSent = now;
        return true;
    }

    /**
     * Adds {@code newLine} and removes the previous one, so a long route stays a single
     * live-updating line rather than scrolling the chat.
     */
    private static void replaceChatLine(Component newLine) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        ChatComponent chat = client.gui.hud.getChat();
        Component previous = lastChatLine;
        if (previous != null) {
            // Every chat message matching the previous line is removed, with no count limit.
            ChatPatchesHooks.removeMessages(
                    chat,
                    m -> ChatPatchesHooks.isMessage(m.content(), previous),
                    Integer.MAX_VALUE
            );
        }
        // The stored component includes the prefix, so the next removal matches exactly what was
        // added.
        lastChatLine = newLine;
        chat.addClientSystemMessage(newLine);
    }

    public static @Nullable String guiTextForTesting() {
        return guiText;
    }

    /** HUD is only displayed when mode is equal to GUI */
    private static final class Element extends HudElement {
        /**
         * Sample text shown while the HUD layout is being edited.
         */
        private static final String PREVIEW = "§eRoute to §5Barbarian Undercover Agent §f[§e52.5§f] §f(§c38.2%§f)";

        Element() {
            super(HUD_ID, Component.translatable("skyme.crimson.navigationFeedback.hud"));
        }

        @Override
        public boolean isEnabled() {
            return config().feedbackMode == CrimsonStorageConfig.FeedbackMode.GUI;
        }

        @Override
        public boolean shouldRender() {
            return isActive() && guiText != null;
        }

        private static String text(boolean editing) {
            String string = editing ? PREVIEW : guiText;
            // Falls back to an empty string, and width then keeps at least 1.
            return string != null ? string : "";
        }

        @Override
        public int width(boolean editing) {
            return Math.max(1, Minecraft.getInstance().font.width(text(editing)));
        }

        @Override
        public int height(boolean editing) {
            return 10;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean editing, float tickDelta) {
            graphics.text(Minecraft.getInstance().font, text(editing), 0, 1, -1, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // The default position is a fraction of the screen size; for example, a width of 1280
            // gives x 139.
            return Math.round(screenWidth * 0.10859375f);
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            // For example, a height of 720 gives 702.8, which rounds to y 703.
            return Math.round(screenHeight * 0.97610843f);
        }
    }
}
