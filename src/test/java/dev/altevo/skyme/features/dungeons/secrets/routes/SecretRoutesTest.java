/*
 * Points SecretRoutes.file at a temp file holding cut-off JSON and saves. It then checks that the
 * unreadable text was copied unchanged to secret-routes.json.broken beside it. finally puts the
 * original path back through resetForTesting.
 */
package dev.altevo.skyme.features.dungeons.secrets.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The routes file the recorder writes. */
class SecretRoutesTest {
    @Test
    void anUnreadableRoutesFileIsKeptWhenTheStoreIsSaved() throws IOException {
        Path original = SecretRoutes.file;
        Path file = Files.createTempDirectory("skyme-routes").resolve("secret-routes.json");
        String broken = "{\"room\": [{\"marks\": [";
        Files.writeString(file, broken, StandardCharsets.UTF_8);
        try {
            SecretRoutes.resetForTesting(file);
            SecretRoutes.save();
            assertEquals(broken, Files.readString(file.resolveSibling("secret-routes.json.broken"), StandardCharsets.UTF_8));
        } finally {
            SecretRoutes.resetForTesting(original);
        }
    }
}
