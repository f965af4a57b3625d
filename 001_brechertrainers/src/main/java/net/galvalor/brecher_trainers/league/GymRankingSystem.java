package net.galvalor.brecher_trainers.league;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.data.GlobalGymRankings;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;

/**
 * Calculates and manages Frontier League gym rankings.
 *
 * All calculations require the server instance to access SavedData.
 * For BlockEntity-based methods, use the server-based overloads internally.
 */
public class GymRankingSystem {

    /** Historical damping factor (keeps 70% of old score). */
    private static final float DAMPEN_HISTORICAL = 0.7f;

    /** New score weight (adds 30% of new score). */
    private static final float DAMPEN_NEW = 0.3f;

    /** Minimum number of gyms needed for a relative league to rank. */
    private static final int MIN_GYMS_FOR_RANKING = 3;

    /**
     * Recalculate world-wide percentile rankings for all Frontier gyms.
     */
    public static void recalculateAllRankings(MinecraftServer server) {
        // Only Frontier gyms are ranked. A gym with no stored metrics ranks with empty metrics,
        // and these are not written back to the registry here.
        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        GlobalGymRankings rankings = GlobalGymRankings.get(server);

        Map<UUID, GymMetrics> metricsByGym = new HashMap<>();
        for (GymRegistrySavedData.GymEntry registryEntry : registry.getRegisteredGyms()) {
            if (registryEntry.gymType().getLeagueType() != LeagueType.FRONTIER) continue;
            GymMetrics metrics = registry.getMetrics(registryEntry.gymUUID());
            if (metrics == null) metrics = GymMetrics.empty(registryEntry.gymUUID());
            metricsByGym.put(metrics.gymUUID(), metrics);
        }

        // The cache is replaced wholesale, so gyms that are no longer registered as Frontier drop
        // out before percentiles are computed from the same set.
        rankings.replaceMetrics(metricsByGym);
        Map<UUID, Float> percentiles = calculatePercentiles(new ArrayList<>(metricsByGym.values()));
        rankings.updatePercentileRanks(percentiles);

        // Showcase entries are first pruned to the current set, then every ranked gym is
        // registered.
        ShowcaseSavedData showcase = ShowcaseSavedData.get(server);
        showcase.pruneStaleGyms(metricsByGym.keySet());
        metricsByGym.keySet().forEach(showcase::registerGym);

        if (metricsByGym.isEmpty()) {
            Constants.LOG.debug("[GymRankingSystem] No active Frontier gyms found");
        } else {
            Constants.LOG.info("[GymRankingSystem] Recalculated rankings for {} active Frontier gyms",
                metricsByGym.size());
        }
    }

    /**
     * Calculate dampened score that balances historical performance with
     * recent activity.
     *
     * @param currentScore   activity score from most recent week
     * @param previousScore  previous week's damped score
     * @return               new damped score
     */
    public static float calculateDampenedScore(float currentScore, float previousScore) {
        return GymMetricsCalculator.damp(currentScore, previousScore);
    }

