// Stand-in for Fabric API's event factory (library not available here): builds events whose invoker is rebuilt from the ordered listener array.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }

    private static final class ArrayBackedEvent<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        private final Map<Identifier, List<T>> listeners = new LinkedHashMap<>();
        /** For each phase, the phases that must run before it. */
        private final Map<Identifier, Set<Identifier>> before = new LinkedHashMap<>();

        ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            listeners.put(DEFAULT_PHASE, new ArrayList<>());
            rebuild();
        }

        @Override
        public synchronized void register(Identifier phase, T listener) {
            if (phase == null || listener == null) throw new NullPointerException("phase and listener must not be null");
            listeners.computeIfAbsent(phase, _ -> new ArrayList<>()).add(listener);
            rebuild();
        }

        @Override
        public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
            // A null second phase is not refused here: it becomes a map key. Fabric API throws
            // NullPointerException for a null phase on either side.
            if (first.equals(second)) throw new IllegalArgumentException("A phase cannot be ordered against itself: " + first);
            listeners.computeIfAbsent(first, _ -> new ArrayList<>());
            listeners.computeIfAbsent(second, _ -> new ArrayList<>());
            before.computeIfAbsent(second, _ -> new LinkedHashSet<>()).add(first);
            rebuild();
        }

        /** Orders the phases so each runs after those ordered before it (first-seen order otherwise). */
        private List<Identifier> orderedPhases() {
            List<Identifier> order = new ArrayList<>();
            Set<Identifier> done = new LinkedHashSet<>();
            Set<Identifier> visiting = new LinkedHashSet<>();
            for (Identifier phase : listeners.keySet()) visit(phase, done, visiting, order);
            return order;
        }

        private void visit(Identifier phase, Set<Identifier> done, Set<Identifier> visiting, List<Identifier> order) {
            if (done.contains(phase) || !visiting.add(phase)) return; // a cycle is broken where it closes
            for (Identifier earlier : before.getOrDefault(phase, Set.of())) visit(earlier, done, visiting, order);
            visiting.remove(phase);
            done.add(phase);
            order.add(phase);
        }

        @SuppressWarnings("unchecked")
        private void rebuild() {
            List<T> all = new ArrayList<>();
            for (Identifier phase : orderedPhases()) all.addAll(listeners.get(phase));
            T[] array = (T[]) Array.newInstance(type, all.size());
            invoker = invokerFactory.apply(all.toArray(array));
        }
    }
}
