/*
 * Holds a gym's league identity (type, registration game time, display name), week-bucketed
 * completion counters, a creator-earnings tally and in-memory per-player run start times. Mutators
 * report changes through the BlockEntityCallbacks given at construction: markDirty for
 * persistence, plus syncToClients when the gym type changes. Weekly counters are keyed by a
 * wall-clock week number, and recordLeagueCompletion rolls them over through resetWeeklyStats
 * before counting. State is restored by loadFromNbt, which also migrates older keys. Only the gym
 * type travels in client sync. Run timers are neither written nor read by the NBT methods.
 */
package net.galvalor.brecher_trainers.block.entity.component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymType;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks league registration identity, weekly stats, creator earnings and live player run timers.
 */
public class LeagueData {

    /**
     * One week in milliseconds, 604,800,000, used to turn System.currentTimeMillis into a week
     * number.
     */
    private static final long WEEK_MS = 7 * 24 * 60 * 60 * 1000L;

    private final BlockEntityCallbacks callbacks;

    private GymType gymType = GymType.UNREGISTERED;
    private long registrationTime = 0;

    private String leagueDisplayName = "";

    private int completionsThisWeek = 0;
    private int uniquePlayersThisWeek = 0;
    /**
     * Concurrent key set of players who completed this week; uniquePlayersThisWeek is refreshed
     * from its size after adds and loads.
     */
    private final Set<UUID> uniquePlayerSet = ConcurrentHashMap.newKeySet();
    private int currentLeagueWeek = 0;
    private int totalLeagueCompletions = 0;
    private long lastLeagueCompletionTime = 0;

    private int creatorEarningsAwarded = 0;

    /**
     * Player UUID mapped to the System.currentTimeMillis value taken when that player's run
     * started.
     */
    private final Map<UUID, Long> playerRunStartTimes = new HashMap<>();

