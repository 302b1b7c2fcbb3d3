// Stand-in for the NEU item-repo parser (library not available here): the item overlay files of itemsOverlay/<version>/, newest version per item.
package io.github.moulberry.repo.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import io.github.moulberry.repo.NEURepository;

public final class ItemOverlays {
    private final NEURepository repository;
    private volatile List<ItemOverlayFile> files = List.of();

    private ItemOverlays(NEURepository repository) {
        this.repository = repository;
    }

    public static ItemOverlays forRepo(NEURepository repository) {
        ItemOverlays overlays = new ItemOverlays(repository);
        repository.registerReloadListener(overlays::rebuild);
        return overlays;
    }

    private void rebuild() {
        Path folder = repository.getBaseFolder().resolve("itemsOverlay");
        if (!Files.isDirectory(folder)) {
            files = List.of();
            return;
        }
        try (Stream<Path> paths = Files.walk(folder, 2)) {
            files = paths.filter(Files::isRegularFile)
                    .filter(path -> path.getParent().getFileName().toString().matches("\\d+"))
                    .map(path -> {
                        String name = path.getFileName().toString();
                        int dot = name.lastIndexOf('.');
                        return new ItemOverlayFile(Integer.parseInt(path.getParent().getFileName().toString()),
                                dot > 0 ? name.substring(0, dot) : name, path);
                    })
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Item id to its overlay file of the highest version not above the given one. */
    public Map<String, ItemOverlayFile> getMostUpToDateCompatibleWith(int version) {
        Map<String, ItemOverlayFile> best = new HashMap<>();
        for (ItemOverlayFile file : files) {
            if (file.version() > version) continue;
            best.merge(file.itemId(), file, (a, b) -> a.version() >= b.version() ? a : b);
        }
        return best;
    }

    public record ItemOverlayFile(int version, String itemId, Path path) {
    }
}
