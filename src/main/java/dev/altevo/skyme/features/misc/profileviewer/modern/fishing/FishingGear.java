/*
 * Collects the fishing gear in a profile's inventory object. It loads each named section and each
 * backpack through ItemLoader into Gear records, each with an additive score and a rarity taken
 * from the last lore line. Hunter-set pieces are matched by item ID and kept per slot, highest
 * tier first. Pieces whose lore type names a fishing rod or fishing weapon go to a list trimmed to
 * the best four. Other pieces with fishing lore stats fill armor or equipment slots by the end of
 * their lore type. All of this runs in the constructor; callers only read the resulting fields.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Every fishing piece the decoded inventory offers, classified and ranked. */
final class FishingGear {

    /** One piece with where it was found, its score and rarity, and the lines
     *  that make up the score. */
    record Gear(ItemStack stack, String source, int score, int rarity, List<String> scoreParts) {}

    static final String[] ARMOR_SLOTS = {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"};

    static final String[] EQUIPMENT_SLOTS = {"NECKLACE", "CLOAK", "BELT", "GLOVES"};

    /** Tiers of the hunter set, weakest first - the score tie-breaks within a tier. */
    static final String[] TROPHY_TIERS = {"BRONZE", "SILVER", "GOLD", "DIAMOND"};

    /**
     * The index in this array is the rarity number used for ranking and scoring, so the order runs
     * from lowest to highest: RARE is 2, EPIC 3, LEGENDARY 4.
     */
    private static final String[] RARITIES = {"COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY",
            "MYTHIC", "DIVINE", "SPECIAL", "VERY SPECIAL"};
    /**
     * Group 1 is the rarity and group 2 the item type that follows it, skipping an optional
     * DUNGEON word; for example "EPIC DUNGEON FISHING ROD" gives EPIC and "FISHING ROD".
     */
    private static final Pattern RARITY_LINE = Pattern.compile(
            "(VERY SPECIAL|SPECIAL|DIVINE|MYTHIC|LEGENDARY|EPIC|RARE|UNCOMMON|COMMON)"
                    + "(?: DUNGEON)?(?: ([A-Z][A-Z ]*[A-Z]))?");
    // The hunter armor set, by tier and slot.
    private static final Pattern TROPHY_ARMOR = Pattern.compile(
            "(BRONZE|SILVER|GOLD|DIAMOND)_HUNTER_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)");
    // Lore line prefixes that mark a fishing item.
    private static final String[] FISHING_STATS = {"Sea Creature Chance:", "Fishing Speed:",
            "Trophy Fish Chance:", "Treasure Chance:", "Double Hook Chance:", "Fishing Wisdom:"};
    /**
     * The rod list is sorted best first and then cut to this many.
     */
    private static final int MAX_RODS = 4;

    final boolean hasInventory;
    final List<Gear> rods = new ArrayList<>();
    /**
     * Index i of armor and equipment lines up with ARMOR_SLOTS[i] and EQUIPMENT_SLOTS[i]; a slot
     * stays null until a matching piece is found.
     */
    final @Nullable Gear[] armor = new Gear[4];
    final @Nullable Gear[] equipment = new Gear[4];
    final @Nullable Gear[] trophyArmor = new Gear[4];
    /**
     * -1 marks an empty hunter slot, so even a Bronze piece (tier 0) claims it.
     */
    final int[] trophyTier = {-1, -1, -1, -1};
    /** Number of gear pieces read. */
    int itemsRead;

    FishingGear(@Nullable JsonObject profile) {
        var inventory = PvJson.object(profile, "inventory");
        this.hasInventory = inventory != null;
        // Without an inventory every slot stays empty and itemsRead stays 0.
        if (inventory == null) return;

        List<Gear> pieces = new ArrayList<>();
        read(pieces, inventory, "inv_contents", "Inventory");
        read(pieces, inventory, "inv_armor", "Armor");
        read(pieces, inventory, "equipment_contents", "Equipment");
        read(pieces, inventory, "wardrobe_contents", "Wardrobe");
        read(pieces, inventory, "ender_chest_contents", "Ender Chest");
        read(pieces, inventory, "personal_vault_contents", "Personal Vault");
        var backpacks = PvJson.object(inventory, "backpack_contents");
        if (backpacks != null) {
            // Backpack keys are ordered by number, and a key that is not a number sorts last; key
            // "0" is labelled "Backpack 1".
            List<String> indices = backpacks.keySet().stream()
                    .sorted(java.util.Comparator.comparingInt(FishingGear::number)).toList();
            for (var index : indices) read(pieces, backpacks, index, "Backpack " + (number(index) + 1));
        }
        // This counts every loaded item that has an ID, not only fishing pieces.
        this.itemsRead = pieces.size();

        // Higher score wins, then higher rarity.
        var rank = java.util.Comparator.comparingInt(Gear::score).thenComparingInt(Gear::rarity);
        for (var gear : pieces) {
            String id = ItemUtils.getItemId(gear.stack());
            String type = type(gear.stack());
            var trophy = TROPHY_ARMOR.matcher(id);
            // The hunter set is checked before the lore type, so its pieces never compete for the
            // ordinary armor slots.
            if (trophy.matches()) {
                int slot = indexOf(ARMOR_SLOTS, trophy.group(2));
                int tier = indexOf(TROPHY_TIERS, trophy.group(1));
                // Tier beats score: a Silver piece with score 0 replaces a Bronze piece with score
                // 9. When the tiers are equal, the slot is already filled, because trophyTier
                // starts at -1 and any matched tier is at least 0.
                if (tier > this.trophyTier[slot]
                        || (tier == this.trophyTier[slot] && rank.compare(gear, this.trophyArmor[slot]) > 0)) {
                    this.trophyTier[slot] = tier;
                    this.trophyArmor[slot] = gear;
                }
            } else if (type.contains("FISHING ROD") || type.contains("FISHING WEAPON")) {
                this.rods.add(gear);
            } else if (fishingItem(gear.stack())) {
                for (int i = 0; i < 4; i++) {
                    if (type.endsWith(ARMOR_SLOTS[i])
                            && (this.armor[i] == null || rank.compare(gear, this.armor[i]) > 0)) {
                        this.armor[i] = gear;
                    }
                    // Bracelets share the GLOVES slot at index 3.
                    if ((type.endsWith(EQUIPMENT_SLOTS[i]) || (i == 3 && type.endsWith("BRACELET")))
                            && (this.equipment[i] == null || rank.compare(gear, this.equipment[i]) > 0)) {
                        this.equipment[i] = gear;
                    }
                }
            }
        }
        // Reversing the rank puts the highest score first, and rarity breaks ties.
        this.rods.sort(rank.reversed());
        while (this.rods.size() > MAX_RODS) this.rods.removeLast();
    }

    /** Whether no fishing gear was found. */
    boolean empty() {
        if (!this.rods.isEmpty()) return false;
        for (int i = 0; i < 4; i++) {
            if (this.armor[i] != null || this.equipment[i] != null || this.trophyArmor[i] != null) return false;
        }
        return true;
    }

    /**
     * A new ItemLoader decodes each section. If it fails, the rest of that section is skipped
     * after a warning, and pieces already added stay.
     */
    private static void read(List<Gear> pieces, JsonObject inventory, String key, String source) {
        var decoded = PvJson.object(inventory, key);
        if (decoded == null) return;
        try {
            for (var stack : new ItemLoader().loadItems(decoded)) {
                if (stack.isEmpty() || ItemUtils.getItemId(stack).isEmpty()) continue;
                int rarity = rarity(stack);
                java.util.ArrayList<String> parts = new java.util.ArrayList<>();
                pieces.add(new Gear(stack, source, score(stack, rarity, parts), rarity, List.copyOf(parts)));
            }
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the {} for the fishing gear", source, e);
        }
    }

    /** Only additive terms, so every part prints: recombed, ultimate, enchant
     *  overflow past four, reforge, rarity above rare, rod parts. */
    private static int score(ItemStack stack, int rarity, List<String> parts) {
        var customData = ItemUtils.getCustomData(stack);
        int score = 0;
        // Worked example: recombobulated (+1), an ultimate enchant at 5 and another enchant at 6,
        // reforged (+1), LEGENDARY (+2), with hook and line (+2). The total is 1 + 5 + 3 + 1 + 2 +
        // 2 = 14, because the ultimate's level also counts toward the overflow past four.
        if (customData.getIntOr("rarity_upgrades", 0) > 0) {
            score += 1;
            parts.add("Recombobulated +1");
        }
        var enchants = customData.getCompoundOrEmpty("enchantments");
        int ultimate = 0;
        int extraLevels = 0;
        for (var key : enchants.keySet()) {
            int level = enchants.getIntOr(key, 0);
            // Only the first ultimate key met in the key set's iteration order counts.
            if (key.startsWith("ultimate") && ultimate == 0) ultimate = level;
            extraLevels += Math.max(0, level - 4);
        }
        if (ultimate > 0) parts.add("Ultimate enchant +" + ultimate);
        if (extraLevels > 0) parts.add("Enchants above level 4 +" + extraLevels);
        score += ultimate + extraLevels;
        if (!customData.getStringOr("modifier", "").isEmpty()) {
            score += 1;
            parts.add("Reforged +1");
        }
        // Only rarities above rare buy points, up to 3.
        int offCurve = Math.clamp(rarity - 2, 0, 3);
        if (offCurve > 0) parts.add("Rarity +" + offCurve);
        score += offCurve;
        int parts2 = 0;
        // Each of the three part keys adds 1 just for being present in the custom data, whatever
        // it holds.
        for (var part : new String[]{"hook", "line", "sinker"}) {
            if (customData.contains(part)) parts2 += 1;
        }
        if (parts2 > 0) parts.add("Rod parts +" + parts2);
        score += parts2;
        return score;
    }

    /**
     * An item with no rarity line counts as COMMON (0).
     */
    private static int rarity(ItemStack stack) {
        var matcher = rarityLine(stack);
        return matcher == null ? 0 : indexOf(RARITIES, matcher.group(1));
    }

    /** The item type after the rarity on the rarity line, or empty. */
    private static String type(ItemStack stack) {
        var matcher = rarityLine(stack);
        return matcher == null || matcher.group(2) == null ? "" : matcher.group(2).trim();
    }

    /** Matches the rarity on the last non-empty Lore line, with a lone lowercase
     *  letter at either end stripped first. */
    private static @Nullable Matcher rarityLine(ItemStack stack) {
        // The scan runs upward and stops at the first non-empty line, so if that line does not
        // match, the result is null and earlier lines are never tried.
        var lines = ItemUtils.getLoreStrings(stack);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) continue;
            // One lowercase letter and a space at the start of the line, or a space and one
            // lowercase letter at its end, are removed before matching.
            var matcher = RARITY_LINE.matcher(line.replaceAll("^[a-z] | [a-z]$", ""));
            return matcher.find() ? matcher : null;
        }
        return null;
    }

    private static boolean fishingItem(ItemStack stack) {
        for (var line : ItemUtils.getLoreStrings(stack)) {
            // Any lore line naming the Fishing Skill or starting with one of the stat prefixes
            // makes the piece a fishing item.
            if (line.contains("Fishing Skill")) return true;
            for (var stat : FISHING_STATS) if (line.startsWith(stat)) return true;
        }
        return false;
    }

    /**
     * A value that is not found maps to index 0.
     */
    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) if (array[i].equals(value)) return i;
        return 0;
    }

    private static int number(String index) {
        try {
            return Integer.parseInt(index);
        } catch (NumberFormatException e) {
            // Non-numeric keys get the largest int, so they sort after every numbered backpack.
            return Integer.MAX_VALUE;
        }
    }
}
