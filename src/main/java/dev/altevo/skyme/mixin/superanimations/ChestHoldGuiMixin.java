/*
 * Passes every screen handed to Gui.setScreen through ChestHold.cover before the method uses it,
 * so the feature can swap the screen being opened for another or return it unchanged.
 */
package dev.altevo.skyme.mixin.superanimations;

import dev.altevo.skyme.features.superanimations.ChestHold;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Lets ChestHold replace the screen being opened before it is set.
@Mixin(Gui.class)
public abstract class ChestHoldGuiMixin {

    /**
     * argsOnly targets the method parameter. Whatever cover returns, including null, becomes the
     * screen that setScreen goes on with.
     */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private @Nullable Screen skyme$coverRewardChest(@Nullable Screen screen) {
        return ChestHold.cover(screen);
    }
}
