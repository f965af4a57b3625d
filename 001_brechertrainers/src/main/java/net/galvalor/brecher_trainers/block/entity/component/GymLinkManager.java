package net.galvalor.brecher_trainers.block.entity.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymLinkerInteractable;
import net.galvalor.brecher_trainers.league.GymStructureSnapshot;

import org.jetbrains.annotations.Nullable;

/**
 * Manages linked block state for gym controller.
 *
 * Handles:
 * - Linking/unlinking blocks to the controller
 * - Status sync with linked blocks
 * - Pending reset processing for unloaded chunks
 * - Cached structure snapshot for fast config loading
 * - NBT persistence of linked blocks
 */
public class GymLinkManager {

    /**
     * Context for accessing gym state and operations
     */
    public interface LinkManagerContext {
        /**
         * Get the server level, or null if not on server
         */
        @Nullable
        ServerLevel getServerLevel();

        /**
         * Get the controller's block position
         */
        BlockPos getControllerPos();

        /**
         * Get the gym's UUID
         */
        @Nullable
        UUID getGymUUID();

        /**
         * Query the current status of a linked block
         */
        @Nullable
        GymLinkedBlock.TrainerStatus queryBlockStatus(BlockPos pos, GymLinkedBlock.BlockType type);

        /**
         * Called when structure changes (link/unlink)
         */
        void onStructureChanged();

        /**
         * Called when a linked block's state should be updated (link/unlink)
         */
        void onLinkedStateUpdated(BlockPos pos, GymLinkedBlock.BlockType type, boolean isLinking);

        /**
         * Reset a specific linked block
         */
        void resetLinkedBlock(BlockPos pos, GymControllerBlockEntity.LinkedBlock block);
    }

    private final BlockEntityCallbacks callbacks;
    private final LinkManagerContext context;

    /**
     * Linked blocks: positions and types of gym blocks this controller linked to.
     */
    private final Set<GymControllerBlockEntity.LinkedBlock> linkedBlocks = new LinkedHashSet<>();

    /**
     * Pending resets - linked blocks that couldn't be reset because their chunk was unloaded.
     * These are processed when the chunk loads.
     */
    private final Set<BlockPos> pendingResets = new HashSet<>();

    /**
     * Pending status syncs - linked blocks whose status couldn't be queried when linked
     * because their chunk wasn't loaded. Processed when chunk loads.
     */
    private final Set<BlockPos> pendingStatusSyncs = new HashSet<>();

    /**
     * Cached structure snapshot for fast config loading. Invalidated when structure changes
     * (blocks added/removed).
     */
    private transient GymStructureSnapshot cachedSnapshot;

    public GymLinkManager(BlockEntityCallbacks callbacks, LinkManagerContext context) {
        this.callbacks = callbacks;
        this.context = context;
    }

    /**
     * Links a block to this gym controller.
     *
     * @param pos  the block position
     * @param type the type of block (e.g., TRAINER_SPAWNER)
     * @return true if the block is linked (newly or already)
     */
    public boolean linkBlock(BlockPos pos, GymLinkedBlock.BlockType type) {
        // Lookup is by position only, so one position never holds entries of two different types.
        GymControllerBlockEntity.LinkedBlock newBlock = new GymControllerBlockEntity.LinkedBlock(pos, type);

        // Check if already linked (by position)
        GymControllerBlockEntity.LinkedBlock existingBlock = null;
        for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
            if (block.pos.equals(pos)) {
                existingBlock = block;
                break;
            }
        }

        if (existingBlock != null) {
            // If types differ, replace the stale entry
            if (existingBlock.type != type) {
                Constants.LOG.warn("Replacing stale link type at {}: {} -> {}", pos, existingBlock.type, type);
                // Unlinking first sends listeners an unlink for the old type before the link for
                // the new one. The recursive call then takes the new-link path because the
                // position is gone, so recursion goes only one level deep.
                unlinkBlock(pos);
                return linkBlock(pos, type);
            } else if (hasTrackableStatus(existingBlock.type)) {
                // Same type - just refresh status
                GymLinkedBlock.TrainerStatus actualStatus = queryBlockStatus(pos, existingBlock.type);
                if (actualStatus != null) {
                    GymLinkedBlock.TrainerStatus oldStatus = existingBlock.getStatus();
                    existingBlock.setStatus(actualStatus);
                    Constants.LOG.info("Refreshed {} at {} status: {} -> {}", existingBlock.type, pos, oldStatus, actualStatus);
                    callbacks.markDirty();
                    callbacks.syncToClients();
                } else {
                    // Unlike a new link, a failed refresh is not queued for deferred sync.
                    Constants.LOG.warn("Cannot refresh {} at {} - chunk not loaded", existingBlock.type, pos);
                }
            }
            // An existing link returns true even when the refresh failed.
            return true;
        }

