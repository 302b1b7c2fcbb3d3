// Stand-in for Minecraft's MapItemSavedData (game not available here): a map's 128x128 colour indexes and its markers by id; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapItemSavedData implements dev.altevo.skyme.mixin.dungeonmap.DungeonMapSavedDataAccessor {
    public byte[] colors = new byte[128 * 128];
    final Map<String, MapDecoration> decorations = new LinkedHashMap<>();

    public Iterable<MapDecoration> getDecorations() {
        return decorations.values();
    }

    public void addDecoration(String id, MapDecoration decoration) {
        // Stores the marker as given; Minecraft's version takes a world position and computes map
        // coordinates.
        decorations.put(id, decoration);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public Map<String, MapDecoration> skyme$getDecorations() {
        return decorations;
    }
}
