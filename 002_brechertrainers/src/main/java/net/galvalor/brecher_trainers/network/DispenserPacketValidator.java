/*
 * Gates client packets that act on a gym reward dispenser: validateAndHandle runs a chain of
 * checks and calls the handler only when all of them pass. The player must be alive, within reach,
 * aimed at a loaded dispenser block entity, and have that same dispenser's menu open, still valid
 * and in the role the packet needs. Each failed check returns without acting, most of them after
 * logging a warning.
 */
package net.galvalor.brecher_trainers.network;

import java.util.function.BiConsumer;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;

public final class DispenserPacketValidator {
    /**
     * Compared with the squared distance from the player to the block's center, so the reach is 8
     * blocks.
     */
    public static final double MAX_INTERACTION_DISTANCE_SQ = 64.0D;

    private DispenserPacketValidator() {}

    /** A packet may only mutate the UI role that is actually open for that dispenser. */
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
         * Given whether the open menu is the owner view, OWNER accepts only that case and
         * CHALLENGER only the other.
         */
        public abstract boolean allows(boolean ownerMenu);
    }

    public static void validateAndHandle(
            class_2338 pos,
            class_3222 player,
            MenuRole requiredRole,
            BiConsumer<GymRewardDispenserBlockEntity, class_3222> handler
    ) {
        class_1937 level = player.method_37908();
        if (level == null || !player.method_5805()) return;

        if (player.method_5707(pos.method_46558()) > MAX_INTERACTION_DISTANCE_SQ) {
            Constants.LOG.warn("Player {} too far from dispenser at {}", player.method_5477().getString(), pos);
            return;
        }

        // Never load chunks on behalf of a client packet.
        if (!level.method_8477(pos)) {
            Constants.LOG.warn("Player {} targeted an unloaded dispenser at {}", player.method_5477().getString(), pos);
            return;
        }

        // A missing block entity or one of another type returns without a log.
        class_2586 be = level.method_8321(pos);
        if (!(be instanceof GymRewardDispenserBlockEntity dispenser)) return;

        // Authorization is based on the server's open menu, not the client-submitted position.
        if (!(player.field_7512 instanceof GymRewardDispenserMenu menu)
                || menu.getDispenser() != dispenser
                || !menu.method_7597(player)) {
            Constants.LOG.warn("Player {} sent a dispenser action for {} without its menu open",
                    player.method_5477().getString(), pos);
            return;
        }
        if (!requiredRole.allows(menu.isOwner())) {
            Constants.LOG.warn(
                    "Player {} sent a dispenser {} action from the wrong menu role at {}",
                    player.method_5477().getString(), requiredRole.name().toLowerCase(), pos);
            return;
        }

        // Reached only after every check; the handler gets the dispenser taken from the world.
        handler.accept(dispenser, player);
    }
}
