// Stand-in for Minecraft's PackRepository (game not available here): the packs offered by its sources and, in order, the ids of those selected.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final List<RepositorySource> sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    public void reload() {
        available.clear();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> available.put(pack.getId(), pack));
        }
        // Unlike the game, whose reload rebuilds the selection from the kept ids and adds any
        // required pack not yet selected, this stub only drops ids that are no longer available;
        // required packs come in only through setSelected.
        selected.removeIf(id -> !available.containsKey(id));
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    /** The named packs that are available, with the required ones (the game's own) kept at their place. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            if (available.containsKey(id) && !selected.contains(id)) selected.add(id);
        }
        for (Pack pack : available.values()) {
            if (pack.isRequired() && !selected.contains(pack.getId())) selected.add(pack.getDefaultPosition() == Pack.Position.BOTTOM ? 0 : selected.size(), pack.getId());
        }
    }

    public boolean addPack(String id) {
        if (!available.containsKey(id) || selected.contains(id)) return false;
        selected.add(id);
        return true;
    }

    public boolean removePack(String id) {
        return selected.remove(id);
    }
}
