/*
 * Holds one gym block entity's league state: its registration type and league id, display name,
 * weekly and lifetime completion counters, creator earnings, and per-player run start times kept
 * in memory. Mutators report changes through the injected callbacks, and setGymType also pushes a
 * client sync. Weekly counters belong to a week number derived from wall-clock time, and
 * recordLeagueCompletion resets them through resetWeeklyStats before counting. loadFromNbt
 * restores the stored fields and migrates older keys, while writeClientSync and readClientSync
 * carry only the gym type and league id.
 */
package net.galvalor.brecher_trainers.block.entity.component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.league.LeagueCatalog;

import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates gym league data including registration, weekly stats,
 * creator earnings, and runtime run tracking.
 */
public class LeagueData {

    /**
     * Seven days in milliseconds. Dividing epoch millis by it gives the week number that decides
     * when weekly stats reset.
     */
    private static final long WEEK_MS = 604_800_000L;
    /**
     * Mutators use these to mark the owning block entity dirty and, on type changes, to resync
     * clients.
     */
    private final BlockEntityCallbacks callbacks;

    private GymType gymType = GymType.UNREGISTERED;
    private class_2960 leagueId;

    public class_2960 getLeagueId() {
        return leagueId;
    }

    public void setLeagueId(class_2960 id) {
        leagueId = id;
    }
    
    private long registrationTime = 0;
    private String leagueDisplayName = "";
    private int completionsThisWeek = 0;
    private int uniquePlayersThisWeek = 0;
    /**
     * Players who completed a run this week. uniquePlayersThisWeek mirrors its size, and both are
     * cleared together when the week changes.
     */
    private final Set<UUID> uniquePlayerSet = ConcurrentHashMap.newKeySet();
    /**
     * Week number of the stats currently held, compared with the computed week in
     * resetWeeklyStats.
     */
    private int currentLeagueWeek = 0;
    private int totalLeagueCompletions = 0;
    private long lastLeagueCompletionTime = 0;
    private int creatorEarningsAwarded = 0;

    /**
     * Start times of runs in progress, keyed by player. loadFromNbt and the client sync methods
     * never read or write this map.
     */
    private final Map<UUID, Long> playerRunStartTimes = new HashMap<>();

