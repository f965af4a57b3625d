package net.galvalor.brecher_trainers.util;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for block entities that have an owner who can modify them.
 */
public interface OwnableBlockEntity {
    /**
     * Gets the UUID of the player who owns/placed this block entity.
     *
     * @return the owner's UUID, or null if no owner is set
     */
    @Nullable
    UUID getOwnerUUID();

    /**
     * Sets the owner of this block entity.
     *
     * @param owner the player who owns this block entity
     */
    void setOwner(Player owner);

    /**
     * Checks if the given player is the owner of this block entity.
     *
     * @param player the player to check
     * @return true if the player is the owner
     */
    default boolean isOwner(Player player) {
        // With no owner set, no player is the owner until setOwner is called.
        UUID ownerUUID = getOwnerUUID();
        return ownerUUID != null && ownerUUID.equals(player.getUUID());
    }

    /**
     * Checks if the given UUID is the owner of this block entity.
     *
     * @param playerUUID the UUID to check
     * @return true if the UUID is the owner
     */
    default boolean isOwner(UUID playerUUID) {
        UUID ownerUUID = getOwnerUUID();
        // A null playerUUID never matches, even when the owner is null, because the null owner is
        // rejected first.
        return ownerUUID != null && ownerUUID.equals(playerUUID);
    }
}
