/*
 * Lets a caller register a Consumer that receives Zone values.
 */
package dev.altevo.skyme.features.waypointer.location;

import dev.altevo.skyme.features.waypointer.core.Zone;

import java.util.function.Consumer;

public interface ZoneSource {
    void register(Consumer<Zone> sink);
}
