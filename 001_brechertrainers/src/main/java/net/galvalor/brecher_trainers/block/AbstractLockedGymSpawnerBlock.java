package net.galvalor.brecher_trainers.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.trainer.GymTrainerSpawner;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.PermissionHelper;

/**
 * Abstract base for locked gym spawner blocks.
 * Extends AbstractGymSpawnerBlock to share common functionality,
 * while adding the UNLOCKED property for locked spawners that require redstone power.
 */
public abstract class AbstractLockedGymSpawnerBlock extends AbstractGymSpawnerBlock {

    /**
     * UNLOCKED gates right-click spawning, separately from POWERED, which a controller sets
     * through setPowered. It turns on for a new redstone signal or a controller power-on, and
     * turns off when power drops, on a reset wand, or after a spawn once the signal is gone.
     */
    public static final BooleanProperty UNLOCKED = BooleanProperty.create("unlocked");

    public AbstractLockedGymSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                BlockPos neighborPos, boolean movedByPiston) {
        // Client copies of the block never touch the stored power flag or UNLOCKED.
        if (!(level instanceof ServerLevel serverLevel)) return;

        // World-authority check: only the World Authority manages redstone and visual state
        if (!DeploymentPolicy.isWorldAuthority()) return;

        // Check current redstone state
        boolean hasIncomingPower = level.hasNeighborSignal(pos);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            // Sync BE's redstone state with actual world state
            boolean wasReceivingPower = spawner.isReceivingRedstonePower();
            // The stored flag is overwritten before the checks below, so wasReceivingPower holds
            // the previous reading. A neighbor update with no change in signal matches neither
            // branch and does nothing.
            spawner.setReceivingRedstonePower(hasIncomingPower);

            // UNLOCK CONDITIONS:
            // 1. Has redstone power
            // 2. Just received power (transition from unpowered to powered)
            // 3. Has saved party
            // 4. No active trainer
            // 5. Not already unlocked
            if (hasIncomingPower &&
                !wasReceivingPower &&
                spawner.hasSavedParty() &&
                !spawner.hasActiveTrainer() &&
                !state.getValue(UNLOCKED)) {

                // Unlock the trainer
                level.setBlock(pos, state.setValue(UNLOCKED, true), Block.UPDATE_ALL);

                // Notify owner
                ServerPlayer player = spawner.getOwnerUUID() != null ?
                    serverLevel.getServer().getPlayerList().getPlayer(spawner.getOwnerUUID()) : null;
                // The owner may be unset or offline. The unlock still happens and only the message
                // is skipped.
                if (player != null) {
                    MessageHelper.sendSuccess(player, getUnlockMessageKey());
                }
            }

            // Lock when power removed
            if (!hasIncomingPower &&
                wasReceivingPower &&
                state.getValue(UNLOCKED)) {
                // Runs only on a falling edge. A spawner that is already unlocked stays unlocked
                // for as long as the signal lasts.
                level.setBlock(pos, state.setValue(UNLOCKED, false), Block.UPDATE_ALL);
            }

        }
    }

    @Override
    protected boolean handleResetWandExtras(Level level, BlockPos pos, BlockState state, Player player) {
        // Returns true only if one of the three flags was actually cleared. Nothing is written or
        // sent when all are already off.
        boolean didSomething = false;
        if (state.getValue(POWERED)) {
            state = state.setValue(POWERED, false);
            didSomething = true;
        }
        if (state.getValue(UNLOCKED)) {
            state = state.setValue(UNLOCKED, false);
            didSomething = true;
        }
        // Clearing the stored flag makes a signal that is still present count as a new rising edge
        // on the next neighbor update.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner
                && spawner.isReceivingRedstonePower()) {
            spawner.setReceivingRedstonePower(false);
            didSomething = true;
        }
        if (didSomething) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
            if (player instanceof ServerPlayer sp) {
                MessageHelper.sendSuccess(sp, "message.brecher_trainers.spawner.reset_complete");
            }
        }
        return didSomething;
    }

    /**
     * Clears redstone power tracking after the base despawn logic runs.
     */
    @Override
    protected void despawnActiveTrainer(Level level, GymTrainerSpawnerBlockEntity spawner) {
        // Base despawn runs first, then the flag is cleared. A signal still present can then
        // unlock the spawner again on the next neighbor update.
        super.despawnActiveTrainer(level, spawner);
        spawner.setReceivingRedstonePower(false);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                              Player player, BlockHitResult hitResult) {

        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.FAIL;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }

        // World-authority check: only the World Authority uses spawners
        if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
            // CONSUME rather than PASS, so the click ends here without any further handling.
            return InteractionResult.CONSUME;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return InteractionResult.FAIL;
        }

        // Shift + Right-Click: Open configuration menu
        if (player.isShiftKeyDown()) {
            // Only the owner gets the menu. Anyone else sneaking falls through to the normal
            // right-click path.
            if (spawner.isOwner(serverPlayer)) {
                Services.platform().openGymConfigMenu(serverPlayer, pos);
                return InteractionResult.CONSUME;
            }
            // Non-owners can still crouch-right-click without issue
            // (fall through to normal interaction)
        }

        // Right-Click without Shift: Spawn trainer
        // Check if trainer is already active
        if (spawner.hasActiveTrainer()) {
            MessageHelper.sendInfo(serverPlayer, getActiveTrainerMessageKey());
            return InteractionResult.FAIL;
        }

        // Check if trainer is defeated and spawner is reset
        if (spawner.isTrainerDefeated()) {
            // A spawner with a linked controller is reset from the controller; otherwise the
            // player is told to reset it by hand.
            if (spawner.getLinkedControllerPos() != null) {
                MessageHelper.sendError(serverPlayer, getControllerResetMessageKey());
            } else {
                MessageHelper.sendError(serverPlayer, getManualResetMessageKey());
            }
            return InteractionResult.FAIL;
        }

        // Check if party is saved
        if (!spawner.hasSavedParty()) {
            // Validate ownership
            if (!PermissionHelper.isOwnerOrOp(serverPlayer, spawner)) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.not_owner");
                return InteractionResult.FAIL;
            }

            // Try to save party from player
            if (GymTrainerSpawner.savePartyFromPlayer(spawner, serverPlayer)) {
                // Auto-unlock if there's already a redstone signal
                if (level.hasNeighborSignal(pos)) {
                    // A signal already present when the party is saved never produces a rising
                    // edge in neighborChanged. It is recorded and applied here, so the power does
                    // not have to be cycled.
                    spawner.setReceivingRedstonePower(true); // Synchronize state
                    // Read again rather than using the state passed in.
                    BlockState currentState = level.getBlockState(pos);

                    if (currentState.hasProperty(UNLOCKED) && !currentState.getValue(UNLOCKED)) {
                         level.setBlock(pos, currentState.setValue(UNLOCKED, true), Block.UPDATE_ALL);
                         MessageHelper.sendSuccess(serverPlayer, getUnlockMessageKey());
                    }
                }
            }

            return InteractionResult.CONSUME;
        }

        // Check if unlocked (has redstone power)
        if (state.getValue(UNLOCKED)) {
            // Spawn the trainer directly
            BlockPos spawnPos = pos.north(3).above(); // 3 blocks north, 1 block up
            // Spawner at (10, 64, 10): spawnPos is (10, 65, 7), since north is −Z, and homePos is
            // (10, 65, 10).
            BlockPos homePos = pos.above(); // Home position above spawner

            GymTrainerSpawner.spawnGymTrainer(serverLevel, spawnPos, homePos, spawner, serverPlayer);
            
            // Lock again immediately after spawn, but ONLY if there is no more redstone power.
            boolean isStillPowered = level.hasNeighborSignal(pos);
            // While powered, the spawner stays unlocked so it can spawn again later. Once
            // unpowered it relocks, and the next unlock needs a new rising edge.
            if (!isStillPowered) {
                level.setBlock(pos, state.setValue(UNLOCKED, false), Block.UPDATE_ALL);
            }
            
            return InteractionResult.CONSUME;
        } else {
            // Not unlocked - inform player and prevent generic interaction fallback
            MessageHelper.sendWarning(serverPlayer, getNeedsPowerMessageKey());
            return InteractionResult.CONSUME;
        }
    }

    /**
     * Server-side method to update the powered state from a controller
     * Updates both POWERED state and UNLOCKED state as needed
     */
    public static void setPowered(Level level, BlockPos pos, boolean powered) {
        if (level.isClientSide) return;

        // World-authority check: only the World Authority manages spawner state
        if (!DeploymentPolicy.isWorldAuthority()) return;

        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof AbstractLockedGymSpawnerBlock)) {
            return;
        }

        // Returns early with no write only when POWERED already matches and UNLOCKED does not need
        // clearing.
        boolean poweredChanged = state.getValue(POWERED) != powered;
        boolean unlockedNeedsReset = !powered && state.getValue(UNLOCKED);
        if (!poweredChanged && !unlockedNeedsReset) {
            return;
        }

        BlockState newState = state;

        // Update POWERED if changed
        if (poweredChanged) {
            newState = newState.setValue(POWERED, powered);
        }

        // Update UNLOCKED logic
        if (powered) {
            // If controller turns on, unlock if receiving external power
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                boolean isReceivingPower = spawner.isReceivingRedstonePower();

                // Uses the stored flag kept current by neighborChanged, not a fresh signal read.
                // Unlike neighborChanged, no party or active-trainer check is made here.
                if (isReceivingPower && !state.getValue(UNLOCKED)) {
                     newState = newState.setValue(UNLOCKED, true);
                }
            }
        } else {
            // If controller turns off, update UNLOCKED and redstone power state
            if (state.getValue(UNLOCKED)) {
                newState = newState.setValue(UNLOCKED, false);
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                // Cleared so that any external signal still present counts as a new rising edge
                // later.
                spawner.setReceivingRedstonePower(false);
            }
        }

        level.setBlock(pos, newState, Block.UPDATE_ALL);
        level.updateNeighborsAt(pos, state.getBlock());
    }

    public static void setLinked(Level level, BlockPos pos, boolean linked) {
        BlockState state = level.getBlockState(pos);
        // Writes only when LINKED actually changes, which avoids needless block updates.
        if (state.getBlock() instanceof AbstractLockedGymSpawnerBlock && state.getValue(LINKED) != linked) {
            level.setBlock(pos, state.setValue(LINKED, linked), Block.UPDATE_ALL);
        }
    }

    protected abstract String getUnlockMessageKey();

    protected String getActiveTrainerMessageKey() {
        return "message.brecher_trainers.spawner.trainer_active";
    }

    protected abstract String getControllerResetMessageKey();

    protected abstract String getManualResetMessageKey();

    protected abstract String getNeedsPowerMessageKey();
}
