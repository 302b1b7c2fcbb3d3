/*
 * Builds a Kuudra readiness report from one SkyBlock profile JSON. The constructor gathers owned
 * items into one list that is de-duplicated by item uuid, keeps only the Golden Dragon and Kuudra
 * pet objects, and reads the mining ability, the Enderman slayer xp and the Wither Piper perk.
 * build() then turns that state into the published lists important, mageArmor, archerArmor,
 * itemGroups and armourGroups, plus the Vanquisher figures. Gear requirements are answered by
 * filtering the shared item list with best() or matching(), scoring candidates by enchantments,
 * stars, reforge and tier prefix, and folding each check's state into entry and group statuses.
 * The collected state must be complete before build() runs, and the constructor ensures this by
 * calling build() last.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PetInfo;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Wardrobe;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * Kuudra gear and important items from the player's inventory, Golden Dragon and
 * Vanquisher progress from the pets, and the selected mining ability, each judged
 * against the Kuudra meta.
 *
 * <p>It scans the player's own items once (inventory, armor, equipment, backpacks,
 * ender chest, personal vault and the armor wardrobe) and answers every requirement
 * from that single pass.
 */
final class KuudraGear {

    /**
     * Per-check verdict. statusOf turns any MISSING into a MISSING entry and any UPGRADE into
     * INCOMPLETE, while OK, WARN, INFO and UNKNOWN leave the entry COMPLETE.
     */
    enum State { OK, UPGRADE, MISSING, WARN, INFO, UNKNOWN }

    /**
     * Verdict for a row or a whole group. UNKNOWN marks data the profile doesn't expose, and
     * slotGroupStatus lets it override every other state.
     */
    enum Status { COMPLETE, INCOMPLETE, MISSING, UNKNOWN }

    /**
     * One labelled line of a row. upgradeTo names the target shown for an UPGRADE, such as a roman
     * max level, and is null when no target applies.
     */
    record Check(String label, String value, State state, @Nullable String upgradeTo) {
        static Check of(String label, String value, State state) {
            return new Check(label, value, state, null);
        }
    }

    /**
     * One row. value is short text shown in place of checks, and source and stack stay null for
     * rows that stand for something not owned.
     */
    record Entry(String name, @Nullable String value, ItemStack icon, Status status, List<Check> checks, @Nullable String source, @Nullable ItemStack stack) {
    }

    /**
     * owned is the count shown with the title (pieces, items, offending sets or the SOS Flare
     * total), checks hold group-level notes such as the API-off message, and informational is set
     * only for Other Terminators and Reaper.
     */
    record Group(String title, net.minecraft.world.item.ItemStack icon, Status status, int owned, List<Entry> entries, List<Check> checks, boolean informational) {
    }

    record Important(String label, boolean owned, net.minecraft.world.item.ItemStack icon, net.minecraft.world.item.@Nullable ItemStack stack, String detail) {
    }

    record Piece(String label, net.minecraft.world.item.ItemStack icon, net.minecraft.world.item.@Nullable ItemStack stack, String detail) {
    }

    /**
     * A collected item: id is the upper-cased SkyBlock id with any ';' suffix dropped, data is its
     * custom data tag, and source is the label of the container it came from.
     */
    private record Owned(net.minecraft.world.item.ItemStack stack, String id, CompoundTag data, String source) {
    }

    /**
     * Pairs the parsed pet info with the Pet built from it. Type and tier are read from the info,
     * and level and icon from the Pet.
     */
    private record PetEntry(PetInfo info, Pet pet) {
    }

