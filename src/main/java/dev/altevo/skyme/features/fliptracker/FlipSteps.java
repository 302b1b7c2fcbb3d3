package dev.altevo.skyme.features.fliptracker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;
import io.github.moulberry.repo.data.NEUCraftingRecipe;
import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEUKatUpgradeRecipe;
import io.github.moulberry.repo.data.NEURecipe;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Turns the chat lines of crafting steps into {@code FlipLedger} steps: a supercraft, a fusion, a Kat
 * upgrade, a reforge and an applied item. A reforge takes its coin price from the reforge menu read
 * shortly before, and its reforge stone from the repo's {@code constants/reforgestones.json}.
 */
public final class FlipSteps {
    /**
     * A supercraft's chat line: the item and, optionally, how many were made.
     */
    static final Pattern SUPERCRAFT = Pattern.compile("^You Supercrafted (.+?)(?: x([\\d,]+))?!$");

    /**
     * A fusion's chat line: the item obtained and, optionally, how many.
     */
    static final Pattern FUSION =
            Pattern.compile("^FUSION! You obtained (?:an? )?(.+?)(?: x([\\d,]+))?!");

    /**
     * Kat's upgrade line: the pet and the rarity it is upgraded to.
     */
    static final Pattern KAT = Pattern.compile("^\\[NPC] Kat: I'll get your (.+) upgraded to ([A-Za-z]+) in no time!$");

    /**
     * The reforge line: the old name and the new one, groups in that order.
     */
    static final Pattern REFORGED = Pattern.compile("^You reforged your (.+) into an? (.+)!$");

    /**
     * An item applied to another: the applied item, then the item it was applied to.
     */
    static final Pattern APPLIED = Pattern.compile("^You applied (?:an? |the )?(.+?) to your (.+)!$");

    /**
     * A lore line in the reforge menu giving the reforge's coin price.
     */
    private static final Pattern COINS_LORE = Pattern.compile("^(\\d[\\d,]*(?:\\.\\d+)?[kKmMbB]?) Coins$");

    /**
     * The rarities in order; a Kat recipe id ends in the index of the rarity it upgrades to.
     */
    private static final List<String> RARITIES =
            List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC");

    /**
     * How long, in milliseconds, a price read from the reforge menu applies to a reforge line.
     */
    private static final long REFORGE_MS = 10_000;

    /**
     * The last coin price read from a reforge menu, and when it was read.
     */
    private static double reforgeCoins;
    /**
     * Zero means no menu price is pending. It is cleared once a reforge line uses the price, so
     * one menu read prices at most one reforge.
     */
    private static long reforgeSeenAt;

    private FlipSteps() {
    }

    /**
     * A recipe: its ingredients per craft, how many one craft makes, and its coin cost.
     */
    public record Recipe(Map<String, Double> perCraft, int outputs, double coins) {
    }

    /**
     * Reforge name to reforge stone id, from the repo.
     */
    private static Map<String, String> stones = Map.of();

    /**
     * Tests replace the repo lookups with their own recipes and stones.
     */
    public static @Nullable Function<String, @Nullable Recipe> craftRecipeForTesting;
    public static @Nullable Function<String, @Nullable Recipe> katRecipeForTesting;
    public static @Nullable Map<String, String> stonesForTesting;

