/*
 * Overrides the durability-bar methods of every Item so items on a cooldown show a bar instead.
 * Each hook asks SbaCooldowns whether to draw. When it says yes, the visibility, width and colour
 * come from the remaining cooldown fraction. Otherwise vanilla's result stands. An exception from
 * the check is logged and treated as "not on cooldown".
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.cooldowns.SbaCooldowns;

import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public class ItemsCooldownItemMixin {

    /**
     * Cancelling with true forces the bar visible even for items that normally have none.
     */
    @Inject(method = "isBarVisible", at = @At("HEAD"), cancellable = true)
    private void skyme$items$isBarVisible(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (skyme$items$onCooldown(stack)) cir.setReturnValue(true);
    }

    @Inject(method = "getBarWidth", at = @At("HEAD"), cancellable = true)
    private void skyme$items$getBarWidth(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (skyme$items$onCooldown(stack)) {
            // 13 is the full bar width. Example: 0.5 remaining gives 6.5, which rounds to 7. The
            // clamp keeps values outside 0–1 inside 0–13.
            cir.setReturnValue(Mth.clamp(Math.round((float) SbaCooldowns.getRemainingCooldownPercent(stack) * 13f), 0, 13));
        }
    }

    @Inject(method = "getBarColor", at = @At("HEAD"), cancellable = true)
    private void skyme$items$getBarColor(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (skyme$items$onCooldown(stack)) {
            // The hue is the fraction divided by three, so 1.0 gives hue 1/3 (green) and 0 gives
            // red. Negative fractions are raised to 0 first.
            cir.setReturnValue(Mth.hsvToRgb(Math.max(0.0f, (float) SbaCooldowns.getRemainingCooldownPercent(stack)) / 3.0f, 1.0f, 1.0f));
        }
    }

    @Unique
    private static boolean skyme$items$onCooldown(ItemStack stack) {
        // All three bar hooks depend on this check, so returning false on error makes all of them
        // fall back to vanilla.
        try {
            return SbaCooldowns.shouldDraw(stack);
        } catch (Exception error) {
            ItemsErrors.log("Item cooldown bar", error);
            return false;
        }
    }

}
