/*
 * A redstone block that emits a one-tick pulse on request. emitPulse sets POWERED, notifies
 * neighbours and schedules a tick one game tick later, and tick clears POWERED and notifies again.
 * getSignal and getDirectSignal turn POWERED into a strength of 15 or 0 on every side. Each of
 * these paths first checks DeploymentPolicy.isWorldAuthority and does nothing, or reports 0, when
 * it is false. Breaking or replacing the block unlinks its position from a controller through
 * ControllerLinkable.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.util.RandomSource;
import net.galvalor.brecher_trainers.block.entity.GymResetEmitterBlockEntity;

import org.jetbrains.annotations.Nullable;

public class GymResetEmitterBlock extends BaseEntityBlock {

    /**
     * The codec rebuilds the block from its Properties alone, matching the single-argument
     * constructor.
     */
    public static final MapCodec<GymResetEmitterBlock> CODEC = GymResetEmitterBlock.simpleCodec((BlockBehaviour.Properties properties) -> new GymResetEmitterBlock(properties));

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty POWERED = net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext context, java.util.List<net.minecraft.network.chat.Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {
        net.galvalor.brecher_trainers.util.TooltipHelper.addDescription(tooltip, "Emits redstone signal when Gym is reset.");
    }

    public GymResetEmitterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts unpowered, so a newly placed block outputs 0 until a pulse arrives.
        this.registerDefaultState(this.stateDefinition.any().setValue(POWERED, false));
    }

    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // POWERED must be registered here, or the setValue call in the constructor would throw.
        builder.add(new Property[]{POWERED});
    }

    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GymResetEmitterBlockEntity(pos, state);
    }

    public boolean isSignalSource(BlockState state) {
        return true;
    }

    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Without authority the output is 0 even if POWERED is left true.
        if (!net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            return 0;
        }
        // 15 is the maximum redstone strength, given equally towards every direction.
        return state.getValue(POWERED) ? 15 : 0;
    }

    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power equals weak power, so a block attached to this one is powered as well.
        return this.getSignal(state, level, pos, direction);
    }

    public static void emitPulse(Level level, BlockPos pos) {
        // State is only changed on the server; client calls return at once.
        if (level.isClientSide || !net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Skips the pulse if the position no longer holds this block.
        if (state.getBlock() instanceof GymResetEmitterBlock) {
            level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
            // Switch back off on the next tick
            level.scheduleTick(pos, state.getBlock(), 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            return;
        }
        // For example, a pulse at tick T powers the block and the scheduled tick at T+1 clears it.
        // If POWERED is already false, the tick changes nothing.
        if (state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // state.is(newState.getBlock()) is true when only POWERED flips, so pulsing never unlinks.
        // Only a real break or replacement does.
        if (!state.is(newState.getBlock()) && !level.isClientSide && net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            net.galvalor.brecher_trainers.block.entity.ControllerLinkable.unlinkFromControllerOnRemove(level, pos);
        }
        // Runs in every case so the base class still handles the block entity removal.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
