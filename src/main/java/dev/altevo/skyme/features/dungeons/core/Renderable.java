package dev.altevo.skyme.features.dungeons.core;

import dev.altevo.skyme.util.render.WorldRender;

/** A feature whose world render needs every frame. Periodic and event-driven per-tick work does NOT
 * use this — it goes through {@link DungeonsUtil#scheduleCyclic} and the {@link DungeonsWorldEvents} hooks. */
public interface Renderable {
    /** Draw this feature into {@code context}. Called every frame; gate inside on the config
     * switch the consumer reads per frame. */
    void extractRendering(WorldRender context);
}
