/*
 * Reads a SkyBlock profile's JSON once, in the constructor. It scans inventories, the Farming
 * Toolkit, the talisman bag, pets, attribute shards, bestiary kills, tutorial objectives and
 * active buffs, and keeps the best farming gear, tools, accessories and pets in instance fields.
 * breakdown then turns that state into Farming Fortune lines for one crop, grouped as general,
 * gear, pet and crop, plus a list of temporary bonuses, each tagged active, unknown or inactive.
 * Only COUNTED lines reach the totals through sum. everyCrop, gear, vacuum, wateringCan and
 * farmingPets read the same fields the constructor fills.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PetInfo;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * Works out how much Farming Fortune a profile has for any crop, using only what it knows
 * for certain and marking the rest as guessed or out of reach.
 */
final class FarmingFortune {

    /**
     * How a Line is treated. sum adds only COUNTED values. temporary() moves CONDITIONAL pet lines
     * into the temporary list. UNAVAILABLE lines carry the reason in their note. A HEADER line
     * repeats the total of the tool or pet lines after it, and leaving it out of sum keeps that
     * total from being counted twice.
     */
    enum Kind {
        COUNTED, CONDITIONAL, UNAVAILABLE, HEADER
    }

    /**
     * The declaration order matters: temporary() sorts by ordinal, so active bonuses come first,
     * then unknown, then inactive.
     */
    enum Status {
        ACTIVE, UNKNOWN, INACTIVE
    }

    /**
     * One displayed row of the breakdown. note holds the explanation or the reason a value is
     * missing, and icon may be null.
     */
    record Line(String label, double value, Kind kind, String note, @Nullable ItemStack icon) {
        static Line counted(String label, double value, String note) {
            return new Line(label, value, Kind.COUNTED, note, null);
        }

        /**
         * The value is forced to 0, and the UNAVAILABLE kind keeps sum from adding it in any case.
         */
        static Line unavailable(String label, String why) {
            return new Line(label, 0, Kind.UNAVAILABLE, why, null);
        }

        /**
         * Records are immutable, so this builds a copy with the icon replaced and every other
         * component kept.
         */
        Line withIcon(@Nullable ItemStack icon) {
            return new Line(label, value, kind, note, icon);
        }
    }

    /**
     * A temporary bonus. Its value is shown but never added to any Breakdown total. state
     * describes the current situation and condition explains when the bonus applies.
     */
    record Temp(String label, double value, Status status, String state, String condition, @Nullable ItemStack icon) {
    }

    /**
     * breakdown fills each total with sum over the matching list, so the totals exclude header,
     * conditional and unavailable lines. The temporary list has no total.
     */
    record Breakdown(
            List<Line> general,
            List<Line> gear,
            List<Line> pet,
            List<Line> crop,
            List<Temp> temporary,
            double generalTotal,
            double gearTotal,
            double petTotal,
            double cropTotal
    ) {
        /**
         * Temporary bonuses are left out because whether they apply is not certain.
         */
        double total() {
            return generalTotal + gearTotal + petTotal + cropTotal;
        }
    }

    /**
     * fortune is the lore's Farming Fortune value. pieceBonus is read from lore only for
     * equipment, and armour passes 0 because set bonuses are counted separately. cropFortune maps
     * crop names to the per-crop fortune found in the lore.
     */
    private record Piece(String slot, ItemStack stack, double fortune, double pieceBonus, Map<String, Double> cropFortune) {
        double total() {
            return fortune + pieceBonus;
        }
    }

    /**
     * axe decides which reforges count and whether Harvesting or Sunder applies. tier is 1 to 3
     * from the id's numeric suffix and serves as a fallback rarity index.
     */
    private record ToolInfo(List<String> crops, boolean axe, int tier) {
    }

    /**
     * rarity is an index into RARITIES, or -1 when the pet's rarity name is not in that list. held
     * is the held item id, if any.
     */
    private record PetEntry(String type, int rarity, int level, double exp, @Nullable String held, ItemStack icon, String name) {
    }

    /**
     * The fixed order here sets the order of the armour list, of gear() and of the set-piece
     * counting.
     */
    private static final List<String> ARMOUR_SLOTS = List.of(
            "HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");
    private static final List<String> EQUIPMENT_SLOTS = List.of("NECKLACE", "CLOAK", "BELT", "GLOVES");
    /**
     * List position is the rarity rank, and the REFORGES and PERIDOT arrays are indexed by it, so
     * each of those arrays needs six entries.
     */
    private static final List<String> RARITIES = List.of(
            "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC");

    /**
     * Anchored at the start of a lore line that has already been stripped of formatting and
     * trimmed. For example, "Farming Fortune: +12.5" yields 12.5.
     */
    private static final Pattern FORTUNE = Pattern.compile("^Farming Fortune: \\+([0-9]+(?:\\.[0-9]+)?)");
    /**
     * The lazy group takes the words before " Fortune", so "Wheat Fortune: +5" yields Wheat and 5.
     * The "Farming Fortune" line also matches, but cropLines drops any name that is not a known
     * crop.
     */
    private static final Pattern CROP_LINE =
            Pattern.compile("^([A-Za-z ]+?) Fortune: \\+([0-9]+(?:\\.[0-9]+)?)");
    private static final Pattern PIECE_BONUS =
            Pattern.compile("^Piece Bonus: \\+([0-9]+(?:\\.[0-9]+)?)");
    /**
     * Captures a trailing number such as the 2 in an id ending "_2", which tierSuffix reads as the
     * tool tier.
     */
    private static final Pattern TIER_SUFFIX = Pattern.compile("_([0-9]+)$");

    /**
     * Ordered strongest first. accessory keeps the entry with the lowest index when several are
     * owned.
     */
    private static final List<String> FERMENTO_FAMILY =
            List.of("HELIANTHUS_RELIC", "FERMENTO_ARTIFACT", "SQUASH_RING", "CROPIE_TALISMAN");
    /**
     * Only the Helianthus value is used as a general line. The other values apply only to the
     * crops listed in FERMENTO_CROPS.
     */
    private static final Map<String, Double> FERMENTO_FORTUNE = Map.of(
            "HELIANTHUS_RELIC", 40.0, "FERMENTO_ARTIFACT", 30.0, "SQUASH_RING", 20.0, "CROPIE_TALISMAN", 10.0);
    /**
     * HELIANTHUS_RELIC has no entry here, so getOrDefault gives an empty list and the relic never
     * appears as a crop line. breakdown counts it under general instead.
     */
    private static final Map<String, List<String>> FERMENTO_CROPS = Map.of(
            "FERMENTO_ARTIFACT", List.of("Wheat", "Carrot", "Potato", "Pumpkin", "Melon", "Mushroom",
                    "Cocoa Beans", "Nether Wart", "Cactus", "Sugar Cane"),
            "SQUASH_RING", List.of("Wheat", "Carrot", "Potato", "Pumpkin", "Melon", "Mushroom", "Cocoa Beans"),
            "CROPIE_TALISMAN", List.of("Wheat", "Carrot", "Potato"));

    /**
     * Ordered strongest first, and the best owned item is chosen the same way as for the Fermento
     * family.
     */
    private static final List<String> ANITA_FAMILY =
            List.of("ANITA_ARTIFACT", "ANITA_RING", "ANITA_TALISMAN");
    /**
     * Looked up only for the temporary "Random crop" bonus, since the fortune applies to one
     * random crop per contest.
     */
    private static final Map<String, Double> ANITA_FORTUNE = Map.of(
            "ANITA_ARTIFACT", 25.0, "ANITA_RING", 15.0, "ANITA_TALISMAN", 5.0);

    // Piece-bonus value at 2, 3 and 4 pieces of a set. The Rabbit set pays out from four.
    private static final Map<String, int[]> SET_BONUS = Map.of(
            "MELON", new int[]{10, 20, 30},
            "CROPIE", new int[]{15, 30, 45},
            "SQUASH", new int[]{20, 40, 60},
            "FERMENTO", new int[]{25, 50, 75},
            "HELIANTHUS", new int[]{25, 50, 75},
            "RABBIT", new int[]{0, 0, 10});

