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
 * Recalculates every Frontier member during each ranking sweep and reads
 * cached percentiles between recalculations.
 */
public class GymRankingSystem {

    /**
     * Ranking sweeps go only to the Frontier gyms in the registry. A gym with no stored metrics is
     * ranked on empty metrics rather than skipped.
     */
    private static final float DAMPEN_HISTORICAL = 0.7f;
    private static final float DAMPEN_NEW = 0.3f;
    private static final int MIN_GYMS_FOR_RANKING = 3;

    /**
     * Recalculate rankings for all active Frontier gyms. Assigned leagues are
     * configured membership, not a replacement ranking pool: percentiles are
     * computed across all valid Frontier members.
     *
     * @param server The server instance
     */
    public static void recalculateAllRankings(MinecraftServer server) {
        GymRegistrySavedData gymRegistry = GymRegistrySavedData.get(server);
        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        Map<UUID, GymMetrics> activeFrontierMetrics = new HashMap<>();
        for (GymRegistrySavedData.GymEntry entry : gymRegistry.getRegisteredGyms()) {
            // Orphaned Frontier gyms are not filtered here; updateGymInRankings drops them.
            if (entry.gymType().getLeagueType() != LeagueType.FRONTIER) {
                continue;
            }
            GymMetrics metrics = gymRegistry.getMetrics(entry.gymUUID());
            if (metrics == null) {
                metrics = GymMetrics.empty(entry.gymUUID());
            }
            activeFrontierMetrics.put(metrics.gymUUID(), metrics);
        }

        // Replace metric and percentile caches so rankings for gyms that are
        // no longer active Frontier members do not survive the recalculation.
        rankings.replaceMetrics(activeFrontierMetrics);
        // Percentiles are computed from the same map the cache was just replaced with, so the two
        // always cover the same gyms.
        Map<UUID, Float> percentiles =
                calculatePercentiles(new ArrayList<>(activeFrontierMetrics.values()));
        rankings.updatePercentileRanks(percentiles);
        ShowcaseSavedData showcases = ShowcaseSavedData.get(server);
        // Pruning before registering leaves the showcase set equal to the active Frontier set.
        showcases.pruneStaleGyms(activeFrontierMetrics.keySet());
        activeFrontierMetrics.keySet().forEach(showcases::registerGym);
        if (activeFrontierMetrics.isEmpty()) {
            Constants.LOG.debug("[GymRankingSystem] No active Frontier gyms found");
        } else {
            Constants.LOG.info(
                    "[GymRankingSystem] Recalculated rankings for {} active Frontier gyms",
                    activeFrontierMetrics.size());
        }
    }

    /**
     * Calculate a dampened score from the current and previous scores.
     *
     * @param currentScore Current score
     * @param previousScore Previous score
     * @return New dampened score
     */
    public static float calculateDampenedScore(float currentScore, float previousScore) {
        return GymMetricsCalculator.damp(currentScore, previousScore);
    }

    /**
     * Calculate percentile ranks for all gyms
     *
     * Gyms with equal dampened scores receive the same percentile; the average
     * of their ordinal positions prevents input order from assigning different
     * rewards to equivalent performance.
     *
     * Percentile represents ranking position among the given gyms:
     * - 1.0 (100th percentile) = best gym
     * - 0.5 (50th percentile) = median gym
     * - 0.0 (0th percentile) = worst gym
     *
     * @param allMetrics All gym metrics
     * @return Map of Gym UUID -> Percentile rank (0.0-1.0)
     */
    static Map<UUID, Float> calculatePercentiles(List<GymMetrics> allMetrics) {
        // 1.0 (high percentile) = best gym, 0.0 (low percentile) = worst gym
        Map<UUID, Float> percentiles = new HashMap<>();

        // With fewer than 3 gyms, percentile rankings are not meaningful
        if (allMetrics.size() < MIN_GYMS_FOR_RANKING) {
            // With fewer than MIN_GYMS_FOR_RANKING gyms, every gym gets a neutral 0.5 and the tier
            // math below is skipped. This also keeps count - 1 from being 0 in the formula below.
            for (GymMetrics metrics : allMetrics) {
                percentiles.put(metrics.gymUUID(), 0.5f); // Neutral percentile
            }
            return percentiles;
        }

        // Sorts best first. Scores are clamped here and again in the tie scan, so NaN, infinite
        // and negative scores all tie at 0 at the bottom.
        List<GymMetrics> sorted = allMetrics.stream()
                .sorted(Comparator.comparingDouble(
                        (GymMetrics metrics) -> finiteNonNegative(metrics.dampedScore())).reversed())
                .collect(Collectors.toList());

        int count = sorted.size();
        // Walks runs of equal scores and gives each run the percentile of its average position.
        // For example, with scores 9, 7, 7, 4, 1 the results are 1.0, 0.625, 0.625, 0.25 and 0.0.
        for (int start = 0; start < count;) {
            int end = start;
            float score = finiteNonNegative(sorted.get(start).dampedScore());
            while (end + 1 < count
                    && Float.compare(score, finiteNonNegative(sorted.get(end + 1).dampedScore()))
                            == 0) {
                end++;
            }
            float averagePosition = (start + end) / 2.0f;
            // (count - position - 1) / (count - 1) maps the best position to 1.0 and the worst to
            // 0.0.
            float percentile = (count - averagePosition - 1.0f) / (count - 1.0f);
            for (int index = start; index <= end; index++) {
                percentiles.put(sorted.get(index).gymUUID(), percentile);
            }
            start = end + 1;
        }

        return percentiles;
    }

