/*
 * Changes how Minecraft post-processes downloaded legacy skins while on Skyblock with the
 * dontStripSkinAlphaValues option enabled. The head injection runs first in processLegacySkin: it
 * derives the skin hash from the URL, stores in a shared boolean whether PlayerHeadHashCache knows
 * that hash, and clears near-black pixels for the few listed skins. The wrapped setNoAlpha calls
 * later in the same method read that boolean, so known skins keep their alpha channel. When the
 * option or Skyblock check fails, the boolean stays at its default false and vanilla alpha
 * stripping runs unchanged.
 */
package dev.altevo.skyme.mixin.inventory;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.mojang.blaze3d.platform.NativeImage;

import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.skin.PlayerHeadHashCache;

import java.awt.Color;
import java.util.Set;

import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkinTextureDownloader.class)
public class InvSkinTextureDownloaderMixin {

    // Skins whose near-black pixels are meant to be transparent
    @Unique
    private static final Set<String> STRIP_DE_FACTO_TRANSPARENT_PIXELS = Set.of(
        PlayerHeadHashCache.getSkinHashFromBase64(
            "ewogICJ0aW1lc3RhbXAiIDogMTcyMDA1MjQ5NzEwMiwKICAicHJvZmlsZUlkIiA6ICI3Mjc2ZThmYzVkNjE0ODNjYmMwN2IxYjIzNjI3MDA4ZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJXYWJvV2ViaSIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS80ZjNiOTFiNmFhNzEyNGYzMGVkNGFkMWIyYmIwMTJhODI5ODVhMzM2NDA1NTVlMThlNzkyZjk2YWY4ZjU4ZWM2IgogICAgfQogIH0KfQ=="
        ),
        PlayerHeadHashCache.getSkinHashFromBase64(
            "ewogICJ0aW1lc3RhbXAiIDogMTcyMDA1MjkyNzU1NywKICAicHJvZmlsZUlkIiA6ICIxNDU1MDNhNDRjZmI0NzcwYmM3NWNjMTRjYjUwMDE4NyIsCiAgInByb2ZpbGVOYW1lIiA6ICJMaWtlbHlFcmljIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzQ5ODIxNDEwNjMxMTg2YzZmM2ZiYmFlNWYwZWY1Yjk0N2Y0NzVlYjMyMDI3YThhYWQwYTQ1NjUxMjU0N2MyMDkiLAogICAgICAibWV0YWRhdGEiIDogewogICAgICAgICJtb2RlbCIgOiAic2xpbSIKICAgICAgfQogICAgfQogIH0KfQ=="
        ),
        PlayerHeadHashCache.getSkinHashFromBase64(
            "ewogICJ0aW1lc3RhbXAiIDogMTcyMDA1MjU2MDkxNywKICAicHJvZmlsZUlkIiA6ICIyMDJiZWVlYWY4NTk0MmQ0ODI3NGJjNzYwM2VhYWZhZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJSaWtvcjk4NiIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS80MTYyMzAzYmNkZDc3MGFlYmU3ZmQxOWZhMjYzNzEzOTBhNzUxNTE0MDM1ODU0ODA4NDM2MWI1MDU2Y2RjNGU2IiwKICAgICAgIm1ldGFkYXRhIiA6IHsKICAgICAgICAibW9kZWwiIDogInNsaW0iCiAgICAgIH0KICAgIH0KICB9Cn0="
        )
    );
    /**
     * Compared against the HSB brightness, which is the largest of r, g and b divided by 255. So
     * 0.1 accepts a maximum channel of 25 (25/255 ≈ 0.098) and rejects 26 (≈ 0.102).
     */
    @Unique
    private static final float BRIGHTNESS_THRESHOLD = 0.1f;

    /**
     * Runs at HEAD, before any setNoAlpha call in the same invocation, so the shared flag is set
     * before the wrapper below reads it.
     */
    @Inject(
        method = "processLegacySkin",
        at = @At("HEAD")
    )
    private static void skyme$inventory$determineSkinSource(
        NativeImage image,
        String url,
        CallbackInfoReturnable<NativeImage> returnable,
        @Share("isSkyblockSkinTexture") LocalBooleanRef ref
    ) {
        if (InventoryFeatures.config().dontStripSkinAlphaValues && InventoryFeatures.onSkyblock()) {
            String skinHash = PlayerHeadHashCache.getSkinHashFromUrl(url);
            // The cache is keyed by the int hashCode of the hash string, not by the string itself.
            ref.set(PlayerHeadHashCache.contains(skinHash.hashCode()));
            // The pixel rewrite mutates the incoming image in place before vanilla processing
            // touches it.
            if (STRIP_DE_FACTO_TRANSPARENT_PIXELS.contains(skinHash)) {
                skyme$inventory$stripDeFactoTransparentPixels(image);
            }
        }
    }

    @WrapWithCondition(
        method = "processLegacySkin",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/texture/SkinTextureDownloader;setNoAlpha(Lcom/mojang/blaze3d/platform/NativeImage;IIII)V"
        )
    )
    private static boolean skyme$inventory$dontStripAlphaValues(
        NativeImage image, int x, int y, int w, int h,
        @Share("isSkyblockSkinTexture") LocalBooleanRef ref
    ) {
        // Returning false skips that setNoAlpha call and leaves the region's alpha as downloaded.
        // Every setNoAlpha call in the method is wrapped by the same check.
        return !ref.get();
    }

    @Unique
    private static void skyme$inventory$stripDeFactoTransparentPixels(NativeImage image) {
        int h = image.getHeight();
        int w = image.getWidth();
        // Visits every pixel once, column by column, so the cost is width × height.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int color = image.getPixel(x, y);
                // Bits 16–23, 8–15 and 0–7 are read as red, green and blue. The top byte is
                // ignored for the brightness test.
                int r = color >> 16 & 0xFF;
                int g = color >> 8 & 0xFF;
                int b = color & 0xFF;
                float brightness = Color.RGBtoHSB(r, g, b, null)[2];
                if (brightness <= BRIGHTNESS_THRESHOLD) {
                    // Keeps the RGB bits and forces alpha to zero. Example: 0xFF101010 has max
                    // channel 16, brightness ≈ 0.063, so it becomes 0x00101010.
                    image.setPixel(x, y, ARGB.color(0, color & 0x00FFFFFF));
                }
            }
        }
    }

}
