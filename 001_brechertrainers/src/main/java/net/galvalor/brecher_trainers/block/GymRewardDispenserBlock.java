/*
 * Defines a trophy-shaped dispenser block with a block entity, and shows its status through five
 * blockstate properties that other code changes through static setters. Every setter and most
 * hooks do nothing on the client or when DeploymentPolicy reports no world authority, so only the
 * authoritative server writes state. Right-click opens the dispenser menu through the platform
 * service. Redstone neighbours toggle POWERED, and comparators read STATE as a signal strength.
 * Outline shapes for the four horizontal facings are built once from the north shape. On real
 * removal, linked sources and the controller link are cleared and stored items dropped before the
 * parent removal runs.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.TooltipHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Block that dispenses rewards when linked gym sources complete.
 */
public class GymRewardDispenserBlock extends BaseEntityBlock {
    public static final MapCodec<GymRewardDispenserBlock> CODEC = simpleCodec(GymRewardDispenserBlock::new);

    /**
     * Display status of the dispenser; setState writes it and getAnalogOutputSignal turns it into
     * comparator strength.
     */
    public static final EnumProperty<DispenserState> STATE = EnumProperty.create("state", DispenserState.class);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Mirrors the block entity's trigger mode so it is visible in the blockstate; setMode keeps
     * the two in step, and the default is ANY.
     */
    public static final EnumProperty<GymRewardDispenserBlockEntity.TriggerMode> MODE = EnumProperty.create("mode", GymRewardDispenserBlockEntity.TriggerMode.class);

    /**
     * Each serialized name is the value stored for STATE in blockstates, so renaming one changes
     * how existing states and models refer to it.
     */
    public enum DispenserState implements StringRepresentable {
        READY("ready"),
        ERROR("error"),
        AVAILABLE("available"),
        CLAIMED("claimed");

        private final String name;

        DispenserState(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    // Pedestal + trophy body + chute tray
    private static VoxelShape makeShape() {
        // Base/pedestal at 0-2
        VoxelShape base = Block.box(0.25, 0.0, 0.25, 15.75, 2.0, 15.75);

        // Inner pedestal at 2-5
        VoxelShape pedestal = Block.box(6.5, 2.0, 7.5, 9.5, 5.0, 10.5);

        // Main trophy body
        VoxelShape body = Block.box(2.0, 5.0, 3.0, 14.0, 15.0, 15.0);

        // Top/crystal at 12-15.5
        VoxelShape crystal = Block.box(6.5, 12.0, 7.5, 9.5, 15.5, 10.5);

        // Front button housing (rotates to face front)
        VoxelShape frontButton = Block.box(6.0, 5.5, 1.0, 10.0, 12.0, 5.5);

        // Chute tray protruding from front
        VoxelShape chuteTray = Block.box(5.5, 0.0, 0.0, 10.5, 5.0, 5.0);

        // All boxes are in pixel units (0 to 16) for a north-facing block, with the button and
        // chute tray at low z, i.e. on the north face.
        return Shapes.or(base, pedestal, body, crystal, frontButton, chuteTray);
    }

    // Rotate shape for each direction
    private static VoxelShape rotateShapeY(VoxelShape shape, int degrees) {
        // A one-element array holds the running union because the lambda cannot reassign a local;
        // forAllBoxes reports coordinates in block units (0 to 1), so they are scaled by 16 back
        // to the pixel units Block.box expects.
        VoxelShape[] result = {Shapes.empty()};
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> {
            double nx1, nz1, nx2, nz2;
            x1 *= 16; y1 *= 16; z1 *= 16;
            x2 *= 16; y2 *= 16; z2 *= 16;

            // Rotates each box about the block centre. Example with the chute tray (x 5.5 to 10.5,
            // z 0 to 5): at 180 it becomes x 5.5 to 10.5, z 11 to 16 (south side); at 90 it
            // becomes x 0 to 5, z 5.5 to 10.5 (west side); at 270 it becomes x 11 to 16, z 5.5 to
            // 10.5 (east side).
            switch (degrees) {
                case 90: // West
                    nx1 = z1; nz1 = 16 - x2;
                    nx2 = z2; nz2 = 16 - x1;
                    break;
                case 180: // South
                    nx1 = 16 - x2; nz1 = 16 - z2;
                    nx2 = 16 - x1; nz2 = 16 - z1;
                    break;
                case 270: // East
                    nx1 = 16 - z2; nz1 = x1;
                    nx2 = 16 - z1; nz2 = x2;
                    break;
                default: // North (0)
                    nx1 = x1; nz1 = z1;
                    nx2 = x2; nz2 = z2;
                    break;
            }

            // Ensure proper min/max
            double finalX1 = Math.min(nx1, nx2);
            double finalX2 = Math.max(nx1, nx2);
            double finalZ1 = Math.min(nz1, nz2);
            double finalZ2 = Math.max(nz1, nz2);

            result[0] = Shapes.or(result[0],
                Block.box(finalX1, y1, finalZ1, finalX2, y2, finalZ2));
        });
        // optimize merges the accumulated union into a simpler shape; this runs only during static
        // initialisation.
        return result[0].optimize();
    }

