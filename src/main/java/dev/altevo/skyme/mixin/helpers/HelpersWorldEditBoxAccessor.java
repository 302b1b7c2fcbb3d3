/*
 * Exposes EditBox's highlight position and maximum length, and invokes its onValueChange callback.
 * It uses Mixin's default generated member names rather than explicit targets.
 */
package dev.altevo.skyme.mixin.helpers;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EditBox.class)
public interface HelpersWorldEditBoxAccessor {
    @Accessor int getHighlightPos();

    @Accessor int getMaxLength();

    @Invoker void invokeOnValueChange(String value);
}
