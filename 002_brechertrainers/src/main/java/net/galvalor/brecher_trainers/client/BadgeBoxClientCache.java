/*
 * Keeps the latest Badge Box page received from the server on the client, plus the bookkeeping
 * that keeps only the newest catalog request alive. Callers check canIssueRequest, take an id from
 * nextRequestId and send it. update accepts a sync packet only if its id matches that outstanding
 * request, or, when none is outstanding, if it is not older than the last accepted one. Accepted
 * packets replace all page fields and turn relative showcase and cooldown durations into absolute
 * wall-clock deadlines, so remaining times keep counting down between syncs. clear,
 * invalidateCatalog and resetForDisconnect drop progressively more state.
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

/**
 * Singleton client cache for Badge Box data.
 *
 * This cache stores data received from the server via {@link BadgeBoxSyncPacket}.
 * It provides immediate data to the UI and manages a single in-flight catalog
 * request so stale responses cannot replace newer filter/page/sort state.
 */
public class BadgeBoxClientCache {

    private static final BadgeBoxClientCache INSTANCE = new BadgeBoxClientCache();

    private BadgeBoxPlayerStats cachedStats;
    private List<BadgeBoxGymData> cachedGyms = new ArrayList<>();
    private BadgeBoxGymData showcasedGym;
    private BadgeBoxFilter filter = BadgeBoxFilter.ALL;
    private BadgeBoxSort sort = BadgeBoxSort.NAME;
    private String leagueId = "";
    private boolean readyOnly;
    private int totalRegistryGyms;
    private int totalMatches;
    private int pageIndex;
    /**
     * Id of the last accepted response. Packets with a lower id are dropped.
     */
    private long latestResponseId;
    /**
     * Id of the request being awaited, or 0 when none is awaited.
     */
    private long latestRequestedId;
    /**
     * nanoTime when the awaited request was sent, or 0 once it is answered. Drives the in-flight
     * timeout.
     */
    private long requestStartedNanos;
    /**
     * nanoTime of the last request sent, used for the gap between requests. 0 means no request has
     * been sent yet.
     */
    private long lastRequestNanos;

    public String getLeagueId() {
        return leagueId;
    }

    public boolean isReadyOnly() {
        return readyOnly;
    }

    /**
     * Shared id counter, seeded from wall-clock millis. Ids only ever grow, and the ordering
     * checks in update depend on that.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.currentTimeMillis());
    /**
     * Minimum gap of 300 ms between requests.
     */
    private static final long REQUEST_COOLDOWN_NANOS = 300_000_000L;
    /**
     * A request stops counting as in flight after 5 s without a reply.
     */
    private static final long REQUEST_TIMEOUT_NANOS = 5_000_000_000L;
    /**
     * Absolute wall-clock deadline. 0 means there is none.
     */
    private long showcaseEndTimestamp = 0;

    /**
     * Absolute cooldown deadlines, only for gyms on the current page. Gyms not listed report no
     * cooldown.
     */
    private Map<UUID, Long> gymCooldownEndTimestamps = new HashMap<>();

    private long cacheTimestamp = 0;

    private boolean dataReceived = false;
    /**
     * Incremented on every update and clear, so a UI can compare versions to know when to rebuild.
     */
    private long dataVersion = 0;

    private BadgeBoxClientCache() {
    }

    public static BadgeBoxClientCache get() {
        return INSTANCE;
    }

