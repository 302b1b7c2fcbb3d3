/*
 * Keeps one active solver per open container screen and routes that screen's drawing and clicks to
 * it. Screen init picks the solver and calls start, resume or reset on it. A removal listener plus
 * the end-of-tick callback close the solver once its screen is gone. Highlights are cached in a
 * static list and rebuilt lazily when the dirty flag is set, which happens every tick, on clicks
 * and on request. Every drawing and click entry point first checks that it was given the solver's
 * own screen, and most also check that the slot lies before the player inventory slots.
 */
package dev.altevo.skyme.util.container;

import dev.altevo.skyme.SkyMe;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Runs the registered {@link ContainerSolver}s: when a container screen opens, the first enabled
 * solver whose title matches becomes the current one; its highlights are drawn under the slots,
 * its labels over them, its display stacks in their place, and its click filter sees every
 * container slot click (the container screen mixin hands these in).
 */
public final class ContainerSolverManager {
    /** The player's inventory takes the last 36 slots of every container menu. */
    private static final int PLAYER_SLOTS = 36;

    /**
     * Checked in registration order, so an earlier solver wins when two match the same title.
     */
    private static final List<ContainerSolver> SOLVERS = new ArrayList<>();
    private static boolean initialized = false;

    /**
     * The solver chosen at the last container screen init, and the screen it was chosen for; both
     * are null when no solver runs and after close.
     */
    private static @Nullable ContainerSolver current = null;
    private static @Nullable AbstractContainerScreen<?> currentScreen = null;
    /** Set when the solver's screen was removed; the solver is reset unless a container of it opens before the next tick. */
    private static boolean closing = false;
    /**
     * Cached result of the current solver's getColors, kept as an immutable copy; emptied on
     * close.
     */
    private static List<ColorHighlight> highlights = List.of();
    /**
     * When true, the next currentHighlights call rebuilds the cache; it starts true so the first
     * draw computes it.
     */
    private static boolean dirty = true;

    private ContainerSolverManager() {
    }

    public static void registerSolver(ContainerSolver solver) {
        init();
        SOLVERS.add(solver);
    }

