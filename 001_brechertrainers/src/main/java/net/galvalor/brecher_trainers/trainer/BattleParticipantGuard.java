/*
 * Ensures that each player and each trainer is in at most one battle reservation at a time, even
 * across threads. tryReserve claims the player first and then the trainer under one fresh token.
 * If the trainer is already taken, it undoes the player claim, so no half-reservation remains.
 * Releasing removes only the entries that still hold that token. As a result, after clear() and a
 * newer reservation, a stale release cannot free the newer one.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * Reserves a player and trainer as one battle participant set.
 */
final class BattleParticipantGuard {
    private final ConcurrentHashMap<UUID, Object> players = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Object> trainers = new ConcurrentHashMap<>();

    @Nullable
    Reservation tryReserve(UUID playerId, UUID trainerId) {
        // Plain Object equality is identity, so this token distinguishes this reservation from any
        // later one for the same IDs.
        Object token = new Object();
        if (players.putIfAbsent(playerId, token) != null) {
            return null;
        }
        if (trainers.putIfAbsent(trainerId, token) != null) {
            players.remove(playerId, token);
            return null;
        }
        return new Reservation(playerId, trainerId, token);
    }

    void clear() {
        trainers.clear();
        players.clear();
    }

    final class Reservation implements AutoCloseable {
        private final UUID playerId;
        private final UUID trainerId;
        private final Object token;
        private final AtomicBoolean released = new AtomicBoolean();

        private Reservation(UUID playerId, UUID trainerId, Object token) {
            this.playerId = playerId;
            this.trainerId = trainerId;
            this.token = token;
        }

        boolean release() {
            // The flag makes release take effect once; repeated calls, including close, return
            // false.
            if (!released.compareAndSet(false, true)) {
                return false;
            }
            boolean trainerOwned = trainers.remove(trainerId, token);
            boolean playerOwned = players.remove(playerId, token);
            // The result is true only if both entries were still owned by this reservation, and
            // false if clear() removed them meanwhile.
            return trainerOwned && playerOwned;
        }

        @Override
        public void close() {
            release();
        }
    }
}
