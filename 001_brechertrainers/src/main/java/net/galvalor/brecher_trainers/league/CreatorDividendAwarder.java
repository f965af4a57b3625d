package net.galvalor.brecher_trainers.league;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Awards the gym creator a dividend of the LP a challenger earned from a
 * completed run — directly when the creator is online, queued as a pending
 * reward otherwise. A player never earns a dividend from their own gym.
 */
public final class CreatorDividendAwarder {

    /**
     * Static helper; never instantiated.
     */
    private CreatorDividendAwarder() { }

    /**
     * Award creator dividend for a player's completed gym run.
     *
     * @param server         live MinecraftServer for creator lookup
     * @param gym            the gym controller entity
     * @param challengerUUID UUID of the player whose run produced this reward
     * @param challengerReward LP the player accumulated this run;
     *                         this is the basis the dividend scales off
     * @return dividend LP awarded (0 if the run produced no LP, the player was
     *         the gym owner, or the dividend rounds to zero)
     */
    public static int award(
            MinecraftServer server,
            GymControllerBlockEntity gym,
            UUID challengerUUID,
            int challengerReward) {
        // A run that earned no LP pays no dividend.
        if (server == null || gym == null || challengerReward <= 0) return 0;

        UUID creatorUUID = gym.getOwnerUUID();
        if (creatorUUID == null) return 0;

        // Owner-as-challenger never pays themselves
        if (creatorUUID.equals(challengerUUID)) return 0;

        // The configured rate is checked in calculateDividend: it is capped at 0.5, and NaN,
        // infinite or non-positive rates give 0.
        double dividendRate = LeagueConfig.get().creatorDividend;
        int dividend = calculateDividend(challengerReward, dividendRate);
        if (dividend <= 0) return 0;

        // Whether the creator is online decides direct payment or a queued reward.
        ServerPlayer creator = server.getPlayerList().getPlayer(creatorUUID);
        if (creator != null) {
            LeaguePlayerData creatorData =
                    Services.playerData().getLeagueData(creator);
            creatorData.addPoints(dividend);
            // Both paths add to the gym's creator earnings, so that counter includes queued
            // dividends.
            gym.addCreatorEarningsAwarded(dividend);
            PlayerLeagueTier.checkAndNotify(creator, creatorData);
            LeagueDataSyncPacket.sendToPlayer(creator);

            MessageHelper.sendSuccess(creator,
                    "message.brecher_trainers.creator_dividend",
                    dividend, gym.getLeagueDisplayName());

            Constants.LOG.info(
                "[CreatorDividend] Awarded {} LP to online creator {} for gym {}",
                dividend, creator.getName().getString(), gym.getGymUUID());
        } else {
            // Offline — queue for later delivery via the pending-rewards system
            GymRegistrySavedData registry =
                    GymRegistrySavedData.get(server);
            registry.addPendingReward(creatorUUID, dividend);
            gym.addCreatorEarningsAwarded(dividend);

            Constants.LOG.debug(
                "[CreatorDividend] Queued {} LP for offline creator {} from gym {}",
                dividend, creatorUUID, gym.getGymUUID());
        }

        return dividend;
    }

    /**
     * Pure calculation of the dividend amount for a given challenger reward and
     * creator-dividend rate. The rate is capped at 0.5.
     *
     * <p>Result is clamped at {@link Integer#MAX_VALUE}.
     */
    static int calculateDividend(int challengerReward, double dividendRate) {
        if (challengerReward <= 0 || !Double.isFinite(dividendRate) || dividendRate <= 0) return 0;
        // Truncates toward zero. A reward of 25 at rate 0.1 gives 2.5, so 2. At rate 0.8, capped
        // to 0.5, it gives 12.5, so 12. A reward of 1 at 0.5 gives 0, so nothing is paid.
        double raw = (double) challengerReward * Math.min(0.5, dividendRate);
        return raw >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) raw;
    }
}
