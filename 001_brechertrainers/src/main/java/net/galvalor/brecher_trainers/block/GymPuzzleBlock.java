/*
 * Turns a redstone signal from the block below into a latched "solved" flag, and repeats the
 * incoming strength out of its four horizontal sides. Placement and neighbour updates both call
 * updateInputSignal, which writes SOLVED and POWER through applyState. Only a change in SOLVED is
 * passed to the block entity's controller and completion triggers. Creative right-clicks and the
 * static setSolved and reset methods use the same applyState path. Every state change and every
 * unlink runs only on the server and only when DeploymentPolicy.isWorldAuthority() holds.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymPuzzleBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.TooltipHelper;

import org.jetbrains.annotations.Nullable;

public class GymPuzzleBlock extends BaseEntityBlock {
    public static final MapCodec<GymPuzzleBlock> CODEC = GymPuzzleBlock.simpleCodec(GymPuzzleBlock::new);
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * SOLVED stays true once set by a signal, while POWER mirrors the current 0–15 strength read
     * from below.
     */
    public static final BooleanProperty SOLVED = BooleanProperty.create("solved");
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TooltipHelper.addDescription(tooltip, "Latches when powered from below and repeats the signal to its sides.");
        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click", "Toggle Solved State (Creative)");
    }

    public GymPuzzleBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(SOLVED, false).setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SOLVED, POWER);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GymPuzzleBlockEntity(pos, state);
    }

    /**
     * Creative-mode Right-Click to toggle the solved state.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Non-creative players fall through to normal handling. The client returns SUCCESS without
        // touching state, so the toggle happens only on the server.
        if (!player.isCreative()) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;

        // If requireWorldAuthority refuses, CONSUME ends the interaction without toggling
        // anything.
        if (player instanceof ServerPlayer serverPlayer
            && DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
            boolean newSolved = !state.getValue(SOLVED);
            // Toggling keeps the current POWER. An unsolved block that still has power below
            // becomes solved again on the next neighbour update, because updateInputSignal ORs in
            // power > 0.
            setSolved(level, pos, newSolved);
            player.displayClientMessage(
                Component.translatable(newSolved
                    ? "actionbar.brecher_trainers.puzzle_solved"
                    : "actionbar.brecher_trainers.puzzle_unsolved"),
                true);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a real placement reads the input. State changes of this same block made by
        // applyState do not pass this check.
        if (!oldState.is(state.getBlock())) updateInputSignal(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        updateInputSignal(level, pos, state);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Blocks without world authority emit nothing, even if a stored POWER exists.
        if (!DeploymentPolicy.isWorldAuthority()) {
            return 0;
        }
        // For example, with 9 received from below, north, south, east and west queries return 9,
        // while UP and DOWN return 0.
        return direction == Direction.UP || direction == Direction.DOWN ? 0 : state.getValue(POWER);
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The strong signal equals the weak one, so solid blocks beside it are also powered and
        // pass the signal on.
        return this.getSignal(state, level, pos, direction);
    }

    public static void setSolved(Level level, BlockPos pos, boolean solved) {
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof GymPuzzleBlock) {
            // Keeps the stored POWER and changes only the flag. Positions holding another block
            // are ignored.
            applyState(level, pos, state, solved, state.getValue(POWER));
        }
    }

    public static void reset(Level level, BlockPos pos) {
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof GymPuzzleBlock) {
            // Clears both values. If the block below is still powered, the next neighbour update
            // latches SOLVED again.
            applyState(level, pos, state, false, 0);
        }
    }

    private static void updateInputSignal(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority() || !(state.getBlock() instanceof GymPuzzleBlock)) {
            return;
        }

        // SOLVED is ORed with power > 0, so it never returns to false here. With a lever below,
        // POWER is 15 and SOLVED is true; when the lever is switched off, POWER drops to 0 and
        // side output stops, but SOLVED stays true.
        int power = level.getSignal(pos.below(), Direction.DOWN);
        boolean solved = state.getValue(SOLVED) || power > 0;
        applyState(level, pos, state, solved, power);
    }

    private static void applyState(Level level, BlockPos pos, BlockState state, boolean solved, int power) {
        boolean solvedChanged = state.getValue(SOLVED) != solved;
        boolean powerChanged = state.getValue(POWER) != power;
        // Skipping unchanged states matters because setBlock with Block.UPDATE_ALL notifies
        // neighbours, which can call neighborChanged again.
        if (!solvedChanged && !powerChanged) {
            return;
        }

        // If setBlock reports no change, the listeners are not notified.
        if (!level.setBlock(pos, state.setValue(SOLVED, solved).setValue(POWER, power),
                Block.UPDATE_ALL)) {
            return;
        }

        // Changes in strength alone update redstone output but are never reported to the
        // controller or triggers.
        if (!solvedChanged) {
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof GymPuzzleBlockEntity puzzleEntity) {
            puzzleEntity.notifyController(solved);
            puzzleEntity.notifyCompletionTriggers(solved);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            // Runs only when a different block replaces this one. Trigger and dispenser positions
            // in unloaded chunks are skipped and keep their link to this position.
            if (!level.isClientSide && DeploymentPolicy.isWorldAuthority() && level.getBlockEntity(pos) instanceof GymPuzzleBlockEntity puzzle) {
                // Clean up completion trigger links
                for (BlockPos triggerPos : puzzle.getLinkedCompletionTriggers()) {
                    if (level.isLoaded(triggerPos) && level.getBlockEntity(triggerPos) instanceof CompletionTriggerBlockEntity trigger) {
                        GymLinkingOperations.unlinkSourceFromTrigger(level, trigger, pos, null);
                    }
                }
                // Clean up reward dispenser links
                for (BlockPos dispenserPos : puzzle.getLinkedDispensers()) {
                    if (level.isLoaded(dispenserPos) && level.getBlockEntity(dispenserPos) instanceof GymRewardDispenserBlockEntity dispenser) {
                        GymLinkingOperations.unlinkSourceFromDispenser(level, dispenser, pos, null);
                    }
                }
            }

            if (!level.isClientSide && DeploymentPolicy.isWorldAuthority()) {
                // Runs even when no puzzle block entity was found above.
                ControllerLinkable.unlinkFromControllerOnRemove(level, pos);
            }
        }
        // Cleanup comes before super because the block entity is read above, and super.onRemove
        // removes it when the block type changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
