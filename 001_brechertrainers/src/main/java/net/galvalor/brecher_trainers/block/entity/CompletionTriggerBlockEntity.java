/*
 * Tracks a set of source blocks (trainer spawners, puzzle blocks and other triggers) with a
 * completion flag for each, and sets the block's POWERED property from those flags according to
 * the block's MODE. When power changes, the new status is reported to a linked gym controller.
 * When power turns on, dependent triggers and reward dispensers are notified, and any link whose
 * target no longer lists this trigger as a source is dropped. Sources report in through
 * notifySourceCompleted, reset clears all flags, and onBlockEntityLoad rebuilds flags and power
 * after a load. Sources, links and the migration flag are saved to and restored from NBT.
 */
package net.galvalor.brecher_trainers.block.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.CompletionTriggerBlock;
import net.galvalor.brecher_trainers.block.GymPuzzleBlock;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.NbtHelper;

import org.jetbrains.annotations.Nullable;

public class CompletionTriggerBlockEntity extends BlockEntity implements ControllerLinkable, GymLinkerInteractable {
    /**
     * Watched source positions. sourceStates is updated alongside this set in add, remove, clear
     * and prune, so each source has a flag and a removed source loses its flag.
     */
    private final Set<BlockPos> sourceBlocks = new HashSet<>();
    /**
     * Completion flag per source. Flags are only set to true here, and they go back to false only
     * through reset.
     */
    private final Map<BlockPos, Boolean> sourceStates = new HashMap<>();
    /**
     * Position of the gym controller, or null when the trigger is unlinked; isLinked tests exactly
     * this.
     */
    private BlockPos linkedController = null;
    /**
     * Reward dispensers told when this trigger powers on. A dispenser is kept only while it lists
     * this trigger among its own sources.
     */
    private final Set<BlockPos> linkedDispensers = new HashSet<>();
    /**
     * Triggers that list this trigger as a source and are notified when it powers on. The link
     * runs one way, from this trigger to the dependent one.
     */
    private final Set<BlockPos> linkedCompletionTriggers = new HashSet<>();
    
    //Legacy spatial scan migration radius (used only for NBT migration)
    private static final int LEGACY_MIGRATION_RADIUS = 8;
    /**
     * Becomes true only after a migration scan found every position loaded. It is saved in NBT so
     * a finished scan is not repeated.
     */
    private boolean migrationAttempted = false;
    
    //Prevent recursion during updatePoweredState
    private boolean isPropagating = false;
    
