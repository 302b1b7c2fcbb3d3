package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.InvItemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Reads a crafting recipe from an open SkyBlock recipe menu: the result slot
 * plus the 3x3 grid, with ingredients grouped by item.
 */
public final class RecipeMenu {
    /** The crafting table that marks a container screen as a recipe menu. */
    static final int CRAFTING_TABLE_SLOT = 23;
    /** The result slot in its container screen. */
    static final int RESULT_SLOT = 25;
    /** The 3x3 grid, as a container screen lists them (top-left first). */
    private static final int[] GRID = {10, 11, 12, 19, 20, 21, 28, 29, 30};

    /** An enchantment name followed by its roman level, as in an enchanted book's lore. */
    static final Pattern BOOK_LINE = Pattern.compile(
            "^[A-Za-z' \\-]+ (I|II|III|IV|V|VI|VII|VIII|IX|X)$");

    /**
     * One recipe as shown.
     *
     * @param key       the result's API id and name, joined by {@code |}
     * @param name      display name, and the <code>/recipe</code> argument if
     *                  {@link #command()} is used
     * @param icon      the result item
     * @param materials the ingredients, grouped by item
     * @param coins     NPC coins one craft also spends, 0 if none; included in
     *                  the cost
     * @param outputs   the craft's output amount
     */
    public record Recipe(String key, String name, ItemStack icon,
                         List<Material> materials, double coins, int outputs) {

        /** For a recipe with no coin part — keeps callers and tests terse. */
        public Recipe(String key, String name, ItemStack icon, List<Material> materials) {
            this(key, name, icon, materials, 0, 1);
        }

        /** The result's API id, the part of the key before {@code |}; empty if there is none. */
        public String resultId() {
            int cut = key.indexOf('|');
            // For example, "ENCHANTED_DIAMOND|Enchanted Diamond" gives "ENCHANTED_DIAMOND". A
            // result without an id is stored as "|Name", which gives "".
            return cut < 0 ? "" : key.substring(0, cut);
        }

        /** The command that opens this recipe; tiered books use the enchanted book recipe. */
        public String command() {
            // A tiered book such as "Sharpness V" has no recipe of its own, so the generic book
            // recipe is opened.
            return isBook() ? "recipe Enchanted Book" : "recipe " + name;
        }

        /** Whether this is a tiered enchanted book. */
        boolean isBook() {
            // Both the name and the key prefix must match. A normal item whose name happens to end
            // in a roman numeral is not a book.
            return BOOK_LINE.matcher(name).matches() && key.startsWith("ENCHANTMENT_");
        }
    }

    private RecipeMenu() {
    }

    /** Whether the open menu is a recipe screen. */
    public static boolean isRecipeMenu(AbstractContainerMenu menu) {
        // 90 slots means a 54-slot container plus the 36 player slots. Checking this first keeps
        // slots 23, 25 and the grid up to 30 in range.
        if (menu.slots.size() < 90) return false;
        ItemStack table = menu.getSlot(CRAFTING_TABLE_SLOT).getItem();
        // Both the item type and its cleaned name must match, so an ordinary crafting table in
        // some other menu does not qualify.
        return table.is(Items.CRAFTING_TABLE)
                && Material.clean(table.getHoverName().getString()).equals("Crafting Table");
    }

    /**
     * The recipe in an open menu, or null if this is not a recipe screen, the
     * result slot is empty, or the grid holds no usable ingredient.
     */
    public static @Nullable Recipe read(AbstractContainerMenu menu) {
        if (!isRecipeMenu(menu)) return null;
        ItemStack result = menu.getSlot(RESULT_SLOT).getItem();
        if (result.isEmpty()) return null;

        List<ItemStack> ingredients = new ArrayList<>(GRID.length);
        for (int slot : GRID) ingredients.add(menu.getSlot(slot).getItem());
        return read(result, ingredients);
    }

    /**
     * Build a recipe from its result and ingredient stacks (empty slots allowed).
     * Split out from the menu reader so tests can exercise it without a screen.
     */
    public static @Nullable Recipe read(ItemStack result, List<ItemStack> ingredients) {
        Map<String, Material> merged = new LinkedHashMap<>();
        for (ItemStack ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            String api = InvItemUtils.getApiId(ingredient);
            String name = displayName(ingredient);
            // An item without an API id falls back to the item index, looked up by display name.
            if (api.isEmpty()) {
                String index = SkyblockItemIndex.idOf(name);
                api = index == null ? "" : index;
            }
            if (api.isEmpty() && name.isEmpty()) continue;
            // Ingredients are merged by API id. Items without one are merged by name, and the
            // "name:" prefix keeps those keys from colliding with ids.
            String key = api.isEmpty() ? "name:" + name : api;
            Material earlier = merged.get(key);
            if (earlier != null) {
                // Counts from several slots add up. For example, five slots of 32 Enchanted
                // Redstone become a single material with an amount of 160.
                merged.put(key, earlier.withAmount(earlier.amount() + ingredient.getCount()));
            } else {
                // A copy with count 1 is used, so the menu's own stack is never changed.
                ItemStack icon = ingredient.copy();
                icon.setCount(1);
                merged.put(key, new Material(api, name, name, ingredient.getCount(), icon));
            }
        }
        if (merged.isEmpty()) return null;

        String resultName = displayName(result);
        String resultId = InvItemUtils.getApiId(result);
        ItemStack icon = result.copy();
        icon.setCount(1);
        // The LinkedHashMap keeps first-appearance order, grid top-left first. The copy is
        // unmodifiable.
        List<Material> materials = List.copyOf(merged.values());
        // A result count of 0 would still be treated as one output.
        int outputs = Math.max(1, result.getCount());
        double coins = RepoRecipes.npcCoins(resultId, outputs, materials);
        return new Recipe(resultId + "|" + resultName, resultName, icon, materials, coins, outputs);
    }

    /** The stack's name, with the tier folded into an enchanted book's. */
    static String displayName(ItemStack stack) {
        String rendered = Material.clean(stack.getHoverName().getString());
        // The rendered name is also checked, so a book drawn with another item type still has its
        // tier folded in.
        if (stack.is(Items.ENCHANTED_BOOK) || rendered.equals("Enchanted Book")) {
            String named = bookName(stack);
            if (named != null) return named;
        }
        return rendered;
    }

    /** The first lore line that reads as an enchantment and its level, or null. */
    static @Nullable String bookName(ItemStack stack) {
        if (stack.isEmpty()) return null;
        for (Component line : InvItemUtils.getLore(stack)) {
            String text = Material.clean(line.getString());
            if (BOOK_LINE.matcher(text).matches()) return text;
        }
        return null;
    }
}
