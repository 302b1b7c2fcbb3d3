// Stand-in for Minecraft's SyncedDataHolder (game not available here): an owner of synced entity data, told when a value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
