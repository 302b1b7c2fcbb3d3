package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.visuals.TitleSplashes;

import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.resources.SplashManager;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Overrides the title-screen splash text when {@link TitleSplashes} provides
 * one. Otherwise hands off to the vanilla splash manager.
 */
@Mixin(SplashManager.class)
abstract class SplashManagerMixin {

    @ModifyReturnValue(method = "getSplash", at = @At("RETURN"))
    private @Nullable SplashRenderer skyme$updateSplash(@Nullable SplashRenderer splash) {
        // Runs on every getSplash call. A non-null result wins over vanilla's choice, including a
        // null one.
        var dynamicSplash = TitleSplashes.updateSplash();
        if (dynamicSplash != null) return dynamicSplash;
        return splash;
    }
}