    /**
     * The display name used for each set-bonus line. The keys match SET_BONUS, so a family found
     * there always has a name.
     */
    private static final Map<String, String> SET_NAMES = Map.of(
            "MELON", "Cropier Crops",
            "CROPIE", "Squashbuckle",
            "SQUASH", "Mento Fermento",
            "FERMENTO", "Feast",
            "HELIANTHUS", "Feast",
            "RABBIT", "Bonus Farming Fortune");

    /**
     * Keys are lower case because the tool's modifier is lower-cased before lookup. Each array is
     * indexed by rarity from COMMON to MYTHIC.
     */
    private static final Map<String, double[]> REFORGES = Map.of(
            "blessed", new double[]{5, 7, 9, 13, 16, 20},
            "bountiful", new double[]{1, 2, 3, 5, 7, 10},
            "robust", new double[]{2, 3, 4, 6, 8, 10},
            "green_thumb", new double[]{1, 2, 3, 4, 5, 6},
            "earthy", new double[]{2, 4, 6, 8, 10, 12});

    /**
     * Keys are gem qualities, matched after upper-casing. Each value is indexed by the tool's
     * rarity.
     */
    private static final Map<String, double[]> PERIDOT = Map.of(
            "ROUGH", new double[]{0.5, 1, 1.5, 2, 2.5, 3},
            "FLAWED", new double[]{1, 1.5, 2, 2.5, 3, 4},
            "FINE", new double[]{1.5, 2, 3, 4, 5, 6},
            "FLAWLESS", new double[]{2, 3, 4, 5, 6, 8},
            "PERFECT", new double[]{3, 4, 5, 6, 8, 10});

    /**
     * Per-milestone multiplier for Dedication levels 1 to 4. Higher levels use the last entry
     * because the index is capped at the array length.
     */
    private static final double[] DEDICATION = {0.5, 0.75, 1, 2};

    /**
     * Pet types that count toward the Rose Dragon's Symbiosis and that farmingPets may show.
     */
    private static final Set<String> SYMBIOSIS_PETS = Set.of("BEE", "CHICKEN", "ELEPHANT", "HEDGEHOG",
            "MOOSHROOM_COW", "MOSQUITO", "ORCHID_MANTIS", "PIG", "RABBIT", "SLUG");

    /**
     * The only attribute shards readShards converts to levels, keyed by the lower-case name left
     * after normalising repo names.
     */
    private static final String[] SHARDS = {"fortunate_farmer", "ultimate_dna", "solar_power",
            "lunar_power", "infiltration", "filter_upgrade", "pest_fortune"};

    /** Length of Spring within a SkyBlock year, in real milliseconds. */
    private static final long SPRING_MS = 31 * 3600_000L;

    private final GardenMember garden;
    /**
     * True only when the inventory object has inv_contents. When false, breakdown adds unavailable
     * lines instead of reporting zero gear or tools.
     */
    private final boolean inventoryKnown;
    private final List<Piece> armour = new ArrayList<>();
    private final List<Piece> equipment = new ArrayList<>();
    /**
     * Maps each set family to how many of the chosen best armour pieces belong to it. Pieces that
     * lost their slot are not counted.
     */
    private final Map<String, Integer> setPieces = new LinkedHashMap<>();
    /**
     * Every farming tool found, with duplicates dropped by uuid. bestTool picks from this list for
     * each crop.
     */
    private final List<ItemStack> tools = new ArrayList<>();
    // Tools that were found in the Farming Toolkit rather than in inventories.
    private final Set<ItemStack> toolkitTools = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Line> accessories = new ArrayList<>();
    /**
     * Grows only together with accessories, so a positive total means the list has at least one
     * entry.
     */
    private double accessoryTotal;
    /**
     * The strongest owned member of FERMENTO_FAMILY; anita holds the same for ANITA_FAMILY.
     */
    private @Nullable ItemStack fermento;
    private @Nullable ItemStack anita;
    private @Nullable ItemStack magic8Ball;
    /**
     * Set when the talisman bag holds an Atmospheric Filter; temporary() then adds the Spring
     * bonus.
     */
    private boolean atmosphericFilter;
    private boolean truffle;
    private @Nullable ItemStack vacuum;
    private @Nullable ItemStack wateringCan;
    private final List<PetEntry> pets = new ArrayList<>();
    /**
     * Maps shard name to level, and only levels above zero are stored, so getOrDefault(..., 0)
     * means not owned.
     */
    private final Map<String, Integer> shards = new HashMap<>();
    /**
     * The sum of bestiary tiers over all garden mobs. pestTiers holds the part from ids starting
     * with "pest_".
     */
    private final int gardenTiers;
    private final int pestTiers;
    /**
     * The highest DNA Analysis farming-fortune milestone in the tutorial objectives, capped at 6.
     */
    private final int dnaMilestone;
    /**
     * Remaining ticks of the Harvest Harbinger effect, or Long.MAX_VALUE when the effect is
     * infinite.
     */
    private final long harbingerTicks;
    /**
     * Latest expiry of a farming-fortune stat buff, in epoch milliseconds, or 0 when there is
     * none.
     */
    private final long cakeExpires;
    /**
     * False when the profile has no player_data, so temporary() reports buffs as UNKNOWN rather
     * than inactive.
     */
    private final boolean buffsKnown;
    private final boolean axed;

