// Stand-in for Fabric API's resource loader (library not available here): takes mods' reload listeners and offers a mod's built-in resource pack (its folder) in the client's pack list.
package net.fabricmc.fabric.api.resource.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.fabric.impl.resource.ResourceReloaders;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);
    private static final List<Pack> BUILTIN = new ArrayList<>();
    private static final Set<String> DEFAULT_ENABLED = new LinkedHashSet<>();
    /** Fabric's source of the mods' built-in packs, which it adds to the client's pack repository. */
    public static final RepositorySource BUILTIN_PACKS = onLoad -> BUILTIN.forEach(onLoad);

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

    /**
     * If the mod holds the pack's folder, {@code resourcepacks/<id path>}, the pack is offered in the client's pack list
     * (by {@link #BUILTIN_PACKS}); a default-enabled one starts selected.
     */
    public static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName, PackActivationType activationType) {
        Optional<Path> folder = container.findPath("resourcepacks/" + id.getPath());
        if (folder.isEmpty()) return false;
        PackLocationInfo location = new PackLocationInfo(id.toString(), displayName, PackSource.BUILT_IN, Optional.empty());
        // The folder is offered only as a client resource pack here, while Fabric API registers a
        // mod's built-in pack for both client resources and server data.
        BUILTIN.add(Pack.readMetaAndCreate(location, new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo info) {
                return new PathPackResources(info, folder.get());
            }

            @Override
            public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
                return new PathPackResources(info, folder.get());
            }
        }, PackType.CLIENT_RESOURCES, new PackSelectionConfig(activationType == PackActivationType.ALWAYS_ENABLED, Pack.Position.TOP, false)));
        if (activationType != PackActivationType.NORMAL) DEFAULT_ENABLED.add(id.toString());
        return true;
    }

    /** As Fabric does when the options' pack list is first loaded: the default-enabled built-in packs join it. */
    public static void addDefaultEnabledPacks(List<String> selected) {
        for (String id : DEFAULT_ENABLED) if (!selected.contains(id)) selected.add(id);
    }
}
