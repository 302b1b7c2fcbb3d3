/*
 * Creates the upload, library and cache folders, with any missing parents; folders that already
 * exist are left as they are. A failure is only logged, so start-up carries on without them.
 */
package dev.altevo.skyme.features.capes;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.nio.file.Files;

/** Makes sure the folders the cape store and cache live in exist. */
public final class CapePack {
    private CapePack() {
    }

    public static void ensure() {
        try {
            Files.createDirectories(CapeStore.uploadedDir());
            Files.createDirectories(CapeStore.libraryDir());
            Files.createDirectories(CapeCatalog.cacheDir());
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] Capes: could not create the cape folders", e);
        }
    }
}
