package net.galvalor.brecher_trainers.block.entity;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Base class for block entities that need server-client data synchronization.
 *
 * <p>This class provides:
 * <ul>
 *   <li>{@link #method_38235()} - Returns vanilla update packet</li>
 *   <li>{@link #method_16887} - Returns NBT for sync packets</li>
 *   <li>{@link #handleUpdateTag} - Applies sync NBT on client</li>
 * </ul>
 *
 * <p>Extend this class instead of BlockEntity for any block that needs client sync.
 */
public abstract class SyncedBlockEntity extends class_2586 {

    /**
     * Creates a new synced block entity.
     *
     * @param type The block entity type
     * @param pos The block position
     * @param state The block state
     */
    public SyncedBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    @Override
    public class_2596<class_2602> method_38235() {
        // The sync packet is built from this entity; the class note ties its data to method_16887
        // below.
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // The sync tag carries whatever method_11007 writes into a fresh tag, so every field saved
        // there is also sent to clients.
        class_2487 tag = new class_2487();
        method_11007(tag, registries);
        return tag;
    }

    public void handleUpdateTag(class_2487 tag, class_7225.class_7874 registries) {
        // Received sync data goes through the same path as a load, so every field must read back
        // in the form method_11007 wrote it.
        method_11014(tag, registries);
    }
}
