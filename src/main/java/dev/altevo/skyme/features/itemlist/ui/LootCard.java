package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A card full of drops in rows of seven: either every drop of a mob, or a single loot table with its level in the
 * title.
 */
public class LootCard extends CardWidget {
    private final Component title;

    private LootCard(Component title, List<ItemStack> stacks) {
        // 32 px of frame and title plus 18 px per row of seven, with at least one row even with no
        // drops. Example: 9 drops give 2 rows, 68 px.
        super(32 + 18 * Math.max(1, Mth.positiveCeilDiv(stacks.size(), 7)));
        this.title = title;
        for (int i = 0; i < stacks.size(); i++) {
            // Slots are laid out on an 18 px grid starting at (26, 17), seven per row.
            this.shown.add(new Shown(stacks.get(i), 26 + (i % 7) * 18, 17 + (i / 7) * 18, true, true));
        }
    }

    /** All of a mob's drops on one card, titled with the mob, with a button to open the per-table view when there are several tables. */
    public static LootCard droppedBy(RepoData data, RepoData.Mob mob, @Nullable Runnable openSingle) {
        List<ItemStack> stacks = new ArrayList<>();
        // Drops from all tables are flattened in table order, so duplicates across tables appear
        // once per table.
        for (RepoData.LootTable table : mob.lootTables()) {
            for (RepoData.Drop drop : table.drops()) {
                stacks.add(RepoStacks.drop(data, drop));
            }
        }
        LootCard card = new LootCard(Component.literal(mob.name()), stacks);
        // The per-table button appears only when there is more than one table and a handler was
        // given.
        if (mob.lootTables().size() > 1 && openSingle != null) {
            card.buttons.add(new SmallButton(() -> Component.literal("M"), () -> Component.translatable("skyme.itemList.recipe.openLoot"), () -> -1, openSingle));
        }
        return card;
    }

    /** A table shown on its own, titled with its mob level when it has one. */
    public static LootCard table(RepoData data, RepoData.LootTable table) {
        List<ItemStack> stacks = new ArrayList<>();
        for (RepoData.Drop drop : table.drops()) {
            stacks.add(RepoStacks.drop(data, drop));
        }
        // Mob levels of zero or below are left out of the title.
        Component title = table.mobLevel() > 0 ? Component.literal("[Lvl " + table.mobLevel() + "] " + table.name())
                : Component.literal(table.name());
        return new LootCard(title, stacks);
    }

    @Override
    protected Component title() {
        return this.title;
    }
}