    public void update(BadgeBoxSyncPacket packet) {
        // Example: requests 101 and 102 are sent, and the reply to 101 arrives after 102 was
        // issued. It does not match latestRequestedId, so it is dropped. When nothing is awaited,
        // any id at or above latestResponseId is accepted.
        if (packet.requestId() < latestResponseId ||
                (latestRequestedId != 0 && packet.requestId() != latestRequestedId)) {
            return;
        }

        long now = System.currentTimeMillis();

        this.cachedStats = packet.playerStats();
        // Copied so the cache owns its own list.
        this.cachedGyms = new ArrayList<>(packet.pageEntries());
        this.showcasedGym = packet.showcasedGym();
        this.filter = packet.filter();
        this.sort = packet.sort();
        this.leagueId = packet.leagueId();
        this.readyOnly = packet.readyOnly();
        this.totalRegistryGyms = packet.totalRegistryGyms();
        this.totalMatches = packet.totalMatches();
        this.pageIndex = packet.pageIndex();
        this.latestResponseId = packet.requestId();
        // Only the reply to the awaited request ends the in-flight state.
        if (packet.requestId() == latestRequestedId) {
            this.requestStartedNanos = 0;
        }

        this.showcaseEndTimestamp = deadlineFromDuration(now, packet.showcaseRemainingMs());

        // Cooldowns are rebuilt from scratch for each page, which drops the deadlines of gyms no
        // longer listed.
        this.gymCooldownEndTimestamps.clear();
        for (BadgeBoxGymData gym : cachedGyms) {
            if (gym.gymCooldownRemainingSeconds() > 0) {
                // Converts seconds to milliseconds with an overflow guard. A huge value becomes
                // Long.MAX_VALUE, and the deadline then saturates instead of wrapping.
                long durationMs = gym.gymCooldownRemainingSeconds() > Long.MAX_VALUE / 1000L
                        ? Long.MAX_VALUE
                        : gym.gymCooldownRemainingSeconds() * 1000L;
                long endTimestamp = deadlineFromDuration(now, durationMs);
                gymCooldownEndTimestamps.put(gym.gymUUID(), endTimestamp);
            }
        }

        this.cacheTimestamp = now;
        this.dataReceived = true;
        this.dataVersion++;
    }

    public void invalidateCatalog() {
        clear();
        // A fresh id above every id issued so far makes update reject replies to earlier requests.
        // Zeroing latestRequestedId means nothing is awaited until nextRequestId is called again.
        this.latestResponseId = REQUEST_IDS.incrementAndGet();
        this.latestRequestedId = 0;
        this.requestStartedNanos = 0;
    }

    public void clear() {
        // Filter, sort, league, readyOnly and the request ids survive this, so the next request
        // can reuse the current view settings.
        this.cachedStats = null;
        this.cachedGyms = new ArrayList<>();
        this.showcasedGym = null;
        this.totalRegistryGyms = 0;
        this.totalMatches = 0;
        this.pageIndex = 0;
        this.showcaseEndTimestamp = 0;
        this.gymCooldownEndTimestamps.clear();
        this.cacheTimestamp = 0;
        this.dataReceived = false;
        this.dataVersion++;
    }

    public boolean isStale(long maxAgeMs) {
        // A cache that has never received data always counts as stale.
        if (!dataReceived) return true;
        return System.currentTimeMillis() - cacheTimestamp > maxAgeMs;
    }

