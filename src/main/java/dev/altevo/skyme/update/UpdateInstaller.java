package dev.altevo.skyme.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Downloads the update, checks its SHA-256 and metadata, stages it and starts the script that replaces the SkyMe jar
 * (see {@link SwapPlan}).
 */
public final class UpdateInstaller {

    private UpdateInstaller() {
    }

    public static final String STAGING_DIR = "skyme-update";
    static final String BACKUP_NAME = "previous-skyme.jar.bak";

    public record Staged(String version, Path staged, SwapPlan plan) {
    }

    /**
     * 64 MiB = 67,108,864 bytes, the download cap.
     */
    static final long MAX_DOWNLOAD_BYTES = 64L * 1024 * 1024;

    /**
     * Downloads the SkyMe jar from the website and verifies it before it is staged: the SHA-256 published by the
     * website, the Fabric mod metadata (id "skyme"), and an exact match of the jar's version with the version the
     * website advertises. When the website advertises a newer version than the given release, the release is
     * fetched again.
     */
    static Staged downloadAndStage(UpdateSource.Http http, UpdateSource.Release preFetched, Path installedJar,
            String minecraftVersion, long pid, boolean windowsScript) throws IOException {
        // A development build runs from class folders rather than a jar and can't be swapped.
        if (!Files.isRegularFile(installedJar) || !installedJar.getFileName().toString()
                .toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new IOException("SkyMe isn't running from a jar (development build)");
        }
        Path modsDir = installedJar.toAbsolutePath().getParent();
        // Staging lives in the game folder beside the mods folder, not inside it.
        Path gameDir = modsDir.getParent();
        if (gameDir == null) {
            throw new IOException("Can't find the folder above the mods folder");
        }

        UpdateSource.SiteFile site = UpdateSource.fetchSite(http);
        UpdateSource.Release release = preFetched;
        // The pre-fetched release may be older than what the website now serves, so the release is
        // fetched again.
        if (Versions.isNewer(site.version(), release.version())) {
            release = UpdateSource.fetch(http, release.version(), minecraftVersion);
        }
        // Even after the refetch, the website and release versions must be exactly equal.
        if (Versions.compare(site.version(), release.version()) != 0) {
            throw new IOException("The website has SkyMe " + site.version()
                    + ", but the release is " + release.version() + "; try again later");
        }
        if (!site.minecraft().equals(minecraftVersion)) {
            throw new IOException("SkyMe " + site.version()
                    + " is for Minecraft " + site.minecraft());
        }
        // Without a published hash the download can't be verified, so nothing is downloaded.
        if (site.sha256() == null) {
            throw new IOException("The website published no SHA-256 for " + site.file());
        }

        Path stagingDir = gameDir.resolve(STAGING_DIR);
        Files.createDirectories(stagingDir);
        // The download is written to ".part" and only gets the ".update" name after all checks
        // pass, so a half-written file never carries that name.
        Path part = stagingDir.resolve(site.file() + ".part");
        Path staged = stagingDir.resolve(site.file() + ".update");
        // On any failure the partial download is removed and nothing is staged.
        try {
            Files.deleteIfExists(part);
            http.download(site.url(), part, MAX_DOWNLOAD_BYTES);
            // HexFormat gives lowercase hex, and the comparison is case-sensitive.
            if (!sha256(part).equals(site.sha256())) {
                throw new IOException("The download is damaged (SHA-256 mismatch), nothing was changed");
            }
            checkJar(part, site.version());
            // REPLACE_EXISTING overwrites an ".update" file left by an earlier attempt.
            Files.move(part, staged, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(part);
            if (failure instanceof IOException io) {
                throw io;
            }
            // Zip and JSON errors (for example a non-string "id") arrive as runtime exceptions.
            // Wrapping them lets callers handle only IOException.
            throw new IOException("The download couldn't be checked: " + failure.getMessage(), failure);
        }

        // The new jar takes the website's file name in the mods folder, which can differ from the
        // installed jar's name. The old jar goes to the backup.
        SwapPlan plan = new SwapPlan(installedJar.toAbsolutePath(), staged,
                modsDir.resolve(site.file()), stagingDir.resolve(BACKUP_NAME), pid, windowsScript);
        return new Staged(site.version(), staged, plan);
    }

    /**
     * Writes the script into the staging folder.
     */
    static Path writeScript(SwapPlan plan) throws IOException {
        Path script = plan.staged().getParent().resolve(plan.scriptName());
        Files.writeString(script, plan.script(), StandardCharsets.UTF_8);
        if (!plan.windows()) {
            // Not required for starting it, since the command runs the file through /bin/sh.
            script.toFile().setExecutable(true);
        }
        return script;
    }

    /**
     * Writes the script and starts it in the background.
     */
    static void launch(SwapPlan plan) throws IOException {
        Path script = writeScript(plan);
        new ProcessBuilder(plan.command(script.getParent()))
                .directory(script.getParent().toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            // read returns -1 only at end of stream.
            for (int read; (read = in.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IOException(failure);
        }
    }

    /**
     * The downloaded jar must be the matching SkyMe release: Fabric mod metadata with the id "skyme" and exactly the
     * expected version.
     */
    static void checkJar(Path jar, String expectedVersion) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                throw new IOException("The download isn't a Fabric mod");
            }
            JsonElement parsed;
            try (InputStream in = zip.getInputStream(entry)) {
                parsed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            if (!(parsed instanceof JsonObject metadata)
                    || !metadata.has("id") || !metadata.get("id").getAsString().equals("skyme")) {
                throw new IOException("The download isn't SkyMe");
            }
            // A missing version becomes an empty string and is compared like any other.
            String version = metadata.has("version") ? metadata.get("version").getAsString() : "";
            if (Versions.compare(version, expectedVersion) != 0) {
                throw new IOException("The download is SkyMe " + version + ", not " + expectedVersion);
            }
        } catch (ZipException garbage) {
            // The download isn't a zip archive at all.
            throw new IOException("The download isn't a valid jar");
        }
    }
}
