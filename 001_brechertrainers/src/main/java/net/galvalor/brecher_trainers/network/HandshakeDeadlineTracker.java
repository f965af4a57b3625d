/*
 * Records a start time per connection key from an injected nanosecond clock, then judges each
 * handshake once. begin stamps the key; claimReply and claimExpired remove the entry they judge,
 * so whichever removes it first reports it.
 */
package net.galvalor.brecher_trainers.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Tracks pending handshakes per connection and claims each one once as accepted, expired, or missing. */
public final class HandshakeDeadlineTracker<K> {
    public enum ReplyClaim { ACCEPTED, EXPIRED, MISSING }

    private final ConcurrentMap<K, Long> startedAtNanos = new ConcurrentHashMap<>();
    private final long timeoutNanos;
    private final LongSupplier nanoTime;

    public HandshakeDeadlineTracker(long timeoutMs) {
        this(timeoutMs, System::nanoTime);
    }

    HandshakeDeadlineTracker(long timeoutMs, LongSupplier nanoTime) {
        if (timeoutMs <= 0) throw new IllegalArgumentException("timeoutMs must be positive");
        this.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
    }

    public void begin(K connection) {
        startedAtNanos.put(Objects.requireNonNull(connection, "connection"), nanoTime.getAsLong());
    }

    public ReplyClaim claimReply(K connection) {
        if (connection == null) return ReplyClaim.MISSING;
        // Removing rather than reading makes a repeated reply for the same key return MISSING.
        Long startedAt = startedAtNanos.remove(connection);
        if (startedAt == null) return ReplyClaim.MISSING;
        // Differences of nanoTime readings stay correct across counter wraparound; with a 5000 ms
        // timeout, a reply exactly 5000 ms later is EXPIRED.
        return nanoTime.getAsLong() - startedAt >= timeoutNanos
                ? ReplyClaim.EXPIRED : ReplyClaim.ACCEPTED;
    }

    public List<K> claimExpired() {
        long now = nanoTime.getAsLong();
        List<K> expired = new ArrayList<>();
        startedAtNanos.forEach((connection, startedAt) -> {
            // The two-argument remove fails if claimReply already took the entry or begin
            // restamped it, so that key is not listed.
            if (now - startedAt >= timeoutNanos && startedAtNanos.remove(connection, startedAt)) {
                expired.add(connection);
            }
        });
        return List.copyOf(expired);
    }

    public void remove(K connection) {
        if (connection != null) startedAtNanos.remove(connection);
    }

    public void clear() {
        startedAtNanos.clear();
    }
}
