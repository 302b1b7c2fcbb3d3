/*
 * Creates a fixed set of item stacks once, at class load, for the viewer's pages and tabs to use
 * as icons. Each field is a public static final stack, so every user shares the same instance.
 * final stops reassignment only; the stack objects themselves stay mutable.
 */
package dev.altevo.skyme.features.misc.profileviewer.utils;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item icons the viewer's pages and tabs share. */
public final class PvIcons {
    public static final ItemStack BARRIER = new ItemStack(Items.BARRIER);
    public static final ItemStack BONE = new ItemStack(Items.BONE);
    public static final ItemStack BOW = new ItemStack(Items.BOW);
    public static final ItemStack BREWING_STAND = new ItemStack(Items.BREWING_STAND);
    public static final ItemStack BROWN_HARNESS = new ItemStack(Items.BROWN_HARNESS);
    public static final ItemStack B_ROD = new ItemStack(Items.BLAZE_ROD);
    public static final ItemStack CHEST = new ItemStack(Items.CHEST);
    public static final ItemStack CHESTPLATE = new ItemStack(Items.IRON_CHESTPLATE);
    public static final ItemStack CRAFTING_TABLE = new ItemStack(Items.CRAFTING_TABLE);
    public static final ItemStack EMERALD = new ItemStack(Items.EMERALD);
    public static final ItemStack ENCHANTING_TABLE = new ItemStack(Items.ENCHANTING_TABLE);
    public static final ItemStack E_CHEST = new ItemStack(Items.ENDER_CHEST);
    public static final ItemStack FEATHER = new ItemStack(Items.FEATHER);
    public static final ItemStack FISH_ROD = new ItemStack(Items.FISHING_ROD);
    public static final ItemStack GOLDEN_HOE = new ItemStack(Items.GOLDEN_HOE);
    public static final ItemStack GRAY_DYE = new ItemStack(Items.DYE.gray());
    public static final ItemStack IRON_SWORD = new ItemStack(Items.IRON_SWORD);
    public static final ItemStack JUNGLE_SAPLING = new ItemStack(Items.JUNGLE_SAPLING);
    public static final ItemStack L_CHESTPLATE = new ItemStack(Items.LEATHER_CHESTPLATE);
    public static final ItemStack MAGMA_CREAM = new ItemStack(Items.MAGMA_CREAM);
    public static final ItemStack MYCELIUM = new ItemStack(Items.MYCELIUM);
    public static final ItemStack PAINTING = new ItemStack(Items.PAINTING);
    public static final ItemStack SPAWN_EGG = new ItemStack(Items.VILLAGER_SPAWN_EGG);
    public static final ItemStack STONE_PICKAXE = new ItemStack(Items.STONE_PICKAXE);
    public static final ItemStack STONE_SWORD = new ItemStack(Items.STONE_SWORD);
    public static final ItemStack S_POTION = new ItemStack(Items.SPLASH_POTION);

    private PvIcons() {
    }
}
