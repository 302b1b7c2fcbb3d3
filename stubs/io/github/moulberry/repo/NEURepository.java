// Stand-in for the NEU item-repo parser (library not available here): a small working reader of a local repo folder (items/*.json, constants/*.json).
package io.github.moulberry.repo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class NEURepository {
    private final Path baseFolder;
    private final List<Runnable> reloadListeners = new ArrayList<>();
    private final NEUItems items = new NEUItems(this);
    private final NEUConstants constants = new NEUConstants(this);

    private NEURepository(Path baseFolder) {
        this.baseFolder = baseFolder;
    }

    public static NEURepository of(Path baseFolder) {
        return new NEURepository(baseFolder);
    }

    public Path getBaseFolder() {
        return baseFolder;
    }

    /** Runs the listener after every reload; used by the caches built for this repository. */
    public void registerReloadListener(Runnable listener) {
        reloadListeners.add(listener);
    }

    /** Reads the items and constants again from the folder, then tells the listeners. */
    public void reload() {
        if (!Files.isDirectory(baseFolder)) {
            throw new UncheckedIOException(new IOException("No repository folder at " + baseFolder));
        }
        items.reload();
        constants.reload();
        reloadListeners.forEach(Runnable::run);
    }

    public NEUItems getItems() {
        return items;
    }

    public NEUConstants getConstants() {
        return constants;
    }

    /** The file at the relative path, or null when it does not exist. */
    public NEURepoFile file(String relativePath) {
        Path path = baseFolder.resolve(relativePath);
        return Files.isRegularFile(path) ? new NEURepoFile(this, path) : null;
    }
}
