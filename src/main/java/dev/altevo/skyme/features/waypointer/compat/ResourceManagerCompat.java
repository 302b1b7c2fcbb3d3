/*
 * A ResourceManager base that forwards both resource-listing calls to a manager that the subclass
 * supplies.
 */
package dev.altevo.skyme.features.waypointer.compat;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class ResourceManagerCompat implements ResourceManager {
    /**
     * It is read again on every call, so the target can change between calls.
     */
    protected abstract ResourceManager delegate();

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        return delegate().listResources(path, filter);
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        // Unlike listResources, this keeps every pack's resource for each id.
        return delegate().listResourceStacks(path, filter);
    }
}
