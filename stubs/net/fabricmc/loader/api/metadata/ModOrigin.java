// Stand-in for Fabric Loader's mod origin (library not available here): where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    /** The jar or folder paths, for {@link Kind#PATH} origins. */
    List<Path> getPaths();

    /**
     * Fabric Loader also has NESTED, which this stub lacks.
     */
    enum Kind {
        PATH,
        UNKNOWN
    }
}
