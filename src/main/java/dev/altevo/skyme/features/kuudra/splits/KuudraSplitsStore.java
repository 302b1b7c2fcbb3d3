package dev.altevo.skyme.features.kuudra.splits;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The Kuudra split records: the per-tier personal bests in seconds, keyed "T1".."T5" with
 * the split name (and "Total"), plus a run-history ring buffer the averages column is
 * derived from.
 */
final class KuudraSplitsStore {
    /** Bounded run history. */
    static final int MAX_HISTORY = 100;

    /**
     * Pretty printing keeps the file readable by hand; disabling HTML escaping keeps characters
     * such as = and ' literal.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("kuudra_splits.json");

    static final class Data {
        /** tier key ("T1".."T5") to split name to personal-best seconds. */
        Map<String, Map<String, Float>> personalBests = new LinkedHashMap<>();
        /** Most recent run last, capped at MAX_HISTORY. */
        List<Run> history = new ArrayList<>();
    }

    static final class Run {
        int tier;
        long date;
        /** Split name to time, ms; the run total under KuudraSplits.TOTAL. */
        Map<String, Long> splits = new LinkedHashMap<>();
    }

    private static Data data = new Data();
    private static boolean loaded;

    private KuudraSplitsStore() {}

    static Data get() {
        // Loads once, on first access; every store method goes through here.
        if (!loaded) load();
        return data;
    }

    private static void load() {
        // Set before reading, so a failed read is not retried. The defaults stay and the next save
        // replaces the file.
        loaded = true;
        // A missing file is fine -- saving creates it.
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Data fromFile = GSON.fromJson(reader, Data.class);
            // An empty file parses to null, which keeps the defaults.
            if (fromFile != null) data = fromFile;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to read the Kuudra splits", e);
        }
        // Fields given as explicit nulls in the file are restored here, so callers never see null
        // collections.
        if (data.personalBests == null) data.personalBests = new LinkedHashMap<>();
        if (data.history == null) data.history = new ArrayList<>();
        // Runs without a split map would break averages() and runCount().
        data.history.removeIf(run -> run == null || run.splits == null);
    }

    /** Atomic write-then-rename, so a crash mid-save can't corrupt the records. */
    static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            // The temp file sits beside the target so the rename stays on one filesystem. If
            // atomic moves are unsupported, the save is logged and lost.
            Path tmp = PATH.resolveSibling("kuudra_splits.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                // Going through get() loads the file first, so an early save cannot overwrite it
                // with empty data.
                GSON.toJson(get(), writer);
            }
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the Kuudra splits", e);
        }
    }

    /** The live personal-best map for a tier, created on first use. */
    static Map<String, Float> personalBests(int tier) {
        // Returns the stored map itself; puts on it are persisted by the next save().
        return get().personalBests.computeIfAbsent("T" + tier, key -> new LinkedHashMap<>());
    }

    /** Append a finished run, shedding the oldest past the cap. */
    static void addRun(Run run) {
        List<Run> history = get().history;
        history.add(run);
        // Oldest runs sit first, so removing from the front keeps the newest 100.
        while (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }
    }

    static void clearForTesting() {
        data = new Data();
        // Marked loaded so tests never read the real config file.
        loaded = true;
    }
}
