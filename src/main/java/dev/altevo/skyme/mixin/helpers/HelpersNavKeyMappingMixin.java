/*
 * Forwards every static KeyMapping click and set call to Shortcuts before vanilla handles it, so
 * Shortcuts sees each key press and each press or release change.
 */
package dev.altevo.skyme.mixin.helpers;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.features.helpers.navigation.Shortcuts;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyMapping.class)
public abstract class HelpersNavKeyMappingMixin {
    @Inject(method = "click", at = @At("HEAD"))
    private static void skyme$navOnKeyPressed(InputConstants.Key key, CallbackInfo info) {
        Shortcuts.onKeyPressed(key);
    }

    /**
     * set reports both presses and releases through the pressed flag, so Shortcuts can track held
     * keys.
     */
    @Inject(method = "set", at = @At("HEAD"))
    private static void skyme$navSetKeyPressed(InputConstants.Key key, boolean pressed, CallbackInfo info) {
        Shortcuts.setKeyPressed(key, pressed);
    }
}