    /**
     * Compared as a square to avoid a square root: 128 * 128 = 16384. A source at offset (100,
     * 100, 0) has distSqr 20000, so it is rejected and logged as 141 blocks away.
     */
    private static final int MAX_SOURCE_DISTANCE = 128;

    
    public CompletionTriggerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.COMPLETION_TRIGGER_BE.get(), pos, state);
    }
    
    
    /**
     * Returns false for a duplicate or an out-of-range source. Otherwise the new source starts
     * with its current completion (false if unloaded), and power is recomputed. Adding an already
     * solved source can power the trigger in ANY mode, while adding an unsolved one can unpower it
     * in ALL mode.
     */
    public boolean addSource(BlockPos sourcePos) {
        if (sourceBlocks.contains(sourcePos)) {
            return false;
        }
        
        //Check distance constraint
        double distanceSq = getBlockPos().distSqr(sourcePos);
        double maxDistanceSq = MAX_SOURCE_DISTANCE * MAX_SOURCE_DISTANCE;
        
        if (distanceSq > maxDistanceSq) {
            Constants.LOG.warn("Cannot add source {} to trigger at {} - exceeds max distance of {} blocks (distance: {})",
                sourcePos, getBlockPos(), MAX_SOURCE_DISTANCE, Math.round(Math.sqrt(distanceSq)));
            return false;
        }
        
        sourceBlocks.add(sourcePos);
        // Reads the source's live state so a source that was completed before it was linked counts
        // at once.
        sourceStates.put(sourcePos, isLoadedSourceCompleted(sourcePos));
        setChanged();
        updatePoweredState();
        
        Constants.LOG.info("Added source {} to completion trigger at {} (distance: {} blocks)", 
            sourcePos, getBlockPos(), Math.round(Math.sqrt(distanceSq)));
        return true;
    }
    
    /**
     * Recomputes power afterwards. Dropping the last unsolved source in ALL mode can power the
     * trigger, and dropping the last source always unpowers it, because an empty set never
     * triggers.
     */
    public boolean removeSource(BlockPos sourcePos) {
        if (!sourceBlocks.contains(sourcePos)) {
            return false;
        }
        
        sourceBlocks.remove(sourcePos);
        sourceStates.remove(sourcePos);
        setChanged();
        updatePoweredState();
        
        Constants.LOG.info("Removed source {} from completion trigger at {}", sourcePos, getBlockPos());
        return true;
    }
    
    /**
     * With no sources, shouldTrigger returns false, so a powered trigger turns off here.
     */
    public void removeAllSources() {
        sourceBlocks.clear();
        sourceStates.clear();
        setChanged();
        updatePoweredState();
        
        Constants.LOG.info("Cleared all sources from completion trigger at {}", getBlockPos());
    }
    
    public int getSourceCount() {
        return sourceBlocks.size();
    }
    
    public Set<BlockPos> getSourceBlocks() {
        // A copy, so callers cannot change the tracked set.
        return new HashSet<>(sourceBlocks);
    }
    
    /**
     * Prunes invalid sources first. A sender that is not a source is logged and ignored, but power
     * is still recomputed if pruning removed something.
     */
    public void notifySourceCompleted(BlockPos sourcePos) {
        boolean sourcesChanged = validateSources();

        if (!sourceBlocks.contains(sourcePos)) {
            if (sourcesChanged) {
                updatePoweredState();
            }

            Constants.LOG.warn("Received completion notification from non-source block {} for trigger at {}",
                sourcePos, getBlockPos());
            return;
        }
        
        // A repeated completion adds no save or log entry. Power is recomputed only if pruning
        // removed a source.
        if (Boolean.TRUE.equals(sourceStates.get(sourcePos))) {
            if (sourcesChanged) {
                updatePoweredState();
            }
            return;
        }
        
        // Marks the sender complete and saves before the power check, so the new flag is counted.
        sourceStates.put(sourcePos, true);
        setChanged();
        
        Constants.LOG.info("Source {} completed for trigger at {} ({}/{})", 
            sourcePos, getBlockPos(), getCompletedCount(), sourceBlocks.size());
        
        updatePoweredState();
    }
    
    public int getCompletedCount() {
        return (int) sourceStates.values().stream()
            .filter(completed -> completed)
            .count();
    }
    
    /**
     * No sources means no trigger in either mode. Example with three sources, two of them
     * complete: ANY gives true and ALL gives false. Any other mode value gives false.
     */
    private boolean shouldTrigger() {
        if (sourceBlocks.isEmpty()) {
            return false;
        }
        
        BlockState state = getBlockState();
        CompletionTriggerBlock.TriggerMode mode = state.getValue(CompletionTriggerBlock.MODE);
        
        switch (mode) {
            case ANY:
                // Reads the flag values directly. This matches reading sourceBlocks because the
                // two collections are updated together.
                return sourceStates.values().stream().anyMatch(completed -> completed);
            case ALL:
                // getOrDefault treats a source with no flag as not complete.
                return sourceBlocks.stream()
                    .allMatch(pos -> sourceStates.getOrDefault(pos, false));
            default:
                return false;
        }
    }
    
    /**
     * Runs on the server only. The block's POWERED property is written only when the computed
     * value differs from it, and then the controller is synced in both directions. Dependents and
     * dispensers are notified only on the rise to powered, so losing power sends them nothing.
     */
    private void updatePoweredState() {
        if (level == null || level.isClientSide) return;
        
        //Prevent recursion during propagation
        if (isPropagating) {
            return;
        }
        
        try {
            // A notified dependent can call back into this trigger through notifySourceCompleted.
            // While this flag is set, that nested call returns without recomputing, which stops
            // endless loops in cyclic links.
            isPropagating = true;
            
            boolean shouldBePowered = shouldTrigger();
            BlockState currentState = getBlockState();
            
            //Edge case: handle block removal gracefully
            if (!(currentState.getBlock() instanceof CompletionTriggerBlock)) {
                return;
            }
            
            boolean isPowered = currentState.getValue(CompletionTriggerBlock.POWERED);
            
            if (shouldBePowered != isPowered) {
                CompletionTriggerBlock.setPowered(level, getBlockPos(), shouldBePowered);
                
                Constants.LOG.info("Completion trigger at {} changed state: powered={}", getBlockPos(), shouldBePowered);
                
                // Sent on both rise and fall: DEFEATED when powered and WAITING when unpowered.
                syncGymController(shouldBePowered);
                
                if (shouldBePowered) {
                    notifyOtherTriggers();
                    notifyLinkedDispensers();
                }
            }
        } finally {
            // Cleared in finally so an exception during notification does not leave the trigger
            // unable to update.
            isPropagating = false;
        }
    }
    
    /**
     * Before notifying, runs the migration scan if it has not yet completed. Targets in unloaded
     * chunks are skipped but kept. Loaded targets that are not triggers, or that no longer list
     * this trigger as a source, are removed. Each valid target gets notifySourceCompleted, which
     * may power it in turn.
     */
    private void notifyOtherTriggers() {
        if (level == null || level.isClientSide) return;
        
        //Legacy migration: until a full scan has succeeded, scan for old-style links
        if (!migrationAttempted && migrateFromSpatialScan()) {
            // Set only when the scan reached every position, so a scan that hit unloaded chunks
            // runs again on the next activation.
            migrationAttempted = true;
            setChanged();
        }
        
        if (linkedCompletionTriggers.isEmpty()) return;
        
        boolean anyRemoved = false;
        Iterator<BlockPos> iterator = linkedCompletionTriggers.iterator();
        int triggersNotified = 0;
        
        while (iterator.hasNext()) {
            BlockPos targetPos = iterator.next();
            
            if (!level.isLoaded(targetPos)) {
                //Don't remove from set if chunk is just unloaded
                continue;
            }
            
            BlockEntity be = level.getBlockEntity(targetPos);
            
            //Only notify triggers that still list this trigger as a source
            if (be instanceof CompletionTriggerBlockEntity otherTrigger && otherTrigger.getSourceBlocks().contains(getBlockPos())) {
                otherTrigger.notifySourceCompleted(getBlockPos());
                triggersNotified++;
                Constants.LOG.debug("Trigger at {} notified dependent trigger at {}", getBlockPos(), targetPos);
            } else {
                //Completion triggers are one-directional dependencies.
                iterator.remove();
                anyRemoved = true;
                Constants.LOG.debug("[CompletionTrigger] Pruned stale or one-sided dependent link to {}", targetPos);
            }
        }
        
        if (anyRemoved) {
            setChanged();
        }
        
        if (triggersNotified > 0) {
            Constants.LOG.debug("Notified {} dependent trigger(s) about trigger completion at {}", 
                triggersNotified, getBlockPos());
        }
    }
    
    //Legacy migration: Scan for spatial links and add them to the new persistent Set
    private boolean migrateFromSpatialScan() {
        // Checks a cube of side 2 * 8 + 1 = 17, which is 4913 positions minus this trigger's own,
        // 4912 in all. Triggers that list this one as a source are added as dependents even if the
        // scan is incomplete. The return value only reports whether every position was loaded.
        if (level == null || level.isClientSide) return false;
        
        int triggersFound = 0;
        boolean fullyScanned = true;
        
        for (int x = -LEGACY_MIGRATION_RADIUS; x <= LEGACY_MIGRATION_RADIUS; x++) {
            for (int y = -LEGACY_MIGRATION_RADIUS; y <= LEGACY_MIGRATION_RADIUS; y++) {
                for (int z = -LEGACY_MIGRATION_RADIUS; z <= LEGACY_MIGRATION_RADIUS; z++) {
                    BlockPos checkPos = getBlockPos().offset(x, y, z);
                    
                    if (checkPos.equals(getBlockPos())) continue;
                    
                    //Unloaded chunks make the scan incomplete so it is retried later.
                    if (!level.isLoaded(checkPos)) {
                        fullyScanned = false;
                        continue;
                    }
                    
                    BlockEntity be = level.getBlockEntity(checkPos);
                    if (be instanceof CompletionTriggerBlockEntity otherTrigger) {
                        //If this trigger watches us as a source, record it as a dependent.
                        if (otherTrigger.getSourceBlocks().contains(getBlockPos())) {
                            linkedCompletionTriggers.add(checkPos);
                            triggersFound++;
                        }
                    }
                }
            }
        }
        
        if (triggersFound > 0) {
            setChanged();
            Constants.LOG.info("Migrated trigger at {} ({} dependent triggers found within {} blocks)", 
                getBlockPos(), triggersFound, LEGACY_MIGRATION_RADIUS);
        }
        
        return fullyScanned;
    }
    
    /**
     * Does nothing on the client, without a controller, or while the controller's chunk is
     * unloaded. In that last case the sync is skipped, not queued.
     */
    private void syncGymController(boolean completed) {
        if (level == null || level.isClientSide || linkedController == null) return;
        
        if (!level.isLoaded(linkedController)) {
            Constants.LOG.debug("Deferred controller status sync for trigger at {} because controller {} is unloaded",
                getBlockPos(), linkedController);
            return;
        }

        // If reconcileLoadedControllerLink returns false, the controller is not updated.
        if (!reconcileLoadedControllerLink(GymLinkedBlock.BlockType.COMPLETION_TRIGGER)) {
            return;
        }
        
        BlockEntity blockEntity = level.getBlockEntity(linkedController);
        if (blockEntity instanceof GymControllerBlockEntity controller) {
            Constants.LOG.info("Notifying Gym Controller at {} that trigger at {} is {}", 
                linkedController, getBlockPos(), completed ? "complete" : "waiting");
            controller.updateBlockStatus(getBlockPos(),
                completed ? GymLinkedBlock.TrainerStatus.DEFEATED : GymLinkedBlock.TrainerStatus.WAITING);
        } else {
            Constants.LOG.warn("Trigger at {} has invalid controller reference: {}", 
                getBlockPos(), linkedController);
        }
    }
    
    /**
     * Prunes sources, sets every flag to false and writes POWERED false directly. Because this
     * skips updatePoweredState, it sends no controller sync and no notification to dependents or
     * dispensers. With no level, only the flags are reset.
     */
    public void reset() {
        validateSources();

        for (BlockPos pos : sourceBlocks) {
            sourceStates.put(pos, false);
        }
        
        if (level != null) {
            CompletionTriggerBlock.setPowered(level, getBlockPos(), false);
        }
        
        setChanged();
        Constants.LOG.info("Reset completion trigger at {} - cleared {} source states", 
            getBlockPos(), sourceBlocks.size());
    }

    /**
     * Server only. Sources in unloaded chunks are kept because they cannot be checked. A loaded
     * source is kept only if it holds a trainer spawner, puzzle or trigger block entity and is not
     * this trigger's own position. Anything else is removed along with its flag. Returns true if
     * anything was removed so callers can recompute power.
     */
    private boolean validateSources() {
        if (level == null || level.isClientSide) return false;

        boolean anyRemoved = false;
        Iterator<BlockPos> iterator = sourceBlocks.iterator();

        while (iterator.hasNext()) {
            BlockPos sourcePos = iterator.next();
            if (!level.isLoaded(sourcePos)) {
                continue;
            }

            BlockEntity source = level.getBlockEntity(sourcePos);
            // The own-position check stops a trigger from counting as its own source.
            if (!sourcePos.equals(getBlockPos())
                && ((source instanceof GymTrainerSpawnerBlockEntity)
                || (source instanceof GymPuzzleBlockEntity)
                || (source instanceof CompletionTriggerBlockEntity))) {
                continue;
            }

            iterator.remove();
            sourceStates.remove(sourcePos);
            anyRemoved = true;

            Constants.LOG.info("Removed stale source {} from completion trigger at {}",
                sourcePos, getBlockPos());
        }

        if (anyRemoved) {
            setChanged();
        }

        return anyRemoved;
    }
    
    /**
     * The same flags can give a different result under ANY and ALL, so power is recomputed after a
     * mode switch.
     */
    public void onModeChanged() {
        validateSources();
        updatePoweredState();
    }
    
    /**
     * Order matters: check the controller link, set LINKED to match, prune sources, then upgrade
     * flags for sources that are now complete before recomputing power. Flags already true are
     * never cleared here. Last, the controller is asked to resync this block's status if it is
     * loaded.
     */
    public void onBlockEntityLoad() {
        if (level == null || level.isClientSide) return;
        
        //Validate cached controller position before any operations
        reconcileLoadedControllerLink(GymLinkedBlock.BlockType.COMPLETION_TRIGGER);
        
        //Update LINKED property to match actual link status
        CompletionTriggerBlock.setLinked(level, getBlockPos(), isLinked());
        
        validateSources();

        boolean sourceStateChanged = false;
        // Only turns false flags into true, picking up sources that were completed while this
        // trigger was unloaded.
        for (BlockPos sourcePos : sourceBlocks) {
            if (Boolean.TRUE.equals(sourceStates.get(sourcePos))) {
                continue;
            }
            if (isLoadedSourceCompleted(sourcePos)) {
                sourceStates.put(sourcePos, true);
                sourceStateChanged = true;
            }
        }

        if (sourceStateChanged) {
            setChanged();
        }
        
        //Determine if state has changed
        boolean wasPowered = getBlockState().getValue(CompletionTriggerBlock.POWERED);
        updatePoweredState();
        boolean isPowered = getBlockState().getValue(CompletionTriggerBlock.POWERED);
        
        //If still powered after reload, propagate to dependent triggers
        if (wasPowered && isPowered) {
            // Needed because updatePoweredState notifies only when power changes, and a trigger
            // that stays powered across a reload would otherwise never repeat the notification.
            notifyOtherTriggers();
        }

        if (linkedController != null && level.isLoaded(linkedController)
                && level.getBlockEntity(linkedController) instanceof GymControllerBlockEntity controller) {
            controller.syncBlockStatus(getBlockPos());
        }
    }

    /**
     * Unloaded or unknown sources count as not complete. A spawner counts when its trainer is
     * defeated, a puzzle when its block state is SOLVED, and a trigger when its block state is
     * POWERED. The hasProperty checks guard against a block state that lacks the property.
     */
    private boolean isLoadedSourceCompleted(BlockPos sourcePos) {
        if (level == null || !level.isLoaded(sourcePos)) {
            return false;
        }

        BlockEntity source = level.getBlockEntity(sourcePos);
        if (source instanceof GymTrainerSpawnerBlockEntity spawner) {
            return spawner.isTrainerDefeated();
        }
        if (source instanceof GymPuzzleBlockEntity) {
            BlockState state = level.getBlockState(sourcePos);
            return state.hasProperty(GymPuzzleBlock.SOLVED) && state.getValue(GymPuzzleBlock.SOLVED);
        }
        if (source instanceof CompletionTriggerBlockEntity) {
            BlockState state = level.getBlockState(sourcePos);
            return state.hasProperty(CompletionTriggerBlock.POWERED)
                && state.getValue(CompletionTriggerBlock.POWERED);
        }

        return false;
    }

    //ControllerLinkable implementation

    @Override
    public BlockPos getLinkedController() {
        return linkedController;
    }

    @Override
    public void setLinkedControllerInternal(BlockPos pos) {
        // Only stores the position. The LINKED block property is set by onControllerLinked and
        // onControllerUnlinked, and this method does not call setChanged.
        this.linkedController = pos;
    }

    @Override
    public void onControllerLinked(BlockPos controllerPos) {
        if (level != null && !level.isClientSide) {
            CompletionTriggerBlock.setLinked(level, getBlockPos(), true);
        }
    }

    @Override
    public void onControllerUnlinked() {
        if (level != null && !level.isClientSide) {
            CompletionTriggerBlock.setLinked(level, getBlockPos(), false);
        }
    }

    public boolean isLinked() {
        return linkedController != null;
    }

    //Linked dispenser management

    public boolean linkToDispenser(BlockPos dispenserPos) {
        if (linkedDispensers.contains(dispenserPos)) {
            return false;
        }
        linkedDispensers.add(dispenserPos);
        setChanged();
        Constants.LOG.info("Trigger at {} linked to dispenser at {} (total: {})",
                getBlockPos(), dispenserPos, linkedDispensers.size());
        return true;
    }

    public void unlinkDispenser(BlockPos dispenserPos) {
        if (linkedDispensers.remove(dispenserPos)) {
            setChanged();
            Constants.LOG.info("Trigger at {} unlinked from dispenser at {} (remaining: {})",
                    getBlockPos(), dispenserPos, linkedDispensers.size());
        }
    }

    public Set<BlockPos> getLinkedDispensers() {
        return new HashSet<>(linkedDispensers);
    }

    /**
     * Follows the same rules as notifyOtherTriggers: unloaded dispensers are kept and skipped, and
     * a loaded dispenser that does not list this trigger as a source is removed.
     */
    private void notifyLinkedDispensers() {
        if (level == null || level.isClientSide || linkedDispensers.isEmpty()) return;

        boolean anyRemoved = false;
        Iterator<BlockPos> iterator = linkedDispensers.iterator();

        while (iterator.hasNext()) {
            BlockPos dispPos = iterator.next();

            if (!level.isLoaded(dispPos)) {
                continue;
            }

            BlockEntity be = level.getBlockEntity(dispPos);
            if (be instanceof GymRewardDispenserBlockEntity dispenser
                    && dispenser.getSourceBlocks().contains(getBlockPos())) {
                dispenser.notifySourceCompleted(getBlockPos());
                Constants.LOG.info("Trigger at {} notified dispenser at {} of activation",
                        getBlockPos(), dispPos);
            } else {
                iterator.remove();
                anyRemoved = true;
                Constants.LOG.info("Removed stale or one-sided dispenser link from trigger at {} to {}",
                        getBlockPos(), dispPos);
            }
        }

        if (anyRemoved) {
            setChanged();
        }
    }

    //Dependent trigger linking (one-directional: this trigger -> dependent trigger)

    public boolean linkToCompletionTrigger(BlockPos targetTriggerPos) {
        if (linkedCompletionTriggers.contains(targetTriggerPos)) {
            return false;
        }
        linkedCompletionTriggers.add(targetTriggerPos);
        setChanged();
        Constants.LOG.debug("Trigger at {} linked to dependent trigger at {}",
            getBlockPos(), targetTriggerPos);
        return true;
    }

    public void unlinkCompletionTrigger(BlockPos targetTriggerPos) {
        if (linkedCompletionTriggers.remove(targetTriggerPos)) {
            setChanged();
            Constants.LOG.debug("Trigger at {} unlinked from dependent trigger at {}",
                getBlockPos(), targetTriggerPos);
        }
    }

    public Set<BlockPos> getLinkedCompletionTriggers() {
        return new HashSet<>(linkedCompletionTriggers);
    }

    //GymLinkerInteractable implementation

    @Override
    public String getLinkerBufferKey() {
        return "linker.brecher_trainers.added_trigger";
    }

    @Override
    public void handleLinkerLink(GymLinkerInteractable.LinkerContext ctx) {
        // An empty buffer gives a red message and no link attempts.
        if (ctx.buffer().isEmpty()) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_sources_to_link").withStyle(ChatFormatting.RED),
                true);
            return;
        }

        int linked = 0;
        for (BlockPos bufferedPos : ctx.buffer()) {
            // Each buffered position is linked through GymLinkingOperations, and only successes
            // are counted. Example: three buffered positions with two successes gives a green
            // message with count 2. With zero successes, a red message is shown instead.
            boolean success = GymLinkingOperations.linkSourceToTrigger(
                ctx.level(), this, bufferedPos, ctx.player()
            );
            if (success) {
                linked++;
            }
        }

        Component feedback = linked > 0
            ? Component.translatable("linker.brecher_trainers.linked_sources", linked).withStyle(ChatFormatting.GREEN)
            : Component.translatable("linker.brecher_trainers.no_valid_sources").withStyle(ChatFormatting.RED);
        ctx.player().displayClientMessage(feedback, true);
    }

    @Override
    public void handleLinkerUnlink(GymLinkerInteractable.LinkerContext ctx) {
        // The confirmation message is shown whatever the unlink call did.
        GymLinkingOperations.unlinkAllSourcesFromTrigger(ctx.level(), this, ctx.player());
        ctx.player().displayClientMessage(
            Component.translatable("linker.brecher_trainers.unlinked_sources").withStyle(ChatFormatting.YELLOW),
            true);
    }

    @Override
    @Nullable
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        return GymLinkedBlock.BlockType.COMPLETION_TRIGGER;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        NbtHelper.saveBlockPosStateMap(tag, "Sources", sourceBlocks, sourceStates);

        if (linkedController != null) {
            // Stored as a packed long only when set, so a missing key means unlinked when loaded.
            tag.putLong("LinkedController", linkedController.asLong());
        }

        NbtHelper.saveBlockPosSet(tag, "LinkedDispensers", linkedDispensers);
        NbtHelper.saveBlockPosSet(tag, "LinkedDependentTriggers", linkedCompletionTriggers);

        tag.putBoolean("MigrationAttempted", migrationAttempted);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // The source positions and their flags are restored together under one key.
        NbtHelper.loadBlockPosStateMap(tag, "Sources", sourceBlocks, sourceStates);

        // Only an NBT long tag is accepted. A missing or mistyped tag leaves the trigger unlinked.
        linkedController = tag.contains("LinkedController", Tag.TAG_LONG)
            ? BlockPos.of(tag.getLong("LinkedController"))
            : null;

        NbtHelper.loadBlockPosSet(tag, "LinkedDispensers", linkedDispensers);
        NbtHelper.loadBlockPosSet(tag, "LinkedDependentTriggers", linkedCompletionTriggers);

        // Booleans are stored as NBT bytes. A save without the key reads as false, so older saves
        // still run the migration.
        migrationAttempted = tag.contains("MigrationAttempted", Tag.TAG_BYTE)
            && tag.getBoolean("MigrationAttempted");

        Constants.LOG.debug("Loaded completion trigger at {} with {} sources, {} dispensers, {} dependent triggers{}",
            getBlockPos(), sourceBlocks.size(), linkedDispensers.size(), linkedCompletionTriggers.size(),
            linkedController != null ? " and controller link" : "");
    }

    // Explicitly expose BlockEntity methods for interface return types
    @Override
    public BlockPos getBlockPos() {
        return super.getBlockPos();
    }

    @Override
    @Nullable
    public Level getLevel() {
        return super.getLevel();
    }

    @Override
    public void setChanged() {
        super.setChanged();
    }
}
