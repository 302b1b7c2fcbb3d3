/*
 * Keeps copies of the mod's JSON settings file: timestamped backups and user-named presets, each
 * in its own folder beside the live config. backup() flushes the config manager, skips when the
 * newest backup already matches, copies the file under a unique stamped name, then trims old
 * backups. apply() checks that a candidate is a JSON object, saves and backs up the current state,
 * overwrites the live file and reloads it. differences() walks a saved file against the live
 * config and counts the setting paths that differ. init() takes a backup at once and registers
 * another for client shutdown.
 */
package dev.altevo.skyme.features.misc.hudqol;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

public final class SettingsBackups {

    /**
     * The pattern always yields 15 characters, which stampOf and backupDate rely on when cutting
     * the stamp out of a file name.
     */
    static final java.time.format.DateTimeFormatter FILE_FORMAT = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    static final java.time.format.DateTimeFormatter DISPLAY_FORMAT = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final String BASE_NAME = "skyme";

    private static final String EXTENSION = ".json";

    private static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve(BASE_NAME + EXTENSION);

    private static final Path BACKUP_DIR = FabricLoader.getInstance().getConfigDir().resolve(BASE_NAME).resolve("backups");

    private static final Path PRESET_DIR = FabricLoader.getInstance().getConfigDir().resolve(BASE_NAME).resolve("presets");

    private SettingsBackups() {
    }