    /**
     * Get multiplier from percentile rank using configured values
     *
     * Uses config values mapped to percentile ranges.
     * Top quintile rolls the top tier multiplier.
     * Bottom quintile rolls the bottom tier multiplier.
     *
     * @param percentile Percentile rank (0.0-1.0)
     * @return Multiplier clamped to the configured Frontier minimum and maximum
     */
    public static float getMultiplierFromPercentile(float percentile) {
        LeagueConfigSnapshot config = LeagueConfig.get();

        float configured;
        // Lower bounds are inclusive, so exactly 0.8 is top tier. The input is not clamped: values
        // above 1 land in the top tier, and values below 0 or NaN land in the bottom tier.
        if (percentile >= 0.8f) {
            // Top 20%
            configured = config.topTierMultiplier;
        } else if (percentile >= 0.6f) {
            // 60th-80th percentile - above median
            configured = config.upperMidMultiplier;
        } else if (percentile >= 0.4f) {
            // 40th-60th percentile - around median
            configured = config.middleMultiplier;
        } else if (percentile >= 0.2f) {
            // 20th-40th percentile - below median
            configured = config.lowerMidMultiplier;
        } else {
            // Bottom 20%
            configured = config.bottomTierMultiplier;
        }
        // A negative minimum is raised to 0. A maximum below the minimum is raised to the minimum,
        // so the result always lies in [minimum, maximum]. For example, min 2 and max 1 make every
        // tier return 2.
        float minimum = (float) Math.max(0.0, config.frontierMinMultiplier);
        float maximum = (float) Math.max(minimum, config.frontierMaxMultiplier);
        return Math.max(minimum, Math.min(maximum, configured));
    }

    /**
     * Get percentile rank for a gym from cached rankings
     *
     * Higher percentile = better ranking (higher performance).
     *
     * @param gymUUID Gym UUID
     * @param server The server instance
     * @return Percentile rank (0.0-1.0)
     */
    public static float getPercentileRank(UUID gymUUID, MinecraftServer server) {
        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        return rankings.getPercentileRank(gymUUID);
    }

    /**
     * Get multiplier for a gym from cached rankings using configured values.
     * Multiplier varies based on the gym's percentile rank.
     *
     * @param gymUUID Gym UUID
     * @param server The server instance
     * @return Multiplier
     */
    public static float getGymMultiplier(UUID gymUUID, MinecraftServer server) {
        float percentile = getPercentileRank(gymUUID, server);
        return getMultiplierFromPercentile(percentile);
    }

    /**
     * Get the live percentile multiplier for a Frontier Gym Controller.
     * Other league families never query Frontier rankings and always get 1.0.
     *
     * @param gymEntity Gym Controller block entity
     * @return Gym multiplier
     */
    public static float getGymMultiplier(GymControllerBlockEntity gymEntity) {
        // Non-Frontier gyms never consult Frontier rankings.
        if (gymEntity.getGymType().getLeagueType() != LeagueType.FRONTIER) {
            return 1.0f;
        }
        // When method_10997() or its method_8503() is null, the neutral 1.0 is returned without
        // reading any cache.
        if (gymEntity.method_10997() == null || gymEntity.method_10997().method_8503() == null) {
            return 1.0f;
        }
        return getGymMultiplier(
                gymEntity.getGymUUID(), gymEntity.method_10997().method_8503());
    }

    /**
     * Synchronously update the current Frontier membership set and cached
     * rankings after league assignment. Non-Frontier or orphaned gyms are
     * removed from the ranking set instead of remaining stale.
     */
    public static void updateGymInRankings(
            GymControllerBlockEntity gymEntity, MinecraftServer server) {
        UUID gymUUID = gymEntity.getGymUUID();
        if (gymUUID == null) {
            return;
        }
        updateGymInRankings(gymUUID, server);
    }

