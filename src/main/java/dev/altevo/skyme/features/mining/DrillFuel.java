/*
 * Reads a drill's remaining and maximum fuel from an item stack and turns them into a fill
 * fraction. computeFill first checks shouldProcess, then getDurability reads either the
 * Pickonimbus durability tag or the lore fuel line. A return of -1 means no fraction applies.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.ints.IntIntPair;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class DrillFuel {

    private static final Pattern NOT_DURABILITY = Pattern.compile("[^0-9 /]");
    private static final Predicate<String> FUEL_PREDICATE = s -> s.contains("Fuel: ");

    private DrillFuel() {
    }

    public static boolean shouldProcess(ItemStack stack) {
        return SkyblockState.isOnSkyblock()
                && SkyblockState.skyblockFeaturesActive()
                && MiningUtil.config().enableDrillFuel
                && hasCustomDurability(stack);
    }

    public static boolean hasCustomDurability(ItemStack stack) {
        CompoundTag customData = ItemUtils.getCustomData(stack);
        // Custom data must be non-empty, and then either a drill_fuel key or the PICKONIMBUS item
        // id qualifies the stack.
        return !customData.isEmpty()
                && (customData.contains("drill_fuel") || ItemUtils.getItemId(stack).equals("PICKONIMBUS"));
    }

    public static @Nullable IntIntPair getDurability(ItemStack stack) {
        CompoundTag customData = ItemUtils.getCustomData(stack);
        if (customData.isEmpty()) {
            return null;
        }
        if (ItemUtils.getItemId(stack).equals("PICKONIMBUS")) {
            // Without the durability tag the Pickonimbus counts as full.
            int remaining = customData.getIntOr("pickonimbus_durability", 0);
            // When the tag is present its value is used, otherwise 2000; the maximum is always
            // 2000.
            return IntIntPair.of(customData.contains("pickonimbus_durability") ? remaining : 2000, 2000);
        }
        String line = ChatFormatting.stripFormatting(ItemUtils.getLoreLineIf(stack, FUEL_PREDICATE));
        if (line != null) {
            // For example, "Fuel: 3,000/20k" reduces to "3000/20", giving 3000 remaining and 20 ×
            // 1000 = 20000 maximum, so the maximum is read in thousands.
            String text = NOT_DURABILITY.matcher(line).replaceAll("").trim();
            String[] split = text.split("/");
            return IntIntPair.of(Integer.parseInt(split[0]), Integer.parseInt(split[1]) * 1000);
        }
        return null;
    }

    public static float computeFill(ItemStack stack) {
        try {
            if (!shouldProcess(stack)) return -1.0F;
            IntIntPair durability = getDurability(stack);
            if (durability == null) return -1.0F;
            return (float) durability.firstInt() / durability.secondInt();
        } catch (RuntimeException ignored) {
            // A fuel line with no slash or a non-numeric part throws inside getDurability and also
            // ends here as -1.
            return -1.0F;
        }
    }
}
