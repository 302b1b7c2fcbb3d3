// Stand-in for Fabric API's resource reload hook (library not available here): the reload listeners mods register, run in order whenever the game (re)loads its resources.
package net.fabricmc.fabric.impl.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceReloaders {
    private static final Map<PackType, Map<Identifier, ResourceManagerReloadListener>> LISTENERS = new EnumMap<>(PackType.class);

    private ResourceReloaders() {
    }

    public static synchronized void register(PackType type, Identifier id, ResourceManagerReloadListener listener) {
        Map<Identifier, ResourceManagerReloadListener> listeners = LISTENERS.computeIfAbsent(type, _ -> new LinkedHashMap<>());
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalStateException("Reload listener " + id + " registered twice");
    }

    /** Runs every listener registered for {@code type}, in registration order. */
    public static void reload(PackType type, ResourceManager resourceManager) {
        List<ResourceManagerReloadListener> listeners;
        synchronized (ResourceReloaders.class) {
            listeners = new ArrayList<>(LISTENERS.getOrDefault(type, Map.of()).values());
        }
        // Listeners run here synchronously, in registration order; in Fabric API they join the
        // game's asynchronous reload and are ordered by their declared dependencies.
        for (ResourceManagerReloadListener listener : listeners) listener.onResourceManagerReload(resourceManager);
    }
}
