/*
 * Stops slayer quests from being started where their boss cannot appear. A single instance is
 * registered on init and is active only on Skyblock with the config flag set. It draws no
 * highlights and answers each slot click by scanning the clicked item's lore for a red
 * not-spawnable message. isNotSpawnable is public and static, so other code can run the same lore
 * check without the solver.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

/**
 * In the {@code Slayer} menu, blocks clicks on a quest whose lore says the boss can't be spawned at this location
 * ("§cOnly inside The Rift!" or "§cDoesn't exist here!").
 */
public class BlockNotSpawnable extends SimpleContainerSolver {

    /**
     * Used with matches(), so a lore line must equal one of the two messages exactly, colour code
     * included. A line with anything before or after the message does not count.
     */
    public static final Pattern NOT_SPAWNABLE_PATTERN =
            Pattern.compile("§c(?:Only inside The Rift!|Doesn't exist here!)");

    private BlockNotSpawnable() {
        super("Slayer");
    }

    public static void init() {
        ContainerSolverManager.registerSolver(new BlockNotSpawnable());
    }

    @Override
    public boolean isEnabled() {
        return SkyblockState.isOnSkyblock() && Slayers.config().skyhanni.blockNotSpawnable;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> items) {
        return List.of();
    }

    @Override
    public boolean onClickSlot(int slotId, ItemStack stack, int screenId, int buttonId) {
        // The click answer is just the lore check, so empty slots and items without the message
        // return false.
        return isNotSpawnable(stack);
    }

    public static boolean isNotSpawnable(ItemStack stack) {
        // Null and empty stacks are treated as spawnable, so the lore is never read for them.
        if (stack == null || stack.isEmpty())
            return false;
        for (String line : MiscItems.lore(stack)) {
            if (NOT_SPAWNABLE_PATTERN.matcher(line).matches())
                return true;
        }
        return false;
    }
}
