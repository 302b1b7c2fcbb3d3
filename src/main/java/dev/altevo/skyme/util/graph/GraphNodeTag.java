/*
 * Lists the node kinds, each with a shown name and a colour, and derives each kind's name in the
 * graph file from its constant name. Lookups by file name scan every constant ignoring case, so
 * Small_Area and small_area both find SMALL_AREA, and an unknown name gives null.
 */
package dev.altevo.skyme.util.graph;

import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The kinds of place an island graph node can be tagged with. A graph file names them by
 * {@link #internalName} (the constant's name in lower case, for example "small_area").
 */
public enum GraphNodeTag {
    NPC("§eNPC", 0xFFFFFF55),
    AREA("§aArea", 0xFF55FF55),
    SMALL_AREA("§2Small Area", 0xFF00AA00),
    POI("§dPoint of Interest", 0xFFFF55FF),
    GRIND_MOBS("§cMob Spawn Area", 0xFFFF5555),
    HIDEYHO_LOCATION("§bHideyho Spot", 0xFF55FFFF);

    /** The tags a single /smnav target may carry; nodes with none of them are not listed. */
    public static final Set<GraphNodeTag> SINGLE_NAVIGATION_TAGS = Set.of(NPC, AREA, SMALL_AREA, POI);

    /** The name shown to the player, with its colour code. */
    public final String displayName;
    public final String internalName;
    private final int argb;

    GraphNodeTag(String displayName, int argb) {
        this.displayName = displayName;
        // Lower-cased with Locale.ROOT so the result does not depend on the user's locale.
        this.internalName = name().toLowerCase(Locale.ROOT);
        this.argb = argb;
    }

    /** The tag's colour as an opaque ARGB value, for routes and highlights of this kind. */
    public int argb() {
        return argb;
    }

    /** The tag a graph file names, or null for a tag this client does not know. */
    public static @Nullable GraphNodeTag byInternalName(String internalName) {
        for (GraphNodeTag tag : values()) {
            if (tag.internalName.equalsIgnoreCase(internalName)) {
                return tag;
            }
        }
        return null;
    }
}
