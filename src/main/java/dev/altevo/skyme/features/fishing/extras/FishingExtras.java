package dev.altevo.skyme.features.fishing.extras;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.TrophyFishData;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;

import org.jspecify.annotations.Nullable;

/**
 * Fishing extras. See {@link FishingExtrasConfig} for the options.
 *
 * <ul>
 *   <li>{@link FishingGearAlerts}</li>
 *   <li>{@link FishingProfitTracker}</li>
 *   <li>{@link SeaCreatureCatchTracker}</li>
 *   <li>{@link TrophyFishDisplay}</li>
 * </ul>
 */
public final class FishingExtras {
    private FishingExtras() {}

    /** Sets up the fishing extras. */
    public static void init() {
        FishingGearAlerts.init();
        FishingProfitTracker.init();
        SeaCreatureCatchTracker.init();
        TrophyFishDisplay.init();
    }

    public static FishingExtrasConfig config() {
        return SkyMeConfigManager.get().shFishingCrimson.extras;
    }

    /** Trophy hunter armor pieces, <code>DIAMOND_HUNTER_LEGGINGS</code> -> <code>DIAMOND</code>. */
    static final Pattern TROPHY_ARMOR = Pattern.compile("(?<tier>BRONZE|SILVER|GOLD|DIAMOND)_HUNTER_(?:HELMET|CHESTPLATE|LEGGINGS|BOOTS)");

    /** Ember armor pieces; a full set counts as trophy fishing gear. */
    static final Pattern EMBER_ARMOR = Pattern.compile("EMBER_(?:HELMET|CHESTPLATE|LEGGINGS|BOOTS)");

    /** Runs a fishing feature, catching its exceptions and logging only the first failure per feature. */
    public static void safe(String feature, Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            // Set.add is true only the first time, so each feature logs one stack trace per
            // session.
            boolean firstFailure = FAILED.add(feature);
            if (firstFailure) {
                SkyMe.LOGGER.error("[SkyMe] Fishing feature '{}' failed (further errors are not logged)", feature, e);
            }
        }
    }
    /**
     * Never cleared, so a feature that failed once stays silent for the rest of the session.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /** The upper-cased <code>part</code> of the given rod part in the held item's custom data, or {@code null}. */
    static @Nullable String heldRodPart(String field) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        CompoundTag data = MiscItems.customData(player.getMainHandItem());
        // A missing compound or missing "part" gives "", which returns null.
        String part = data.getCompoundOrEmpty(field).getStringOr("part", "");
        // Upper-cased so the comparisons below match whatever case the item data uses.
        return part.isEmpty() ? null : part.toUpperCase(Locale.ROOT);
    }

    static boolean hasTreasureHook() {
        return "TREASURE_HOOK".equals(heldRodPart("hook"));
    }

    static boolean hasTrophyLine() {
        return "TROPHY_LINE".equals(heldRodPart("line"));
    }

    /** At least two trophy hunter pieces of the same tier. */
    static boolean wearingTrophyArmor() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;

        Map<String, Integer> tiers = new HashMap<>();
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            String id = MiscItems.internalName(player.getItemBySlot(slot));
            // Slots with no internal name are skipped.
            if (id == null) continue;
            Matcher piece = TROPHY_ARMOR.matcher(id);
            if (piece.matches()) tiers.merge(piece.group("tier"), 1, Integer::sum);
        }
        for (int count : tiers.values()) if (count >= 2) return true;
        return false;
    }

    static boolean wearingEmberArmor() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            String item = MiscItems.internalName(player.getItemBySlot(slot));
            // All four slots must hold ember armor. An empty slot fails.
            if (item == null || !EMBER_ARMOR.matcher(item).matches()) return false;
        }
        return true;
    }

    /**
     * "Trophy fishing" for the two trackers: trophy gear or a trophy line, and no treasure hook.
     */
    static boolean isTrophyFishing() {
        // A treasure hook rules out trophy fishing, whatever armor is worn or line is held.
        if (hasTreasureHook()) return false;
        return wearingTrophyArmor() || wearingEmberArmor() || hasTrophyLine();
    }

    /** Empty counters per trophy rarity. */
    static Map<TrophyFishData.TrophyRarity, Integer> emptyCounts() {
        // Starts with no keys at all, so readers must treat a missing rarity as zero.
        return new EnumMap<>(TrophyFishData.TrophyRarity.class);
    }

}
