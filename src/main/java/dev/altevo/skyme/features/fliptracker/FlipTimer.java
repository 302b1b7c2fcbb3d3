package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.features.tools.MarketItemScreen;
import dev.altevo.skyme.features.tools.ToolsScreen;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;

/**
 * The flipping clock: counts time while a flipping screen is open and the player is not idle, per
 * session and on the profile.
 */
public final class FlipTimer {
    /**
     * With no input for this long the clock stops: a click, a key or mouse movement counts as input.
     */
    static final long IDLE_MS = 10_000;

    /**
     * A menu title on the flipper's routes.
     */
    private static final Pattern FLIP_MENU =
            Pattern.compile("(?i)bazaar|auction|\\bbin\\b|\\bbids?\\b|confirm|manage|order|instantly"
                    + "|\\bsell|\\bbuy|\u279c");

    /**
     * Set when the class loads, then moved by resetSession.
     */
    private static long sessionStart = System.currentTimeMillis();
    private static long sessionMs;
    /**
     * Whether the player paused the clock.
     */
    private static boolean paused;
    private static long lastInputAt;
    private static long lastTickAt;
    /**
     * NaN means there is no earlier position yet, so the first reading is never taken as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;

    private FlipTimer() {
    }

    static void init() {
        // The listeners are attached to every screen as it opens, so a click or key on any screen
        // counts as input.
        ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
            ScreenMouseEvents.beforeMouseClick(screen)
                    .register((s, event) -> lastInputAt = FlipTracker.now());
            ScreenKeyboardEvents.afterKeyPress(screen)
                    .register((s, event) -> lastInputAt = FlipTracker.now());
        });
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> FlipTracker.safe(
                "flipping timer", () -> tick(minecraft)));
    }

    /**
     * Counts the real time elapsed since the last tick, clamped to a second so a stalled client
     * does not add a long gap; mouse movement over a screen counts as input.
     */
    private static void tick(Minecraft minecraft) {
        long now = FlipTracker.now();
        // The first tick adds nothing, a backwards clock adds 0, and gaps are capped. For example,
        // a 50 ms tick adds 50, while a 5 s stall adds 1,000.
        long elapsed = lastTickAt == 0 ? 0 : Math.clamp(now - lastTickAt, 0, 1000);
        // This is updated even when the clock is not counting, so time spent not counting is never
        // credited later.
        lastTickAt = now;
        Screen screen = minecraft.gui.screen();
        // Mouse movement is only watched while a screen is open.
        if (screen != null) {
            double xpos = minecraft.mouseHandler.xpos();
            double ypos = minecraft.mouseHandler.ypos();
            if (!Double.isNaN(lastMouseX) && (xpos != lastMouseX || ypos != lastMouseY)) {
                lastInputAt = now;
            }
            lastMouseX = xpos;
            lastMouseY = ypos;
        }
        if (elapsed > 0 && counting(screen, now)) {
            add(elapsed);
        }
    }

    /**
     * Whether the clock runs now: flipping mode is on and not paused, the tracker is active, a
     * flipping screen is open and the last input is recent.
     */
    static boolean counting(
            Screen screen,
            long now
    ) {
        // With the last input at 0, now 10,000 still counts and 10,001 does not.
        return FlipTracker.config().flippingMode && !paused && FlipTracker.active() && flipScreen(screen)
                && now - lastInputAt <= IDLE_MS;
    }

    static boolean flipScreen(Screen screen) {
        if (screen == null) {
            return false;
        }
        // These screens count whatever their title.
        if (screen instanceof AbstractSignEditScreen || screen instanceof FlipHistoryScreen
                || screen instanceof InvestmentsScreen || screen instanceof MarketItemScreen
                || screen instanceof ToolsScreen) {
            return true;
        }
        // Other container screens count only when their formatting-stripped title matches
        // FLIP_MENU anywhere, ignoring case.
        return screen instanceof AbstractContainerScreen
                && FLIP_MENU.matcher(ChatFormatting.stripFormatting(screen.getTitle().getString())).find();
    }

    /**
     * Credits milliseconds to the flipping time, on the profile and the session alike.
     */
    static void add(long ms) {
        // The session total grows even with no profile; the profile total grows only when there is
        // one.
        sessionMs += ms;
        FlipData.Profile profile = FlipTracker.profile();
        if (profile != null) {
            profile.flippingMs += ms;
            // The profile's time changed, so it is flagged for saving.
            FlipTracker.markDirty();
        }
    }

    /**
     * A purchase resumes a paused clock.
     */
    static void purchased() {
        // A purchase can only resume the clock, never pause it.
        paused = false;
    }

    public static boolean paused() {
        return paused;
    }

    public static void setPaused(boolean paused) {
        FlipTimer.paused = paused;
    }

    public static long sessionStart() {
        return sessionStart;
    }

    public static long sessionMs() {
        return sessionMs;
    }

    public static long totalMs() {
        // 0 when no profile is loaded.
        FlipData.Profile profile = FlipTracker.profileOrNull();
        return profile == null ? 0 : profile.flippingMs;
    }

    /**
     * Only the session restarts; the profile's total is untouched.
     */
    public static void resetSession() {
        sessionStart = FlipTracker.now();
        sessionMs = 0;
    }

    /**
     * Test-only hook: the last input moves to now.
     */
    public static void inputForTesting() {
        lastInputAt = FlipTracker.now();
    }

    /**
     * Test-only hook: whether the clock runs over this screen now.
     */
    public static boolean countingForTesting(Screen screen) {
        return counting(screen, FlipTracker.now());
    }

    /**
     * Test-only hook: credits a span to the flipping time without a real clock.
     */
    public static void addForTesting(long ms) {
        add(ms);
    }
}
