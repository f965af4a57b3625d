package net.galvalor.brecher_trainers.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side cache for league data.
 * Stores the player's current league state for display.
 */
public class ClientLeagueData {

    private static int points = 0;
    private static int totalEarned = 0;
    private static int totalSpent = 0;

    // Cooldown remaining times by gym UUID (from server sync)
    private static final Map<UUID, Long> cooldownsRemaining = new HashMap<>();
    private static long lastSyncTime = 0;
    private static boolean hasReceivedInitialSync = false;

    // Badge ledger: gymUUID -> ledger entry
    private static final Map<UUID, BadgeLedgerSyncPacket.BadgeLedgerEntry> earnedBadges = new HashMap<>();
    private static long badgeLedgerVersion = 0;

    public static int getPoints() {
        return points;
    }

    public static int getTotalEarned() {
        return totalEarned;
    }

    public static int getTotalSpent() {
        return totalSpent;
    }

    public static void setPoints(int value) {
        // Points arriving count as a sync. They restamp the time that cooldown countdowns and
        // isStale measure from.
        points = value;
        lastSyncTime = System.currentTimeMillis();
        hasReceivedInitialSync = true;
    }

    public static void setTotalEarned(int value) {
        totalEarned = value;
    }

    public static void setTotalSpent(int value) {
        totalSpent = value;
    }

    /**
     * Updates cooldowns from server sync.
     * @param cooldowns Map of gym UUID to seconds remaining
     */
    public static void setCooldowns(Map<UUID, Long> cooldowns) {
        // Replaces the whole set, so a gym missing from the new map has no cooldown.
        cooldownsRemaining.clear();
        cooldownsRemaining.putAll(cooldowns);
        lastSyncTime = System.currentTimeMillis();
        hasReceivedInitialSync = true;
    }

    /**
     * Gets the remaining cooldown for a gym in seconds, accounting for time passed since sync.
     *
     * @param gymUUID The gym's UUID
     * @return Seconds remaining, or 0 if no cooldown
     */
    public static long getRemainingCooldownSeconds(UUID gymUUID) {
        Long synced = cooldownsRemaining.get(gymUUID);
        // A missing or non-positive synced value means no cooldown.
        if (synced == null || synced <= 0) {
            return 0;
        }

        // Account for time elapsed since last sync
        long elapsed = (System.currentTimeMillis() - lastSyncTime) / 1000;
        long remaining = synced - elapsed;
        return remaining > 0 ? remaining : 0;
    }

    /**
     * Checks if a gym reward is on cooldown.
     *
     * @param gymUUID The gym's UUID
     * @return true if on cooldown
     */
    public static boolean isOnCooldown(UUID gymUUID) {
        return getRemainingCooldownSeconds(gymUUID) > 0;
    }

    /**
     * Updates the badge ledger from server sync.
     *
     * @param badges List of ledger entries
     */
    public static void setEarnedBadges(List<BadgeLedgerSyncPacket.BadgeLedgerEntry> badges) {
        // Keyed by gym UUID, so a later entry for the same gym replaces an earlier one. The
        // version bumps even when the content is unchanged.
        earnedBadges.clear();
        for (var badge : badges) {
            earnedBadges.put(badge.gymUUID(), badge);
        }
        badgeLedgerVersion++;
    }

    /**
     * Returns all badge ledger entries keyed by gym UUID.
     *
     * @return Immutable copy of ledger entries
     */
    public static Map<UUID, BadgeLedgerSyncPacket.BadgeLedgerEntry> getEarnedBadges() {
        return Map.copyOf(earnedBadges);
    }

    /** Version counter, bumped whenever the badge ledger changes or is reset. */
    public static long getBadgeLedgerVersion() {
        return badgeLedgerVersion;
    }

    /**
     * Formats the cooldown for display.
     *
     * @param gymUUID The gym's UUID
     * @return Formatted string like "2h 30m" or "Ready"
     */
    public static String formatCooldown(UUID gymUUID) {
        long seconds = getRemainingCooldownSeconds(gymUUID);
        if (seconds <= 0) {
            return "Ready";
        }

        // 9000 s gives "2h 30m" (seconds dropped), 125 s gives "2m 5s", and 45 s gives "45s".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        if (hours > 0) {
            return String.format("%dh %dm", hours, minutes);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    /**
     * Checks if we have received at least one sync.
     *
     * @return true if data has been synced
     */
    public static boolean isReady() {
        return hasReceivedInitialSync;
    }

    /**
     * Checks if the data is stale (no sync in 5 minutes).
     *
     * @return true if data may be outdated
     */
    public static boolean isStale() {
        // Before any sync, lastSyncTime is 0, so this reports stale.
        return System.currentTimeMillis() - lastSyncTime > 300000; // 5 minutes
    }

    /**
     * Resets all data.
     */
    public static void reset() {
        // The ledger version is bumped so views notice the cleared ledger.
        points = 0;
        totalEarned = 0;
        totalSpent = 0;
        cooldownsRemaining.clear();
        earnedBadges.clear();
        badgeLedgerVersion++;
        lastSyncTime = 0;
        hasReceivedInitialSync = false;
    }
}
