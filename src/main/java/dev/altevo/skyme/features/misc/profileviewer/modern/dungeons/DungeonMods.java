/*
 * Works out which Dungeons XP bonuses a player has from a profile JSON object, and formats them
 * for display. The constructor does one pass: it decodes every inventory container for the expert
 * ring, the best Scarf accessory and the highest Hecatomb level. It then reads Graduate and the
 * per-class essence perks from several JSON locations, keeping the highest value. After
 * construction the instance is read-only; its getters feed the per-run XP math in DungeonXp, and
 * labels and details turn the same fields into tag and checklist text. mayor is separate and reads
 * the active perks from DungeonsMayor on each call.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.dungeons;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.features.dungeons.score.DungeonsMayor;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.jspecify.annotations.Nullable;

/**
 * What's on the player for Dungeons XP: talismans from the inventory and the perks from the profile API.
 */
public final class DungeonMods {
    /**
     * Bonus fraction per Scarf accessory id; when several are carried, the constructor keeps only
     * the highest.
     */
    private static final Map<String, Double> SCARF = Map.of(
        "SCARF_STUDIES", 0.02, "SCARF_THESIS", 0.04, "SCARF_GRIMOIRE", 0.06);
    /**
     * Kept in the same order as CLASS_IDS, because index i of each array describes the same class.
     */
    private static final String[] ESSENCE_PERKS = {"heart_of_gold", "cold_efficiency", "unbridled_rage",
        "toxophilite", "diamond_in_the_rough"};
    /**
     * The index into this array is the classIndex that essence and labels accept, so 0 is healer
     * and 4 is tank.
     */
    private static final String[] CLASS_IDS = {"healer", "mage", "berserk", "archer", "tank"};
    /**
     * Cumulative shard thresholds for Graduate levels 1 to 10; shardLevel counts how many are met.
     */
    private static final int[] GRADUATE_SHARDS = {1, 2, 4, 6, 9, 12, 16, 20, 25, 32};
    private static final List<String> DERPY = List.of("MOAR SKILLZ!!!", "TURBO MINIONS!!!", "QUAD TAXES!!!",
        "DOUBLE MOBS HP!!!");
    private static final List<String> AURA = List.of("Work Smarter", "Work Harder", "Work Better", "Fundraising",
        "Minion Union", "Universal Income");

    /**
     * known is false only when no mayor perks could be read; factor is the XP multiplier that
     * DungeonXp applies, capped there for class XP.
     */
    public record Mayor(String name, double factor, boolean known) {
    }

    private final boolean expertRing;
    private final int hecatomb;
    private final double scarf;
    private final @Nullable String scarfName;
    private final double graduate;
    /**
     * Always from 0 to 10; it is 10 when graduateAssumed is set.
     */
    private final int graduateLevel;
    private final boolean graduateAssumed;
    private final double[] essence = new double[CLASS_IDS.length];
    /**
     * Whole perk levels from 0 to 5, used only by the details text; essence holds the matching
     * fractions.
     */
    private final int[] essenceLevel = new int[CLASS_IDS.length];
    private final boolean inventoryApi;