    private static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Runs after every screen's init, container or not, so opening a non-container screen also
        // closes the current solver.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> onScreenInit(screen));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Deferred close: the removal listener only sets the flag, so a container init that
            // follows before this tick can cancel the close.
            if (closing) {
                close();
            }
            // Items change without notice, so the highlights are recomputed once a tick.
            dirty = true;
        });
    }

    static void onScreenInit(Screen screen) {
        // Any non-container screen ends the current solver at once rather than waiting for the
        // tick.
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            close();
            return;
        }
        ContainerSolver found = null;
        // The first enabled match wins; found stays null when nothing matches, and the previous
        // solver is then reset.
        for (ContainerSolver solver : SOLVERS) {
            if (solver.isEnabled() && solver.test(screen)) {
                found = solver;
                break;
            }
        }
        // Saved before the fields change so the old solver can be compared with the new one and
        // reset.
        ContainerSolver previous = current;
        // The new screen replaces the old one, so a close pending from the old screen's removal is
        // cancelled.
        closing = false;
        current = found;
        currentScreen = containerScreen;
        dirty = true;
        try {
            // The same solver on a new screen resumes and keeps its state. Any change resets the
            // old solver before starting the new one; for example, moving from solver A to no
            // match resets A and starts nothing.
            if (found != null && found == previous) {
                found.resume(containerScreen);
            } else {
                if (previous != null) {
                    previous.reset();
                }
                if (found != null) {
                    found.start(containerScreen);
                }
            }
        } catch (Exception e) {
            // A failure here leaves current set to the found solver, so it still receives draws
            // and clicks.
            SkyMe.LOGGER.error("[SkyMe] Container solver {} failed to start", found, e);
        }
        // Every screen gets its own listener, and it only flags closing while that screen is still
        // current, so the removal of an older screen does nothing.
        ScreenEvents.remove(screen).register(removed -> {
            if (removed == currentScreen) {
                closing = true;
            }
        });
    }

    /**
     * The state is cleared before reset is called, so the manager is already idle when the old
     * solver is told.
     */
    private static void close() {
        closing = false;
        ContainerSolver previous = current;
        current = null;
        currentScreen = null;
        highlights = List.of();
        if (previous != null) {
            previous.reset();
        }
    }

    public static @Nullable ContainerSolver getCurrentSolver() {
        return current;
    }

    /** Has the highlights recomputed before they are next drawn. */
    public static void markHighlightsDirty() {
        dirty = true;
    }

    /** The current solver's highlights for this screen; empty when it has none or the screen is not its own. */
    public static List<ColorHighlight> currentHighlights(AbstractContainerScreen<?> screen) {
        ContainerSolver solver = current;
        if (solver == null || screen != currentScreen) {
            return List.of();
        }
        // Because dirty is cleared before getColors runs, a solver that throws is not retried
        // until something marks the cache dirty again.
        if (dirty) {
            dirty = false;
            try {
                // Solvers see only container slots; for example, a 90-slot menu offers slots 0 to
                // 53.
                highlights = List.copyOf(solver.getColors(containerItems(screen)));
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Container solver {} failed", solver.getClass().getSimpleName(), e);
                highlights = List.of();
            }
        }
        return highlights;
    }

    /** The stack to draw in a slot: the current solver's replacement for container slots, else the stack itself. */
    public static ItemStack modifyDisplayStack(Slot slot, ItemStack stack, AbstractContainerScreen<?> screen) {
        // Only solvers implementing StackDisplayModifier are asked, and only for container slots
        // of their own screen; player inventory slots always draw their own stack.
        if (current instanceof StackDisplayModifier modifier && screen == currentScreen
                && slot.index < containerSize(screen)) {
            return modifier.modifyDisplayStack(slot.index, stack);
        }
        return stack;
    }

    /** Whether the current solver cancels this click on a container slot. */
    public static boolean onSlotClick(AbstractContainerScreen<?> screen, @Nullable Slot slot, int button) {
        ContainerSolver solver = current;
        // Clicks outside any slot, on another screen or in the player inventory are never
        // cancelled.
        if (solver == null || slot == null || screen != currentScreen || slot.index >= containerSize(screen)) {
            return false;
        }
        try {
            boolean cancel = solver.onClickSlot(slot.index, slot.getItem(), screen.getMenu().containerId, button);
            // A click may change the container, so the cache is rebuilt before the next draw.
            dirty = true;
            return cancel;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Container solver {} failed on a click", solver.getClass().getSimpleName(), e);
            return false;
        }
    }

    /** Draws the highlights under the slots; coordinates are relative to the container. */
    public static void extractHighlights(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        ContainerSolver solver = current;
        if (solver == null || screen != currentScreen) {
            return;
        }
        List<ColorHighlight> colors = currentHighlights(screen);
        List<Slot> slots = screen.getMenu().slots;
        // A styled solver that returns true replaces the plain fill entirely.
        if (solver instanceof StyledSolver styled
                && styled.extractStyledHighlights(graphics, Minecraft.getInstance().font, slots, colors)) {
            return;
        }
        for (ColorHighlight highlight : colors) {
            // Indices are checked against all menu slots, so an out-of-range index from a solver
            // is skipped instead of throwing.
            if (highlight.slot() < 0 || highlight.slot() >= slots.size()) {
                continue;
            }
            Slot slot = slots.get(highlight.slot());
            // Fills a 16 by 16 square from the slot's position; for example, a slot at (8, 18)
            // gets the box from (8, 18) to (24, 34).
            graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, highlight.color());
        }
    }

    /** Draws the current solver's labels over one slot. */
    public static void extractSlotText(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen, Slot slot) {
        // Only SlotTextAdder solvers label slots, and only the container slots of their own
        // screen.
        if (!(current instanceof SlotTextAdder adder) || screen != currentScreen || slot.index >= containerSize(screen)) {
            return;
        }
        List<SlotText> texts = adder.getText(slot, slot.getItem(), slot.index);
        if (texts.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        if (current instanceof StyledSolver styled && styled.extractStyledSlotText(graphics, font, slot, texts)) {
            return;
        }
        for (SlotText text : texts) {
            // Bottom-right labels are right-aligned to end at slot.x + 17. For example, a label 6
            // wide on a slot at x 8 starts at 19 and sits at slot.y + 9.
            int x = text.position() == SlotText.Position.TOP_LEFT ? slot.x : slot.x + 17 - font.width(text.text());
            int y = text.position() == SlotText.Position.TOP_LEFT ? slot.y : slot.y + 9;
            graphics.text(font, text.text(), x, y, 0xFFFFFFFF, true);
        }
    }

    /** The number of slots before the player's inventory. */
    private static int containerSize(AbstractContainerScreen<?> screen) {
        // Clamped at zero, so a menu with fewer than 36 slots has no container part; for example,
        // 90 slots give 54 and 20 give 0.
        return Math.max(0, screen.getMenu().slots.size() - PLAYER_SLOTS);
    }

    private static Int2ObjectMap<ItemStack> containerItems(AbstractContainerScreen<?> screen) {
        Int2ObjectMap<ItemStack> items = new Int2ObjectOpenHashMap<>();
        List<Slot> slots = screen.getMenu().slots;
        int size = containerSize(screen);
        for (int i = 0; i < size; i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!stack.isEmpty()) {
                items.put(i, stack);
            }
        }
        return items;
    }
}
