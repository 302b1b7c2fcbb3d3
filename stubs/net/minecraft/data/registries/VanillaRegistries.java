// Stand-in for Minecraft's VanillaRegistries (game not available here): a lookup of the built-in (data-driven) registries, which hold nothing here.
package net.minecraft.data.registries;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;

public final class VanillaRegistries {
    private VanillaRegistries() {
    }

    public static HolderLookup.Provider createLookup() {
        // Gives an empty lookup, where the game's builds every data-driven registry.
        return RegistryAccess.EMPTY;
    }
}