    /**
     * Calculate percentile ranks for all gyms based on dampened scores.
     * Handles ties by assigning them the average percentile.
     *
     * @param metrics list of all gym metrics
     * @return map of gym UUID → percentile (0.0-1.0, higher = better)
     */
    static Map<UUID, Float> calculatePercentiles(List<GymMetrics> metrics) {
        Map<UUID, Float> percentiles = new HashMap<>();
        // With fewer than three gyms, every gym gets the middle value 0.5. This also keeps total -
        // 1 from being zero in the formula below.
        if (metrics.size() < MIN_GYMS_FOR_RANKING) {
            for (GymMetrics m : metrics) percentiles.put(m.gymUUID(), 0.5f);
            return percentiles;
        }

        // Gyms are sorted best first, with NaN, infinite and negative scores ranking as 0. The tie
        // test below must sanitise scores the same way, or equal scores would split into separate
        // groups.
        List<GymMetrics> sorted = metrics.stream()
            .sorted(Comparator.comparingDouble((GymMetrics metricsEntry) ->
                finiteNonNegative(metricsEntry.dampedScore()))
                .reversed())
            .collect(Collectors.toList());

        int total = sorted.size();
        int groupStart = 0;
        while (groupStart < total) {
            int groupEnd = groupStart;
            float score = finiteNonNegative(sorted.get(groupStart).dampedScore());
            while (groupEnd + 1 < total
                && Float.compare(score, finiteNonNegative(sorted.get(groupEnd + 1).dampedScore())) == 0) {
                groupEnd++;
            }
            // Tied gyms share their average position. Example with scores 10, 8, 8, 2: positions
            // 0, 1.5, 1.5, 3 give (4-0-1)/3 = 1.0, (4-1.5-1)/3 = 0.5, 0.5 and (4-3-1)/3 = 0.0.
            float averagePosition = (groupStart + groupEnd) / 2.0f;
            float percentile = (total - averagePosition - 1.0f) / (total - 1.0f);
            for (int i = groupStart; i <= groupEnd; i++) {
                percentiles.put(sorted.get(i).gymUUID(), percentile);
            }
            groupStart = groupEnd + 1;
        }
        return percentiles;
    }

    /**
     * League-local multiplier from percentile rank, clamped to the configured
     * Frontier bounds.
     *
     * @param percentile  percentile rank (0.0-1.0)
     * @return            multiplier for Frontier League battles
     */
    public static float getMultiplierFromPercentile(float percentile) {
        LeagueConfigSnapshot config = LeagueConfig.get();

        float configured;
        // Each band's lower edge is inclusive, so exactly 0.8 is top tier. These thresholds must
        // match the tier labels in getRankingDescription.
        if (percentile >= 0.8f) configured = config.topTierMultiplier;
        else if (percentile >= 0.6f) configured = config.upperMidMultiplier;
        else if (percentile >= 0.4f) configured = config.middleMultiplier;
        else if (percentile >= 0.2f) configured = config.lowerMidMultiplier;
        else configured = config.bottomTierMultiplier;

        // A negative minimum becomes 0, and a maximum below the minimum collapses to it. So a
        // minimum of 1.5 with a maximum of 1.0 always yields 1.5.
        float minimum = (float) Math.max(0.0, config.frontierMinMultiplier);
        float maximum = (float) Math.max(minimum, config.frontierMaxMultiplier);
        return Math.max(minimum, Math.min(maximum, configured));
    }

    /**
     * Get the cached percentile rank for a specific gym.
     *
     * @param gymUUID the gym's UUID
     * @param server  the server instance
     * @return        percentile rank (0.0-1.0)
     */
    public static float getPercentileRank(UUID gymUUID, MinecraftServer server) {
        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        return rankings.getPercentileRank(gymUUID);
    }

    /**
     * Get multiplier for a Frontier gym (server-based method).
     *
     * @param gymUUID the gym's UUID
     * @param server  the server instance
     * @return        multiplier for Frontier League battles
     */
    public static float getGymMultiplier(UUID gymUUID, MinecraftServer server) {
        float percentile = getPercentileRank(gymUUID, server);
        return getMultiplierFromPercentile(percentile);
    }

    /**
     * Get multiplier for a gym (BlockEntity-based, delegates to server method).
     *
     * @param gym the gym block entity
     * @return    multiplier (1.0 if not frontier, actual multiplier if frontier)
     */
    public static float getGymMultiplier(GymControllerBlockEntity gym) {
        // Non-Frontier gyms always use a neutral 1.0.
        if (gym.getGymType().getLeagueType() != net.galvalor.brecher_trainers.api.LeagueType.FRONTIER) {
            return 1.0f;
        }

        // Without a level or server the cached ranks cannot be reached, so the neutral 1.0 is
        // returned.
        if (gym.getLevel() == null || gym.getLevel().getServer() == null) {
            return 1.0f;
        }
        return getGymMultiplier(gym.getGymUUID(), gym.getLevel().getServer());
    }

