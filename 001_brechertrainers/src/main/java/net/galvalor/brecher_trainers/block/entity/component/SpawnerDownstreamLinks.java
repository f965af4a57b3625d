package net.galvalor.brecher_trainers.block.entity.component;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.util.NbtHelper;

/**
 * Manages the spawner's outgoing connections to other mechanisms.
 * 
 * Handles connections to:
 * - Reward dispensers (trainer defeat notifications)
 * - Completion triggers (completion notifications)
 */
public final class SpawnerDownstreamLinks {
    
    private final GymTrainerSpawnerBlockEntity owner;
    
    // Reward dispenser connections
    private final Set<BlockPos> dispensers = new HashSet<>();
    
    // Gym trigger connections
    private final Set<BlockPos> completionTriggers = new HashSet<>();
    // Scan radius used when migrating legacy trigger links
    private static final int LEGACY_MIGRATION_RADIUS = 8;
    /**
     * Set only after a scan that saw every position in range loaded. It is persisted, so the
     * legacy scan stops for good once a full scan succeeds.
     */
    private boolean migrationAttempted;
    
    public SpawnerDownstreamLinks(GymTrainerSpawnerBlockEntity owner) {
        this.owner = owner;
    }
    
    // === Reward Dispenser Connections ===
    
    /**
     * Links a reward dispenser to this spawner.
     * @return true if a new link was created, false if already linked
     */
    public boolean linkDispenser(BlockPos dispenserPos) {
        // A duplicate link returns false without marking dirty or logging.
        if (dispensers.add(dispenserPos)) {
            owner.markDirty();
            Constants.LOG.info("Spawner at {} linked to dispenser at {} (total: {})", 
                owner.getBlockPos(), dispenserPos, dispensers.size());
            return true;
        }
        return false;
    }
    
    /**
     * Unlinks a reward dispenser from this spawner.
     */
    public void unlinkDispenser(BlockPos dispenserPos) {
        if (dispensers.remove(dispenserPos)) {
            owner.markDirty();
            Constants.LOG.info("Spawner at {} unlinked from dispenser at {} (remaining: {})",
                owner.getBlockPos(), dispenserPos, dispensers.size());
        }
    }
    
    /**
     * Gets all linked dispenser positions.
     * Returns a defensive copy.
     */
    public Set<BlockPos> getDispensers() {
        return new HashSet<>(dispensers);
    }
    
    /**
     * Notifies all linked dispensers that a trainer has been defeated.
     * Also removes stale links where the dispenser no longer exists.
     */
    public void notifyDispensers() {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide || dispensers.isEmpty()) {
            return;
        }
        
        boolean anyRemoved = false;
        var iterator = dispensers.iterator();
        
        while (iterator.hasNext()) {
            BlockPos dispenserPos = iterator.next();
            
            // Check if chunk is loaded before checking block entity
            if (!level.isLoaded(dispenserPos)) {
                continue; // Skip if chunk isn't loaded
            }
            
            BlockEntity be = level.getBlockEntity(dispenserPos);
            
            if (be instanceof GymRewardDispenserBlockEntity dispenser) {
                // Check if this spawner is registered as a source
                if (dispenser.getSourceBlocks().contains(owner.getBlockPos())) {
                    dispenser.notifySourceCompleted(owner.getBlockPos());
                    Constants.LOG.info("Spawner at {} notified dispenser at {} of trainer defeat",
                        owner.getBlockPos(), dispenserPos);
                } else {
                    // Stale link - dispenser no longer references this spawner
                    iterator.remove();
                    anyRemoved = true;
                    Constants.LOG.info("Removed stale dispenser link from spawner at {} to {}", 
                        owner.getBlockPos(), dispenserPos);
                }
            } else {
                // Block doesn't exist or is wrong type - remove invalid link
                iterator.remove();
                anyRemoved = true;
                Constants.LOG.info("Removed stale dispenser link from spawner at {} to {}", 
                    owner.getBlockPos(), dispenserPos);
            }
        }
        
