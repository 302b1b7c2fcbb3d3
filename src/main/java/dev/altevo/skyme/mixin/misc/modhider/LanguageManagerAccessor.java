/*
 * Static stubs that mixin rewrites into a call to LanguageManager's private extractLanguages
 * method and a read of its DEFAULT_LANGUAGE field.
 */
package dev.altevo.skyme.mixin.misc.modhider;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes two {@code LanguageManager} internals: {@code extractLanguages} (the languages found in
 * the given packs) and {@code DEFAULT_LANGUAGE}.
 */
@Mixin(LanguageManager.class)
public interface LanguageManagerAccessor
{
    @Invoker("extractLanguages")
    static Map<String, LanguageInfo> skyme$invokeExtractLanguages(Stream<PackResources> packStream)
    {
        // The body never runs once the mixin is applied; the AssertionError, like the one below,
        // marks a failed apply.
        throw new AssertionError();
    }

    @Accessor("DEFAULT_LANGUAGE")
    static LanguageInfo skyme$getDefaultLanguage()
    {
        throw new AssertionError();
    }
}
