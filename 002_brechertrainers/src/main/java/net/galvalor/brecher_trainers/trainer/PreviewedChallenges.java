package net.galvalor.brecher_trainers.trainer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

/**
 * Time-bounded, single-use proof that a player previewed a trainer challenge,
 * bound to one player, spawner position and dimension.
 */
public final class PreviewedChallenges {
    /**
     * One recorded preview and the time at which it expires.
     */
    public record Pending(
        UUID trainerUuid,
        String trainerId,
        class_2338 spawnerPos,
        class_2960 dimension,
        long expiresAtMillis
    ) {}

    /**
     * Sixty seconds. A preview recorded at 1000 expires at 61000, and a consume at exactly 61000
     * already fails.
     */
    static final long TTL_MILLIS = 60_000L;
    /**
     * One entry per player, so a new preview replaces the earlier one.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private PreviewedChallenges() {
    }

    public static void record(UUID playerUuid, UUID trainerUuid, String trainerId,
                              class_2338 spawnerPos, class_2960 dimension) {
        record(playerUuid, trainerUuid, trainerId, spawnerPos, dimension, System.currentTimeMillis());
    }

    /**
     * Takes the current time as a parameter so expiry can be checked against fixed times.
     */
    static void record(UUID playerUuid, UUID trainerUuid, String trainerId,
                       class_2338 spawnerPos, class_2960 dimension, long nowMillis) {
        PENDING.put(playerUuid, new Pending(
            trainerUuid, trainerId, spawnerPos.method_10062(), dimension, nowMillis + TTL_MILLIS));
    }

    /** Removes the player's proof and returns it only if it is unexpired and matches the context. */
    public static Pending consume(UUID playerUuid, class_2338 spawnerPos, class_2960 dimension) {
        return consume(playerUuid, spawnerPos, dimension, System.currentTimeMillis());
    }

    static Pending consume(UUID playerUuid, class_2338 spawnerPos, class_2960 dimension, long nowMillis) {
        // Removed before any check, so an expired or mismatched proof is still used up and a
        // second consume returns null. Only position and dimension are matched; the trainer fields
        // are returned for the caller.
        Pending pending = PENDING.remove(playerUuid);
        if (
            pending == null
                || nowMillis >= pending.expiresAtMillis()
                || !pending.spawnerPos().equals(spawnerPos)
                || !pending.dimension().equals(dimension)
        ) {
            return null;
        }
        return pending;
    }

    public static void clear(UUID playerUuid) {
        PENDING.remove(playerUuid);
    }

    /** Clears all pending previews. */
    public static void clearAll() {
        PENDING.clear();
    }
}