        // New link - add and query actual status if trackable
        boolean added = linkedBlocks.add(newBlock);
        if (added) {
            // Query actual status from the loaded block
            if (hasTrackableStatus(type)) {
                GymLinkedBlock.TrainerStatus actualStatus = queryBlockStatus(pos, type);
                if (actualStatus != null) {
                    newBlock.setStatus(actualStatus);
                    Constants.LOG.info("Linked {} at {} to gym controller at {} with status {}",
                        type, pos, context.getControllerPos(), actualStatus);
                } else {
                    // Couldn't query status (chunk not loaded), queue for deferred sync
                    pendingStatusSyncs.add(pos);
                    // The position stays queued until processPendingStatusSyncs finds its chunk
                    // loaded.
                    Constants.LOG.info("Linked {} at {} - chunk not loaded, queued for deferred status sync", type, pos);
                }
            } else {
                Constants.LOG.info("Linked {} at {} to gym controller at {}", type, pos, context.getControllerPos());
            }

            // The snapshot is dropped before the structure callbacks run. Any snapshot requested
            // from them is therefore captured from the updated set.
            callbacks.markDirty();
            callbacks.syncToClients();
            // Invalidate cached snapshot (structure changed)
            invalidateSnapshot();
            context.onStructureChanged();
            context.onLinkedStateUpdated(pos, type, true);
        }

