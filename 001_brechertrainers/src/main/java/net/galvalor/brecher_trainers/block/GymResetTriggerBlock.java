/*
 * Watches redstone from every side and, on a rising edge, asks the linked gym controller to reset
 * its gym. handleTrigger runs a fixed chain of checks: cooldown, link present, chunk loaded, link
 * reconciled, controller block entity type, and whether a reset is needed. Each check that fails
 * stops with its own log line, particles and chat message. Only a successful resetGym records the
 * trigger time, so refusals and skipped resets never start a cooldown. LINKED is only a visual
 * flag, set through updateLinkedState, and removing the block unlinks it from its controller.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.util.TooltipHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Gym Reset Trigger Block
 * Detects redstone signals and triggers gym resets via linked Gym Controller.
 * Features cooldown protection and particle effects for visual feedback.
 */
public class GymResetTriggerBlock extends BaseEntityBlock {
    public static final MapCodec<GymResetTriggerBlock> CODEC = GymResetTriggerBlock.simpleCodec(GymResetTriggerBlock::new);
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * POWERED stores the last seen signal and is used only to detect edges.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TooltipHelper.addDescription(tooltip, "Redstone signal will trigger a reset of the linked Gym Controller.");
    }

    public GymResetTriggerBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(POWERED, false)
            .setValue(LINKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED, LINKED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GymResetTriggerBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide && DeploymentPolicy.isWorldAuthority()) {
            // hasNeighborSignal is true if any of the six sides receives power.
            boolean isPowered = level.hasNeighborSignal(pos);
            boolean wasPowered = state.getValue(POWERED);
            
            if (isPowered != wasPowered) {
                // Update the powered state
                level.setBlock(pos, state.setValue(POWERED, isPowered), Block.UPDATE_ALL);
                
                // Trigger on rising edge (signal activated)
                if (isPowered && !wasPowered) {
                    // This branch is reached only when !isClientSide, where the level is a
                    // ServerLevel.
                    ServerLevel serverLevel = (ServerLevel) level;
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (blockEntity instanceof GymResetTriggerBlockEntity trigger) {
                        handleTrigger(serverLevel, pos, trigger);
                    }
                }
            }
        }
    }

    /**
     * Handle a redstone trigger signal.
     */
    @SuppressWarnings("deprecation")
    private void handleTrigger(ServerLevel level, BlockPos pos, GymResetTriggerBlockEntity trigger) {
        // Check cooldown
        if (!trigger.canTrigger()) {
            // A refusal during cooldown tells nearby players the remaining seconds and does not
            // extend the cooldown.
            long remainingSeconds = trigger.getRemainingCooldownSeconds();
            Constants.LOG.info("Reset trigger at {} is on cooldown ({} seconds remaining)", pos, remainingSeconds);
            
            // Show message to nearby players
            sendMessageToNearbyPlayers(level, pos, Component.translatable(
                "message.brecher_trainers.reset_trigger_cooldown",
                remainingSeconds
            ).withStyle(net.minecraft.ChatFormatting.GOLD));
            return;
        }

        // Get linked controller
        BlockPos controllerPos = trigger.getLinkedController();
        // A null position means the block entity holds no controller link, for example before
        // linking or after unlinkController.
        if (controllerPos == null) {
            Constants.LOG.warn("Reset trigger at {} is not linked to a gym controller", pos);
            spawnParticles(level, pos, ParticleTypes.ANGRY_VILLAGER, 10);
            sendMessageToNearbyPlayers(level, pos, Component.translatable("error.brecher_trainers.reset_trigger_not_linked")
                .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        // An unloaded controller leaves the link intact, so the same trigger can succeed once the
        // chunk is loaded.
        if (!level.isLoaded(controllerPos)) {
            Constants.LOG.warn("Reset trigger at {} cannot reach unloaded controller at {}", pos, controllerPos);
            spawnParticles(level, pos, ParticleTypes.ANGRY_VILLAGER, 10);
            sendMessageToNearbyPlayers(level, pos, Component.translatable(
                "error.brecher_trainers.reset_trigger_controller_unavailable")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        // Called with the RESET_TRIGGER type. A false result stops here without reading the
        // controller's block entity.
        if (!trigger.reconcileLoadedControllerLink(GymLinkedBlock.BlockType.RESET_TRIGGER)) {
            Constants.LOG.error("Reset trigger at {} had a stale one-sided controller link to {}", pos, controllerPos);
            spawnParticles(level, pos, ParticleTypes.ANGRY_VILLAGER, 10);
            sendMessageToNearbyPlayers(level, pos, Component.translatable(
                "error.brecher_trainers.reset_trigger_controller_missing")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        BlockEntity controllerBE = level.getBlockEntity(controllerPos);
        // Unlike the unloaded case, a wrong or missing block entity at a loaded position drops the
        // link, so later pulses report "not linked".
        if (!(controllerBE instanceof GymControllerBlockEntity controller)) {
            Constants.LOG.error("Reset trigger at {} linked to invalid controller at {}", pos, controllerPos);
            spawnParticles(level, pos, ParticleTypes.ANGRY_VILLAGER, 10);
            sendMessageToNearbyPlayers(level, pos, Component.translatable("error.brecher_trainers.reset_trigger_controller_missing")
                .withStyle(net.minecraft.ChatFormatting.RED));

            // Unlink invalid controller
            trigger.unlinkController();
            return;
        }

        // No reset is needed, so the code shows ENCHANT particles and records no trigger time.
        if (!controller.needsReset()) {
            Constants.LOG.info("Reset trigger at {} skipped - gym at {} is already pristine", pos, controllerPos);
            spawnParticles(level, pos, ParticleTypes.ENCHANT, 10);
            sendMessageToNearbyPlayers(level, pos, Component.translatable(
                "message.brecher_trainers.gym_already_reset")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            return;
        }

        // Trigger the gym reset
        if (controller.resetGym()) {
            // Wall-clock milliseconds, stored only after resetGym reports success.
            trigger.setLastTriggerTime(System.currentTimeMillis());
            Constants.LOG.info("Reset trigger at {} successfully triggered gym reset at {}", pos, controllerPos);
            
            // Success particles and message
            spawnParticles(level, pos, ParticleTypes.HAPPY_VILLAGER, 15);
            sendMessageToNearbyPlayers(level, pos, Component.translatable("message.brecher_trainers.gym_reset_triggered")
                .withStyle(net.minecraft.ChatFormatting.GREEN));
        } else {
            Constants.LOG.warn("Reset trigger at {} could not reset gym at {}", pos, controllerPos);
            spawnParticles(level, pos, ParticleTypes.ANGRY_VILLAGER, 10);
            sendMessageToNearbyPlayers(level, pos, Component.translatable("error.brecher_trainers.gym_reset_failed")
                .withStyle(net.minecraft.ChatFormatting.RED));
        }
    }

    /**
     * Spawn particles at the trigger block position.
     */
    private void spawnParticles(ServerLevel level, BlockPos pos, net.minecraft.core.particles.ParticleOptions particle, int count) {
        // Particles are centred on the block, for example at (10.5, 64.5, -2.5) for pos (10, 64,
        // -3).
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        
        for (int i = 0; i < count; i++) {
            // Each offset falls in [-0.25, 0.25). Every particle is sent on its own with count 1
            // and zero spread and speed, so only these offsets scatter them.
            double offsetX = (level.random.nextDouble() - 0.5) * 0.5;
            double offsetY = (level.random.nextDouble() - 0.5) * 0.5;
            double offsetZ = (level.random.nextDouble() - 0.5) * 0.5;
            
            level.sendParticles(particle, 
                x + offsetX, y + offsetY, z + offsetZ,
                1, 0, 0, 0, 0);
        }
    }

    /**
     * Send a message to all players within 32 blocks.
     */
    private void sendMessageToNearbyPlayers(ServerLevel level, BlockPos pos, Component message) {
        for (var player : level.players()) {
            // The squared distance is compared against 1024, so the radius is spherical and
            // includes height. A player whose squared distance is exactly 1024 receives nothing.
            if (player.blockPosition().distSqr(pos) < 1024) { // 32^2
                player.sendSystemMessage(message);
            }
        }
    }

    /**
     * Update the visual linked state of the block.
     */
    public static void updateLinkedState(Level level, BlockPos pos, boolean linked) {
        // Does nothing on the client, without world authority, on other blocks, or when LINKED
        // already matches, which avoids needless block updates.
        if (!level.isClientSide && DeploymentPolicy.isWorldAuthority()) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof GymResetTriggerBlock) {
                // hasProperty guards the getValue call, which needs the property to be present.
                if (state.hasProperty(LINKED) && state.getValue(LINKED) != linked) {
                    level.setBlock(pos, state.setValue(LINKED, linked), Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && !level.isClientSide && DeploymentPolicy.isWorldAuthority()) {
            // Runs only when a different block replaces this one, not for changes of its own
            // POWERED or LINKED state.
            ControllerLinkable.unlinkFromControllerOnRemove(level, pos);
        }

        // super runs last, after the controller unlink has been attempted.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
