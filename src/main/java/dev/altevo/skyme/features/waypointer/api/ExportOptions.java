/*
 * Options record passed to route export; the compact constructor normalises the label. defaults()
 * keeps every part and uses an empty label.
 */
package dev.altevo.skyme.features.waypointer.api;

/** Which parts of the routes an export keeps, and the label it carries. */
public record ExportOptions(boolean includeNames, boolean includeColors, boolean includeZone, boolean includeRadii,
        boolean includeWaypointFlags, boolean includeGroupMeta, String label) {
    public ExportOptions {
        // A null label becomes the empty string, so exports never carry a null label.
        label = label == null ? "" : label;
    }

    public static ExportOptions defaults() {
        return new ExportOptions(true, true, true, true, true, true, "");
    }
}
