// Stand-in for Fabric API's resource loader (library not available here): accepts a mod's built-in resource pack if the mod ships its folder; no game loads packs here.
package net.fabricmc.fabric.api.resource.v1;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    private ResourceLoader() {
    }

    /** True if the mod holds the pack's folder, {@code resourcepacks/<id path>}. */
    public static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName, PackActivationType activationType) {
        return container.findPath("resourcepacks/" + id.getPath()).isPresent();
    }
}
