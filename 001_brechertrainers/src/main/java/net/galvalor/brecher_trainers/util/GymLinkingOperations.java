/*
 * Creates and removes gym links on the server, in three kinds of relationship: a controller with
 * its child blocks, a completion trigger with its source blocks, and a reward dispenser with its
 * source blocks. Every public operation returns early on the client and gates edits through
 * canEditEndpoint, where a null player stands for the server. Link operations write the owning
 * side first, then the back-reference on the other block, and undo the first write if the second
 * is refused. Unlinks that start from the owning side clear the far block only when its chunk is
 * loaded, so an unloaded block keeps a stale reference.
 */
package net.galvalor.brecher_trainers.util;

import java.util.ArrayList;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.TrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymLinkerInteractable;
import net.galvalor.brecher_trainers.block.entity.GymPuzzleBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetEmitterBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side operations for gym relationships. Each operation checks edit permissions
 * and keeps both sides of a link in sync.
 */
public final class GymLinkingOperations {

    private GymLinkingOperations() {}

    /**
     * Returns true only when both the controller and the child accepted the link. Checks run in
     * this order: client side, controller permission, target chunk loaded, standalone spawner,
     * advertised type, child permission, distance, then any hand-over from a previous controller.
     * Each failed check returns false before anything is written.
     */
    public static boolean linkBlockToController(Level level, GymControllerBlockEntity controller, BlockPos targetPos,
            GymLinkedBlock.BlockType type, @Nullable Player player) {
        if (level.isClientSide) {
            Constants.LOG.warn("Rejected client-side controller link mutation at {}", targetPos);
            return false;
        }
        if (!canEditEndpoint(player, controller, "controller")) {
            return false;
        }
        // The target chunk must be loaded because the child's block entity is read and changed
        // below.
        if (!level.isLoaded(targetPos)) {
            Constants.LOG.warn("Rejected controller link to unloaded target {} from controller {}", targetPos, controller.getBlockPos());
            return false;
        }

        // A standalone TrainerSpawnerBlock is refused by its block class before its block entity
        // is examined, with a chat error for a server player.
        Block block = level.getBlockState(targetPos).getBlock();
        if (block instanceof TrainerSpawnerBlock) {
            if (player instanceof ServerPlayer serverPlayer) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.standalone_not_linkable");
            }
            Constants.LOG.debug("Rejected link attempt: TrainerSpawnerBlock at {} cannot be linked to gyms", targetPos);
            return false;
        }

        BlockEntity targetEntity = level.getBlockEntity(targetPos);
        // The target must implement both interfaces and advertise exactly the requested type; a
        // null type, a missing block entity, or a block entity advertising a different type all
        // fail here.
        if (type == null || !(targetEntity instanceof GymLinkerInteractable interactable)
                || !(targetEntity instanceof ControllerLinkable linkable)
                || interactable.getLinkableBlockType() != type) {
            Constants.LOG.warn("Rejected link attempt: block entity at {} does not advertise requested type {}", targetPos, type);
            return false;
        }
        // Permission is checked on the child as well as the controller, so the player must be
        // allowed to edit both ends.
        if (!canEditEndpoint(player, targetEntity, "controller child")) {
            return false;
        }

