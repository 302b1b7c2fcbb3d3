/*
 * Highlights the slots of an open chest whose listing price, name and seller match a current
 * snipe. extract first checks the config flag, a stored key and active SkyBlock features, then
 * limits the scan to the chest's own slots. It gets the matching slot indices from glowing, which
 * keeps its last result in static fields shared by all chest screens. When a rescan finds any item
 * with a BIN price, glowing also asks ToolsAlerts for snipes.
 */
package dev.altevo.skyme.features.tools;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.DealHighlighter;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Draws a pulsing gold frame around chest slots whose BIN listing matches one of
 * {@link ToolsAlerts}' current snipes. Matching slots are cached per stack reference and
 * {@link ToolsAlerts#generation()}, so unchanged pages are not re-scanned.
 */
public final class ToolsSnipeGlow {

    /**
     * RGB only; the alpha byte is OR-ed in for each fill.
     */
    private static final int GOLD = 0xFFC233;

    /**
     * The last scan's stack references, the generation they were matched against, and the
     * resulting slot indices.
     */
    private static ItemStack @Nullable [] cachedStacks;
    private static int cachedGeneration = -1;
    private static IntList cachedSlots = new IntArrayList();

    private ToolsSnipeGlow() {
    }

    public static void extract(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!SkyMeConfigManager.get().auctionBazaar.tools.snipeGlow
                || !ToolsKey.isSet() || !SkyblockState.skyblockFeaturesActive()) return;
        if (!(screen.getMenu() instanceof ChestMenu menu)) return;
        List<Slot> slots = menu.slots;
        // Only the chest's rows × 9 slots are scanned, which leaves out the player inventory slots
        // that follow them.
        IntList matching = glowing(slots, Math.min(slots.size(), menu.getRowCount() * 9));
        if (matching.isEmpty()) return;
        // pulse runs from 0 to 1 and back along a sine wave over 1600 ms.
        float pulse = 0.5f + 0.5f * Mth.sin((Util.getMillis() % 1600L) / 1600f * (float) (Math.PI * 2));
        for (int slotIndex : matching) {
            Slot slot = slots.get(slotIndex);
            if (slot.isActive()) glow(graphics, slot.x, slot.y, pulse);
        }
    }

    /** Three outer rings plus a tint over the slot, with brightness following the pulse. */
    private static void glow(GuiGraphicsExtractor graphics, int x, int y, float pulse) {
        // Frame alpha spans 144 to 255 as pulse goes from 0 to 1. At pulse 1, the three rings get
        // 255, 127 and 63.
        int frameAlpha = Math.round(144 + 111 * pulse);
        for (int ring = 1; ring <= 3; ring++) {
            // alpha halves with each ring outward
            int color = (frameAlpha >> (ring - 1)) << 24 | GOLD;
            // Each ring is a 1-pixel border that lies ring pixels outside the 16×16 slot, drawn as
            // four fills that do not overlap at the corners.
            int x0 = x - ring;
            int y0 = y - ring;
            int x1 = x + 16 + ring;
            int y1 = y + 16 + ring;
            graphics.fill(x0, y0, x1, y0 + 1, color);
            graphics.fill(x0, y1 - 1, x1, y1, color);
            graphics.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
            graphics.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
        }
        // Tint alpha spans 40 to 112.
        int tint = Math.round(40 + 72 * pulse);
        graphics.fill(x, y, x + 16, y + 16, (tint << 24) | GOLD);
    }

    private static IntList glowing(List<Slot> slots, int limit) {
        boolean anyBin = false;
        // The cached result is reused only if the slot count and generation match and every slot
        // still returns the identical ItemStack object. This is a reference check, so a stack
        // changed in place still counts as unchanged.
        boolean same = cachedStacks != null && cachedStacks.length == limit
                && cachedGeneration == ToolsAlerts.generation();
        for (int i = 0; i < limit; i++) {
            ItemStack stack = slots.get(i).getItem();
            if (same && cachedStacks[i] != stack) same = false;
        }
        if (same) return cachedSlots;

        ItemStack[] stacks = new ItemStack[limit];
        IntList matching = new IntArrayList();
        List<ToolsAlerts.Snipe> snipes = ToolsAlerts.currentSnipes();
        for (int i = 0; i < limit; i++) {
            var stack = slots.get(i).getItem();
            stacks[i] = stack;
            // Empty slots and items without a BIN price are skipped.
            Long bin = stack.isEmpty() ? null : DealHighlighter.binPrice(stack);
            if (bin == null) continue;
            anyBin = true;
            if (matchesAny(stack, bin, snipes)) matching.add(i);
        }
        // wantSnipes is called only on a full rescan, not while a cached result is reused.
        if (anyBin) ToolsAlerts.wantSnipes();
        cachedStacks = stacks;
        cachedGeneration = ToolsAlerts.generation();
        cachedSlots = matching;
        return matching;
    }

    /** Whether the stack matches a snipe: price equal to the snipe's unit price times the stack count
     * (within 1), name containing the snipe's search, and, when both are known, the lore Seller line
     * containing the snipe's seller. */
    public static boolean matchesAny(ItemStack stack, long unitPrice,
                                     List<ToolsAlerts.Snipe> snipes) {
        if (snipes.isEmpty()) return false;
        String name = ChatFormatting.stripFormatting(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
        String seller = sellerLine(stack);
        int count = Math.max(1, stack.getCount());
        for (ToolsAlerts.Snipe snipe : snipes) {
            // The listing price must be within 1 of low times the stack count. For example, low
            // 1000 with 4 items matches prices 3999 to 4001. A count of 0 is treated as 1.
            if (Math.abs(unitPrice - snipe.low() * count) > 1) continue;
            if (!name.contains(snipe.search().toLowerCase(Locale.ROOT))) continue;
            // If either the snipe's seller or the lore's seller line is unknown, price and name
            // are enough. Otherwise the seller test decides, and a failed test moves on to later
            // snipes.
            if (snipe.seller() == null || seller == null) return true;
            if (seller.toLowerCase(Locale.ROOT).contains(snipe.seller().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static @Nullable String sellerLine(ItemStack stack) {
        for (String line : ItemUtils.getLoreStrings(stack)) {
            String clean = ChatFormatting.stripFormatting(line).trim();
            // Only the first such line is used, and the returned text keeps the "Seller: " prefix.
            if (clean.startsWith("Seller: ")) return clean;
        }
        return null;
    }
}
