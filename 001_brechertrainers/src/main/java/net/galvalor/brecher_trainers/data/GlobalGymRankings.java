package net.galvalor.brecher_trainers.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.league.GymMetrics;
import net.galvalor.brecher_trainers.util.GlobalSavedDataHelper;

/**
 * GlobalGymRankings - Global league ranking data
 *
 * Holds:
 * - Performance metrics for each frontier gym
 * - Percentile rank for each gym (0.0 - 1.0)
 * - Last ranking update timestamp
 */
public class GlobalGymRankings extends SavedData {

    /**
     * This is the saved-data name, and renaming it means previously stored data is no longer
     * found.
     */
    private static final String DATA_NAME = "brecher_trainers_gym_rankings";

    private final Map<UUID, GymMetrics> frontierMetrics;
    /**
     * Ranks are only kept for gyms present in frontierMetrics. load, updatePercentileRanks,
     * replaceMetrics and removeMetrics all keep that rule.
     */
    private final Map<UUID, Float> percentileRanks;  // Cached percentile for each gym
    private long lastRankingUpdate;  // Timestamp of last ranking calculation

    public GlobalGymRankings() {
        this.frontierMetrics = new HashMap<>();
        this.percentileRanks = new HashMap<>();
        this.lastRankingUpdate = 0L;
    }

    /**
     * Loads or creates global gym rankings for the server
     */
    public static GlobalGymRankings get(MinecraftServer server) {
        return GlobalSavedDataHelper.get(server, DATA_NAME, GlobalGymRankings::new, GlobalGymRankings::load);
    }

    /**
     * Loads gym rankings from NBT
     */
    public static GlobalGymRankings load(CompoundTag tag, HolderLookup.Provider registries) {
        GlobalGymRankings data = new GlobalGymRankings();

        if (tag.contains("FrontierMetrics")) {
            // Each entry is parsed on its own, so a malformed one is logged and skipped without
            // discarding the rest.
            ListTag metricsList = tag.getList("FrontierMetrics", ListTag.TAG_COMPOUND);
            for (int i = 0; i < metricsList.size(); i++) {
                try {
                    GymMetrics metrics = GymMetrics.fromNbt(metricsList.getCompound(i));
                    data.frontierMetrics.put(metrics.gymUUID(), metrics);
                } catch (RuntimeException exception) {
                    Constants.LOG.warn(
                            "[GlobalGymRankings] Skipping malformed metrics entry {}",
                            i,
                            exception);
                }
            }
        }

        // Ranks must load after metrics, because the check below drops ranks for gyms with no
        // loaded metrics.
        if (tag.contains("PercentileRanks")) {
            ListTag ranksList = tag.getList("PercentileRanks", ListTag.TAG_COMPOUND);
            for (int i = 0; i < ranksList.size(); i++) {
                try {
                    CompoundTag rankTag = ranksList.getCompound(i);
                    UUID gymUUID = rankTag.getUUID("GymUUID");
                    if (data.frontierMetrics.containsKey(gymUUID)) {
                        data.percentileRanks.put(
                                gymUUID,
                                clampPercentile(rankTag.getFloat("Percentile")));
                    }
                } catch (RuntimeException exception) {
                    Constants.LOG.warn(
                            "[GlobalGymRankings] Skipping malformed percentile entry {}",
                            i,
                            exception);
                }
            }
        }

        // A negative stored timestamp is clamped to 0.
        data.lastRankingUpdate = Math.max(0L, tag.getLong("LastRankingUpdate"));

        Constants.LOG.info(
                "[GlobalGymRankings] Loaded {} gym metrics, {} percentile ranks",
                data.frontierMetrics.size(),
                data.percentileRanks.size());
        return data;
    }

    /**
     * Saves gym rankings to NBT. Only the version and a derived-cache marker are written.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Metrics, ranks and the timestamp are not written. A reloaded instance therefore starts
        // empty and has to be rebuilt, while load still reads those lists when they are present.
        tag.putInt("Version", 3);

        // Marks the data as a derived cache.
        tag.putBoolean("DerivedCache", true);

        return tag;
    }

    /**
     * Gets metrics for a specific gym
     */
    public GymMetrics getMetrics(UUID gymUUID) {
        return frontierMetrics.get(gymUUID);
    }

