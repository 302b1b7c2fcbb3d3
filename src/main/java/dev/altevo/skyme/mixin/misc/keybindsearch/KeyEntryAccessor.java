/*
 * Exposes the private key mapping held by each key binding row, so the search code can filter and
 * sort rows by their mapping.
 */
package dev.altevo.skyme.mixin.misc.keybindsearch;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.options.controls.KeyBindsList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyBindsList.KeyEntry.class)
public interface KeyEntryAccessor {
    @Accessor("key")
    KeyMapping skyme$getKey();
}
