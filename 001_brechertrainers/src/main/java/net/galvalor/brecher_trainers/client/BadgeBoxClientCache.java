/*
 * Holds the client's copy of the last badge box page the server sent: player stats, one page of
 * gym entries, the showcased gym, the filter, the sort and the paging counts. Callers take an id
 * from nextRequestId before sending a request. update applies only a packet that matches that id
 * and is not older than the last applied response, so late replies to superseded requests are
 * dropped. Remaining durations in the packet become absolute wall-clock deadlines, so countdowns
 * keep running between syncs. canIssueRequest throttles requests with an in-flight check and a
 * short cooldown, and dataVersion rises on every update and clear so watchers can spot changes.
 */
package net.galvalor.brecher_trainers.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.galvalor.brecher_trainers.network.BadgeBoxFilter;
import net.galvalor.brecher_trainers.network.BadgeBoxSort;
import net.galvalor.brecher_trainers.network.BadgeBoxSyncPacket;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;

public class BadgeBoxClientCache {
    private static final BadgeBoxClientCache INSTANCE = new BadgeBoxClientCache();

    private BadgeBoxPlayerStats cachedStats;
    private List<BadgeBoxGymData> cachedGyms = new ArrayList<>();
    private BadgeBoxGymData showcasedGym;
    private BadgeBoxFilter filter = BadgeBoxFilter.ALL;
    private BadgeBoxSort sort = BadgeBoxSort.NAME;
    private int totalRegistryGyms;
    private int totalMatches;
    private int pageIndex;
    /**
     * Id of the last packet applied by update.
     */
    private long latestResponseId;
    /**
     * Id last handed out by nextRequestId; 0 means none since class load or the last
     * resetForDisconnect.
     */
    private long latestRequestedId;
    /**
     * nanoTime when the current request started, set back to 0 once its response is applied;
     * lastRequestNanos keeps the start time for the cooldown.
     */
    private long requestStartedNanos;
    private long lastRequestNanos;
    /**
     * Seeded with the wall-clock millisecond at class load and incremented once per request.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.currentTimeMillis());
    private static final long REQUEST_COOLDOWN_NANOS = 300_000_000L;
    /**
     * After 5 s without a reply, a request no longer counts as in flight.
     */
    private static final long REQUEST_TIMEOUT_NANOS = 5_000_000_000L;

    private long showcaseEndTimestamp = 0;
    /**
     * Rebuilt on each update, and only for gyms on the current page with a positive cooldown.
     */
    private Map<UUID, Long> gymCooldownEndTimestamps = new HashMap<>();

    private long cacheTimestamp = 0;
    private boolean dataReceived = false;
    private long dataVersion = 0;

    private BadgeBoxClientCache() {
    }

    public static BadgeBoxClientCache get() {
        return INSTANCE;
    }

    public void update(BadgeBoxSyncPacket packet) {
        // Drops packets older than the last applied one, and any packet that is not the latest
        // request. For example, with 105 requested, a reply for 104 is ignored. With no request
        // issued, any id at or above latestResponseId passes.
        if (packet.requestId() < latestResponseId
                || (latestRequestedId != 0L && packet.requestId() != latestRequestedId)) {
            return;
        }

        long now = System.currentTimeMillis();
        this.cachedStats = packet.playerStats();
        this.cachedGyms = new ArrayList<>(packet.pageEntries());
        this.showcasedGym = packet.showcasedGym();
        this.filter = packet.filter();
        this.sort = packet.sort();
        this.totalRegistryGyms = packet.totalRegistryGyms();
        this.totalMatches = packet.totalMatches();
        this.pageIndex = packet.pageIndex();
        this.latestResponseId = packet.requestId();
        // Ends the in-flight state, so canIssueRequest only has to wait out the cooldown.
        if (packet.requestId() == latestRequestedId) {
            this.requestStartedNanos = 0L;
        }

        // A zero or negative remaining time stores 0, which getShowcaseRemainingMs reads as no
        // showcase deadline.
        this.showcaseEndTimestamp = deadlineFromDuration(now, packet.showcaseRemainingMs());

        // Cleared first, so gyms that left the page also lose their cooldown entries.
        this.gymCooldownEndTimestamps.clear();
        for (BadgeBoxGymData gym : this.cachedGyms) {
            if (gym.gymCooldownRemainingSeconds() > 0) {
                // Converts seconds to milliseconds and saturates instead of overflowing; 90 s
                // gives 90000 ms.
                long durationMs = gym.gymCooldownRemainingSeconds() > Long.MAX_VALUE / 1000L
                        ? Long.MAX_VALUE
                        : gym.gymCooldownRemainingSeconds() * 1000L;
                long endTimestamp = deadlineFromDuration(now, durationMs);
                this.gymCooldownEndTimestamps.put(gym.gymUUID(), endTimestamp);
            }
        }

        this.cacheTimestamp = now;
        this.dataReceived = true;
        this.dataVersion++;
    }

    public void clear() {
        cachedStats = null;
        cachedGyms = new ArrayList<>();
        showcasedGym = null;
        totalRegistryGyms = 0;
        totalMatches = 0;
        pageIndex = 0;
        showcaseEndTimestamp = 0;
        gymCooldownEndTimestamps.clear();
        cacheTimestamp = 0;
        dataReceived = false;
        // Keeps the request ids, filter and sort, but still bumps the version so watchers redraw.
        this.dataVersion++;
    }

    public boolean isStale(long maxAgeMs) {
        if (!dataReceived)
            return true;
        // With maxAgeMs 30000 and the last update 31 s ago, this returns true.
        return System.currentTimeMillis() - cacheTimestamp > maxAgeMs;
    }

