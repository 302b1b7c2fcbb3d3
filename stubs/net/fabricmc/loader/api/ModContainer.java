// Stand-in for Fabric Loader's mod container (library not available here): one loaded mod, its metadata and where its files are.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    /** The first existing file or folder at {@code file} under the mod's roots. */
    Optional<Path> findPath(String file);
}
