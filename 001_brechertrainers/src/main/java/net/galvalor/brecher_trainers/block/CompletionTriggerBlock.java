/*
 * A redstone block whose state carries POWERED, LINKED and MODE (ANY or ALL) and whose block
 * entity holds its links and receives completion notices. The static setters setPowered, setLinked
 * and setMode change the block state only on a server that is the world authority, and only when
 * the value actually differs. A right-click by a player allowed to edit gym links cycles the mode
 * and then tells the block entity through onModeChanged. While POWERED it emits full-strength
 * redstone toward the block below. On removal it unlinks sources, dependent triggers, dispensers
 * and its controller before the base removal runs.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.PermissionHelper;
import net.galvalor.brecher_trainers.util.TooltipHelper;

import org.jetbrains.annotations.Nullable;

/**
 * CompletionTriggerBlock - Redstone trigger that fires when linked gym components complete.
 *
 * <p>Supports ANY mode (any one source) and ALL mode (all linked sources).
 * Emits its redstone signal downwards only.
 */
public class CompletionTriggerBlock extends BaseEntityBlock {
    /**
     * Codec built from the properties constructor and handed back by codec() for block
     * serialization.
     */
    public static final MapCodec<CompletionTriggerBlock> CODEC = simpleCodec(CompletionTriggerBlock::new);
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Reuses the vanilla powered property; getSignal reads it to decide the output strength.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");
    public static final EnumProperty<TriggerMode> MODE = EnumProperty.create("mode", TriggerMode.class);

    /**
     * The serialized names "any" and "all" are the values stored in the block state, so renaming
     * them changes how saved states load.
     */
    public enum TriggerMode implements StringRepresentable {
        ANY("any"), ALL("all");
        private final String name;
        TriggerMode(String name) { this.name = name; }
        @Override
        public String getSerializedName() { return name; }
        /**
         * Flips between the two modes, so ANY becomes ALL and ALL becomes ANY.
         */
        public TriggerMode cycle() { return this == ANY ? ALL : ANY; }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TooltipHelper.addDescription(tooltip, "Emits redstone signal when linked component(s) are completed.");
        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click", "Toggle Mode (ANY/ALL)");
    }