        BlockPos controllerPos = controller.getBlockPos();
        // Squared distances are compared, so no square root is needed; with a limit of 32, a
        // target offset by 20, 0 and 25 gives 400 + 625 = 1025, which is above 1024 and is
        // rejected, even though the straight-line distance is only about 32.02.
        double linkDistSq = controllerPos.distSqr(targetPos);
        double maxLinkSq = ControllerLinkable.MAX_CONTROLLER_DISTANCE
                * ControllerLinkable.MAX_CONTROLLER_DISTANCE;
        if (linkDistSq > maxLinkSq) {
            if (player instanceof ServerPlayer serverPlayer) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.link_too_far",
                        ControllerLinkable.MAX_CONTROLLER_DISTANCE);
            }
            Constants.LOG.debug("Rejected link attempt: {} is {} blocks from controller at {} (max {})",
                    targetPos, Math.round(Math.sqrt(linkDistSq)), controllerPos,
                    ControllerLinkable.MAX_CONTROLLER_DISTANCE);
            return false;
        }

        // A child already owned by a different controller is handed over: the old controller must
        // be loaded and editable, it drops the child, and the child's stored reference is cleared.
        // Relinking to the same controller skips this block and goes straight to linkBlock.
        BlockPos previousControllerPos = linkable.getLinkedController();
        if (previousControllerPos != null && !previousControllerPos.equals(controllerPos)) {
            // If the old controller's chunk is unloaded its list cannot be updated here, so the
            // transfer is refused and the existing link stays intact on both sides.
            if (!level.isLoaded(previousControllerPos)) {
                if (player instanceof ServerPlayer serverPlayer) {
                    MessageHelper.sendError(serverPlayer, "error.brecher_trainers.previous_controller_unavailable");
                }
                Constants.LOG.warn("Rejected transfer of child {} to controller {} because previous controller {} is unloaded",
                        targetPos, controllerPos, previousControllerPos);
                return false;
            }
            BlockEntity previousEntity = level.getBlockEntity(previousControllerPos);
            if (previousEntity instanceof GymControllerBlockEntity previousController) {
                if (!canEditEndpoint(player, previousController, "previous controller")) {
                    return false;
                }
                unlinkBlockFromController(level, previousController, targetPos, player);
            }
            // Runs even when the old position no longer holds a controller, dropping the child's
            // reference to it; if the unlink above already cleared that reference, the position
            // check makes this a no-op.
            clearChildControllerReference(level, targetPos, targetEntity, previousControllerPos);
        }

        // The controller side is written first, and if it refuses, the child is never touched. If
        // the child then refuses, the controller entry is removed again so that neither side holds
        // a one-way link.
        boolean success = controller.linkBlock(targetPos, type);
        if (success) {
            boolean childLinked = linkable.linkToController(controllerPos);
            if (!childLinked) {
                controller.unlinkBlock(targetPos);
                Constants.LOG.warn("Rolled back controller link at {} because child {} refused the relationship",
                        controllerPos, targetPos);
                success = false;
            } else {
                // Status is synced only once both sides agree on the link.
                controller.syncBlockStatus(targetPos);
            }

            // These info lines only name the kind of block that was linked; types outside this
            // chain still link, just without an extra line.
            if (success && targetEntity instanceof GymResetTriggerBlockEntity) {
                Constants.LOG.info("Reset Trigger at {} now linked to controller at {}", targetPos, controllerPos);
            } else if (success && targetEntity instanceof GymPuzzleBlockEntity) {
                Constants.LOG.info("Puzzle Block at {} now linked to controller at {}", targetPos, controllerPos);
            } else if (success && targetEntity instanceof GymResetEmitterBlockEntity) {
                Constants.LOG.info("Reset Emitter at {} now linked to controller at {}", targetPos, controllerPos);
            } else if (success && targetEntity instanceof GymRewardDispenserBlockEntity) {
                Constants.LOG.info("Reward Dispenser at {} now linked to controller at {}", targetPos, controllerPos);
            } else if (success && targetEntity instanceof CompletionTriggerBlockEntity) {
                Constants.LOG.info("Completion Trigger at {} now linked to controller at {}", targetPos, controllerPos);
            }
        }

        // Reached after both outcomes of the write phase, but not after the early rejections
        // above, which log their own reason.
        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} {} linking block at {} to controller at {}",
                playerName, success ? "succeeded" : "failed", targetPos, controllerPos);
        return success;
    }

    /**
     * Success reflects only whether the controller held the target. The child's reference is
     * cleared only if its chunk is loaded and it still points at this controller, so an unloaded
     * child keeps a stale reference.
     */
    public static boolean unlinkBlockFromController(Level level, GymControllerBlockEntity controller,
            BlockPos targetPos, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, controller, "controller")) {
            return false;
        }

        BlockPos controllerPos = controller.getBlockPos();
        boolean success = controller.unlinkBlock(targetPos);
        if (success && level.isLoaded(targetPos)) {
            BlockEntity targetEntity = level.getBlockEntity(targetPos);
            clearChildControllerReference(level, targetPos, targetEntity, controllerPos);
        }

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} {} unlinking block at {} from controller at {}",
                playerName, success ? "succeeded" : "failed", targetPos, controllerPos);
        return success;
    }

    /**
     * Starts from the child: it looks up the controller the child points at and delegates to
     * unlinkBlockFromController. It returns false when the child has no controller or the
     * controller's chunk is unloaded, and the link is kept in both cases.
     */
    public static boolean unlinkChildFromController(Level level, BlockEntity childEntity, @Nullable Player player) {
        if (level.isClientSide || !(childEntity instanceof ControllerLinkable linkable)
                || !canEditEndpoint(player, childEntity, "controller child")) {
            return false;
        }
        BlockPos controllerPos = linkable.getLinkedController();
        if (controllerPos == null) {
            return false;
        }
        if (!level.isLoaded(controllerPos)) {
            if (player instanceof ServerPlayer serverPlayer) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.previous_controller_unavailable");
            }
            Constants.LOG.warn("Preserved child link at {} because controller {} is unloaded", childEntity.getBlockPos(), controllerPos);
            return false;
        }
        BlockEntity controllerEntity = level.getBlockEntity(controllerPos);
        // When the stored position no longer holds a controller, there is nothing to remove on
        // that side, so only the child's reference is dropped and the call counts as success.
        if (!(controllerEntity instanceof GymControllerBlockEntity controller)) {
            linkable.invalidateControllerLink();
            return true;
        }
        if (!canEditEndpoint(player, controller, "controller")) {
            return false;
        }
        // For children that advertise a type, reconcileLoadedControllerLink decides whether a
        // controller-side unlink is still needed; a false result ends the call with success and
        // skips unlinkBlockFromController.
        if (childEntity instanceof GymLinkerInteractable interactable) {
            GymLinkedBlock.BlockType expectedType = interactable.getLinkableBlockType();
            if (expectedType != null && !linkable.reconcileLoadedControllerLink(expectedType)) {
                return true;
            }
        }
        return unlinkBlockFromController(level, controller, childEntity.getBlockPos(), player);
    }

    /**
     * Each loaded child's back-reference is cleared while the controller's list is still
     * populated, and then the controller empties its list. Children in unloaded chunks keep their
     * stale reference.
     */
    public static void unlinkAllFromController(Level level, GymControllerBlockEntity controller, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, controller, "controller")) {
            return;
        }

        BlockPos controllerPos = controller.getBlockPos();
        for (GymControllerBlockEntity.LinkedBlock linkedBlock : controller.getLinkedBlocks()) {
            if (level.isLoaded(linkedBlock.pos)) {
                BlockEntity targetEntity = level.getBlockEntity(linkedBlock.pos);
                clearChildControllerReference(level, linkedBlock.pos, targetEntity, controllerPos);
            }
        }
        controller.unlinkAll();

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} unlinked all blocks from controller at {}", playerName, controllerPos);
    }

    /**
     * Adds sourcePos as a source of the completion trigger and records the trigger as a
     * back-reference on the source, which requires edit rights on both. A trigger cannot be its
     * own source, and only spawners, puzzles and other completion triggers are accepted as
     * sources.
     */
    public static boolean linkSourceToTrigger(Level level, CompletionTriggerBlockEntity trigger,
            BlockPos sourcePos, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, trigger, "completion trigger")) {
            return false;
        }
        BlockPos triggerPos = trigger.getBlockPos();
        if (!level.isLoaded(sourcePos)) {
            Constants.LOG.warn("Rejected unloaded completion-trigger source at {} for trigger at {}", sourcePos, triggerPos);
            return false;
        }
        BlockEntity sourceEntity = level.getBlockEntity(sourcePos);
        if (sourcePos.equals(triggerPos) || !isSupportedSource(sourceEntity)) {
            Constants.LOG.warn("Rejected unsupported completion-trigger source at {} for trigger at {}", sourcePos, triggerPos);
            return false;
        }
        if (!canEditEndpoint(player, sourceEntity, "completion-trigger source")) {
            return false;
        }

        // Re-linking an existing pair skips addSource, so only the back-reference is repaired.
        // When addSource refuses, any back-reference the source still holds is removed so that
        // both sides end without the link.
        boolean triggerAlreadyLinked = trigger.getSourceBlocks().contains(sourcePos);
        if (!triggerAlreadyLinked && !trigger.addSource(sourcePos)) {
            removeCompletionTriggerBackReference(sourceEntity, triggerPos);
            return false;
        }
        // If the source refuses the back-reference, the trigger-side entry is removed to keep the
        // pair consistent.
        boolean sourceLinked = ensureCompletionTriggerBackReference(sourceEntity, triggerPos);
        if (!sourceLinked) {
            trigger.removeSource(sourcePos);
            Constants.LOG.warn("Rolled back source link at trigger {} because source {} refused the relationship", triggerPos, sourcePos);
            return false;
        }

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} succeeded linking source at {} to trigger at {}", playerName, sourcePos, triggerPos);
        return true;
    }

    /**
     * Removes the pair from each side independently, and succeeds if either side held it. For
     * example, if the trigger lists the source but the source's chunk is unloaded, triggerRemoved
     * is true, sourceRemoved is false, and the call still returns true. Only the trigger's
     * permission is checked.
     */
    public static boolean unlinkSourceFromTrigger(Level level, CompletionTriggerBlockEntity trigger,
            BlockPos sourcePos, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, trigger, "completion trigger")) {
            return false;
        }
        BlockPos triggerPos = trigger.getBlockPos();
        boolean triggerRemoved = trigger.removeSource(sourcePos);
        boolean sourceRemoved = level.isLoaded(sourcePos)
                && removeCompletionTriggerBackReference(level.getBlockEntity(sourcePos), triggerPos);
        boolean success = triggerRemoved || sourceRemoved;

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} {} unlinking source at {} from trigger at {}",
                playerName, success ? "succeeded" : "failed", sourcePos, triggerPos);
        return success;
    }

    /**
     * Clears back-references on loaded sources while iterating a copy of the trigger's list, then
     * empties that list; sources in unloaded chunks keep their back-reference.
     */
    public static void unlinkAllSourcesFromTrigger(Level level, CompletionTriggerBlockEntity trigger, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, trigger, "completion trigger")) {
            return;
        }
        BlockPos triggerPos = trigger.getBlockPos();
        for (BlockPos sourcePos : new ArrayList<>(trigger.getSourceBlocks())) {
            if (level.isLoaded(sourcePos)) {
                removeCompletionTriggerBackReference(level.getBlockEntity(sourcePos), triggerPos);
            }
        }
        trigger.removeAllSources();

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} unlinked all sources from trigger at {}", playerName, triggerPos);
    }

    /**
     * Mirrors linkSourceToTrigger for reward dispensers. It applies the same self-link, loaded,
     * type and two-sided permission checks, the same skip of addSource for an existing pair, and
     * the same rollback when either side refuses.
     */
    public static boolean linkSourceToDispenser(Level level, GymRewardDispenserBlockEntity dispenser,
            BlockPos sourcePos, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, dispenser, "reward dispenser")) {
            return false;
        }
        BlockPos dispenserPos = dispenser.getBlockPos();
        if (!level.isLoaded(sourcePos)) {
            Constants.LOG.warn("Rejected unloaded reward-dispenser source at {} for dispenser at {}", sourcePos, dispenserPos);
            return false;
        }
        BlockEntity sourceEntity = level.getBlockEntity(sourcePos);
        if (sourcePos.equals(dispenserPos) || !isSupportedSource(sourceEntity)) {
            Constants.LOG.warn("Cannot link source at {} to dispenser - unsupported block type: {}",
                    sourcePos, sourceEntity == null ? "missing" : sourceEntity.getClass().getSimpleName());
            return false;
        }
        if (!canEditEndpoint(player, sourceEntity, "reward-dispenser source")) {
            return false;
        }

        boolean dispenserAlreadyLinked = dispenser.getSourceBlocks().contains(sourcePos);
        if (!dispenserAlreadyLinked && !dispenser.addSource(sourcePos)) {
            removeDispenserBackReference(sourceEntity, dispenserPos);
            return false;
        }
        boolean sourceLinked = ensureDispenserBackReference(sourceEntity, dispenserPos);
        if (!sourceLinked) {
            dispenser.removeSource(sourcePos);
            Constants.LOG.warn("Rolled back source link at dispenser {} because source {} refused the relationship", dispenserPos, sourcePos);
            return false;
        }

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} succeeded linking source at {} to dispenser at {}", playerName, sourcePos, dispenserPos);
        return true;
    }

    /**
     * Mirrors unlinkSourceFromTrigger: each side is removed independently, the call succeeds if
     * either side held the link, and only the dispenser's permission is checked.
     */
    public static boolean unlinkSourceFromDispenser(Level level, GymRewardDispenserBlockEntity dispenser,
            BlockPos sourcePos, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, dispenser, "reward dispenser")) {
            return false;
        }
        BlockPos dispenserPos = dispenser.getBlockPos();
        boolean dispenserRemoved = dispenser.removeSource(sourcePos);
        boolean sourceRemoved = level.isLoaded(sourcePos)
                && removeDispenserBackReference(level.getBlockEntity(sourcePos), dispenserPos);
        boolean success = dispenserRemoved || sourceRemoved;

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} {} unlinking source at {} from dispenser at {}",
                playerName, success ? "succeeded" : "failed", sourcePos, dispenserPos);
        return success;
    }

    /**
     * Clears back-references on loaded sources first, then empties the dispenser's list; sources
     * in unloaded chunks keep theirs.
     */
    public static void unlinkAllSourcesFromDispenser(Level level, GymRewardDispenserBlockEntity dispenser, @Nullable Player player) {
        if (level.isClientSide || !canEditEndpoint(player, dispenser, "reward dispenser")) {
            return;
        }
        BlockPos dispenserPos = dispenser.getBlockPos();
        for (BlockPos sourcePos : dispenser.getSourceBlocks()) {
            if (level.isLoaded(sourcePos)) {
                removeDispenserBackReference(level.getBlockEntity(sourcePos), dispenserPos);
            }
        }
        dispenser.removeAllSources();

        String playerName = player != null ? player.getName().getString() : "Server";
        Constants.LOG.info("Player {} unlinked all sources from dispenser at {}", playerName, dispenserPos);
    }

    /**
     * Shared permission gate. A null player stands for the server and always passes. Otherwise
     * PermissionHelper decides for this specific endpoint, and a refusal sends a chat error to
     * server players and logs the relationship label.
     */
    private static boolean canEditEndpoint(@Nullable Player player, BlockEntity endpoint, String relationship) {
        if (player != null && !PermissionHelper.canEditGymLinks(player, endpoint)) {
            if (player instanceof ServerPlayer serverPlayer) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.not_owner");
            }
            Constants.LOG.warn("Rejected {} mutation by {} at {}",
                    relationship, player.getName().getString(), endpoint.getBlockPos());
            return false;
        }
        return true;
    }

    /**
     * Clears a child's controller reference only while it still points at expectedControllerPos,
     * so a child already moved to another controller is left alone; a null or non-linkable entity
     * gives false.
     */
    private static boolean clearChildControllerReference(Level level, BlockPos targetPos,
            @Nullable BlockEntity targetEntity, BlockPos expectedControllerPos) {
        if (targetEntity instanceof ControllerLinkable linkable
                && Objects.equals(linkable.getLinkedController(), expectedControllerPos)) {
            linkable.invalidateControllerLink();
            return true;
        }
        return false;
    }

    /**
     * The source kinds accepted by both trigger and dispenser linking; null or any other block
     * entity gives false.
     */
    private static boolean isSupportedSource(@Nullable BlockEntity sourceEntity) {
        return sourceEntity instanceof GymTrainerSpawnerBlockEntity
                || sourceEntity instanceof GymPuzzleBlockEntity
                || sourceEntity instanceof CompletionTriggerBlockEntity;
    }

    /**
     * Returns true when the source already lists the trigger or accepts it now. Checking first
     * keeps a duplicate out of the source's list, and any other block entity type gives false.
     */
    private static boolean ensureCompletionTriggerBackReference(BlockEntity sourceEntity, BlockPos triggerPos) {
        if (sourceEntity instanceof GymPuzzleBlockEntity puzzle) {
            return puzzle.getLinkedCompletionTriggers().contains(triggerPos) || puzzle.linkToCompletionTrigger(triggerPos);
        }
        if (sourceEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            return spawner.getLinkedCompletionTriggers().contains(triggerPos) || spawner.linkToCompletionTrigger(triggerPos);
        }
        if (sourceEntity instanceof CompletionTriggerBlockEntity trigger) {
            return trigger.getLinkedCompletionTriggers().contains(triggerPos) || trigger.linkToCompletionTrigger(triggerPos);
        }
        return false;
    }

    /**
     * Unlinks the trigger from supported sources and returns whether it was listed beforehand,
     * which lets callers tell whether this side actually held the link.
     */
    private static boolean removeCompletionTriggerBackReference(@Nullable BlockEntity sourceEntity, BlockPos triggerPos) {
        if (sourceEntity instanceof GymPuzzleBlockEntity puzzle) {
            boolean present = puzzle.getLinkedCompletionTriggers().contains(triggerPos);
            puzzle.unlinkCompletionTrigger(triggerPos);
            return present;
        }
        if (sourceEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            boolean present = spawner.getLinkedCompletionTriggers().contains(triggerPos);
            spawner.unlinkCompletionTrigger(triggerPos);
            return present;
        }
        if (sourceEntity instanceof CompletionTriggerBlockEntity trigger) {
            boolean present = trigger.getLinkedCompletionTriggers().contains(triggerPos);
            trigger.unlinkCompletionTrigger(triggerPos);
            return present;
        }
        return false;
    }

    /**
     * Dispenser counterpart of ensureCompletionTriggerBackReference, with the same check before
     * linking and false for unsupported types.
     */
    private static boolean ensureDispenserBackReference(BlockEntity sourceEntity, BlockPos dispenserPos) {
        if (sourceEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            return spawner.getLinkedDispensers().contains(dispenserPos) || spawner.linkToDispenser(dispenserPos);
        }
        if (sourceEntity instanceof GymPuzzleBlockEntity puzzle) {
            return puzzle.getLinkedDispensers().contains(dispenserPos) || puzzle.linkToDispenser(dispenserPos);
        }
        if (sourceEntity instanceof CompletionTriggerBlockEntity trigger) {
            return trigger.getLinkedDispensers().contains(dispenserPos) || trigger.linkToDispenser(dispenserPos);
        }
        return false;
    }

    /**
     * Dispenser counterpart of removeCompletionTriggerBackReference: it unlinks the dispenser from
     * supported sources and reports whether it was listed before.
     */
    private static boolean removeDispenserBackReference(@Nullable BlockEntity sourceEntity, BlockPos dispenserPos) {
        if (sourceEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            boolean present = spawner.getLinkedDispensers().contains(dispenserPos);
            spawner.unlinkDispenser(dispenserPos);
            return present;
        }
        if (sourceEntity instanceof GymPuzzleBlockEntity puzzle) {
            boolean present = puzzle.getLinkedDispensers().contains(dispenserPos);
            puzzle.unlinkDispenser(dispenserPos);
            return present;
        }
        if (sourceEntity instanceof CompletionTriggerBlockEntity trigger) {
            boolean present = trigger.getLinkedDispensers().contains(dispenserPos);
            trigger.unlinkDispenser(dispenserPos);
            return present;
        }
        return false;
    }
}
