/*
 * Builds a profile viewer tab from a profile's JSON, with a trophy fish summary box, a sea
 * creature kill box, an icon grid for each fish in FISH and one helmet per trophy hunter tier. The
 * constructor reads all the data once, turns each fish into a Fish record with a ready-made named,
 * lored icon, and sorts the list by total caught. It then counts, per tier, how many fish reached
 * that tier to build the helmet progress lore. extractExtra only draws these prebuilt stacks and
 * returns the tooltip of whatever is under the mouse.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.PvStyle;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * The Trophy hunter tab: a summary of fishing stats, the fish compendium outlined by the
 * best trophy tier caught (gray dye for the unfished), the trophy hunter armor and two
 * sea creature bestiary totals.
 */
public class TrophyFishPage extends InfoBoxPage {

    /** {@code trophy_fish} key → display colour code. */
    private static final String[][] FISH = {
            {"gusher", "§f"}, {"flyfish", "§a"}, {"moldfin", "§5"},
            {"vanille", "§9"}, {"blobfish", "§f"}, {"mana_ray", "§9"},
            {"slugfish", "§a"}, {"soul_fish", "§5"}, {"lava_horse", "§9"},
            {"golden_fish", "§6"}, {"karate_fish", "§5"}, {"skeleton_fish", "§5"},
            {"sulphur_skitter", "§f"}, {"obfuscated_fish_1", "§f"}, {"obfuscated_fish_2", "§a"},
            {"obfuscated_fish_3", "§9"}, {"volcanic_stonefish", "§9"}, {"steaming_hot_flounder", "§f"},
    };

    /**
     * Suffixes of the per-tier trophy_fish keys, indexed 0 to 3; TIER_COLORS and TIER_TEXT share
     * this index, and so do the rows of HELMETS.
     */
    private static final String[] TIERS = {"bronze", "silver", "gold", "diamond"};
    private static final int[] TIER_COLORS = {0xFFFF8200, 0xFFC0C0C0, 0xFFFFD100, 0xFF1FD8F1};
    private static final String[] TIER_TEXT = {"§6Bronze", "§7Silver", "§eGold", "§bDiamond"};

    /** Trophy hunter armor set names and their helmet item ids. */
    private static final String[][] HELMETS = {
            {"Novice", "BRONZE_HUNTER_HELMET"}, {"Adept", "SILVER_HUNTER_HELMET"},
            {"Expert", "GOLD_HUNTER_HELMET"}, {"Master", "DIAMOND_HUNTER_HELMET"},
    };

    /**
     * bestTier is the highest index into TIERS with a non-zero count, or -1 when no tier was
     * caught.
     */
    private record Fish(String id, ItemStack icon, long total, int bestTier) {
    }

    /**
     * With the 18 fish entries this gives two rows, which the armor row position in extractExtra
     * assumes.
     */
    private static final int COLUMNS = 9;

    private final List<Fish> fish = new ArrayList<>();
    private final List<ItemStack> helmets = new ArrayList<>();