    /**
     * Built once when the class loads and picked per FACING in getShape, so no shape is computed
     * per call.
     */
    private static final VoxelShape SHAPE_NORTH = makeShape();
    private static final VoxelShape SHAPE_SOUTH = rotateShapeY(SHAPE_NORTH, 180);
    private static final VoxelShape SHAPE_WEST = rotateShapeY(SHAPE_NORTH, 90);
    private static final VoxelShape SHAPE_EAST = rotateShapeY(SHAPE_NORTH, 270);

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TooltipHelper.addDescription(tooltip, "Dispenses rewards when linked gym sources complete.");
        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click", "Open Dispenser GUI");
    }

    public GymRewardDispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every property set here must also be added in createBlockStateDefinition, since setValue
        // throws for an unregistered property; placement then overrides only FACING.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(STATE, DispenserState.READY)
                .setValue(POWERED, false)
                .setValue(LINKED, false)
                .setValue(FACING, Direction.NORTH)
                .setValue(MODE, GymRewardDispenserBlockEntity.TriggerMode.ANY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LINKED, POWERED, STATE, MODE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player: a player looking north gets FACING SOUTH, so
        // SHAPE_SOUTH puts the button and tray on the side toward them.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // The shape is not a full cube, so skylight passes through and the model is drawn at full
        // brightness instead of being darkened.
        return true;
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            default -> SHAPE_NORTH;
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GymRewardDispenserBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is recorded only on the server and only when a player places the block; other
        // placers leave the block entity's owner untouched.
        if (!level.isClientSide && placer instanceof Player player) {
            var blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymRewardDispenserBlockEntity dispenser) {
                dispenser.setOwner(player);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Client, non-server-player and failed authority checks all return CONSUME, so the click
        // is absorbed without opening anything; only the server with authority and a matching
        // block entity reaches SUCCESS.
        if (level.isClientSide) {
            return InteractionResult.CONSUME;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof GymRewardDispenserBlockEntity dispenser) {
            // Open GUI via platform abstraction
            Services.platform().openGymRewardDispenserMenu(serverPlayer, dispenser, pos);
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.CONSUME;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // Only stores whether a neighbour signal is present; the write happens just when it
        // differs from POWERED, which avoids a block update on every neighbour change.
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        // Simple power-based trigger
        boolean isPowered = level.hasNeighborSignal(pos);
        boolean wasPowered = state.getValue(POWERED);

        if (isPowered != wasPowered) {
            level.setBlock(pos, state.setValue(POWERED, isPowered), Block.UPDATE_ALL);
        }
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Without world authority the output is 0, the same value READY gives, so a comparator
        // cannot tell those two apart.
        if (!DeploymentPolicy.isWorldAuthority()) {
            return 0;
        }

        // Signal strength based on state: error=5, available=10, claimed=15
        return switch (state.getValue(STATE)) {
            case READY -> 0;
            case ERROR -> 5;
            case AVAILABLE -> 10;
            case CLAIMED -> 15;
        };
    }

    /**
     * Updates the dispenser's visual state and emits neighbor updates.
     */
    public static void setState(Level level, BlockPos pos, DispenserState newState) {
        // updateNeighborsAt after setBlock makes neighbouring comparators re-read the new analog
        // output; the block check keeps setValue from running on some other block that replaced
        // this one.
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) return;

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof GymRewardDispenserBlock) {
            level.setBlock(pos, state.setValue(STATE, newState), Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }

    /**
     * Updates the dispenser's linked state for visual indication.
     */
    public static void setLinked(Level level, BlockPos pos, boolean linked) {
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) return;

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof GymRewardDispenserBlock) {
            // Writes only on change; unlike setState no extra neighbour update is sent, because
            // LINKED does not affect comparator output.
            if (state.getValue(LINKED) != linked) {
                level.setBlock(pos, state.setValue(LINKED, linked), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Updates the dispenser's trigger mode in the block state.
     */
    public static void setMode(Level level, BlockPos pos, GymRewardDispenserBlockEntity.TriggerMode mode) {
        // Same server and authority guard as the other setters; an unchanged mode causes no block
        // update.
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) return;

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof GymRewardDispenserBlock) {
            if (state.getValue(MODE) != mode) {
                level.setBlock(pos, state.setValue(MODE, mode), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Resets the dispenser's block entity.
     */
    public static void reset(Level level, BlockPos pos) {
        // Only the block entity is reset here; STATE, LINKED and MODE in the blockstate are left
        // as they are.
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) return;

        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof GymRewardDispenserBlockEntity dispenser) {
            dispenser.reset();
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same-block test separates real removal from state changes: setState, setLinked and
        // setMode all go through setBlock, and without this check each change would unlink sources
        // and drop the stored items.
        if (!state.is(newState.getBlock()) && !level.isClientSide && DeploymentPolicy.isWorldAuthority()) {
            var blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymRewardDispenserBlockEntity dispenser) {
                // Unlink all sources before removing
                GymLinkingOperations.unlinkAllSourcesFromDispenser(level, dispenser, null);
                // Drop any stored items
                dispenser.dropContentsOnRemoval();
            }
            // Unlink from controller if linked to one
            ControllerLinkable.unlinkFromControllerOnRemove(level, pos);
        }
        // The parent call comes last because it removes the block entity when the block changes,
        // and the cleanup above still needs that entity.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
