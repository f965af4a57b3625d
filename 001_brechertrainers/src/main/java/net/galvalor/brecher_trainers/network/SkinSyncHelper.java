package net.galvalor.brecher_trainers.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Helper for syncing trainer skin data to clients.
 */
public class SkinSyncHelper {

    /**
     * Sync an entity's skin to all players tracking it.
     */
    public static void syncToTrackingPlayers(Entity entity, TrainerSkinData skinData) {
        // Nothing is sent from the client side or for null data, so no call here can clear a
        // client's skin state.
        if (entity.level().isClientSide) return;
        if (skinData == null) return;

        S2CTrainerSkinPacket packet = new S2CTrainerSkinPacket(entity.getId(), skinData);
        Services.network().sendToPlayersTrackingEntity(entity, packet);
    }

    /**
     * Sync skin to a specific player (e.g., when they just started tracking).
     */
    public static void syncToPlayer(ServerPlayer player, Entity entity, TrainerSkinData skinData) {
        // The packet is a full snapshot, so a player who just started tracking needs no earlier
        // state.
        if (entity.level().isClientSide) return;
        if (skinData == null) return;

        S2CTrainerSkinPacket packet = new S2CTrainerSkinPacket(entity.getId(), skinData);
        Services.network().sendToPlayer(player, packet);
    }

    /**
     * Sync to both the spawning player AND all tracking players.
     */
    public static void syncToPlayerAndTracking(ServerPlayer spawningPlayer, Entity entity,
                                                 TrainerSkinData skinData) {
        if (entity.level().isClientSide) return;
        if (skinData == null) return;

        // One packet instance serves both sends below.
        S2CTrainerSkinPacket packet = new S2CTrainerSkinPacket(entity.getId(), skinData);
        Services.network().sendToPlayer(spawningPlayer, packet);
        // This second send goes through a separate call from the direct send to the spawning
        // player.
        Services.network().sendToPlayersTrackingEntity(entity, packet);
    }
}
