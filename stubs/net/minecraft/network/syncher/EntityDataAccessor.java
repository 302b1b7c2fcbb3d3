// Stand-in for Minecraft's EntityDataAccessor (game not available here): the key (id) of one synced entity data value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
