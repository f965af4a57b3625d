package net.galvalor.brecher_trainers.league;

import net.galvalor.brecher_trainers.api.GymActivityStatus;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;

/**
 * Server-only engagement scoring.
 * Reads metrics via GymRegistrySavedData.
 */
public class EngagementCalculator {

    /**
     * Calculate engagement score for a gym.
     *
     * @param gym The gym controller block entity
     * @return Engagement score from the gym's metrics, or 0 if unavailable
     */
    public static float calculateEngagementScore(GymControllerBlockEntity gym) {
        // Metrics live in server saved data, so on the client, or without a gym UUID or level, the
        // score is 0.
        if (gym.getGymUUID() == null || gym.getLevel() == null || gym.getLevel().isClientSide()) {
            return 0f;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(gym.getLevel());
        GymMetrics metrics = registry.getMetrics(gym.getGymUUID());

        // A gym with no recorded metrics scores 0, the same as unavailable.
        return metrics == null ? 0f : metrics.engagementScore();
    }

    /**
     * Calculate activity status for UI display.
     *
     * @param gym The gym controller block entity
     * @return The activity status
     */
    public static GymActivityStatus calculateActivityStatus(GymControllerBlockEntity gym) {
        long daysSinceCompletion = gym.getDaysSinceLastCompletion();
        int weeklyCompletions = gym.getCompletionsThisWeek();
        int uniquePlayers = gym.getUniquePlayersThisWeek();

        // Order matters. A gym idle for more than 7 days is FORGOTTEN whatever its weekly counts,
        // and exactly 7 days still passes. Next, fewer than 3 completions is LONELY. Then 3 or
        // more completions by fewer than 2 players is OVERLOOKED.
        if (daysSinceCompletion > 7) {
            return GymActivityStatus.FORGOTTEN;
        }
        if (weeklyCompletions < 3) {
            return GymActivityStatus.LONELY;
        }
        if (uniquePlayers < 2) {
            return GymActivityStatus.OVERLOOKED;
        }
        return GymActivityStatus.ACTIVE;
    }
}
