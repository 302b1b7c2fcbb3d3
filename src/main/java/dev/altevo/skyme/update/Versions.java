package dev.altevo.skyme.update;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Versions are {@code MAJOR.MINOR.PATCH[-prerelease][+buildmetadata]}, optionally with a leading
 * {@code v}.
 */
public final class Versions {
    /**
     * For example, skyme-1.2.0-beta.1+26.1.jar yields ["1.2.0-beta.1", "26.1"].
     */
    private static final Pattern JAR_NAME = Pattern.compile(
            "skyme-(\\d+(?:\\.\\d+)*(?:-[0-9A-Za-z.-]+)?)\\+(\\d+(?:\\.\\d+)*)\\.jar");

    private Versions() {}

    /** The comparable core: strips a leading {@code v} and drops build metadata ({@code +...}). */
    public static String core(String version) {
        String v = version.trim();
        // Only one leading v is removed, after trimming.
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int plus = v.indexOf('+');
        return plus >= 0 ? v.substring(0, plus) : v;
    }

    /** The build-metadata slot, or null. */
    public static @Nullable String buildSuffix(String version) {
        int plus = version.indexOf('+');
        // "1.0" and "1.0+" both give null, and "1.0+abc" gives "abc". A leading v is not stripped
        // here.
        return plus < 0 || plus >= version.length() - 1 ? null : version.substring(plus + 1).trim();
    }

    /**
     * Orders two core versions with SemVer precedence: numeric release segments first, and when
     * those match a prerelease sorts below the plain release ({@code 26.1.3-skyme1 < 26.1.3}).
     * Prerelease identifiers compare lexically.
     */
    public static int compare(String a, String b) {
        String ca = core(a), cb = core(b);
        int da = ca.indexOf('-'), db = cb.indexOf('-');
        String ma = da >= 0 ? ca.substring(0, da) : ca;
        String mb = db >= 0 ? cb.substring(0, db) : cb;

        // Missing segments count as 0, so 1.2 equals 1.2.0.
        String[] partsA = ma.split("\\.");
        String[] partsB = mb.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long na = i < partsA.length ? number(partsA[i]) : 0;
            long nb = i < partsB.length ? number(partsB[i]) : 0;
            if (na != nb) return Long.compare(na, nb);
        }
        if (da < 0 && db < 0) return 0;
        if (da < 0) return 1;  // a is release, b is prerelease
        if (db < 0) return -1; // a is prerelease, b is release
        // Case is ignored, so RC1 equals rc1, and beta sorts below rc.
        return ca.substring(da + 1).toLowerCase(Locale.ROOT)
                .compareTo(cb.substring(db + 1).toLowerCase(Locale.ROOT));
    }

    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    public static boolean isValid(String version) {
        // Build metadata and a leading v are stripped before matching, so v1.2+x is valid.
        return version != null && core(version).matches("\\d+(?:\\.\\d+)*(?:-[0-9A-Za-z.-]+)?");
    }

    /** Extracts {@code [version, build]} from a release asset name, or null when it isn't one. */
    public static String @Nullable [] parseJarName(String name) {
        if (name == null) return null;
        Matcher m = JAR_NAME.matcher(name);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    private static long number(String s) {
        try {
            // An empty segment, a non-numeric one, or one too large for a long counts as 0.
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
