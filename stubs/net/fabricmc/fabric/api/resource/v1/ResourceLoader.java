// Stand-in for Fabric API's resource loader (library not available here): takes mods' reload listeners and accepts a built-in resource pack if the mod ships its folder; no game loads packs here.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.fabric.impl.resource.ResourceReloaders;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final PackType type;

    private ResourceLoader(PackType type) {
        this.type = type;
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, ResourceLoader::new);
    }

    /** {@code listener} runs on every load of this type's resources. */
    public void registerReloader(Identifier id, ResourceManagerReloadListener listener) {
        ResourceReloaders.register(type, id, listener);
    }

    /** True if the mod holds the pack's folder, {@code resourcepacks/<id path>}. */
    public static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName, PackActivationType activationType) {
        return container.findPath("resourcepacks/" + id.getPath()).isPresent();
    }
}
