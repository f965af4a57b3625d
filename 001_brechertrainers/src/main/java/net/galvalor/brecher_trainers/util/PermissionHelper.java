package net.galvalor.brecher_trainers.util;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.registry.ModRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Utility class for checking block entity permissions.
 * Centralizes owner/OP checking logic used across multiple block entities.
 */
public final class PermissionHelper {

    private PermissionHelper() {
        // Utility class
    }

    /**
     * Checks if a player is the owner of an OwnableBlockEntity or has OP permissions.
     * Also accounts for Spectral Masquerade Visor disguise mode.
     *
     * @param player      The player to check
     * @param blockEntity The ownable block entity to check ownership against
     * @return true if the player is the owner or has OP (when not masquerading)
     */
    public static boolean isOwnerOrOp(Player player, OwnableBlockEntity blockEntity) {
        // Masquerade visor check: creative + visor in either hand = visitor mode
        if (isMasqueradingAsVisitor(player)) {
            // The visor check runs before the OP check, so an OP or owner in creative holding the
            // visor is refused and sees the block as a visitor would.
            return false;
        }

        // OPs (level 2+) can always access
        if (player.hasPermissions(2)) {
            // Permission level 2 grants access to every block entity, whoever owns it.
            return true;
        }
        // Check if the player is the owner
        return blockEntity.isOwner(player);
    }

    /**
     * Checks if a player is the owner (by UUID) or has OP permissions.
     * Also accounts for Spectral Masquerade Visor disguise mode.
     * Useful when you only have the UUID rather than the block entity.
     *
     * @param player    The player to check
     * @param ownerUUID The UUID of the block's owner (may be null)
     * @return true if the player is the owner or has OP (when not masquerading)
     */
    public static boolean isOwnerOrOp(Player player, @Nullable UUID ownerUUID) {
        // Masquerade visor check: creative + visor in either hand = visitor mode
        if (isMasqueradingAsVisitor(player)) {
            // A null ownerUUID still lets OPs through below. Only the owner comparison fails for
            // it.
            return false;
        }

        // OPs (level 2+) can always access
        if (player.hasPermissions(2)) {
            return true;
        }
        // Check if the player is the owner (null-safe)
        return ownerUUID != null && ownerUUID.equals(player.getUUID());
    }

    /**
     * Checks if a player may edit gym links on the given block entity:
     * OPs always can, otherwise only the owner of an ownable block entity.
     */
    public static boolean canEditGymLinks(Player player, BlockEntity be) {
        if (isMasqueradingAsVisitor(player)) {
            return false;
        }

        // OPs can edit
        if (player.hasPermissions(2)) {
            return true;
        }
        // A block entity that is not an OwnableBlockEntity can only be edited by OPs.
        return be instanceof OwnableBlockEntity ownable && ownable.isOwner(player);
    }

    /**
     * Checks if the player is masquerading as a visitor via the Spectral Masquerade Visor.
     * Masquerade mode activates when: creative mode + visor in off-hand or main hand.
     */
    public static boolean isMasqueradingAsVisitor(Player player) {
        // Only creative mode can disguise
        if (!player.isCreative()) {
            // Outside creative the visor has no effect, so survival players holding it keep their
            // normal rights.
            return false;
        }

        // Check if visor is in off-hand or main hand
        return isVisorItem(player.getItemInHand(InteractionHand.OFF_HAND)) ||
               isVisorItem(player.getItemInHand(InteractionHand.MAIN_HAND));
    }

    /**
     * Checks if an ItemStack is the Spectral Masquerade Visor.
     */
    private static boolean isVisorItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        // Check if it's our visor item
        Item visorItem = getMasqueradeVisorItem();
        // If the lookup returned null, no stack matches and masquerading is never active.
        return visorItem != null && stack.getItem() == visorItem;
    }

    /**
     * Gets the Spectral Masquerade Visor item from registry, or null if unavailable.
     */
    @Nullable
    private static Item getMasqueradeVisorItem() {
        // Any exception from the registry lookup counts as the visor being absent and is not
        // passed on into permission checks.
        try {
            return ModRegistries.MASQUERADE_VISOR.get();
        } catch (Exception e) {
            return null;
        }
    }
}
