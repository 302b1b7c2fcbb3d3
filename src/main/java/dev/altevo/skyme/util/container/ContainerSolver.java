/*
 * Defines the hooks a container helper gets from the manager: colours computed from the
 * container's non-empty slots, lifecycle calls on open, reopen and close, and a veto over slot
 * clicks. Every hook except getColors has an empty default, so a solver overrides only what it
 * needs. The manager calls start or resume after choosing a solver, and reset when it stops being
 * current.
 */
package dev.altevo.skyme.util.container;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

/**
 * Helps with one kind of container menu: highlights slots and may block clicks. The
 * {@link ContainerSolverManager} runs the first enabled solver that matches the open container.
 */
public interface ContainerSolver extends ContainerMatcher {
    /** The highlights for the container's items, keyed by slot index (empty slots left out). */
    List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots);

    /** A matching container opened. */
    default void start(AbstractContainerScreen<?> screen) {
    }

    /** A new screen of the same menu opened while this solver was running; its state is kept. */
    default void resume(AbstractContainerScreen<?> screen) {
    }

    /** The menu closed, or another solver took over. */
    default void reset() {
    }

    /**
     * A click on a container slot ({@code slot} is its index, {@code screenId} the menu's
     * container id, {@code button} the mouse button). Returning true cancels the click.
     */
    default boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
        return false;
    }
}
