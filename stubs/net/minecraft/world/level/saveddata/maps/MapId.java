// Stand-in for Minecraft's MapId (game not available here): the number of a filled map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