    public boolean hasData() {
        return dataReceived;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public long getSecondsSinceUpdate() {
        if (!dataReceived) return -1;
        return (System.currentTimeMillis() - cacheTimestamp) / 1000L;
    }

    public BadgeBoxPlayerStats getCachedStats() {
        return cachedStats;
    }

    public List<BadgeBoxGymData> getCachedGyms() {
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
        // Pages hold 50 entries, rounded up: 101 matches give 100/50 + 1 = 3 pages. Zero matches
        // still report one page.
        return totalMatches == 0 ? 1 : ((totalMatches - 1) / 50) + 1;
    }

    public long nextRequestId() {
        // Uses the monotonic clock for elapsed-time checks, unlike the wall-clock deadlines.
        long now = System.nanoTime();
        long requestId = REQUEST_IDS.incrementAndGet();
        latestRequestedId = requestId;
        requestStartedNanos = now;
        lastRequestNanos = now;
        return requestId;
    }

    public boolean canIssueRequest() {
        long now = System.nanoTime();
        // Allowed only when nothing is in flight and at least 300 ms have passed since the last
        // request. For example, 250 ms after a request that was answered at once, it still returns
        // false.
        return !isRequestInFlight(now) && (lastRequestNanos == 0 || now - lastRequestNanos >= REQUEST_COOLDOWN_NANOS);
    }

    public boolean isRequestInFlight() {
        return isRequestInFlight(System.nanoTime());
    }

    private boolean isRequestInFlight(long now) {
        // In flight means a request is awaited, its reply is not yet accepted, and less than 5 s
        // have passed. After the timeout, a new request may be sent even without a reply.
        return latestRequestedId != 0 && latestResponseId != latestRequestedId && requestStartedNanos != 0 &&
                now - requestStartedNanos < REQUEST_TIMEOUT_NANOS;
    }

    /**
     * Full reset: on top of clear, the request ids, the request clock and the view settings all
     * return to their defaults.
     */
    public void resetForDisconnect() {
        clear();
        this.latestResponseId = 0;
        this.latestRequestedId = 0;
        this.requestStartedNanos = 0;
        this.lastRequestNanos = 0;
        this.leagueId = "";
        this.readyOnly = false;
        this.filter = BadgeBoxFilter.ALL;
        this.sort = BadgeBoxSort.NAME;
    }

    public long getShowcaseRemainingMs() {
        if (showcaseEndTimestamp == 0) return 0;
        long remaining = showcaseEndTimestamp - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    public long getGymCooldownRemainingSeconds(UUID gymUUID) {
        if (gymUUID == null) return 0;

        Long endTimestamp = gymCooldownEndTimestamps.get(gymUUID);
        if (endTimestamp == null) {
            return 0;
        }

        long remainingMs = endTimestamp - System.currentTimeMillis();
        // Rounded down to whole seconds, so 1500 ms remaining reports 1 and the last partial
        // second reports 0, which makes isGymOnCooldown false.
        return Math.max(0, remainingMs / 1000L);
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

    public String getFormattedShowcaseRemaining() {
        long remainingMs = getShowcaseRemainingMs();
        if (remainingMs <= 0) {
            return "Rotating...";
        }

        // For example, 5_400_000 ms gives "1h 30m". Leftover seconds are dropped.
        long hours = remainingMs / (1000 * 60 * 60);
        long minutes = (remainingMs / (1000 * 60)) % 60;

        return String.format("%dh %dm", hours, minutes);
    }

    /**
     * Examples: 59 gives "59s", 125 gives "2:05" and 3725 gives "1:02:05". Zero or negative gives
     * "Ready".
     */
    public static String formatCooldown(long seconds) {
        if (seconds <= 0) {
            return "Ready";
        }

        if (seconds < 60) {
            return seconds + "s";
        }

        if (seconds < 3600) {
            long mins = seconds / 60;
            long secs = seconds % 60;
            return String.format("%d:%02d", mins, secs);
        }

        long hours = seconds / 3600;
        long mins = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format("%d:%02d:%02d", hours, mins, secs);
    }

    /**
     * Picks one of four bands by remaining seconds: ready, under 30 minutes, under 2 hours, and
     * longer.
     */
    public static int getCooldownColor(long seconds) {
        if (seconds <= 0) {
            return 0xFF55FF55;
        } else if (seconds < 1800) {
            return 0xFFFFFF55;
        } else if (seconds < 7200) {
            return 0xFFFFAA00;
        } else {
            return 0xFFFF5555;
        }
    }

    private static long deadlineFromDuration(long now, long durationMs) {
        // Zero and negative durations give 0, which the getters read as no deadline.
        if (durationMs <= 0) {
            return 0;
        }
        return saturatingAdd(now, durationMs);
    }

    private static long saturatingAdd(long left, long right) {
        // Only positive overflow is checked. That is enough here because deadlineFromDuration
        // passes only positive durations.
        if (right > 0 && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }
}
