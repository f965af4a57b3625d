// Stand-in for Minecraft's SyncedDataHolder: an owner of synced entity data, told when a value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
