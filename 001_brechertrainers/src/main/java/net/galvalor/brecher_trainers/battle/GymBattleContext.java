package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.Constants;

/**
 * Thread-safe tracker for active gym battles and their context.
 *
 * Stores battle details keyed by player UUID.
 */
public final class GymBattleContext {

    /**
     * Player battle info containing all context needed for scaling.
     *
     * @param playerUUID     Player's UUID
     * @param levelCap       Maximum Pokemon level for this battle
     * @param scaleEnabled   Whether scaling is enabled for this battle
     * @param spawnerPos     Gym spawner block position
     * @param dimension      Gym dimension
     * @param trainerUuid    The gym trainer's entity UUID — the trainer this
     *                       battle is against.
     * @param createdAt      Timestamp when this context was created (for leak detection)
     */
    public record GymBattleInfo(
            UUID playerUUID,
            int levelCap,
            boolean scaleEnabled,
            BlockPos spawnerPos,
            ResourceKey<Level> dimension,
            UUID trainerUuid,
            long createdAt
    ) {
        /**
         * Factory method that automatically sets createdAt timestamp.
         */
        public static GymBattleInfo create(
                UUID playerUUID,
                int levelCap,
                boolean scaleEnabled,
                BlockPos spawnerPos,
                ResourceKey<Level> dimension,
                UUID trainerUuid) {
            // createdAt is wall-clock millis. isStale measures age against the same clock, so a
            // system clock change shifts every context's age.
            return new GymBattleInfo(playerUUID, levelCap, scaleEnabled, spawnerPos, dimension,
                    trainerUuid, System.currentTimeMillis());
        }

        /**
         * Check if this context is stale (older than threshold).
         *
         * @param maxAgeMillis Maximum age in milliseconds
         * @return true if context is older than maxAgeMillis
         */
        public boolean isStale(long maxAgeMillis) {
            // The comparison is strictly greater, so a context exactly maxAgeMillis old is not yet
            // stale.
            return System.currentTimeMillis() - createdAt > maxAgeMillis;
        }
    }

    // Thread-safe storage for battle contexts
    private static final Map<UUID, GymBattleInfo> CONTEXTS = new ConcurrentHashMap<>();
    /**
     * 10 * 60 * 1000 = 600,000 ms. The int product fits easily and is widened to long.
     */
    private static final long STALE_CONTEXT_THRESHOLD_MS = 10 * 60 * 1000; // 10 minutes

    private GymBattleContext() {
    }

    /**
     * Store battle context for a player.
     *
     * @param playerUUID Player's UUID
     * @param info       Battle info to store
     */
    public static void set(UUID playerUUID, GymBattleInfo info) {
        // Holds at most one context per player. A second set() for the same UUID overwrites the
        // first, which is logged as a warning, and the old spawner is no longer tracked.
        GymBattleInfo oldContext = CONTEXTS.put(playerUUID, info);

        if (oldContext != null) {
            Constants.LOG.warn("[GymBattleContext] Replaced existing context for player {} (old spawner: {}, new spawner: {})",
                    playerUUID, oldContext.spawnerPos(), info.spawnerPos());
        } else {
            Constants.LOG.debug("[GymBattleContext] Set context for player {}: levelCap={}, spawner={}",
                    playerUUID, info.levelCap(), info.spawnerPos());
        }
    }

    /**
     * Get battle context for a player.
     *
     * @param playerUUID Player's UUID
     * @return Battle info, or null if not found
     */
    public static GymBattleInfo get(UUID playerUUID) {
        return CONTEXTS.get(playerUUID);
    }

    /**
     * Check if battle context exists for a player.
     *
     * @param playerUUID Player's UUID
     * @return true if context exists
     */
    public static boolean has(UUID playerUUID) {
        return CONTEXTS.containsKey(playerUUID);
    }

    /**
     * Remove battle context for a player.
     *
     * @param playerUUID Player's UUID
     */
    public static void clear(UUID playerUUID) {
        // Removing a player with no context is a no-op and logs nothing, so calling clear more
        // than once is harmless.
        GymBattleInfo removed = CONTEXTS.remove(playerUUID);

        if (removed != null) {
            Constants.LOG.debug("[GymBattleContext] Cleared context for player {} (spawner: {}, age: {}ms)",
                    playerUUID, removed.spawnerPos(), System.currentTimeMillis() - removed.createdAt());
        }
    }

    /**
     * Clear all battle contexts.
     * Called on server shutdown.
     */
    public static void clearAll() {
        int count = CONTEXTS.size();
        CONTEXTS.clear();

        if (count > 0) {
            Constants.LOG.info("[GymBattleContext] Cleared all {} contexts on shutdown", count);
        }
    }

    /**
     * Remove stale contexts older than threshold.
     *
     * IMPORTANT: Only removes contexts for players NOT currently in battle.
     * This prevents logging false "leaked context" warnings for active battles.
     *
     * @return Number of stale contexts removed
     */
    public static int pruneStaleContexts() {
        int removed = 0;
        // ConcurrentHashMap iterators are weakly consistent. They never throw
        // ConcurrentModificationException, and it.remove() removes from the live map. Entries
        // added during the sweep may or may not be visited.
        Iterator<Map.Entry<UUID, GymBattleInfo>> it = CONTEXTS.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, GymBattleInfo> entry = it.next();

            // Only remove if: stale AND player not in battle
            // This prevents false warnings for long-running battles
            if (entry.getValue().isStale(STALE_CONTEXT_THRESHOLD_MS)) {
                // The registry is consulted only for entries already past the age threshold, which
                // keeps the per-sweep lookups to the stale ones.
                boolean inBattle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayerId(entry.getKey()) != null;
                if (!inBattle) {
                    Constants.LOG.warn("[GymBattleContext] Removing stale context for player {} (age: {}ms, spawner: {})",
                            entry.getKey(),
                            System.currentTimeMillis() - entry.getValue().createdAt(),
                            entry.getValue().spawnerPos());
                    it.remove();
                    removed++;
                }
            }
        }

        if (removed > 0) {
            Constants.LOG.warn("[GymBattleContext] Pruned {} stale contexts - this may indicate a bug", removed);
        }

        return removed;
    }

    /**
     * Get count of active contexts.
     * Useful for debugging and monitoring.
     *
     * @return Number of active battle contexts
     */
    public static int getActiveContextCount() {
        // Under concurrent updates this is only a momentary snapshot of the map size.
        return CONTEXTS.size();
    }
}
