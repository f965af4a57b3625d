/*
 * Limits how many battle items each player may use in a given battle, using one shared map keyed
 * by battle and player. register installs a fresh counter, which replaces any earlier one and so
 * resets its counts. tryClaim and refund then move the claimed total, snapshot reads it, and clear
 * or clearAll drop entries. A maximum of -1 means unlimited. tryClaim returns null for a pair that
 * was never registered, so callers can tell an untracked player from a denial.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the configured per-player battle-item allowance for one battle.
 */
public final class BattleItemUsageTracker {
    private static final ConcurrentHashMap<Key, Usage> USAGE = new ConcurrentHashMap<>();

    private BattleItemUsageTracker() {
    }

    public static void register(UUID battleId, UUID playerId, int maximumUses) {
        // Values below -1 are ignored, because -1 is the only unlimited marker and 0 disables
        // items outright.
        if (battleId == null || playerId == null || maximumUses < -1) {
            return;
        }
        USAGE.put(new Key(battleId, playerId), new Usage(maximumUses));
    }

    @Nullable
    public static ClaimResult tryClaim(UUID battleId, UUID playerId, int requestedUses) {
        Usage usage = USAGE.get(new Key(battleId, playerId));
        if (usage == null) {
            return null;
        }
        // Zero or negative requests pass without touching the counter, even when items are
        // disabled.
        if (requestedUses <= 0) {
            return ClaimResult.ALLOWED;
        }
        // A denial carries the configured maximum for messages, while success returns the shared
        // ALLOWED instance.
        return usage.tryClaim(requestedUses) ? ClaimResult.ALLOWED : new ClaimResult(false, usage.maximumUses);
    }

    public static void refund(UUID battleId, UUID playerId, int uses) {
        if (uses <= 0) {
            return;
        }
        Usage usage = USAGE.get(new Key(battleId, playerId));
        if (usage != null) {
            usage.refund(uses);
        }
    }

    @Nullable
    public static UsageSnapshot snapshot(UUID battleId, UUID playerId) {
        if (battleId == null || playerId == null) {
            return null;
        }
        Usage usage = USAGE.get(new Key(battleId, playerId));
        return usage != null ? usage.snapshot() : null;
    }

    public static void clear(UUID battleId, UUID playerId) {
        if (battleId == null || playerId == null) {
            return;
        }
        USAGE.remove(new Key(battleId, playerId));
    }

    public static void clearAll() {
        USAGE.clear();
    }

    private record Key(UUID battleId, UUID playerId) {
    }

    /**
     * Immutable diagnostic view of a player's item usage in a battle.
     */
    public record UsageSnapshot(
        int maximumUses,
        int claimedUses,
        int rejectedClaims,
        String lastRejection
    ) {
    }

    public record ClaimResult(boolean allowed, int maximumUses) {
        /**
         * The -1 here is not a real limit; callers should read maximumUses only on a denied
         * result.
         */
        private static final ClaimResult ALLOWED = new ClaimResult(true, -1);
    }

    private static final class Usage {
        private final int maximumUses;
        private int claimedUses;
        private int rejectedClaims;
        private String lastRejection = "none";

        private Usage(int maximumUses) {
            this.maximumUses = maximumUses;
        }

        private synchronized boolean tryClaim(int requestedUses) {
            // Comparing against the remaining allowance avoids overflowing claimedUses +
            // requestedUses. For example, with maximum 3, claimed 2 and a request of 2, the check
            // is 2 > 1, so the claim is rejected. A negative maximum skips the check entirely.
            if (maximumUses >= 0 && requestedUses > maximumUses - claimedUses) {
                rejectedClaims++;
                lastRejection = maximumUses == 0 ? "items_disabled" : "maximum_reached";
                return false;
            }
            claimedUses += requestedUses;
            return true;
        }

        private synchronized void refund(int uses) {
            // Clamping at zero keeps an over-refund from creating extra allowance.
            claimedUses = Math.max(0, claimedUses - uses);
        }

        private synchronized UsageSnapshot snapshot() {
            return new UsageSnapshot(maximumUses, claimedUses, rejectedClaims, lastRejection);
        }
    }
}