    /**
     * Scans inventory containers first and the toolkit after them. Because uuid dedupe keeps the
     * first copy, a tool held in both places is listed from the inventory and not marked as a
     * toolkit tool.
     */
    FarmingFortune(JsonObject profile, GardenMember garden) {
        this.garden = garden;
        JsonObject inv = PvJson.object(profile, "inventory");
        inventoryKnown = inv != null && inv.has("inv_contents");
        // One loader is shared by every container in the scan.
        ItemLoader loader = new ItemLoader();

        // Per-slot best pieces, filled by consider and copied into the armour and equipment lists
        // once all containers are scanned.
        Map<String, Piece> armourBest = new LinkedHashMap<>();
        Map<String, Piece> equipmentBest = new LinkedHashMap<>();
        Set<String> seenTools = new HashSet<>();
        if (inv != null) {
            // Each of these containers is decoded and every item in it is offered to consider.
            for (String key : List.of("inv_armor", "equipment_contents", "inv_contents",
                    "ender_chest_contents", "wardrobe_contents", "personal_vault_contents")) {
                for (ItemStack item : load(loader, PvJson.object(inv, key))) {
                    consider(item, armourBest, equipmentBest, seenTools, false);
                }
            }
            JsonObject backpack = PvJson.object(inv, "backpack_contents");
            if (backpack != null) {
                // Backpacks are stored under per-bag keys, so each one is loaded separately.
                for (String bag : backpack.keySet()) {
                    for (ItemStack item : load(loader, PvJson.object(backpack, bag))) {
                        consider(item, armourBest, equipmentBest, seenTools, false);
                    }
                }
            }
            // Only the talisman bag feeds accessory(), so accessories kept in other containers are
            // not counted.
            for (ItemStack item : load(loader, PvJson.object(inv, "bag_contents.talisman_bag"))) {
                accessory(item);
            }
        }
        // stored is true here, so tools found only in the toolkit are tagged for the "Farming
        // Toolkit" note.
        for (ItemStack item : garden.toolkitStored()) {
            consider(item, armourBest, equipmentBest, seenTools, true);
        }

        // Walking the slots in fixed order gives a stable armour list. For example, four chosen
        // Fermento pieces leave FERMENTO mapped to 4 in setPieces.
        for (String slot : ARMOUR_SLOTS) {
            Piece piece = armourBest.get(slot);
            if (piece != null) {
                armour.add(piece);
                String set = family(id(piece.stack()));
                if (set != null) {
                    setPieces.merge(set, 1, Integer::sum);
                }
            }
        }
        for (String slot : EQUIPMENT_SLOTS) {
            if (equipmentBest.get(slot) != null) {
                equipment.add(equipmentBest.get(slot));
            }
        }

        // Elements that are not objects are skipped, and any pet that fails to parse is dropped
        // without stopping the loop.
        for (JsonElement element : PvJson.array(profile, "pets_data.pets")) {
            if (!(element instanceof JsonObject petJson)) {
                continue;
            }
            try {
                PetInfo info = PetInfo.parse(petJson);
                Pet pet = new Pet(info);
                // The type is upper-cased to match the constants used in petLines and
                // SYMBIOSIS_PETS.
                pets.add(new PetEntry(info.type().toUpperCase(Locale.ROOT),
                        RARITIES.indexOf(pet.getRarity().name()), pet.getLevel(), info.exp(),
                        info.item().orElse(null), pet.getIcon(), pet.getIcon().getHoverName().getString()));
            } catch (Exception ignored) {
                // Skip pets we cannot read.
            }
        }

        readShards(profile);

        JsonObject kills = PvJson.object(profile, "bestiary.kills");
        int tiers = 0;
        int pests = 0;
        // Each row's first entry is the bestiary id, used both as the kills key and to fetch that
        // mob's kill brackets.
        for (String[] mob : GardenStatic.GARDEN_BESTIARY) {
            int t = tiers(PvJson.getLong(kills, mob[0], 0), GardenStatic.bestiaryBrackets(mob[0]));
            tiers += t;
            // Pest tiers are also counted separately for the Hedgehog's Hunter's Insight.
            if (mob[0].startsWith("pest_")) {
                pests += t;
            }
        }
        gardenTiers = tiers;
        pestTiers = pests;

        int best = 0;
        // Keeps the largest numeric suffix among matching tutorial entries. Given entries ending
        // in _2 and _4, best becomes 4, and an unparsable suffix is ignored.
        for (JsonElement step : PvJson.array(profile, "objectives.tutorial")) {
            if (step.isJsonPrimitive()
                    && step.getAsString().startsWith("dna_analysis_rewardfarming_fortune_")) {
                try {
                    best = Math.max(best, Integer.parseInt(step.getAsString()
                            .substring("dna_analysis_rewardfarming_fortune_".length())));
                } catch (NumberFormatException ignored) {
                    // Unknown milestone.
                }
            }
        }
        dnaMilestone = Math.min(6, best);
        // Any positive perk value counts as having the Axed perk.
        axed = PvJson.getLong(profile, "player_data.perks.axed", 0) > 0;

        JsonObject playerData = PvJson.object(profile, "player_data");
        buffsKnown = playerData != null;
        long harbinger = 0;
        for (JsonElement effect : PvJson.array(playerData, "active_effects")) {
            if (effect instanceof JsonObject e) {
                String id = PvJson.getString(e, "effect");
                if (id != null && id.toLowerCase(Locale.ROOT).contains("harvest_harbinger")) {
                    // An infinite effect is stored as Long.MAX_VALUE, which temporary() shows as
                    // plain "Active" instead of a time left. Otherwise the longest remaining time
                    // wins.
                    harbinger = Math.max(harbinger, GardenMember.bool(e.get("infinite")) ? Long.MAX_VALUE
                            : PvJson.getLong(e, "ticks_remaining", 0));
                }
            }
        }
        harbingerTicks = harbinger;
        long cake = 0;
        for (JsonElement buff : PvJson.array(playerData, "temp_stat_buffs")) {
            if (buff instanceof JsonObject b) {
                String key = PvJson.getString(b, "key");
                if (key != null && key.toLowerCase(Locale.ROOT).contains("farming_fortune")) {
                    long expires = PvJson.getLong(b, "expire_at", 0);
                    // Values below 100 billion are treated as seconds and multiplied by 1000, so
                    // that all expiries compare with System.currentTimeMillis. The latest expiry
                    // is kept.
                    cake = Math.max(cake, expires < 100_000_000_000L ? expires * 1000 : expires);
                }
            }
        }
        cakeExpires = cake;
    }

