package net.galvalor.brecher_trainers.block.entity.component;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymPuzzleBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.util.NbtHelper;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages source blocks attached to a reward dispenser.
 * Handles source validation, completion tracking, and trigger mode logic.
 */
public class SourceTriggerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SourceTriggerManager.class);
    
    /**
     * Context provided by the owning block entity.
     */
    public interface SourceContext {
        /**
         * Gets the position of the dispenser block entity.
         */
        BlockPos getBlockPos();
        
        /**
         * Gets the level (world).
         */
        @Nullable
        net.minecraft.world.level.Level getLevel();
        
        /**
         * Gets the maximum allowed distance between source and dispenser.
         */
        int getMaxSourceDistance();
    }
    
    private final BlockEntityCallbacks callbacks;
    private final SourceContext context;
    private final Set<BlockPos> sourceBlocks = new HashSet<>();
    private final Map<BlockPos, Boolean> sourceStates = new HashMap<>();
    private GymRewardDispenserBlockEntity.TriggerMode triggerMode = GymRewardDispenserBlockEntity.TriggerMode.ANY;
    
    public SourceTriggerManager(BlockEntityCallbacks callbacks, SourceContext context) {
        this.callbacks = callbacks;
        this.context = context;
    }
    
    // ===== Source Management =====
    
    /**
     * Adds a source block position.
     * @return true if the source was added (wasn't already present and is within range)
     */
    public boolean addSource(BlockPos sourcePos) {
        // Duplicates are rejected before the range check, so re-adding an existing source never
        // resets its completion to false.
        if (sourceBlocks.contains(sourcePos)) {
            return false;
        }
        
        // Validate distance - source must be within max distance of dispenser
        double distanceSq = context.getBlockPos().distSqr(sourcePos);
        if (!isWithinSourceRange(distanceSq)) {
            LOGGER.warn("Cannot add source {} to dispenser at {} - exceeds max distance of {} blocks (distance: {})",
                sourcePos, context.getBlockPos(), context.getMaxSourceDistance(), 
                Math.round(Math.sqrt(distanceSq)));
            return false;
        }
        
        sourceBlocks.add(sourcePos);
        // Every entry in sourceBlocks has a matching sourceStates entry. The add, remove and load
        // paths all keep the two in step.
        sourceStates.put(sourcePos, false); // Initially not completed
        callbacks.markDirty();
        
        LOGGER.info("Added source {} to dispenser at {} (distance: {} blocks, total sources: {})", 
            sourcePos, context.getBlockPos(), Math.round(Math.sqrt(distanceSq)), sourceBlocks.size());
        return true;
    }
    
    /**
     * Checks if a distance (squared) is within the maximum source range.
     * The range is expressed in blocks, so it is squared before comparing.
     */
    private boolean isWithinSourceRange(double distanceSq) {
        // Compares squared distances to avoid a square root. For example, with a max of 16 the
        // limit is 256: an offset of (10,10,0) gives 200 and is accepted, while (12,12,0) gives
        // 288 and is rejected.
        double max = context.getMaxSourceDistance();
        return distanceSq <= max * max;
    }
    
    /**
     * Removes a source block position.
     * @return true if the source was removed
     */
    public boolean removeSource(BlockPos sourcePos) {
        if (sourceBlocks.remove(sourcePos)) {
            sourceStates.remove(sourcePos);
            callbacks.markDirty();
            LOGGER.info("Removed source {} from dispenser at {} (remaining sources: {})", 
                sourcePos, context.getBlockPos(), sourceBlocks.size());
            return true;
        }
        return false;
    }
    
    /**
     * Removes all sources.
     */
    public void removeAllSources() {
        sourceBlocks.clear();
        sourceStates.clear();
        callbacks.markDirty();
        LOGGER.info("Cleared all sources from dispenser at {}", context.getBlockPos());
    }
    
    /**
     * Gets all source block positions.
     * @return A copy of the source blocks set
     */
    public Set<BlockPos> getSourceBlocks() {
        // Callers get a copy, so they cannot bypass the state map or markDirty.
        return new HashSet<>(sourceBlocks);
    }
    
    /**
     * Gets the count of sources.
     */
    public int getSourceCount() {
        return sourceBlocks.size();
    }
    
    // ===== Source Completion Handling =====
    
    /**
     * Notifies the dispenser that a source has completed its objective.
     * Returns true if the trigger condition for the current mode is met.
     */
    public boolean notifySourceCompleted(BlockPos sourcePos) {
        // Validate sources before checking completion
        validateSources();
        
        // Stale sources are purged first, so a broken source cannot hold back ALL mode. A
        // notification from a purged position is then ignored.
        if (!sourceBlocks.contains(sourcePos)) {
            LOGGER.debug("Received completion notification from non-source block {} for dispenser at {}", 
                sourcePos, context.getBlockPos());
            return false;
        }
        
        // Completing an already-completed source is allowed. In ANY mode every later completion
        // keeps returning true until resetSourceStates clears the flags.
        sourceStates.put(sourcePos, true);
        callbacks.markDirty();
        
        LOGGER.info("Source {} completed for dispenser at {} ({}/{})", 
            sourcePos, context.getBlockPos(), getCompletedSourceCount(), sourceBlocks.size());
        
        // Check if we should trigger based on mode
        return checkTriggerCondition();
    }
    
    /**
     * Checks if the trigger condition is met based on the current trigger mode.
     * @return true if dispenser should reset
     */
    private boolean checkTriggerCondition() {
        // With no sources the dispenser never fires automatically, whatever the mode.
        if (sourceBlocks.isEmpty()) {
            return false; // No sources = no automatic trigger
        }
        
        return switch (triggerMode) {
            case ANY -> {
                // At least one source completed
                yield sourceStates.values().stream().anyMatch(completed -> completed);
            }
            case ALL -> {
                // All sources must complete
                yield !sourceStates.isEmpty() && sourceStates.values().stream().allMatch(completed -> completed);
            }
            // Modes other than ANY and ALL never fire from source completion.
            default -> false;
        };
    }
    
    /**
     * Validates that all sources still exist and removes stale ones.
     */
    public void validateSources() {
        Level level = context.getLevel();
        // Only the server prunes. A client or missing level removes nothing.
        if (level == null || level.isClientSide) return;
        
        boolean anyRemoved = false;
        Iterator<BlockPos> iterator = sourceBlocks.iterator();
        
        while (iterator.hasNext()) {
            BlockPos sourcePos = iterator.next();
            
            // Check if chunk is loaded before checking block entity
            if (!level.isLoaded(sourcePos)) {
                continue; // Skip validation if chunk isn't loaded
            }
            
            BlockEntity be = level.getBlockEntity(sourcePos);
             
             // Check if it's a valid source type
             if (!(be instanceof GymTrainerSpawnerBlockEntity) && 
                 !(be instanceof GymPuzzleBlockEntity) &&
                 !(be instanceof CompletionTriggerBlockEntity)) {
                iterator.remove();
                sourceStates.remove(sourcePos);
                anyRemoved = true;
                LOGGER.info("Removed stale source {} from dispenser at {}", sourcePos, context.getBlockPos());
            }
        }
        
        if (anyRemoved) {
            callbacks.markDirty();
        }
    }
    
    // ===== State Management =====
    
    /**
     * Resets all source completion states (for re-triggering).
     */
    public void resetSourceStates() {
        // Iterates sourceBlocks rather than sourceStates, so every current source ends with an
        // explicit false entry.
        for (BlockPos sourcePos : sourceBlocks) {
            sourceStates.put(sourcePos, false);
        }
        callbacks.markDirty();
        LOGGER.info("Reset source states for dispenser at {} ({} sources)", 
            context.getBlockPos(), sourceBlocks.size());
    }
    
    /**
     * Gets the count of completed sources.
     */
    public int getCompletedSourceCount() {
        return (int) sourceStates.values().stream().filter(completed -> completed).count();
    }
    
    // ===== Trigger Mode =====
    
    public GymRewardDispenserBlockEntity.TriggerMode getTriggerMode() {
        return triggerMode;
    }
    
    public void setTriggerMode(GymRewardDispenserBlockEntity.TriggerMode mode) {
        // Null falls back to ANY, so triggerMode is never null and the save path can always
        // serialise it.
        this.triggerMode = mode != null ? mode : GymRewardDispenserBlockEntity.TriggerMode.ANY;
        callbacks.markDirty();
    }
    
    // ===== Persistence =====
    
    /**
     * Saves source state to NBT.
     */
    public void saveToNbt(CompoundTag tag) {
        tag.putString("TriggerMode", triggerMode.getSerializedName());
        
        // Save sources and their states
        if (!sourceBlocks.isEmpty()) {
            NbtHelper.saveBlockPosStateMap(tag, "Sources", sourceBlocks, sourceStates);
        }
    }
    
    /**
     * Loads source state from NBT.
     */
    public void loadFromNbt(CompoundTag tag) {
        // Load trigger mode
        triggerMode = GymRewardDispenserBlockEntity.TriggerMode.ANY; // Default
        // A missing or unknown mode name leaves the ANY default.
        if (tag.contains("TriggerMode")) {
            String modeStr = tag.getString("TriggerMode");
            for (GymRewardDispenserBlockEntity.TriggerMode mode : GymRewardDispenserBlockEntity.TriggerMode.values()) {
                if (mode.getSerializedName().equals(modeStr)) {
                    triggerMode = mode;
                    break;
                }
            }
        }
        
        // Load sources and their states
        NbtHelper.loadBlockPosStateMap(tag, "Sources", sourceBlocks, sourceStates);

        // Enforce the distance limit on persisted data.
        int loadedSourceCount = sourceBlocks.size();
        // Persisted sources go through the same range check as addSource. Entries saved under a
        // larger limit, or edited data, cannot slip past it.
        sourceBlocks.removeIf(sourcePos -> !isWithinSourceRange(
            context.getBlockPos().distSqr(sourcePos)));
        // The state map is trimmed to the surviving sources to keep the two collections in step.
        sourceStates.keySet().retainAll(sourceBlocks);
        int rejectedSourceCount = loadedSourceCount - sourceBlocks.size();
        if (rejectedSourceCount > 0) {
            LOGGER.warn("Rejected {} persisted source(s) outside the {}-block range of dispenser at {}",
                rejectedSourceCount, context.getMaxSourceDistance(), context.getBlockPos());
        }
    }
}