    public TrophyFishPage(JsonObject data) {
        JsonObject trophy = PvJson.object(data, "trophy_fish");
        long totalCaught = PvJson.getLong(trophy, "total_caught", 0L);

        boxes.add(InfoBoxPage.Box.text(new ItemStack(Items.TROPICAL_FISH), "§6Trophy Fish",
                ProfileViewerUtils.INTEGER_NUMBERS.format(totalCaught) + " §7caught",
                List.of(title("Trophy Fish"),
                        Component.literal("§7Total Caught: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(totalCaught)))));

        // Dotted paths are passed to PvJson as a single key string; a missing value falls back to
        // 0.
        long thunder = PvJson.getLong(data, "bestiary.kills.thunder_400", 0L);
        long jawbus = PvJson.getLong(data, "bestiary.kills.lord_jawbus_600", 0L);
        boxes.add(InfoBoxPage.Box.text(new ItemStack(Items.PRISMARINE_SHARD), "§bThunder " + thunder, "§cJawbus " + jawbus,
                List.of(title("Sea Creatures"),
                        Component.literal("§7Thunder Kills: §e" + thunder),
                        Component.literal("§7Lord Jawbus Kills: §e" + jawbus))));

        for (String[] entry : FISH) {
            String id = entry[0];
            long[] tiers = new long[4];
            // The loop runs bronze to diamond, so best ends as the highest tier with any catch,
            // e.g. bronze 3, silver 0, gold 1, diamond 0 gives best 2.
            int best = -1;
            for (int tier = 0; tier < 4; tier++) {
                tiers[tier] = PvJson.getLong(trophy, id + "_" + TIERS[tier], 0L);
                if (tiers[tier] > 0) best = tier;
            }
            long total = PvJson.getLong(trophy, id, 0L);

            ItemStack icon;
            // Gray dye only when there is neither a total nor any tier count; otherwise the repo's
            // bronze item is used, falling back to a tropical fish if the repo has none.
            if (total == 0 && best < 0) {
                icon = PvIcons.GRAY_DYE.copy();
            } else {
                ItemStack bronze = NeuItemStacks.getItemStack(id.toUpperCase(Locale.ENGLISH) + "_BRONZE");
                icon = bronze != null && !bronze.isEmpty() ? bronze.copy() : new ItemStack(Items.TROPICAL_FISH);
            }
            List<Component> lore = new ArrayList<>();
            // Lore lists tiers from diamond down to bronze, with a cross for tiers never caught.
            for (int tier = 3; tier >= 0; tier--) {
                lore.add(Component.literal(TIER_TEXT[tier] + "§7: " + (tiers[tier] > 0
                        ? "§e" + ProfileViewerUtils.INTEGER_NUMBERS.format(tiers[tier]) : "§c✖")));
            }
            lore.add(Component.literal("§7Total: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(total)));
            // The name takes its colour code from FISH and has italics turned off, since custom
            // names would otherwise render italic.
            icon.set(DataComponents.CUSTOM_NAME, Component.literal(entry[1] + displayName(id))
                    .withStyle((UnaryOperator<Style>) style -> style.withItalic(false)));
            icon.set(DataComponents.LORE, new ItemLore(lore));
            fish.add(new Fish(id, icon, total, best));
        }
        // Sorted by total caught, highest first; List.sort is stable, so ties keep the FISH order.
        fish.sort(Comparator.comparingLong(Fish::total).reversed());

        JsonArray rewards = PvJson.array(trophy, "rewards");
        for (int tier = 0; tier < 4; tier++) {
            final int finalTier = tier;
            // A fish counts toward a tier when its best tier is at least that tier, so a diamond
            // catch counts for all four sets.
            long achieved = fish.stream().filter(entry -> entry.bestTier() >= finalTier).count();
            // Novice needs 15 of the fish, the higher sets need all of them
            int required = tier == 0 ? 15 : FISH.length;
            // Obtained is true only when the rewards array has an entry at this tier's index that
            // is not JSON null.
            boolean obtained = rewards.size() > tier && !rewards.get(tier).isJsonNull();

            ItemStack helmet = NeuItemStacks.getItemStack(HELMETS[tier][1]);
            helmet = helmet != null && !helmet.isEmpty() ? helmet.copy() : new ItemStack(Items.LEATHER_HELMET);
            // The first two characters of TIER_TEXT are its colour code, which colours the set
            // name to match the tier.
            helmet.set(DataComponents.CUSTOM_NAME,
                    Component.literal(TIER_TEXT[tier].substring(0, 2) + HELMETS[tier][0] + " Trophy Hunter")
                            .withStyle((UnaryOperator<Style>) style -> style.withItalic(false)));
            // The progress line must stay first: extractExtra and fishForTesting read
            // lines().getFirst() from this lore.
            helmet.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§7Progress: §e" + achieved + "§7/" + required),
                    Component.literal("§7Obtained: " + (obtained ? "§a✔" : "§c✖")))));
            helmets.add(helmet);
        }
    }

    @Override
    protected int boxRows() {
        // The two summary boxes added in the constructor fit on one row.
        return 1;
    }

    @Override
    protected @Nullable List<Component> extractExtra(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int x, int y) {
        List<Component> tooltip = null;
        int top = y + 4;
        for (int i = 0; i < fish.size(); i++) {
            Fish entry = fish.get(i);
            // Grid of COLUMNS per row, 24 px apart horizontally and 26 px vertically; e.g. index
            // 10 sits at column 1, row 1.
            int slotX = x + 3 + i % COLUMNS * 24;
            int slotY = top + i / COLUMNS * 26;
            PvStyle.tile(ctx, slotX, slotY);
            if (entry.bestTier() >= 0) {
                // The outline colour is taken from TIER_COLORS at the best tier; unfished entries
                // get no outline.
                ctx.outline(slotX, slotY, 22, 22, TIER_COLORS[entry.bestTier()]);
            }
            ctx.item(entry.icon(), slotX + 3, slotY + 3);
            // Each tile has a 22 px hit box; with overlapping checks the later match would win,
            // but the tiles do not overlap.
            if (mouseX >= slotX && mouseX < slotX + 22 && mouseY >= slotY && mouseY < slotY + 22) {
                tooltip = tooltipOf(entry.icon());
            }
        }

        // Placed below exactly two fish rows plus an 8 px gap, fixed rather than computed from the
        // list size.
        int armorY = top + 2 * 26 + 8;
        ctx.text(FONT, Component.literal("Trophy Hunter Armor").withStyle(ChatFormatting.BOLD), x + 3, armorY,
                PvStyle.labelColor(), false);
        for (int i = 0; i < helmets.size(); i++) {
            // Helmets are 54 px apart to leave room for the progress text drawn beside each tile.
            int slotX = x + 3 + i * 54;
            int slotY = armorY + 11;
            PvStyle.tile(ctx, slotX, slotY);
            ctx.item(helmets.get(i), slotX + 3, slotY + 3);

            ItemLore lore = helmets.get(i).getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
            // Shows the first lore line with its label removed, so the colour codes and the
            // achieved/required numbers remain.
            ctx.text(FONT, lore.lines().getFirst().getString().replace("Progress: ", ""), slotX + 25, slotY + 7, 0xFFFFFFFF, true);
            if (mouseX >= slotX && mouseX < slotX + 22 && mouseY >= slotY && mouseY < slotY + 22) {
                tooltip = tooltipOf(helmets.get(i));
            }
        }
        return tooltip;
    }

    /**
     * Rebuilds a tooltip as the stack's hover name followed by its lore lines, empty lore giving
     * just the name.
     */
    private static List<Component> tooltipOf(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        lines.addAll(stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
        return lines;
    }

    private static String displayName(String id) {
        if (id.startsWith("obfuscated_fish_")) {
            // The numbered ids use a fixed word plus the id's last character, so "_2" shows as 2.
            return "Obfuscated " + id.substring(id.length() - 1);
        }
        StringBuilder name = new StringBuilder();
        // Other ids are split on underscores and each part capitalised, e.g. "mana_ray" becomes
        // "Mana Ray".
        for (String part : id.split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(MiningPage.capitalize(part));
        }
        return name.toString();
    }

    /** Test hook: one line per fish (name, best tier, total) followed by the armor set progress. */
    public List<String> fishForTesting() {
        // Fish lines follow the sorted order, e.g. "Gusher: gold, 12", and a fish with no tier
        // reads "none".
        List<String> lines = new ArrayList<>();
        for (Fish entry : fish) {
            lines.add(displayName(entry.id()) + ": " + (entry.bestTier() >= 0 ? TIERS[entry.bestTier()] : "none")
                    + ", " + entry.total());
        }
        for (ItemStack helmet : helmets) {
            ItemLore lore = helmet.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
            // Each helmet line is its plain name followed by its progress lore line.
            lines.add(helmet.getHoverName().getString() + " " + lore.lines().getFirst().getString());
        }
        return lines;
    }

}