    /**
     * Synchronously update the current Frontier membership set and cached
     * rankings for one gym UUID.
     */
    public static void updateGymInRankings(UUID gymUUID, MinecraftServer server) {
        if (gymUUID == null || server == null) {
            return;
        }

        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        ShowcaseSavedData showcases = ShowcaseSavedData.get(server);

        GymRegistrySavedData.GymEntry entry = registry.getGym(gymUUID);
        // A missing, orphaned or non-Frontier gym is dropped from the cache and the showcases. The
        // remaining gyms are re-ranked, because removing one shifts everyone else's percentile.
        if (entry == null
                || registry.isOrphaned(gymUUID)
                || entry.gymType().getLeagueType() != LeagueType.FRONTIER) {
            rankings.removeMetrics(gymUUID);
            showcases.unregisterGym(gymUUID);
            recalculateCachedPercentiles(rankings);
            return;
        }
        showcases.registerGym(gymUUID);

        GymMetrics newMetrics = registry.getMetrics(gymUUID);
        // Empty metrics are also written back to the registry, so later reads and the next sweep
        // find the same entry.
        if (newMetrics == null) {
            newMetrics = GymMetrics.empty(gymUUID);
            registry.updateMetrics(newMetrics);
        }

        // Every single-gym update re-ranks all cached gyms, since one score change can move any
        // other gym's percentile.
        updateCachedMetrics(rankings, newMetrics);
    }

    /** Remove a gym from the cached ranking set and recompute percentiles. */
    public static void removeGym(UUID gymUUID, MinecraftServer server) {
        if (gymUUID == null) {
            return;
        }
        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        rankings.removeMetrics(gymUUID);
        ShowcaseSavedData.get(server).unregisterGym(gymUUID);
        // Removal shifts the positions of the remaining gyms, so percentiles are recomputed.
        recalculateCachedPercentiles(rankings);
    }

    private static void recalculateCachedPercentiles(GlobalGymRankings rankings) {
        // Works from the cached metrics, not the registry, so it only reflects gyms already in the
        // cache.
        Map<UUID, GymMetrics> allMetrics = rankings.getAllMetrics();
        Map<UUID, Float> percentiles = calculatePercentiles(new ArrayList<>(allMetrics.values()));
        rankings.updatePercentileRanks(percentiles);
    }

    /**
     * Update gym metrics in cached rankings and recalculate percentiles.
     *
     * This should be called after a gym's metrics are updated to ensure
     * percentile ranks are recalculated across all cached gyms.
     *
     * @param rankings Global gym rankings
     * @param updatedMetrics Updated metrics for the gym
     */
    static void updateCachedMetrics(GlobalGymRankings rankings, GymMetrics updatedMetrics) {
        rankings.updateMetrics(updatedMetrics);
        recalculateCachedPercentiles(rankings);
    }

    /**
     * Maps NaN, both infinities and negatives to 0, so sorting and tie detection see the same
     * totally ordered values.
     */
    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0.0f, value) : 0.0f;
    }

    /**
     * Get ranking description for a gym.
     * Returns performance-based description matching configuration.
     *
     * @param gymEntity Gym Controller block entity
     * @return Ranking description string
     */
    public static String getRankingDescription(GymControllerBlockEntity gymEntity) {
        if (gymEntity.getGymType().getLeagueType() != LeagueType.FRONTIER) {
            return LeagueCatalog.name(gymEntity.getLeagueId()) + " (Fixed LP)";
        }
        if (gymEntity.method_10997() == null || gymEntity.method_10997().method_8503() == null) {
            return LeagueCatalog.name(gymEntity.getLeagueId()) + " (Unknown)";
        }
        float percentile = getPercentileRank(gymEntity.getGymUUID(), gymEntity.method_10997().method_8503());
        float multiplier = getMultiplierFromPercentile(percentile);

        // Performance description (matching multiplier tiers)
        String performance;
        // These thresholds must stay identical to those in getMultiplierFromPercentile, or the
        // label will disagree with the multiplier shown beside it.
        if (percentile >= 0.8f) {
            performance = "Top Tier";
        } else if (percentile >= 0.6f) {
            performance = "High";
        } else if (percentile >= 0.4f) {
            performance = "Average";
        } else if (percentile >= 0.2f) {
            performance = "Low";
        } else {
            performance = "Bottom Tier";
        }

        // Rounding to whole percent and one decimal can make distinct ranks print alike; 0.625
        // prints as 63%. The format uses the default locale for the decimal separator.
        return String.format("%s (%s, %.0f%%, x%.1f LP)",
            LeagueCatalog.name(gymEntity.getLeagueId()), performance, percentile * 100, multiplier);
    }
}
