/*
 * Screens every reward-dispenser action a client sends before it reaches its handler.
 * validateAndHandle checks, in order, that the player is alive, within reach, aiming at a loaded
 * position that holds a GymRewardDispenserBlockEntity, has that same dispenser's menu open and
 * still valid, and opened it in the role the action requires. Only then does it call the handler
 * with the dispenser and the player. A failed check returns without calling the handler, and every
 * check except the liveness and block-entity checks logs a warning.
 */
package net.galvalor.brecher_trainers.network;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;

/**
 * Common server-side proximity/target validation for reward-dispenser packets.
 */
public final class DispenserPacketValidator {
    /**
     * This is a squared distance, compared with distanceToSqr so no square root is taken; 64
     * allows up to 8 blocks from the block's centre.
     */
    public static final double MAX_INTERACTION_DISTANCE_SQ = 64.0D;

    private DispenserPacketValidator() { }

    /** Menu role a dispenser action must come from. */
    public enum MenuRole {
        OWNER {
            @Override
            public boolean allows(boolean ownerMenu) {
                return ownerMenu;
            }
        },
        CHALLENGER {
            @Override
            public boolean allows(boolean ownerMenu) {
                return !ownerMenu;
            }
        };

        /**
         * OWNER passes only for an owner menu, and CHALLENGER passes only for a non-owner menu.
         */
        public abstract boolean allows(boolean ownerMenu);
    }

    public static void validateAndHandle(BlockPos pos, ServerPlayer player,
                                         MenuRole requiredRole,
                                         BiConsumer<GymRewardDispenserBlockEntity, ServerPlayer> handler) {
        Level level = player.level();
        if (level == null || !player.isAlive()) return;

        if (player.distanceToSqr(pos.getCenter()) > MAX_INTERACTION_DISTANCE_SQ) {
            Constants.LOG.warn("Player {} too far from dispenser at {}",
                    player.getName().getString(), pos);
            return;
        }
        // Checked before getBlockEntity, so the lookup only runs for a position that is already
        // loaded.
        if (!level.isLoaded(pos)) {
            Constants.LOG.warn("Player {} targeted an unloaded dispenser at {}",
                    player.getName().getString(), pos);
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof GymRewardDispenserBlockEntity dispenser)) return;

        // A crafted packet may target a real dispenser only while THIS exact
        // dispenser menu is open. Do not accept a valid menu for another target.
        if (!(player.containerMenu instanceof GymRewardDispenserMenu menu)
                || menu.getDispenser() != dispenser
                || !menu.stillValid(player)) {
            Constants.LOG.warn("Player {} sent a dispenser action for {} without its menu open",
                    player.getName().getString(), pos);
            return;
        }
        if (!requiredRole.allows(menu.isOwner())) {
            Constants.LOG.warn("Player {} sent a dispenser {} action from the wrong menu role at {}",
                    player.getName().getString(), requiredRole.name().toLowerCase(), pos);
            return;
        }
        // Reached only when every check above has passed.
        handler.accept(dispenser, player);
    }
}
