package net.galvalor.brecher_trainers.block.entity.component;

/**
 * Callbacks for components that need to interact with the block entity.
 *
 * <p>Components should depend on abstractions, not concrete block entity implementations.
 */
public interface BlockEntityCallbacks {

    /**
     * Marks the block entity as changed, triggering save to disk.
     */
    void markDirty();

    /**
     * Syncs block entity state to all tracking clients.
     */
    void syncToClients();
}