    /**
     * Update a gym's entry in the rankings.
     * Only Frontier gyms are ranked; other gyms are removed from the rankings.
     *
     * @param gym    the gym
     * @param server the server instance
     */
    public static void updateGymInRankings(GymControllerBlockEntity gym, MinecraftServer server) {
        UUID gymUUID = gym.getGymUUID();
        if (gymUUID == null) return;

        updateGymInRankings(gymUUID, server);
    }

    public static void updateGymInRankings(UUID gymUUID, MinecraftServer server) {
        if (gymUUID == null || server == null) return;

        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        ShowcaseSavedData showcase = ShowcaseSavedData.get(server);
        GymRegistrySavedData.GymEntry entry = registry.getGym(gymUUID);

        // Missing, orphaned or non-Frontier gyms are dropped from rankings and the showcase. The
        // remaining gyms' positions shift, so percentiles are recomputed.
        if (entry == null || registry.isOrphaned(gymUUID)
                || entry.gymType().getLeagueType() != LeagueType.FRONTIER) {
            rankings.removeMetrics(gymUUID);
            showcase.unregisterGym(gymUUID);
            recalculateCachedPercentiles(rankings);
            return;
        }

        showcase.registerGym(gymUUID);
        GymMetrics newMetrics = registry.getMetrics(gymUUID);
        // A gym with no metrics yet gets empty ones, stored in the registry so later reads find
        // them.
        if (newMetrics == null) {
            newMetrics = GymMetrics.empty(gymUUID);
            registry.updateMetrics(newMetrics);
        }
        updateCachedMetrics(rankings, newMetrics);
    }

    public static void removeGym(UUID gymUUID, MinecraftServer server) {
        if (gymUUID == null) return;
        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        rankings.removeMetrics(gymUUID);
        ShowcaseSavedData.get(server).unregisterGym(gymUUID);
        // Removing one gym changes the percentile of every other gym.
        recalculateCachedPercentiles(rankings);
    }

    /**
     * Percentiles are recomputed from the cached metrics only, not from the registry.
     */
    private static void recalculateCachedPercentiles(GlobalGymRankings rankings) {
        Map<UUID, GymMetrics> allMetrics = rankings.getAllMetrics();
        rankings.updatePercentileRanks(calculatePercentiles(new ArrayList<>(allMetrics.values())));
    }

    static void updateCachedMetrics(GlobalGymRankings rankings, GymMetrics metrics) {
        rankings.updateMetrics(metrics);
        recalculateCachedPercentiles(rankings);
    }

    /**
     * This must stay identical to the sanitising used for the sort key and tie test in
     * calculatePercentiles.
     */
    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0f, value) : 0f;
    }

    /**
     * Get a human-readable description of a gym's ranking.
     *
     * @param gym the gym
     * @return    description string
     */
    public static String getRankingDescription(GymControllerBlockEntity gym) {
        if (gym.getGymType().getLeagueType() != net.galvalor.brecher_trainers.api.LeagueType.FRONTIER) {
            return "Tinker League (Fixed LP)";
        }

        if (gym.getLevel() == null || gym.getLevel().getServer() == null) {
            return "Frontier League (Unknown)";
        }

        float percentile = getPercentileRank(gym.getGymUUID(), gym.getLevel().getServer());
        float multiplier = getMultiplierFromPercentile(percentile);

        String tier;
        // These thresholds match getMultiplierFromPercentile, so the label names the band whose
        // multiplier is applied.
        if (percentile >= 0.8f) tier = "Top Tier";
        else if (percentile >= 0.6f) tier = "High";
        else if (percentile >= 0.4f) tier = "Average";
        else if (percentile >= 0.2f) tier = "Low";
        else tier = "Bottom Tier";

        // Example: percentile 0.75 with multiplier 1.2 gives "Frontier League (High, 75%, x1.2
        // LP)".
        return String.format("Frontier League (%s, %.0f%%, x%.1f LP)",
            tier, percentile * 100, multiplier);
    }
}
