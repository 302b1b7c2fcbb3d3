/*
 * Draws a garden profile page that requests its data lazily on the first render, shows an error or
 * a loading text until the response arrives, and then builds summary boxes and crop tiles once. On
 * each call, extractRenderState starts the request if it has not yet begun, then polls the future
 * without blocking. build fills the inherited boxes list and the crops list, which extractExtra
 * draws as a tile grid with hover tooltips. Milestone tiers come from a garden.json read from the
 * repo during build; without it each tier stays -1 and no tier label is drawn.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.PvStyle;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * The Extra-dropdown Garden page: garden level + copper, visitors, plots, composter upgrades,
 * and crop upgrade levels, plus a tile per crop whose hover shows its collection, milestone tier
 * and progress to the next tier when the repo's garden.json milestone table is available.
 */
public class GardenPage extends InfoBoxPage {
    // Composter upgrade keys and their display names, in matching order.
    private static final String[] COMPOSTER = {"speed", "multi_drop", "fuel_cap", "organic_matter_cap", "cost_reduction"};
    /**
     * Kept in the same order and length as COMPOSTER, because the upgrade loop indexes both arrays
     * with the same i.
     */
    private static final String[] COMPOSTER_NAMES = {
            "Composter Speed", "Multi Drop", "Fuel Cap", "Organic Matter Cap", "Cost Reduction"};

    // Copper cost of each crop upgrade level, indexed by the current level.
    private static final int[] CROP_UPGRADE_COPPER = {5, 10, 20, 50, 100, 500, 1000, 2000, 4000};

    /** The garden.json milestone keys don't always match the API's `resources_collected` keys. */
    private static String milestoneKey(String cropId) {
        // Only these five ids are renamed; every other id passes through unchanged, including the
        // DOUBLE_PLANT fallback used for sunflowers.
        return switch (cropId) {
            case "CARROT_ITEM" -> "CARROT";
            case "POTATO_ITEM" -> "POTATO";
            case "MUSHROOM_COLLECTION" -> "MUSHROOM";
            case "NETHER_STALK" -> "NETHER_WART";
            case "INK_SACK:3" -> "COCOA_BEANS";
            default -> cropId;
        };
    }

    // The 13 tracked crops: API id, display name, and a vanilla item as the no-repo icon fallback.
    private static final Object[][] CROPS = {
            {"WHEAT", "Wheat", Items.WHEAT},
            {"CARROT_ITEM", "Carrot", Items.CARROT},
            {"POTATO_ITEM", "Potato", Items.POTATO},
            {"PUMPKIN", "Pumpkin", Items.PUMPKIN},
            {"MELON", "Melon", Items.MELON_SLICE},
            {"MUSHROOM_COLLECTION", "Mushroom", Items.RED_MUSHROOM},
            {"CACTUS", "Cactus", Items.CACTUS},
            {"SUGAR_CANE", "Sugar Cane", Items.SUGAR_CANE},
            {"NETHER_STALK", "Nether Wart", Items.NETHER_WART},
            {"INK_SACK:3", "Cocoa Beans", Items.COCOA_BEANS},
            {"MOONFLOWER", "Moonflower", Items.BLUE_ORCHID},
            {"SUNFLOWER", "Sunflower", Items.SUNFLOWER},
            {"WILD_ROSE", "Wild Rose", Items.ROSE_BUSH}
    };

    /**
     * With 13 crops and 9 columns, indices 0 to 8 fill the first row and 9 to 12 fill the second.
     */
    private static final int COLUMNS = 9;

    /**
     * The profile member object; copper is read from here, while every other value comes from the
     * requested garden response.
     */
    private final JsonObject member;
    /**
     * Called once, on the first render, to start the garden request.
     */
    private final Supplier<CompletableFuture<JsonObject>> request;

    /**
     * Stays null until the first render assigns the request's future.
     */
    private @Nullable CompletableFuture<JsonObject> future;
    /**
     * Volatile because the exceptionally callback writes it, possibly on another thread than the
     * one rendering.
     */
    private volatile @Nullable String error;
    /**
     * Once true, renders skip polling and go straight to the inherited drawing.
     */
    private boolean built = false;

    private record Crop(ItemStack icon, int tier) {}

