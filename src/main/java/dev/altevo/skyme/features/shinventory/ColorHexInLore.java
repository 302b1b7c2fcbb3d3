/*
 * Recolours hex colour codes in item tooltips for dyes, armour pieces and screens whose title
 * starts with "Dye". onTooltip walks the direct siblings of each tooltip line. It tints any
 * sibling whose whole text is a hex code with that colour via colorFromHex, and replaces the line
 * with a rebuilt one only when a sibling changed.
 */
package dev.altevo.skyme.features.shinventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class ColorHexInLore {
    /**
     * Because the matcher uses matches(), the whole sibling text must be "#" plus 1 to 6 hex
     * digits, optionally preceded by "Hex ".
     */
    private static final Pattern HEX = Pattern.compile("(?:Hex )?(?<hex>#[0-9a-fA-F]{1,6})");
    private static final Set<String> ARMOR = Set.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");

    private ColorHexInLore() {
    }

    static void onTooltip(ItemStack stack, List<Component> lines) {
        if (!ShInventory.config().hexAsColorInLore) return;

        String category = ShInvUtil.category(stack);
        boolean dyeContext = "DYE".equals(category)
                || (category != null && ARMOR.contains(category))
                || ShInvUtil.openInventoryName().startsWith("Dye");
        if (!dyeContext) return;

        // Only direct siblings are inspected; the line's own content and deeper children are never
        // checked.
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            List<Component> siblings = line.getSiblings();
            boolean changed = false;
            List<Component> builder = new ArrayList<>(siblings.size());
            for (Component sibling : siblings) {
                String tk = sibling.getString();
                Matcher m = HEX.matcher(tk);
                if (m.matches()) {
                    MutableComponent mc = sibling.copy();
                    mc.withColor(colorFromHex(m.group("hex")));
                    builder.add(mc);
                    changed = true;
                } else {
                    builder.add(sibling);
                }
            }
            if (changed) {
                // plainCopy keeps the line's own content without its siblings and restores its
                // style. Appending builder then reproduces the line with the tinted siblings in
                // their original order.
                MutableComponent newLine = line.plainCopy().withStyle(line.getStyle());
                for (Component component : builder) {
                    newLine.append(component);
                }
                lines.set(i, newLine);
            }
        }
    }

    static int colorFromHex(String hex) {
        try {
            // Integer.decode reads the leading "#" as hex, so "#FF8800" gives 0xFF8800. A short
            // code like "#FFF" gives 0x000FFF, not an expanded shorthand. Malformed input falls
            // back to 0.
            return Integer.decode(hex) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
