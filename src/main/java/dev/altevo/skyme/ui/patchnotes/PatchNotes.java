package dev.altevo.skyme.ui.patchnotes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.update.Versions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The "what's new" log, read from the bundled {@code patch_notes.json} resource.
 */
public final class PatchNotes {
    private static final String RESOURCE = "/assets/skyme/patch_notes.json";

    /**
     * What kind of change a bullet describes.
     */
    public enum Kind {
        ADDED("added", "+"),
        IMPROVED("improved", "▲"),
        CHANGED("changed", "⇄"),
        FIXED("fixed", "✔"),
        REMOVED("removed", "−");

        public final String key;
        public final String symbol;

        Kind(String key, String symbol) {
            this.key = key;
            this.symbol = symbol;
        }

        public Component label() {
            return Component.translatable("skyme.patchNotes.kind." + key);
        }

        /** The tint used for this kind; {@link #FIXED} picks its own per theme. */
        public int color() {
            return switch (this) {
                case ADDED -> SkyMeUi.GOOD;
                case IMPROVED -> SkyMeUi.ACCENT;
                case CHANGED -> SkyMeUi.WARN;
                case FIXED -> SkyMeUi.pick(0xFF7A3FB0, 0xFFC8A2FF);
                case REMOVED -> SkyMeUi.BAD;
            };
        }

        public static int chipText() {
            return SkyMeUi.pick(0xFFFFFFFF, 0xFF101418);
        }
    }

    /** One release worth of notes. */
    public record Version(String version, @Nullable Instant released, String headline, Map<Kind, List<String>> changes) {
        /**
         * Sums bullets across all kinds; zero when no kind has notes.
         */
        public int changeCount() {
            int count = 0;
            for (List<String> bullets : changes.values()) {
                count += bullets.size();
            }
            return count;
        }

        /** The release's calendar date in the player's timezone. */
        public String localDate() {
            // An empty string, not null, when the release time is missing or failed to parse.
            return released == null ? "" : DATE.format(released.atZone(ZoneId.systemDefault()));
        }

        /** The release's time of day in the player's timezone. */
        public String localTime() {
            return released == null ? "" : TIME.format(released.atZone(ZoneId.systemDefault()));
        }

        /**
         * The release as a concise "days ago" phrase relative to {@code today} (both in the
         * player's timezone), or {@code null} when it isn't recent.
         */
        public @Nullable Component relative(LocalDate today) {
            if (released == null) {
                return null;
            }
            // Counts calendar days in the player's zone, not elapsed hours: a release at 23:50 the
            // previous local day gives 1 ("yesterday") even if only minutes have passed.
            long days = ChronoUnit.DAYS.between(released.atZone(ZoneId.systemDefault()).toLocalDate(), today);
            // A release dated after today gives a negative count and is treated as not recent.
            // Only 0 to 13 days, under two weeks, get a phrase.
            if (days < 0 || days > 13) {
                return null;
            }
            if (days == 0) {
                return Component.translatable("skyme.patchNotes.today");
            }
            if (days == 1) {
                return Component.translatable("skyme.patchNotes.yesterday");
            }
            return Component.translatable("skyme.patchNotes.daysAgo", days);
        }
    }

    /**
     * Fixed to English so month abbreviations don't follow the system locale; the day is unpadded
     * and the time is 24-hour.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

    private static @Nullable List<Version> versions;

    private PatchNotes() {
    }

    /** Every release's notes, in the resource's order. */
    public static List<Version> all() {
        // Loaded once on first use and kept, including the empty list from a missing or unreadable
        // resource, so a failed load is not retried until reloadForTesting clears it.
        if (versions == null) {
            versions = load();
        }

        return versions;
    }

    /** This build's notes, or {@code null} when none were written for this version. */
    public static @Nullable Version current() {
        return find(SkyMe.VERSION);
    }

    /** @return one release's notes, or {@code null} when none were written for it. */
    public static @Nullable Version find(String version) {
        String core = Versions.core(version);

        for (Version entry : all()) {
            if (entry.version().equals(core)) {
                return entry;
            }
        }

        return null;
    }

    private static List<Version> load() {
        try (InputStream stream = PatchNotes.class.getResourceAsStream(RESOURCE)) {
            // A missing resource is only a warning, and the log simply shows no versions.
            if (stream == null) {
                SkyMe.LOGGER.warn("[SkyMe] Patch notes not found ({})", RESOURCE);
                return List.of();
            }

            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return parse(JsonParser.parseReader(reader));
            }
        } catch (Exception exception) {
            // A broken resource must never take the game down.
            SkyMe.LOGGER.error("[SkyMe] Failed to read the patch notes", exception);
            return List.of();
        }
    }

    /** Parses the resource's JSON; malformed entries are skipped rather than failing all of them. */
    public static List<Version> parse(JsonElement root) {
        List<Version> parsed = new ArrayList<>();

        // A root that isn't an object, or has no "versions" array, yields an empty list rather
        // than an error.
        if (!root.isJsonObject() || !(root.getAsJsonObject().get("versions") instanceof JsonArray array)) {
            return parsed;
        }

        for (JsonElement element : array) {
            // Non-object elements and objects without a "version" key are skipped silently.
            if (!(element instanceof JsonObject entry) || !entry.has("version")) {
                continue;
            }

            // Both this and find() pass the version through Versions.core, so lookups compare like
            // with like; normalizing on only one side would make every find() miss.
            String version = Versions.core(entry.get("version").getAsString());

            @Nullable Instant released = null;
            if (entry.has("released")) {
                try {
                    // ZonedDateTime.parse expects ISO text with an offset or zone; a bare date or
                    // local date-time throws and the entry keeps a null release.
                    released = ZonedDateTime.parse(entry.get("released").getAsString()).toInstant();
                } catch (Exception ignored) {
                    // Stays null: better an entry with no date than no entry at all.
                    SkyMe.LOGGER.warn("[SkyMe] Patch notes: bad release time for {}", version);
                }
            }

            String headline = entry.has("headline") ? entry.get("headline").getAsString() : "";

            // Only the buckets that actually have notes appear, in Kind order.
            Map<Kind, List<String>> changes = new EnumMap<>(Kind.class);
            for (Kind kind : Kind.values()) {
                if (!(entry.get(kind.key) instanceof JsonArray bullets)) {
                    continue;
                }

                List<String> notes = new ArrayList<>();
                for (JsonElement bullet : bullets) {
                    // Non-primitive bullets become empty strings, and blank or whitespace-only
                    // bullets are dropped after stripping.
                    String note = bullet.isJsonPrimitive() ? bullet.getAsString().strip() : "";
                    if (!note.isEmpty()) {
                        notes.add(note);
                    }
                }

                // A kind appears in the map only with at least one bullet, so callers can treat a
                // present key as non-empty.
                if (!notes.isEmpty()) {
                    changes.put(kind, List.copyOf(notes));
                }
            }

            parsed.add(new Version(version, released, headline, changes));
        }

        // Immutable, since all() hands the same cached list to every caller.
        return List.copyOf(parsed);
    }

    /** For tests: forget the cache so the resource is re-read after it is swapped. */
    public static void reloadForTesting() {
        versions = null;
    }
}