    /**
     * Filled in CROPS order, so a crop's list index also gives its position in the grid.
     */
    private final List<Crop> crops = new ArrayList<>(); // -1 tier when no milestone table is available

    /**
     * Only stores its arguments; no request is made until the page is first rendered.
     */
    public GardenPage(JsonObject member, Supplier<CompletableFuture<JsonObject>> request) {
        this.member = member;
        this.request = request;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, int x, int y) {
        if (future == null) {
            future = request.get();
            // The future returned by exceptionally is discarded; the callback only records the
            // message, and an HTTP 404 becomes a friendlier text.
            future.exceptionally(throwable -> {
                String message = ProfileViewer.errorMessage(throwable);
                error = message.contains("HTTP 404") ? "No Garden data for this profile" : message;
                return null;
            });
        }

        if (!built) {
            if (error != null) {
                int ty = y + 70;
                for (FormattedCharSequence line : FONT.split(Component.literal(error), 200)) {
                    PvStyle.centeredLabel(graphics, FONT, line, x + 111, ty);
                    ty += 10;
                }
                return;
            }
            // getNow does not block; null means the response is still pending or its error is not
            // yet recorded, and the page keeps showing the loading text.
            JsonObject response = future.isCompletedExceptionally() ? null : future.getNow(null);
            if (response == null) {
                PvStyle.centeredLabel(graphics, FONT, "Loading...", x + 111, y + 75);
                return;
            }
            // The garden object is passed as found in the response, and build is declared to
            // accept null for it.
            build(PvJson.object(response, "garden"));
        }
        // This inherited drawing is reached only after build has run.
        super.extractRenderState(graphics, mouseX, mouseY, a, x, y);
    }

