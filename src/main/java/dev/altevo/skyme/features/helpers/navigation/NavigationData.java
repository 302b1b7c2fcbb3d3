/*
 * Loads one JSON document through a Codec into a value of type T, starting from the defaults given
 * to the constructor. load reads the file from the skyme config directory or, when that file is
 * absent, the same name in the sibling skyblocker directory, and an imported file is written
 * straight back to the skyme path. save writes only after load or setDataForTesting has set
 * loaded, and init ties save to client shutdown before loading.
 */
package dev.altevo.skyme.features.helpers.navigation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.altevo.skyme.SkyMe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Small JSON document manager for a file under {@code config/skyme}, falling back to importing the
 * same file from {@code config/skyblocker}. Broken SkyMe files are copied to a {@code .broken} backup.
 */
public final class NavigationData<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;
    private final Path skyblockerFile;
    private final Codec<T> codec;
    private T data;
    /**
     * Gate for save: false until a load has run, so a save triggered earlier cannot overwrite the
     * file with the defaults.
     */
    private boolean loaded;

    public NavigationData(String fileName, Codec<T> codec, T defaults) {
        Path config = FabricLoader.getInstance().getConfigDir();
        this.file = config.resolve("skyme").resolve(fileName);
        this.skyblockerFile = config.resolve("skyblocker").resolve(fileName);
        this.codec = codec;
        this.data = defaults;
    }

    public void init() {
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> save());
        load();
    }

    public void load() {
        // Prefers the skyme file; with neither file present source is null and the data stays as
        // it was.
        Path source = Files.isRegularFile(file) ? file : Files.isRegularFile(skyblockerFile) ? skyblockerFile : null;
        boolean imported = source == skyblockerFile;
        if (source != null) {
            try (BufferedReader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
                DataResult<T> result = codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader));
                // A parse error is logged, and any partial result the codec still produces
                // replaces the data.
                result.resultOrPartial(error -> SkyMe.LOGGER.error("[SkyMe] Failed to parse {}: {}", source, error))
                        .ifPresent(parsed -> data = parsed);
                // Only the skyme file is copied aside on failure; the file in the other directory
                // is never written.
                if (result.isError() && source == file) backup();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Failed to load {}", source, e);
                if (source == file) backup();
            }
        }
        // Set even after a failed parse, so a later save writes the current data, defaults or
        // partial, over the broken file, whose copy remains as .broken.
        loaded = true;
        // An import is saved at once, so on the next load the skyme file is found first.
        if (imported) {
            SkyMe.LOGGER.info("[SkyMe] Imported {} from Skyblocker", file.getFileName());
            save();
        }
    }

    private void backup() {
        try {
            // Replaces any earlier .broken copy, so only the latest broken file is kept.
            Files.copy(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to back up {}", file, e);
        }
    }

    public void save() {
        if (!loaded) return;
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // getOrThrow turns an encoding error into an exception, which the catch below
                // logs.
                GSON.toJson(codec.encodeStart(JsonOps.INSTANCE, data).getOrThrow(), writer);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save {}", file, e);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public T getData() {
        return data;
    }

    /** Replaces the data (saved on the next save). */
    void setData(T data) {
        this.data = data;
    }

    void setDataForTesting(T data) {
        // Also sets loaded so save works without a prior load.
        this.data = data;
        this.loaded = true;
    }
}