    private DungeonMods(JsonObject json) {
        // No inventory API means no items to check; the detail lines say so.
        JsonObject inventory = json.get("inventory") instanceof JsonObject object ? object : null;
        this.inventoryApi = inventory != null;
        boolean ring = false;
        int hecatombLevel = 0;
        double scarfFactor = 0.0;
        String scarfText = null;
        if (inventory != null) {
            for (JsonObject container : containers(inventory)) {
                for (CompoundTag itemExtra : items(container)) {
                    // A missing id gives an empty string, which matches nothing, and upper-casing
                    // lets lower-case ids match the tables.
                    String id = itemExtra.getStringOr("id", "").toUpperCase(Locale.ROOT);
                    if (id.equals("CATACOMBS_EXPERT_RING")) {
                        ring = true;
                    }
                    Double factor = SCARF.get(id);
                    // A strict comparison keeps the first of two equal scarves, and never lets a
                    // lower tier replace a higher one.
                    if (factor != null && factor > scarfFactor) {
                        scarfFactor = factor;
                        scarfText = switch (id) {
                            case "SCARF_STUDIES" -> "Scarf's Studies";
                            case "SCARF_THESIS" -> "Scarf's Thesis";
                            default -> "Scarf's Grimoire";
                        };
                    }
                    // Clamped to 0..10 so DungeonXp.hecatomb can look the value up in its
                    // eleven-entry table.
                    hecatombLevel = Math.max(hecatombLevel, Math.clamp(
                        itemExtra.getCompoundOrEmpty("enchantments").getIntOr("hecatomb", 0), 0, 10));
                }
            }
        }
        this.expertRing = ring;
        this.hecatomb = hecatombLevel;
        this.scarf = scarfFactor;
        this.scarfName = scarfText;

        // Graduate: level from the attribute shard count, or a direct level where the profile has one.
        JsonObject attributes = json.get("attributes") instanceof JsonObject object ? object : null;
        JsonObject playerData = json.get("player_data") instanceof JsonObject object ? object : null;
        JsonObject playerAttributes = playerData != null
            && playerData.get("attributes") instanceof JsonObject object ? object : null;
        // Stays -1 only when no source gave a value, and that is what marks Graduate as assumed.
        int graduatePoints = -1;
        if (attributes != null) {
            JsonObject stacks = attributes.get("stacks") instanceof JsonObject object ? object : null;
            // Both key spellings are tried; num gives -1 for a missing key, so the max stays below
            // zero only when neither key holds a number.
            double shards = Math.max(num(stacks, "catacombs_graduate"), num(stacks, "CATACOMBS_GRADUATE"));
            if (shards >= 0.0) {
                // The cast drops any fraction before thresholds are counted, so 7 shards passes 1,
                // 2, 4 and 6 and gives level 4.
                graduatePoints = shardLevel((int) shards);
            }
            double direct = num(attributes, "catacombs_graduate");
            if (direct >= 0.0) {
                graduatePoints = Math.max(graduatePoints, (int) direct);
            }
            // An attributes object with no readable value still counts as real data and gives
            // level 0 rather than an assumed maximum.
            graduatePoints = Math.max(graduatePoints, 0);
        }
        double direct = num(playerAttributes, "catacombs_graduate");
        if (direct >= 0.0) {
            graduatePoints = Math.max(graduatePoints, (int) direct);
        }
        this.graduateAssumed = graduatePoints < 0;
        // Example: level 4 gives 0.08, and no data gives the assumed level 10, or 0.20.
        this.graduateLevel = graduateAssumed ? 10 : Math.min(10, graduatePoints);
        this.graduate = graduateLevel * 0.02;

        // Class essence: the highest of the two perk saves and the class's own experience boost.
        JsonObject dungeons = json.get("dungeons") instanceof JsonObject object ? object : null;
        JsonObject perks = dungeons != null && dungeons.get("perks") instanceof JsonObject object
            ? object : null;
        JsonObject playerPerks = playerData != null
            && playerData.get("perks") instanceof JsonObject object ? object : null;
        JsonObject classes = dungeons != null && dungeons.get("player_classes") instanceof JsonObject object
            ? object : null;
        for (int i = 0; i < CLASS_IDS.length; i++) {
            // Takes the highest of the two perk saves and the class's experience_boost; each
            // missing source counts as -1, so a class with none ends with level 0.
            double boost = Math.max(Math.max(num(perks, ESSENCE_PERKS[i]), num(playerPerks, ESSENCE_PERKS[i])),
                num(classes != null && classes.get(CLASS_IDS[i]) instanceof JsonObject object ? object : null,
                    "experience_boost"));
            // Example: a boost of 3 gives level 3 and 0.06, while a boost of 7 is capped to level
            // 5 and 0.10.
            essenceLevel[i] = boost > 0.0 ? (int) Math.min(5.0, boost) : 0;
            // 2% per level, capped at 10%.
            essence[i] = Math.min(0.10, Math.max(0.0, boost) * 0.02);
        }
    }

    public static DungeonMods scan(JsonObject profile) {
        return new DungeonMods(profile);
    }

    public boolean expertRing() {
        return expertRing;
    }

    public int hecatomb() {
        return hecatomb;
    }

    public double scarf() {
        return scarf;
    }

