package dev.altevo.skyme.mixin.ui;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUiPack;

import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Before the selected resource packs are loaded, lets {@link SkyMeUiPack} apply
 * its default selection when the skyme:ui pack is available.
 */
@Mixin(Options.class)
public class UiPackOptionsMixin {
    @Shadow
    public List<String> resourcePacks;

    /**
     * Runs at HEAD, so the selection list is adjusted before the game reads it.
     */
    @Inject(method = "loadSelectedResourcePacks", at = @At("HEAD"))
    private void skyme$enableUiPackOnce(PackRepository packRepository, CallbackInfo ci) {
        try {
            // The selection is touched only when skyme:ui is registered. The live resourcePacks
            // list is passed, so changes land in the options.
            if (packRepository.isAvailable("skyme:ui")) {
                SkyMeUiPack.applyDefault(resourcePacks);
            }
        } catch (Exception e) {
            // A failure here just leaves the pack selection as it is.
            SkyMe.LOGGER.error("[SkyMe] Couldn't turn on the SkyMe UI texture pack", e);
        }
    }
}
