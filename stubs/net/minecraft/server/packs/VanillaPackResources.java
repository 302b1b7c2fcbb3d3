// Stand-in for Minecraft's VanillaPackResources (game not available here): the game's own assets, read from the class path (assets/<namespace>/<path>).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

public class VanillaPackResources implements PackResources {
    private static final PackLocationInfo LOCATION = new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty());

    @Override
    public IoSupplier<InputStream> getRootResource(String... segments) {
        return open(String.join("/", segments));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        return open(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    /** The class path cannot be listed, so nothing is listed. */
    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        // A fixed set, whereas the game's vanilla pack reports the namespaces it was constructed
        // with.
        return Set.of("minecraft");
    }

    @Override
    public PackLocationInfo location() {
        return LOCATION;
    }

    @Override
    public void close() {
    }

    private static IoSupplier<InputStream> open(String path) {
        ClassLoader loader = VanillaPackResources.class.getClassLoader();
        return loader.getResource(path) == null ? null : () -> loader.getResourceAsStream(path);
    }
}