    /** Builds the boxes and the crop tiles from the `garden` object. */
    public void build(@Nullable JsonObject garden) {
        // The flag is set first, and both lists are cleared so that a repeated call replaces the
        // boxes and tiles instead of appending to them.
        built = true;
        boxes.clear();
        crops.clear();

        // The value is total garden XP; PvLevels turns it into a level, the XP within that level
        // and a fill fraction.
        long level = PvJson.getLong(garden, "garden_experience", 0L);
        PvLevels.Level progress = PvLevels.of(PvLevels.GARDEN, level);
        boxes.add(InfoBoxPage.Box.bar(new ItemStack(Items.GRASS_BLOCK),
                "§aGarden " + progress.level(), progress.fill(), progress.maxed(), List.of(
                title("Garden"),
                line("§7Level: §e" + progress.level() + "§7/15"),
                line(progress.maxed() ? "§bMAXED"
                        : "§7Progress: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(progress.xpInLevel())
                        + "§6/§e" + ProfileViewerUtils.INTEGER_NUMBERS.format(progress.xpForNext())),
                line("§7Total XP: §6" + ProfileViewerUtils.INTEGER_NUMBERS.format(level)))));

        // Unlike the other values, copper comes from the member object, not from the garden
        // response.
        long copper = PvJson.getLong(member, "garden_player_data.copper", 0L);
        boxes.add(InfoBoxPage.Box.text(new ItemStack(Items.COPPER_INGOT), "§cCopper",
                ProfileViewerUtils.INTEGER_NUMBERS.format(copper), List.of(
                title("Copper"),
                line("§c" + ProfileViewerUtils.INTEGER_NUMBERS.format(copper)))));

        long unique = PvJson.getLong(garden, "commission_data.unique_npcs_served", 0L);
        long completed = PvJson.getLong(garden, "commission_data.total_completed", 0L);
        // Sums the counts under every visitor key; if there is no visits object, the total stays
        // 0.
        long visits = 0L;
        JsonObject visitCounts = PvJson.object(garden, "commission_data.visits");
        if (visitCounts != null) {
            for (String visitor : visitCounts.keySet()) {
                visits += PvJson.getLong(visitCounts, visitor, 0L);
            }
        }
        boxes.add(InfoBoxPage.Box.text(new ItemStack(Items.EMERALD), "§aVisitors", unique + " §7unique", List.of(
                title("Visitors"),
                line("§7Unique Visitors: §e" + unique),
                line("§7Offers Accepted: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(completed)),
                line("§7Visits: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(visits)))));

        // The plot count is the number of unlocked plot ids, shown out of 24.
        int plots = PvJson.array(garden, "unlocked_plots_ids").size();
        boxes.add(InfoBoxPage.Box.text(new ItemStack(Items.OAK_FENCE), "§ePlots", plots + "/24", List.of(
                title("Plots"),
                line("§7Unlocked: §e" + plots + "§7/24"))));

        List<Component> composter = new ArrayList<>();
        composter.add(title("Composter Upgrades"));
        // Sums the five upgrade levels for the box's summary text.
        long composterTotal = 0;
        for (int i = 0; i < COMPOSTER.length; i++) {
            long value = PvJson.getLong(garden, "composter_data.upgrades." + COMPOSTER[i], 0L);
            composterTotal += value;
            composter.add(line("§7" + COMPOSTER_NAMES[i] + ": §e" + value));
        }
        boxes.add(InfoBoxPage.Box.text(new ItemStack(Items.COMPOSTER), "§2Composter",
                composterTotal + " §7upgrades", composter));

        // The repo file is read on every build; null means no tile shows a milestone tier.
        JsonObject milestones = cropMilestones();
        List<Component> upgrades = new ArrayList<>();
        upgrades.add(title("Crop Upgrades"));
        long upgradeTotal = 0;

        for (Object[] crop : CROPS) {
            String id = (String) crop[0];
            // Falls back to the DOUBLE_PLANT key when the data has no SUNFLOWER entries.
            if (id.equals("SUNFLOWER")
                    && !PvJson.has(garden, "resources_collected.SUNFLOWER")
                    && !PvJson.has(garden, "crop_upgrade_levels.SUNFLOWER")) {
                // The replaced id is also used for the icon and the milestone lookup further down
                // the loop.
                id = "DOUBLE_PLANT";
            }
            long collected = PvJson.getLong(garden, "resources_collected." + id, 0L);
            int upgrade = (int) PvJson.getLong(garden, "crop_upgrade_levels." + id, 0L);
            upgradeTotal += upgrade;
            // A crop with no upgrade entry and level 0 is left out of the tooltip, although its 0
            // still counts toward upgradeTotal.
            if (upgrade > 0 || PvJson.has(garden, "crop_upgrade_levels." + id)) {
                // Adds the costs from the current level to the end of the table; at level 7 that
                // is 2000 + 4000 = 6000 copper. At level 9 or above the loop does not run and the
                // text reads "max".
                int remaining = 0;
                for (int i = upgrade; i < CROP_UPGRADE_COPPER.length; i++) {
                    remaining += CROP_UPGRADE_COPPER[i];
                }
                // Each level gives 5 fortune, so level 7 shows +35.
                upgrades.add(line("§7" + crop[1] + ": §e" + upgrade + " §7(+" + 5 * upgrade + " ☘) §8"
                        + (upgrade < 9 ? remaining + " copper to max" : "max")));
            }

            ItemStack stack = icon(id, (Item) crop[2]);
            List<Component> hover = new ArrayList<>();
            hover.add(Component.literal("§7Collected: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(collected)));
            // A tier is computed only when the table has a JSON array under the mapped key;
            // otherwise it stays -1.
            JsonArray tiers = milestones != null && milestones.get(milestoneKey(id)) instanceof JsonArray a ? a : null;
            int tier = -1;
            if (tiers != null) {
                // Each array entry is the amount needed for that tier alone, so it is subtracted
                // in turn. With [100, 200, 300] and 250 collected: 250 ≥ 100 leaves 150 at tier 1,
                // then 150 < 200 gives "Progress to Tier 2: 75%". If every entry is covered, no
                // progress line is added and the tier equals the array size.
                long left = collected;
                tier = 0;
                for (int i = 0; i < tiers.size(); i++) {
                    long needed = tiers.get(i).getAsLong();
                    if (left < needed) {
                        hover.add(Component.literal("§7Progress to Tier " + (i + 1)
                                + ": §e" + Math.round(100.0 * left / needed) + "%"));
                        break;
                    }
                    left -= needed;
                    tier = i + 1;
                }
                // Inserted at index 0, so the milestone line appears above the collected line.
                hover.add(0, Component.literal("§7Milestone: §e" + tier + "§7/" + tiers.size()));
            }
            hover.add(Component.literal("§7Upgrade: §e" + upgrade + " §7(+" + 5 * upgrade + " ☘ Fortune)"));
            // Italic is turned off so the custom name does not render slanted.
            stack.set(DataComponents.CUSTOM_NAME, Component.literal((String) crop[1])
                    .withStyle(ChatFormatting.GREEN).withStyle(s -> s.withItalic(false)));
            // The lore carries the hover lines that extractExtra reads back when building the
            // tooltip.
            stack.set(DataComponents.LORE, new ItemLore(hover));
            crops.add(new Crop(stack, tier));
        }

        boxes.add(InfoBoxPage.Box.text(new ItemStack(Items.GOLDEN_HOE), "§6Upgrades",
                upgradeTotal + " §7levels", upgrades));
    }

    /** Resolves the repo item (id with ':' rewritten to '-'), with a vanilla item on a miss. */
    private static ItemStack icon(String cropId, Item fallback) {
        // Colons are turned into dashes to form the repo item id, so INK_SACK:3 is looked up as
        // INK_SACK-3.
        ItemStack resolved = NeuItemStacks.getItemStack(cropId.replace(':', '-'));
        // A copy is returned, so the name and lore set in build go onto this page's stack rather
        // than onto the resolved one.
        return resolved == null || resolved.isEmpty() ? new ItemStack(fallback) : resolved.copy();
    }

    @Override
    protected int boxRows() {
        // Reserves three rows for the seven boxes that build adds.
        return 3;
    }

    @Override
    protected @Nullable List<Component> extractExtra(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        List<Component> hovered = null;
        graphics.text(FONT, Component.literal("Crops").withStyle(ChatFormatting.BOLD), x + 3, y + 2, PvStyle.labelColor(), false);
        for (int i = 0; i < crops.size(); i++) {
            ItemStack icon = crops.get(i).icon();
            int tier = crops.get(i).tier();
            // Tiles are 24 pixels apart across and 34 pixels apart down, which leaves room for the
            // tier label under each 22-pixel tile; index 10 lands at column 1, row 1, which is x +
            // 27, y + 46.
            int ix = x + 3 + (i % COLUMNS) * 24;
            int iy = y + 12 + (i / COLUMNS) * 34;
            PvStyle.tile(graphics, ix, iy);
            graphics.item(icon, ix + 3, iy + 3);
            if (tier >= 0) {
                // Tier printed centered under the item.
                String label = String.valueOf(tier);
                // ix + 11 is the middle of the 22-pixel tile, and half the text width is taken off
                // to centre the label.
                graphics.text(FONT, label, ix + 11 - FONT.width(label) / 2, iy + 23, PvStyle.labelColor(), false);
            }
            // The hit test covers the 22 by 22 tile; since tiles do not overlap, at most one tile
            // matches.
            if (mouseX >= ix && mouseX < ix + 22 && mouseY >= iy && mouseY < iy + 22) {
                // Tooltip: the stack's name followed by its lore lines.
                List<Component> all = new ArrayList<>();
                all.add(icon.getHoverName());
                all.addAll(icon.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
                hovered = all;
            }
        }
        // Null when the mouse is over no tile.
        return hovered;
    }

    private static @Nullable JsonObject cropMilestones() {
        // Any failure, whether reading or parsing, returns null, just as a missing file does.
        try {
            var file = NeuRepoManager.file("constants/garden.json");
            if (file == null) {
                return null;
            }
            try (var reader = Files.newBufferedReader(file.getFsPath())) {
                // Only the crop_milestones object is kept, mapping each crop key to its array of
                // per-tier amounts.
                return PvJson.object(JsonParser.parseReader(reader).getAsJsonObject(), "crop_milestones");
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reports whether build has run, so tests can check it.
     */
    public boolean isBuiltForTesting() {
        return built;
    }

    /**
     * Gives each crop as its name followed by its lore lines joined with " / ", in grid order.
     */
    public List<String> cropsForTesting() {
        return crops.stream().map(Crop::icon).map(stack -> stack.getHoverName().getString()
                + ": " + String.join(" / ", stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY)
                .lines().stream().map(Component::getString).toList())).toList();
    }
}
