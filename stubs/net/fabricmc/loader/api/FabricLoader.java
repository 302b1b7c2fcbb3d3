// Stand-in for Fabric Loader's API (library not available here): the mods found through fabric.mod.json on the class path, their entrypoints, and the run folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);

    /** Creates one instance per entrypoint listed under {@code key}, each of type {@code type}. */
    <T> List<T> getEntrypoints(String key, Class<T> type);

    boolean isDevelopmentEnvironment();

    /** The run folder: system property {@code skyme.runDir}, else {@code run} in the working directory. */
    Path getGameDir();

    /** {@code config} under the run folder, created on first use. */
    Path getConfigDir();

    String[] getLaunchArguments(boolean sanitize);
}
