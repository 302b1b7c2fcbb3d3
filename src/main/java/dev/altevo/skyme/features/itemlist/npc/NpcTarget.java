package dev.altevo.skyme.features.itemlist.npc;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One NPC entry of the item list: where the NPC stands, the island and warp to reach it, and,
 * where known, its route-map node name, repo mob key and NEU item id.
 */
public record NpcTarget(
    String name,
    String island,
    String islandName,
    @Nullable String warp,
    Vec3 position,
    @Nullable String graphNodeName,
    @Nullable String mobKey,
    @Nullable String neuId
) {

    /** The name with its island, as the list shows it. */
    public String displayName() {
        // An island-less target shows as "Name ( - NPC)", because islandName is empty.
        return name + " (" + islandName + " - NPC)";
    }

    /** Sort key: the upper-case name with an {@code _NPC} suffix, then the island. */
    public String sortId() {
        // For example "Mr. Toby" on HUB gives "MR_TOBY_NPC;HUB". Each run of other characters
        // becomes a single "_".
        return name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_") + "_NPC;" + island;
    }
}
