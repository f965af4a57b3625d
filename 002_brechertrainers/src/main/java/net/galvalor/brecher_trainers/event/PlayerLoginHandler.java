/*
 * On a player's login, settles leftover gym session state on the server. It first applies any
 * pending league-point reward kept in GymSessionSavedData, syncs the new total to the client and
 * tells the player, then removes any GymBattleContext still held for that player. The reward step
 * runs before the context cleanup.
 */
package net.galvalor.brecher_trainers.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.ModAttachments;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Handles player login events for league data synchronization and gym session recovery.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class PlayerLoginHandler {
    
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // This narrows the entity to ServerPlayer, which both helpers need; any other entity type
        // ends the call.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        // Apply pending gym session rewards
        applyPendingSessionRewards(player);
        
        // Check for orphaned GymBattleContext
        checkForOrphanedBattleContexts(player);
    }
    
    /**
     * Apply any pending gym session rewards.
     */
    private static void applyPendingSessionRewards(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // Without a server there is no saved data to read, so the reward step is skipped.
        if (server == null) {
            return;
        }
        
        GymSessionSavedData savedData = GymSessionSavedData.get(server);
        GymSessionSavedData.PendingReward reward = savedData.consumePendingReward(player.getUUID());
        
        // Null means nothing is pending for this player, and no points, sync or message follow.
        if (reward == null) {
            return;
        }
        
        // Apply the LP
        LeaguePlayerData leagueData = player.getData(ModAttachments.LEAGUE_DATA);
        // Points are added before the sync packet so the client receives the new total.
        leagueData.addPoints(reward.lp());
        
        // Sync to client
        LeagueDataSyncPacket.sendToPlayer(player);
        
        // Notify player
        if (reward.completed()) {
            MessageHelper.sendSuccess(player, "message.brecher_trainers.pending_reward_complete",
                                     reward.lp());
        } else {
            MessageHelper.sendInfo(player, "message.brecher_trainers.pending_reward_partial",
                                  reward.lp());
        }
        
        BrecherTrainersMod.LOGGER.info("Applied pending gym session reward of {} LP to {} (gym: {}, completed: {})",
                                      reward.lp(),
                                      player.getName().getString(),
                                      reward.gymUUID(),
                                      reward.completed());
    }
    
    /**
     * Check for any orphaned battle contexts left over for this player.
     */
    private static void checkForOrphanedBattleContexts(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        
        // The player has only just logged in, so any context still stored for their UUID here is
        // treated as left over and cleared.
        if (GymBattleContext.has(playerUUID)) {
            BrecherTrainersMod.LOGGER.warn("Player {} has orphaned GymBattleContext on login - cleaning up", 
                                          player.getName().getString());
            
            // Clear the context
            GymBattleContext.clear(playerUUID);
        }
    }
}
