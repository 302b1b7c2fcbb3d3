// Stand-in for Minecraft's PathPackResources (game not available here): a resource pack read from a folder (a mod's built-in pack).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources extends AbstractPackResources {
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        super(location);
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... segments) {
        return open(root.resolve(String.join("/", segments)));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        return open(root.resolve(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath()));
    }

    /** Nothing the mod reads is listed from a pack here. */
    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        // Every entry under the folder counts, files and invalid names included, whereas the game
        // keeps only folders whose names are valid namespaces.
        try (var folders = Files.list(root.resolve(type.getDirectory()))) {
            return folders.map(folder -> folder.getFileName().toString()).collect(Collectors.toSet());
        } catch (IOException e) {
            return Set.of();
        }
    }

    @Override
    public void close() {
    }

    private static IoSupplier<InputStream> open(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }
}
