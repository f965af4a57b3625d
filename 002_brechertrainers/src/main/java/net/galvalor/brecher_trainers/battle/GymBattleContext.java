package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;
import net.galvalor.brecher_trainers.Constants;

/**
 * Per-player gym battle context tracking.
 * <p>
 * Stores information about a player's gym battle:
 * - The level cap applied
 * - Whether scaling is enabled
 * - The gym spawner position, dimension and trainer
 * <p>
 * Stale contexts are only pruned when BattleRegistry has no active battle
 * for the player.
 */
public final class GymBattleContext {

    /**
     * Battle context data record.
     *
     * @param playerUUID        The player's UUID
     * @param levelCap          The level cap applied to this battle
     * @param scaleEnabled      Whether scaling is enabled
     * @param spawnerPos        The gym spawner position
     * @param dimension         The gym dimension
     * @param trainerUuid       The gym trainer UUID
     * @param createdAt         System.currentTimeMillis when created
     */
    public record GymBattleInfo(
            UUID playerUUID,
            int levelCap,
            boolean scaleEnabled,
            class_2338 spawnerPos,
            class_5321<class_1937> dimension,
            UUID trainerUuid,
            long createdAt
    ) {
        /**
         * Create a new context with current timestamp.
         */
        public static GymBattleInfo create(UUID playerUUID, int levelCap, boolean scaleEnabled,
                                           class_2338 spawnerPos, class_5321<class_1937> dimension, UUID trainerUuid) {
            // createdAt uses the wall clock, so staleness is measured in real time and shifts if
            // the system clock is changed.
            return new GymBattleInfo(playerUUID, levelCap, scaleEnabled, spawnerPos, dimension,
                    trainerUuid, System.currentTimeMillis());
        }

        /**
         * Check if this context is stale (created more than maxAgeMillis ago).
         */
        public boolean isStale(long maxAgeMillis) {
            // The comparison is strict, so a context exactly maxAgeMillis old is not yet stale.
            return (System.currentTimeMillis() - createdAt) > maxAgeMillis;
        }
    }

    // Thread-safe map: playerUUID -> GymBattleInfo
    private static final Map<UUID, GymBattleInfo> CONTEXTS = new ConcurrentHashMap<>();

    // Staleness threshold: 10 minutes
    private static final long STALE_CONTEXT_THRESHOLD_MS = 600_000L;

    private GymBattleContext() {
        // Utility class
    }

    /**
     * Store battle context for a player, replacing any existing one.
     *
     * @param playerUUID The player's UUID
     * @param info       The battle context info
     */
    public static void set(UUID playerUUID, GymBattleInfo info) {
        // There is at most one context per player. A newer one takes over, and the replaced
        // context is only logged.
        var previous = CONTEXTS.put(playerUUID, info);
        if (previous != null) {
            Constants.LOG.warn("[GymBattleContext] Replaced existing context for player {} (old spawner: {}, new spawner: {})",
                    playerUUID, previous.spawnerPos(), info.spawnerPos());
        } else {
            Constants.LOG.debug("[GymBattleContext] Set context for player {}: levelCap={}, spawner={}",
                    playerUUID, info.levelCap(), info.spawnerPos());
        }
    }

    /**
     * Get battle context for a player.
     *
     * @param playerUUID The player's UUID
     * @return The context info, or null if not found
     */
    public static GymBattleInfo get(UUID playerUUID) {
        return CONTEXTS.get(playerUUID);
    }

    /**
     * Check if a player has gym battle context.
     *
     * @param playerUUID The player's UUID
     * @return true if context exists
     */
    public static boolean has(UUID playerUUID) {
        return CONTEXTS.containsKey(playerUUID);
    }

    /**
     * Clear battle context for a player.
     *
     * @param playerUUID The player's UUID
     */
    public static void clear(UUID playerUUID) {
        var removed = CONTEXTS.remove(playerUUID);
        if (removed != null) {
            Constants.LOG.debug("[GymBattleContext] Cleared context for player {} (spawner: {}, age: {}ms)",
                    playerUUID, removed.spawnerPos(), (System.currentTimeMillis() - removed.createdAt()));
        }
    }

    /**
     * Clear all battle contexts, e.g. on shutdown.
     */
    public static void clearAll() {
        // The count is read before clearing and is used only for the log, so writes racing with
        // this call can make it inexact.
        var count = CONTEXTS.size();
        CONTEXTS.clear();
        if (count > 0) {
            Constants.LOG.info("[GymBattleContext] Cleared all {} contexts on shutdown", count);
        }
    }

    /**
     * Prune stale battle contexts that were never cleaned up and have
     * no active battle in BattleRegistry.
     *
     * @return the number of contexts pruned
     */
    public static int pruneStaleContexts() {
        int pruned = 0;
        // Iterating a ConcurrentHashMap does not throw on concurrent changes, and iterator.remove
        // deletes from the live map.
        var iterator = CONTEXTS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // With the 600,000 ms threshold, a context becomes a candidate once it is more than
            // ten minutes old.
            if (entry.getValue().isStale(STALE_CONTEXT_THRESHOLD_MS)) {
                // Only prune if BattleRegistry has no active battle for this player
                var battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayerId(entry.getKey());
                // A stale context whose player is still in a battle is kept and checked again on
                // the next prune.
                if (battle == null) {
                    Constants.LOG.warn("[GymBattleContext] Removing stale context for player {} (age: {}ms, spawner: {})",
                            entry.getKey(), (System.currentTimeMillis() - entry.getValue().createdAt()), entry.getValue().spawnerPos());
                    iterator.remove();
                    pruned++;
                }
            }
        }
        if (pruned > 0) {
            Constants.LOG.warn("[GymBattleContext] Pruned {} stale contexts - this may indicate a bug", pruned);
        }
        return pruned;
    }

    /**
     * Get the number of active contexts.
     *
     * @return Number of active contexts
     */
    public static int getActiveContextCount() {
        return CONTEXTS.size();
    }
}
