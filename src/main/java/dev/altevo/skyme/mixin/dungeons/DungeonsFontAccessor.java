/*
 * Lets other code call the font's private glyph lookup for a codepoint and style through a
 * Mixin-generated invoker, getting back the baked glyph.
 */
package dev.altevo.skyme.mixin.dungeons;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface DungeonsFontAccessor {
    @Invoker("getGlyph") // net.minecraft.client.gui.Font#getGlyph(int, Style)
    BakedGlyph skyme$invokeGetGlyph(int codepoint, Style style);
}
