/*
 * Wraps a lazily built item stack and derives from it lowercase search text, the custom-data id
 * and a facts sheet for item filtering. Each value is computed on first request and then kept.
 * Every derived value reads the stack through stack(), and facts() also pulls searchLore(). The
 * caches are volatile fields checked without locking, so two threads that find a field empty may
 * both compute it, and the later write is kept.
 */
package dev.altevo.skyme.features.itemlist;

import dev.altevo.skyme.features.itemlist.data.SkyblockId;
import dev.altevo.skyme.features.itemlist.npc.NpcTarget;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * One row the item list already knows: its stack, its category, and the words people search it by.
 * Every expensive derived fact (stack, plain name, lore, id, facts sheet) resolves once and caches.
 */
public final class ItemListEntry implements ItemFilters.Subject {

    public final ItemListCategoryFilter category;
    public final String sortId;
    public final String familyId;
    public final boolean vanilla;
    public final @Nullable String mobKey;
    public final @Nullable NpcTarget npc;

    /**
     * Produces the stack the first time stack() finds its cache empty.
     */
    private final Supplier<ItemStack> factory;
    private volatile @Nullable ItemStack stack;
    private volatile @Nullable String searchName;
    private volatile @Nullable String searchLore;
    private volatile @Nullable String hypixelId;
    private volatile ItemFilters.@Nullable Facts facts;

    public ItemListEntry(
            ItemListCategoryFilter category,
            String sortId,
            String familyId,
            boolean vanilla,
            @Nullable String mobKey,
            @Nullable NpcTarget npc,
            Supplier<ItemStack> factory
    ) {
        this.category = category;
        this.sortId = sortId;
        this.familyId = familyId;
        this.vanilla = vanilla;
        this.mobKey = mobKey;
        this.npc = npc;
        this.factory = factory;
    }

    @Override
    public ItemStack stack() {
        ItemStack value = stack;
        if (value == null) {
            // A factory that throws a RuntimeException is replaced by ItemStack.EMPTY, and that
            // empty stack is cached like a real one. The factory is not asked again, and the name,
            // lore and id all come out empty.
            try {
                value = factory.get();
            } catch (RuntimeException e) {
                value = ItemStack.EMPTY;
            }
            stack = value;
        }
        return value;
    }

    @Override
    public String searchName() {
        String value = searchName;
        if (value == null) {
            // Lowercased with Locale.ROOT so matching does not shift with the user's locale.
            value = plain(stack().getHoverName()).toLowerCase(Locale.ROOT);
            searchName = value;
        }
        return value;
    }

    @Override
    public String searchLore() {
        String value = searchLore;
        if (value == null) {
            StringBuilder builder = new StringBuilder();
            // Lore lines are stripped of formatting and joined with single spaces, and a stack
            // without a lore component gives an empty string. For example, lines "Rare" and
            // "Sword" become "rare sword".
            for (Component line : stack().getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
                if (!builder.isEmpty()) {
                    builder.append(' ');
                }
                builder.append(plain(line));
            }
            value = builder.toString().toLowerCase(Locale.ROOT);
            searchLore = value;
        }
        return value;
    }

    @Override
    public String hypixelId() {
        String value = hypixelId;
        if (value == null) {
            CustomData custom = stack().get(DataComponents.CUSTOM_DATA);
            // Reads the string stored under "id" in the custom-data tag. A missing tag or key
            // gives "", which is cached too, because only null means not computed yet.
            value = custom == null ? "" : custom.copyTag().getStringOr("id", "").toLowerCase(Locale.ROOT);
            hypixelId = value;
        }
        return value;
    }

    @Override
    public ItemFilters.Facts facts() {
        ItemFilters.Facts value = facts;
        if (value == null) {
            // Passes the lowercased lore, so the facts sheet always sees the same text that
            // searchLore() returns.
            value = ItemFilters.facts(stack(), searchLore());
            facts = value;
        }
        return value;
    }

    @Override
    public ItemListEntry entry() {
        return this;
    }

    /** Its repo id; null for mobs and NPCs. */
    public @Nullable SkyblockId skyblockId() {
        // Rows with a mobKey or an npc get null. Only plain item rows ask SkyblockId for an id
        // from their stack.
        return mobKey == null && npc == null ? SkyblockId.of(stack()) : null;
    }

    private static String plain(Component component) {
        // A null from stripFormatting is turned into empty text, so callers never handle null.
        String text = ChatFormatting.stripFormatting(component.getString());
        return text == null ? "" : text;
    }
}
