// Stand-in for Minecraft's ReloadableResourceManager (game not available here): finds client resources in the selected packs, topmost first; tells its listeners on reload.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();
    private List<PackResources> packs = List.of();

    /** Client resources from the game's own assets on the class path. */
    public ReloadableResourceManager() {
        this(PackType.CLIENT_RESOURCES);
        this.packs = List.of(new VanillaPackResources());
    }

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** Uses the given packs (lowest first) and runs every reload listener. */
    public void reload(List<PackResources> packs) {
        // The game reloads asynchronously through createReload and a reload instance, with
        // listeners run in stages on executors; this stub swaps the packs and runs each listener
        // at once on the calling thread, in the order registered.
        this.packs = List.copyOf(packs);
        for (ResourceManagerReloadListener listener : listeners) {
            listener.onResourceManagerReload(this);
        }
    }

    @Override
    public Optional<Resource> getResource(Identifier location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> supplier = pack.getResource(type, location);
            if (supplier != null) return Optional.of(new Resource(pack, supplier));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> found.put(id, stack.getLast()));
        return found;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> found = new LinkedHashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, supplier) -> {
                    if (filter.test(id)) found.computeIfAbsent(id, key -> new ArrayList<>()).add(new Resource(pack, supplier));
                });
            }
        }
        return found;
    }
}
