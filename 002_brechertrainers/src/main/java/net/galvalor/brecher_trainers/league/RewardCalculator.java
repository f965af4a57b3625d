package net.galvalor.brecher_trainers.league;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.api.GymActivityStatus;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.ModAttachments;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;

/**
 * Calculates and awards League Points to players.
 */
public class RewardCalculator {

    // Fallback multiplier values (used if config not loaded)
    public static final float DEFAULT_FIRST_CLEAR_MULTIPLIER = 2.0f;
    public static final float DEFAULT_CREATOR_DIVIDEND = 0.10f;
    public static final float DEFAULT_MAX_MULTIPLIER = 5.0f;

    /**
     * Calculate the reward for completing a gym challenge.
     * Applies engagement multipliers based on gym activity (tiered engagement system).
     * Runs anti-exploit checks and may reduce or block their rewards.
     * 
     * @param player The player completing the gym
     * @param gym The gym controller
     * @param completionTimeMs Time taken to complete the gym
     * @return The calculated reward (0 if blocked by anti-exploit)
     */
    public static int calculateReward(ServerPlayer player, GymControllerBlockEntity gym, long completionTimeMs) {
        GymType gymType = gym.getGymType();

        // Unregistered gyms give no rewards
        if (gymType == GymType.UNREGISTERED) {
            return 0;
        }
        
        // Check if gym UUID is initialized (safety check for edge cases)
        UUID gymUUID = gym.getGymUUID();
        // Returns before the anti-exploit check runs, so a null UUID leaves no trace there.
        if (gymUUID == null) {
            BrecherTrainersMod.LOGGER.warn("Cannot calculate reward - gym UUID is null (gym not fully initialized)");
            return 0;
        }

        // Run anti-exploit checks FIRST (before calculating rewards)
        AntiExploitChecker.Result exploitCheck = AntiExploitChecker.check(player, gym, completionTimeMs);
        // This runs before the sanctioned shortcut, so sanctioned gyms can be blocked too.
        if (exploitCheck.blocked()) {
            // Reward is blocked
            return 0;
        }

        int baseReward = gymType.getBaseReward();

        // Sanctioned gyms get no engagement multipliers
        if (gymType == GymType.SANCTIONED) {
            // Sanctioned gyms return the base reward scaled only by the anti-exploit multiplier. A
            // blocked run already returned 0.
            return (int) (baseReward * exploitCheck.multiplier());
        }

        // Apply multipliers to player-made gyms
        float multiplier = 1.0f;

        // First clear bonus - player's first time beating this specific gym
        LeaguePlayerData playerData = player.getData(ModAttachments.LEAGUE_DATA.get());
        // This only reads the flag. The clear is marked in awardReward, so it stays true until
        // points are actually awarded.
        if (playerData.isFirstClear(gym.getGymUUID())) {
            multiplier *= getFirstClearMultiplier();
        }

        // Activity multiplier - based on gym engagement
        multiplier *= getActivityMultiplier(gym);

        // Apply anti-exploit multiplier
        multiplier *= exploitCheck.multiplier();

        // Cap the multiplier
        multiplier = Math.min(multiplier, getMaxMultiplier());

        // The cast truncates toward zero. For example, base 25 × 0.5 = 12.5 gives 12, and base 100
        // × 2.0 × 1.5 = 300 stays 300 unless the cap is lower.
        return (int) (baseReward * multiplier);
    }

    /**
     * Get the activity-based multiplier for reward calculation.
     * Uses the EngagementCalculator to determine gym activity status.
     * 
     * @param gym The gym controller
     * @return Multiplier based on activity level
     */
    private static float getActivityMultiplier(GymControllerBlockEntity gym) {
        GymActivityStatus status = EngagementCalculator.calculateActivityStatus(gym);
        return status.getBonusMultiplier();
    }

    /**
     * Config values are doubles and are narrowed to float. The constants above are used until the
     * config is loaded.
     */
    private static float getFirstClearMultiplier() {
        if (!LeagueConfig.isLoaded()) {
            return DEFAULT_FIRST_CLEAR_MULTIPLIER;
        }
        return (float) LeagueConfig.get().firstClearMultiplier;
    }

