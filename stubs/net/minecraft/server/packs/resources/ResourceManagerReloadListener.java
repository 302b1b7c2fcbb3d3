// Stand-in for Minecraft's ResourceManagerReloadListener (game not available here): runs again whenever resources are reloaded.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
