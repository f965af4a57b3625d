/*
 * Defines a low, horizontally facing pad block whose block entity teleports players to a linked
 * gym. When a player places it on the server, it records the placer as owner, sets the facing and
 * teleport defaults on the block entity, and links it to the placer's nearest registered gym in
 * the same dimension, but only if that gym's controller is within the search radius. Right-click
 * on the server passes the DeploymentPolicy authority check, refuses when no gym UUID is linked,
 * and otherwise hands off to the block entity's teleportPlayer. When the block is really replaced
 * and the authority check passes, the block entity is unregistered from the registry.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.TooltipHelper;

import org.jetbrains.annotations.Nullable;

public class GymAnchorBlock extends BaseEntityBlock {
    public static final MapCodec<GymAnchorBlock> CODEC = simpleCodec(GymAnchorBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Used as a squared distance in findNearestOwnedController (50 * 50 = 2500), so a controller
     * at offset (30, 0, 40) has distSqr 2500 and still links, while one at (30, 0, 41) does not;
     * the same value fills the warning message.
     */
    private static final int SEARCH_RADIUS = 50; // 50 block radius (2500 blocks squared)

    /**
     * Fills the item tooltip with a description, a blank spacer line and the right-click control
     * hint, in that order.
     */
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TooltipHelper.addDescription(tooltip, "Pad that allows players to teleport to your gym.");
        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click", "Teleport to Linked Gym");
    }
    
    // Low pad shape with a small raised center
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1.0, 0.0, 1.0, 15.0, 1.0, 15.0),
            Block.box(6.5, 0.0, 6.5, 9.5, 1.5, 9.5)
    );

    public GymAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the registered default; getStateForPlacement sets the real facing when the
        // block is placed.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite to the placer's horizontal look, so the pad's front points back toward
        // the player who placed it.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacentState, Direction direction) {
        // Hides faces that touch another anchor, so adjacent pads do not render their shared
        // sides.
        return adjacentState.is(this) || super.skipRendering(state, adjacentState, direction);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets skylight pass through, since the pad is at most 1.5 pixels tall.
        return true;
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GymAnchorBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block check skips pure state changes such as a FACING update, so the registry entry
        // survives them; the block entity is read before super.onRemove removes it.
        if (!state.is(newState.getBlock()) && DeploymentPolicy.isWorldAuthority()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof GymAnchorBlockEntity anchor) {
                anchor.unregisterFromRegistry();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only player placers get an owner, facing and link; a block placed any other way keeps
        // the block entity defaults.
        if (!level.isClientSide && placer instanceof Player player) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof GymAnchorBlockEntity anchor) {
                anchor.setOwner(player);
                // Uses the same "opposite of where the player looks" rule as the blockstate
                // facing, so the two stay in step at placement.
                anchor.setFacingDirection(player.getDirection().getOpposite());
                anchor.applyConfiguredTeleportDefaults();
                
                // Auto-link to nearest controller
                GymControllerBlockEntity controller = findNearestOwnedController(level, pos, player);
                // Stores both the gym UUID and the controller's current display name; the name is
                // captured at link time.
                if (controller != null) {
                    anchor.setLinkedGymUUID(controller.getGymUUID());
                    anchor.setLinkedGymName(controller.getLeagueDisplayName());
                    
                    if (player instanceof ServerPlayer serverPlayer) {
                        MessageHelper.sendSuccess(serverPlayer, "message.brecher_trainers.anchor_linked", controller.getLeagueDisplayName());
                    }
                } else {
                    if (player instanceof ServerPlayer serverPlayer) {
                        MessageHelper.sendWarning(serverPlayer, "message.brecher_trainers.anchor_no_controller", SEARCH_RADIUS);
                    }
                }
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Returns CONSUME so the click counts as handled on a server that lacks world
            // authority, without teleporting.
            if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
                return InteractionResult.CONSUME;
            }

            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof GymAnchorBlockEntity anchor) {
                // Not linked to any gym yet
                if (anchor.getLinkedGymUUID() == null) {
                    MessageHelper.sendError(serverPlayer, "error.brecher_trainers.anchor_not_linked");
                    return InteractionResult.FAIL;
                }
                
                // Teleport
                if (anchor.teleportPlayer(serverPlayer)) {
                    return InteractionResult.SUCCESS;
                }
                return InteractionResult.FAIL;
            }
        }
        // Reached on the client and when no anchor block entity is present; sidedSuccess gives
        // SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    
    /**
     * Returns null on a non-server level, when the registry has no gym for this owner in this
     * dimension, when the nearest gym is beyond the squared radius, or when the block at the
     * registered position is no longer a controller.
     */
    private GymControllerBlockEntity findNearestOwnedController(Level level, BlockPos pos, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            GymRegistrySavedData.GymEntry entry = GymRegistrySavedData.get(serverLevel)
                    .getNearestOwnedGym(
                            player.getUUID(),
                            serverLevel.dimension().location(),
                            pos
                    );
            if (entry == null) {
                return null;
            }

            // The distance limit is applied after the nearest gym is chosen, so a gym that lies
            // just outside the radius results in no link at all.
            if (entry.position().distSqr(pos) > SEARCH_RADIUS * SEARCH_RADIUS) {
                return null;
            }

            return level.getBlockEntity(entry.position()) instanceof GymControllerBlockEntity controller
                    ? controller
                    : null;
        }
        return null;
    }
}