        if (anyRemoved) {
            owner.markDirty();
        }
    }
    
    // === Gym Trigger Connections ===
    
    /**
     * Links a gym trigger to this spawner.
     * @return true if a new link was created, false if already linked
     */
    public boolean linkCompletionTrigger(BlockPos triggerPos) {
        if (completionTriggers.add(triggerPos)) {
            owner.markDirty();
            Constants.LOG.debug("Spawner at {} linked to completion trigger at {}", 
                owner.getBlockPos(), triggerPos);
            return true;
        }
        return false;
    }
    
    /**
     * Unlinks a gym trigger from this spawner.
     */
    public void unlinkCompletionTrigger(BlockPos triggerPos) {
        if (completionTriggers.remove(triggerPos)) {
            owner.markDirty();
            Constants.LOG.debug("Spawner at {} unlinked from completion trigger at {}",
                owner.getBlockPos(), triggerPos);
        }
    }
    
    /**
     * Gets all linked gym trigger positions.
     * Returns a defensive copy.
     */
    public Set<BlockPos> getCompletionTriggers() {
        return new HashSet<>(completionTriggers);
    }
    
    /**
     * Notifies all linked gym triggers that a trainer has been defeated.
     * Also performs one-time migration from old spatial scan system and removes stale links.
     */
    public void notifyCompletionTriggers() {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        
        // One-time migration from old spatial scan system
        if (completionTriggers.isEmpty() && !this.migrationAttempted) {
            if (migrateFromSpatialScan(level)) {
                this.migrationAttempted = true;
                // Marked dirty so the persisted flag stops rescans after a reload.
                owner.markDirty();
            }
        }
        
        if (completionTriggers.isEmpty()) {
            return;
        }
        
        boolean anyRemoved = false;
        var iterator = completionTriggers.iterator();
        
        while (iterator.hasNext()) {
            BlockPos triggerPos = iterator.next();
            
            // Check if chunk is loaded before checking block entity
            if (!level.isLoaded(triggerPos)) {
                continue; // Skip if chunk isn't loaded
            }
            
            BlockEntity be = level.getBlockEntity(triggerPos);
            
            if (be instanceof CompletionTriggerBlockEntity trigger) {
                // Check if this spawner is registered as a source on the trigger
                if (trigger.getSourceBlocks().contains(owner.getBlockPos())) {
                    trigger.notifySourceCompleted(owner.getBlockPos());
                    Constants.LOG.debug("Spawner at {} notified trigger at {}", 
                        owner.getBlockPos(), triggerPos);
                } else {
                    // Stale link - trigger no longer references this spawner
                    iterator.remove();
                    anyRemoved = true;
                    Constants.LOG.debug("Removed stale trigger link at {}", triggerPos);
                }
            } else {
                // Block doesn't exist or is wrong type - remove invalid link
                iterator.remove();
                anyRemoved = true;
                Constants.LOG.debug("Removed stale trigger link at {}", triggerPos);
            }
        }
        
        if (anyRemoved) {
            owner.markDirty();
        }
    }
    
    /**
     * Performs one-time migration from the old spatial scan system.
     * Scans for completion triggers within range that might reference this spawner.
     *
     * @return true if every position in range was loaded and scanned
     */
    private boolean migrateFromSpatialScan(Level level) {
        int triggersFound = 0;
        boolean fullyScanned = true;
        BlockPos ownerPos = owner.getBlockPos();
        
        // A radius of 8 covers a 17 × 17 × 17 cube, which is 4913 positions per scan. The cube is
        // centred on the spawner.
        for (int x = -LEGACY_MIGRATION_RADIUS; x <= LEGACY_MIGRATION_RADIUS; x++) {
            for (int y = -LEGACY_MIGRATION_RADIUS; y <= LEGACY_MIGRATION_RADIUS; y++) {
                for (int z = -LEGACY_MIGRATION_RADIUS; z <= LEGACY_MIGRATION_RADIUS; z++) {
                    BlockPos checkPos = ownerPos.offset(x, y, z);
                    
                    if (!level.isLoaded(checkPos)) {
                        // One unloaded position makes the whole scan count as incomplete. Loaded
                        // positions are still checked, so partial finds are kept.
                        fullyScanned = false;
                        continue;
                    }
                    
                    BlockEntity be = level.getBlockEntity(checkPos);
                    
                    if (be instanceof CompletionTriggerBlockEntity trigger) {
                        // Check if this trigger references our spawner
                        if (trigger.getSourceBlocks().contains(ownerPos)) {
                            completionTriggers.add(checkPos);
                            triggersFound++;
                        }
                    }
                }
            }
        }
        
        if (triggersFound > 0) {
            owner.markDirty();
            Constants.LOG.info("Migrated spawner at {} ({} triggers found within {} blocks)",
                ownerPos, triggersFound, LEGACY_MIGRATION_RADIUS);
        }

        // A complete scan returns true even when nothing was found, so the migration then stops
        // permanently.
        return fullyScanned;
    }
    
    // === Persistence ===
    
    public void saveToNbt(CompoundTag tag) {
        // Use NbtHelper to save block position sets
        NbtHelper.saveBlockPosSet(tag, "LinkedDispensers", dispensers);
        NbtHelper.saveBlockPosSet(tag, "LinkedCompletionTriggers", completionTriggers);
        // Saved so the one-time migration survives reloads.
        tag.putBoolean("MigrationAttempted", this.migrationAttempted);
    }
    
    public void loadFromNbt(CompoundTag tag) {
        // Use NbtHelper to load block position sets
        NbtHelper.loadBlockPosSet(tag, "LinkedDispensers", dispensers);
        NbtHelper.loadBlockPosSet(tag, "LinkedCompletionTriggers", completionTriggers);
        // A save without this key reads as false, so spawners from before the flag existed attempt
        // the migration.
        this.migrationAttempted = tag.getBoolean("MigrationAttempted");
    }
    
    // === Utility ===
    
    /**
     * Checks if any links exist.
     */
    public boolean hasLinks() {
        return !dispensers.isEmpty() || !completionTriggers.isEmpty();
    }
    
    /**
     * Gets the count of linked dispensers.
     */
    public int dispenserCount() {
        return dispensers.size();
    }
    
    /**
     * Gets the count of linked completion triggers.
     */
    public int completionTriggerCount() {
        return completionTriggers.size();
    }
    
    /**
     * Clears all links.
     */
    public void clear() {
        // Does not mark dirty and leaves migrationAttempted as it is. An empty trigger set after
        // this rescans only if no full scan has finished yet.
        dispensers.clear();
        completionTriggers.clear();
    }
}
