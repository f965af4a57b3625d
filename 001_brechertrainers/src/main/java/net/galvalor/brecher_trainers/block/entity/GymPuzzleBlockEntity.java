package net.galvalor.brecher_trainers.block.entity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.block.CompletionTriggerBlock;
import net.galvalor.brecher_trainers.block.GymPuzzleBlock;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.league.BlockLPAwarder;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.NbtHelper;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for Gym Puzzle Block that links to controllers.
 */
public class GymPuzzleBlockEntity extends BlockEntity implements ControllerLinkable, GymLinkerInteractable {
    private static final Logger LOGGER = LoggerFactory.getLogger(GymPuzzleBlockEntity.class);
    
    // The controller we're linked to (null if not linked)
    private BlockPos linkedController = null;
    
    // Completion triggers linked to this puzzle block
    private final Set<BlockPos> linkedCompletionTriggers = new HashSet<>();
    
    // Reward dispensers linked to this puzzle block
    private final Set<BlockPos> linkedDispensers = new HashSet<>();
    
    public GymPuzzleBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.GYM_PUZZLE_BLOCK_BE.get(), pos, state);
    }
    
    /**
     * Reset the puzzle block at this position.
     */
    public void reset() {
        if (level == null) return;
        
        GymPuzzleBlock.reset(level, getBlockPos());
    }
    
    /**
     * Notify the linked controller about puzzle completion.
     * @param solved true if the puzzle was solved, false if it was reset
     */
    public void notifyController(boolean solved) {
        // Runs only on the server. Dispensers are notified before any controller check, so a solve
        // still pays out linked dispensers when the controller link is missing or about to be
        // dropped as stale.
        if (level == null || level.isClientSide) return;

        notifyLinkedDispensers(solved);
        
        if (linkedController == null) {
            return;
        }

        // An unloaded controller keeps the link but gets no status change; the update is dropped,
        // not queued.
        if (!level.isLoaded(linkedController)) {
            return;
        }

        BlockEntity controllerEntity = level.getBlockEntity(linkedController);
        // Anything other than a controller at that position (including no block entity) drops the
        // link from this side.
        if (!(controllerEntity instanceof GymControllerBlockEntity)) {
            LOGGER.warn("Puzzle at {} cleared invalid controller link to {}", getBlockPos(), linkedController);
            unlinkController();
            return;
        }

        GymControllerBlockEntity controller = (GymControllerBlockEntity) controllerEntity;

        // Ensure the controller knows about us before updating status
        boolean controllerTracksPuzzle = controller.getLinkedBlocks().stream()
            .anyMatch(block -> block.pos.equals(getBlockPos()) && block.type == GymLinkedBlock.BlockType.PUZZLE_BLOCK);
        // The controller must list this position as a PUZZLE_BLOCK. Otherwise the link is
        // one-sided and is dropped here, so updateBlockStatus never runs for a block the
        // controller doesn't track.
        if (!controllerTracksPuzzle) {
            LOGGER.warn("Puzzle at {} cleared stale controller link to {}", getBlockPos(), linkedController);
            unlinkController();
            return;
        }

        // Use the trainer status system to track puzzle state
        // Puzzles don't have defeat/retry logic like trainers - they're either solved or waiting
        GymLinkedBlock.TrainerStatus newStatus = solved 
            ? GymLinkedBlock.TrainerStatus.DEFEATED 
            : GymLinkedBlock.TrainerStatus.WAITING;
            
        // The status is written for both solve and reset: solved maps to DEFEATED, unsolved to
        // WAITING.
        controller.updateBlockStatus(getBlockPos(), newStatus);
        
        if (solved) {
            LOGGER.info("Puzzle at {} notified controller - SOLVED", getBlockPos());

            // LP is awarded only on a solve in a ServerLevel. The player count is logged only when
            // at least one player got LP.
            if (level instanceof ServerLevel serverLevel) {
                int awarded = BlockLPAwarder.awardPuzzleLPToNearbyPlayers(controller, getBlockPos(), serverLevel);
                if (awarded > 0) {
                    LOGGER.info("Puzzle at {} awarded LP to {} player(s)", getBlockPos(), awarded);
                }
            }
        } else {
            LOGGER.info("Puzzle at {} notified controller - UNSOLVED", getBlockPos());
        }
    }
    
    // Implement ControllerLinkable interface
    @Override
    public BlockPos getLinkedController() { return linkedController; }
    @Override
    public void setLinkedControllerInternal(BlockPos controller) { linkedController = controller; }
    
    /**
     * Check if this puzzle is linked to a controller.
     */
    public boolean isLinked() { return linkedController != null; }
    
    /**
     * Notify all linked completion triggers that this puzzle has been solved.
     */
    public void notifyCompletionTriggers(boolean solved) {
        // A reset sends nothing to triggers but still walks the set, so stale links are pruned on
        // both solved and unsolved calls.
        if (level == null || level.isClientSide || linkedCompletionTriggers.isEmpty()) {
            return;
        }
        
        boolean anyRemoved = false;
        for (Iterator<BlockPos> iterator = linkedCompletionTriggers.iterator(); iterator.hasNext();) {
            BlockPos triggerPos = iterator.next();
            
            // Links to unloaded positions are kept untouched and checked again on a later call.
            if (!level.isLoaded(triggerPos)) {
                // Don't remove linkages to unloaded chunks
                continue;
            }
            
            BlockEntity triggerEntity = level.getBlockEntity(triggerPos);
            if (triggerEntity instanceof CompletionTriggerBlockEntity trigger) {
                // Verify the linkage is still valid (both sides know about it)
                if (trigger.getSourceBlocks().contains(getBlockPos())) {
                    if (solved) {
                        trigger.notifySourceCompleted(getBlockPos());
                        LOGGER.info("Puzzle at {} notified completion trigger at {} - SOLVED", 
                            getBlockPos(), triggerPos);
                    }
                    // If not solved, we don't need to do anything as triggers only fire on completion
                } else {
                    // Stale linkage - they no longer know about us
                    iterator.remove();
                    anyRemoved = true;
                    LOGGER.warn("Puzzle at {} has invalid completion trigger reference: {}", 
                        getBlockPos(), triggerPos);
                }
            } else {
                // Block entity at that position is not a completion trigger
                iterator.remove();
                anyRemoved = true;
                LOGGER.warn("Puzzle at {} has invalid completion trigger reference: {}", 
                    getBlockPos(), triggerPos);
            }
        }
        
        // The block entity is marked dirty only when the set actually shrank.
        if (anyRemoved) {
            setChanged();
        }
    }
    
    /**
     * Link this puzzle block to a completion trigger.
     * 
     * @param triggerPos The position of the completion trigger
     * @return true if successfully linked, false otherwise
     */
    public boolean linkToCompletionTrigger(BlockPos triggerPos) {
        if (level == null) {
            return false;
        }
        
        // Check if already linked
        if (linkedCompletionTriggers.contains(triggerPos)) {
            LOGGER.info("Puzzle at {} already linked to completion trigger at {}", getBlockPos(), triggerPos);
            return false;
        }
        
        // Check distance
        double distance = Math.sqrt(getBlockPos().distSqr(triggerPos));
        if (distance > 128.0) {
            LOGGER.warn("Cannot link puzzle at {} to completion trigger at {} - distance {} exceeds max {}", 
                getBlockPos(), triggerPos, distance, 128);
            return false;
        }
        
        // Check if target is actually a completion trigger
        BlockState targetState = level.getBlockState(triggerPos);
        // Only the block type is checked, and only this side records the link. Unless the trigger
        // lists this puzzle as a source, the next notifyCompletionTriggers pass removes it again.
        if (!(targetState.getBlock() instanceof CompletionTriggerBlock)) {
            LOGGER.warn("Cannot link puzzle at {} to {} - not a completion trigger", getBlockPos(), triggerPos);
            return false;
        }
        
        // Link successful
        linkedCompletionTriggers.add(triggerPos);
        setChanged();
        LOGGER.info("Puzzle at {} linked to completion trigger at {}", getBlockPos(), triggerPos);
        
        return true;
    }
    
    /**
     * Unlink a specific completion trigger.
     */
    public void unlinkCompletionTrigger(BlockPos triggerPos) {
        if (linkedCompletionTriggers.remove(triggerPos)) {
            setChanged();
            LOGGER.info("Puzzle at {} unlinked from completion trigger at {}", getBlockPos(), triggerPos);
        }
    }
    
    /**
     * Unlink all completion triggers.
     */
    public void unlinkAllCompletionTriggers() {
        // Copy the set to avoid concurrent modification during iteration
        Set<BlockPos> triggersCopy = new HashSet<>(linkedCompletionTriggers);
        // Each removal marks the entity dirty and logs on its own.
        for (BlockPos triggerPos : triggersCopy) {
            unlinkCompletionTrigger(triggerPos);
        }
    }
    
    /**
     * Check if this puzzle has any linked completion triggers.
     */
    public boolean hasLinkedCompletionTriggers() {
        return !linkedCompletionTriggers.isEmpty();
    }
    
    /**
     * Get all linked completion triggers.
     */
    public Set<BlockPos> getLinkedCompletionTriggers() {
        // Returns a copy, so callers cannot change the links through it.
        return new HashSet<>(linkedCompletionTriggers);
    }
    
    // --- Reward dispenser linking ---

    /**
     * Link this puzzle to a reward dispenser.
     */
    public boolean linkToDispenser(BlockPos dispenserPos) {
        // Only duplicates are refused; the position is not inspected. A dispenser that doesn't
        // list this puzzle as a source is dropped on the next solved notification.
        if (linkedDispensers.contains(dispenserPos)) return false;
        linkedDispensers.add(dispenserPos);
        setChanged();
        LOGGER.info("Puzzle at {} linked to dispenser at {} (total: {})",
            getBlockPos(), dispenserPos, linkedDispensers.size());
        return true;
    }

    /**
     * Unlink this puzzle from a specific reward dispenser.
     */
    public void unlinkDispenser(BlockPos dispenserPos) {
        if (linkedDispensers.remove(dispenserPos)) {
            setChanged();
            LOGGER.info("Puzzle at {} unlinked from dispenser at {} (remaining: {})",
                getBlockPos(), dispenserPos, linkedDispensers.size());
        }
    }

    public Set<BlockPos> getLinkedDispensers() {
        return new HashSet<>(linkedDispensers);
    }

    /**
     * Notify all linked reward dispensers that this puzzle was solved.
     */
    public void notifyLinkedDispensers(boolean solved) {
        if (level == null || level.isClientSide || linkedDispensers.isEmpty()) return;
        // Unlike triggers, a reset neither notifies nor prunes dispenser links. Stale entries are
        // removed only during a solve.
        if (!solved) return;

        boolean anyRemoved = false;
        for (Iterator<BlockPos> iterator = linkedDispensers.iterator(); iterator.hasNext();) {
            BlockPos dispPos = iterator.next();
            // Unloaded dispensers keep their link and are skipped for this solve.
            if (!level.isLoaded(dispPos)) continue;

            BlockEntity be = level.getBlockEntity(dispPos);
            if (be instanceof GymRewardDispenserBlockEntity dispenser) {
                // The dispenser must list this puzzle as a source before it is notified; otherwise
                // the link is dropped from this side.
                if (dispenser.getSourceBlocks().contains(getBlockPos())) {
                    dispenser.notifySourceCompleted(getBlockPos());
                    LOGGER.info("Puzzle at {} notified dispenser at {} of solve", getBlockPos(), dispPos);
                } else {
                    iterator.remove();
                    anyRemoved = true;
                    LOGGER.info("Removed stale dispenser link from puzzle at {} to {}", getBlockPos(), dispPos);
                }
            } else {
                iterator.remove();
                anyRemoved = true;
                LOGGER.info("Removed stale dispenser link from puzzle at {} to {}", getBlockPos(), dispPos);
            }
        }

        if (anyRemoved) setChanged();
    }

    // --- GymLinkerInteractable ---

    @Override
    public String getLinkerBufferKey() { return "linker.brecher_trainers.added_puzzle"; }

    /**
     * Linking is not started from the puzzle itself; the player only gets a hint on the action
     * bar.
     */
    @Override
    public void handleLinkerLink(GymLinkerInteractable.LinkerContext ctx) {
        ctx.player().displayClientMessage(
            Component.translatable("linker.brecher_trainers.hint_link")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    @Override
    public void handleLinkerUnlink(GymLinkerInteractable.LinkerContext ctx) {
        BlockPos controllerPos = getLinkedController();
        if (controllerPos == null) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.not_linked_puzzle")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // When the unlink fails, no success message is shown.
        if (!GymLinkingOperations.unlinkChildFromController(ctx.level(), this, ctx.player())) {
            return;
        }
        ctx.player().displayClientMessage(
            Component.translatable("linker.brecher_trainers.unlinked_puzzle")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    @Override
    @Nullable
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        return GymLinkedBlock.BlockType.PUZZLE_BLOCK;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The key is left out when unlinked; loadAdditional reads a missing key as null.
        if (linkedController != null) {
            tag.putLong("LinkedController", linkedController.asLong());
        }
        NbtHelper.saveBlockPosSet(tag, "LinkedCompletionTriggers", linkedCompletionTriggers);
        NbtHelper.saveBlockPosSet(tag, "LinkedDispensers", linkedDispensers);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Any tag type under this key is read as a long, unlike the reset blocks, which require
        // tag type 4.
        linkedController = tag.contains("LinkedController")
            ? BlockPos.of(tag.getLong("LinkedController"))
            : null;
        NbtHelper.loadBlockPosSet(tag, "LinkedCompletionTriggers", linkedCompletionTriggers);
        NbtHelper.loadBlockPosSet(tag, "LinkedDispensers", linkedDispensers);

        if (!linkedCompletionTriggers.isEmpty() || !linkedDispensers.isEmpty()) {
            LOGGER.info("Loaded puzzle at {} with {} trigger(s) and {} dispenser(s)",
                getBlockPos(), linkedCompletionTriggers.size(), linkedDispensers.size());
        }
    }

    /**
     * These three overrides only delegate to BlockEntity.
     */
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
