/*
 * Cancels ToastManager.addToast at its head, so a hidden toast never enters the queue. Each toast
 * type is checked against its own annoyance option.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import dev.altevo.skyme.features.misc.hudqol.Annoyances;

import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.RecipeToast;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the toasts the annoyance options hide: advancements, recipe unlocks and the "chat messages
 * can't be verified" warning.
 */
@Mixin(ToastManager.class)
public class HudQolToastMixin {
    @Inject(method = "addToast", at = @At("HEAD"), cancellable = true)
    private void skyme$hideToast(Toast toast, CallbackInfo ci) {
        // The config is read on every toast, so changing an option takes effect with the next
        // toast.
        var config = Annoyances.config();
        // && binds tighter than ||, so each line is one type-and-option pair. System toasts are
        // also limited to the UNSECURE_SERVER_WARNING token, so other system toasts still show
        // even with hideChatWarningToast on.
        if (toast instanceof AdvancementToast && config.hideAdvancementToasts
                || toast instanceof RecipeToast && config.hideRecipeToasts
                || toast instanceof SystemToast system && config.hideChatWarningToast
                        && system.getToken() == SystemToast.SystemToastId.UNSECURE_SERVER_WARNING) {
            ci.cancel();
        }
    }
}
