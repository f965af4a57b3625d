package net.galvalor.brecher_trainers.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.HolderLookup;

/**
 * Base class for block entities that need server-client data synchronization.
 *
 * <p>This class provides:
 * <ul>
 *   <li>{@link #getUpdatePacket()} - Returns vanilla update packet</li>
 *   <li>{@link #getUpdateTag} - Returns NBT for sync packets</li>
 *   <li>{@link #handleUpdateTag} - Applies sync NBT on client</li>
 * </ul>
 *
 * <p>Extend this class instead of BlockEntity for any block that needs client sync.
 */
public abstract class SyncedBlockEntity extends BlockEntity {

    /**
     * Creates a new synced block entity.
     *
     * @param type The block entity type
     * @param pos The block position
     * @param state The block state
     */
    public SyncedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The sync packet is built from this entity; the class note ties its data to getUpdateTag
        // below.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The sync tag carries whatever saveAdditional writes into a fresh tag, so every field saved
        // there is also sent to clients.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Received sync data goes through the same path as a load, so every field must read back
        // in the form saveAdditional wrote it.
        loadAdditional(tag, registries);
    }
}