    public boolean hasData() {
        return dataReceived;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public long getSecondsSinceUpdate() {
        // -1 signals that no data has arrived yet.
        if (!dataReceived)
            return -1;
        return (System.currentTimeMillis() - cacheTimestamp) / 1000;
    }

    public BadgeBoxPlayerStats getCachedStats() {
        return cachedStats;
    }

    public List<BadgeBoxGymData> getCachedGyms() {
        // A read-only view of the current list. update swaps in a new list, so a view taken
        // earlier keeps showing the old page.
        return Collections.unmodifiableList(cachedGyms);
    }

    public UUID getShowcasedGymUUID() {
        return showcasedGym == null ? null : showcasedGym.gymUUID();
    }

    public BadgeBoxFilter getFilter() {
        return filter;
    }

    public BadgeBoxSort getSort() {
        return sort;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        // Ceiling division that reports at least one page. With page size p, p matches give 1 page
        // and p + 1 give 2.
        return totalMatches == 0
                ? 1
                : ((totalMatches - 1) / BadgeBoxSyncPacket.DEFAULT_PAGE_SIZE) + 1;
    }

    /**
     * Must be called just before sending a request. It makes this id the only one update will
     * accept and starts both the in-flight timer and the cooldown.
     */
    public long nextRequestId() {
        long now = System.nanoTime();
        long requestId = REQUEST_IDS.incrementAndGet();
        latestRequestedId = requestId;
        requestStartedNanos = now;
        lastRequestNanos = now;
        return requestId;
    }

    public boolean canIssueRequest() {
        long now = System.nanoTime();
        // True when nothing is in flight and either no request has been made or 300 ms have passed
        // since the last one.
        return !isRequestInFlight(now)
                && (lastRequestNanos == 0L || now - lastRequestNanos >= REQUEST_COOLDOWN_NANOS);
    }

    public boolean isRequestInFlight() {
        return isRequestInFlight(System.nanoTime());
    }

    /**
     * In flight means a request was issued, its response has not been applied and under 5 s have
     * passed. After the timeout a reply to that id is still accepted, as long as no newer id has
     * been issued.
     */
    private boolean isRequestInFlight(long now) {
        return latestRequestedId != 0L
                && latestResponseId != latestRequestedId
                && requestStartedNanos != 0L
                && now - requestStartedNanos < REQUEST_TIMEOUT_NANOS;
    }

    /**
     * Unlike clear, this also forgets the request ids and timers and restores the default filter
     * and sort.
     */
    public void resetForDisconnect() {
        clear();
        latestResponseId = 0L;
        latestRequestedId = 0L;
        requestStartedNanos = 0L;
        lastRequestNanos = 0L;
        filter = BadgeBoxFilter.ALL;
        sort = BadgeBoxSort.NAME;
    }

    public long getShowcaseRemainingMs() {
        if (showcaseEndTimestamp == 0) {
            return 0;
        }
        long remaining = showcaseEndTimestamp - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    public long getGymCooldownRemainingSeconds(UUID gymUUID) {
        if (gymUUID == null) {
            return 0;
        }

        Long endTimestamp = gymCooldownEndTimestamps.get(gymUUID);
        if (endTimestamp == null) {
            return 0;
        }

        long remainingMs = endTimestamp - System.currentTimeMillis();
        // Truncating division: 1500 ms gives 1 and 999 ms gives 0, so isGymOnCooldown turns false
        // during the final second.
        return Math.max(0, remainingMs / 1000);
    }

    public boolean isGymOnCooldown(UUID gymUUID) {
        return getGymCooldownRemainingSeconds(gymUUID) > 0;
    }

    public Optional<BadgeBoxGymData> getShowcasedGym() {
        return Optional.ofNullable(showcasedGym);
    }

    public int getTotalRegistryGymCount() {
        return totalRegistryGyms;
    }

    public int getTotalMatches() {
        return totalMatches;
    }

    /**
     * 5,400,000 ms gives "1h 30m" with the seconds dropped. An expired or absent showcase gives
     * "Rotating...".
     */
    public String getFormattedShowcaseRemaining() {
        long remainingMs = getShowcaseRemainingMs();
        if (remainingMs <= 0) {
            return "Rotating...";
        }

        long hours = remainingMs / (60 * 60 * 1000);
        long minutes = (remainingMs / (60 * 1000)) % 60;

        return String.format("%dh %dm", hours, minutes);
    }

    /**
     * 45 gives "45s", 125 gives "2:05" and 3725 gives "1:02:05"; zero or negative gives "Ready".
     */
    public static String formatCooldown(long seconds) {
        if (seconds <= 0) {
            return "Ready";
        } else if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            long secs = seconds % 60;
            return String.format("%d:%02d", minutes, secs);
        } else {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long secs = seconds % 60;
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
    }

    /**
     * Returns an opaque ARGB colour for each band: ready, under 30 minutes, under 2 hours, and
     * longer.
     */
    public static int getCooldownColor(long seconds) {
        if (seconds <= 0) {
            return 0xFF55FF55;
        } else if (seconds < 30 * 60) {
            return 0xFFFFFF55;
        } else if (seconds < 2 * 60 * 60) {
            return 0xFFFFAA00;
        } else {
            return 0xFFFF5555;
        }
    }

    /**
     * Non-positive durations map to 0, the value the getters treat as having no deadline.
     */
    private static long deadlineFromDuration(long now, long durationMs) {
        if (durationMs <= 0) {
            return 0L;
        }
        return saturatingAdd(now, durationMs);
    }

    /**
     * Guards only against positive overflow, which is enough because callers pass positive
     * durations.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0 && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }
}
