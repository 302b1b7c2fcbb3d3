/*
 * Highlights the slots of fast-travel and warp menus whose lore holds a "/warp <name>" line that
 * matches the warp pending in ItemListNpcs, and reports a left-clicked slot's warp back to
 * ItemListNpcs. The solver is enabled only while a pending warp exists. Both highlighting and
 * click handling read a slot's warp through warpOf, which strips formatting codes before matching.
 */
package dev.altevo.skyme.features.itemlist.npc;

import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class NpcWarpSolver extends SimpleContainerSolver {

    /**
     * Checked against the whole title: either it starts with "Fast Travel", or some text is
     * followed by " Warps", as in "Hub Warps".
     */
    static final Pattern MENU = Pattern.compile("Fast Travel.*|.+ Warps.*");

    /**
     * \w+ takes only letters, digits and underscores, so "/warp dungeon_hub" yields "dungeon_hub"
     * and the capture stops at a space or hyphen.
     */
    private static final Pattern WARP = Pattern.compile("/warp (\\w+)");

    public NpcWarpSolver() {
        super(MENU);
    }

    @Override
    public boolean isEnabled() {
        return ItemListNpcs.pendingWarp() != null;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
        String target = ItemListNpcs.pendingWarp();
        List<ColorHighlight> highlights = new ArrayList<>();
        // With no pending warp the list stays empty and no slot is compared.
        if (target == null) return highlights;
        for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
            if (target.equals(warpOf(entry.getValue()))) {
                highlights.add(ColorHighlight.green(entry.getIntKey()));
            }
        }
        return highlights;
    }

    @Override
    public boolean onClickSlot(int slot, ItemStack itemStack, int invSlot, int button) {
        // Left-click records the chosen warp.
        if (button == 0) {
            String warp = warpOf(itemStack);
            if (warp != null) ItemListNpcs.warpChosen(warp);
        }
        // the click is never consumed
        return false;
    }

    /** The warp name from a slot's {@code /warp <name>} lore line, or null when there is none. */
    static @Nullable String warpOf(ItemStack itemStack) {
        for (String line : ItemUtils.getLoreStrings(itemStack)) {
            String stripped = ChatFormatting.stripFormatting(line);
            // stripFormatting can return null, in which case the raw line is matched; only the
            // first lore line that matches counts.
            Matcher matcher = WARP.matcher(stripped == null ? line : stripped);
            if (matcher.find()) return matcher.group(1);
        }
        return null;
    }
}