    /**
     * Exact ids that count as wither blades. None of them starts with a tier prefix, so tierRank
     * gives 0 for each.
     */
    private static final Set<String> WITHER_BLADES = Set.of("HYPERION", "ASTRAEA", "SCYLLA", "VALKYRIE", "NECRON_BLADE");
    /**
     * The set names kuudraSet can return once the tier prefix and slot suffix are stripped.
     */
    private static final Set<String> KUUDRA_SETS = Set.of("CRIMSON", "AURORA", "TERROR", "HOLLOW", "FERVOR");
    /**
     * Exact lower-cased reforge names that place a piece in the RCM set; mageReforge matches the
     * same words by substring instead.
     */
    private static final Set<String> RCM_REFORGES = Set.of("necrotic", "loving");
    /**
     * Slot suffixes in helmet-to-boots order; reaper() relies on this order to label its four ids.
     */
    private static final List<String> SLOTS = List.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");
    private static final List<String> BODY_SLOTS = List.of("CHESTPLATE", "LEGGINGS", "BOOTS");
    // Rarity words SkyBlock leaves in an item's lore, lowest first.
    private static final List<String> RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "DIVINE", "SPECIAL", "VERY SPECIAL");

    // Enchantment levels treated as maxed for Kuudra gear.
    private static final int MAX_CUBISM = 6;
    private static final int MAX_SMOLDERING = 5;
    private static final int MAX_POWER = 7;
    private static final int MAX_GIANT_KILLER = 7;
    private static final int MAX_PROSECUTE = 6;
    private static final int MAX_TABASCO = 3;
    private static final int MAX_ULTIMATE = 5;
    private static final int MAX_CANDY = 10;

    /**
     * Both ids are read together and level() keeps the higher, so an item carrying either one
     * counts as Duplex.
     */
    private static final String[] DUPLEX = {"ultimate_reiterate", "ultimate_duplex"};
    /**
     * Max level per ultimate, used by ultimateCheck; a key absent from this map is never flagged
     * for upgrade.
     */
    private static final Map<String, Integer> ULTIMATE_MAX = Map.ofEntries(
            Map.entry("ultimate_reiterate", 5), Map.entry("ultimate_duplex", 5), Map.entry("ultimate_rend", 5),
            Map.entry("ultimate_chimera", 5), Map.entry("ultimate_swarm", 5), Map.entry("ultimate_wise", 5),
            Map.entry("ultimate_soul_eater", 5), Map.entry("ultimate_fatal_tempo", 5), Map.entry("ultimate_inferno", 5),
            Map.entry("ultimate_combo", 5), Map.entry("ultimate_one_for_all", 1));
    /**
     * Maps lower-case ability ids to display names for stun() when the ability isn't Pickobulus;
     * ids not listed fall back to CrimsonUi.pretty.
     */
    private static final Map<String, String> ABILITIES = Map.of(
            "pickaxe_toss", "Pickobulus", "mining_speed_boost", "Mining Speed Boost", "vein_seeker", "Vein Seeker",
            "maniac_miner", "Maniac Miner", "gemstone_infusion", "Gemstone Infusion", "hazardous_miner", "Hazardous Miner",
            "sheer_force", "Sheer Force", "anomalous_desire", "Anomalous Desire");
    // Shown for any entry the player doesn't own.
    static final String MISSING_TEXT = "Not found";

    /**
     * Every collected item in scan order. best() keeps the first of equally scored items, so this
     * order breaks ties.
     */
    private final List<Owned> items = new ArrayList<>();
    /** Each raw wardrobe set, kept intact for the Crown of Avarice check. */
    private final List<List<net.minecraft.world.item.ItemStack>> wardrobeSets = new ArrayList<>();
    /**
     * Raw pet objects of type GOLDEN_DRAGON or KUUDRA, parsed only in build().
     */
    private final List<JsonObject> rawPets = new ArrayList<>();
    /**
     * True only when the profile has an inventory object containing inv_contents; the item and
     * armour groups fall back to UNKNOWN when it is false.
     */
    final boolean inventoryKnown;
    /**
     * True whenever pets_data exists, even if it holds no pets array.
     */
    final boolean petsKnown;

    /**
     * null when neither skill_tree nor mining_core is present, and empty when they are present but
     * name no ability.
     */
    private final @Nullable String abilityId;
    private final long endermanXp;
    private final boolean witherPiper;

    /**
     * Outputs of build(). They start empty and are replaced wholesale each time build() runs.
     */
    List<Important> important = List.of();
    List<Piece> mageArmor = List.of();
    List<Piece> archerArmor = List.of();
    List<Group> itemGroups = List.of();
    List<Group> armourGroups = List.of();
    /**
     * A probability in 0..1, not a percentage; see vanquisher().
     */
    double vanquisherChance;
    List<Component> vanquisherLines = List.of();

    /**
     * Order matters here: collect and the pet filter fill items and rawPets, and the final fields
     * below are assigned, all before build() reads them.
     */
    KuudraGear(JsonObject profile) {
        JsonObject inventory = CrimsonUi.obj(profile, "inventory");
        // collect runs whenever the inventory object exists, even without inv_contents, so other
        // containers may still be read while inventoryKnown stays false.
        inventoryKnown = inventory != null && inventory.has("inv_contents");
        if (inventory != null) collect(profile, inventory);

        JsonObject petsData = CrimsonUi.obj(profile, "pets_data");
        petsKnown = petsData != null;
        // The pattern match skips a missing or non-array pets value, and the loop skips elements
        // that are not objects.
        if (petsData != null && petsData.get("pets") instanceof JsonArray pets) {
            for (JsonElement element : pets) {
                if (!(element instanceof JsonObject pet)) continue;
                String type = CrimsonUi.str(pet, "type");
                if (type.equals("GOLDEN_DRAGON") || type.equals("KUUDRA")) rawPets.add(pet);
            }
        }

        abilityId = selectedAbility(profile);
        // Walks slayer, slayer_bosses, enderman and xp; the number is cast to long for LevelFinder
        // in vanquisher().
        endermanXp = (long) CrimsonUi.num(CrimsonUi.obj(CrimsonUi.obj(CrimsonUi.obj(profile, "slayer"), "slayer_bosses"), "enderman"), "xp");
        // The perk counts if either the player_data perks or the dungeons perks object carries it.
        witherPiper = hasPerk(CrimsonUi.obj(CrimsonUi.obj(profile, "player_data"), "perks"))
                || hasPerk(CrimsonUi.obj(CrimsonUi.obj(profile, "dungeons"), "perks"));
        build();
    }

    /**
     * Containers are read in a fixed order and share one seen set. An item with a uuid that
     * appears twice keeps the source of its first sighting: worn armour, then equipment,
     * inventory, ender chest, backpacks, wardrobe and personal vault.
     */
    private void collect(JsonObject profile, JsonObject inventory) {
        Set<String> seen = new HashSet<>();
        ItemLoader loader = new ItemLoader();
        addAll(seen, loader, CrimsonUi.obj(inventory, "inv_armor"), "Armour");
        addAll(seen, loader, CrimsonUi.obj(inventory, "equipment_contents"), "Equipment");
        addAll(seen, loader, CrimsonUi.obj(inventory, "inv_contents"), "Inventory");
        addAll(seen, loader, CrimsonUi.obj(inventory, "ender_chest_contents"), "Ender Chest");

        JsonObject backpacks = CrimsonUi.obj(inventory, "backpack_contents");
        if (backpacks != null) {
            for (String key : backpacks.keySet()) {
                String label;
                // Backpack keys are parsed as zero-based numbers, so key "0" is labelled Backpack
                // 1; a key that is not a number gets the plain label.
                try { label = "Backpack " + (Integer.parseInt(key) + 1); }
                catch (NumberFormatException e) { label = "Backpack"; }
                addAll(seen, loader, CrimsonUi.obj(backpacks, key), label);
            }
        }

        // Sets you own but aren't wearing still count.
        try {
            // The wardrobe is read through Wardrobe.armor instead of the JSON containers. Any
            // exception is logged, and the items already collected are kept.
            Wardrobe wardrobe = Wardrobe.armor(profile);
            if (wardrobe != null) {
                List<List<net.minecraft.world.item.ItemStack>> sets = wardrobe.sets();
                for (int i = 0; i < sets.size(); i++) {
                    // Each set is also kept whole in wardrobeSets, because crownOfAvarice must
                    // know which pieces are worn together, and the flat items list loses that.
                    // Slot labels are one-based.
                    wardrobeSets.add(sets.get(i));
                    for (net.minecraft.world.item.ItemStack stack : sets.get(i)) add(seen, stack, "Wardrobe slot " + (i + 1));
                }
            }
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the wardrobe for the Kuudra gear", e);
        }

        addAll(seen, loader, CrimsonUi.obj(inventory, "personal_vault_contents"), "Personal Vault");
    }

    /**
     * A null container is skipped without a message. A failure while loading a container is
     * logged, and the remaining containers are still read.
     */
    private void addAll(Set<String> seen, ItemLoader loader, @Nullable JsonObject container, String source) {
        if (container == null) return;
        try {
            for (net.minecraft.world.item.ItemStack stack : loader.loadItems(container)) add(seen, stack, source);
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the {} for the Kuudra gear", source, e);
        }
    }

    private void add(Set<String> seen, net.minecraft.world.item.ItemStack stack, String source) {
        // Empty stacks and stacks without a SkyBlock id are dropped.
        if (stack == null || stack.isEmpty()) return;
        String id = ItemUtils.getItemId(stack);
        if (id.isEmpty()) return;
        CompoundTag data = ItemUtils.getCustomData(stack);
        String uuid = data.getStringOr("uuid", "");
        // De-duplicates by uuid only. seen.add returns false for a repeat, so the second copy is
        // dropped, while items with no uuid are always kept even if found in two places.
        if (!uuid.isEmpty() && !seen.add(uuid)) return;
        // Example: "GOLDEN_DRAGON;4" becomes GOLDEN_DRAGON. The part after ';' is dropped so that
        // variants share one id.
        int colon = id.indexOf(';');
        String base = (colon >= 0 ? id.substring(0, colon) : id).toUpperCase(Locale.ROOT);
        items.add(new Owned(stack, base, data, source));
    }

    /**
     * Prefers skill_tree.selected_ability.mining and falls back to
     * mining_core.selected_pickaxe_ability.
     */
    private static @Nullable String selectedAbility(JsonObject profile) {
        JsonObject tree = CrimsonUi.obj(profile, "skill_tree");
        String fromTree = CrimsonUi.str(CrimsonUi.obj(tree, "selected_ability"), "mining");
        if (!fromTree.isEmpty()) return fromTree;
        JsonObject core = CrimsonUi.obj(profile, "mining_core");
        String fromCore = CrimsonUi.str(core, "selected_pickaxe_ability");
        if (!fromCore.isEmpty()) return fromCore;
        // null means neither source object exists, shown as Unknown; "" means the data exists but
        // names no ability, shown as None.
        return tree == null && core == null ? null : "";
    }

    /** True when the first perk key containing wither_piper has a positive value. */
    private static boolean hasPerk(@Nullable JsonObject perks) {
        if (perks == null) return false;
        for (String key : perks.keySet()) {
            // Matching is case-insensitive and by substring. Only the first matching key in
            // iteration order is consulted, whatever its value.
            if (key.toLowerCase(Locale.ROOT).contains("wither_piper")) return CrimsonUi.num(perks, key) > 0;
        }
        return false;
    }

    /**
     * Pets that fail to parse are skipped, so one bad pet can't drop the whole report.
     */
    void build() {
        List<PetEntry> pets = new ArrayList<>();
        for (JsonObject raw : rawPets) {
            try {
                PetInfo info = PetInfo.parse(raw);
                pets.add(new PetEntry(info, new Pet(info)));
            } catch (Exception ignored) {
            }
        }

        // The two terminator calls search separately: true looks for a Spiritual reforge and false
        // for a Hasty one.
        important = List.of(
                witherImpact(),
                goldenDragon(pets),
                terminator(true),
                terminator(false),
                ragnarock(),
                sosFlare());

        // Each slot is chosen on its own, so the mage set may mix Aurora, Hollow and Terror
        // pieces.
        mageArmor = List.of(mageHelmet(), bestPiece("CHESTPLATE", true), bestPiece("LEGGINGS", true), bestPiece("BOOTS", true));
        archerArmor = List.of(wardenHelmet(), bestPiece("CHESTPLATE", false), bestPiece("LEGGINGS", false), bestPiece("BOOTS", false));
        // Sets vanquisherChance and vanquisherLines as a side effect instead of returning a value.
        vanquisher(pets);

        List<Group> groups = new ArrayList<>();
        groups.add(witherBlades());
        groups.add(goldenDragons(pets));
        // terminators adds two or three groups itself, which keeps them at this position in
        // itemGroups.
        terminators(groups);
        groups.add(ragnarockGroup());
        groups.add(sosFlareGroup());
        groups.add(rendBonemerang());
        groups.add(swarmAots());
        groups.add(lastBreath());
        groups.add(stun());
        // Copied into an unmodifiable list so callers can't change the published groups.
        itemGroups = List.copyOf(groups);

        // Armour groups come in this fixed order, and each is computed from the same items list.
        armourGroups = List.of(dpsTerror(), rcm(), hollow(), reaper(), tuxedo(), racingHelmet(), crownOfAvarice());
    }

    // ── important ───────────────────────────────────────────────────────────────

    private Important witherImpact() {
        // The score is stars plus tierRank times ten. For these ids tierRank is 0, so the
        // most-starred blade wins, and the first one scanned wins a tie.
        Owned blade = best(s -> WITHER_BLADES.contains(s.id()), s -> stars(s) + tierRank(s.id()) * 10);
        if (blade == null) return new Important("Wither blade", false, CrimsonUi.icon("HYPERION", Items.IRON_SWORD), null, MISSING_TEXT);
        return new Important("Wither blade", true, blade.stack(), blade.stack(), starsText(blade));
    }

    private Important goldenDragon(List<PetEntry> pets) {
        PetEntry dragon = null;
        for (PetEntry pet : pets) {
            // Strict > keeps the first-scanned dragon when levels tie.
            if (pet.info().type().equals("GOLDEN_DRAGON") && (dragon == null || pet.pet().getLevel() > dragon.pet().getLevel())) dragon = pet;
        }
        if (dragon == null) {
            // Without pets_data the detail reads "Pets not in API" instead of "Not found".
            return new Important("Golden Dragon", false, CrimsonUi.icon("GOLDEN_DRAGON;4", Items.DRAGON_EGG), null, petsKnown ? MISSING_TEXT : "Pets not in API");
        }
        int level = dragon.pet().getLevel();
        // owned is true only at level 200, so a lower dragon is shown with its icon but counts as
        // not done. Example: level 150 reads "Level 150 / 200 (goal: 200)".
        return new Important("Golden Dragon", level >= 200, dragon.pet().getIcon(), dragon.pet().getIcon(),
                level >= 200 ? "Level 200 (max)" : "Level " + level + " / 200 (goal: 200)");
    }

    private Important terminator(boolean spiritual) {
        // The reforge must match exactly, and among the matches the bow with the most stars wins.
        Owned owned = best(s -> s.id().equals("TERMINATOR") && reforge(s).equals(spiritual ? "spiritual" : "hasty"), KuudraGear::stars);
        String name = spiritual ? "Spiritual Duplex Terminator" : "Hasty Terminator";
        if (owned == null) return new Important(name, false, CrimsonUi.icon("TERMINATOR", Items.BOW), null, MISSING_TEXT);

        // These levels feed only the detail text; no check or status is derived from them here.
        int cubism = level(owned, "cubism");
        int power = level(owned, "power");
        // Both the ultimate key and the plain key are read, and the higher level is kept.
        int tempo = level(owned, "ultimate_fatal_tempo", "fatal_tempo");
        int rend = level(owned, "ultimate_rend", "rend");
        int duplex = level(owned, DUPLEX);

        // A Hasty bow is titled by its ultimate. Fatal Tempo takes precedence over Rend, and a bow
        // with neither keeps the plain Hasty title. The Spiritual title never changes.
        String title = spiritual ? name : tempo > 0 ? "Hasty Fatal Tempo Terminator" : rend > 0 ? "Hasty Rend Terminator" : name;
        List<String> bits = new ArrayList<>();
        if (cubism > 0) bits.add("Cubism " + cubism);
        if (power > 0) bits.add("Power " + power);
        if (tempo > 0) bits.add("Fatal Tempo " + tempo);
        else if (rend > 0) bits.add("Rend " + rend);
        if (duplex > 0) bits.add("Duplex " + duplex);
        // Example: Cubism 6, Power 7 and Duplex 5 give "Cubism 6, Power 7, Duplex 5"; an
        // unenchanted bow gives an empty detail.
        return new Important(title, true, owned.stack(), owned.stack(), String.join(", ", bits));
    }

    private Important ragnarock() {
        Owned owned = best(s -> s.id().equals("RAGNAROCK_AXE"), KuudraGear::stars);
        if (owned == null) return new Important("Ragnarock", false, CrimsonUi.icon("RAGNAROCK_AXE", Items.GOLDEN_AXE), null, MISSING_TEXT);
        // Chimera reads 0 when absent, so the detail still prints "Chimera 0".
        return new Important("Ragnarock", true, owned.stack(), owned.stack(), stars(owned) + "★ · Chimera " + level(owned, "ultimate_chimera", "chimera"));
    }

    private Important sosFlare() {
        // Every flare scores 0, so the first one scanned is shown, with its container as the
        // detail.
        Owned owned = best(s -> s.id().equals("SOS_FLARE"), s -> 0);
        if (owned == null) return new Important("SOS Flare", false, CrimsonUi.icon("SOS_FLARE", Items.FIREWORK_ROCKET), null, MISSING_TEXT);
        return new Important("SOS Flare", true, owned.stack(), owned.stack(), owned.source());
    }

    // ── both armour paths ───────────────────────────────────────────────────────

    private Piece mageHelmet() {
        // The filter and score mirror the mage path of bestPiece, with goggles added. Goggles pass
        // with any reforge and get 30 type points, ahead of Aurora at 20, Hollow at 10 and Terror
        // at 5.
        Owned owned = best(s -> {
            String id = s.id();
            // Goggles count whatever their reforge; Hollow and Terror helmets need a mage reforge.
            boolean goggles = id.contains("WITHER_GOGGLE");
            // && binds tighter than ||, so this reads: goggles, or a helmet that is Aurora, or a
            // Hollow or Terror helmet with a mage reforge.
            return goggles || id.endsWith("_HELMET") && (id.contains("AURORA") || (id.contains("HOLLOW") || id.contains("TERROR")) && mageReforge(s));
        }, s -> tierRank(s.id()) * 100 + stars(s)
                + (mageReforge(s) ? 50 : 0)
                + (s.id().contains("WITHER_GOGGLE") ? 30 : s.id().contains("AURORA") ? 20 : s.id().contains("HOLLOW") ? 10 : 5));
        // Example scores: an INFERNAL_AURORA_HELMET with 5 stars and Necrotic gets 4*100+5+50+20 =
        // 475, while Necrotic WITHER_GOGGLES with 10 stars get 0+10+50+30 = 90. The tier term
        // dominates, so a tiered Kuudra helmet outranks goggles.
        return owned == null ? new Piece("Wither Goggles", CrimsonUi.icon("WITHER_GOGGLES", Items.SKELETON_SKULL), null, MISSING_TEXT) : piece(owned);
    }

    private Piece wardenHelmet() {
        // Any id containing WARDEN and ending in _HELMET qualifies, and the one with the most
        // stars wins.
        Owned owned = best(s -> s.id().contains("WARDEN") && s.id().endsWith("_HELMET"), KuudraGear::stars);
        return owned == null ? new Piece("Warden Helmet", CrimsonUi.icon("WARDEN_HELMET", Items.SKELETON_SKULL), null, MISSING_TEXT) : piece(owned);
    }

    /**
     * The mage path takes Aurora with any reforge, or Hollow and Terror with a mage reforge; the
     * archer path takes any Terror piece. The archer score is tier*100 plus stars only.
     */
    private Piece bestPiece(String slot, boolean mage) {
        Owned owned = best(s -> {
            String id = s.id();
            if (!id.endsWith("_" + slot)) return false;
            if (!mage) return id.contains("TERROR");
            // Same precedence as the helmet filter: Aurora alone, or Hollow or Terror together
            // with a mage reforge.
            return id.contains("AURORA") || (id.contains("HOLLOW") || id.contains("TERROR")) && mageReforge(s);
        }, s -> tierRank(s.id()) * 100 + stars(s) + (mage ? (mageReforge(s) ? 50 : 0) + (s.id().contains("AURORA") ? 20 : s.id().contains("HOLLOW") ? 10 : 5) : 0));
        String set = mage ? "AURORA_" : "TERROR_";
        // The missing row shows the Infernal piece of the target set, for example
        // INFERNAL_TERROR_BOOTS for archer boots.
        return owned == null ? new Piece(CrimsonUi.pretty(slot), CrimsonUi.icon("INFERNAL_" + set + slot, Items.LEATHER_CHESTPLATE), null, MISSING_TEXT) : piece(owned);
    }

    /**
     * Builds the detail from whichever parts are present, joined by commas; an item with none of
     * them gives an empty detail.
     */
    private static Piece piece(Owned owned) {
        List<String> bits = new ArrayList<>();
        int stars = stars(owned);
        if (stars > 0) bits.add(stars + "★");
        if (!reforge(owned).isEmpty()) bits.add(CrimsonUi.pretty(reforge(owned)));
        String dye = owned.data().getStringOr("dye_item", "");
        if (!dye.isEmpty()) bits.add(CrimsonUi.pretty(dye));
        DyedItemColor color = owned.stack().get(DataComponents.DYED_COLOR);
        // Only the low 24 bits are printed, as six hex digits, so rgb 0x1A2B3C shows as #1A2B3C.
        if (color != null) bits.add(String.format(Locale.ROOT, "#%06X", color.rgb() & 0xFFFFFF));
        CompoundTag attributes = owned.data().getCompoundOrEmpty("attributes");
        // Each pair is an attribute key and its label; attributes that are absent or zero are left
        // out.
        for (String[] attribute : new String[][]{{"legion", "Legion"}, {"mana_pool", "Mana Pool"}, {"mana_regeneration", "Mana Regen"}}) {
            int value = attributes.getIntOr(attribute[0], 0);
            if (value > 0) bits.add(attribute[1] + " " + value);
        }
        // The stack's own hover name is used here rather than a name built from the id.
        return new Piece(owned.stack().getHoverName().getString(), owned.stack(), owned.stack(), String.join(", ", bits));
    }

    // ── vanquisher ──────────────────────────────────────────────────────────────

    /** Kuudra Vanquisher spawn chance, walked up through the modifiers. */
    private void vanquisher(List<PetEntry> pets) {
        // Starts from 1/640 (0.0015625) and multiplies in each bonus that applies, recording one
        // labelled line per factor for display.
        double chance = 1.0 / 640;
        List<Component> lines = new ArrayList<>();
        lines.add(CrimsonUi.pair("Base", "1 / 640"));

        PetEntry kuudra = null;
        for (PetEntry pet : pets) {
            if (pet.info().type().equals("KUUDRA") && (kuudra == null || pet.pet().getLevel() > kuudra.pet().getLevel())) kuudra = pet;
        }
        if (kuudra != null) {
            // Only the tier of the highest-level Kuudra pet matters: Epic and above give ×1.2,
            // Rare and Uncommon ×1.15, and anything else ×1.1.
            double bonus = switch (kuudra.info().tier().name()) {
                case "MYTHIC", "LEGENDARY", "EPIC" -> 1.2;
                case "RARE", "UNCOMMON" -> 1.15;
                default -> 1.1;
            };
            chance *= bonus;
            lines.add(CrimsonUi.pair("Kuudra pet (" + CrimsonUi.pretty(kuudra.info().tier().name()) + ")", String.format(Locale.US, "×%.2f", bonus)));
        }
        if (witherPiper) { chance *= 1.10; lines.add(CrimsonUi.pair("Wither Piper", "×1.10")); }
        // Counts only when LevelFinder reports level 9 or more for the stored Enderman xp.
        if (LevelFinder.getLevelInfo("Enderman", endermanXp).level >= 9) { chance *= 1.15; lines.add(CrimsonUi.pair("Enderman Slayer IX", "×1.15")); }

        // Tracking comes from the best single owned item and is capped at 15 levels of 1% each, so
        // Tracking 20 still gives ×1.15.
        int tracking = maxAttribute("tracking");
        if (tracking > 0) {
            double bonus = 1 + Math.min(15, tracking) * 0.01;
            chance *= bonus;
            lines.add(CrimsonUi.pair("Tracking " + tracking, String.format(Locale.US, "×%.2f", bonus)));
        }
        int serendipity = maxAttribute("crimson_serendipity");
        // The crimson_serendipity attribute is preferred. Plain serendipity is read only when no
        // item has it, and either one gets the same label.
        if (serendipity <= 0) serendipity = maxAttribute("serendipity");
        if (serendipity > 0) {
            // Capped at 10 levels of 2% each, so at most ×1.20.
            double bonus = 1 + Math.min(10, serendipity) * 0.02;
            chance *= bonus;
            lines.add(CrimsonUi.pair("Crimson Serendipity " + serendipity, String.format(Locale.US, "×%.2f", bonus)));
        }

        // Example: a Legendary Kuudra pet, Wither Piper and Tracking 15 give 0.0015625 × 1.2 × 1.1
        // × 1.15 ≈ 0.00237.
        vanquisherChance = chance;
        vanquisherLines = List.copyOf(lines);
    }

    /**
     * The highest value of one attribute across all collected items, or 0 when no item has it.
     * Values on different items are not added together.
     */
    private int maxAttribute(String key) {
        int best = 0;
        for (Owned owned : items) best = Math.max(best, owned.data().getCompoundOrEmpty("attributes").getIntOr(key, 0));
        return best;
    }

    // ── gear groups ─────────────────────────────────────────────────────────────

    private Group witherBlades() {
        // Each group has its own Numbering, so rows here count (1), (2)... separately for each
        // blade name.
        Numbering numbering = new Numbering();
        List<Entry> entries = new ArrayList<>();
        for (Owned owned : matching(WITHER_BLADES::contains)) {
            // The first applied ultimate is checked against its max level.
            String ultimate = ultimateKey(owned);
            List<Check> checks = new ArrayList<>();
            // A blade with no ultimate is marked UPGRADE, which makes its entry INCOMPLETE.
            checks.add(ultimate == null ? new Check("Ultimate", "None", State.UPGRADE, null)
                    : ultimateCheck(ultimate, owned.data().getCompoundOrEmpty("enchantments").getIntOr(ultimate, 0)));
            checks.add(starsCheck(owned));
            checks.add(reforgeCheck(owned));
            entries.add(entry(owned, numbering, checks, CrimsonUi.itemName(owned.id())));
        }
        // itemGroup marks an empty list MISSING, and turns the whole group UNKNOWN when the
        // inventory is unreadable.
        return itemGroup("Wither Blades", CrimsonUi.icon("HYPERION", Items.IRON_SWORD), entries);
    }

    private Group goldenDragons(List<PetEntry> pets) {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("GOLDEN_DRAGON;4", Items.DRAGON_EGG);
        // Without pets_data the group is UNKNOWN and has no entries.
        if (!petsKnown) return new Group("Golden Dragon", icon, Status.UNKNOWN, 0, List.of(), List.of(Check.of("Pets", "Not in API", State.UNKNOWN)), false);
        List<Entry> entries = new ArrayList<>();
        int count = 0;
        for (PetEntry entry : pets) {
            if (!entry.info().type().equals("GOLDEN_DRAGON")) continue;
            count++;
            int level = entry.pet().getLevel();
            List<Check> checks = new ArrayList<>();
            // Only the level drives the status. The pet item and candies are INFO and never lower
            // it.
            checks.add(new Check("Level", String.valueOf(level), level >= 200 ? State.OK : State.UPGRADE, level >= 200 ? null : "200"));
            checks.add(Check.of("Pet item", entry.info().item().map(CrimsonUi::itemName).orElse("None"), State.INFO));
            checks.add(Check.of("Candies", entry.info().candyUsed() + " / " + MAX_CANDY, State.INFO));
            entries.add(new Entry("Golden Dragon (" + count + ")", null, entry.pet().getIcon(), statusOf(checks), checks, "Pets", entry.pet().getIcon()));
        }
        // groupStatus makes the group COMPLETE as soon as any dragon reaches 200; no dragons at
        // all gives MISSING.
        return new Group("Golden Dragon", icon, groupStatus(entries), entries.size(), entries, List.of(), false);
    }

    /**
     * Sorts each terminator into exactly one bucket, testing Duplex first, so a bow with both
     * Duplex and Rend lands in the Duplex group.
     */
    private void terminators(List<Group> groups) {
        Numbering numbering = new Numbering();
        List<Entry> duplex = new ArrayList<>();
        List<Entry> rend = new ArrayList<>();
        List<Entry> other = new ArrayList<>();

        // One Numbering serves all buckets but still gives separate counters, because each bucket
        // uses its own row name.
        for (Owned owned : matching("TERMINATOR"::equals)) {
            int duplexLevel = level(owned, DUPLEX);
            int rendLevel = level(owned, "ultimate_rend");
            List<Check> checks = new ArrayList<>();
            if (duplexLevel > 0) {
                // Inside this branch the level is already positive, so Duplex is OK at V and
                // UPGRADE below it.
                checks.add(enchantCheck("Duplex", duplexLevel, MAX_ULTIMATE, State.MISSING));
                checks.add(starsCheck(owned));
                checks.add(enchantCheck("Cubism", level(owned, "cubism"), MAX_CUBISM, State.UPGRADE));
                checks.add(enchantCheck("Smoldering", level(owned, "smoldering"), MAX_SMOLDERING, State.UPGRADE));
                checks.add(enchantCheck("Power", level(owned, "power"), MAX_POWER, State.UPGRADE));
                int piercing = level(owned, "piercing");
                // Any Piercing is a WARN, which is shown but doesn't affect the status; no
                // Piercing is OK.
                checks.add(piercing > 0 ? Check.of("Piercing", CrimsonUi.roman(piercing), State.WARN) : Check.of("Piercing", "None", State.OK));
                checks.add(reforgeCheck(owned));
                duplex.add(entry(owned, numbering, checks, "Duplex Terminator"));
            } else if (rendLevel > 0) {
                checks.add(enchantCheck("Rend", rendLevel, MAX_ULTIMATE, State.MISSING));
                checks.add(enchantCheck("Cubism", level(owned, "cubism"), MAX_CUBISM, State.UPGRADE));
                checks.add(enchantCheck("Power", level(owned, "power"), MAX_POWER, State.UPGRADE));
                checks.add(enchantCheck("Smoldering", level(owned, "smoldering"), MAX_SMOLDERING, State.UPGRADE));
                checks.add(starsCheck(owned));
                checks.add(reforgeCheck(owned));
                rend.add(entry(owned, numbering, checks, "Rend Terminator"));
            } else {
                // Other bows are only described: every check in this branch is INFO, so their
                // entries are always COMPLETE.
                String ultimate = ultimateKey(owned);
                int level = ultimate == null ? 0 : owned.data().getCompoundOrEmpty("enchantments").getIntOr(ultimate, 0);
                checks.add(Check.of("Ultimate", ultimate == null ? "None" : ultimateName(ultimate) + " " + CrimsonUi.roman(level), State.INFO));
                int power = level(owned, "power");
                int cubism = level(owned, "cubism");
                checks.add(Check.of("Power", power > 0 ? CrimsonUi.roman(power) : "None", State.INFO));
                checks.add(Check.of("Cubism", cubism > 0 ? CrimsonUi.roman(cubism) : "None", State.INFO));
                checks.add(starsCheck(owned));
                checks.add(reforgeCheck(owned));
                other.add(entry(owned, numbering, checks, "Terminator"));
            }
        }

        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("TERMINATOR", Items.BOW);
        groups.add(itemGroup("Duplex Terminator", icon, duplex));
        groups.add(itemGroup("Rend Terminator", icon, rend));
        // The Other group is added only when it is non-empty, is always COMPLETE and is marked
        // informational. The Duplex and Rend groups are always added, and are MISSING when empty
        // and the inventory is known.
        if (!other.isEmpty()) groups.add(new Group("Other Terminators", icon, Status.COMPLETE, other.size(), other, List.of(), true));
    }

    private Group ragnarockGroup() {
        Numbering numbering = new Numbering();
        List<Entry> entries = new ArrayList<>();
        for (Owned owned : matching("RAGNAROCK_AXE"::equals)) {
            // A missing Chimera is MISSING, and any lower level is UPGRADE toward MAX_ULTIMATE.
            entries.add(entry(owned, numbering, List.of(enchantCheck("Chimera", level(owned, "ultimate_chimera"), MAX_ULTIMATE, State.MISSING), starsCheck(owned), reforgeCheck(owned)), "Ragnarock"));
        }
        return itemGroup("Ragnarock", CrimsonUi.icon("RAGNAROCK_AXE", Items.GOLDEN_AXE), entries);
    }

    private Group sosFlareGroup() {
        List<Entry> entries = new ArrayList<>();
        int count = 0;
        for (Owned owned : matching("SOS_FLARE"::equals)) {
            // A stack count below 1 is treated as 1, so each flare stack adds at least one.
            int stack = Math.max(1, owned.stack().getCount());
            count += stack;
            // Every flare entry is COMPLETE, and a Count check is added only for stacks of two or
            // more.
            entries.add(new Entry("SOS Flare", null, owned.stack(), Status.COMPLETE,
                    stack > 1 ? List.of(Check.of("Count", String.valueOf(stack), State.INFO)) : List.of(),
                    owned.source(), owned.stack()));
        }
        Group group = itemGroup("SOS Flare", CrimsonUi.icon("SOS_FLARE", Items.FIREWORK_ROCKET), entries);
        // Rebuilt so owned holds the total flare count instead of the number of stacks; stacks of
        // 3 and 1 show 4.
        return new Group(group.title(), group.icon(), group.status(), count, group.entries(), group.checks(), false);
    }

    private Group rendBonemerang() {
        Numbering numbering = new Numbering();
        List<Entry> usableOnRend = new ArrayList<>();
        List<Entry> other = new ArrayList<>();
        // Bonemerangs are split by whether they carry Ultimate Rend.
        for (Owned owned : matching("BONE_BOOMERANG"::equals)) {
            int rend = level(owned, "ultimate_rend");
            int piercing = level(owned, "piercing");
            (rend > 0 ? usableOnRend : other).add(entry(owned, numbering, List.of(
                    enchantCheck("Rend", rend, MAX_ULTIMATE, State.MISSING),
                    enchantCheck("Cubism", level(owned, "cubism"), MAX_CUBISM, State.UPGRADE),
                    enchantCheck("Power", level(owned, "power"), MAX_POWER, State.UPGRADE),
                    enchantCheck("Smoldering", level(owned, "smoldering"), MAX_SMOLDERING, State.UPGRADE),
                    enchantCheck("Tabasco", level(owned, "tabasco"), MAX_TABASCO, State.UPGRADE),
                    Check.of("Piercing", piercing > 0 ? CrimsonUi.roman(piercing) : "None", State.INFO),
                    starsCheck(owned)), "Bonemerang"));
        }
        // Rend bonemerangs are listed whenever any exist. Otherwise the rest are shown, and their
        // missing Rend check makes each of them MISSING, so the group is INCOMPLETE.
        return itemGroup("Rend Bonemerang", CrimsonUi.icon("BONE_BOOMERANG", Items.BONE), usableOnRend.isEmpty() ? other : usableOnRend);
    }

    private Group swarmAots() {
        Numbering numbering = new Numbering();
        List<Entry> usableOnSwarm = new ArrayList<>();
        List<Entry> other = new ArrayList<>();
        for (Owned owned : matching("AXE_OF_THE_SHREDDED"::equals)) {
            int swarm = level(owned, "ultimate_swarm");
            (swarm > 0 ? usableOnSwarm : other).add(entry(owned, numbering, List.of(
                    enchantCheck("Swarm", swarm, MAX_ULTIMATE, State.MISSING),
                    enchantCheck("Cubism", level(owned, "cubism"), MAX_CUBISM, State.UPGRADE),
                    enchantCheck("Giant Killer", level(owned, "giant_killer"), MAX_GIANT_KILLER, State.UPGRADE),
                    enchantCheck("Prosecute", level(owned, "prosecute"), MAX_PROSECUTE, State.UPGRADE),
                    enchantCheck("Smoldering", level(owned, "smoldering"), MAX_SMOLDERING, State.UPGRADE),
                    enchantCheck("Tabasco", level(owned, "tabasco"), MAX_TABASCO, State.UPGRADE),
                    starsCheck(owned)), "AOTS"));
        }
        // Same split as the bonemerang group: Swarm axes when any exist, otherwise the others,
        // whose missing Swarm makes them MISSING.
        return itemGroup("Swarm AOTS", CrimsonUi.icon("AXE_OF_THE_SHREDDED", Items.DIAMOND_AXE), usableOnSwarm.isEmpty() ? other : usableOnSwarm);
    }

    private Group lastBreath() {
        Numbering numbering = new Numbering();
        List<Entry> entries = new ArrayList<>();
        for (Owned owned : matching("LAST_BREATH"::equals)) {
            int duplex = level(owned, DUPLEX);
            entries.add(entry(owned, numbering, List.of(
                    duplex == 1 ? Check.of("Duplex", "I", State.OK)
                            : Check.of("Duplex", duplex > 1 ? CrimsonUi.roman(duplex) + ", needs I" : "None, needs I", State.MISSING),
                    starsCheck(owned)), "Last Breath"));
        }
        return itemGroup("Last Breath (Duplex I)", CrimsonUi.icon("LAST_BREATH", Items.BOW), entries);
    }

    // ── stun: a pickaxe or drill plus the Pickobulus ability ────────────────────

    private Group stun() {
        // Tools are recognised by their lore category, not by id, and ranked by toolScore.
        Owned tool = best(s -> {
            String category = category(s.stack());
            return category.equals("PICKAXE") || category.equals("DRILL");
        }, KuudraGear::toolScore);

        Entry toolEntry;
        net.minecraft.world.item.ItemStack toolIcon = new net.minecraft.world.item.ItemStack(Items.DIAMOND_PICKAXE);
        // Without inventory data the tool row is UNKNOWN, which makes the whole group UNKNOWN.
        if (!inventoryKnown) toolEntry = new Entry("Pickaxe or drill", "Unknown", toolIcon, Status.UNKNOWN, List.of(), null, null);
        else if (tool == null) toolEntry = new Entry("Pickaxe or drill", MISSING_TEXT, toolIcon, Status.MISSING, List.of(), null, null);
        else toolEntry = new Entry("Pickaxe or drill", "Owned", tool.stack(), Status.COMPLETE,
                List.of(Check.of("Tool", tool.stack().getHoverName().getString(), State.INFO)), tool.source(), tool.stack());

        Entry abilityEntry;
        net.minecraft.world.item.ItemStack abilityIcon = new net.minecraft.world.item.ItemStack(Items.PRISMARINE_SHARD);
        if (abilityId == null) {
            abilityEntry = new Entry("HOTM ability", "Unknown", abilityIcon, Status.UNKNOWN, List.of(), null, null);
        } else if (abilityId.equalsIgnoreCase("pickaxe_toss") || abilityId.equalsIgnoreCase("pickobulus")) {
            abilityEntry = new Entry("HOTM ability", "Pickobulus", abilityIcon, Status.COMPLETE, List.of(), null, null);
        } else {
            // A blank id shows None, otherwise the known name or the prettified id; either way the
            // row is MISSING.
            String name = abilityId.isBlank() ? "None" : ABILITIES.getOrDefault(abilityId.toLowerCase(Locale.ROOT), CrimsonUi.pretty(abilityId));
            abilityEntry = new Entry("HOTM ability", name, abilityIcon, Status.MISSING, List.of(Check.of("Needs", "Pickobulus", State.MISSING)), null, null);
        }

        List<Entry> entries = List.of(toolEntry, abilityEntry);
        // Both rows COMPLETE give COMPLETE and both MISSING give MISSING, while an UNKNOWN row
        // wins over both; owned is 1 only when a tool was found.
        return new Group("Stun", CrimsonUi.icon("DIVAN_DRILL", Items.DIAMOND_PICKAXE),
                slotGroupStatus(entries), tool == null ? 0 : 1, entries, List.of(), false);
    }

    // ── armour groups: one slot-by-slot row each ────────────────────────────────

    private Group dpsTerror() {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("INFERNAL_TERROR_CHESTPLATE", Items.LEATHER_CHESTPLATE);
        // Each armour group returns UNKNOWN early when inv_contents is absent.
        if (!inventoryKnown) return unknownGroup("DPS Terror", icon);

        List<Entry> slots = new ArrayList<>();
        // The helmet row is always the Warden Helmet; Terror pieces fill only the body slots.
        slots.add(helmetRow("WARDEN_HELMET"));
        // Ancient adds 1000, so any Ancient piece beats a non-Ancient one of a higher tier.
        // Example: a Hot Ancient piece scores 1000+20 plus stars, and an Infernal piece with
        // another allowed reforge scores 80 plus stars.
        for (String slot : BODY_SLOTS) {
            // Pieces with an RCM reforge belong to the RCM set, not the DPS one.
            Owned owned = best(s -> "TERROR".equals(kuudraSet(s.id())) && slot.equals(slotOf(s.id())) && !RCM_REFORGES.contains(reforge(s)),
                    s -> (reforge(s).equals("ancient") ? 1000 : 0) + tierRank(s.id()) * 20 + stars(s));
            if (owned == null) {
                slots.add(missingRow(slot, "INFERNAL_TERROR_" + slot));
            } else {
                String reforge = reforge(owned);
                // A tier below Infernal, or any reforge other than Ancient, is UPGRADE, so the row
                // is COMPLETE only for an Infernal Ancient piece.
                slots.add(pieceRow(slot, owned, List.of(
                        tierCheck(owned.id()),
                        reforge.equals("ancient") ? Check.of("Reforge", "Ancient", State.OK)
                                : new Check("Reforge", reforge.isEmpty() ? "None" : CrimsonUi.pretty(reforge), State.UPGRADE, "Ancient"),
                        starsCheck(owned))));
            }
        }
        return armourGroup("DPS Terror", icon, slots);
    }

    private Group rcm() {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("INFERNAL_TERROR_HELMET", Items.LEATHER_HELMET);
        if (!inventoryKnown) return unknownGroup("RCM", icon);

        List<Entry> slots = new ArrayList<>();
        for (String slot : SLOTS) {
            // Accepts any Kuudra set piece, or Wither Goggles, in the slot as long as the reforge
            // is exactly Necrotic or Loving. Terror adds 1000, so it wins over the other sets
            // whatever their tier.
            Owned owned = best(s -> RCM_REFORGES.contains(reforge(s)) && slot.equals(slotOf(s.id()))
                            && (KUUDRA_SETS.contains(kuudraSet(s.id())) || s.id().equals("WITHER_GOGGLES")),
                    s -> ("TERROR".equals(kuudraSet(s.id())) ? 1000 : 0) + tierRank(s.id()) * 20 + stars(s));
            if (owned == null) {
                slots.add(missingRow(slot, "INFERNAL_TERROR_" + slot));
                continue;
            }
            List<Check> checks = new ArrayList<>();
            // Goggles have no Kuudra set, so they skip the tier check and their row ends up
            // COMPLETE.
            if (KUUDRA_SETS.contains(kuudraSet(owned.id()))) checks.add(tierCheck(owned.id()));
            checks.add(Check.of("Reforge", CrimsonUi.pretty(reforge(owned)), State.OK));
            checks.add(starsCheck(owned));
            slots.add(pieceRow(slot, owned, checks));
        }
        return armourGroup("RCM", icon, slots);
    }

    private Group hollow() {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("INFERNAL_HOLLOW_HELMET", Items.LEATHER_HELMET);
        if (!inventoryKnown) return unknownGroup("Hollow", icon);

        List<Entry> slots = new ArrayList<>();
        for (String slot : SLOTS) {
            // Any reforge counts; the highest tier wins, then the most stars.
            Owned owned = best(s -> "HOLLOW".equals(kuudraSet(s.id())) && slot.equals(slotOf(s.id())),
                    s -> tierRank(s.id()) * 20 + stars(s));
            slots.add(owned == null
                    ? missingRow(slot, "INFERNAL_HOLLOW_" + slot)
                    : pieceRow(slot, owned, List.of(tierCheck(owned.id()), reforgeCheck(owned), starsCheck(owned))));
        }
        return armourGroup("Hollow", icon, slots);
    }

    private Group reaper() {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("REAPER_MASK", Items.SKELETON_SKULL);
        if (!inventoryKnown) return unknownGroup("Reaper", icon);

        // Fixed ids indexed in step with SLOTS, so REAPER_MASK sits in the helmet row.
        String[] ids = {"REAPER_MASK", "REAPER_CHESTPLATE", "REAPER_LEGGINGS", "REAPER_BOOTS"};
        List<Entry> slots = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            Owned owned = best(s -> s.id().equals(id), KuudraGear::stars);
            // Owned pieces get only an INFO reforge check, so each one is COMPLETE.
            slots.add(owned == null ? missingRow(SLOTS.get(i), id) : pieceRow(SLOTS.get(i), owned, List.of(reforgeCheck(owned))));
        }
        // Counts owned rows by their non-null stack, which missingRow leaves null.
        long have = slots.stream().filter(e -> e.stack() != null).count();
        // One collectible set: there's nothing to upgrade, only completion.
        Status status = have == slots.size() ? Status.COMPLETE : have == 0 ? Status.MISSING : Status.INCOMPLETE;
        return new Group("Reaper", icon, status, (int) have, slots, List.of(), true);
    }

    private Group tuxedo() {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("ELEGANT_TUXEDO_CHESTPLATE", Items.LEATHER_CHESTPLATE);
        if (!inventoryKnown) return unknownGroup("Tuxedo", icon);

        List<Entry> slots = new ArrayList<>();
        slots.add(helmetRow("WARDEN_HELMET"));
        for (String slot : BODY_SLOTS) {
            // tuxedoRank times 20 outweighs the stars, so Elegant beats Fancy, which beats Cheap.
            Owned owned = best(s -> tuxedoRank(s.id()) > 0 && slot.equals(slotOf(s.id())), s -> tuxedoRank(s.id()) * 20 + stars(s));
            if (owned == null) {
                slots.add(missingRow(slot, "ELEGANT_TUXEDO_" + slot));
                continue;
            }
            int rank = tuxedoRank(owned.id());
            // Any variant other than Elegant is UPGRADE toward Elegant.
            String variant = rank == 3 ? "Elegant" : rank == 2 ? "Fancy" : "Cheap";
            slots.add(pieceRow(slot, owned, List.of(
                    new Check("Variant", variant, rank == 3 ? State.OK : State.UPGRADE, rank == 3 ? null : "Elegant"),
                    reforgeCheck(owned))));
        }
        return armourGroup("Tuxedo", icon, slots);
    }

    private Group racingHelmet() {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("RACING_HELMET", Items.LEATHER_HELMET);
        if (!inventoryKnown) return unknownGroup("Racing Helmet", icon);
        // A single helmet row, whose status becomes the group status.
        return armourGroup("Racing Helmet", icon, List.of(helmetRow("RACING_HELMET")));
    }

    private Group crownOfAvarice() {
        net.minecraft.world.item.ItemStack icon = CrimsonUi.icon("CROWN_OF_AVARICE", Items.GOLDEN_HELMET);
        if (!inventoryKnown) return unknownGroup("Crown of Avarice", icon);
        // With the inventory known but no wardrobe sets read, the result is UNKNOWN rather than a
        // pass.
        if (wardrobeSets.isEmpty()) return new Group("Crown of Avarice", icon, Status.UNKNOWN, 0, List.of(), List.of(Check.of("Wardrobe sets", "Not in API", State.UNKNOWN)), false);

        // Flags wardrobe sets that wear the crown together with Terror pieces.
        List<Entry> offenders = new ArrayList<>();
        for (int index = 0; index < wardrobeSets.size(); index++) {
            List<net.minecraft.world.item.ItemStack> set = wardrobeSets.get(index);
            // The first stack of a set is taken as its helmet, and the loop below checks the rest
            // from index 1.
            net.minecraft.world.item.ItemStack helmet = set.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : set.getFirst();
            // Sets whose helmet isn't a Crown of Avarice are skipped.
            if (helmet.isEmpty() || !baseId(helmet).equals("CROWN_OF_AVARICE")) continue;
            boolean terror = false;
            // kuudraSet matches Terror at any tier, for example BURNING_TERROR_LEGGINGS.
            for (int i = 1; i < set.size(); i++) if ("TERROR".equals(kuudraSet(baseId(set.get(i))))) terror = true;
            if (terror) {
                String source = "Wardrobe slot " + (index + 1);
                // Each offending set becomes an INCOMPLETE row, with the crown as its icon and
                // stack.
                offenders.add(new Entry(source, "Crown in a Terror set", helmet, Status.INCOMPLETE,
                        List.of(Check.of("Tip", "Warden Helmet preferred", State.WARN)), source, helmet));
            }
        }
        List<Check> checks = offenders.isEmpty() ? List.of(Check.of("Terror wardrobe sets", "No Crown", State.OK)) : List.of();
        // owned here counts offending wardrobe sets, not items. No offenders gives COMPLETE with
        // an OK note.
        return new Group("Crown of Avarice", icon, offenders.isEmpty() ? Status.COMPLETE : Status.INCOMPLETE, offenders.size(), offenders, checks, false);
    }

    // ── row builders ────────────────────────────────────────────────────────────

    private Entry helmetRow(String id) {
        // Picks the most-starred exact match. Its checks are INFO, so the row is COMPLETE whenever
        // the helmet is owned.
        Owned owned = best(s -> s.id().equals(id), KuudraGear::stars);
        if (owned == null) return new Entry("Helmet", MISSING_TEXT, CrimsonUi.icon(id, Items.LEATHER_HELMET), Status.MISSING, List.of(), null, null);
        return pieceRow("HELMET", owned, List.of(reforgeCheck(owned), starsCheck(owned)));
    }

    private static Entry missingRow(String slot, String iconId) {
        // Uses a leather chestplate when the icon id can't supply an icon.
        return new Entry(CrimsonUi.pretty(slot), MISSING_TEXT, CrimsonUi.icon(iconId, Items.LEATHER_CHESTPLATE), Status.MISSING, List.of(), null, null);
    }

    private static Entry pieceRow(String slot, Owned owned, List<Check> checks) {
        String id = owned.id();
        // Kuudra pieces are named by tier plus set: INFERNAL_TERROR_BOOTS gives Infernal followed
        // by the prettified set. Other ids use CrimsonUi.itemName.
        String name = KUUDRA_SETS.contains(kuudraSet(id)) ? tierName(tierRank(id)) + " " + CrimsonUi.pretty(kuudraSet(id)) : CrimsonUi.itemName(id);
        // Tuxedo pieces override that with the part before _TUXEDO_; ELEGANT_TUXEDO_BOOTS gives
        // the prettified ELEGANT plus Tuxedo.
        if (tuxedoRank(id) > 0) name = CrimsonUi.pretty(id.substring(0, id.indexOf("_TUXEDO_"))) + " Tuxedo";
        return new Entry(CrimsonUi.pretty(slot), name, owned.stack(), statusOf(checks), List.copyOf(checks), owned.source(), owned.stack());
    }

    private static Group unknownGroup(String title, net.minecraft.world.item.ItemStack icon) {
        return new Group(title, icon, Status.UNKNOWN, 0, List.of(), List.of(Check.of("Inventory API", "Off", State.UNKNOWN)), false);
    }

    private static Group armourGroup(String title, net.minecraft.world.item.ItemStack icon, List<Entry> entries) {
        // Counts the rows that have a stack, that is, the owned pieces.
        int count = (int) entries.stream().filter(e -> e.stack() != null).count();
        return new Group(title, icon, slotGroupStatus(entries), count, entries, List.of(), false);
    }

    private Group itemGroup(String title, net.minecraft.world.item.ItemStack icon, List<Entry> entries) {
        // The inventory test sits here, so every item group built through this method turns
        // UNKNOWN together.
        if (!inventoryKnown) return unknownGroup(title, icon);
        return new Group(title, icon, groupStatus(entries), entries.size(), entries, List.of(), false);
    }

    // ── status helpers ──────────────────────────────────────────────────────────

    /** UNKNOWN if any slot is unknown, COMPLETE if all are complete, MISSING if all are missing. */
    private static Status slotGroupStatus(List<Entry> entries) {
        // Order sets precedence: UNKNOWN first, then all COMPLETE, then all MISSING. Any mix, such
        // as one COMPLETE and one MISSING row, is INCOMPLETE.
        if (entries.stream().anyMatch(entry -> entry.status() == Status.UNKNOWN)) return Status.UNKNOWN;
        if (entries.stream().allMatch(entry -> entry.status() == Status.COMPLETE)) return Status.COMPLETE;
        if (entries.stream().allMatch(entry -> entry.status() == Status.MISSING)) return Status.MISSING;
        return Status.INCOMPLETE;
    }

    private static Status groupStatus(List<Entry> entries) {
        // One COMPLETE entry makes the whole group COMPLETE, however many other entries fall
        // short.
        if (entries.isEmpty()) return Status.MISSING;
        return entries.stream().anyMatch(entry -> entry.status() == Status.COMPLETE) ? Status.COMPLETE : Status.INCOMPLETE;
    }

    private static Status statusOf(List<Check> checks) {
        // MISSING beats UPGRADE. WARN, INFO and OK never lower the result, and an empty list is
        // COMPLETE.
        if (checks.stream().anyMatch(check -> check.state() == State.MISSING)) return Status.MISSING;
        if (checks.stream().anyMatch(check -> check.state() == State.UPGRADE)) return Status.INCOMPLETE;
        return Status.COMPLETE;
    }

    // ── checks ──────────────────────────────────────────────────────────────────

    private static Check tierCheck(String id) {
        // Only Infernal (rank 4) passes. Lower ranks, including untiered ids at 0 named Base, are
        // UPGRADE toward Infernal.
        int rank = tierRank(id);
        return new Check("Tier", tierName(rank), rank >= 4 ? State.OK : State.UPGRADE, rank >= 4 ? null : "Infernal");
    }

    private static Check enchantCheck(String label, int level, int max, State missingState) {
        // At level 0 the caller chooses the state: UPGRADE gets the max as its target, MISSING
        // gets none. Example: Power 5 with max 7 is UPGRADE from V to VII, and Power 7 or more is
        // OK.
        if (level <= 0) return new Check(label, "None", missingState, missingState == State.UPGRADE ? CrimsonUi.roman(max) : null);
        return level < max ? new Check(label, CrimsonUi.roman(level), State.UPGRADE, CrimsonUi.roman(max)) : Check.of(label, CrimsonUi.roman(level), State.OK);
    }

    private static Check ultimateCheck(String key, int level) {
        Integer max = ULTIMATE_MAX.get(key);
        // A level at or above its max, or an ultimate absent from ULTIMATE_MAX, is OK.
        boolean low = max != null && level < max;
        return new Check("Ultimate", ultimateName(key) + " " + CrimsonUi.roman(level), low ? State.UPGRADE : State.OK, low ? CrimsonUi.roman(max) : null);
    }

    private static Check starsCheck(Owned owned) {
        int stars = stars(owned);
        // Stars are INFO only, so they never affect the status.
        return Check.of("Stars", stars > 0 ? String.valueOf(stars) : "None", State.INFO);
    }

    private static Check reforgeCheck(Owned owned) {
        String reforge = reforge(owned);
        return Check.of("Reforge", reforge.isEmpty() ? "None" : CrimsonUi.pretty(reforge), State.INFO);
    }

    // ── item helpers ────────────────────────────────────────────────────────────

    private static @Nullable String ultimateKey(Owned owned) {
        // Returns the first ultimate key with a positive level in the tag's key order; an item
        // with several ultimates is judged on that one only.
        CompoundTag enchants = owned.data().getCompoundOrEmpty("enchantments");
        for (String key : enchants.keySet()) if (key.startsWith("ultimate_") && enchants.getIntOr(key, 0) > 0) return key;
        return null;
    }

    private static String ultimateName(String key) {
        // Strips the ultimate_ prefix, so ultimate_soul_eater becomes soul_eater before it is
        // prettified.
        String raw = key.startsWith("ultimate_") ? key.substring("ultimate_".length()) : key;
        // Duplex has two internal ids.
        return switch (raw) {
            case "reiterate", "duplex" -> "Duplex";
            case "wise" -> "Ultimate Wise";
            default -> CrimsonUi.pretty(raw);
        };
    }

    /** Highest-scoring owned item matching, or null when none exist. */
    private @Nullable Owned best(Predicate<Owned> predicate, ToIntFunction<Owned> score) {
        // Starting at Integer.MIN_VALUE lets even heavily penalised scores, such as toolScore's
        // -1000, still be chosen. Strict > keeps the first scanned item on a tie.
        Owned best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Owned owned : items) {
            if (!predicate.test(owned)) continue;
            int value = score.applyAsInt(owned);
            if (value > bestScore) { best = owned; bestScore = value; }
        }
        return best;
    }

    /**
     * Tests the id only and returns the matches in scan order.
     */
    private List<Owned> matching(Predicate<String> predicate) {
        List<Owned> found = new ArrayList<>();
        for (Owned owned : items) if (predicate.test(owned.id())) found.add(owned);
        return found;
    }

    private static Entry entry(Owned owned, Numbering numbering, List<Check> checks, String name) {
        // The number is counted per name: the first call for a name gives (1), the next (2). value
        // stays null so the checks are shown.
        return new Entry(name + " (" + numbering.next(name) + ")", null, owned.stack(), statusOf(checks), List.copyOf(checks), owned.source(), owned.stack());
    }

    /** Highest level among the given enchantment keys. */
    private static int level(Owned owned, String... keys) {
        // Missing keys read as 0, so a result of 0 means none of the given keys is enchanted.
        CompoundTag enchants = owned.data().getCompoundOrEmpty("enchantments");
        int level = 0;
        for (String key : keys) level = Math.max(level, enchants.getIntOr(key, 0));
        return level;
    }

    static int stars(Owned owned) {
        // upgrade_level is used when positive, otherwise dungeon_item_level; the two are never
        // added. Example: upgrade_level 3 with dungeon_item_level 5 gives 3.
        int cave = owned.data().getIntOr("upgrade_level", 0);
        return cave > 0 ? cave : owned.data().getIntOr("dungeon_item_level", 0);
    }

    private static String starsText(Owned owned) {
        int stars = stars(owned);
        return stars > 0 ? stars + "★" : "No stars";
    }

    private static String reforge(Owned owned) {
        // Lower-cased so comparisons against "ancient", "spiritual" and the like match whatever
        // case is stored; empty when there is no reforge.
        return owned.data().getStringOr("modifier", "").toLowerCase(Locale.ROOT);
    }

    private static boolean mageReforge(Owned owned) {
        String reforge = reforge(owned);
        // A substring match, unlike the exact lookup in RCM_REFORGES.
        return reforge.contains("necrotic") || reforge.contains("loving");
    }

    private static String baseId(net.minecraft.world.item.ItemStack stack) {
        // The same id normalisation as add(), for wardrobe stacks that aren't wrapped in Owned.
        String id = ItemUtils.getItemId(stack).toUpperCase(Locale.ROOT);
        int colon = id.indexOf(';');
        return colon >= 0 ? id.substring(0, colon) : id;
    }

    /** SkyBlock puts an item's category on its last non-empty lore line. */
    private static String category(net.minecraft.world.item.ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) return "";
        List<Component> lines = lore.lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            // Minecraft formatting codes (the section sign plus the next character) are stripped
            // before the text is compared.
            String line = lines.get(i).getString().replaceAll("§.", "").trim();
            if (line.isEmpty()) continue;
            // Only the last non-empty line is read: " DRILL" is tested first, then " PICKAXE", and
            // anything else, such as a sword line, gives "". The leading space requires a word,
            // such as the rarity, before the category.
            if (line.contains(" DRILL")) return "DRILL";
            return line.contains(" PICKAXE") ? "PICKAXE" : "";
        }
        return "";
    }

    private static int toolScore(Owned owned) {
        // The rarity rank times ten; a LEGENDARY last line gives rank 5 and a score of 50.
        int score = rarityRank(owned.stack()) * 10;
        // Dungeonbreaker and Pickonimbus are picked only when nothing else is owned.
        if (owned.id().contains("DUNGEONBREAKER") || owned.id().startsWith("PICKONIMBUS")) score -= 1000;
        return score;
    }

    private static int rarityRank(net.minecraft.world.item.ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) return 0;
        List<Component> lines = lore.lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i).getString().replaceAll("§.", "").trim().toUpperCase(Locale.ROOT);
            if (line.isEmpty()) continue;
            // Walks RARITIES from the top and returns the one-based position of the first word the
            // line starts with, so EPIC gives 4. An unrecognised last line gives 0 without looking
            // further up.
            for (int rank = RARITIES.size() - 1; rank >= 0; rank--) if (line.startsWith(RARITIES.get(rank))) return rank + 1;
            return 0;
        }
        return 0;
    }

    /** The armour slot an item occupies, or "" when it isn't a slot-filling piece. */
    static String slotOf(String id) {
        // These two helmets lack the _HELMET suffix, so they are mapped by name.
        if (id.equals("REAPER_MASK") || id.equals("WITHER_GOGGLES")) return "HELMET";
        for (String slot : SLOTS) if (id.endsWith("_" + slot)) return slot;
        return "";
    }

    static int tierRank(String id) {
        // The rank runs from 4 for INFERNAL_ down to 1 for HOT_, and is 0 without a prefix;
        // FIERY_AURORA_BOOTS gives 3.
        for (int i = 0; i < TIER_PREFIXES.size(); i++) if (id.startsWith(TIER_PREFIXES.get(i))) return TIER_PREFIXES.size() - i;
        return 0;
    }

    /**
     * Declared after the methods that read it. Static initialisation finishes before any instance
     * exists, so those methods always see it filled.
     */
    private static final List<String> TIER_PREFIXES = List.of("INFERNAL_", "FIERY_", "BURNING_", "HOT_");

    private static String tierName(int rank) {
        return switch (rank) {
            case 4 -> "Infernal";
            case 3 -> "Fiery";
            case 2 -> "Burning";
            case 1 -> "Hot";
            default -> "Base";
        };
    }

    /** "TERROR" from "INFERNAL_TERROR_CHESTPLATE", "" when it isn't a tiered Kuudra piece. */
    static String kuudraSet(String id) {
        String slot = slotOf(id);
        // Goggles and the Reaper mask map to HELMET without carrying the suffix, so they are
        // rejected here.
        if (slot.isEmpty() || !id.endsWith("_" + slot)) return "";
        // Example: INFERNAL_TERROR_CHESTPLATE loses _CHESTPLATE to give INFERNAL_TERROR, then
        // loses INFERNAL_ to give TERROR. At most one prefix is removed.
        String set = id.substring(0, id.length() - slot.length() - 1);
        for (String tier : TIER_PREFIXES) {
            if (set.startsWith(tier)) { set = set.substring(tier.length()); break; }
        }
        return KUUDRA_SETS.contains(set) ? set : "";
    }

    private static int tuxedoRank(String id) {
        // Only body pieces with _TUXEDO_ in the id qualify, ranked Elegant 3, Fancy 2 and Cheap 1;
        // any other prefix gives 0.
        if (!BODY_SLOTS.contains(slotOf(id)) || !id.contains("_TUXEDO_")) return 0;
        if (id.startsWith("ELEGANT_")) return 3;
        if (id.startsWith("FANCY_")) return 2;
        if (id.startsWith("CHEAP_")) return 1;
        return 0;
    }

    /** Hands out the (1), (2), (3)... that tell two of an item apart in a row title. */
    private static final class Numbering {
        /**
         * One counter per row name, so different names never share a count.
         */
        private final Map<String, Integer> seen = new HashMap<>();

        int next(String name) {
            // merge stores 1 on first use and adds 1 after that, returning the new count: 1, 2,
            // 3...
            return seen.merge(name, 1, Integer::sum);
        }
    }
}
