package dev.altevo.skyme.features.waypointer.api;

/** A zone as other mods see it. */
public record ZoneSnapshot(String id, String displayName) {}