    public double graduate() {
        return graduate;
    }

    public boolean graduateAssumed() {
        return graduateAssumed;
    }

    public double essence(int classIndex) {
        // An out-of-range index gives no bonus instead of throwing, so callers can pass -1 for no
        // class.
        return classIndex >= 0 && classIndex < essence.length ? essence[classIndex] : 0.0;
    }

    /** True when the profile had inventory data to check. */
    public boolean inventoryApi() {
        return inventoryApi;
    }

    public static Mayor mayor() {
        List<String> perks = DungeonsMayor.getActivePerks();
        // No perks means the mayor is unknown; XP then stays unscaled and known is false.
        if (perks.isEmpty()) {
            return new Mayor("Mayor unknown", 1.0, false);
        }
        // The Derpy perks are checked across the whole list before any Aura perk, so Derpy wins
        // when both appear.
        for (String perk : perks) {
            if (DERPY.contains(perk)) {
                return new Mayor("Derpy", 1.5, true);
            }
        }
        for (String perk : perks) {
            if (AURA.contains(perk)) {
                return new Mayor("Aura", 1.59, true);
            }
        }
        return new Mayor("No XP mayor", 1.0, true);
    }

    /** Short tags for the estimate line: catacombs bonuses, or class ones when catacombs is off. */
    public List<String> labels(boolean withCatacombs, int classIndex) {
        return labels(withCatacombs, classIndex, false);
    }

    /** The compact form shortens Graduate and drops the assumed note. */
    public List<String> labels(boolean withCatacombs, int classIndex, boolean compact) {
        List<String> out = new ArrayList<>();
        // The expert ring counts only for Catacombs XP, so its tag is left off the class view.
        if (withCatacombs && expertRing) {
            out.add("Ring");
        }
        if (hecatomb > 0) {
            out.add("Hec " + hecatomb);
        }
        // Scarf, Graduate and essence add only to class XP, so they are tagged only when Catacombs
        // is off; a factor of 0.04 shows as "+4%".
        if (!withCatacombs) {
            if (scarf > 0.0) {
                out.add("Scarf +" + Math.round(scarf * 100.0) + "%");
            }
            if (graduate > 0.0) {
                out.add((compact ? "Grad +" : "Graduate +") + Math.round(graduate * 100.0) + "%"
                    + (graduateAssumed && !compact ? " (assumed)" : ""));
            }
            // A negative classIndex skips the perk tag even when some class has a perk.
            if (classIndex >= 0 && essence(classIndex) > 0.0) {
                out.add("Perk +" + Math.round(essence(classIndex) * 100.0) + "%");
            }
        }
        return out;
    }

    /**
     * Every mod we check: detected or not, what it is, and where it acts.
     */
    public List<String> details() {
        List<String> out = new ArrayList<>();
        if (!inventoryApi) {
            // Without inventory data, every item line below shows as not detected, and this note
            // explains why.
            out.add("\u00a78Inventory API off: no items checked");
        }
        // The section-sign codes are Minecraft text colours: green ticks for detected mods, dark
        // gray crosses and notes, gray names.
        out.add((expertRing ? "\u00a7a\u2714" : "\u00a78\u2718") + " \u00a77Catacombs Expert Ring"
            + " \u00a78(+10% Catacombs XP)");
        // A level of 0 shows a dash and 0.00%; level 10 shows 2.00% Catacombs and 4.00% class XP,
        // since class XP gets the Hecatomb bonus twice.
        out.add((hecatomb > 0 ? "\u00a7a\u2714" : "\u00a78\u2718") + " \u00a77Hecatomb "
            + (hecatomb > 0 ? hecatomb : "\u2013")
            + " \u00a78(+" + pct(DungeonXp.hecatomb(hecatomb)) + " Catacombs, +"
            + pct(2 * DungeonXp.hecatomb(hecatomb)) + " class XP)");
        out.add((scarf > 0.0 ? "\u00a7a\u2714 \u00a77" + scarfName : "\u00a78\u2718 \u00a77Scarf's accessory")
            + " \u00a78(+" + Math.round(scarf * 100.0) + "% class XP)");
        out.add((graduate > 0.0 ? "\u00a7a\u2714" : "\u00a78\u2718") + " \u00a77Catacombs Graduate "
            + graduateLevel + " \u00a78(+" + Math.round(graduate * 100.0) + "% class XP"
            + (graduateAssumed ? ", assumed max: no attribute data" : "") + ")");
        StringBuilder perks = new StringBuilder();
        for (int i = 0; i < CLASS_IDS.length; i++) {
            // Only classes with a perk level are listed, as in "Mage +6%", from the integer level
            // times two.
            if (essenceLevel[i] > 0) {
                if (!perks.isEmpty()) {
                    perks.append(", ");
                }
                perks.append(Character.toUpperCase(CLASS_IDS[i].charAt(0)))
                    .append(CLASS_IDS[i].substring(1)).append(" +").append(essenceLevel[i] * 2).append("%");
            }
        }
        out.add((perks.isEmpty() ? "\u00a78\u2718 \u00a77Class essence perks" : "\u00a7a\u2714 \u00a77Essence perks: "
            + perks) + " \u00a78(class XP)");
        return out;
    }

