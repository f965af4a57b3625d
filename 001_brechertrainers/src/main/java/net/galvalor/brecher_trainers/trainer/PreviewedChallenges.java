/*
 * Holds at most one pending challenge ticket per player in a static concurrent map. Recording
 * stores a ticket that expires sixty seconds after the given time, replacing any earlier one.
 * Consuming always removes the player's ticket and returns it only if it is unexpired and matches
 * the position and dimension. The overloads taking nowMillis let callers supply the clock.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Single-use challenge tickets recorded per player by a preview request.
 *
 * <p>A ticket expires after {@link #TTL_MILLIS} and is only honoured for the
 * same spawner position and dimension it was recorded for.
 */
public final class PreviewedChallenges {

    static final long TTL_MILLIS = 60_000L;

    public record Pending(UUID trainerUuid, String trainerId, BlockPos spawnerPos,
                          ResourceLocation dimension, long expiresAtMillis) {}

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private PreviewedChallenges() {}

    public static void record(UUID playerId, UUID trainerUuid, String trainerId,
                              BlockPos spawnerPos, ResourceLocation dimension) {

        record(playerId, trainerUuid, trainerId, spawnerPos, dimension, System.currentTimeMillis());
    }

    static void record(UUID playerId, UUID trainerUuid, String trainerId,
                       BlockPos spawnerPos, ResourceLocation dimension, long nowMillis) {

        // The position is stored as an immutable copy, so a mutable position passed in cannot
        // change the ticket afterwards.
        PENDING.put(playerId, new Pending(
                trainerUuid, trainerId, spawnerPos.immutable(), dimension, nowMillis + TTL_MILLIS));
    }

    public static Pending consume(UUID playerId, BlockPos spawnerPos,
                                  ResourceLocation dimension) {

        return consume(playerId, spawnerPos, dimension, System.currentTimeMillis());
    }

    static Pending consume(UUID playerId, BlockPos spawnerPos,
                           ResourceLocation dimension, long nowMillis) {

        // Removal comes first, so an expired or mismatched ticket is discarded too. Example: a
        // ticket recorded at 1000 expires at 61000, and consuming at 61000 returns null because
        // the expiry time itself counts as expired.
        Pending pending = PENDING.remove(playerId);
        if (pending == null || nowMillis >= pending.expiresAtMillis()) return null;
        return pending.spawnerPos().equals(spawnerPos)
                && pending.dimension().equals(dimension)
                ? pending : null;
    }

    public static void clear(UUID playerId) {
        PENDING.remove(playerId);
    }

    public static void clearAll() {
        PENDING.clear();
    }
}
