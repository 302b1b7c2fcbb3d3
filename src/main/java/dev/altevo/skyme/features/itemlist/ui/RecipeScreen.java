/*
 * Feeds the paged base screen one card per recipe, followed by one loot card per mob that drops
 * the item, in list order. The cards are rebuilt on each `cards()` call from whatever repo data is
 * loaded at that moment.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.data.ItemListRepo;
import dev.altevo.skyme.features.itemlist.data.RepoData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// Recipe viewer for one item: its recipes and the mobs that drop it, as paged cards.
public class RecipeScreen extends PagedCardScreen {
    private final List<RepoData.Recipe> recipes;
    private final List<RepoData.Mob> droppedBy;

    public RecipeScreen(@Nullable Screen parent, List<RepoData.Recipe> recipes, List<RepoData.Mob> droppedBy) {
        super(Component.translatable("skyme.itemList.recipe.title"), parent);
        this.recipes = recipes;
        this.droppedBy = droppedBy;
    }

    @Override
    protected List<CardWidget> cards() {
        RepoData data = ItemListRepo.data();
        List<CardWidget> cards = new ArrayList<>();
        // With no repo data the list is empty, so the base screen builds no pages.
        if (data == null) {
            return cards;
        }
        for (RepoData.Recipe recipe : recipes) {
            // These cards are not pinned, so they show the favorite toggle, and the unpin callback
            // does nothing.
            cards.add(new RecipeCard(data, recipe, false, () -> {
            }));
        }
        for (RepoData.Mob mob : droppedBy) {
            // The loot screen gets this screen as its parent, so going back returns here.
            cards.add(LootCard.droppedBy(data, mob,
                    () -> Minecraft.getInstance().gui.setScreen(new LootScreen(this, mob))));
        }
        return cards;
    }
}