    /**
     * Any decoding failure gives an empty list, so one bad container does not stop the rest of the
     * scan.
     */
    private static List<ItemStack> load(ItemLoader loader, @Nullable JsonObject encoded) {
        if (encoded == null) {
            return List.of();
        }
        try {
            return loader.loadItems(encoded);
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Sorts one item into truffle, vacuum, watering can, tool, armour or equipment. Tools return
     * early, so a tool is never also taken as armour or equipment. stored marks items from the
     * toolkit.
     */
    private void consider(ItemStack item, Map<String, Piece> armourBest, Map<String, Piece> equipmentBest,
                          Set<String> seenTools, boolean stored) {
        if (item.isEmpty()) {
            return;
        }
        String id = id(item);
        if (id.equals("REFINED_DARK_CACAO_TRUFFLE")) {
            truffle = true;
        }
        // Replacement needs a strictly higher rarity, so on a tie the first one seen stays.
        // rarityOf returns -1 when no rarity word is found.
        if (id.contains("VACUUM") && (vacuum == null || rarityOf(item) > rarityOf(vacuum))) {
            vacuum = item;
        }
        if (id.contains("WATERING_CAN") && (wateringCan == null || rarityOf(item) > rarityOf(wateringCan))) {
            wateringCan = item;
        }
        if (toolInfo(id) != null) {
            String uuid = ItemUtils.getCustomData(item).getStringOr("uuid", "");
            // Tools without a uuid are never deduplicated. A repeated uuid means the same tool was
            // seen in another container.
            if (!uuid.isEmpty() && !seenTools.add(uuid)) {
                // One tool can appear in several containers at once.
                return;
            }
            tools.add(item);
            if (stored) {
                toolkitTools.add(item);
            }
            return;
        }

        // The slot comes from the last non-empty lore line. An empty result matches neither slot
        // list, and the item is ignored.
        List<String> lore = lore(item);
        String slot = slot(lore);
        if (ARMOUR_SLOTS.contains(slot)) {
            String set = family(id);
            double fortune = stat(lore, FORTUNE);
            // Armour with no fortune is still kept if it belongs to a known set, because the set
            // bonus can make it worth wearing.
            if (fortune <= 0 && set == null) {
                return;
            }
            Piece piece = new Piece(slot, item, fortune, 0, cropLines(lore));
            Piece current = armourBest.get(slot);
            // armourScore adds the set's two-piece bonus before comparing. For example, a non-set
            // piece with 20 loses to a Melon piece with 15, which scores 15 + 10 = 25.
            if (current == null || armourScore(piece) > armourScore(current)) {
                armourBest.put(slot, piece);
            }
        } else if (EQUIPMENT_SLOTS.contains(slot)) {
            // Equipment is compared on fortune plus piece bonus, and a piece whose total is zero
            // or less is dropped.
            Piece piece = new Piece(slot, item, stat(lore, FORTUNE), stat(lore, PIECE_BONUS), cropLines(lore));
            if (piece.total() <= 0) {
                return;
            }
            Piece current = equipmentBest.get(slot);
            if (current == null || piece.total() > current.total()) {
                equipmentBest.put(slot, piece);
            }
        }
    }

    /**
     * Keeps the strongest Fermento-family and Anita-family item, records the Magic 8 Ball and the
     * filter, and counts any other accessory with Farming Fortune once per item id.
     */
    private void accessory(ItemStack item) {
        if (item.isEmpty()) {
            return;
        }
        String id = id(item);
        int fermentoIndex = FERMENTO_FAMILY.indexOf(id);
        if (fermentoIndex >= 0) {
            // A lower index is stronger, so a SQUASH_RING at index 2 replaces a CROPIE_TALISMAN at
            // index 3, but not the reverse.
            if (fermento == null || fermentoIndex < FERMENTO_FAMILY.indexOf(id(fermento))) {
                fermento = item;
            }
            return;
        }
        int anitaIndex = ANITA_FAMILY.indexOf(id);
        if (anitaIndex >= 0) {
            if (anita == null || anitaIndex < ANITA_FAMILY.indexOf(id(anita))) {
                anita = item;
            }
            return;
        }
        if (id.equals("MAGIC_8_BALL")) {
            magic8Ball = item;
            return;
        }
        if (id.equals("ATMOSPHERIC_FILTER")) {
            atmosphericFilter = true;
            return;
        }
        // Duplicate ids are found through the stored icons. Every line added below has its icon
        // set, so each counted accessory is checked.
        for (Line seen : accessories) {
            if (seen.icon() != null && id(seen.icon()).equals(id)) {
                return;
            }
        }
        double fortune = stat(lore(item), FORTUNE);
        if (fortune > 0) {
            accessories.add(Line.counted(item.getHoverName().getString(), fortune, "Accessory").withIcon(item));
            accessoryTotal += fortune;
        }
    }

    /**
     * Needs both the profile's shard stacks and the repo's shard file. The file is fetched only
     * when stacks exist, and nothing is recorded if either one is missing.
     */
    private void readShards(JsonObject profile) {
        JsonObject stacks = PvJson.object(profile, "attributes.stacks");
        JsonObject json = stacks == null ? null : GardenStatic.repoJson("constants/attribute_shards.json");
        if (json == null) {
            return;
        }
        JsonObject levels = PvJson.object(json, "attribute_levelling");
        Map<String, String> rarities = new HashMap<>();
        for (JsonElement e : PvJson.array(json, "attributes")) {
            if (!(e instanceof JsonObject a)) {
                continue;
            }
            String name = PvJson.getString(a, "internalName");
            if (name == null) {
                continue;
            }
            // Drops the prefix and anything from ";" on, then lower-cases the rest, so that names
            // match the SHARDS keys. For example, "ATTRIBUTE_SHARD_X;1" becomes "x".
            String shard = name.replaceFirst("^ATTRIBUTE_SHARD_", "").replaceFirst(";.*$", "").toLowerCase(Locale.ROOT);
            String rarity = PvJson.getString(a, "rarity");
            // A missing rarity defaults to COMMON, which also picks the COMMON levelling
            // thresholds.
            rarities.put(shard, rarity == null ? "COMMON" : rarity.toUpperCase(Locale.ROOT));
        }
        for (String name : SHARDS) {
            long shownCount = PvJson.getLong(stacks, name, 0);
            // Each threshold is the cost of one more level and is subtracted from what remains.
            // With thresholds [1, 2, 3] and a count of 4, the level reaches 2 with 1 left, which
            // is not enough for 3.
            JsonArray thresholds = PvJson.array(levels, rarities.getOrDefault(name, "COMMON"));
            int level = 0;
            long remaining = shownCount;
            for (JsonElement threshold : thresholds) {
                long cost = GardenMember.safeLong(threshold);
                // A zero or negative cost ends the count, the same as running out of shards.
                if (cost <= 0 || remaining < cost) {
                    break;
                }
                remaining -= cost;
                level++;
            }
            if (level > 0) {
                shards.put(name, level);
            }
        }
    }

    /**
     * typeId indexes both GardenStatic.CROPS and garden.crops. A null island means garden data is
     * missing, and the values that depend on it become unavailable lines.
     */
    Breakdown breakdown(int typeId, @Nullable GardenIsland island) {
        GardenStatic.Crop crop = GardenStatic.CROPS.get(typeId);
        String name = crop.name();

        List<Line> general = new ArrayList<>();
        // Farming level is capped at 60 and gives 4 per level, so level 60 gives 240.
        int farming = Math.min(60, garden.farmingLevel);
        general.add(Line.counted("Farming level", 4.0 * farming, "Level " + farming + " · 4 each")
                .withIcon(new ItemStack(Items.WHEAT)));
        general.add(Line.counted("Anita's bonus", 4.0 * garden.doubleDrops, garden.doubleDrops + " / 15 · 4 each")
                .withIcon(GardenStatic.item("ANITA_NPC", Items.SKELETON_SKULL)));
        general.add(island != null
                ? Line.counted("Unlocked plots", 3.0 * Math.min(24, island.unlockedPlots.size()),
                island.unlockedPlots.size() + " / 24 · 3 each").withIcon(new ItemStack(Items.OAK_FENCE))
                : Line.unavailable("Unlocked plots", "Garden data not loaded"));
        // 0.4 per bestiary tier, so 100 tiers give 40.
        general.add(Line.counted("Garden bestiary", 0.4 * gardenTiers, gardenTiers + " / 250 tiers · 0.4 each")
                .withIcon(new ItemStack(Items.SPIDER_EYE)));
        if (dnaMilestone > 0) {
            general.add(Line.counted("DNA Analysis", 5.0 * dnaMilestone, "Milestone " + dnaMilestone + " / 6"));
        }
        // The per-level rate applies to the whole level: 3 up to level 10, 4 for levels 11 to 15,
        // and 5 above that. Level 12 gives 4 * 12 = 48.
        int cropshot = garden.chips[6];
        if (cropshot > 0) {
            general.add(Line.counted("Cropshot chip", (cropshot > 15 ? 5 : cropshot > 10 ? 4 : 3) * cropshot,
                    "Level " + cropshot).withIcon(GardenStatic.item("CROPSHOT_GARDEN_CHIP", Items.PAPER)));
        }
        // The Fly shard is stored under the fortunate_farmer key and gives 2.5 per level.
        int fly = shards.getOrDefault("fortunate_farmer", 0);
        if (fly > 0) {
            general.add(Line.counted("Fly shard", 2.5 * fly, "Level " + fly));
        }
        int galaxy = shards.getOrDefault("ultimate_dna", 0);
        if (galaxy > 0) {
            general.add(Line.counted("Galaxy Fish shard", galaxy, "Level " + galaxy));
        }
        // Only the level held in both shards counts here, at 5 each. With solar 5 and lunar 3,
        // this line gives 15, and temporary() lists the extra 10 as the Firefly shard.
        int firefly = Math.min(shards.getOrDefault("solar_power", 0), shards.getOrDefault("lunar_power", 0));
        if (firefly > 0) {
            general.add(Line.counted("Firefly + Lunar Moth shards", 5.0 * firefly,
                    "Level " + firefly + ", day and night"));
        }
        // accessoryTotal is positive only after at least one line was added, so getFirst finds an
        // entry. Its icon represents the group.
        if (accessoryTotal > 0) {
            general.add(new Line("Accessories", accessoryTotal, Kind.COUNTED,
                    accessories.size() + (accessories.size() == 1 ? " accessory" : " accessories"),
                    accessories.getFirst().icon()));
        }
        // The relic's 40 applies to every crop, so it goes under general. Other Fermento items are
        // added per crop below.
        if (fermento != null && id(fermento).equals("HELIANTHUS_RELIC")) {
            general.add(Line.counted("Helianthus Relic", 40, "All crops").withIcon(fermento));
        }
        if (!inventoryKnown) {
            general.add(Line.unavailable("Gear, tools, accessories", "Inventory API off"));
        }

        List<Line> gearLines = new ArrayList<>();
        for (Piece piece : armour) {
            gearLines.add(Line.counted(piece.stack().getHoverName().getString(), piece.total(),
                    title(piece.slot())).withIcon(piece.stack()));
        }
        // Set bonuses come from the count of chosen armour pieces per family.
        for (Map.Entry<String, Integer> set : setPieces.entrySet()) {
            int[] values = SET_BONUS.get(set.getKey());
            // Min(count, 4) - 2 maps 2, 3 and 4 pieces to indexes 0, 1 and 2. Fewer than two
            // pieces and zero values, such as Rabbit below four pieces, add no line. Three Squash
            // pieces give 40.
            if (set.getValue() >= 2 && values[Math.min(set.getValue(), 4) - 2] > 0) {
                gearLines.add(Line.counted(SET_NAMES.get(set.getKey()) + " set bonus",
                        values[Math.min(set.getValue(), 4) - 2], set.getValue() + " pieces"));
            }
        }

        for (Piece piece : equipment) {
            gearLines.add(Line.counted(piece.stack().getHoverName().getString(), piece.total(),
                    title(piece.slot())).withIcon(piece.stack()));
        }

        // The pet choice depends on the crop, because some pet abilities apply to one crop only.
        List<Line> pet = bestPet(name, island);
        List<Line> cropLines = new ArrayList<>();
        // An empty result means no owned tool covers this crop.
        List<Line> tool = bestTool(name, island);
        if (!tool.isEmpty()) {
            cropLines.addAll(tool);
        } else if (!inventoryKnown) {
            cropLines.add(Line.unavailable("Tool", "Inventory API off"));
        } else {
            cropLines.add(Line.counted("Tool", 0, garden.toolkitUnlocked
                    ? "None in inventories or toolkit" : "None in inventories"));
        }
        // A null row, from a missing island or a crop the island has no row for, becomes an
        // unavailable line.
        GardenIsland.CropRow row = island == null ? null : island.crop(crop);
        cropLines.add(row != null
                ? Line.counted("Crop upgrade", 5.0 * row.upgrade(), "Level " + row.upgrade() + " / 9 · 5 each")
                .withIcon(new ItemStack(Items.GOLDEN_HOE))
                : Line.unavailable("Crop upgrade", "Garden data not loaded"));
        long pb = garden.crops[typeId].personalBest;
        // One point per 100 increments of the personal best, capped at 100. With an increment of
        // 100, a best of 250000 gives floor(2500) / 100 = 25.
        double pbFortune = Math.min(100, Math.floor(pb / (double) crop.pbIncrement()) / 100);
        cropLines.add(garden.personalBestsUnlocked
                ? Line.counted("Personal best", pbFortune, GardenUi.full(pb) + " crops")
                : Line.counted("Personal best", 0, "Perk not unlocked"));
        // Crops missing from the item's list, and the Helianthus Relic, add nothing here.
        if (fermento != null && FERMENTO_CROPS.getOrDefault(id(fermento), List.of()).contains(name)) {
            cropLines.add(Line.counted(fermento.getHoverName().getString(),
                    FERMENTO_FORTUNE.get(id(fermento)), "Accessory").withIcon(fermento));
        }
        double gearFortune = 0;
        // Sums the crop-specific lore fortune of every chosen piece for this crop; crops not named
        // in a piece's lore count as 0.
        for (Piece piece : armour) {
            gearFortune += piece.cropFortune().getOrDefault(name, 0.0);
        }
        for (Piece piece : equipment) {
            gearFortune += piece.cropFortune().getOrDefault(name, 0.0);
        }
        if (gearFortune > 0) {
            cropLines.add(Line.counted("Gear " + name + " Fortune", gearFortune, "Armour and equipment"));
        }

        return new Breakdown(general, gearLines, pet, cropLines,
                temporary(name, island), sum(general), sum(gearLines),
                sum(pet), sum(cropLines));
    }

    /** Pet choice differs per crop, so "every crop" takes one pet and applies it to all. */
    double everyCrop(@Nullable GardenIsland island) {
        // General and gear totals do not depend on the crop, so crop 0's breakdown serves for
        // both. The crop section is left out. Passing a null name to bestPet skips crop-specific
        // abilities such as the Pig's and Mosquito's.
        Breakdown reference = breakdown(0, island);
        double pet = sum(bestPet(null, island));
        return reference.generalTotal() + reference.gearTotal() + pet;
    }

    /**
     * Builds each matching tool's parts and keeps the highest sum; a strict comparison keeps the
     * first tool on ties. Starting at -1 lets a tool with a total of 0 still be chosen.
     */
    private List<Line> bestTool(String name, @Nullable GardenIsland island) {
        List<Line> best = List.of();
        double bestTotal = -1;
        for (ItemStack tool : tools) {
            ToolInfo info = toolInfo(id(tool));
            if (info == null || !info.crops().contains(name)) {
                continue;
            }
            List<Line> lines = toolParts(tool, info, name, island);
            double total = sum(lines);
            if (total > bestTotal) {
                bestTotal = total;
                best = new ArrayList<>();
                // The header repeats the tool's total. It is HEADER, so sum over the returned list
                // counts only the parts.
                best.add(new Line(tool.getHoverName().getString(), total, Kind.HEADER,
                        toolkitTools.contains(tool) ? "Farming Toolkit" : "Best tool", tool));
                best.addAll(lines);
            }
        }
        return best;
    }

    private List<Line> toolParts(ItemStack tool, ToolInfo info, String name, @Nullable GardenIsland island) {
        CompoundTag data = ItemUtils.getCustomData(tool);
        // Rarity indexes both the reforge and Peridot value arrays.
        int rarity = toolRarity(tool, info, data);
        List<Line> parts = new ArrayList<>();

        // A missing or lower stored level is treated as 1, so every tool gives at least 4.
        int level = Math.max(1, data.getIntOr("levelable_lvl", 1));
        parts.add(Line.counted("  Tool level", 4.0 * level, "Level " + level));

        String reforge = data.getStringOr("modifier", "").toLowerCase(Locale.ROOT);
        double[] reforgeValues = REFORGES.get(reforge);
        // Robust and Green Thumb count only on non-axes, Earthy only on axes, and any other
        // modifier is allowed.
        boolean reforgeApplies = switch (reforge) {
            case "robust", "green_thumb" -> !info.axe(); // Not counted on axes.
            case "earthy" -> info.axe();
            default -> true;
        };
        // Unknown modifiers, including the empty default, have no values and add no line.
        if (reforgeValues != null && reforgeApplies) {
            parts.add(Line.counted("  " + title(reforge) + " reforge", reforgeValues[rarity],
                    title(RARITIES.get(rarity))));
        }
        // Each book adds 1, with the count clamped to 0 to 5.
        int dummies = Math.clamp(data.getIntOr("farming_for_dummies_count", 0), 0, 5);
        if (dummies > 0) {
            parts.add(Line.counted("  Farming for Dummies", dummies, dummies + " / 5"));
        }
        CompoundTag stored = data.getCompoundOrEmpty("gems");
        double fortune = 0;
        int gems = 0;
        // Counts gem slot keys that start with PERIDOT_ and skips keys ending in _gem. A slot's
        // quality is read either from a nested compound or from a plain string value.
        for (String key : stored.keySet()) {
            if (!key.startsWith("PERIDOT_") || key.endsWith("_gem")) {
                continue;
            }
            String tier = stored.get(key) instanceof CompoundTag c
                    ? c.getStringOr("quality", "") : stored.getStringOr(key, "");
            double[] values = PERIDOT.get(tier.toUpperCase(Locale.ROOT));
            if (values != null) {
                fortune += values[rarity];
                gems++;
            }
        }
        if (fortune > 0) {
            parts.add(Line.counted("  Peridot gems", fortune, gems + (gems == 1 ? " gem" : " gems")));
        }

        CompoundTag enchants = data.getCompoundOrEmpty("enchantments");
        int level2 = enchants.getIntOr("harvesting", 0);
        if (!info.axe() && level2 > 0) {
            // 12.5 per level, with the level capped at 6, so the most it gives is 75. Sunder below
            // uses the same rate on axes.
            parts.add(Line.counted("  Harvesting " + level2, 12.5 * Math.min(6, level2), ""));
        }
        level2 = enchants.getIntOr("sunder", 0);
        if (info.axe() && level2 > 0) {
            parts.add(Line.counted("  Sunder " + level2, 12.5 * Math.min(6, level2), ""));
        }
        level2 = enchants.getIntOr("cultivating", 0);
        if (level2 > 0) {
            // 2 per level, with the level capped at 10.
            parts.add(Line.counted("  Cultivating " + level2, 2.0 * Math.min(10, level2), ""));
        }
        level2 = enchants.getIntOr("dedication", 0);
        if (level2 > 0) {
            // The crop is found again by name. In breakdown the name comes from
            // GardenStatic.CROPS, so the lookup finds an entry.
            GardenIsland.CropRow row = island == null ? null
                    : island.crop(GardenStatic.CROPS.stream().filter(c -> c.name().equals(name)).findFirst().orElseThrow());
            if (row != null && row.tier() >= 0) {
                // The level picks the multiplier and the milestone tier scales it. Level 3 uses
                // 1.0, so milestone 12 gives 12.
                parts.add(Line.counted("  Dedication " + level2,
                        DEDICATION[Math.min(DEDICATION.length, level2) - 1] * row.tier(),
                        "Milestone " + row.tier()));
            } else {
                parts.add(Line.unavailable("  Dedication " + level2, "Needs the crop milestone (Garden data)"));
            }
        }
        // Each crop names its own Turbo enchant key, and each level adds 5.
        int turbo = enchants.getIntOr(GardenStatic.CROPS.stream()
                .filter(c -> c.name().equals(name)).findFirst().orElseThrow().turbo(), 0);
        if (turbo > 0) {
            parts.add(Line.counted("  Turbo " + turbo, 5.0 * turbo, ""));
        }
        if (info.axe() && axed) {
            // Added last, so it is 2% of every counted part above it. Parts totalling 200 give 4.
            parts.add(Line.counted("  Axed perk", sum(parts) * 0.02, "+2% on axes"));
        }
        return parts;
    }

    /**
     * Reads the rarity word from the last non-empty lore line only. If that line has none, it
     * falls back to the tier plus upgrades, capped at MYTHIC. Tier 2 with one upgrade gives index
     * 3, EPIC.
     */
    private static int toolRarity(ItemStack tool, ToolInfo info, CompoundTag data) {
        List<String> lore = lore(tool);
        for (int i = lore.size() - 1; i >= 0; i--) {
            String plain = lore.get(i).trim();
            if (plain.isEmpty()) {
                continue;
            }
            for (String word : plain.toUpperCase(Locale.ROOT).split("\\s+")) {
                if (RARITIES.contains(word)) {
                    return RARITIES.indexOf(word);
                }
            }
            break;
        }
        // No rarity in the lore: fall back to the tool tier plus any rarity upgrades.
        return Math.min(RARITIES.size() - 1, info.tier() + Math.max(0, data.getIntOr("rarity_upgrades", 0)));
    }

    /**
     * Starting at 0 means a pet is chosen only when its counted total is positive. Pets with only
     * conditional or unavailable lines are never shown as best.
     */
    private List<Line> bestPet(@Nullable String name, @Nullable GardenIsland island) {
        List<Line> best = List.of();
        double bestTotal = 0;
        for (PetEntry pet : pets) {
            List<Line> lines = petLines(pet, name, island);
            if (lines.isEmpty()) {
                continue;
            }
            // The held item is added before summing, so a bandana can change which pet wins.
            Line item = petItem(pet.held(), island);
            if (item != null) {
                lines.add(item);
            }
            double total = sum(lines);
            if (total > bestTotal) {
                bestTotal = total;
                best = new ArrayList<>();
                best.add(new Line(pet.name(), total, Kind.HEADER, "Best pet", pet.icon()));
                best.addAll(lines);
            }
        }
        return best;
    }

    /**
     * Returns an empty list for pet types not handled here, and bestPet skips those. name is null
     * when called for every crop, so crop-only abilities add nothing.
     */
    private List<Line> petLines(PetEntry pet, @Nullable String name, @Nullable GardenIsland island) {
        List<Line> lines = new ArrayList<>();
        int level = pet.level();
        int rarity = pet.rarity();
        switch (pet.type()) {
            case "ROSE_DRAGON" -> {
                // Levels above 100 are counted from 100, and scale clamps the step to 1 through
                // 100. Level 101 is step 1 and level 200 is step 100.
                int step = level - 100;
                lines.add(Line.counted("  Farming Fortune stat", scale(20.4, 40.0, step), ""));
                int farming = Math.min(60, garden.farmingLevel);
                lines.add(Line.counted("  Garden Power", scale(1.52, 3.0, step) * farming, "Farming " + farming));
                if (island != null && island.milestonesKnown) {
                    lines.add(Line.counted("  Rosy Scales", scale(0.0765, 0.15, step) * island.milestoneSum(),
                            island.milestoneSum() + " crop milestones"));
                } else {
                    lines.add(Line.unavailable("  Rosy Scales", "Needs crop milestones (Garden data)"));
                }
                // Counts distinct types from SYMBIOSIS_PETS that have a pet at level 100 or
                // higher, at 3 each.
                if (level >= 200) {
                    Set<String> symbiosis = new HashSet<>();
                    for (PetEntry other : pets) {
                        if (SYMBIOSIS_PETS.contains(other.type()) && other.level() >= 100) {
                            symbiosis.add(other.type());
                        }
                    }
                    lines.add(Line.counted("  Symbiosis", 3.0 * symbiosis.size(), symbiosis.size() + " maxed farming pets"));
                }
            }
            case "HEDGEHOG" -> {
                // 0.7 per pest bestiary tier.
                lines.add(Line.counted("  Hunter's Insight", 0.7 * pestTiers, pestTiers + " pest bestiary tiers"));
                // Conditional, so it stays out of the pet total and temporary() lists it instead.
                lines.add(new Line("  Fearsome Farmer", scale(1.0, 100.0, level), Kind.CONDITIONAL, "Only on pests", null));
            }
            case "ELEPHANT" -> {
                // Rarity 5 is MYTHIC and 4 is LEGENDARY, so a Mythic Elephant gets both lines.
                if (rarity >= 5) {
                    lines.add(Line.counted("  Farming Fortune stat", scale(0.5, 50.0, level), ""));
                }
                if (rarity >= 4) {
                    lines.add(Line.counted("  Trunk Efficiency", scale(1.5, 150.0, level), ""));
                }
            }
            case "MOOSHROOM_COW" -> {
                lines.add(Line.counted("  Farming Fortune stat", scale(1.0, 100.0, level), ""));
                // The live Strength stat is not in the API, so the size of this bonus is unknown.
                if (rarity >= 2) {
                    lines.add(Line.unavailable("  Farming Strength", "Needs live Strength"));
                }
            }
            case "BEE" -> {
                // 0.4 per level at MYTHIC, 0.3 at EPIC or LEGENDARY, 0.2 at RARE and nothing below
                // that, with the level capped at 100.
                double ffPerLevel = rarity >= 5 ? 0.4 : rarity >= 3 ? 0.3 : rarity == 2 ? 0.2 : 0;
                if (ffPerLevel > 0) {
                    lines.add(Line.counted("  Farming Fortune stat", ffPerLevel * Math.min(100, level), ""));
                }
            }
            case "CHICKEN" -> lines.add(Line.counted("  Farming Fortune stat", scale(0.5, 50.0, level), ""));
            case "PIG" -> {
                if ("Potato".equals(name)) {
                    lines.add(Line.counted("  Potato Fortune stat", scale(0.2, 20.0, level), "Potato only"));
                }
            }
            case "MOSQUITO" -> {
                // Scales with unique visitors served, capped at 175.
                if ("Sugar Cane".equals(name) && rarity >= 2) {
                    // Rarity 3 or higher at level 100 gives 2.0 per visitor, so 50 unique visitors
                    // give 100, capped at 175.
                    double perVisitor = rarity == 2 ? scale(0.01, 1.0, level) : scale(0.02, 2.0, level);
                    lines.add(island != null
                            ? Line.counted("  Buzzin' Barterer", Math.min(175, perVisitor * island.uniqueServed),
                            island.uniqueServed + " unique visitors, max 175")
                            : Line.unavailable("  Buzzin' Barterer", "Needs unique visitors (Garden data)"));
                }
            }
            default -> {
            }
        }
        return lines;
    }

    /**
     * Only the two bandanas add fortune. Any other held item gives null and no line.
     */
    private static @Nullable Line petItem(@Nullable String held, @Nullable GardenIsland island) {
        if (held == null) {
            return null;
        }
        return switch (held.toUpperCase(Locale.ROOT)) {
            case "YELLOW_BANDANA" -> Line.counted("  Yellow Bandana", 30, "Pet item");
            case "GREEN_BANDANA" -> island != null
                    ? Line.counted("  Green Bandana", 4.0 * island.level.level(),
                    "Garden level " + island.level.level())
                    : Line.unavailable("  Green Bandana", "Needs the Garden level");
            default -> null;
        };
    }

    /**
     * Linear from the level-1 value to the level-100 value, with the level clamped to 1 to 100.
     * scale(1, 100, 50) gives 1 + 99 * 49 / 99 = 50.
     */
    private static double scale(double at1, double at100, int level) {
        return at1 + (at100 - at1) * (Math.clamp(level, 1, 100) - 1) / 99.0;
    }

    private List<Temp> temporary(String name, @Nullable GardenIsland island) {
        long now = System.currentTimeMillis();
        int hypercharge = garden.chips[2];
        // The Hypercharge chip boosts some temporary bonuses. Level 12 gives 4 * 12 / 100 = 0.48,
        // so the 5 from the cake becomes 7.4.
        double boost = hypercharge <= 0 ? 0 : (hypercharge > 15 ? 5 : hypercharge > 10 ? 4 : 3) * hypercharge / 100.0;
        String suffix = boost > 0 ? " (+" + Math.round(boost * 100) + "% Hypercharge)" : "";
        List<Temp> out = new ArrayList<>();

        Status harbinger = !buffsKnown ? Status.UNKNOWN : harbingerTicks > 0 ? Status.ACTIVE : Status.INACTIVE;
        String harbingerState = switch (harbinger) {
            // Ticks are converted at 50 milliseconds each for the displayed duration.
            case ACTIVE -> harbingerTicks == Long.MAX_VALUE ? "Active" : GardenUi.duration(harbingerTicks * 50) + " left";
            case UNKNOWN -> "Not in the API";
            case INACTIVE -> "Not active when last saved";
        };
        out.add(new Temp("Harvest Harbinger Potion", 50, harbinger, harbingerState,
                "Lasts 25 minutes of play time.", GardenStatic.item("POTION_HARVEST_HARBINGER;5", Items.POTION)));
        // Compared with the current time, so a cake that expired after the profile was saved shows
        // as inactive.
        Status cake = !buffsKnown ? Status.UNKNOWN : cakeExpires > now ? Status.ACTIVE : Status.INACTIVE;
        String cakeState = switch (cake) {
            case ACTIVE -> GardenUi.duration(cakeExpires - now) + " left";
            case UNKNOWN -> "Not in the API";
            case INACTIVE -> "Expired or not eaten";
        };
        out.add(new Temp("Chocolate Century Cake", 5.0 * (1 + boost), cake, cakeState + suffix,
                "Lasts 48 hours after eating.", GardenStatic.item("EPOCH_CAKE_BROWN", Items.CAKE)));
        // Listed when the Garden level is unknown or at least 5.
        if (island == null || island.level.level() >= 5) {
            out.add(new Temp("Pest turn-in (40 pests)", 200.0 * (1 + boost), Status.UNKNOWN,
                    "Not in the API" + suffix, "Lasts 30 minutes after giving Phillip pests.",
                    GardenStatic.item("PESTHUNTER_PHILLIP_NPC", Items.SKELETON_SKULL)));
        }
        if (atmosphericFilter) {
            int filter = shards.getOrDefault("filter_upgrade", 0);
            // A SkyBlock year lasts 124 real hours and Spring is its first 31.
            long cycle = Math.floorMod(now - 1560275700000L, 124 * 3600_000L);
            // floorMod keeps cycle within one year, so cycle is below SPRING_MS only during
            // Spring.
            boolean spring = cycle < SPRING_MS;
            out.add(new Temp("Atmospheric Filter", 25.0 * (1 + 0.02 * filter) * (1 + boost),
                    spring ? Status.ACTIVE : Status.INACTIVE,
                    (spring ? "Spring, " + GardenUi.duration(SPRING_MS - cycle) + " left"
                            : "Spring in " + GardenUi.duration(124 * 3600_000L - cycle))
                            + (filter > 0 ? " · Mite shard " + filter : ""),
                    "Active during Spring on the Garden.", GardenStatic.item("ATMOSPHERIC_FILTER", Items.HOPPER)));
        }
        if (magic8Ball != null) {
            // A value in the ball's lore is shown as active. Without one, a boosted estimate of 25
            // is shown as unknown.
            double seasonal = stat(lore(magic8Ball), FORTUNE);
            out.add(seasonal > 0
                    ? new Temp("Magic 8 Ball", seasonal, Status.ACTIVE, "Rolled this season",
                    "Rolls a new bonus every season.", magic8Ball)
                    : new Temp("Magic 8 Ball", 25.0 * (1 + boost), Status.UNKNOWN,
                    "Roll not in the API" + suffix, "Rolls a new bonus every season.", magic8Ball));
        }
        // Only the first matching tool with Ultimate Crop Fever adds an entry, so there is at most
        // one per crop.
        for (ItemStack tool : tools) {
            ToolInfo info = toolInfo(id(tool));
            if (info != null && info.crops().contains(name)
                    && ItemUtils.getCustomData(tool).getCompoundOrEmpty("enchantments")
                    .getIntOr("ultimate_crop_fever", 0) > 0) {
                out.add(new Temp("Crop Fever", 100.0 * (1 + boost), Status.UNKNOWN,
                        "Random" + suffix, "Random 60s bonus while farming.", tool));
                break;
            }
        }
        int infiltration = shards.getOrDefault("infiltration", 0);
        if (infiltration > 0) {
            out.add(new Temp("Earthworm shard", 3.0 * infiltration, Status.UNKNOWN,
                    "Level " + infiltration, "Active on plots with a pest.", null));
        }
        int pestFortune = shards.getOrDefault("pest_fortune", 0);
        if (pestFortune > 0) {
            out.add(new Temp("Cricket shard", 5.0 * pestFortune, Status.UNKNOWN,
                    "Level " + pestFortune, "Only on pests.", null));
        }
        int solar = shards.getOrDefault("solar_power", 0);
        int lunar = shards.getOrDefault("lunar_power", 0);
        // Only the difference between the two shard levels is temporary. The shared part is
        // already counted in general.
        if (lunar > solar) {
            out.add(new Temp("Lunar Moth shard", 5.0 * (lunar - solar), Status.UNKNOWN,
                    "Level " + lunar, "Extra at night, above the Firefly level.", null));
        } else if (solar > lunar) {
            out.add(new Temp("Firefly shard", 5.0 * (solar - lunar), Status.UNKNOWN,
                    "Level " + solar, "Extra by day, above the Lunar Moth level.", null));
        }
        // Pet abilities that apply only in some situations are moved here from the best pet for
        // this crop.
        for (Line petLine : bestPet(name, island)) {
            if (petLine.kind() == Kind.CONDITIONAL) {
                out.add(new Temp(petLine.label().trim(), petLine.value(), Status.UNKNOWN,
                        "Pet ability", petLine.note() + ".", null));
            }
        }
        if (anita != null) {
            out.add(new Temp(anita.getHoverName().getString(), ANITA_FORTUNE.get(id(anita)), Status.UNKNOWN,
                    "Random crop", "One random crop each Jacob's Contest.", anita));
        }
        int overdrive = garden.chips[7];
        if (overdrive > 0) {
            out.add(new Temp("Overdrive chip", (overdrive > 15 ? 7 : overdrive > 10 ? 6 : 5) * overdrive,
                    Status.UNKNOWN, "Level " + overdrive, "Contest crops during Jacob's Contests.",
                    GardenStatic.item("OVERDRIVE_GARDEN_CHIP", Items.PAPER)));
        }
        if (name.equals("Cocoa Beans") && truffle) {
            out.add(new Temp("Refined Dark Cacao Truffle", 30, Status.UNKNOWN,
                    "Not in the API", "Lasts 60 minutes after eating.",
                    GardenStatic.item("REFINED_DARK_CACAO_TRUFFLE", Items.COCOA_BEANS)));
        }
        // List.sort is stable, so entries keep their insertion order within each status.
        out.sort(Comparator.comparingInt(temp -> temp.status().ordinal()));
        return out;
    }

    /**
     * Theoretical hoes map their base name to crops. Other tools have any numeric suffix removed
     * before matching, and unknown ids give null.
     */
    private static @Nullable ToolInfo toolInfo(String id) {
        if (id.startsWith("THEORETICAL_HOE_")) {
            String tool = id.substring("THEORETICAL_HOE_".length());
            List<String> crops = switch (tool.replaceAll("_[0-9]+$", "")) {
                case "WHEAT" -> List.of("Wheat");
                case "CARROT" -> List.of("Carrot");
                case "POTATO" -> List.of("Potato");
                case "CANE" -> List.of("Sugar Cane");
                case "WARTS" -> List.of("Nether Wart");
                case "SUNFLOWER" -> List.of("Sunflower", "Moonflower");
                case "WILD_ROSE" -> List.of("Wild Rose");
                default -> List.of();
            };
            // An unknown hoe base returns null, so it is not treated as a tool.
            return crops.isEmpty() ? null : new ToolInfo(crops, false, tierSuffix(tool));
        }
        return switch (id.replaceAll("_[0-9]+$", "")) {
            case "MELON_DICER" -> new ToolInfo(List.of("Melon"), true, tierSuffix(id));
            case "PUMPKIN_DICER" -> new ToolInfo(List.of("Pumpkin"), true, tierSuffix(id));
            case "COCO_CHOPPER" -> new ToolInfo(List.of("Cocoa Beans"), true, tierSuffix(id));
            case "CACTUS_KNIFE" -> new ToolInfo(List.of("Cactus"), false, tierSuffix(id));
            case "FUNGI_CUTTER" -> new ToolInfo(List.of("Mushroom"), false, tierSuffix(id));
            default -> null;
        };
    }

    private static int tierSuffix(String id) {
        Matcher matcher = TIER_SUFFIX.matcher(id);
        // A missing suffix gives tier 1, and larger numbers are clamped into 1 to 3.
        return matcher.find() ? Math.clamp(Integer.parseInt(matcher.group(1)), 1, 3) : 1;
    }

    /**
     * Takes the id's slot suffix and keeps the prefix only if it is a known set. "MELON_HELMET"
     * gives MELON.
     */
    private static @Nullable String family(String id) {
        for (String slot : ARMOUR_SLOTS) {
            if (id.endsWith("_" + slot)) {
                String prefix = id.substring(0, id.length() - slot.length() - 1);
                return SET_BONUS.containsKey(prefix) ? prefix : null;
            }
        }
        return null;
    }

    private static double armourScore(Piece piece) {
        String set = family(id(piece.stack()));
        // Uses the two-piece set value, so set pieces get an edge when competing for a slot.
        return piece.fortune() + (set == null ? 0 : SET_BONUS.get(set)[0]);
    }

    /**
     * Reads the last non-empty lore line. The padded spaces make each slot word match only as a
     * whole word, and BRACELET counts as GLOVES.
     */
    private static String slot(List<String> lore) {
        for (int i = lore.size() - 1; i >= 0; i--) {
            String plain = lore.get(i).trim();
            if (plain.isEmpty()) {
                continue;
            }
            String padded = " " + plain.toUpperCase(Locale.ROOT) + " ";
            for (String slot : ARMOUR_SLOTS) {
                if (padded.contains(" " + slot + " ")) {
                    return slot;
                }
            }
            for (String slot : List.of("NECKLACE", "CLOAK", "BELT")) {
                if (padded.contains(" " + slot + " ")) {
                    return slot;
                }
            }
            return padded.contains(" GLOVES ") || padded.contains(" BRACELET ") ? "GLOVES" : "";
        }
        return "";
    }

    /**
     * "Melon Slice" is renamed to Melon, names that are not crops are dropped, and repeated crop
     * lines are summed.
     */
    private static Map<String, Double> cropLines(List<String> lore) {
        Map<String, Double> values = new HashMap<>();
        for (String line : lore) {
            Matcher matcher = CROP_LINE.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            String crop = matcher.group(1).equals("Melon Slice") ? "Melon" : matcher.group(1);
            if (GardenStatic.CROPS.stream().anyMatch(c -> c.name().equals(crop))) {
                values.merge(crop, Double.parseDouble(matcher.group(2)), Double::sum);
            }
        }
        return values;
    }

    /**
     * Returns the first matching line's number, or 0 when no line matches.
     */
    private static double stat(List<String> lore, Pattern pattern) {
        for (String line : lore) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return Double.parseDouble(matcher.group(1));
            }
        }
        return 0;
    }

