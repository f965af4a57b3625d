/*
 * Turns one gym's raw weekly counters into a metrics record: counts are floored at zero, combined
 * into a completion ratio, an activity figure and a 0–1 engagement blend, then into a raw ranking
 * score smoothed against the previous damped score. Every member is static and stateless.
 */
package net.galvalor.brecher_trainers.league;

import java.util.UUID;

/**
 * Pure Frontier gym scoring functions with no Minecraft runtime dependencies.
 */
public final class GymMetricsCalculator {
    public static final long EPOCH_WEEK_MS = 7L * 24L * 60L * 60L * 1000L;

    private static final float HISTORICAL_WEIGHT = 0.7f;
    private static final float CURRENT_WEIGHT = 0.3f;

    /** Keeps corrupted or overflowing intermediate products finite. */
    private static final float MAX_RANKING_SCORE = 3.2212255E10f;

    private GymMetricsCalculator() {}

    public static GymMetrics calculate(
        UUID gymUUID,
        int weeklyAttempts,
        int weeklyCompletions,
        int weeklyUniquePlayers,
        int totalCompletions,
        long lastCompletionAt,
        float previousDampedScore,
        long now
    ) {
        int attempts = Math.max(0, weeklyAttempts);
        int completions = Math.max(0, weeklyCompletions);
        int uniquePlayers = Math.max(0, weeklyUniquePlayers);
        // Capped at 1 because completions can exceed attempts; zero attempts yields 0 instead of
        // dividing by zero.
        float completionRatio = attempts == 0 ? 0.0f : Math.min(1.0f, (float) completions / attempts);
        float weeklyActivity = completions + (uniquePlayers * 0.5f);

        // Falls linearly from 1 at completion time to 0 a week later, so 3.5 days ago gives 0.5; a
        // completion timestamp after now clamps to 1.
        float recency = lastCompletionAt <= 0L
            ? 0.0f
            : clamp01(1.0f - ((now - lastCompletionAt) / (float) EPOCH_WEEK_MS));
        float engagement = clamp01(
            normalize(uniquePlayers, 20) * 0.30f
                + normalize(completions, 30) * 0.20f
                + recency * 0.25f
                + normalize(totalCompletions, 100) * 0.25f
        );

        // Example: 4 completions, 2 unique players and 5 attempts give 5 activity (50 points) plus
        // 0.8 ratio (80 points), plus engagement times 100.
        float rawRanking = weeklyActivity * 10.0f + completionRatio * 100.0f + engagement * 100.0f;
        // A previous score of zero or less counts as no history, so the raw score passes through
        // unsmoothed.
        float damped = previousDampedScore > 0.0f ? damp(rawRanking, previousDampedScore) : rawRanking;

        return new GymMetrics(
            gymUUID,
            epochWeekStart(now),
            attempts,
            completions,
            uniquePlayers,
            totalCompletions,
            completionRatio,
            weeklyActivity,
            engagement,
            damped,
            lastCompletionAt,
            now
        );
    }

    /**
     * Example: current 200 and previous 100 give 60 + 70 = 130.
     */
    public static float damp(float current, float previous) {
        return clampRankingScore(current) * CURRENT_WEIGHT
            + clampRankingScore(previous) * HISTORICAL_WEIGHT;
    }

    public static long epochWeekStart(long timestamp) {
        long safe = Math.max(0L, timestamp);
        // Integer division floors to the start of the week counted from the epoch; negative
        // timestamps map to 0.
        return (safe / EPOCH_WEEK_MS) * EPOCH_WEEK_MS;
    }

    private static float normalize(int value, int saturation) {
        if (value <= 0) {
            return 0.0f;
        }
        return Math.min(1.0f, value / (float) saturation);
    }

    static float clampRankingScore(float value) {
        return Math.min(MAX_RANKING_SCORE, finiteNonNegative(value));
    }

    private static float clamp01(float value) {
        return Math.min(1.0f, finiteNonNegative(value));
    }

    private static float finiteNonNegative(float value) {
        // NaN and infinities become 0, so clamps never propagate them.
        return Float.isFinite(value) ? Math.max(0.0f, value) : 0.0f;
    }
}
