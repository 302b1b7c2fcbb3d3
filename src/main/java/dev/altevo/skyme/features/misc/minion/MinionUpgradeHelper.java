/*
 * Finds, in the upgrade button's lore, the first "Nx Item" line whose item name maps to a known
 * id, and works out how many of that item the player still lacks after what the main inventory
 * holds. A minion-open callback runs read on slot 50's stack and the close callback clears the
 * result, so the static fields describe the open menu or are null. getColors and onClickSlot only
 * read that shared state: the button is tinted yellow while short and green otherwise, and while
 * short a click sends a bazaar command for the item's display name.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Minion upgrade helper: reads the item the next tier needs from the upgrade button's lore
 * ("64x Enchanted Cobblestone"), counts how many the player still lacks, tints the button green
 * (enough) or yellow (short) and, while short, a click on it opens the bazaar for that item.
 */
public final class MinionUpgradeHelper extends SimpleContainerSolver {
    /** The "Upgrade"/"Next Tier" button of the minion menu. */
    static final int UPGRADE_SLOT = 50;
    /**
     * Colour codes may precede both the amount and the name, and the name may not start with one;
     * "§a1,280x §9Enchanted Cobblestone" gives amount "1,280" and name "Enchanted Cobblestone".
     */
    static final Pattern REQUIRED_ITEMS = Pattern.compile("(?:§.)*(?<amount>[\\d,]+)x (?:§.)*(?<name>[^§].*)");

    static final MinionUpgradeHelper INSTANCE = new MinionUpgradeHelper();

    /**
     * Written by read and cleared by resetItems; a null internalName means no requirement was
     * found, which getColors and onClickSlot both test.
     */
    private static @Nullable String internalName = null;
    private static @Nullable String itemName = null;
    private static int itemsNeeded = 0;
    private static @Nullable ItemStack displayItem = null;

    private MinionUpgradeHelper() {
        super(MinionFeatures.MINION_TITLE);
    }

    static void init() {
        ContainerSolverManager.registerSolver(INSTANCE);
        MinionFeatures.onMinionOpen((title, items) -> read(items.get(UPGRADE_SLOT)));
        MinionFeatures.onMinionClose(MinionUpgradeHelper::resetItems);
    }

    static void read(@Nullable ItemStack button) {
        // Clearing first means a button with no usable line leaves nothing from the previous
        // minion behind.
        resetItems();
        if (button == null || button.isEmpty()) return;
        for (String line : withWrappedLines(MiscItems.lore(button))) {
            Matcher matcher = REQUIRED_ITEMS.matcher(line.trim());
            if (!matcher.matches()) continue;
            String name = MiscText.removeColor(matcher.group("name")).trim();
            String id = MinionItems.idFromName(name);
            // Names that idFromName cannot map are skipped, and the search goes on to the next
            // line.
            if (id == null) continue;
            int required = MiscText.formatInt(matcher.group("amount"));
            internalName = id;
            itemName = name;
            // The difference is clamped at zero: needing 160 while holding 64 gives 96, and
            // holding 200 gives 0.
            itemsNeeded = Math.max(0, required - held(id));
            displayItem = new ItemStack(Items.PAPER);
            // The label reads "§eBuy 96x Enchanted Cobblestone" when short and "§aEnough Enchanted
            // Cobblestone" otherwise.
            displayItem.set(DataComponents.CUSTOM_NAME, Component.literal(
                    (itemsNeeded > 0 ? "§eBuy " + MiscText.addSeparators(itemsNeeded) + "x " : "§aEnough ") + name));
            return;
        }
    }

    /**
     * Counted once per read, so items gained while the menu stays open leave itemsNeeded
     * unchanged; with no player the count is zero and the full amount is needed.
     */
    private static int held(String id) {
        var player = Minecraft.getInstance().player;
        if (player == null) return 0;
        int total = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (id.equals(MiscItems.internalName(stack))) total += stack.getCount();
        }
        return total;
    }

    /**
     * Joins lore lines the game wrapped: a line that does not start a new entry (no "Nx "
     * amount and not a heading) continues the line before it.
     */
    static List<String> withWrappedLines(List<String> lines) {
        List<String> joined = new ArrayList<>();
        for (String line : lines) {
            String plain = MiscText.removeColor(line).trim();
            // A line continues the previous one only if it is non-blank, is not itself an amount
            // line and starts lower-case; "64x Enchanted Red" then "sand" becomes "64x Enchanted
            // Red sand", while a capitalised heading or a blank line starts a new entry.
            boolean continuation = !joined.isEmpty() && !plain.isEmpty()
                    && !REQUIRED_ITEMS.matcher(line.trim()).matches()
                    && Character.isLowerCase(plain.charAt(0));
            if (continuation) {
                // The earlier entry keeps its colour codes and the continuation is appended
                // trimmed, after one space.
                joined.set(joined.size() - 1, joined.getLast() + " " + line.trim());
            } else {
                joined.add(line);
            }
        }
        return joined;
    }

    static void resetItems() {
        internalName = null;
        itemName = null;
        itemsNeeded = 0;
        displayItem = null;
    }

    @Override
    public boolean isEnabled() {
        return Minions.config().minionConfigHelper && MinionFeatures.isOnPrivateIsland();
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
        // Nothing is tinted when read found no requirement; the slots argument is not consulted.
        if (internalName == null) return List.of();
        return List.of(itemsNeeded > 0 ? ColorHighlight.yellow(UPGRADE_SLOT) : ColorHighlight.green(UPGRADE_SLOT));
    }

    @Override
    public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
        // Clicks on other slots, or when nothing is short, return false so the normal click goes
        // through.
        if (slot != UPGRADE_SLOT || internalName == null || itemsNeeded <= 0) return false;
        var player = Minecraft.getInstance().player;
        if (player != null) player.connection.sendCommand("bz " + itemName);
        // Returning true takes the click even when there is no player to send the command.
        return true;
    }

    // ── Testing access ──

    static @Nullable ItemStack displayItemForTesting() {
        return displayItem;
    }

    static int itemsNeededForTesting() {
        return itemsNeeded;
    }

    static @Nullable String internalNameForTesting() {
        return internalName;
    }
}