    /**
     * Formatting codes are removed and each line is trimmed, so the anchored patterns can match.
     */
    static List<String> lore(ItemStack item) {
        List<String> lines = new ArrayList<>();
        for (Component line : item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
            lines.add(ChatFormatting.stripFormatting(line.getString()).trim());
        }
        return lines;
    }

    static String id(ItemStack item) {
        return ItemUtils.getItemId(item).toUpperCase(Locale.ROOT);
    }

    /**
     * Scans from the last bracket down and returns the position of the first one the kills reach.
     * With brackets [10, 50, 100] and 60 kills, the result is 2.
     */
    private static int tiers(long kills, int[] brackets) {
        for (int i = brackets.length - 1; i >= 0; i--) {
            if (kills >= brackets[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    private static String title(String value) {
        return GardenStatic.title(value);
    }

    /**
     * Header, conditional and unavailable lines are skipped.
     */
    static double sum(List<Line> lines) {
        double total = 0;
        for (Line line : lines) {
            if (line.kind() == Kind.COUNTED) {
                total += line.value();
            }
        }
        return total;
    }

    /** Best piece for each slot, armour first then equipment. Empty stacks fill gaps. */
    List<ItemStack> gear() {
        // The result always has eight entries. armour and equipment hold at most one piece per
        // slot, so findFirst returns that piece.
        List<ItemStack> slots = new ArrayList<>();
        for (String slot : ARMOUR_SLOTS) {
            slots.add(armour.stream().filter(p -> p.slot().equals(slot)).map(Piece::stack)
                    .findFirst().orElse(ItemStack.EMPTY));
        }
        for (String slot : EQUIPMENT_SLOTS) {
            slots.add(equipment.stream().filter(p -> p.slot().equals(slot)).map(Piece::stack)
                    .findFirst().orElse(ItemStack.EMPTY));
        }
        return slots;
    }

    @Nullable ItemStack vacuum() {
        return vacuum;
    }

    @Nullable ItemStack wateringCan() {
        return wateringCan;
    }

    /** Up to four farming pets of different types, highest rarity and experience first. */
    List<ItemStack> farmingPets() {
        // Picks Symbiosis pets and Rose Dragons. The reversed comparator puts the highest rarity
        // first, then the highest experience. Only the first pet of each type is kept, up to four.
        List<PetEntry> chosen = new ArrayList<>();
        for (PetEntry pet : pets) {
            if (SYMBIOSIS_PETS.contains(pet.type()) || pet.type().equals("ROSE_DRAGON")) {
                chosen.add(pet);
            }
        }
        chosen.sort(Comparator.comparingInt(PetEntry::rarity).thenComparingDouble(PetEntry::exp).reversed());
        List<ItemStack> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (PetEntry pet : chosen) {
            if (out.size() < 4 && seen.add(pet.type())) {
                out.add(pet.icon());
            }
        }
        return out;
    }

    /**
     * Reads the rarity word from the last non-empty lore line, or returns -1 when that line has
     * none or the lore is empty.
     */
    private static int rarityOf(ItemStack item) {
        List<String> lore = lore(item);
        for (int i = lore.size() - 1; i >= 0; i--) {
            String plain = lore.get(i).trim();
            if (plain.isEmpty()) {
                continue;
            }
            for (String word : plain.toUpperCase(Locale.ROOT).split("\\s+")) {
                if (RARITIES.contains(word)) {
                    return RARITIES.indexOf(word);
                }
            }
            return -1;
        }
        return -1;
    }

    /** Short summary of what was found, for tests. */
    String textForTesting() {
        return "tools " + tools.size() + ", armour " + armour.size()
                + ", equipment " + equipment.size() + ", pets " + pets.size()
                + ", accessories " + accessories.size();
    }
}
