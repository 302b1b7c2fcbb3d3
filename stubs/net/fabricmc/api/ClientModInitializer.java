// Stand-in for Fabric Loader's client entrypoint type (library not available here): the launcher calls it for each "client" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
