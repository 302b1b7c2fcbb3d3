// Stand-in for the NEU item-repo parser (library not available here): one file of the local repo folder, read as JSON with Gson.
package io.github.moulberry.repo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;

public final class NEURepoFile {
    static final Gson GSON = new Gson();

    private final NEURepository repository;
    private final Path fsPath;

    NEURepoFile(NEURepository repository, Path fsPath) {
        this.repository = repository;
        this.fsPath = fsPath;
    }

    public NEURepository getRepository() {
        return repository;
    }

    public Path getFsPath() {
        return fsPath;
    }

    public InputStream stream() throws IOException {
        return Files.newInputStream(fsPath);
    }

    public <T> T json(Class<T> type) {
        try (Reader reader = Files.newBufferedReader(fsPath, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
