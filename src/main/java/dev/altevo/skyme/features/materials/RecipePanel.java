/*
 * Shows the ingredients of the open recipe menu, each with its amount, unit price, market and
 * subtotal, and puts the total cost in the header. Each tick reads the recipe through
 * RecipeMenu.read and stores it in the static current field. Auction listings are requested only
 * when the recipe key changes, and the recipe is reported to PinnedMaterials before the rows are
 * rebuilt. A click on a material row uses current to work out the missing amount and run the
 * market command, arming the Bazaar amount copy or the book recipe finder where they apply. The
 * panel is cleared whenever the menu holds no readable recipe.
 */
package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The recipe panel: the open recipe's ingredients and what they cost.
 */
public final class RecipePanel {
    static final ScreenPanel PANEL = new ScreenPanel("materials_recipe_panel",
            Component.translatable("skyme.materials.recipe.hud"),
            () -> MaterialsFeatures.config().recipePanel, ScreenPanel.Anchor.LEFT_TOP,
            RecipePanel::preview);

    /** The recipe currently on screen, or null when no recipe menu is open. */
    private static RecipeMenu.@Nullable Recipe current;

    private RecipePanel() {
    }

    static void init() {
        HudManager.register(PANEL);
    }

    /**
     * Null whenever the last tick found no readable recipe, or after clear.
     */
    static RecipeMenu.@Nullable Recipe current() {
        return current;
    }

    static void clear() {
        current = null;
        PANEL.setContent(null);
    }

    /**
     * Per open menu: read the recipe, ask for auction listings when it changes,
     * and show what it needs.
     */
    static void tick(AbstractContainerMenu menu) {
        // The previous recipe is kept before it is overwritten, so the key comparison below can
        // detect a change.
        RecipeMenu.Recipe previous = current;
        RecipeMenu.Recipe read = RecipeMenu.read(menu);
        current = read;
        // Listings are requested for the first recipe or for one with a different key, not on
        // every tick for the same recipe.
        if (read != null && (previous == null || !previous.key().equals(read.key()))) {
            CheapestListings.want(auctionIds(read.materials()));
        }
        if (read == null) {
            PANEL.setContent(null);
            return;
        }
        // Pinned tracking still runs when the panel is switched off; only the content depends on
        // the config flag.
        PinnedMaterials.onRecipeSeen(read);
        PANEL.setContent(MaterialsFeatures.config().recipePanel ? content(read) : null);
    }

    /**
     * Builds one row per material, adds a coin row when the craft spends NPC coins, and totals
     * everything into the header.
     */
    static ListPanel.Content content(RecipeMenu.Recipe recipe) {
        List<ListPanel.Row> rows = new ArrayList<>();
        double total = 0;
        boolean unpriced = false;

        for (Material material : recipe.materials()) {
            Material.Quote quote = material.quote();
            // Unpriced materials still add whatever quote.total returns, and they set the flag
            // that adds the footer warning.
            double subtotal = quote.total(material.amount());
            total += subtotal;
            if (quote.market() == Material.Market.NONE) unpriced = true;

            // Owned is compared with the amount needed: for 160 needed, owning 200 shows a green
            // "✔ 160×", owning 40 shows the yellow bought-of line for 40 of 160, and owning 0
            // shows a plain "160×".
            long owned = PinnedMaterials.bought(recipe, material);
            MutableComponent note = Component.empty();
            if (owned >= material.amount()) {
                note.append(Component.literal("✔ " + Format.amount(material.amount()) + "×")
                        .withStyle(ChatFormatting.GREEN));
            } else if (owned > 0) {
                note.append(Component.translatable("skyme.materials.recipe.bought",
                        Format.amount(owned), Format.amount(material.amount())).withStyle(ChatFormatting.YELLOW));
            } else {
                note.append(Component.literal(Format.amount(material.amount()) + "×"));
            }
            note.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
            if (quote.market() == Material.Market.NONE) {
                note.append(Component.translatable("skyme.materials.noPrice"));
            } else {
                note.append(Component.translatable("skyme.materials.each", Format.coins(quote.each())));
                note.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
                note.append(Component.translatable(quote.market() == Material.Market.BAZAAR
                        ? "skyme.materials.bazaar" : "skyme.materials.auction"));
            }
            // Flags a quote based on too few listings, after the market label.
            if (quote.shortListed()) {
                note.append(Component.translatable("skyme.materials.short").withStyle(ChatFormatting.RED));
            }

            // The price column shows the cost of the whole amount, or a dash when unpriced.
            Component price = quote.market() == Material.Market.NONE
                    ? Component.literal("—").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.literal(Format.coins(subtotal)).withStyle(ChatFormatting.GOLD);
            rows.add(new ListPanel.Row(material.icon(), name(material), price, note,
                    tooltip(recipe, material, quote), material));
        }
        // Coins are added after the ingredients: subtotals of 146,000 and 12,500 plus 200 coins
        // give a header total of 158,700.
        if (recipe.coins() > 0) {
            total += recipe.coins();
            rows.add(coinsRow("skyme.materials.coinsToNpc", recipe.coins()));
        }

        List<Component> extra = new ArrayList<>();
        extra.add(Component.translatable("skyme.materials.recipe.footer"));
        // Warns that the total leaves out some prices, whenever any material had no market.
        if (unpriced) extra.add(Component.translatable("skyme.materials.recipe.someUnpriced")
                .withStyle(ChatFormatting.GRAY));

        // The title takes the colour of the result item's name.
        MutableComponent title = Component.literal(recipe.name()).withStyle(style(recipe.icon()));
        return new ListPanel.Content(title, Component.literal(Format.coins(total)).withStyle(ChatFormatting.GOLD),
                rows, extra, List.of(), null, null);
    }

