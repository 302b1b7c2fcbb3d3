// Stand-in for Fabric API's event (library not available here): listeners kept per phase, phases ordered, one invoker over them all.
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.Identifier;

public abstract class Event<T> {
    /** The phase a listener joins when none is named. */
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    protected volatile T invoker;

    /** The single object that calls every listener in phase order. */
    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public abstract void register(Identifier phase, T listener);

    /** Makes listeners of {@code first} run before those of {@code second}. */
    public abstract void addPhaseOrdering(Identifier first, Identifier second);
}
