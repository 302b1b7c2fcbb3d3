/*
 * Caches a fill fraction per stack and uses it to override three item-bar queries: visibility,
 * width and color. The cache starts at -1 and is refreshed in two places: when a stack is built
 * through the holder/count/component-map constructor, and at the end of each inventory tick. A
 * negative value leaves every vanilla answer untouched, so the bar queries made each frame only
 * read the field.
 */
package dev.altevo.skyme.mixin.mining;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.customization.OkLabColor;
import dev.altevo.skyme.features.mining.DrillFuel;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Overrides the item bar with the Drill Fuel fill. The fill is recomputed on construction and in
 * {@code inventoryTick}, so the per-frame bar queries just read it.
 */
@Mixin(ItemStack.class)
public abstract class MiningDrillFuelItemStackMixin {

    /** {@link DrillFuel#computeFill}: negative when no bar applies (vanilla carries on). */
    @Unique
    private float skyme$durabilityBarFill = -1f;

    @Inject(method = "inventoryTick", at = @At("TAIL"))
    private void skyme$updateDrillFuel(CallbackInfo ci) {
        skyme$durabilityBarFill = DrillFuel.computeFill((ItemStack) (Object) this);
    }

    @ModifyReturnValue(method = "isBarVisible", at = @At("RETURN"))
    private boolean skyme$drillFuelBarVisible(boolean original) {
        // The vanilla bar still shows whenever it would anyway, and a non-negative fill forces it
        // on.
        return original || skyme$durabilityBarFill >= 0f;
    }

    @ModifyReturnValue(method = "getBarWidth", at = @At("RETURN"))
    private int skyme$drillFuelBarWidth(int original) {
        // Scales the fill to a 13-pixel bar. The int cast truncates, so a fill of 0.5 gives 6, not
        // 6.5.
        return skyme$durabilityBarFill >= 0f ? (int) (skyme$durabilityBarFill * 13f) : original;
    }

    @ModifyReturnValue(method = "getBarColor", at = @At("RETURN"))
    private int skyme$drillFuelBarColor(int original) {
        // Blends from opaque red at fill 0 to opaque green at fill 1 through OkLabColor.
        return skyme$durabilityBarFill >= 0f
                ? OkLabColor.interpolate(0xFFFF0000, 0xFF00FF00, skyme$durabilityBarFill) : original;
    }

    /**
     * Constructor hook, so a freshly built stack already has its fill before any inventory tick
     * runs.
     */
    @Inject(method = "<init>(Lnet/minecraft/core/Holder;ILnet/minecraft/core/component/PatchedDataComponentMap;)V", at = @At("TAIL"))
    private void skyme$initDrillFuel(CallbackInfo ci) {
        skyme$durabilityBarFill = DrillFuel.computeFill((ItemStack) (Object) this);
    }
}