    /**
     * The repo is only demanded while both the tracker and steps are enabled. A per-tick reader is
     * attached only to container screens whose title contains "Reforge" or starts with "The Hex".
     */
    static void init() {
        NeuRepoManager.addDemand(() -> FlipTracker.config().enabled && FlipTracker.config().steps);
        NeuRepoManager.runAsyncAfterLoad(FlipSteps::loadStones);
        ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof ContainerScreen containerScreen)) {
                return;
            }
            String title = ChatFormatting.stripFormatting(screen.getTitle().getString()).trim();
            if (!title.contains("Reforge") && !title.startsWith("The Hex")) {
                return;
            }
            // This is registered per screen, so the price is read again on every tick the menu
            // stays open.
            ScreenEvents.afterTick(screen)
                    .register(tickedScreen -> FlipTracker.safe("reforge menu", () -> readReforgeMenu(containerScreen)));
        });
    }

    /**
     * Reads the reforge price off the reforge menu each tick, so the reforge line that follows
     * carries its cost.
     */
    private static void readReforgeMenu(ContainerScreen screen) {
        if (!FlipTracker.active() || !(screen.getMenu() instanceof ChestMenu menu)) {
            return;
        }
        // Row count times 9 covers the chest's own slots and stops before the player inventory.
        for (int slot = 0; slot < menu.getRowCount() * 9; slot++) {
            ItemStack item = menu.getSlot(slot).getItem();
            if (item.isEmpty()) {
                continue;
            }
            String itemName = ChatFormatting.stripFormatting(item.getHoverName().getString()).trim();
            if (itemName.equals("Reforge Item") || itemName.equals("Random Basic Reforge")) {
                for (String loreLine : InvItemUtils.getLoreStrings(item)) {
                    Matcher matcher = COINS_LORE.matcher(ChatFormatting.stripFormatting(loreLine).trim());
                    if (matcher.matches()) {
                        // Each match overwrites the price and its time. Because this runs every
                        // tick, the 10-second window counts from the last tick the menu was open,
                        // not from when it was opened.
                        setReforgeCost(FlipChat.number(matcher.group(1)));
                    }
                }
            }
        }
    }

    /**
     * The price a reforge menu charged, applied to a reforge line within {@link #REFORGE_MS} of it.
     */
    public static void setReforgeCost(double reforgeCoins) {
        FlipSteps.reforgeCoins = reforgeCoins;
        reforgeSeenAt = FlipTracker.now();
    }

    /**
     * This runs asynchronously after the repo loads. The whole map is swapped for an immutable
     * copy, so readers see the old map or the new one, never a half-filled one. If the file is
     * missing or fails to parse, the previous map stays in place.
     */
    private static void loadStones() {
        NEURepoFile file = NeuRepoManager.file("constants/reforgestones.json");
        if (file == null) {
            return;
        }
        try (InputStream stream = file.stream()) {
            JsonElement element = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> map = new LinkedHashMap<>();
            if (element instanceof JsonObject object) {
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    // Entries without a primitive reforgeName are skipped. When two stones share a
                    // reforge name, the later entry's id wins.
                    if (entry.getValue() instanceof JsonObject stone
                            && stone.get("reforgeName") != null && stone.get("reforgeName").isJsonPrimitive()) {
                        map.put(stone.get("reforgeName").getAsString(), entry.getKey());
                    }
                }
            }
            stones = Map.copyOf(map);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] The flip tracker couldn't read the reforge stones", e);
        }
    }

    /**
     * Reads one chat line into a step, when it is one. Returns whether the ledger recorded it.
     */
    static boolean onChat(FlipData.Profile profile, String message, long now) {
        // Checks run in a fixed order and the first pattern that matches decides the step.
        if (!FlipTracker.config().steps) {
            return false;
        }
        Matcher matcher;
        if ((matcher = SUPERCRAFT.matcher(message)).matches()) {
            return supercrafted(profile, matcher.group(1),
                    matcher.group(2) == null ? 1 : FlipChat.units(matcher.group(2)), now);
        }
        // FUSION has no end anchor and is tested with find, so text after the "!" still matches.
        if ((matcher = FUSION.matcher(message)).find()) {
            return fused(profile, matcher.group(1),
                    matcher.group(2) == null ? 1 : FlipChat.units(matcher.group(2)), now);
        }
        if ((matcher = KAT.matcher(message)).matches()) {
            return kat(profile, matcher.group(1), matcher.group(2), now);
        }
        if ((matcher = REFORGED.matcher(message)).matches()) {
            // The menu price applies only within REFORGE_MS of the last read. For example, a read
            // at 1,000 and a line at 11,000 gives a gap of 10,000, which uses the price; a line at
            // 11,001 costs 0.
            double coins = now - reforgeSeenAt <= REFORGE_MS ? reforgeCoins : 0;
            // Cleared here so a second reforge line without a fresh menu read costs 0.
            reforgeSeenAt = 0;
            String stone = stoneFor(matcher.group(1), matcher.group(2));
            boolean reforged = FlipLedger.reforged(profile, matcher.group(1), matcher.group(2), coins, stone, now);
            if (reforged) {
                // A cost of -1 prints "?", since the reforge's cost is not shown in the line.
                stepLine("skyme.flips.step.reforged", FlipLedger.cleanName(matcher.group(2)), -1);
            }
            return reforged;
        }
        if ((matcher = APPLIED.matcher(message)).matches()) {
            // The ledger takes the target item first; the regex captures the applied item first.
            boolean applied = FlipLedger.applied(profile, matcher.group(2), matcher.group(1), now);
            if (applied) {
                stepLine("skyme.flips.step.applied", FlipLedger.cleanName(matcher.group(2)), -1);
            }
            return applied;
        }
        return false;
    }

    private static boolean supercrafted(FlipData.Profile profile, String itemName, int count, long now) {
        FlipData.Interest interest = FlipLedger.interestOf(profile, FlipLedger.key(itemName), now);
        FlipData.Lot lot;
        // Interests noted for a fusion or a Kat upgrade are not supercrafts, so they fall back to
        // the repo recipe.
        if (interest != null && !interest.source.equals("Fusion") && !interest.source.equals("Kat")) {
            // The chat count is the total made; divide by the outputs of one craft.
            int outputs = Math.max(1, Math.round((float) count / interest.outputs));
            // For example, 64 made by a 4-output recipe is 16 crafts. A count of 1 rounds 0.25
            // down to 0 and is raised to 1.
            lot = FlipLedger.made(profile, interest.name, interest.itemId, outputs, interest.outputs,
                    interest.needs, interest.coins, "Supercraft", Long.MIN_VALUE, now);
        } else {
            String itemId = FlipChat.idOf(itemName);
            // An unknown item gives an empty id, which means no recipe, and the line is not
            // recorded.
            Recipe recipe = itemId.isEmpty() ? null : craftRecipe(itemId);
            List<FlipData.Need> needList = recipe == null ? null : needs(recipe);
            // Null means there is no single crafting recipe, or an ingredient has no known name.
            if (needList == null) {
                return false;
            }
            lot = FlipLedger.made(profile, itemName, itemId, Math.max(1, Math.round((float) count / recipe.outputs())),
                    recipe.outputs(), needList, recipe.coins(), "Supercraft", Long.MIN_VALUE, now);
        }
        if (lot != null) {
            stepLine("skyme.flips.step.made", lot.units + "\u00d7 " + lot.name, lot.units * lot.unitCost);
        }
        return lot != null;
    }

    private static boolean fused(FlipData.Profile profile, String itemName, int count, long now) {
        FlipData.Interest interest = FlipLedger.interestOf(profile, FlipLedger.key(itemName), now);
        // Fusions are recorded only against an interest noted for a fusion; there is no repo
        // fallback.
        if (interest == null || !interest.source.equals("Fusion")) {
            return false;
        }
        // One craft yields count outputs, taken as at least 1.
        FlipData.Lot lot = FlipLedger.made(profile, interest.name, interest.itemId, 1, Math.max(1, count),
                interest.needs, interest.coins, "Fusion", interest.at - 600_000L, now);
        if (lot != null) {
            stepLine("skyme.flips.step.made", lot.units + "\u00d7 " + lot.name, lot.units * lot.unitCost);
        }
        return lot != null;
    }

    /**
     * A Kat upgrade line, priced from the repo's Kat recipe for the rarity it upgrades to.
     */
    private static boolean kat(FlipData.Profile profile, String itemName, String rarityName, long now) {
        // -1 (an unknown rarity) and 0 (COMMON) are rejected, since nothing upgrades to COMMON.
        // For example, "Tiger" to "Legendary" looks up id "TIGER;4".
        int rarityIndex = RARITIES.indexOf(rarityName.toUpperCase(Locale.ROOT));
        if (rarityIndex <= 0) {
            return false;
        }
        Recipe recipe = katRecipe(itemName.toUpperCase(Locale.ROOT).replace(' ', '_') + ";" + rarityIndex);
        List<FlipData.Need> needList = recipe == null ? null : needs(recipe);
        if (needList == null) {
            return false;
        }
        // Maps each need's ledger key back to its repo id so the price callback can look it up. A
        // key with no entry prices the id "".
        Map<String, String> idsByKey = new LinkedHashMap<>();
        for (String perCraftId : recipe.perCraft().keySet()) {
            idsByKey.put(FlipLedger.key(name(perCraftId)), perCraftId);
        }
        boolean katUpgrade = FlipLedger.katUpgrade(profile, itemName, needList, recipe.coins(),
                need -> MarketValue.grossEach(idsByKey.getOrDefault(need.key, "")), now);
        if (katUpgrade) {
            stepLine("skyme.flips.step.kat", FlipLedger.cleanName(itemName), -1);
        }
        return katUpgrade;
    }

    /**
     * The needs behind a recipe's ingredients, or null while any ingredient has no known name.
     */
    private static @Nullable List<FlipData.Need> needs(Recipe recipe) {
        List<FlipData.Need> result = new ArrayList<>();
        for (Map.Entry<String, Double> entry : recipe.perCraft().entrySet()) {
            String itemName = name(entry.getKey());
            if (itemName.isEmpty()) {
                return null;
            }
            result.add(FlipLedger.need(itemName, entry.getValue()));
        }
        return result;
    }

    /**
     * The item name behind an id, or empty when it is unknown.
     */
    private static String name(String id) {
        String name = SkyblockItemIndex.nameOf(id);
        return name == null ? "" : name;
    }

    /**
     * The reforge stone behind a reforge, found from the reforge prefix the new name gained, or null
     * when there is none.
     */
    private static @Nullable String stoneFor(String oldName, String newName) {
        // A testing map, when set, replaces the repo stones entirely.
        Map<String, String> map = stonesForTesting != null ? stonesForTesting : stones;
        String oldClean = FlipLedger.cleanName(oldName);
        String newClean = FlipLedger.cleanName(newName);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String prefix = entry.getKey() + " ";
            // The new name must carry the prefix and the old one must not, so reforging to the
            // same reforge matches no stone.
            if (newClean.startsWith(prefix) && !oldClean.startsWith(prefix)) {
                String stoneName = name(entry.getValue());
                // A stone id with no known item name counts as no stone.
                return stoneName.isEmpty() ? null : stoneName;
            }
        }
        return null;
    }

    /**
     * The repo crafting recipe that makes an item, or null when there is none or more than one.
     */
    private static @Nullable Recipe craftRecipe(String itemId) {
        if (craftRecipeForTesting != null) {
            return craftRecipeForTesting.apply(itemId);
        }
        Set<NEURecipe> set = NeuRepoManager.getRecipes().get(itemId);
        if (set == null) {
            return null;
        }
        Recipe recipe = null;
        for (NEURecipe neuRecipe : set) {
            if (neuRecipe instanceof NEUCraftingRecipe craft) {
                // A second crafting recipe makes the item ambiguous, so no recipe is returned.
                // Recipes of other kinds are ignored.
                if (recipe != null) {
                    return null;
                }
                Map<String, Double> ingredients = new LinkedHashMap<>();
                double coinCost = 0;
                for (NEUIngredient ingredient : craft.getInputs()) {
                    if (ingredient == null || ingredient.getItemId().equals("NEU_SENTINEL_EMPTY")) {
                        continue;
                    }
                    if (ingredient.getItemId().equals("SKYBLOCK_COIN")) {
                        // Coins in a recipe are a cost, not an ingredient.
                        coinCost += ingredient.getAmount();
                    } else {
                        // The same id in several slots is summed, so three slots of 32 give 96.
                        ingredients.merge(ingredient.getItemId(), ingredient.getAmount(), Double::sum);
                    }
                }
                // A recipe made only of coins, or with no inputs, is not treated as a recipe.
                if (ingredients.isEmpty()) {
                    return null;
                }
                // The output count is kept at least 1 because supercrafted divides the made count
                // by it.
                recipe = new Recipe(ingredients, Math.max(1, craft.getOutputCount()), coinCost);
            }
        }
        return recipe;
    }

    private static @Nullable Recipe katRecipe(String outputId) {
        if (katRecipeForTesting != null) {
            return katRecipeForTesting.apply(outputId);
        }
        Set<NEURecipe> set = NeuRepoManager.getRecipes().get(outputId);
        if (set == null) {
            return null;
        }
        for (NEURecipe recipe : set) {
            // Only a Kat recipe whose output is exactly this id counts.
            if (recipe instanceof NEUKatUpgradeRecipe kat
                    && kat.getOutput() != null && outputId.equals(kat.getOutput().getItemId())) {
                Map<String, Double> ingredients = new LinkedHashMap<>();
                for (NEUIngredient ingredient : kat.getItems()) {
                    if (ingredient != null && !ingredient.getItemId().equals("NEU_SENTINEL_EMPTY")) {
                        ingredients.merge(ingredient.getItemId(), ingredient.getAmount(), Double::sum);
                    }
                }
                // A Kat upgrade makes one item. Its ingredient map may be empty.
                return new Recipe(ingredients, 1, kat.getCoins());
            }
        }
        return null;
    }

    /**
     * The chat line a step writes, with its cost when known.
     */
    static void stepLine(String key, String name, double cost) {
        // Turning off step messages hides the chat line; the ledger step is still recorded.
        if (!FlipTracker.config().stepMessages) {
            return;
        }
        FlipTracker.message(Component.translatable(key, Component.literal(name).withStyle(ChatFormatting.AQUA),
                cost >= 0 ? Fmt.coins(cost) : "?").withStyle(ChatFormatting.GRAY));
    }

    static void resetForTesting() {
        reforgeSeenAt = 0;
        reforgeCoins = 0;
    }
}
