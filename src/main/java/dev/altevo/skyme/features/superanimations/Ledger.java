package dev.altevo.skyme.features.superanimations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.AsyncFileWriter;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Persistent historical ledger for the Super Animations feature: per-source win/bust counts,
 * streaks, and best-drop stats.
 *
 * <p>Stored in its own JSON file. The in-memory map mirrors the file and is rewritten on every
 * update. All persistent writes go through {@link AsyncFileWriter}.
 */
public final class Ledger {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("superAnimationsLedger.json");

    /** One source's persistent stats. Fields are public for Gson; missing fields default to 0. */
    public static final class Entry {
        /** Times {@link #seen} was recorded for this source. */
        public int seen;
        /** Recorded wins. */
        public int wins;
        /** Recorded busts. */
        public int busts;
        /** Consecutive busts as of the last record. */
        public int bustRun;
        /** Longest observed bust streak. */
        public int longestBustRun;
        /** The most valuable item this source has dropped. */
        public @Nullable String bestDrop;
        /**
         * This is the price of bestDrop, 0 until a positively priced drop is recorded.
         */
        public double bestCoins;
        /** Sum of the positive prices of winning drops. */
        public double totalCoins;
        /** Consecutive wins as of the last record. */
        public int winRun;
        /** Longest observed win streak. */
        public int longestWinRun;
    }

    /** lazy: the first access flushes any still-queued async write before the file is read */
    private static @Nullable Map<String, Entry> entries;

    private Ledger() {
    }

    private static Map<String, Entry> entries() {
        if (entries == null) {
            entries = load();
        }
        return entries;
    }

    private static Map<String, Entry> load() {
        AsyncFileWriter.flush();
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                Map<String, Entry> loaded = GSON.fromJson(reader,
                        new TypeToken<LinkedHashMap<String, Entry>>() {
                        }.getType());
                if (loaded != null) {
                    // A key mapped to null would make getOrDefault in get() return null instead of
                    // the default.
                    loaded.values().removeIf(Objects::isNull); // a null entry can't be upserted
                    return loaded;
                }
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not read the Super Animations ledger", e);
            }
        }
        // A missing, empty or unreadable file starts an empty ledger. The next save replaces the
        // unreadable file.
        return new LinkedHashMap<>();
    }

    private static void save() {
        try {
            // The whole map is serialized again on every update.
            AsyncFileWriter.write(PATH, GSON.toJson(entries()),
                    "[SkyMe] Failed to save the Super Animations ledger");
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the Super Animations ledger", e);
        }
    }

    /** Records one resolved outcome (a win or a bust) plus its most valuable item. */
    public static void record(String source, boolean win, @Nullable String bestDrop, double bestCoins) {
        Entry entry = entries().computeIfAbsent(source, key -> new Entry());
        if (win) {
            entry.wins++;
            // A win ends the bust streak and a bust ends the win streak, so at most one run is
            // non-zero.
            entry.bustRun = 0;
            entry.winRun++;
            entry.longestWinRun = Math.max(entry.longestWinRun, entry.winRun);
            // A win with a zero or negative price still counts toward wins and winRun but adds
            // nothing to totalCoins.
            if (bestCoins > 0) {
                entry.totalCoins += bestCoins;
            }
        } else {
            entry.busts++;
            entry.bustRun++;
            entry.longestBustRun = Math.max(entry.longestBustRun, entry.bustRun);
            entry.winRun = 0;
        }
        // Strict '>' keeps the earlier drop on a tie. Busts can also set the best drop. A null
        // name never replaces it.
        if (bestDrop != null && bestCoins > entry.bestCoins) {
            entry.bestDrop = bestDrop;
            entry.bestCoins = bestCoins;
        }
        save();
    }

    /** Increments the source's seen counter. */
    public static void seen(String source) {
        entries().computeIfAbsent(source, key -> new Entry()).seen++;
        save();
    }

    /** A copy of the whole ledger. */
    public static Map<String, Entry> all() {
        // The map is copied but the Entry objects are shared, so changing one changes the ledger.
        return new LinkedHashMap<>(entries());
    }

    /** One source's entry (an empty default if it has never been recorded). */
    public static Entry get(String source) {
        // The default entry is not stored, so changes to it are lost.
        return entries().getOrDefault(source, new Entry());
    }

    // ========== test support ==========

    /** Resets the ledger to a fresh empty map and saves it. */
    public static void resetForTesting() {
        entries = new LinkedHashMap<>();
        save();
    }
}
