/*
 * Rebuilds the needsToggle supplier of the sprint and sneak toggle mappings right after
 * construction, so the key toggles when either the vanilla supplier or ToggleMovement says so.
 * Both checks run each time the supplier is read.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.features.clientvisuals.ToggleMovement;

import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.ToggleKeyMapping;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Toggle Sprint/Sneak: wrap the sprint/sneak mappings' needsToggle supplier so the key toggles
// when either the original supplier or ToggleMovement asks for it.
@Mixin(ToggleKeyMapping.class)
public class ToggleMovementKeyMixin {

    @Shadow @Final @Mutable private BooleanSupplier needsToggle;

    @Inject(method = "<init>(Ljava/lang/String;Lcom/mojang/blaze3d/platform/InputConstants$Type;"
            + "ILnet/minecraft/client/KeyMapping$Category;Ljava/util/function/BooleanSupplier;Z)V",
            at = @At("RETURN"))
    private void skyme$toggleMovement(String name, InputConstants.Type inputType, int defaultValue,
            KeyMapping.Category category, BooleanSupplier needsToggle, boolean ignoreScreen,
            CallbackInfo ci) {
        // Mappings are matched by name; any other ToggleKeyMapping keeps its vanilla supplier.
        // Each lambda captures the constructor parameter rather than the field, so it calls the
        // vanilla supplier instead of calling itself.
        if ("key.sprint".equals(name)) {
            this.needsToggle = () -> needsToggle.getAsBoolean() || ToggleMovement.sprintToggles();
        } else if ("key.sneak".equals(name)) {
            this.needsToggle = () -> needsToggle.getAsBoolean() || ToggleMovement.sneakToggles();
        }
    }
}