    public LeagueData(BlockEntityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public GymType getGymType() {
        return gymType;
    }

    public void setGymType(GymType newGymType, long gameTime, @Nullable Runnable onTypeChanged) {
        // The league id goes back to the type's default only on a real type change, so setting the
        // same type again keeps a custom league id.
        if (this.gymType != newGymType) {
            this.leagueId = LeagueCatalog.defaultId(newGymType);
        }
        this.gymType = newGymType;
        // Both registered kinds stamp the registration time even when the type is unchanged, so
        // calling again with REGISTERED restarts it.
        if (newGymType == GymType.REGISTERED || newGymType == GymType.SANCTIONED) {
            this.registrationTime = gameTime;
        }
        // The optional hook runs before the dirty mark and the client sync.
        if (onTypeChanged != null) {
            onTypeChanged.run();
        }
        callbacks.markDirty();
        callbacks.syncToClients();
    }

    public long getRegistrationTime() {
        return registrationTime;
    }

    /**
     * Sets the identity fields directly, without marking dirty or syncing. A null type becomes
     * UNREGISTERED and a null name becomes empty. The league id always takes the type's default.
     */
    public void hydrateIdentity(GymType type, String displayName) {
        this.gymType = type == null ? GymType.UNREGISTERED : type;
        this.leagueId = LeagueCatalog.defaultId(this.gymType);
        this.leagueDisplayName = displayName == null ? "" : displayName;
    }

    public String getLeagueDisplayName() {
        // An empty stored name is shown as a fixed placeholder, while the stored value stays
        // empty.
        return leagueDisplayName.isEmpty() ? "Unnamed Gym" : leagueDisplayName;
    }

    public void setLeagueDisplayName(String name) {
        this.leagueDisplayName = name;
        callbacks.markDirty();
    }

    public int getCompletionsThisWeek() {
        return completionsThisWeek;
    }

    public int getUniquePlayersThisWeek() {
        return uniquePlayersThisWeek;
    }

    public int getTotalLeagueCompletions() {
        return totalLeagueCompletions;
    }

    public long getLastLeagueCompletionTime() {
        return lastLeagueCompletionTime;
    }

    /**
     * Returns whole days since the last completion, rounded down, so 36 hours gives 1. A stored
     * time of 0 means no completion yet and yields Long.MAX_VALUE.
     */
    public long getDaysSinceLastCompletion() {
        if (lastLeagueCompletionTime == 0) {
            return Long.MAX_VALUE;
        }
        long now = System.currentTimeMillis();
        return (now - lastLeagueCompletionTime) / (24 * 60 * 60 * 1000);
    }

    /**
     * Updates league stats after a successful completion.
     */
    public void recordLeagueCompletion(UUID playerUUID) {
        // Counts weeks since the Unix epoch, capped to int range. Weeks roll over at the same UTC
        // instant every seven days.
        int epochWeek = (int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() / WEEK_MS);

        // The reset must run first, so the completion being recorded lands in the new week's
        // counters instead of being wiped.
        resetWeeklyStats(epochWeek);
        totalLeagueCompletions = saturatingAdd(totalLeagueCompletions, 1);
        lastLeagueCompletionTime = System.currentTimeMillis();
        completionsThisWeek = saturatingAdd(completionsThisWeek, 1);

        // The unique count changes only when this player is new for the week. A null UUID still
        // counts as a completion but not as a player.
        if (playerUUID != null && uniquePlayerSet.add(playerUUID)) {
            uniquePlayersThisWeek = uniquePlayerSet.size();
        }

        callbacks.markDirty();
    }

    /**
     * Only a different week clears the counters and the player set. Passing the current week does
     * nothing and does not mark dirty.
     */
    public void resetWeeklyStats(int newWeek) {
        if (currentLeagueWeek != newWeek) {
            currentLeagueWeek = newWeek;
            completionsThisWeek = 0;
            uniquePlayersThisWeek = 0;
            uniquePlayerSet.clear();
            callbacks.markDirty();
        }
    }

    public int getCreatorEarningsAwarded() {
        return creatorEarningsAwarded;
    }

    public int getCreatorEarningsTotal() {
        return creatorEarningsAwarded;
    }

    /**
     * Zero and negative amounts are ignored. Positive amounts are added and saturate at
     * Integer.MAX_VALUE.
     */
    public void addCreatorEarningsAwarded(int points) {
        if (points > 0) {
            this.creatorEarningsAwarded = saturatingAdd(this.creatorEarningsAwarded, points);
            callbacks.markDirty();
        }
    }

    public void recordRunStart(UUID playerUUID) {
        // putIfAbsent keeps the first start time, so a repeated start call does not shorten the
        // measured run.
        playerRunStartTimes.putIfAbsent(playerUUID, System.currentTimeMillis());
    }

    public boolean isTrackingRun(UUID playerUUID) {
        return playerRunStartTimes.containsKey(playerUUID);
    }

    @Nullable
    public Long getRunStartTime(UUID playerUUID) {
        return playerRunStartTimes.get(playerUUID);
    }

    /**
     * Returns -1 when no run is tracked. Otherwise returns the wall-clock milliseconds elapsed
     * since recordRunStart.
     */
    public long getRunDurationMs(UUID playerUUID) {
        Long startTime = playerRunStartTimes.get(playerUUID);
        if (startTime == null) {
            return -1;
        }
        return System.currentTimeMillis() - startTime;
    }

    public void clearRunTracking(UUID playerUUID) {
        playerRunStartTimes.remove(playerUUID);
    }

    public Set<UUID> getPlayersWithActiveRuns() {
        // A read-only view backed by the map, so it reflects later starts and clears.
        return Collections.unmodifiableSet(playerRunStartTimes.keySet());
    }

    public void clearAllRuns() {
        playerRunStartTimes.clear();
    }

    public void saveToNbt(class_2487 tag) {
    }

    public void loadFromNbt(class_2487 tag) {
        gymType = GymType.fromString(tag.method_10558("GymType"));
        // Without a stored league id, the type's default is used.
        leagueId = tag.method_10545("LeagueId") ? class_2960.method_60654(tag.method_10558("LeagueId")) : LeagueCatalog.defaultId(gymType);
        registrationTime = tag.method_10537("RegistrationTime");
        leagueDisplayName = tag.method_10558("LeagueDisplayName");
        // Counters are clamped at zero, so negative stored values cannot get in.
        completionsThisWeek = Math.max(0, tag.method_10550("CompletionsThisWeek"));
        uniquePlayersThisWeek = Math.max(0, tag.method_10550("UniquePlayersThisWeek"));
        
        uniquePlayerSet.clear();
        // The set is rebuilt only when the key holds the expected list. Each entry adds its Player
        // UUID, and the unique count is recomputed from the set instead of using the stored count.
        if (tag.method_10573("UniquePlayerUUIDs", 9)) {
            class_2499 uuidList = tag.method_10554("UniquePlayerUUIDs", 10);
            for (int i = 0; i < uuidList.size(); i++) {
                class_2487 entry = uuidList.method_10602(i);
                if (entry.method_25928("Player")) {
                    uniquePlayerSet.add(entry.method_25926("Player"));
                }
            }
            uniquePlayersThisWeek = uniquePlayerSet.size();
        } else {
            // Data without the list starts the unique count at zero, because players cannot be
            // deduplicated without their ids.
            uniquePlayersThisWeek = 0;
            Constants.LOG.debug("Legacy LeagueData load: no UniquePlayerUUIDs key, count will rebuild from scratch");
        }
        
        currentLeagueWeek = Math.max(0, tag.method_10550("CurrentLeagueWeek"));
        totalLeagueCompletions = Math.max(0, tag.method_10550("TotalLeagueCompletions"));
        lastLeagueCompletionTime = Math.max(0, tag.method_10537("LastLeagueCompletionTime"));
        creatorEarningsAwarded = Math.max(0, tag.method_10550("CreatorEarningsAwarded"));
        // The old CreatorEarnings key is migrated only when the newer key is absent, so a value
        // already stored under CreatorEarningsAwarded is never overwritten.
        if (tag.method_10545("CreatorEarnings") && !tag.method_10545("CreatorEarningsAwarded")) {
            creatorEarningsAwarded = Math.max(0, tag.method_10550("CreatorEarnings"));
            Constants.LOG.info("Migrated CreatorEarnings to CreatorEarningsAwarded");
        }
        // Stored pending earnings are folded into the awarded total, saturating at
        // Integer.MAX_VALUE. A missing key adds 0.
        creatorEarningsAwarded = saturatingAdd(creatorEarningsAwarded, Math.max(0, tag.method_10550("CreatorEarningsPending")));
    }

    private static int saturatingAdd(int current, int increment) {
        // Widens to long before adding, so Integer.MAX_VALUE plus 1 stays at Integer.MAX_VALUE
        // instead of wrapping to a negative number.
        return (int)Math.min(Integer.MAX_VALUE, (long)current + increment);
    }

    public void writeClientSync(class_2487 tag) {
        // Clients receive only the type name and league id. A null league id is left out, and
        // readClientSync then derives the default.
        tag.method_10582("GymType", gymType.name());
        if (leagueId != null) tag.method_10582("LeagueId", leagueId.toString());
    }

    public void readClientSync(class_2487 tag) {
        // A tag without GymType leaves both fields unchanged.
        if (tag.method_10545("GymType")) {
            gymType = GymType.fromString(tag.method_10558("GymType"));
            leagueId = tag.method_10545("LeagueId") ? class_2960.method_12829(tag.method_10558("LeagueId")) : LeagueCatalog.defaultId(gymType);
        }
    }
}