    /** A coin cost line: what the player actually hands over, not item worth. */
    static ListPanel.Row coinsRow(String key, double coins) {
        // The row has no icon or note, and its data is the COINS marker, so clicks on it can be
        // told apart from material rows.
        return new ListPanel.Row(null, Component.translatable(key).withStyle(ChatFormatting.YELLOW),
                Component.literal(Format.coins(coins)).withStyle(ChatFormatting.GOLD), null,
                List.of(Component.translatable(key).withStyle(ChatFormatting.YELLOW),
                        Component.translatable("skyme.materials.coinsTip", Format.fullCoins(coins))
                                .withStyle(ChatFormatting.GRAY)), COINS);
    }

    /** Row data for coin-cost lines, so a click can be ignored. */
    static final Object COINS = new Object();

    private static List<Component> tooltip(RecipeMenu.Recipe recipe, Material material, Material.Quote quote) {
        List<Component> lines = new ArrayList<>();
        lines.add(name(material));
        lines.add(Component.translatable("skyme.materials.recipe.need",
                Format.amount(material.amount()), Format.fullCoins(quote.total(material.amount())))
                .withStyle(ChatFormatting.GRAY));
        if (quote.shortListed()) {
            lines.add(Component.translatable("skyme.materials.shortTooltip").withStyle(ChatFormatting.RED));
        }
        // Passes the amount still missing for the pinned recipe; a null command means the item has
        // no market, and the tooltip says so.
        String command = CheapestListings.command(quote.market(), material.search(),
                material.apiId(), PinnedMaterials.missing(recipe, material));
        if (command == null) {
            lines.add(Component.translatable("skyme.materials.recipe.noMarket").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.translatable(CommandLinks.direct()
                    ? "skyme.materials.recipe.clickSends" : "skyme.materials.recipe.clickTypes",
                    "/" + command).withStyle(ChatFormatting.YELLOW));
            long missing = PinnedMaterials.missing(recipe, material);
            // The amount hint appears only for Bazaar items when amount copy is enabled and some
            // amount is still missing.
            if (quote.market() == Material.Market.BAZAAR && MaterialsFeatures.config().bazaarAmountCopy
                    && missing > 0) {
                lines.add(Component.translatable("skyme.materials.recipe.amountHint",
                        Format.amount(missing)).withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return lines;
    }

    static void onClick(Material material) {
        // Works on a local copy of current; a click with no recipe open does nothing.
        RecipeMenu.Recipe recipe = current;
        if (recipe == null) return;
        Material.Quote quote = material.quote();
        long missing = PinnedMaterials.missing(recipe, material);
        String command = CheapestListings.command(quote.market(), material.search(),
                material.apiId(), missing);
        // Returning before any side effect means a material with no market leaves the pinned state
        // and the copy or finder untouched.
        if (command == null) return;
        // The pin and the Bazaar amount copy are armed before the command runs, so they are ready
        // when the market menu opens.
        PinnedMaterials.onMaterialClicked(recipe);
        if (quote.market() == Material.Market.BAZAAR) {
            BazaarAmountCopy.arm(material.apiId(), material.search(), missing);
        }
        // Tiered books open the generic enchanted book recipe, so the finder is told which tier to
        // look for.
        if (recipe.isBook()) BookRecipeFinder.target(recipe.name());
        CommandLinks.run(command);
    }

    /** API ids of the materials that are actually sold on the Auction House. */
    static List<String> auctionIds(List<Material> materials) {
        // Only materials with an API id and an auction quote are kept, in the recipe's order;
        // Bazaar and unpriced items are left out.
        List<String> ids = new ArrayList<>();
        for (Material material : materials) {
            if (!material.apiId().isEmpty() && material.quote().market() == Material.Market.AUCTION) {
                ids.add(material.apiId());
            }
        }
        return ids;
    }

    /** The name drawn in the item's own colour, white when there is no icon. */
    static Component name(Material material) {
        return Component.literal(material.name()).withStyle(material.icon() == null
                ? Style.EMPTY.withColor(ChatFormatting.WHITE) : style(material.icon()));
    }

    static Style style(ItemStack icon) {
        // Visiting stops at the first segment whose style carries a colour, so the name takes the
        // item's leading colour, with white when none is set.
        var color = icon.getHoverName().visit((style, text) -> Optional.ofNullable(style.getColor()), Style.EMPTY);
        return Style.EMPTY.withColor(color.orElse(TextColor.fromLegacyFormat(ChatFormatting.WHITE)));
    }

    /** Sample rows for the panel preview. */
    private static ListPanel.Content preview() {
        List<ListPanel.Row> rows = new ArrayList<>();
        rows.add(new ListPanel.Row(new ItemStack(Items.REDSTONE),
                Component.literal("Enchanted Redstone").withStyle(ChatFormatting.GREEN),
                Component.literal("146k").withStyle(ChatFormatting.GOLD),
                Component.literal("160× · 914 each · Bazaar"), List.of(), "a"));
        rows.add(new ListPanel.Row(new ItemStack(Items.STRING),
                Component.literal("Tarantula Silk").withStyle(ChatFormatting.BLUE),
                Component.literal("12.5k").withStyle(ChatFormatting.GOLD),
                Component.literal("1× · 12.5k each · Auction"), List.of(), "b"));
        return new ListPanel.Content(Component.literal("Enchanted Redstone Block").withStyle(ChatFormatting.BLUE),
                Component.literal("158.7k").withStyle(ChatFormatting.GOLD), rows,
                List.of(Component.translatable("skyme.materials.recipe.footer")), List.of(), null, null);
    }
}