    static void init() {
        autoBackup();
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> autoBackup());
    }

    private static HudQolConfig.Backups config() {
        return SkyMeConfigManager.get().misc.hudQol.backups;
    }

    public static void autoBackup() {
        if (config().autoBackups) backup();
    }

    /**
     * Snapshot the on-disk config. Returns null when there is no config file
     * yet, or when the newest backup is already identical (startup and quit
     * both fire on the same untouched files).
     */
    public static @Nullable Path backup() {
        try {
            SkyMeConfigManager.flush(); // make sure the disk copy is current
            if (!Files.exists(CONFIG_FILE)) return null;
            Files.createDirectories(BACKUP_DIR);

            List<Path> existing = listBackups();
            // listBackups sorts newest first, so getFirst is the latest backup; mismatch returns
            // -1 only when both files have identical bytes.
            if (!existing.isEmpty() && Files.mismatch(CONFIG_FILE, existing.getFirst()) == -1L) return null;

            Path target = BACKUP_DIR.resolve(BASE_NAME + "_" + FILE_FORMAT.format(java.time.LocalDateTime.now()) + EXTENSION);
            // Two backups in the same second would share a name, so a suffix is appended (_2, then
            // _3, and so on) until the name is free; now() is re-read each time, so the suffix
            // attaches to whatever second is current.
            for (int n = 2; Files.exists(target); n++) {
                target = BACKUP_DIR.resolve(BASE_NAME + "_" + FILE_FORMAT.format(java.time.LocalDateTime.now()) + "_" + n + EXTENSION);
            }
            Files.copy(CONFIG_FILE, target, StandardCopyOption.REPLACE_EXISTING);
            cleanOldBackups();
            return target;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to back up the settings", e);
            return null;
        }
    }

    /**
     * Orders by the 15-character stamp and then the same-second index, reversed so the newest is
     * first; an unsuffixed file counts as index 1, so stamp_2 sorts ahead of the bare stamp.
     */
    public static List<Path> listBackups() throws IOException {
        return list(BACKUP_DIR, p -> {
            String name = p.getFileName().toString();
            return name.startsWith(BASE_NAME + "_") && name.endsWith(EXTENSION);
        }).stream().sorted(java.util.Comparator.comparing((Path p) -> stampOf(p))
                .thenComparingInt(SettingsBackups::sameSecondIndex)
                .reversed()).toList();
    }

    private static String stampOf(Path p) {
        String name = p.getFileName().toString();
        // Strips the prefix and extension; callers only pass names that passed the listBackups
        // filter, so both are present.
        String stem = name.substring((BASE_NAME + "_").length(), name.length() - EXTENSION.length());
        return stem.length() >= 15 ? stem.substring(0, 15) : stem;
    }

    private static int sameSecondIndex(Path p) {
        String name = p.getFileName().toString();
        String stem = name.substring((BASE_NAME + "_").length(), name.length() - EXTENSION.length());
        // A stem with no "_n" after the 15-character stamp, or with a non-numeric tail, is treated
        // as the first backup of that second.
        if (stem.length() <= 16 || stem.charAt(15) != '_') return 1;
        try {
            return Integer.parseInt(stem.substring(16));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static List<Path> listPresets() throws IOException {
        return list(PRESET_DIR, p -> p.getFileName().toString().endsWith(EXTENSION)).stream()
                .sorted(java.util.Comparator.comparing(p -> p.getFileName().toString().toLowerCase(java.util.Locale.ROOT)))
                .toList();
    }

    private static List<Path> list(Path dir, java.util.function.Predicate<Path> filter) throws IOException {
        // A missing folder gives an empty list rather than an exception.
        if (!Files.isDirectory(dir)) return List.of();
        // try-with-resources closes the directory stream, which Files.list leaves open otherwise.
        try (var stream = Files.list(dir)) {
            return stream.filter(Files::isRegularFile)
                    .filter(filter)
                    .sorted(java.util.Comparator.reverseOrder())
                    .toList();
        }
    }

    private static void cleanOldBackups() throws IOException {
        List<Path> backups = listBackups();
        // Keeps the newest maxBackups entries and deletes the rest, with a floor of one; for
        // example maxBackups 5 with 7 backups deletes indices 5 and 6, and maxBackups 0 still
        // keeps the newest.
        for (int i = Math.max(1, config().maxBackups); i < backups.size(); i++) {
            try {
                Files.deleteIfExists(backups.get(i));
            } catch (IOException e) {
                SkyMe.LOGGER.error("[SkyMe] Failed to delete old settings backup {}", backups.get(i), e);
            }
        }
    }

    /** Snapshot the current config, then adopt the given file’s contents. */
    public static boolean apply(Path file) {
        try {
            // Rejects the file before anything on disk changes, so an unreadable candidate leaves
            // the live config untouched.
            if (!isValid(file)) return false;
            // save writes in-memory settings so the backup captures them; a failed backup only
            // returns null and does not stop the apply.
            SkyMeConfigManager.save();
            backup();
            SkyMeConfigManager.flush();
            Files.copy(file, CONFIG_FILE, StandardCopyOption.REPLACE_EXISTING);
            // Reloads the copied file into memory so the live settings match what is now on disk.
            SkyMeConfigManager.load();
            return true;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load settings from {}", file, e);
            return false;
        }
    }

    static boolean isValid(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Only a top-level JSON object passes; arrays, primitives and parse or read errors all
            // give false.
            return JsonParser.parseReader(reader).isJsonObject();
        } catch (Exception e) {
            return false;
        }
    }

    /** Null for names that are empty once sanitised, or when saving fails. */
    public static @Nullable Path savePreset(String name) {
        String filename = presetFileName(name);
        if (filename == null) return null;
        try {
            SkyMeConfigManager.save();
            SkyMeConfigManager.flush();
            Files.createDirectories(PRESET_DIR);
            Path target = PRESET_DIR.resolve(filename);
            // A preset whose sanitised name already exists is overwritten.
            Files.copy(CONFIG_FILE, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the settings preset {}", name, e);
            return null;
        }
    }

    static @Nullable String presetFileName(String raw) {
        // Drops slashes, backslashes, characters that are reserved in file names, and control
        // characters, then trims; for example "a/b:c" becomes "abc.json".
        String name = raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        // Caps the name at 48 characters and trims again, since the cut can leave trailing spaces.
        if (name.length() > 48) name = name.substring(0, 48).trim();
        // "." and ".." would resolve to the folder itself or its parent, so they are refused like
        // empty names.
        return name.isEmpty() || name.equals(".") || name.equals("..") ? null : name + EXTENSION;
    }

    public static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to delete {}", file, e);
        }
    }

    public static String presetName(Path file) {
        String name = file.getFileName().toString();
        return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    public static String backupDate(Path file) {
        String name = presetName(file);
        // Takes the 15 characters after the prefix; shorter names get an empty stamp, which fails
        // parsing and falls back to the plain file name, as presets do.
        String stamp = name.length() >= (BASE_NAME + "_").length() + 15
                ? name.substring((BASE_NAME + "_").length(), (BASE_NAME + "_").length() + 15) : "";
        try {
            return DISPLAY_FORMAT.format(java.time.LocalDateTime.parse(stamp, FILE_FORMAT));
        } catch (java.time.format.DateTimeParseException e) {
            return presetName(file);
        }
    }

    /** Number of setting paths that differ from the live config, or -1 if unreadable. */
    public static int differences(Path file) {
        // Flushes first so the live file on disk reflects current settings before it is read.
        SkyMeConfigManager.flush();
        try (Reader oldReader = Files.newBufferedReader(file, StandardCharsets.UTF_8);
             Reader newReader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            // A set, so a path reached twice is counted once.
            Set<String> diffs = new HashSet<>();
            // The given file is the left side, so only paths it contains are counted; keys present
            // only in the live config add nothing.
            findDiffs("", JsonParser.parseReader(oldReader), JsonParser.parseReader(newReader), diffs);
            return diffs.size();
        } catch (Exception e) {
            return -1;
        }
    }

    private static void findDiffs(String path, @Nullable JsonElement left, @Nullable JsonElement right, Set<String> diffs) {
        // A value with nothing on the left is not a difference by these rules.
        if (left == null) {
            return;
        }
        if (left.equals(right)) return;
        // When the right side lacks the key it is null, which falls through to the final branch
        // and records the path; for example left {"a":1,"b":{"c":2}} against right
        // {"a":1,"b":{"c":3}} records only "b.c".
        if (left.isJsonObject() && right != null && right.isJsonObject()) {
            for (var entry : left.getAsJsonObject().entrySet()) {
                findDiffs(path.isEmpty() ? entry.getKey() : path + "." + entry.getKey(),
                        entry.getValue(), right.getAsJsonObject().get(entry.getKey()), diffs);
            }
        } else if (left.isJsonArray() && right != null && right.isJsonArray()) {
            // Walks the left array's length only; extra elements on the right are not counted, and
            // missing ones compare against null.
            for (int i = 0; i < left.getAsJsonArray().size(); i++) {
                JsonElement r = i < right.getAsJsonArray().size() ? right.getAsJsonArray().get(i) : null;
                findDiffs(path + "[" + i + "]", left.getAsJsonArray().get(i), r, diffs);
            }
        } else {
            // A type mismatch or differing primitive records the path; at the top level that path
            // is the empty string.
            diffs.add(path);
        }
    }

    public static Path backupDir() {
        return BACKUP_DIR;
    }
}
