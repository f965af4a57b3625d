package net.galvalor.brecher_trainers.league;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Immutable metrics for one league-placed gym.
 * <p>
 * {@code weeklyAttempts} stores the attempts observed in one league week,
 * while {@code totalCompletions} is a lifetime completion counter.
 *
 * @param gymUUID              the gym this metric represents
 * @param epochWeekStart       start of the league week for this metric bucket (ms)
 * @param weeklyAttempts       challenge attempts in this week bucket
 * @param weeklyCompletions    successful completions in this week bucket
 * @param weeklyUniquePlayers  distinct successful challengers in this bucket
 * @param totalCompletions     lifetime successful completions
 * @param completionRatio      weeklyCompletions / weeklyAttempts
 * @param weeklyActivityScore  gym-local activity signal only (not a percentile)
 * @param engagementScore      engagement signal, clamped to 0..1
 * @param dampedRankingScore   cross-gym score after historical damping
 * @param lastCompletionAt     last successful completion timestamp (ms)
 * @param lastUpdated          last mutation timestamp (ms)
 */
public record GymMetrics(
        UUID gymUUID,
        long epochWeekStart,
        int weeklyAttempts,
        int weeklyCompletions,
        int weeklyUniquePlayers,
        int totalCompletions,
        float completionRatio,
        float weeklyActivityScore,
        float engagementScore,
        float dampedRankingScore,
        long lastCompletionAt,
        long lastUpdated)
{
    /**
     * Every field is normalised so legacy or hand-edited input cannot give negative counts or a
     * ratio above 1. Any completionRatio or weeklyActivityScore passed in is always replaced by a
     * value derived from the counts.
     */
    public GymMetrics
    {
        Objects.requireNonNull(gymUUID, "gymUUID");
        epochWeekStart = Math.max(0L, epochWeekStart);
        weeklyAttempts = Math.max(0, weeklyAttempts);
        weeklyCompletions = Math.max(0, weeklyCompletions);
        // Attempts are raised to at least the completion count, which keeps completionRatio within
        // 0..1.
        weeklyAttempts = Math.max(weeklyAttempts, weeklyCompletions);
        // Unique challengers are counted among successful completions, so they are capped at that
        // count.
        weeklyUniquePlayers = Math.min(weeklyCompletions, Math.max(0, weeklyUniquePlayers));
        // The lifetime total can never be lower than this week's completions.
        totalCompletions = Math.max(Math.max(0, totalCompletions), weeklyCompletions);
        completionRatio = weeklyAttempts == 0 ? 0f : weeklyCompletions / (float) weeklyAttempts;
        // Example: 4 completions by 2 unique players give 4 + 2 * 0.5 = 5.0.
        weeklyActivityScore = weeklyCompletions + weeklyUniquePlayers * 0.5f;
        engagementScore = clamp01(engagementScore);
        dampedRankingScore = GymMetricsCalculator.clampRankingScore(dampedRankingScore);
        lastCompletionAt = Math.max(0L, lastCompletionAt);
        lastUpdated = Math.max(0L, lastUpdated);
    }

    /** Backward-compatible convenience constructor for current-week metrics. */
    public GymMetrics(UUID gymUUID, float engagementScore, int weeklyCompletions,
                      int uniquePlayers, float completionRate, float dampedScore,
                      long lastUpdated)
    {
        // Legacy callers supply no attempt count or lifetime total. Attempts are estimated from
        // the rate, and the week bucket and last completion time both come from lastUpdated. The
        // lifetime total starts at this week's completions.
        this(gymUUID, GymMetricsCalculator.epochWeekStart(lastUpdated),
                estimateLegacyAttempts(weeklyCompletions, uniquePlayers, completionRate),
                weeklyCompletions, uniquePlayers, weeklyCompletions, completionRate,
                weeklyCompletions + uniquePlayers * 0.5f, engagementScore,
                dampedScore, lastUpdated, lastUpdated);
    }

    /** Create empty metrics for a new Frontier gym. */
    public static GymMetrics empty(UUID gymUUID)
    {
        // A single clock read keeps the week bucket and lastUpdated consistent.
        long now = System.currentTimeMillis();
        return new GymMetrics(gymUUID, GymMetricsCalculator.epochWeekStart(now),
                0, 0, 0, 0, 0f, 0f, 0f, 0f, 0L, now);
    }

    /**
     * These accessors keep the older names used by the legacy constructor and legacy NBT keys.
     */
    public int uniquePlayers()
    {
        return weeklyUniquePlayers;
    }

    public float completionRate()
    {
        return completionRatio;
    }

    public float dampedScore()
    {
        return dampedRankingScore;
    }

    /** Serialize metrics to NBT. */
    public CompoundTag toNbt()
    {
        // fromNbt reads these exact key names. Renaming one makes existing saves fall back to a
        // legacy key or to zero.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("GymUUID", gymUUID);
        tag.putLong("EpochWeekStart", epochWeekStart);
        tag.putInt("WeeklyAttempts", weeklyAttempts);
        tag.putInt("WeeklyCompletions", weeklyCompletions);
        tag.putInt("WeeklyUniquePlayers", weeklyUniquePlayers);
        tag.putInt("TotalCompletions", totalCompletions);
        tag.putFloat("CompletionRatio", completionRatio);
        tag.putFloat("WeeklyActivityScore", weeklyActivityScore);
        tag.putFloat("EngagementScore", engagementScore);
        tag.putFloat("DampedRankingScore", dampedRankingScore);
        tag.putLong("LastCompletionAt", lastCompletionAt);
        tag.putLong("LastUpdated", lastUpdated);
        return tag;
    }

    /**
     * Deserialize metrics from NBT.
     * Older tags without attempt counts are read by inferring the missing attempts.
     */
    public static GymMetrics fromNbt(CompoundTag tag)
    {
        UUID id = tag.getUUID("GymUUID");
        int completions = Math.max(0, tag.getInt("WeeklyCompletions"));
        // Older saves used UniquePlayers, CompletionRate and DampedScore. When both keys exist,
        // the new one wins.
        int unique = Math.max(0, tag.contains("WeeklyUniquePlayers")
                ? tag.getInt("WeeklyUniquePlayers") : tag.getInt("UniquePlayers"));
        float ratio = tag.contains("CompletionRatio")
                ? tag.getFloat("CompletionRatio") : tag.getFloat("CompletionRate");
        float damped = tag.contains("DampedRankingScore")
                ? tag.getFloat("DampedRankingScore") : tag.getFloat("DampedScore");
        long updated = Math.max(0L, tag.getLong("LastUpdated"));
        long bucket = tag.contains("EpochWeekStart") ? tag.getLong("EpochWeekStart")
                : GymMetricsCalculator.epochWeekStart(updated);
        // A missing WeeklyAttempts key marks an older save, so attempts are inferred instead of
        // read.
        int attempts = tag.contains("WeeklyAttempts") ? tag.getInt("WeeklyAttempts")
                : estimateLegacyAttempts(completions, unique, ratio);
        return new GymMetrics(id, bucket, attempts, completions, unique,
                Math.max(completions, tag.getInt("TotalCompletions")), ratio,
                tag.getFloat("WeeklyActivityScore"), tag.getFloat("EngagementScore"),
                damped, tag.getLong("LastCompletionAt"), updated);
    }

    /**
     * Attempts are worked back from completions and the rate. For example, 6 completions at a 0.4
     * rate give 15 attempts. The result is never below the completion count or the unique player
     * count.
     */
    private static int estimateLegacyAttempts(int completions, int uniquePlayers, float completionRatio)
    {
        int minimum = Math.max(Math.max(0, completions), Math.max(0, uniquePlayers));
        // With no completions, or no finite positive rate, nothing can be inferred, so the lower
        // bound is returned.
        if (completions <= 0 || !Float.isFinite(completionRatio) || completionRatio <= 0f) return minimum;
        // A rate above 1 is treated as 1, which gives attempts equal to completions.
        double estimated = completions / Math.min(1d, completionRatio);
        // A tiny rate can push the quotient past the int range, so it saturates instead of
        // overflowing.
        int rounded = estimated >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.round(estimated);
        return Math.max(minimum, rounded);
    }

    /**
     * NaN, infinities and negatives all become 0.
     */
    private static float finiteNonNegative(float value)
    {
        return Float.isFinite(value) ? Math.max(0f, value) : 0f;
    }

    private static float clamp01(float value)
    {
        return Math.min(1f, finiteNonNegative(value));
    }
}
