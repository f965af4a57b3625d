package net.galvalor.brecher_trainers.util;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rate limiter for packet processing to prevent packet flooding/spam.
 * Enforces a fixed cooldown between actions per player.
 */
public class PacketRateLimiter {

    private final Map<UUID, Long> lastActionTime = new ConcurrentHashMap<>();
    private final long cooldownNanos;

    /**
     * Creates a rate limiter with the specified cooldown.
     *
     * @param cooldownMs the minimum time between actions in milliseconds
     */
    public PacketRateLimiter(long cooldownMs) {
        if (cooldownMs < 0) {
            throw new IllegalArgumentException("cooldownMs must be non-negative");
        }
        // Nanoseconds match System.nanoTime, whose readings are only meaningful as differences. A
        // cooldown of 0 allows every call.
        this.cooldownNanos = TimeUnit.MILLISECONDS.toNanos(cooldownMs);
    }

    /**
     * Checks if the player can perform an action.
     * The check atomically marks the player as acted when allowed.
     *
     * @param playerUUID the player's UUID
     * @return true if the action is allowed, false if rate limited
     */
    public boolean tryAction(UUID playerUUID) {
        Objects.requireNonNull(playerUUID, "playerUUID");

        long now = System.nanoTime();
        AtomicBoolean allowed = new AtomicBoolean(false);

        // compute runs atomically per key, so two concurrent calls for one player cannot both
        // pass. The AtomicBoolean carries the result out of the lambda.
        lastActionTime.compute(playerUUID, (k, lastTime) -> {
            if (lastTime != null) {
                // Subtracting timestamps, rather than comparing them directly, stays correct
                // across nanoTime wraparound.
                long elapsed = now - lastTime;
                if (elapsed < cooldownNanos) {
                    // A refused attempt keeps the old timestamp, so repeated attempts do not
                    // extend the cooldown.
                    return lastTime;
                }
            }
            allowed.set(true);
            return now;
        });

        return allowed.get();
    }

    /**
     * Gets the remaining cooldown for a player in milliseconds.
     *
     * @param playerUUID the player's UUID
     * @return remaining cooldown in milliseconds, or 0 if no cooldown
     */
    public long getRemainingCooldown(UUID playerUUID) {
        Long lastTime = lastActionTime.get(playerUUID);
        if (lastTime == null) {
            return 0;
        }
        long elapsed = System.nanoTime() - lastTime;
        long remainingNanos = Math.max(0, cooldownNanos - elapsed);
        // toMillis truncates. With 900,000 ns left this reports 0 while tryAction still refuses.
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos);
    }

    /**
     * Cleans up old entries to prevent memory leaks.
     * Should be called periodically.
     */
    public void cleanup() {
        long now = System.nanoTime();
        // Use saturating math: if cooldownNanos is near Long.MAX_VALUE, avoid overflow
        long expirationTime = (cooldownNanos > Long.MAX_VALUE / 10)
            ? Long.MAX_VALUE
            : cooldownNanos * 10;
        // Entries expire after ten cooldowns; a 500 ms cooldown drops players idle for over 5 s.
        // With a cooldown of 0, almost every entry is removed.
        lastActionTime.entrySet().removeIf(entry ->
            now - entry.getValue() > expirationTime);
    }

    /**
     * Removes tracking for a specific player.
     *
     * @param playerUUID the player's UUID
     */
    public void remove(UUID playerUUID) {
        if (playerUUID != null) {
            lastActionTime.remove(playerUUID);
        }
    }

    /**
     * Clears all tracked players.
     */
    public void clear() {
        lastActionTime.clear();
    }

    /**
     * Gets the number of currently tracked players.
     */
    public int getTrackedPlayerCount() {
        return lastActionTime.size();
    }
}
