/*
 * Chooses the glyph source Font uses in getGlyph and in a constructor lambda, based on the
 * requested FontDescription. SkyMeFonts.MINECRAFT is served from vanilla's default source.
 * Descriptions that SkyMeFonts.faceFor does not recognise pass through unchanged. A recognised
 * face gets a source built by SkyMeFonts.source from that face, the glyph's Style and the default
 * vanilla source.
 */
package dev.altevo.skyme.mixin.fonts;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.fonts.SkyMeFonts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Swaps the SkyMe glyph source in, per-glyph, when a style names a SkyMe font. */
@Mixin(Font.class)
public abstract class FontsFontMixin {

    @WrapOperation(
            method = {"getGlyph", "lambda$new$0"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;getGlyphSource(Lnet/minecraft/network/chat/FontDescription;)Lnet/minecraft/client/gui/GlyphSource;")
    )
    private GlyphSource skyme$fontsGlyphSource(
            Font self, FontDescription description, Operation<GlyphSource> original, @Local(argsOnly = true) Style style
    ) {
        // This is a reference comparison, so only the exact SkyMeFonts.MINECRAFT instance takes
        // this branch.
        if (description == SkyMeFonts.MINECRAFT) {
            return original.call(self, FontDescription.DEFAULT);
        }
        String face = SkyMeFonts.faceFor(description);
        if (face == null) {
            return original.call(self, description);
        }
        // The default source is passed to SkyMeFonts.source and is also the fallback when that
        // call returns null, so the face still renders with vanilla glyphs.
        GlyphSource vanilla = original.call(self, FontDescription.DEFAULT);
        GlyphSource skyMe = SkyMeFonts.source(face, style, vanilla);
        return skyMe != null ? skyMe : vanilla;
    }
}