    public CompletionTriggerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed trigger starts unpowered, unlinked and in ANY mode.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(POWERED, false)
                .setValue(LINKED, false)
                .setValue(MODE, TriggerMode.ANY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, because setValue or getValue on a property
        // the state does not have throws.
        builder.add(POWERED, LINKED, MODE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CompletionTriggerBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client only reports success; every mode change happens on the server path below.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        ServerPlayer serverPlayer = (player instanceof ServerPlayer sp) ? sp : null;
        // Non-server players and players refused by requireWorldAuthority get CONSUME, so the
        // click ends without changing the mode.
        if (serverPlayer == null || !DeploymentPolicy.requireWorldAuthority(serverPlayer)) return InteractionResult.CONSUME;

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof CompletionTriggerBlockEntity trigger) {
            // Auth check
            if (!PermissionHelper.canEditGymLinks(player, trigger)) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.not_owner");
                // A refused player still gets CONSUME rather than PASS, so the click is not
                // handled by anything else.
                return InteractionResult.CONSUME;
            }

            // Toggle Mode
            TriggerMode currentMode = state.getValue(MODE);
            // The next mode is derived from the clicked state; setMode repeats the authority check
            // and writes only if the value differs.
            TriggerMode newMode = currentMode.cycle();
            setMode(level, pos, newMode);
            // The confirmation key follows the new mode, so a switch from ANY to ALL sends the ALL
            // message.
            player.sendSystemMessage(Component.translatable(newMode == TriggerMode.ANY ? "message.brecher_trainers.completion_trigger_mode_any" : "message.brecher_trainers.completion_trigger_mode_all").withStyle(ChatFormatting.GREEN));

            return InteractionResult.CONSUME;
        }
        // PASS is returned only when no trigger block entity sits at the position.
        return InteractionResult.PASS;
    }

    /**
     * Notifies the trigger at the given position that a source has completed.
     */
    public void notifySourceCompleted(Level level, BlockPos triggerPos, BlockPos sourcePos) {
        // The source position is forwarded to the block entity at triggerPos; if that position
        // holds another kind of block entity, nothing happens.
        if (level.isClientSide) return;
        if (!DeploymentPolicy.isWorldAuthority()) return;

        BlockEntity blockEntity = level.getBlockEntity(triggerPos);
        if (blockEntity instanceof CompletionTriggerBlockEntity trigger) {
            trigger.notifySourceCompleted(sourcePos);
        }
    }

    public static void setPowered(Level level, BlockPos pos, boolean powered) {
        if (level.isClientSide) return;
        if (!DeploymentPolicy.isWorldAuthority()) return;

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof CompletionTriggerBlock) {
            // Writing only on a real change keeps repeated calls with the same value from causing
            // block updates.
            if (state.getValue(POWERED) != powered) {
                level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_ALL);
                level.updateNeighborsAt(pos, state.getBlock());
                // Besides the neighbours of the trigger itself, the neighbours of the block above
                // are notified too.
                level.updateNeighborsAt(pos.above(), state.getBlock());
            }
        }
    }

    public static void setLinked(Level level, BlockPos pos, boolean linked) {
        if (level.isClientSide) return;
        if (!DeploymentPolicy.isWorldAuthority()) return;

        BlockState state = level.getBlockState(pos);
        // Only a trigger whose LINKED value differs is rewritten; any other block at pos is left
        // alone.
        if (state.getBlock() instanceof CompletionTriggerBlock && state.getValue(LINKED) != linked) {
            level.setBlock(pos, state.setValue(LINKED, linked), Block.UPDATE_ALL);
        }
    }

    public static void setMode(Level level, BlockPos pos, TriggerMode mode) {
        // A null mode is ignored, as are calls on the client.
        if (level.isClientSide || mode == null) return;
        if (!DeploymentPolicy.isWorldAuthority()) return;

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof CompletionTriggerBlock && state.getValue(MODE) != mode) {
            // onModeChanged runs only when setBlock reports that the new state was written.
            if (level.setBlock(pos, state.setValue(MODE, mode), Block.UPDATE_ALL)) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof CompletionTriggerBlockEntity trigger) {
                    trigger.onModeChanged();
                }
            }
        }
    }

    // --- Redstone Behavior ---

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Off the world-authority side the trigger never emits power, even if its state says
        // POWERED.
        if (!DeploymentPolicy.isWorldAuthority()) return 0;

        // Power is ONLY emitted downwards
        if (direction == Direction.DOWN) {
            // A powered trigger gives 15, the maximum strength, and otherwise 0.
            return state.getValue(POWERED) ? 15 : 0;
        }
        return 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Returning the same value as getSignal makes the output a strong signal, so a solid block
        // below can relay it to its own neighbours.
        return this.getSignal(state, level, pos, direction);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This runs only when the block is replaced by a different block, not when a setter
        // rewrites the state of the same block, so toggling POWERED, LINKED or MODE never triggers
        // unlinking.
        if (!state.is(newState.getBlock()) && !level.isClientSide && DeploymentPolicy.isWorldAuthority()) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof CompletionTriggerBlockEntity trigger) {
                // 1. Unlink bidirectional connections from source blocks
                GymLinkingOperations.unlinkAllSourcesFromTrigger(level, trigger, null);
                
                // 2. Unlink from other triggers
                for (BlockPos dependentPos : trigger.getLinkedCompletionTriggers()) {
                    // Targets in unloaded chunks are skipped, so their stored link to this trigger
                    // is not removed here.
                    if (level.isLoaded(dependentPos)) {
                        BlockEntity be = level.getBlockEntity(dependentPos);
                        if (be instanceof CompletionTriggerBlockEntity dependentTrigger) {
                            GymLinkingOperations.unlinkSourceFromTrigger(level, dependentTrigger, pos, null);
                        }
                    }
                }

                // 3. Unlink from reward dispensers
                for (BlockPos dispenserPos : trigger.getLinkedDispensers()) {
                    if (level.isLoaded(dispenserPos)) {
                        BlockEntity be = level.getBlockEntity(dispenserPos);
                        if (be instanceof GymRewardDispenserBlockEntity dispenser) {
                             GymLinkingOperations.unlinkSourceFromDispenser(level, dispenser, pos, null);
                        }
                    }
                }
            }
            
            // Controller unlinking runs even when no trigger block entity is found at pos.
            ControllerLinkable.unlinkFromControllerOnRemove(level, pos);
        }
        // The base removal comes last, so the block entity can still be read during the unlinking
        // above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
