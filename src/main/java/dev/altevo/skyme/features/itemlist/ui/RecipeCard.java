/*
 * Builds a fixed-size card for one repo recipe. The constructor picks a layout by recipe kind
 * (crafting, forge, Kat or shop), adding stacks at pixel offsets to the inherited `shown` list and
 * setting where the arrow goes. It then adds the inherited `buttons`: view-recipe, favorite or
 * unpin, and market. At draw time, `extractDecorations` paints the arrow, circles, an optional
 * scaled icon and a requirement marker with a tooltip. The requirement strings come from an
 * overlay lookup keyed on the output's id.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.ItemListActions;
import dev.altevo.skyme.features.itemlist.ItemListFavorites;
import dev.altevo.skyme.features.itemlist.ItemListModel;
import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;
import dev.altevo.skyme.features.itemlist.data.SkyblockId;
import dev.altevo.skyme.features.itemlist.npc.ItemListNpcs;
import dev.altevo.skyme.features.itemlist.npc.NpcTarget;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/// A card showing one repo recipe: its inputs, an arrow and the result, plus favorite/pin and
/// market buttons.
public class RecipeCard extends CardWidget {
    /**
     * Passed to the base card as the height, so every recipe card has the same height whatever its
     * layout.
     */
    public static final int HEIGHT = 86;
    /**
     * Row of the arrow and the main stacks; the duration clock sits 17 px below it and the forge
     * icon and shop NPC 19 px above it.
     */
    private static final int ARROW_Y = 35;

    private final RepoData.Recipe recipe;
    private final Component title;
    /**
     * Chosen per recipe kind; it places the arrow and also anchors the requirement marker and its
     * hover box.
     */
    private int arrowX;
    /**
     * Empty when the output has no skyblock id or no overlay exists, and then no marker or tooltip
     * is drawn.
     */
    private final List<String> requirements;

    // Small icon drawn over the card (the forge anvil).
    private @Nullable ItemStack decorationIcon = null;
    private int iconX, iconY;

    /// Builds a recipe card. {@code pinnedRecipe} swaps the favorite toggle for an unpin button.
    public RecipeCard(RepoData data, RepoData.Recipe recipe, boolean pinnedRecipe, Runnable onUnpin) {
        super(HEIGHT);
        this.recipe = recipe;

        // Used both for the output stack and, via `marketStack`, for the market button.
        ItemStack result = RepoStacks.ingredient(data, recipe.output());
        SkyblockId outputId = recipe.output().skyblockId();
        RepoData.Overlay overlay = outputId == null ? null : overlay(data, outputId);
        this.requirements = overlay == null ? List.of() : overlay.requirements();
        // A pattern switch with no default must be exhaustive, and `title` is final, so every case
        // has to assign it exactly once.
        switch (recipe) {
                    case RepoData.Crafting crafting -> {
                        title = Component.translatable("skyme.itemList.recipe.crafting");
                        // Maps index to a 3x3 grid: column i % 3 and row i / 3. For example, i = 5
                        // gives x = 30 + 2*18 = 66 and y = 17 + 18 = 35. A null slot becomes an
                        // empty stack so the grid keeps its shape. This needs `slots()` to hold at
                        // least nine entries.
                        for (int i = 0; i < 9; i++) {
                            RepoData.Ingredient slot = crafting.slots().get(i);
                            shown.add(new Shown(slot == null ? ItemStack.EMPTY : RepoStacks.ingredient(data, slot),
                                    30 + (i % 3) * 18,
                                    17 + (i / 3) * 18, true, true));
                        }
                        shown.add(new Shown(result, 124, ARROW_Y, true, true));
                        this.arrowX = 90;
                    }
                    case RepoData.Forge forge -> {
                        title = Component.translatable("skyme.itemList.recipe.forge");
                        List<ItemStack> ingredients = new ArrayList<>();
                        for (RepoData.Ingredient in : forge.inputs()) {
                            ingredients.add(RepoStacks.ingredient(data, in));
                        }
                        // Coins count as one more ingredient, so they take the next free grid
                        // cell; zero or negative coins add nothing.
                        if (forge.coins() > 0) {
                            ingredients.add(RepoStacks.currency("coin", forge.coins(), data));
                        }
                        // A four-column grid starting at x = 22 holds up to 12 cells in three
                        // rows.
                        grid(ingredients, 22, 4);
                        shown.add(new Shown(duration("skyme.itemList.recipe.forgeDuration", forge.seconds()),
                                103, ARROW_Y + 17, false, false));
                        shown.add(new Shown(result, 134, ARROW_Y, true, true));
                        // Anvil icon above the duration clock marks the forge.
                        this.decorationIcon = new ItemStack(Items.ANVIL);
                        this.iconX = 103;
                        this.iconY = ARROW_Y - 19;
                        this.arrowX = 100;
                    }
                    case RepoData.Kat kat -> {
                        title = Component.translatable("skyme.itemList.recipe.kat");
                        // With upgrade items the pet, coins, clock, arrow and result all shift by
                        // 15 px to make room for an item column at x = 72.
                        boolean upgraded = !kat.items().isEmpty();
                        shown.add(new Shown(RepoStacks.ingredient(data, kat.pet()),
                                upgraded ? 20 : 35, ARROW_Y, true, true));
                        shown.add(new Shown(RepoStacks.currency("coin", kat.coins(), data),
                                upgraded ? 46 : 61,
                                ARROW_Y, false, true));
                        if (upgraded) {
                            // At most three items are shown, at y = 17, 35 and 53; any further
                            // ones are left out.
                            for (int i = 0; i < kat.items().size() && i < 3; i++) {
                                shown.add(new Shown(RepoStacks.ingredient(data, kat.items().get(i)),
                                        72,
                                        17 + i * 18, true, true));
                            }
                        }
                        shown.add(new Shown(duration("skyme.itemList.recipe.katDuration", kat.seconds()),
                                upgraded ? 101 : 90,
                                ARROW_Y + 17, false, false));
                        shown.add(new Shown(result,
                                upgraded ? 135 : 124,
                                ARROW_Y, true, true));
                        this.arrowX = upgraded ? 98 : 87;
                    }
                    case RepoData.Shop shop -> {
                        title = Component.translatable("skyme.itemList.recipe.shop");
                        List<ItemStack> ingredients = new ArrayList<>();
                        for (RepoData.Ingredient in : shop.inputs()) {
                            ingredients.add(RepoStacks.ingredient(data, in));
                        }
                        grid(ingredients, 22, 4);
                        // A known mob uses the NPC stack when the model has a target for its key
                        // and the plain mob stack otherwise. An unknown key shows a barrier whose
                        // red name repeats the key.
                        RepoData.Mob npcMob = data.mobs.get(shop.npc());
                        ItemStack npcStack;
                        if (npcMob != null) {
                            NpcTarget npcTarget = ItemListModel.npcTarget(npcMob.key());
                            npcStack = npcTarget != null ? ItemListNpcs.stack(data, npcTarget) : RepoStacks.mob(npcMob);
                        } else {
                            npcStack = new ItemStack(Items.BARRIER);
                            npcStack.set(DataComponents.CUSTOM_NAME, Component.literal("Could not find the NPC '" + shop.npc() + "'")
                                    .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.RED)));
                        }
                        shown.add(new Shown(npcStack, 103, ARROW_Y - 19, false, false));
                        shown.add(new Shown(result, 134, ARROW_Y, true, true));
                        this.arrowX = 100;
                    }
                }
        // Only crafting recipes with an output id get this button. The command runs only while a
        // server connection exists.
        if (recipe instanceof RepoData.Crafting && outputId != null) {
            String command = "viewrecipe " + outputId.hypixelId();
            buttons.add(new SmallButton(() -> Component.literal("+"),
                    () -> Component.translatable("skyme.itemList.recipe.viewRecipe"),
                    () -> 0xFFFFFFFF, () -> {
                if (Minecraft.getInstance().getConnection() != null) {
                    CommandLinks.run(command);
                }
            }));
        }
        // A pinned card clears the pin and then calls `onUnpin` so the owner can react. Otherwise
        // a heart toggles the favorite; its label and colour are suppliers, so they follow the
        // current favorite state, turning red (0xFFFF5555) when favorited.
        if (pinnedRecipe) {
            buttons.add(new SmallButton(() -> Component.literal("x"),
                    () -> Component.translatable("skyme.itemList.recipe.unpin"),
                    () -> 0xFFFFFFFF, () -> {
                ItemListFavorites.pin(null);
                onUnpin.run();
            }));
        } else {
            buttons.add(new SmallButton(() -> Component.literal("❤"),
                    () -> Component.translatable(ItemListFavorites.isFavoriteRecipe(recipe.json())
                            ? "skyme.itemList.recipe.unfavorite"
                            : "skyme.itemList.recipe.favorite"),
                    () -> ItemListFavorites.isFavoriteRecipe(recipe.json()) ? 0xFFFF5555 : 0xFFFFFFFF,
                    () -> ItemListFavorites.toggleRecipe(recipe.json())));
        }
        ItemStack marketStack = result;
        // The label is empty when no market search exists for the result. The last supplier
        // reports whether one exists.
        buttons.add(new SmallButton(() -> Component.empty(),
                () -> {
                    ItemListActions.MarketSearch search = ItemListActions.marketSearch(marketStack);
                    return search == null ? Component.empty() : search.label();
                },
                () -> 0xFFFFFFFF, () -> ItemListActions.searchMarket(marketStack), CardStyle::spyglass,
                () -> ItemListActions.marketSearch(marketStack) != null));
    }

    /**
     * Builds the overlay key from the id. Items use the upper-cased id. Pets append ";" and the
     * upper-cased extra, or COMMON; for example, a pet id bee with no extra gives BEE;COMMON.
     * Other types use their lower-cased type name and append ";" with the extra unchanged.
     */
    private static RepoData.@Nullable Overlay overlay(RepoData data, SkyblockId id) {
        String itemId = id.id().toUpperCase(Locale.ROOT);
        return switch (id.type()) {
            case ITEM -> data.overlay("item", itemId);
            case PET -> data.overlay("pet", itemId + ";" + (id.extra() == null ? "COMMON" : id.extra().toUpperCase(Locale.ROOT)));
            default -> data.overlay(id.type().name().toLowerCase(Locale.ROOT), itemId + (id.extra() == null ? "" : ";" + id.extra()));
        };
    }

    public RepoData.Recipe recipe() {
        return recipe;
    }

    @Override
    protected Component title() {
        return title;
    }

    /**
     * Places up to 12 ingredients row by row; with four columns, i = 6 lands at x = 22 + 2*18 = 58
     * and y = 35. Cells past the last ingredient are padded with empty stacks, so the grid always
     * has 12 entries; ingredients beyond 12 are dropped.
     */
    private void grid(List<ItemStack> ingredients, int x, int columns) {
        for (int i = 0; i < ingredients.size() && i < 12; i++) {
            shown.add(new Shown(ingredients.get(i),
                    x + (i % columns) * 18,
                    17 + (i / columns) * 18, true, true));
        }
        for (int i = ingredients.size(); i < 12; i++) {
            shown.add(new Shown(ItemStack.EMPTY,
                    x + (i % columns) * 18,
                    17 + (i / columns) * 18, false, true));
        }
    }

    @Override
    protected void extractDecorations(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
        CardStyle.arrow(g, x + arrowX, y + ARROW_Y, 0xFF8B8B8B);
        for (Shown shown : this.shown) {
            // Entries whose `slot()` is false get a circle backdrop instead of a slot.
            if (!shown.slot()) {
                CardStyle.circle(g, x + shown.x(), y + shown.y());
            }
        }
        if (decorationIcon != null) {
            // Push and pop confine the 0.75 scale to the icon. A 16 px item scaled to 12 px and
            // offset by 2 px sits centred in a 16 px cell.
            g.pose().pushMatrix();
            g.pose().translate(x + iconX + 2, y + iconY + 2);
            g.pose().scale(0.75f, 0.75f);
            g.fakeItem(decorationIcon, 0, 0);
            g.pose().popMatrix();
        }
        if (!requirements.isEmpty()) {
            // A 4x5 red mark just right of the arrow; the hover box spans 22 by 15 px from
            // `arrowX`, covering the arrow and the mark.
            g.fill(x + arrowX + 18, y + ARROW_Y + 5, x + arrowX + 22, y + ARROW_Y + 10, 0xFFDF5050);
            boolean hovered = mouseX >= x + arrowX && mouseX < x + arrowX + 22
                    && mouseY >= y + ARROW_Y && mouseY < y + ARROW_Y + 15;
            if (hovered) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.translatable("skyme.itemList.recipe.requires").withStyle(ChatFormatting.GRAY));
                for (String req : requirements) {
                    tooltip.add(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY)
                            .append(Component.literal(req).withStyle(ChatFormatting.GRAY)));
                }
                g.setComponentTooltipForNextFrame(Minecraft.getInstance().font, tooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * A clock stack named by the translation key, with one non-italic gray lore line giving the
     * formatted time.
     */
    private static ItemStack duration(String key, long seconds) {
        ItemStack clock = new ItemStack(Items.CLOCK);
        clock.set(DataComponents.CUSTOM_NAME, Component.translatable(key)
                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GREEN)));
        clock.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Time: " + formatDuration(seconds))
                        .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)))));
        return clock;
    }

    /**
     * Non-positive input gives 0s. Otherwise zero units are skipped: 3725 gives 0 days, 1 hour, 2
     * minutes and 5 seconds, so the result is 1h, 2m, 5s, and 86400 gives 1d.
     */
    public static String formatDuration(long total) {
        if (total <= 0) return "0s";
        List<String> parts = new ArrayList<>();
        long days = total / 86400, hours = (total % 86400) / 3600, minutes = (total % 3600) / 60, seconds = total % 60;
        if (days > 0) parts.add(days + "d");
        if (hours > 0) parts.add(hours + "h");
        if (minutes > 0) parts.add(minutes + "m");
        if (seconds > 0) parts.add(seconds + "s");
        return String.join(", ", parts);
    }
}
