package dev.altevo.skyme.features.fonts;

import org.jspecify.annotations.Nullable;

/**
 * Persisted font choices, one per {@link FontPlace} plus an "Everything" fallback.
 *
 * <p>Values: a face id, the special {@link #MINECRAFT} id for the vanilla face, or blank
 * ({@link #SAME}) meaning the place has no choice of its own.
 */
public class FontsConfig {

    /** The vanilla Minecraft font. */
    public static final String MINECRAFT = "minecraft";

    /** No choice of its own for this place. */
    public static final String SAME = "";

    /** Fallback face for every place whose own value is blank. */
    public String everything = MINECRAFT;
    public String menus = SAME;
    public String skyme = SAME;
    public String tooltips = SAME;
    public String chat = SAME;
    public String hud = SAME;
    /** Text rendered in the world. */
    public String world = SAME;

    /** Show faces in their genuine styles. */
    public boolean realStyles = true;

    /** Font scale as a percentage of normal text size (100 = normal). */
    public int size = 100;

    /** The stored value for a destination (may be blank / "same"). */
    public String get(FontPlace place) {
        // No default branch: this switch expression must cover every FontPlace, so adding a
        // constant won't compile until it gets a case here.
        String f = switch (place) {
            case MENUS -> menus;
            case SKYME -> skyme;
            case TOOLTIPS -> tooltips;
            case CHAT -> chat;
            case HUD -> hud;
            case WORLD -> world;
        };
        // A null field reads as SAME, so callers can call isEmpty() without a null check.
        return f == null ? SAME : f;
    }

    /** Write a destination's value. */
    public void set(FontPlace place, String face) {
        switch (place) {
            case MENUS -> menus = face;
            case SKYME -> skyme = face;
            case TOOLTIPS -> tooltips = face;
            case CHAT -> chat = face;
            case HUD -> hud = face;
            case WORLD -> world = face;
        }
    }

    /**
     * Resolve the face a piece should actually be set in: the piece's own choice, else "Everything",
     * else {@code null} (meaning: leave the font as-is — no override). A resolved choice of
     * {@link #MINECRAFT} also gives {@code null}.
     */
    public @Nullable String effective(FontPlace place) {
        String choice = get(place);
        // For example, menus blank with everything "x" gives "x", but menus "minecraft" gives null
        // even when everything is "x", because a place's own choice wins over the fallback.
        if (choice.isEmpty()) choice = everything == null ? MINECRAFT : everything;
        // Nothing to apply → null: either nothing was chosen anywhere, or the face is vanilla.
        return choice.isEmpty() || choice.equals(MINECRAFT) ? null : choice;
    }
}