    public LeagueData(BlockEntityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public GymType getGymType() {
        return gymType;
    }

    public void setGymType(GymType newGymType, long gameTime, @Nullable Runnable onTypeChanged) {
        gymType = newGymType;
        // Registration time is only stamped for REGISTERED or SANCTIONED, so a switch to any other
        // type keeps the previous stamp.
        if (newGymType == GymType.REGISTERED || newGymType == GymType.SANCTIONED) {
            registrationTime = gameTime;
        }
        // Runs after the new type is stored, so the callback already sees it, and before the dirty
        // mark and client sync.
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
     * Sets identity without marking dirty or syncing; a null type becomes UNREGISTERED and a null
     * name becomes empty.
     */
    public void hydrateIdentity(GymType type, String displayName) {
        gymType = type == null ? GymType.UNREGISTERED : type;
        leagueDisplayName = displayName == null ? "" : displayName;
    }

    public String getLeagueDisplayName() {
        // The stored name stays empty; only the returned value falls back to "Unnamed Gym".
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

    public long getDaysSinceLastCompletion() {
        // Zero means no completion was ever recorded, so the largest possible day count is
        // returned.
        if (lastLeagueCompletionTime == 0) {
            return Long.MAX_VALUE;
        }
        long now = System.currentTimeMillis();
        // Integer division floors the result, so 36 hours elapsed gives 1 day.
        return (now - lastLeagueCompletionTime) / (24 * 60 * 60 * 1000);
    }

    /**
     * Records successful league completion and updates weekly tallies.
     */
    public void recordLeagueCompletion(UUID playerUUID) {
        // Example: a current time of 1,209,600,000 ms divided by WEEK_MS gives week 2; a week
        // number above Integer.MAX_VALUE is capped before the cast.
        int epochWeek = (int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() / WEEK_MS);
        resetWeeklyStats(epochWeek);

        totalLeagueCompletions = saturatingAdd(totalLeagueCompletions, 1);
        lastLeagueCompletionTime = System.currentTimeMillis();

        completionsThisWeek = saturatingAdd(completionsThisWeek, 1);

        // A repeat completion by the same player in the same week does not raise the unique count;
        // a null player still counts as a completion but not as a unique player.
        if (playerUUID != null && uniquePlayerSet.add(playerUUID)) {
            uniquePlayersThisWeek = uniquePlayerSet.size();
        }

        callbacks.markDirty();
    }

    public void resetWeeklyStats(int newWeek) {
        // A no-op while the week number is unchanged; any different number, earlier or later,
        // clears all three weekly tallies.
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

    public void addCreatorEarningsAwarded(int points) {
        if (points > 0) {
            creatorEarningsAwarded = saturatingAdd(creatorEarningsAwarded, points);
            callbacks.markDirty();
        }
    }

    // --- Per-player run timers (speedrun tracking) ---

    public void recordRunStart(UUID playerUUID) {
        // putIfAbsent keeps the first start time if a run is started again before being cleared.
        playerRunStartTimes.putIfAbsent(playerUUID, System.currentTimeMillis());
    }

    public boolean isTrackingRun(UUID playerUUID) {
        return playerRunStartTimes.containsKey(playerUUID);
    }

    @Nullable
    public Long getRunStartTime(UUID playerUUID) {
        return playerRunStartTimes.get(playerUUID);
    }

    public long getRunDurationMs(UUID playerUUID) {
        Long startTime = playerRunStartTimes.get(playerUUID);
        if (startTime == null) {
            // Returns -1 when no run is being tracked for this player.
            return -1;
        }
        return System.currentTimeMillis() - startTime;
    }

    public void clearRunTracking(UUID playerUUID) {
        playerRunStartTimes.remove(playerUUID);
    }

    public Set<UUID> getPlayersWithActiveRuns() {
        // Read-only view over the live key set, so it reflects later starts and clears.
        return Collections.unmodifiableSet(playerRunStartTimes.keySet());
    }

    public void clearAllRuns() {
        playerRunStartTimes.clear();
    }

    public void saveToNbt(CompoundTag tag) {
        // Nothing is written here; this component only reads legacy data.
    }

    public void loadFromNbt(CompoundTag tag) {
        gymType = GymType.fromString(tag.getString("GymType"));
        registrationTime = tag.getLong("RegistrationTime");
        leagueDisplayName = tag.getString("LeagueDisplayName");

        // Math.max turns negative counters from a damaged save into 0.
        completionsThisWeek = Math.max(0, tag.getInt("CompletionsThisWeek"));
        uniquePlayersThisWeek = Math.max(0, tag.getInt("UniquePlayersThisWeek"));
        uniquePlayerSet.clear();
        // When the UUID list is present, the unique count is rebuilt from the set and the stored
        // count is overridden.
        if (tag.contains("UniquePlayerUUIDs", Tag.TAG_LIST)) {
            ListTag uuidList = tag.getList("UniquePlayerUUIDs", Tag.TAG_COMPOUND);
            for (int i = 0; i < uuidList.size(); i++) {
                CompoundTag uuidTag = uuidList.getCompound(i);
                if (uuidTag.hasUUID("Player")) {
                    uniquePlayerSet.add(uuidTag.getUUID("Player"));
                }
            }
            uniquePlayersThisWeek = uniquePlayerSet.size();
        } else {
            uniquePlayersThisWeek = 0;
            Constants.LOG.debug("Legacy LeagueData load: no UniquePlayerUUIDs key, count will rebuild from scratch");
        }
        currentLeagueWeek = Math.max(0, tag.getInt("CurrentLeagueWeek"));
        totalLeagueCompletions = Math.max(0, tag.getInt("TotalLeagueCompletions"));
        lastLeagueCompletionTime = Math.max(0, tag.getLong("LastLeagueCompletionTime"));

        creatorEarningsAwarded = Math.max(0, tag.getInt("CreatorEarningsAwarded"));
        // The older CreatorEarnings key is used only when the newer key is absent.
        if (tag.contains("CreatorEarnings") && !tag.contains("CreatorEarningsAwarded")) {
            creatorEarningsAwarded = Math.max(0, tag.getInt("CreatorEarnings"));
            Constants.LOG.info("Migrated CreatorEarnings to CreatorEarningsAwarded");
        }
        // Any pending earnings are folded into the awarded total; awarded 10 plus pending 5 loads
        // as 15.
        creatorEarningsAwarded = saturatingAdd(creatorEarningsAwarded, Math.max(0, tag.getInt("CreatorEarningsPending")));
    }

    /**
     * Counter increments clamp to {@link Integer#MAX_VALUE} rather than wrapping negative.
     */
    private static int saturatingAdd(int current, int increment) {
        // Adding in long avoids overflow: Integer.MAX_VALUE plus 1 gives Integer.MAX_VALUE instead
        // of a negative number.
        return (int) Math.min((long) Integer.MAX_VALUE, (long) current + (long) increment);
    }

    public void writeClientSync(CompoundTag tag) {
        tag.putString("GymType", gymType.name());
    }

    public void readClientSync(CompoundTag tag) {
        // A tag without GymType leaves the current type unchanged.
        if (tag.contains("GymType")) {
            gymType = GymType.fromString(tag.getString("GymType"));
        }
    }
}
