/*
 * Adds extra lines to item tooltips from a fixed set of adders, using only those that match the
 * screen currently open. When a screen finishes initializing, the enabled adders whose test
 * accepts it are sorted by priority and cached, and the cache is emptied when that screen is
 * removed. Tooltip callbacks run in two phases placed around the default phase: adders with
 * priority zero or below write in the earlier one, the rest in the later one. The later phase may
 * then clear the tooltip of a blank-named item.
 */
package dev.altevo.skyme.features.inventory.tooltip;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.hunting.HuntingBoxPriceTooltip;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.bazaar.BazaarOrderTracker;
import dev.altevo.skyme.features.inventory.bazaar.ReorderHelper;
import dev.altevo.skyme.features.mining.fossil.FossilSolver;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.container.ContainerMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class InvTooltips {

    private static final Identifier BEFORE_PRICES = SkyMe.id("inventory_tooltips_before");
    private static final Identifier AFTER_PRICES = SkyMe.id("inventory_tooltips_after");

    /**
     * Order here does not matter, because the list built per screen is sorted by priority.
     */
    private static final TooltipAdder[] ADDERS = {
            BitsHelper.INSTANCE,
            ReorderHelper.INSTANCE,
            BazaarOrderTracker.INSTANCE,
            new DateCalculatorTooltip(15),
            FossilSolver.INSTANCE,
            new HuntingBoxPriceTooltip(16),
    };

    /**
     * Identity-based set, so each failing adder is logged once even if adders override equals;
     * later failures are still caught, just not logged.
     */
    private static final Set<TooltipAdder> FAILED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Written by screen events and read by tooltip callbacks; it is always replaced as a whole and
     * never changed in place.
     */
    private static List<TooltipAdder> currentScreenAdders = List.of();

    private InvTooltips() {

    }

    public static void init() {
        // These two orderings make the earlier phase run before listeners on the default phase,
        // and the later phase run after them.
        ItemTooltipCallback.EVENT.addPhaseOrdering(BEFORE_PRICES, Event.DEFAULT_PHASE);
        ItemTooltipCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, AFTER_PRICES);

        ItemTooltipCallback.EVENT.register(BEFORE_PRICES, (stack, context, flag, list) -> {
            addToTooltip(stack, list, true);
        });
        ItemTooltipCallback.EVENT.register(AFTER_PRICES, (stack, context, flag, list) -> {
            addToTooltip(stack, list, false);
            hideIfEmpty(stack, list);
        });

        ScreenEvents.AFTER_INIT.register((_, screen, _, _) -> {
            onScreenChange(screen);

            // Registered per screen, so closing it drops its adders and tooltips shown without a
            // matching screen get no extra lines.
            ScreenEvents.remove(screen).register(_ -> {
                currentScreenAdders = List.of();
            });
        });
    }

    private static void onScreenChange(final Screen screen) {
        // Example: with both numbered adders enabled and matching, priorities 16 and 15 come out
        // as 15 then 16, and disabled adders never reach the test.
        currentScreenAdders = Arrays.stream(ADDERS)
                .filter(ContainerMatcher::isEnabled)
                .filter((adder) -> adder.test(screen))
                .sorted(Comparator.comparingInt(TooltipAdder::getPriority))
                .toList();
    }

    private static void addToTooltip(final ItemStack stack, final List<Component> list, final boolean before) {
        var mc = Minecraft.getInstance();
        // Only calls on the client thread while on Skyblock go on to read the current screen and
        // the cached adders.
        if (!mc.isSameThread() || !InventoryFeatures.onSkyblock()) {
            return;
        }
        // The slot is null for screens that are not container screens, so adders must accept a
        // null slot.
        Slot hoveredSlot = mc.gui.screen() instanceof AbstractContainerScreen screen
                ? ((InvContainerScreenAccessor) screen).skyme$inventory$getHoveredSlot()
                : null;
        for (TooltipAdder adder : currentScreenAdders) {
            //noinspection SimplifyBooleanExpression
            if ((adder.getPriority() <= 0) != before) {
                continue;
            }
            try {
                adder.addToTooltip(hoveredSlot, stack, list);
            } catch (Exception e) {
                if (FAILED.add(adder)) {
                    SkyMe.LOGGER.error("[SkyMe] Tooltip adder {} failed", adder.getClass().getSimpleName(), e);
                }
            }
        }
    }


    /** An item with a blank name (a menu's filler pane) shows no tooltip at all: an empty list draws nothing. */
    private static void hideIfEmpty(final ItemStack stack, final List<Component> list) {
        // Runs after every later-phase adder, so clearing also removes any lines those adders
        // added.
        if (InventoryFeatures.config().hideEmptyTooltips && InventoryFeatures.onSkyblock()
                && !stack.isEmpty() && stack.getHoverName().getString().isBlank()) {
            list.clear();
        }
    }

    public static List<TooltipAdder> currentAdders() {
        return currentScreenAdders;
    }
}
