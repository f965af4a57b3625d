package net.galvalor.brecher_trainers.event;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymLinkerInteractable;
import net.galvalor.brecher_trainers.block.entity.GymResetTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.util.DeferredTaskScheduler;

/**
 * Platform-shared chunk lifecycle scheduling for Brecher's Trainers.
 * <p>
 * Reconciliation of loaded block entities is deferred through the
 * {@link DeferredTaskScheduler} until the chunk's positions report as loaded.
 */
public final class CommonChunkEvents {

    private CommonChunkEvents() {}

    /**
     * Fired when a chunk is loaded, server side only.
     * Re-notifies the block entities in this chunk so they can rebuild their
     * link to a controller.
     */
    public static void onChunkLoadServer(ServerLevel level, LevelChunk chunk) {
        if (level == null || level.isClientSide()) {
            return;
        }
        if (!DeploymentPolicy.isWorldAuthority()) {
            return;
        }
        if (chunk == null) {
            return;
        }

        // Snapshot the block entity positions now. The chunk's map can change before the deferred
        // task runs, and List.copyOf gives an immutable copy.
        List<BlockPos> positions = List.copyOf(chunk.getBlockEntities().keySet());
        if (positions.isEmpty()) {
            return;
        }

        // The id combines the dimension and the packed chunk position, so chunks with the same
        // coordinates in different dimensions get separate tasks.
        String taskId = "reconcile-loaded-chunk-" + level.dimension().location() + "-" + chunk.getPos().toLong();
        // Readiness is tested only on the first position. The reconcile pass still checks every
        // position on its own before touching it.
        DeferredTaskScheduler.schedule(taskId,
            () -> level.isLoaded(positions.getFirst()),
            () -> reconcileLoadedBlockEntities(level, positions),
            20, 1);
    }

    /**
     * Re-fire onBlockEntityLoad for the given positions once they are loaded.
     *
     * <p><b>Error tolerance:</b> Each block entity is processed independently,
     * so an exception from one does not prevent the others in the same chunk
     * from being reconciled.
     */
    private static void reconcileLoadedBlockEntities(ServerLevel level, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            // A position can unload between scheduling and execution; skip it rather than force a
            // load.
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(pos);
            // A block entity that is missing or removed since the snapshot was taken is skipped.
            if (be == null || be.isRemoved()) {
                continue;
            }
            try {
                // At most one lifecycle hook runs per block entity. Link reconciliation below is
                // separate and can run for any matching type.
                if (be instanceof GymControllerBlockEntity controller) {
                    controller.onBlockEntityLoad();
                } else if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
                    spawner.onBlockEntityLoad();
                } else if (be instanceof CompletionTriggerBlockEntity trigger) {
                    trigger.onBlockEntityLoad();
                } else if (be instanceof GymResetTriggerBlockEntity trigger) {
                    trigger.onBlockEntityLoad();
                }
                // Link reconciliation needs both interfaces. A null expected type skips it, so the
                // controller link is left as is.
                if (be instanceof ControllerLinkable linkable && be instanceof GymLinkerInteractable interactable) {
                    GymLinkedBlock.BlockType expectedType = interactable.getLinkableBlockType();
                    if (expectedType != null) {
                        linkable.reconcileLoadedControllerLink(expectedType);
                    }
                }
            } catch (Throwable t) {
                // Per-BE safety: never let one bad BE knock out the rest of
                // the chunk's reconciliation pass.
                Constants.LOG.warn(
                    "[CommonChunkEvents] onBlockEntityLoad threw for BE at {} (type={}): {}",
                    be.getBlockPos(), be.getClass().getSimpleName(), t.getMessage(), t);
            }
        }
    }
}
