// Stand-in for Minecraft's ResourceManager (game not available here): finds resources across the loaded packs.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/**
 * Lacks the game's getNamespaces and getResourceStack.
 */
public interface ResourceManager extends ResourceProvider {
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);

    default BufferedReader openAsReader(Identifier location) throws IOException {
        Resource resource = getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        return resource.openAsReader();
    }
}
