// Stand-in for Minecraft's PackResources (game not available here): the files of one resource pack.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Unlike the game's interface, it offers no way to read a pack's metadata sections.
 */
public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... segments);

    IoSupplier<InputStream> getResource(PackType type, Identifier location);

    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
