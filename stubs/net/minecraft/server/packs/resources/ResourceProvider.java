// Stand-in for Minecraft's ResourceProvider (game not available here): finds one resource by id and opens it.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface ResourceProvider {
    Optional<Resource> getResource(Identifier location);

    default InputStream open(Identifier location) throws IOException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString())).open();
    }
}
