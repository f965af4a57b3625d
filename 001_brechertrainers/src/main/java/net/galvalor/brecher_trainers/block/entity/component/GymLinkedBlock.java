package net.galvalor.brecher_trainers.block.entity.component;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.galvalor.brecher_trainers.Constants;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a block that is linked to a gym controller for trainer battles.
 * Tracks the block position, type, and activation status.
 */
public class GymLinkedBlock {
    public final BlockPos pos;
    public final BlockType type;
    private TrainerStatus status;

    public enum BlockType {
        TRAINER_SPAWNER,
        LOCKED_TRAINER_SPAWNER,
        LEADER_SPAWNER,
        PUZZLE_BLOCK,
        REWARD_DISPENSER,
        RESET_BLOCK,
        RESET_TRIGGER,
        COMPLETION_TRIGGER,
        GYM_ANCHOR,
    }

    // Trainer status for battle trainers
    public enum TrainerStatus {
        WAITING,    // Trainer hasn't been spawned yet
        SPAWNED,    // Trainer is currently spawned and battling
        DEFEATED    // Player has defeated this trainer
    }

    public GymLinkedBlock(BlockPos pos, BlockType type) {
        this.pos = pos;
        this.type = type;
        // New blocks start WAITING; fromNbt relies on this as the fallback when status is missing
        // or unknown.
        this.status = TrainerStatus.WAITING;
    }

    /**
     * Get the trainer status for battle trainers.
     */
    public TrainerStatus getStatus() {
        return status;
    }

    /**
     * Set the trainer status for battle trainers.
     */
    public void setStatus(TrainerStatus status) {
        this.status = status;
    }

    /**
     * Serializes this linked block to NBT.
     * @return CompoundTag containing position, type, and status data
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // Packed into one long with asLong; fromNbt requires a TAG_LONG here and unpacks it with
        // BlockPos.of.
        tag.putLong("pos", pos.asLong());
        // Enum names are stored, so renaming a constant breaks old saves: an unknown type drops
        // the entry, and an unknown status falls back to WAITING.
        tag.putString("type", type.name());
        tag.putString("status", status.name());
        return tag;
    }

    /**
     * Deserializes a linked block from NBT. Returns {@code null} (and logs a warning) for malformed
     * entries — a missing/non-long {@code pos} or unknown {@code type} — so a hand-edited or
     * corrupted save loads the rest of the group instead of aborting the whole world load.
     * @param tag CompoundTag containing serialized linked block data
     * @return the deserialized linked block, or {@code null} if the entry is malformed
     */
    @Nullable
    public static GymLinkedBlock fromNbt(CompoundTag tag) {
        if (!tag.contains("pos", CompoundTag.TAG_LONG) || !tag.contains("type", CompoundTag.TAG_STRING)) {
            Constants.LOG.warn("Skipping malformed linked-block entry without pos/type: {}", tag);
            return null;
        }
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        BlockType type;
        try {
            type = BlockType.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException e) {
            Constants.LOG.warn("Skipping linked block at {} with unknown type '{}'", pos, tag.getString("type"));
            return null;
        }
        GymLinkedBlock block = new GymLinkedBlock(pos, type);
        // When both are present, "status" wins over the legacy "defeated" flag.
        if (tag.contains("status")) {
            try {
                block.setStatus(TrainerStatus.valueOf(tag.getString("status")));
            } catch (IllegalArgumentException e) {
                Constants.LOG.warn("Linked block at {} has unknown status '{}'; defaulting to WAITING", pos, tag.getString("status"));
            }
        } else if (tag.contains("defeated")) {
            // Backwards compatibility with old saves using boolean-based "defeated" field
            block.setStatus(tag.getBoolean("defeated") ? TrainerStatus.DEFEATED : TrainerStatus.WAITING);
        }
        return block;
    }

    /**
     * Checks if this linked block is equal to another by position.
     * @param obj object to compare
     * @return true if both blocks have the same position
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Only pos is compared; type and status are ignored, so a set or map of linked blocks
        // holds at most one entry per position.
        if (obj instanceof GymLinkedBlock other) {
            return this.pos.equals(other.pos);
        }
        return false;
    }

    /**
     * Computes hash code based on block position.
     * @return hash code of the block position
     */
    @Override
    public int hashCode() {
        return pos.hashCode();
    }
}
