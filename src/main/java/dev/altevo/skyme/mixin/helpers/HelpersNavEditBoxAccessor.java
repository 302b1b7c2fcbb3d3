/*
 * Exposes EditBox's highlight position and maximum length. It also lets callers invoke the private
 * onValueChange callback with a given text after editing the value directly.
 */
package dev.altevo.skyme.mixin.helpers;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EditBox.class)
public interface HelpersNavEditBoxAccessor {
    @Accessor("highlightPos") int skyme$navGetHighlightPos();

    @Accessor("maxLength") int skyme$navGetMaxLength();

    @Invoker("onValueChange") void skyme$navInvokeOnValueChange(String text);
}
