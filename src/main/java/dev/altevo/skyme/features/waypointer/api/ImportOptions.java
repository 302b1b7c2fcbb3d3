/*
 * Options record for route import. defaults() keeps each route's own zone and imports it enabled.
 */
package dev.altevo.skyme.features.waypointer.api;

/** How imported routes are added: into a given zone (null keeps their own) and shown or hidden. */
public record ImportOptions(String zoneId, boolean enabled) {
    public static ImportOptions defaults() {
        return new ImportOptions(null, true);
    }
}
