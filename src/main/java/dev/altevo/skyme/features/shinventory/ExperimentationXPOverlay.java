/*
 * Draws an enchanting experience label on dye items in the superpairs experiment when the config
 * option is on. Each rendered slot's formatted item name is matched, and the captured amount is
 * drawn small inside the slot.
 */
package dev.altevo.skyme.features.shinventory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;

public final class ExperimentationXPOverlay {
    /**
     * matches() needs the whole name to fit, so "§31.5k Enchanting Exp" yields "1.5"; extra text
     * fails.
     */
    private static final Pattern ENCHANTING_XP = Pattern.compile("§3(?<xp>[\\d.]+)k Enchanting Exp");

    private ExperimentationXPOverlay() {
    }

    static void onRenderItemOverlay(GuiGraphicsExtractor gr, Slot slot, ItemStack stack) {
        if (!ShInventory.config().superpairs.xpOverlay || !ExperimentationSuperpairApi.inSuperpairs()) {
            return;
        }

        if (!(stack.getItem() instanceof DyeItem)) return;

        Matcher matcher = ENCHANTING_XP.matcher(ShInvUtil.formattedName(stack));
        if (!matcher.matches()) return;

        String s = matcher.group("xp") + "k";
        // The label's full-scale font width is added to the x position.
        int offset = Minecraft.getInstance().font.width(s);

        // draw the XP amount as small text (0.6f scale) on the slot
        ShInvUtil.drawSlotText(gr, slot.x + 2 + offset, slot.y + 10, s, 0.6f);
    }
}