    /**
     * Updates or adds metrics for a gym
     */
    public void updateMetrics(GymMetrics metrics) {
        Objects.requireNonNull(metrics, "metrics");
        GymMetrics previous = frontierMetrics.put(metrics.gymUUID(), metrics);
        // For a new gym, previous is null, so equals returns false and the data is marked dirty.
        // An identical update leaves it clean.
        if (!metrics.equals(previous)) {
            setDirty();
        }
    }

    /**
     * Replaces the frontier metrics (also clears percentile ranks of gyms no longer present).
     */
    public void replaceMetrics(Map<UUID, GymMetrics> metrics) {
        Objects.requireNonNull(metrics, "metrics");
        // Pruning below runs even when the metrics are unchanged, so stale ranks are still
        // removed.
        boolean changed = !frontierMetrics.equals(metrics);
        if (changed) {
            frontierMetrics.clear();
            frontierMetrics.putAll(metrics);
        }
        // Removing through keySet deletes the entries from percentileRanks itself.
        changed |= percentileRanks.keySet().removeIf(gymUUID -> !metrics.containsKey(gymUUID));
        if (changed) setDirty();
    }

    /**
     * Removes a gym's metrics and percentile rank
     */
    public void removeMetrics(UUID gymUUID) {
        boolean changed = frontierMetrics.remove(gymUUID) != null;
        changed |= percentileRanks.remove(gymUUID) != null;
        if (changed) setDirty();
    }

    /**
     * Gets a copy of all tracked gym metrics
     */
    public Map<UUID, GymMetrics> getAllMetrics() {
        // Callers get a copy of the map and cannot add or remove entries in the internal one.
        return new HashMap<>(frontierMetrics);
    }

    /**
     * Gets percentile rank for a gym (0.0 - 1.0)
     *
     * @param gymUUID Gym UUID
     * @return Percentile rank (0.0 = bottom, 1.0 = top), or 0.5 if not ranked
     */
    public float getPercentileRank(UUID gymUUID) {
        // An unranked gym is treated as mid-table.
        return percentileRanks.getOrDefault(gymUUID, 0.5f);
    }

    /**
     * Updates percentile ranks for all gyms
     *
     * @param ranks Map of gym UUID to percentile rank (0.0 - 1.0)
     */
    public void updatePercentileRanks(Map<UUID, Float> ranks) {
        Objects.requireNonNull(ranks, "ranks");
        // This is a full replacement, so gyms missing from ranks become unranked and read 0.5.
        // Null keys, null values and gyms without metrics are skipped.
        percentileRanks.clear();
        ranks.forEach((gymUUID, percentile) -> {
            if (gymUUID != null && percentile != null && frontierMetrics.containsKey(gymUUID)) {
                percentileRanks.put(gymUUID, clampPercentile(percentile));
            }
        });
        // The timestamp and the dirty flag are updated even when no rank was accepted.
        lastRankingUpdate = System.currentTimeMillis();
        setDirty();
    }

    /**
     * NaN and both infinities become 0, and negatives are raised to 0.
     */
    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0f, value) : 0f;
    }

    /**
     * For example, -0.2 becomes 0, 1.7 becomes 1, NaN becomes 0, and 0.4 stays 0.4.
     */
    private static float clampPercentile(float value) {
        return Math.min(1f, finiteNonNegative(value));
    }

    /**
     * Gets the timestamp of the last ranking update
     *
     * @return Timestamp in milliseconds since epoch
     */
    public long getLastRankingUpdate() {
        return lastRankingUpdate;
    }

    /**
     * Gets total number of tracked gyms
     *
     * @return Number of frontier gyms with metrics
     */
    public int getTrackedGymCount() {
        return frontierMetrics.size();
    }
}
