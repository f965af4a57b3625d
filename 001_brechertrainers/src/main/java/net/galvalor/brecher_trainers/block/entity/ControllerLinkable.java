package net.galvalor.brecher_trainers.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.block.GymControllerBlock;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for block entities that can link to a gym controller.
 *
 * <p>This interface provides a standard way for gym blocks to link to their
 * gym controller. It encapsulates all linking logic including:</p>
 * <ul>
 *   <li>Linking to the controller</li>
 *   <li>Unlinking from the controller</li>
 *   <li>Clearing stale controller links</li>
 * </ul>
 */
public interface ControllerLinkable {

    Logger LOGGER = LoggerFactory.getLogger(ControllerLinkable.class);

    /** Maximum distance for controller linking (same for all block types). */
    int MAX_CONTROLLER_DISTANCE = 128;

    // ==================== Abstract Methods ====================

    /**
     * Gets the currently linked controller position.
     *
     * @return The linked controller position, or null if not linked
     */
    BlockPos getLinkedController();

    /**
     * Sets the linked controller position directly (without validation).
     * Implementations should store this in their NBT/persistent data.
     *
     * @param pos The controller position, or null to unlink
     */
    void setLinkedControllerInternal(BlockPos pos);

    /**
     * Gets the block position of this linkable block.
     */
    BlockPos getBlockPos();

    /**
     * Gets the level this block is in.
     */
    Level getLevel();

    /**
     * Marks this block entity as changed (for saving).
     */
    void setChanged();

    // ==================== Default Implementations ====================

    /**
     * Checks whether this block can link to a controller.
     * Blocks that intentionally cannot link should override this to return false.
     *
     * @return true if this block supports controller linking
     */
    default boolean canLinkToController() {
        return true;
    }

    /**
     * Links this block to a gym controller.
     *
     * <p>Validates that the controller exists within range before linking.</p>
     *
     * @param controllerPos Position of the controller to link to
     * @return true if successfully linked
     */
    default boolean linkToController(BlockPos controllerPos) {
        if (!canLinkToController()) {
            LOGGER.warn("Cannot link {} at {} - block entity does not support controller linking",
                getClass().getSimpleName(), getBlockPos());
            return false;
        }

        Level level = getLevel();
        if (level == null) return false;

        // Check distance
        double distSq = getBlockPos().distSqr(controllerPos);
        // Squared distances are compared, so no square root is needed. The limit is 128 * 128 =
        // 16384, checked against the straight-line distance. A block 100 east and 100 up gives
        // 20000 and is rejected, even though each axis is under 128.
        if (distSq > MAX_CONTROLLER_DISTANCE * MAX_CONTROLLER_DISTANCE) {
            LOGGER.warn("Cannot link {} at {} to controller at {} - distance {} exceeds max {}",
                getClass().getSimpleName(), getBlockPos(), controllerPos,
                Math.sqrt(distSq), MAX_CONTROLLER_DISTANCE);
            return false;
        }

        // Verify controller exists
        BlockState state = level.getBlockState(controllerPos);
        // Only the block type is checked here. A matching controller block entity is not required
        // at link time.
        if (!(state.getBlock() instanceof GymControllerBlock)) {
            LOGGER.warn("Cannot link {} at {} to {} - not a gym controller",
                getClass().getSimpleName(), getBlockPos(), controllerPos);
            return false;
        }

        // The position is stored and marked for saving before the hook runs, so an override of
        // onControllerLinked already sees the new link.
        setLinkedControllerInternal(controllerPos);
        setChanged();
        onControllerLinked(controllerPos);

        LOGGER.info("{} at {} linked to controller at {}",
            getClass().getSimpleName(), getBlockPos(), controllerPos);

        return true;
    }

    /**
     * Unlinks this block from its controller.
     */
    default void unlinkController() {
        // The hook runs while the old position is still stored, so overrides can still read
        // getLinkedController() before it becomes null.
        onControllerUnlinked();
        setLinkedControllerInternal(null);
        setChanged();
    }

    /**
     * Clears a stored controller link whose backing controller state has changed.
     */
    default void invalidateControllerLink() {
        // Goes through unlinkController, so onControllerUnlinked fires for stale links too.
        unlinkController();
    }

    /**
     * Called after successfully linking to a controller.
     * Override to perform additional actions.
     *
     * @param controllerPos Position of the linked controller
     */
    default void onControllerLinked(BlockPos controllerPos) {
        // Default: no-op
    }

    /**
     * Called after unlinking from a controller.
     * Override to perform additional actions.
     */
    default void onControllerUnlinked() {
        // Default: no-op
    }

    /**
     * Reconciles a persisted link with the controller that is currently loaded.
     *
     * <p>If the controller is loaded we keep the link only when the controller still records this block
     * under the expected type. Otherwise the persisted pointer is stale, so it is cleared.</p>
     *
     * @param expectedType The controller-link type this block must be registered under
     * @return true if the stored controller link remains valid for this block
     */
    default boolean reconcileLoadedControllerLink(GymLinkedBlock.BlockType expectedType) {
        BlockPos controllerPos = getLinkedController();
        if (controllerPos == null) {
            return false;
        }

        Level level = getLevel();
        // The link cannot be checked without the controller's chunk, or on the client. It is kept
        // rather than cleared so that unloaded chunks never drop links.
        if (level == null || level.isClientSide || !level.isLoaded(controllerPos)) {
            return true;
        }

        BlockEntity controllerEntity = level.getBlockEntity(controllerPos);
        // If no controller block entity is found, the controller is gone and the code falls
        // through to clear the link.
        if (controllerEntity instanceof GymControllerBlockEntity controller) {
            GymControllerBlockEntity.LinkedBlock recordedLink = controller.getLinkedBlocks().stream()
                .filter(link -> link.pos.equals(getBlockPos()))
                .findFirst()
                .orElse(null);
            if (recordedLink != null && recordedLink.type == expectedType) {
                return true;
            }
            // The controller records this block under a different type. That record is removed
            // too, so neither side keeps a half link.
            if (recordedLink != null) {
                controller.unlinkBlock(getBlockPos());
            }
        }

        LOGGER.warn("Removed stale {} controller link from {} to {}",
            expectedType, getBlockPos(), controllerPos);
        invalidateControllerLink();
        return false;
    }

    /**
     * Static helper to unlink a controller block from its controller.
     * Called when the block is broken.
     *
     * @param level The level
     * @param blockPos Position of the block being removed
     */
    static void unlinkFromControllerOnRemove(Level level, BlockPos blockPos) {
        // Only the server side edits controller records.
        if (level.isClientSide) return;

        BlockEntity be = level.getBlockEntity(blockPos);
        if (be instanceof ControllerLinkable linkable) {
            BlockPos controllerPos = linkable.getLinkedController();
            if (controllerPos != null) {
                // Don't load chunks when unlinking
                if (!level.isLoaded(controllerPos)) {
                    return;
                }

                BlockEntity controllerBE = level.getBlockEntity(controllerPos);
                if (controllerBE instanceof GymControllerBlockEntity controller) {
                    controller.unlinkBlock(blockPos);
                }
            }
        }
    }
}
