// Stand-in for the NEU item-repo parser (library not available here): the items of the repo, read from items/*.json and keyed by their id.
package io.github.moulberry.repo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import io.github.moulberry.repo.data.NEUItem;

public final class NEUItems {
    private final NEURepository repository;
    private Map<String, NEUItem> items = Map.of();

    NEUItems(NEURepository repository) {
        this.repository = repository;
    }

    void reload() {
        Path folder = repository.getBaseFolder().resolve("items");
        Map<String, NEUItem> loaded = new LinkedHashMap<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path path : files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    NEUItem item = NEUItem.parse(new NEURepoFile(repository, path).json(com.google.gson.JsonObject.class));
                    loaded.put(item.getSkyblockItemId(), item);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        items = Collections.unmodifiableMap(loaded);
    }

    public Map<String, NEUItem> getItems() {
        return items;
    }

    public NEUItem getItemBySkyblockId(String skyblockId) {
        return items.get(skyblockId);
    }
}
