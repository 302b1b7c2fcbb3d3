/*
 * Renders the player's worn armor, and optionally the held items, as 16-pixel item icons, each
 * with a durability or stack-count label. `items` gathers the non-empty stacks from the local
 * player, or from a cached preview set while editing. `body` measures every label first to size a
 * horizontal row or a vertical column. The returned `Body` then draws from those captured lists.
 * `visible` checks only live items, so the element hides when nothing is worn or held.
 */
package dev.altevo.skyme.features.hudkit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The armor status mini: the worn armor and main/offhand items of the player with durability values, in horizontal
 * or vertical layout. Hidden when nothing is shown, with an editor preview of a partly worn set and items.
 */
final class HudKitArmor extends HudKitElement {
    /**
     * Head-to-feet order; indexes 0–3 of the preview list follow the same order.
     */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final int ICON = 16;

    /**
     * Built lazily on first editor use and reused after that.
     */
    private @Nullable List<ItemStack> previewItems;

    HudKitArmor() {
        super("armor", "armor", Anchor.RIGHT_OF_HOTBAR, 0);
    }

    @Override
    public HudKitConfig.Element config() {
        return HudKit.config().armor;
    }

    private static HudKitConfig.ArmorStatus armor() {
        return HudKit.config().armor;
    }

    /** The editor preview set: diamond armor with a damaged chestplate and boots, a sword, and a shield. */
    private List<ItemStack> preview() {
        if (previewItems == null) {
            ItemStack chest = new ItemStack(Items.DIAMOND_CHESTPLATE);
            // Damage values on the chestplate and boots make the preview show partial durability
            // and non-default colors.
            chest.set(DataComponents.DAMAGE, 240);
            ItemStack boots = new ItemStack(Items.DIAMOND_BOOTS);
            boots.set(DataComponents.DAMAGE, 380);
            previewItems = List.of(new ItemStack(Items.DIAMOND_HELMET), chest, new ItemStack(Items.DIAMOND_LEGGINGS), boots, new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.SHIELD));
        }
        return previewItems;
    }

    /** The items to render: worn armor head to foot, then (by config) main hand and offhand, skipping empty slots. */
    private List<ItemStack> items(boolean editing) {
        HudKitConfig.ArmorStatus cfg = armor();
        List<ItemStack> items = new ArrayList<>(6);
        List<ItemStack> demo = editing ? preview() : null;
        LocalPlayer player = Minecraft.getInstance().player;
        // Outside the editor with no player, the list is empty, which makes `visible` false.
        if (demo == null && player == null) {
            return items;
        }
        for (int i = 0; i < ARMOR.length; i++) {
            // Preview indexes 4 and 5 are the main hand and the offhand; they are added only when
            // the matching config flag is on, as for the live player.
            add(items, demo != null ? demo.get(i) : player.getItemBySlot(ARMOR[i]));
        }
        if (cfg.showMainHand) {
            add(items, demo != null ? demo.get(4) : player.getMainHandItem());
        }
        if (cfg.showOffHand) {
            add(items, demo != null ? demo.get(5) : player.getOffhandItem());
        }
        return items;
    }

    private static void add(List<ItemStack> items, ItemStack stack) {
        if (!stack.isEmpty()) {
            items.add(stack);
        }
    }

    @Override
    protected boolean visible() {
        return !items(false).isEmpty();
    }

    /** The durability suffix for one stack ("87%", "12/24", "90"), or the stack count when no durability is shown. */
    static String durability(ItemStack stack, HudKitConfig.Durability override) {
        // A null mode is treated as `NONE`.
        HudKitConfig.Durability mode = override != null ? override : HudKitConfig.Durability.NONE;
        if (mode == HudKitConfig.Durability.NONE || !stack.isDamageableItem()) {
            // For `NONE` or undamageable items, the label is the stack count only when above 1, so
            // a single item gets an empty label.
            return stack.getCount() > 1 ? String.valueOf(stack.getCount()) : "";
        }
        int max = stack.getMaxDamage();
        // Example: max 200 and damage 50 give left 150, shown as "150", "150/200" or "75%"
        // (round(150·100/200)).
        int left = max - stack.getDamageValue();
        return switch (mode) {
            case VALUE -> String.valueOf(left);
            case VALUE_AND_MAX -> left + "/" + max;
            case PERCENT -> Math.round(left * 100f / max) + "%";
            case NONE -> "";
        };
    }

    /** The durability color for a stack: green when fresh through red when nearly broken, or {@code null} for the default. */
    private static @Nullable Integer color(ItemStack stack) {
        if (!armor().colorByDurability || !stack.isDamageableItem()) {
            return null;
        }
        // Remaining fraction bands: above 0.6, above 0.3, above 0.1, else the last color; a
        // fraction of 0.75 falls in the first band.
        float percent = 1f - stack.getDamageValue() / (float) stack.getMaxDamage();
        return percent > 0.6f ? 0xFF5BE38A : percent > 0.3f ? 0xFFFFC857 : percent > 0.1f ? 0xFFFF9F43 : 0xFFFF5C6C;
    }

    @Override
    protected Body body(boolean editing) {
        HudKitConfig.ArmorStatus cfg = armor();
        HudKitStyle style = style();
        List<ItemStack> items = items(editing);
        List<List<HudKitRender.Segment>> texts = new ArrayList<>(items.size());
        int widestText = 0;
        int rowWidth = 0;
        for (ItemStack item : items) {
            // An empty label becomes an empty segment list of width 0, so that item draws as an
            // icon only.
            List<HudKitRender.Segment> text = durability(item, cfg.durability).isEmpty() ? List.of() : HudKitRender.line(style, "", durability(item, cfg.durability), color(item));
            texts.add(text);
            int textWidth = HudKitRender.width(style, text);
            widestText = Math.max(widestText, textWidth);
            // Each row cell is the icon plus, when a label exists, 2 pixels and the label. Two
            // items, one with a 20-pixel label, give 38 + 16 = 54 pixels, and one 4-pixel gap
            // makes the width 58.
            rowWidth += ICON + (textWidth > 0 ? 2 + textWidth : 0);
        }
        int gap = 4;
        boolean vertical = cfg.vertical;
        // A column is only as wide as the icon plus the widest label.
        int width = vertical ? ICON + (widestText > 0 ? 2 + widestText : 0) : rowWidth + Math.max(0, items.size() - 1) * gap;
        int cellHeight = ICON + 1;
        // Cells are 17 pixels apart with no space after the last: 3 items give 50, and no items
        // give 0.
        int height = vertical ? Math.max(0, items.size() * cellHeight - 1) : ICON;
        // An effectively final copy, because `widestText` changes in the loop and the anonymous
        // class cannot capture it.
        final int capturedWidestText = widestText;
        return new Body() {
            @Override
            public int width() {
                return width;
            }

            @Override
            public int height() {
                return height;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, HudKitStyle dst, int bx, int by, int iw) {
                // A row is aligned as one block within the inner width; a column is positioned per
                // cell below.
                int x = bx + (vertical ? 0 : HudKitRender.align(dst, iw, width));
                int y = by;
                // Right-aligned columns put the icon at the element's right edge with the text to its left.
                boolean alignedRight = vertical && dst.align == HudKitStyle.Align.RIGHT;
                for (int idx = 0; idx < items.size(); idx++) {
                    List<HudKitRender.Segment> text = texts.get(idx);
                    int textWidth = HudKitRender.width(dst, text);
                    if (vertical) {
                        int colX = alignedRight ? bx + iw - ICON : bx;
                        g.item(items.get(idx), colX, y);
                        if (textWidth > 0) {
                            // Left-side labels are aligned within the widest-label column. Labels
                            // sit 4 pixels below the icon top to line up with the 16-pixel icon.
                            HudKitRender.draw(g, dst, text, alignedRight ? colX - 2 - textWidth : bx + ICON + 2 + HudKitRender.align(dst, capturedWidestText, textWidth), y + 4);
                        }
                        y += cellHeight;
                    } else {
                        g.item(items.get(idx), x, by);
                        x += ICON;
                        if (textWidth > 0) {
                            HudKitRender.draw(g, dst, text, x + 2, by + 4);
                            x += 2 + textWidth;
                        }
                        // The gap is added after the last item too, but the width above counts
                        // only gaps between items, so nothing is drawn past it.
                        x += gap;
                    }
                }
            }
        };
    }
}
