// Stand-in for Fabric Loader's common entrypoint type (library not available here): the launcher calls it for each "main" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