    private static String pct(double fraction) {
        // Locale.US keeps a dot as the decimal mark, so 0.0056 always prints as "0.56%".
        return String.format(Locale.US, "%.2f%%", fraction * 100.0);
    }

    // Counts how many shard thresholds are reached.
    private static int shardLevel(int shards) {
        // Thresholds rise in order, so the last one met is the level: 0 shards gives 0, and 32 or
        // more gives 10.
        int level = 0;
        for (int i = 0; i < GRADUATE_SHARDS.length; i++) {
            if (shards >= GRADUATE_SHARDS[i]) {
                level = i + 1;
            }
        }
        return level;
    }

    private static List<JsonObject> containers(JsonObject inventory) {
        List<JsonObject> out = new ArrayList<>();
        // A key that is missing or not an object is skipped.
        for (String key : List.of("inv_contents", "inv_armor", "equipment_contents", "ender_chest_contents",
            "wardrobe_contents", "personal_vault_contents")) {
            if (inventory.get(key) instanceof JsonObject container) {
                out.add(container);
            }
        }
        // Backpacks are nested objects of their own.
        for (String key : List.of("backpack_contents", "bag_contents")) {
            if (inventory.get(key) instanceof JsonObject nested) {
                for (var entry : nested.entrySet()) {
                    if (entry.getValue() instanceof JsonObject backpack) {
                        out.add(backpack);
                    }
                }
            }
        }
        return out;
    }

    private static List<CompoundTag> items(JsonObject container) {
        List<CompoundTag> out = new ArrayList<>();
        try {
            // A container without a string data field gives no items.
            if (!(container.get("data") instanceof JsonPrimitive primitive)) {
                return out;
            }
            // The data string is Base64 text of a gzip-compressed NBT compound whose "i" list
            // holds the items.
            CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(
                Base64.getDecoder().decode(primitive.getAsString())), NbtAccounter.unlimitedHeap());
            ListTag items = root.getListOrEmpty("i");
            for (int i = 0; i < items.size(); i++) {
                // A missing level at any depth yields an empty compound, so an item without
                // ExtraAttributes is dropped rather than failing.
                CompoundTag extra = items.getCompoundOrEmpty(i).getCompoundOrEmpty("tag")
                    .getCompoundOrEmpty("ExtraAttributes");
                if (!extra.isEmpty()) {
                    out.add(extra);
                }
            }
        } catch (Exception e) {
            // Per-container and quiet, one broken nested save must not blank the whole pass.
            ProfileViewerScreen.LOGGER.debug(
                "[SkyMe Profile Viewer] Couldn't read a container for the dungeon modifiers", e);
        }
        // After a failure, the list holds only what was gathered before the exception.
        return out;
    }

    private static double num(@Nullable JsonObject object, String key) {
        // Boolean primitives give -1 instead of being read as numbers, and so does a non-numeric
        // string, through the catch below.
        if (object == null || !(object.get(key) instanceof JsonPrimitive primitive) || primitive.isBoolean()) {
            return -1.0;
        }
        try {
            return primitive.getAsDouble();
        } catch (NumberFormatException e) {
            return -1.0;
        }
    }
}
