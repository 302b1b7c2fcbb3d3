/*
 * Static invoker stub that mixin rewrites to call Language.loadDefault; the AssertionError is
 * reached only if the mixin was not applied.
 */
package dev.altevo.skyme.mixin.misc.modhider;

import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes vanilla's own {@code Language.loadDefault()}.
 */
@Mixin(Language.class)
public interface LanguageInvoker
{
    @Invoker("loadDefault")
    static Language skyme$invokeLoadDefault()
    {
        throw new AssertionError();
    }
}
