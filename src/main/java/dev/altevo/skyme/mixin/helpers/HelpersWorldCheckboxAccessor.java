/*
 * A generated setter writes Checkbox's selected field directly, changing the checked state without
 * going through Checkbox's own methods.
 */
package dev.altevo.skyme.mixin.helpers;

import net.minecraft.client.gui.components.Checkbox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Checkbox#selected} for programmatic setting. */
@Mixin(Checkbox.class)
public interface HelpersWorldCheckboxAccessor {
    @Accessor
    void setSelected(boolean selected);
}
