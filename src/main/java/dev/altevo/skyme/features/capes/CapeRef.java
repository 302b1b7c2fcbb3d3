/*
 * Holds a cape selection as a kind and an id, and converts between that pair and text of the form
 * kind:id. Every route through of checks the id against the pattern for its kind, so a null,
 * unknown or malformed value ends up as NO_CAPE rather than an error.
 */
package dev.altevo.skyme.features.capes;

import java.util.regex.Pattern;

/**
 * A selected cape, encoded as {@code kind:id}. Validation is strict: anything outside
 * the id grammar for its kind becomes {@link #NO_CAPE}.
 */
public record CapeRef(String kind, String id) {

    public static final String NONE = "none";
    public static final String BUILTIN = "builtin";
    public static final String OFFICIAL = "official";
    public static final String UPLOAD = "upload";
    public static final String OWNED = "owned";
    public static final String COMMUNITY = "community";
    public static final String LIBRARY = "library";

    public static final CapeRef NO_CAPE = new CapeRef(NONE, "");

    /**
     * Catalog ids allow lowercase letters, digits and underscores; upload ids also allow dashes;
     * owned ids take 32 to 36 hex digits or dashes, the length of a UUID written with or without
     * dashes.
     */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_]{1,40}$");
    public static final Pattern UPLOAD_ID = Pattern.compile("^[a-z0-9_-]{1,48}$");
    public static final Pattern OWNED_ID = Pattern.compile("^[0-9a-fA-F-]{32,36}$");

    /**
     * Any unlisted kind, "none" included, gives NO_CAPE; for example of("upload", "my-cape") is
     * kept, while of("builtin", "my-cape") becomes NO_CAPE because ID has no dash.
     */
    public static CapeRef of(String kind, String id) {
        if (kind == null || id == null) return NO_CAPE;
        var valid = switch (kind) {
            case BUILTIN, OFFICIAL, COMMUNITY -> ID.matcher(id).matches();
            case UPLOAD, LIBRARY -> UPLOAD_ID.matcher(id).matches();
            case OWNED -> OWNED_ID.matcher(id).matches();
            default -> false;
        };
        return valid ? new CapeRef(kind, id) : NO_CAPE;
    }

    /** A bare catalog id is read as builtin. */
    public static CapeRef parse(String value) {
        if (value == null) return NO_CAPE;
        int colon = value.indexOf(':');
        if (colon < 0) return value.equals(NONE) ? NO_CAPE : of(BUILTIN, value);
        // Only the first colon splits, so "upload:a:b" gives id "a:b", which fails UPLOAD_ID and
        // becomes NO_CAPE.
        return of(value.substring(0, colon), value.substring(colon + 1));
    }

    public boolean isNone() {
        return kind.equals(NONE);
    }

    @Override
    public String toString() {
        // Printing NO_CAPE as "none" lets parse map it back to NO_CAPE.
        return isNone() ? NONE : kind + ":" + id;
    }
}
