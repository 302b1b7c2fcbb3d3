/*
 * Appends SkyMe's UI resource pack to the packs reported by a built-in pack source, but only for
 * the client source. The pack is built from the vanilla pack resources returned by the shadowed
 * getVanillaPack. A null result or a thrown exception leaves the loaded packs as they were.
 */
package dev.altevo.skyme.mixin.ui;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUiPack;

import java.util.function.Consumer;

import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link SkyMeUiPack} to the packs loaded by the client's built-in pack
 * source.
 */
@Mixin(BuiltInPackSource.class)
public abstract class UiPackBuiltInPackSourceMixin {
    @Shadow
    public abstract VanillaPackResources getVanillaPack();

    /**
     * At TAIL, the UI pack is offered after the source's own packs.
     */
    @Inject(method = "loadPacks", at = @At("TAIL"))
    private void skyme$addUiPack(Consumer<Pack> onLoad, CallbackInfo ci) {
        // The mixin applies to every BuiltInPackSource, so this check limits it to
        // ClientPackSource.
        if (!((Object) this instanceof ClientPackSource)) {
            return;
        }
        try {
            Pack pack = SkyMeUiPack.create(getVanillaPack());
            // create may return null, in which case no pack is offered.
            if (pack != null) {
                onLoad.accept(pack);
            }
        } catch (Exception e) {
            // A failing UI pack must not break the rest of pack loading.
            SkyMe.LOGGER.error("[SkyMe] Couldn't add the SkyMe UI texture pack", e);
        }
    }
}