    private static float getCreatorDividend() {
        if (!LeagueConfig.isLoaded()) {
            return DEFAULT_CREATOR_DIVIDEND;
        }
        return (float) LeagueConfig.get().creatorDividend;
    }

    private static float getMaxMultiplier() {
        if (!LeagueConfig.isLoaded()) {
            return DEFAULT_MAX_MULTIPLIER;
        }
        return (float) LeagueConfig.get().maxMultiplier;
    }

    /**
     * Award League Points to a player for completing a gym.
     * Also records completion for anti-exploit tracking and applies cooldown.
     * 
     * @param player The player to award
     * @param gym The gym completed
     * @param points The points to award
     */
    public static void awardReward(ServerPlayer player, GymControllerBlockEntity gym, int points) {
        // Zero or negative points skip everything below, including completion recording, cooldown
        // and run-tracking cleanup.
        if (points <= 0) return;

        LeaguePlayerData playerData = player.getData(ModAttachments.LEAGUE_DATA.get());
        UUID gymUUID = gym.getGymUUID();
        
        // Check if gym UUID is initialized (safety check for edge cases)
        if (gymUUID == null) {
            BrecherTrainersMod.LOGGER.warn("Cannot award league points - gym UUID is null (gym not fully initialized)");
            return;
        }

        // Add points to player
        playerData.addPoints(points);

        // Record completion for anti-exploit tracking
        playerData.recordCompletion(gymUUID);

        // Mark first clear if applicable
        if (playerData.isFirstClear(gymUUID)) {
            playerData.markFirstClear(gymUUID);
        }

        // Apply cooldown based on gym type
        playerData.applyCooldown(gymUUID, gym.getGymType().getDefaultCooldownMs());
        
        // Record completion in gym (for tiered engagement activity tracking)
        gym.recordLeagueCompletion(player.getUUID());
        
        // Clear run tracking for this player
        gym.clearRunTracking(player.getUUID());

        // Sync league data to client
        long cooldownSeconds = playerData.getRemainingCooldownSeconds(gymUUID);
        LeagueDataSyncPacket.sendToPlayer(player, gymUUID, cooldownSeconds);

        // Award dividend to player gym creators (if applicable)
        UUID creatorUUID = gym.getOwnerUUID();
        // No dividend is paid for ownerless gyms or when creators clear their own gym.
        if (creatorUUID != null && !creatorUUID.equals(player.getUUID())) {
            // The dividend truncates. At 0.10, 15 points gives 1, and anything under 10 points
            // gives 0 and pays nothing.
            int creatorReward = (int) (points * getCreatorDividend());
            if (creatorReward > 0) {
                awardCreatorDividend(player.server, gym, creatorUUID, creatorReward);
            }
        }
    }

    /**
     * Award dividend to gym creator, handling offline players gracefully.
     * If the creator is online, award directly. If offline, queue for later delivery.
     * Also updates earnings tracking on the gym controller and dual-tracks to savedData.
     */
    private static void awardCreatorDividend(MinecraftServer server, GymControllerBlockEntity gym, UUID creatorUUID, int points) {
        // Returns null when the creator is not connected to this server.
        ServerPlayer creator = server.getPlayerList().getPlayer(creatorUUID);
        if (creator != null) {
            // Creator is online - award directly
            LeaguePlayerData creatorData = creator.getData(ModAttachments.LEAGUE_DATA.get());
            creatorData.addPoints(points);
            
            // Update earnings tracking with awarded points
            gym.addCreatorEarningsAwarded(points);
            
            // Sync to creator
            LeagueDataSyncPacket.sendToPlayer(creator);
            BrecherTrainersMod.LOGGER.info("Awarded {} LP dividend to online creator {}", points, creator.getName().getString());
        } else {
            // Creator is offline - queue for delivery, track as pending earnings
            gym.addCreatorEarningsPending(points);
            // Offline dividends are stored in world saved data for later delivery. The gym counts
            // them as pending, not awarded.
            GymRegistrySavedData.get(server).addPendingReward(creatorUUID, points);
            BrecherTrainersMod.LOGGER.debug("Queued {} LP pending reward for offline creator {}", points, creatorUUID);
        }
    }
}
