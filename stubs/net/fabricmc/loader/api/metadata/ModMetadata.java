// Stand-in for Fabric Loader's mod metadata (library not available here): id, id and version read from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
