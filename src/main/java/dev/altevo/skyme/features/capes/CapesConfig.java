package dev.altevo.skyme.features.capes;

import java.util.ArrayList;
import java.util.List;

/** Persisted cape settings inside the main SkyMe config. */
public class CapesConfig {
    /**
     * When false, Capes.apply leaves every avatar's skin untouched.
     */
    public boolean enabled = true;

    /** Selected cape as a (kind, id) pair: {@link CapeRef}. */
    public String selectedKind = "none";
    /**
     * Kind "none" with an empty id is the no-cape default. fillNulls restores both.
     */
    public String selectedId = "";

    /** Play animated capes. */
    public boolean animate = true;

    /** Explicit ffmpeg binary path, blank when unset. */
    public String ffmpegPath = "";

    /** Favorited and recently used capes. */
    public List<String> favorites = new ArrayList<>();

    public List<String> history = new ArrayList<>();

    /** Official mod cape types already announced to the maintainer. */
    public List<String> acknowledgedOfficial = new ArrayList<>();

    public CapeRef selected() {
        return CapeRef.of(selectedKind, selectedId);
    }

    /**
     * A null input yields fresh defaults. Otherwise, missing strings and lists are filled in place
     * and the same object is returned. Booleans are primitives and need no filling.
     */
    public static CapesConfig fillNulls(CapesConfig data) {
        if (data == null) {
            return new CapesConfig();
        }
        if (data.selectedKind == null) {
            data.selectedKind = "none";
        }
        if (data.selectedId == null) {
            data.selectedId = "";
        }
        if (data.ffmpegPath == null) {
            data.ffmpegPath = "";
        }
        if (data.acknowledgedOfficial == null) {
            data.acknowledgedOfficial = new ArrayList<>();
        }
        if (data.favorites == null) {
            data.favorites = new ArrayList<>();
        }
        if (data.history == null) {
            data.history = new ArrayList<>();
        }
        return data;
    }
}