        return added;
    }

    /**
     * Unlinks a block from this gym controller.
     *
     * @param pos the block position to unlink
     * @return true if the block was removed, false if not found
     */
    public boolean unlinkBlock(BlockPos pos) {
        // Get the type before removing for the callback
        GymLinkedBlock.BlockType typeToRemove = null;
        // The type is read before removal because onLinkedStateUpdated needs it, and the entry is
        // gone afterwards.
        for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
            if (block.pos.equals(pos)) {
                typeToRemove = block.type;
                break;
            }
        }

        boolean removed = linkedBlocks.removeIf(block -> block.pos.equals(pos));
        if (removed) {
            // Clean up all deferred work items for this block
            pendingResets.remove(pos);
            // Both queues are cleared for this position, so deferred work never outlives its link.
            // loadFromNbt enforces the same rule.
            pendingStatusSyncs.remove(pos);
            callbacks.markDirty();
            callbacks.syncToClients();
            // Invalidate cached snapshot (structure changed)
            invalidateSnapshot();
            context.onStructureChanged();
            Constants.LOG.info("Unlinked block at {} from gym controller at {}", pos, context.getControllerPos());
            if (typeToRemove != null) {
                context.onLinkedStateUpdated(pos, typeToRemove, false);
            }
        }
        return removed;
    }

    /**
     * Unlinks all blocks and clears pending state.
     */
    public void unlinkAll() {
        // Notify each linked block before clearing
        for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
            // Each block gets its own unlink callback while the set is still populated.
            context.onLinkedStateUpdated(block.pos, block.type, false);
        }
        int count = linkedBlocks.size();
        linkedBlocks.clear();
        pendingResets.clear();
        pendingStatusSyncs.clear();
        callbacks.markDirty();
        callbacks.syncToClients();
        // Invalidate cached snapshot (structure cleared)
        invalidateSnapshot();
        context.onStructureChanged();
        Constants.LOG.info("Unlinked all {} blocks from gym controller at {}", count, context.getControllerPos());
    }

    /**
     * Returns the set of linked blocks (unmodifiable view).
     */
    public Set<GymControllerBlockEntity.LinkedBlock> getLinkedBlocks() {
        // This is a read-only view of the live set. It reflects later link changes and iterates in
        // link order.
        return Collections.unmodifiableSet(linkedBlocks);
    }

    /**
     * Gets the count of linked blocks.
     */
    public int getLinkedBlockCount() {
        return linkedBlocks.size();
    }

    /**
     * Syncs status for a single linked block.
     * Called when a block's status changes and should be reflected in the controller's display.
     *
     * @param pos The position of the linked block to sync
     */
    public void syncBlockStatus(BlockPos pos) {
        ServerLevel serverLevel = context.getServerLevel();
        // Controllers without a server level skip the sync entirely.
        if (serverLevel == null) return;

        for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
            if (block.pos.equals(pos) && hasTrackableStatus(block.type)) {
                GymLinkedBlock.TrainerStatus actualStatus = queryBlockStatus(pos, block.type);
                // A null result keeps the last known status. An unchanged status avoids a dirty
                // mark and a client sync.
                if (actualStatus != null && actualStatus != block.getStatus()) {
                    block.setStatus(actualStatus);
                    callbacks.markDirty();
                    callbacks.syncToClients();
                }
                break;
            }
        }
    }

    /**
     * Updates status for a single linked block directly (lightweight alternative to syncBlockStatus).
     *
     * @param pos       The position of the linked block
     * @param newStatus The new status to set
     */
    public void updateBlockStatus(BlockPos pos, GymLinkedBlock.TrainerStatus newStatus) {
        // Unlike syncBlockStatus, this trusts the caller's status, applies to any block type and
        // needs no server level.
        for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
            if (block.pos.equals(pos)) {
                if (block.getStatus() != newStatus) {
                    block.setStatus(newStatus);
                    callbacks.markDirty();
                    callbacks.syncToClients();
                }
                break;
            }
        }
    }

    /**
     * Query the current status of a linked block through the context.
     * Returns null if the status can't be queried.
     */
    @Nullable
    public GymLinkedBlock.TrainerStatus queryBlockStatus(BlockPos pos, GymLinkedBlock.BlockType type) {
        return context.queryBlockStatus(pos, type);
    }

    /**
     * Check if a block type tracks trainer status.
     */
    public boolean hasTrackableStatus(GymLinkedBlock.BlockType type) {
        // Other types, such as RESET_BLOCK, keep no queried status and are never queued for
        // deferred sync.
        return type == GymLinkedBlock.BlockType.TRAINER_SPAWNER ||
               type == GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER ||
               type == GymLinkedBlock.BlockType.LEADER_SPAWNER ||
               type == GymLinkedBlock.BlockType.PUZZLE_BLOCK ||
               type == GymLinkedBlock.BlockType.COMPLETION_TRIGGER;
    }

    /**
     * Check if block type is a spawner type (for spawn control decisions).
     */
    public boolean isSpawnerType(GymLinkedBlock.BlockType type) {
        // This is a subset of the trackable types. Puzzle blocks and completion triggers carry
        // status but are not spawners.
        return type == GymLinkedBlock.BlockType.TRAINER_SPAWNER ||
               type == GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER ||
               type == GymLinkedBlock.BlockType.LEADER_SPAWNER;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // PENDING RESET METHODS
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * @return true if there are any deferred work items (resets and/or status syncs)
     */
    public boolean hasPendingWork() {
        return !pendingResets.isEmpty() || !pendingStatusSyncs.isEmpty();
    }

    /**
     * Processes pending reset blocks whose chunks have now loaded.
     *
     * @param level The server level
     * @return true if any pending resets were processed
     */
    public boolean processPendingResets(ServerLevel level) {
        // Invalid loaded links are pruned first. unlinkBlock also drops their queued entries, so
        // the loop below sees only linked positions. A prune alone counts as processed work.
        boolean anyProcessed = reconcileLoadedLinks(level);
        if (pendingResets.isEmpty()) {
            return anyProcessed;
        }

        Iterator<BlockPos> iter = pendingResets.iterator();
        while (iter.hasNext()) {
            BlockPos pendingPos = iter.next();
            // Positions whose chunk is still unloaded stay queued.
            if (level.isLoaded(pendingPos)) {
                // Find the linked block and reset it
                for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
                    if (block.pos.equals(pendingPos)) {
                        context.resetLinkedBlock(pendingPos, block);
                        break;
                    }
                }
                // The entry is removed even if no linked block matches, so an orphaned position is
                // discarded once its chunk loads.
                iter.remove();
                anyProcessed = true;
                Constants.LOG.info("Processed pending reset at {} - chunk now loaded", pendingPos);
            }
        }
        return anyProcessed;
    }

    /**
     * Processes pending status syncs whose chunks have now loaded.
     * This queries the actual status of linked blocks that couldn't be queried when first linked.
     *
     * @param level The server level
     * @return true if any pending status syncs were processed
     */
    public boolean processPendingStatusSyncs(ServerLevel level) {
        boolean anyProcessed = reconcileLoadedLinks(level);
        if (pendingStatusSyncs.isEmpty()) {
            return anyProcessed;
        }

        boolean anyStatusChanged = false;
        Iterator<BlockPos> iter = pendingStatusSyncs.iterator();
        while (iter.hasNext()) {
            BlockPos pendingPos = iter.next();
            if (level.isLoaded(pendingPos)) {
                // Find the linked block and query its actual status
                for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
                    if (block.pos.equals(pendingPos)) {
                        GymLinkedBlock.TrainerStatus actualStatus = queryBlockStatus(pendingPos, block.type);
                        // A null result from a loaded chunk still removes the entry. It is not
                        // retried.
                        if (actualStatus != null && actualStatus != block.getStatus()) {
                            GymLinkedBlock.TrainerStatus oldStatus = block.getStatus();
                            block.setStatus(actualStatus);
                            anyStatusChanged = true;
                            Constants.LOG.info("Deferred status sync for {} at {}: {} -> {}",
                                block.type, pendingPos, oldStatus, actualStatus);
                        }
                        break;
                    }
                }
                iter.remove();
                anyProcessed = true;
            }
        }
        // Clients are synced once after the loop, not once per block.
        if (anyStatusChanged) {
            callbacks.syncToClients();
        }
        return anyProcessed;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // RESET METHODS
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Queues a pending reset for an unloaded chunk.
     */
    public void queuePendingReset(BlockPos pos) {
        // The set makes queuing the same position more than once harmless.
        pendingResets.add(pos);
    }

    /**
     * Resets all linked blocks except reset blocks.
     * Blocks in unloaded chunks are queued as pending resets.
     *
     * @param level The server level
     */
    public void resetAllLinkedBlocks(ServerLevel level) {
        // Pruning happens before the loop, so invalid loaded links are not reset and the set is
        // not modified while it is being iterated.
        reconcileLoadedLinks(level);
        for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
            // Reset blocks are skipped
            if (block.type == GymLinkedBlock.BlockType.RESET_BLOCK) {
                continue;
            }

            // Check if chunk is loaded before resetting
            if (!level.isLoaded(block.pos)) {
                // Queue for processing when chunk loads
                pendingResets.add(block.pos);
                Constants.LOG.warn("Queued pending reset for unloaded chunk at {} - will retry when chunk loads", block.pos);
                // The queued position is handled by processPendingResets when the chunk loads.
                continue;
            }

            context.resetLinkedBlock(block.pos, block);
        }
    }

    /**
     * Drops persisted links when the loaded target block no longer accepts this controller.
     *
     * @return true if any links were pruned
     */
    public boolean reconcileLoadedLinks(ServerLevel level) {
        // Invalid links are collected first and unlinked after the loop. unlinkBlock removes from
        // linkedBlocks, which cannot happen during iteration.
        List<GymControllerBlockEntity.LinkedBlock> invalid = new ArrayList<>();
        BlockPos controllerPos = context.getControllerPos();

        for (GymControllerBlockEntity.LinkedBlock link : linkedBlocks) {
            // Links in unloaded chunks are kept as they are. Validity is checked only once the
            // chunk is loaded.
            if (!level.isLoaded(link.pos)) {
                continue;
            }

            BlockEntity childEntity = level.getBlockEntity(link.pos);
            // A link stays only if the block entity points back at this controller and reports the
            // same block type. A missing block entity or one of another kind fails.
            boolean valid = childEntity instanceof ControllerLinkable linkable
                && childEntity instanceof GymLinkerInteractable interactable
                && Objects.equals(linkable.getLinkedController(), controllerPos)
                && interactable.getLinkableBlockType() == link.type;

            if (valid) {
                continue;
            }

            // The child's link is cleared only if it still points here, so a block linked to a
            // different controller keeps that link.
            if (childEntity instanceof ControllerLinkable linkable
                && Objects.equals(linkable.getLinkedController(), controllerPos)) {
                linkable.invalidateControllerLink();
            }
            invalid.add(link);
        }

        for (GymControllerBlockEntity.LinkedBlock stale : invalid) {
            Constants.LOG.warn("Pruned invalid loaded {} link at {} from controller {}",
                stale.type, stale.pos, controllerPos);
            unlinkBlock(stale.pos);
        }

        return !invalid.isEmpty();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // CACHED STRUCTURE SNAPSHOT
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Returns a cached GymStructureSnapshot, capturing a new one if no cache exists,
     * the gym UUID is null, or the cached snapshot belongs to a different gym.
     *
     * @param controller The controller block entity
     * @return A cached or freshly captured snapshot
     */
    public GymStructureSnapshot getOrCreateSnapshot(GymControllerBlockEntity controller) {
        UUID gymUUID = context.getGymUUID();
        // A null gym UUID forces a fresh capture on every call.
        if (cachedSnapshot == null
            || gymUUID == null
            || !cachedSnapshot.gymUUID().equals(gymUUID)) {
            cachedSnapshot = GymStructureSnapshot.capture(controller);
        }
        return cachedSnapshot;
    }

    /**
     * Invalidates the cached snapshot, forcing a fresh capture on next access.
     * Call this when the gym structure changes (blocks added/removed).
     */
    public void invalidateSnapshot() {
        // The next getOrCreateSnapshot call captures a fresh snapshot.
        cachedSnapshot = null;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // NBT SERIALIZATION
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Saves linked blocks, pending resets and pending status syncs to NBT.
     */
    public void saveToNbt(CompoundTag tag) {
        // Linked blocks
        ListTag blockList = new ListTag();
        for (GymControllerBlockEntity.LinkedBlock block : linkedBlocks) {
            blockList.add(block.toNbt());
        }
        // All three lists are always written, even when empty, so a load fully replaces in-memory
        // state.
        tag.put("LinkedBlocks", blockList);

        // Pending resets
        ListTag pendingList = new ListTag();
        for (BlockPos pos : pendingResets) {
            CompoundTag posTag = new CompoundTag();
            // asLong packs the position into one long, and BlockPos.of reverses it on load.
            posTag.putLong("Pos", pos.asLong());
            pendingList.add(posTag);
        }
        tag.put("PendingResets", pendingList);

        // Pending status syncs
        ListTag pendingSyncList = new ListTag();
        for (BlockPos pos : pendingStatusSyncs) {
            CompoundTag posTag = new CompoundTag();
            posTag.putLong("Pos", pos.asLong());
            pendingSyncList.add(posTag);
        }
        tag.put("PendingStatusSyncs", pendingSyncList);
    }

    /**
     * Loads linked blocks, pending resets and pending status syncs from NBT.
     */
    public void loadFromNbt(CompoundTag tag) {
        // Linked blocks
        linkedBlocks.clear();
        // A missing key or a list of another type yields an empty list.
        ListTag blockList = tag.getList("LinkedBlocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            GymControllerBlockEntity.LinkedBlock block = GymControllerBlockEntity.LinkedBlock.fromNbt(blockList.getCompound(i));
            // Entries fromNbt cannot parse are skipped. For duplicates, the first entry wins.
            if (block != null && !linkedBlocks.add(block)) {
                Constants.LOG.warn("Ignoring duplicate linked-block entry at {}", block.pos);
            }
        }

        // Pending resets
        pendingResets.clear();
        if (tag.contains("PendingResets")) {
            ListTag pendingList = tag.getList("PendingResets", Tag.TAG_COMPOUND);
            for (int i = 0; i < pendingList.size(); i++) {
                CompoundTag posTag = pendingList.getCompound(i);
                // Entries without a long "Pos" are skipped.
                if (posTag.contains("Pos", Tag.TAG_LONG)) {
                    pendingResets.add(BlockPos.of(posTag.getLong("Pos")));
                }
            }
        }

        // Pending status syncs
        pendingStatusSyncs.clear();
        if (tag.contains("PendingStatusSyncs")) {
            ListTag pendingSyncList = tag.getList("PendingStatusSyncs", Tag.TAG_COMPOUND);
            for (int i = 0; i < pendingSyncList.size(); i++) {
                CompoundTag posTag = pendingSyncList.getCompound(i);
                if (posTag.contains("Pos", Tag.TAG_LONG)) {
                    pendingStatusSyncs.add(BlockPos.of(posTag.getLong("Pos")));
                }
            }
        }

        // Drop deferred work for positions that are no longer linked
        Set<BlockPos> linkedPositions = linkedBlocks.stream()
            .map(block -> block.pos)
            .collect(Collectors.toSet());
        // This keeps both queues a subset of the linked positions, the same invariant unlinkBlock
        // maintains.
        pendingResets.retainAll(linkedPositions);
        pendingStatusSyncs.retainAll(linkedPositions);
    }
}
