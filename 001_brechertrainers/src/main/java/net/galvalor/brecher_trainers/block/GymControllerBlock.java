/*
 * Implements the gym controller block: a flattened block that lets light through, carries
 * GYM_STATE and FACING, and owns a block entity that holds the gym data and ticks only on the
 * server. When a player places it on the server, it sets the owner, initializes the gym, warns the
 * placer about cooldowns already stored under the gym UUID, and registers the controller in
 * GymRegistrySavedData. When a player breaks it, playerWillDestroy first unlinks blocks on that
 * player's behalf. The later onRemove clears the timer display and pending teleport prompts, marks
 * the gym as orphaned, and removes it from rankings and sessions. Right-click opens the controller
 * menu unless the league wand is held, and other code changes the visible state through
 * updateVisualState.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymState;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;

import org.jetbrains.annotations.Nullable;

public class GymControllerBlock extends BaseEntityBlock {

	/**
	 * Visual gym state stored in the blockstate; new blocks start as PRISTINE and
	 * updateVisualState changes it later.
	 */
	public static final EnumProperty<GymState> GYM_STATE = EnumProperty.create("gym_state", GymState.class);
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	// Flattened one-block-tall hitbox
	private static final VoxelShape SHAPE = Shapes.or(
		// Base plate (0 to 2 pixels high)
		Block.box(0.25, 0.0, 0.25, 15.75, 2.0, 15.75),
		// Main body - flattened from 2 to 16 pixels high
		Block.box(1.75, 2.0, 3.0, 14.25, 16.0, 15.5)
	);

	public static final MapCodec<GymControllerBlock> CODEC = simpleCodec(GymControllerBlock::new);

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	public GymControllerBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.stateDefinition.any()
			.setValue(GYM_STATE, GymState.PRISTINE)
			.setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(GYM_STATE, FACING);
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// The front faces back toward the placing player, as with the anchor pad.
		return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override
	protected VoxelShape getOcclusionShape(BlockState state, BlockGetter world, BlockPos pos) {
		// Allow light to pass through - prevents breaking sky light propagation
		return Shapes.empty();
	}

	@Override
	protected boolean useShapeForLightOcclusion(BlockState state) {
		// Use the shape for light-blocking calculations
		return true;
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		// Controller allows skylight through (it's flattened)
		return true;
	}

	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
		// No artificial darkening - keep it bright
		return 1.0F;
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new GymControllerBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		if (level.isClientSide()) {
			return null; // Client side doesn't need ticking
		}

		// createTickerHelper returns null unless type is the registered controller block entity
		// type.
		return createTickerHelper(type, ModRegistries.GYM_CONTROLLER_BE.get(), 
			(tickLevel, tickPos, tickState, tickEntity) -> 
				GymControllerBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);

		if (!level.isClientSide && placer instanceof Player player) {
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				controller.setOwner(player.getUUID(), player.getName().getString());
				// A Player that is not a ServerPlayer yields null; initializeGym then receives
				// null and the cooldown notice is skipped.
				ServerPlayer serverPlayer = player instanceof ServerPlayer sp ? sp : null;
				controller.initializeGym(serverPlayer);

				UUID gymUUID = controller.getGymUUID();
				if (gymUUID != null && serverPlayer != null) {
					// Read after initializeGym so the gym UUID is set; a positive count means
					// cooldowns already exist under this UUID, which onRemove keeps when it marks
					// a destroyed gym as orphaned.
					int cooldownCount = GymRegistrySavedData.get(level).getCooldownCount(gymUUID);
					if (cooldownCount > 0) {
						serverPlayer.sendSystemMessage(
							Component.literal("This controller inherited " + cooldownCount + " active cooldown(s) from a previously destroyed gym.")
								.withStyle(ChatFormatting.YELLOW)
						);
					}
				}

				// Register in global registry
				GymRegistrySavedData.get(level).registerGym(controller);

				// Logs the gym UUID read after initialization, which may be null if initializeGym
				// did not assign one.
				Constants.LOG.info("Gym controller placed by {} at {} (UUID: {})", player.getName().getString(), pos, gymUUID);
			}
		}
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		// Only handle actual removal (not just state changes)
		if (!level.isClientSide && !state.is(newState.getBlock()) && DeploymentPolicy.isWorldAuthority()) {
			// Runs only on the server, only when the block type really changes, and only with
			// world authority; the block entity is read here because super.onRemove removes it.
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				UUID gymUUID = controller.getGymUUID();
				// Timer display and teleport prompts are cleared whether or not the gym has a
				// UUID.
				controller.removeTimerDisplay();
				controller.cancelPendingTeleportPrompts();

				if (gymUUID != null) {
					// The registry entry is marked as orphaned rather than deleted; the log states
					// its cooldowns are kept until reclaimed or expired.
					GymRegistrySavedData.get(level).markOrphan(gymUUID);
					Constants.LOG.info(
						"Gym controller removed at {} - marked as orphan (UUID: {}). Cooldowns preserved until reclaimed or expired.",
						pos,
						gymUUID
					);
				}

				// Remove from ranking system
				if (gymUUID != null && level.getServer() != null) {
					// Rankings and sessions are notified only when both a gym UUID and a running
					// server are available.
					GymRankingSystem.removeGym(gymUUID, level.getServer());
				}

				// Notify session manager gym is gone
				if (gymUUID != null && level.getServer() != null) {
					GymSessionManager.get().notifyGymAbandoned(gymUUID, level.getServer());
				}

				// Unlink any linked blocks
				if (!controller.getLinkedBlocks().isEmpty()) {
					GymLinkingOperations.unlinkAllFromController(level, controller, null);
				}
			}
		}
		super.onRemove(state, level, pos, newState, isMoving);
	}

	/**
	 * The league wand's right-click goes to the wand (it cycles the gym type) instead of the menu.
	 */
	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// SKIP_DEFAULT_BLOCK_INTERACTION stops useWithoutItem from opening the menu, so the wand's
		// own use handles the click; any other item falls back to the default handling.
		if (stack.is(ModRegistries.LEAGUE_WAND.get())) {
			return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
		}
		return super.useItemOn(stack, state, level, pos, player, hand, hit);
	}

	/**
	 * Open the controller menu on right-click.
	 */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
			// Without world authority, the click is consumed and no menu opens, matching the
			// anchor pad.
			if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
				return InteractionResult.CONSUME;
			}

			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				// Open the controller menu
				Services.platform().openGymControllerMenu(serverPlayer, controller, pos);
			}
		}
		// SUCCESS on the client and CONSUME on the server, including when no controller block
		// entity is present.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

		/**
		 * Handle unlinking when broken.
		 */
		@Override
		public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
			// Unlinks only on the server with world authority; otherwise the block breaks normally
			// and only onRemove's own checks apply.
			if (!level.isClientSide) {
				if (!DeploymentPolicy.isWorldAuthority()) {
					return super.playerWillDestroy(level, pos, state, player);
				}

			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				// Unlink all blocks
				GymLinkingOperations.unlinkAllFromController(level, controller, player);
			}
		}
		// super.playerWillDestroy is always called last, after any unlinking, on every path.
		return super.playerWillDestroy(level, pos, state, player);
	}

		/**
		 * Add tooltip info.
		 */
	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		// A single grey description line; unlike the anchor pad, it adds no control hints.
		tooltip.add(Component.literal("The main hub of a Gym.").withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Update visual state.
	 */
	public static void updateVisualState(Level level, BlockPos pos, GymState newState) {
		BlockState blockState = level.getBlockState(pos);
		if (blockState.getBlock() instanceof GymControllerBlock) {
			GymState currentState = blockState.getValue(GYM_STATE);
			if (currentState != newState) {
				// UPDATE_ALL notifies neighbours and clients. The new state is the same block, so
				// onRemove's block-type check skips all removal cleanup.
				level.setBlock(pos, blockState.setValue(GYM_STATE, newState), Block.UPDATE_ALL);
				Constants.LOG.debug("Updated gym controller visual state at {} from {} to {}", pos, currentState, newState);
			}
		}
	}
}
