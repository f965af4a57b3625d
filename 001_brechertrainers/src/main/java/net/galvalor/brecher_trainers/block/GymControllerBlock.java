package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_2754;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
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

/**
 * Gym hub block. Placement creates and registers the gym. GYM_STATE drives its appearance, and
 * removal orphans the gym so its cooldowns outlive the block.
 */
public class GymControllerBlock extends class_2237 {

	public static final class_2754<GymState> GYM_STATE = class_2754.method_11850("gym_state", GymState.class);
	public static final class_2753 FACING = class_2741.field_12481;

	// Flattened one-block-tall hitbox
	private static final class_265 SHAPE = class_259.method_1084(
		// Base plate (0 to 2 pixels high)
		class_2248.method_9541(0.25, 0.0, 0.25, 15.75, 2.0, 15.75),
		// Main body - flattened from 2 to 16 pixels high
		class_2248.method_9541(1.75, 2.0, 3.0, 14.25, 16.0, 15.5)
	);

	public static final MapCodec<GymControllerBlock> CODEC = method_54094(GymControllerBlock::new);

	@Override
	protected MapCodec<? extends class_2237> method_53969() {
		return CODEC;
	}

	public GymControllerBlock(class_4970.class_2251 properties) {
		super(properties);
		this.method_9590(this.field_10647.method_11664()
			.method_11657(GYM_STATE, GymState.PRISTINE)
			.method_11657(FACING, class_2350.field_11043));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(GYM_STATE, FACING);
	}

	@Override
	public @Nullable class_2680 method_9605(class_1750 context) {
		return this.method_9564().method_11657(FACING, context.method_8042().method_10153());
	}

	@Override
	protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
		return SHAPE;
	}

	@Override
	protected class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) {
		// Allow light to pass through - prevents breaking sky light propagation
		return class_259.method_1073();
	}

	@Override
	protected boolean method_9526(class_2680 state) {
		// Use the shape for light-blocking calculations
		return true;
	}

	@Override
	protected boolean method_9579(class_2680 state, class_1922 level, class_2338 pos) {
		// Controller allows skylight through (it's flattened)
		return true;
	}

	@Override
	protected float method_9575(class_2680 state, class_1922 level, class_2338 pos) {
		// No artificial darkening - keep it bright
		return 1.0F;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new GymControllerBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
		if (level.method_8608()) {
			// Ticking happens only on the server, so the client never runs serverTick.
			return null; // Client side doesn't need ticking
		}

		// The cast in the lambda relies on type matching the registered controller block entity
		// type.
		return method_31618(type, ModRegistries.GYM_CONTROLLER_BE.get(), 
			(tickLevel, tickPos, tickState, tickEntity) -> 
				GymControllerBlockEntity.serverTick(tickLevel, tickPos, tickState, (GymControllerBlockEntity) tickEntity));
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Override
	public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
		super.method_9567(level, pos, state, placer, stack);

		if (!level.field_9236 && placer instanceof class_1657 player) {
			class_2586 blockEntity = level.method_8321(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				controller.setOwner(player.method_5667(), player.method_5477().getString());
				// A player that is not a server player passes null to initializeGym and gets no
				// cooldown notice.
				class_3222 serverPlayer = player instanceof class_3222 sp ? sp : null;
				controller.initializeGym(serverPlayer);

				// The UUID can still be null here. Every UUID-based step below and on removal
				// skips when it is.
				UUID gymUUID = controller.getGymUUID();
				if (gymUUID != null && serverPlayer != null) {
					// Cooldowns stay keyed by gym UUID after a controller is destroyed, so a
					// controller that takes over that UUID starts with them.
					int cooldownCount = GymRegistrySavedData.get(level).getCooldownCount(gymUUID);
					if (cooldownCount > 0) {
						serverPlayer.method_43496(
							class_2561.method_43470("This controller inherited " + cooldownCount + " active cooldown(s) from a previously destroyed gym.")
								.method_27692(class_124.field_1054)
						);
					}
				}

				// Register in global registry
				GymRegistrySavedData.get(level).registerGym(controller);

				Constants.LOG.info("Gym controller placed by {} at {} (UUID: {})", player.method_5477().getString(), pos, gymUUID);
			}
		}
	}

	@Override
	protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean isMoving) {
		// Only handle actual removal (not just state changes)
		if (!level.field_9236 && !state.method_27852(newState.method_26204()) && DeploymentPolicy.isWorldAuthority()) {
			// All cleanup reads the block entity, so it must come before the super call at the
			// end.
			class_2586 blockEntity = level.method_8321(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				UUID gymUUID = controller.getGymUUID();
				controller.removeTimerDisplay();
				controller.cancelPendingTeleportPrompts();

				if (gymUUID != null) {
					// The gym is marked orphan instead of being dropped, so its cooldowns stay
					// until reclaimed or expired.
					GymRegistrySavedData.get(level).markOrphan(gymUUID);
					Constants.LOG.info(
						"Gym controller removed at {} - marked as orphan (UUID: {}). Cooldowns preserved until reclaimed or expired.",
						pos,
						gymUUID
					);
				}

				// Remove from ranking system
				if (gymUUID != null && level.method_8503() != null) {
					GymRankingSystem.removeGym(gymUUID, level.method_8503());
				}

				// Notify session manager gym is gone
				if (gymUUID != null && level.method_8503() != null) {
					GymSessionManager.get().notifyGymAbandoned(gymUUID, level.method_8503());
				}

				// Unlink any linked blocks
				if (!controller.getLinkedBlocks().isEmpty()) {
					// This removal path has no acting player, so null is passed. The step is
					// skipped when the player-break path below has already left no links.
					GymLinkingOperations.unlinkAllFromController(level, controller, null);
				}
			}
		}
		super.method_9536(state, level, pos, newState, isMoving);
	}

	/**
	 * Open the controller menu on right-click.
	 */
	@Override
	protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
		if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
			// Menus open only on the world-authority deployment.
			if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
				return class_1269.field_21466;
			}

			class_2586 blockEntity = level.method_8321(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				// Open the controller menu
				Services.platform().openGymControllerMenu(serverPlayer, controller, pos);
			}
		}
		return class_1269.method_29236(level.field_9236);
	}

		/**
		 * Handle unlinking when broken.
		 */
		@Override
		public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
			if (!level.field_9236) {
				// Without world authority the break proceeds, but links are left untouched.
				if (!DeploymentPolicy.isWorldAuthority()) {
					return super.method_9576(level, pos, state, player);
				}

			class_2586 blockEntity = level.method_8321(pos);
			if (blockEntity instanceof GymControllerBlockEntity controller) {
				// Unlink all blocks
				GymLinkingOperations.unlinkAllFromController(level, controller, player);
			}
		}
		return super.method_9576(level, pos, state, player);
	}

		/**
		 * Add tooltip info.
		 */
	@Override
	public void method_9568(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
		tooltip.add(class_2561.method_43470("The main hub of a Gym.").method_27692(class_124.field_1080));
	}

	/**
	 * Update visual state.
	 */
	public static void updateVisualState(class_1937 level, class_2338 pos, GymState newState) {
		class_2680 blockState = level.method_8320(pos);
		if (blockState.method_26204() instanceof GymControllerBlock) {
			GymState currentState = blockState.method_11654(GYM_STATE);
			if (currentState != newState) {
				level.method_8652(pos, blockState.method_11657(GYM_STATE, newState), 3);
				Constants.LOG.debug("Updated gym controller visual state at {} from {} to {}", pos, currentState, newState);
			}
		}
	}
}
