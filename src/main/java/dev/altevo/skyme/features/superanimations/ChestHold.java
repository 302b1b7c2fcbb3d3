package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Covers a Croesus chest menu until its contents have been read and its Chest Reel has played.
 */
public final class ChestHold extends Screen {

    /** Ticks to wait for a chest's contents to arrive before giving up on it. */
    private static final int WAIT_TICKS = 20;

    /**
     * The hold on screen, or the last one until its removed() clears it; the statics below let
     * other features query it.
     */
    private static @Nullable ChestHold active;
    /**
     * The last menu that was covered. Handing the container back in toMenu() passes through
     * cover() again, and this keeps that same menu from being covered a second time.
     */
    private static @Nullable ChestMenu heldMenu;

    /** The menu a Chest Reel was last played over. */
    private static @Nullable ChestMenu playedMenu;

    private final ContainerScreen container;
    private final ChestMenu menu;
    private final String chestTitle;
    private final @Nullable String headKey;

    private @Nullable String chestKey;
    private @Nullable ChestReel reel;
    private int waited;
    /**
     * Starts at -1, so the first read can never count as settled. At least two reads in a row must
     * agree.
     */
    private int lastFilled = -1;
    /**
     * Set by toMenu() and abandon(), which already stop the reel themselves.
     */
    private boolean leaving;

    private ChestHold(ContainerScreen container) {
        super(container.getTitle());
        this.container = container;
        this.menu = container.getMenu();
        this.chestTitle = container.getTitle().getString();
        // Taking the click here means one clicked head feeds only this hold.
        this.headKey = ChestMemory.takeClickedHead();
    }

    /**
     * Swaps an incoming Croesus chest screen for this, or passes {@code screen} straight through.
     */
    public static @Nullable Screen cover(@Nullable Screen screen) {
        if (!(screen instanceof final ContainerScreen container)) return screen;
        try {
            if (!covers(container)) return screen;
            // Recorded before the hold is built, so later calls with this menu pass straight
            // through.
            heldMenu = container.getMenu();
            return active = new ChestHold(container);
        } catch (Exception e) {
            // Fall back to showing the chest.
            SkyMe.LOGGER.error("[SkyMe] Chest Reel hold failed", e);
            return screen;
        }
    }

    private static boolean covers(ContainerScreen container) {
        final SuperAnimationsConfig config = SkyMeConfigManager.get().superAnimations;
        if (!config.enabled || !config.chests.enabled) return false;
        if (!SkyblockState.skyblockFeaturesActive()) return false;
        final LocalPlayer player = Minecraft.getInstance().player;
        // Only the menu the player actually has open is covered.
        if (player == null || player.containerMenu != container.getMenu()) return false;
        // A menu is held only once.
        if (container.getMenu() == heldMenu) return false;
        // Only chests whose title can play a reel.
        return ChestTrigger.reelChest(container.getTitle().getString());
    }

    /** Whether {@code cutscene} is the reel of the hold currently on screen. */
    static boolean plays(@Nullable Cutscene cutscene) {
        // It also requires the hold to be the current screen, not just remembered in the static.
        return active != null && cutscene != null && active.reel == cutscene
                && Minecraft.getInstance().gui.screen() == active;
    }

    /** Whether this menu is the one a Chest Reel was played over. */
    public static boolean playedIn(ChestMenu menu) {
        return menu == playedMenu;
    }

    /** Drops the active hold because a new run has started. */
    static void cutOff() {
        if (active != null) active.abandon("new run");
    }

    private boolean menuOpen() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.containerMenu == menu;
    }

    @Override
    public void tick() {
        try {
            // The menu was closed.
            if (!menuOpen()) {
                // With no menu left there is nothing to hand back, so the hold closes instead.
                abandon("menu gone");
                return;
            }
            // Once the reel has ended, hand the menu back.
            if (reel == null) read();
            else if (SuperAnimations.current() != reel) toMenu();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Chest Reel hold failed", e);
            // On any error the player gets the plain menu back.
            toMenu();
        }
    }

    private void read() {
        // This counts read() calls. The 21st call gives up, so 20 reads are tried.
        if (++waited > WAIT_TICKS) {
            toMenu();
            return;
        }

        final List<ItemStack> stacks = new ArrayList<>();
        // Only the chest's own rows are read. The player inventory slots after them are left out.
        for (int i = 0; i < menu.getRowCount() * 9; i++) stacks.add(menu.getSlot(i).getItem());

        // Wait until the chest's button has arrived.
        if (ChestTrigger.button(stacks) == null) return;

        // Wait until the number of filled slots stops changing.
        int filled = 0;
        for (final ItemStack stack : stacks) if (!stack.isEmpty()) filled += 1;
        // For example, counts of 10, 12 and 12 settle on the third read.
        final boolean settled = filled == lastFilled;
        lastFilled = filled;
        if (!settled) return;

        // Already opened: show the menu as it is.
        if (ChestTrigger.opened(stacks)) {
            toMenu();
            return;
        }

        final ChestReel reel = ChestTrigger.reel(chestTitle, stacks);
        // No reel yet: the hold keeps waiting until the timeout.
        if (reel == null) return;
        this.chestKey = ChestTrigger.memoryKey(chestTitle, stacks);

        final SuperAnimationsConfig config = SkyMeConfigManager.get().superAnimations;
        final boolean filtered = reel.outcome() != Cutscene.Outcome.WIN
                && config.chests.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY;
        // The config is checked again because it may have changed while waiting. A chest already
        // shown is not replayed.
        if (filtered || !config.enabled || !config.chests.enabled || ChestMemory.shown(chestKey)) {
            toMenu();
            return;
        }

        this.reel = reel;
        // Recorded so playedIn() can recognise this menu after the hold is gone.
        playedMenu = menu;
        SuperAnimations.playNow(reel);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // The skip key also leaves the hold.
        if (SuperAnimations.isSkipKey(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        toMenu();
    }

    /**
     * Stops the reel, remembers the chest and gives the menu back.
     */
    private void toMenu() {
        // Keeps removed() from stopping the reel a second time.
        leaving = true;
        if (reel != null && SuperAnimations.current() == reel) {
            SuperAnimations.stop("chest menu", false);
        }
        ChestMemory.remember(chestKey);
        ChestMemory.remember(headKey);
        // If the menu closed meanwhile, no screen is shown rather than a stale container.
        Minecraft.getInstance().gui.setScreen(menuOpen() ? container : null);
    }

    /**
     * Stops the reel and closes the menu without showing it.
     */
    private void abandon(String reason) {
        leaving = true;
        if (reel != null && SuperAnimations.current() == reel) {
            SuperAnimations.stop(reason, false);
        }
        final Minecraft client = Minecraft.getInstance();
        // An open menu is closed so the server hears of it. Otherwise only the screen is cleared.
        if (menuOpen()) client.player.clientSideCloseContainer();
        else client.gui.setScreen(null);
    }

    @Override
    public void removed() {
        // A newer hold may already have replaced this one, so only its own entry is cleared.
        if (active == this) active = null;
        // Covers leaving by any other route, where the reel would otherwise keep playing.
        if (!leaving && reel != null && SuperAnimations.current() == reel) {
            SuperAnimations.stop("screen", false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractBackground(
            final GuiGraphicsExtractor extractor,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        // Nothing to draw.
    }

    public static @Nullable ChestHold activeForTesting() {
        return active;
    }

    public boolean playingForTesting() {
        return reel != null;
    }

    /** Clears statics that survive a test, so nothing leaks between runs. */
    public static void resetForTesting() {
        active = null;
        heldMenu = null;
        playedMenu = null;
    }
}
