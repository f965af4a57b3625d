package net.galvalor.brecher_trainers.data;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.util.GlobalSavedDataHelper;

/**
 * Saved data for tracking the showcased gym.
 */
public class ShowcaseSavedData extends SavedData {
    private static final String DATA_NAME = "brecher_trainers_showcase";

    /**
     * Default showcase duration (24 hours)
     */
    public static final long SHOWCASE_DURATION_MS = 24L * 60L * 60L * 1000L;

    /**
     * History retention period (30 days)
     */
    private static final long HISTORY_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Number of tracked gyms above which a warning is logged.
     */
    private static final int MAX_BAD_LUCK_ENTRIES = 1000;

    // Current showcase state
    private UUID currentShowcaseGymUUID = null;
    /**
     * Zero means no showcase period is running; shouldRotate and getRemainingShowcaseTime both
     * treat zero that way.
     */
    private long showcaseStartTimestamp = 0;

    // Start time of each gym's most recent past showcase
    private final Map<UUID, Long> showcaseHistory = new ConcurrentHashMap<>();

    // Days since each gym was last showcased (for bad luck system)
    private final Map<UUID, Integer> daysSinceShowcased = new ConcurrentHashMap<>();

    public ShowcaseSavedData() {
        // Default constructor for new save data
    }

    /**
     * Gets or creates showcase saved data for the server.
     */
    public static ShowcaseSavedData get(MinecraftServer server) {
        // Existing data is read through load, otherwise a new empty instance is created.
        return GlobalSavedDataHelper.get(server, DATA_NAME, ShowcaseSavedData::new, ShowcaseSavedData::load);
    }

    /**
     * Load showcase data from NBT
     */
    public static ShowcaseSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ShowcaseSavedData data = new ShowcaseSavedData();
        // Set whenever a value is dropped, clamped or corrected, so the cleaned state is marked
        // dirty and written back.
        boolean sanitized = false;
        long now = System.currentTimeMillis();

        // Load current showcase
        if (tag.contains("CurrentShowcaseGym")) {
            try {
                // The key can exist with a non-UUID value; such data is ignored and leaves no
                // current showcase.
                if (tag.hasUUID("CurrentShowcaseGym")) {
                    data.currentShowcaseGymUUID = tag.getUUID("CurrentShowcaseGym");
                } else {
                    sanitized = true;
                    Constants.LOG.warn("[ShowcaseSavedData] Ignoring malformed current showcase UUID");
                }
            } catch (RuntimeException e) {
                sanitized = true;
                Constants.LOG.warn("[ShowcaseSavedData] Ignoring malformed current showcase UUID", e);
            }
        }
        long persistedStart = tag.getLong("ShowcaseStartTimestamp");
        // With no gym, a nonzero start is inconsistent; it is discarded (left at 0) and only
        // flagged for rewrite.
        if (data.currentShowcaseGymUUID == null) {
            sanitized |= persistedStart != 0L;
        } else if (persistedStart > 0L && persistedStart <= now) {
            data.showcaseStartTimestamp = persistedStart;
        } else {
            sanitized = true;
            // Schedule a rotation instead of treating corrupt time as a valid 24-hour display.
            Constants.LOG.warn("[ShowcaseSavedData] Invalid showcase start timestamp {}; scheduling rotation", persistedStart);
        }

        // Load showcase history
        if (tag.contains("ShowcaseHistory")) {
            ListTag historyList = tag.getList("ShowcaseHistory", ListTag.TAG_COMPOUND);
            for (int i = 0; i < historyList.size(); i++) {
                try {
                    CompoundTag entry = historyList.getCompound(i);
                    if (!entry.hasUUID("GymUUID")) {
                        throw new IllegalArgumentException("missing GymUUID");
                    }
                    UUID gymUUID = entry.getUUID("GymUUID");
                    long timestamp = entry.getLong("Timestamp");
                    // Entries with no positive timestamp are dropped.
                    if (timestamp <= 0) {
                        sanitized = true;
                    } else {
                        // Future timestamps are clamped to now, so retention counts from load
                        // time: an entry dated a year ahead survives 30 days from now, not a year
                        // and 30 days.
                        if (timestamp > now) {
                            timestamp = now;
                            sanitized = true;
                        }
                        // Duplicate gym entries keep the latest start time.
                        data.showcaseHistory.merge(gymUUID, timestamp, Math::max);
                    }
                } catch (RuntimeException e) {
                    sanitized = true;
                    // Ignore corrupted entries but log them
                    Constants.LOG.warn("[ShowcaseSavedData] Skipping malformed history entry {}", i, e);
                }
            }
        }

        // Load days since showcased
        if (tag.contains("DaysSinceShowcased")) {
            ListTag counterList = tag.getList("DaysSinceShowcased", ListTag.TAG_COMPOUND);
            for (int i = 0; i < counterList.size(); i++) {
                try {
                    CompoundTag entry = counterList.getCompound(i);
                    if (!entry.hasUUID("GymUUID")) {
                        throw new IllegalArgumentException("missing GymUUID");
                    }
                    UUID gymUUID = entry.getUUID("GymUUID");
                    int persistedDays = entry.getInt("Days");
                    // Negative counters become 0, and duplicate gym entries keep the larger count.
                    int days = Math.max(0, persistedDays);
                    sanitized |= days != persistedDays;
                    data.daysSinceShowcased.merge(gymUUID, days, Math::max);
                } catch (RuntimeException e) {
                    sanitized = true;
                    // Ignore corrupted entries but log them
                    Constants.LOG.warn("[ShowcaseSavedData] Skipping malformed bad-luck entry {}", i, e);
                }
            }
        }

        // Prune old history entries
        if (data.pruneOldHistory() || sanitized) {
            data.setDirty();
        }

        Constants.LOG.info("[ShowcaseSavedData] Loaded with showcase: {}, history size: {}",
            data.currentShowcaseGymUUID, data.showcaseHistory.size());
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Save current showcase
        if (currentShowcaseGymUUID != null) {
            tag.putUUID("CurrentShowcaseGym", currentShowcaseGymUUID);
        }
        // Always written, even as 0 with no gym, which load accepts without flagging.
        tag.putLong("ShowcaseStartTimestamp", showcaseStartTimestamp);

        // Save showcase history
        ListTag historyList = new ListTag();
        for (Map.Entry<UUID, Long> entry : showcaseHistory.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("GymUUID", entry.getKey());
            entryTag.putLong("Timestamp", entry.getValue());
            historyList.add(entryTag);
        }
        tag.put("ShowcaseHistory", historyList);

        // Save days since showcased
        ListTag counterList = new ListTag();
        for (Map.Entry<UUID, Integer> entry : daysSinceShowcased.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("GymUUID", entry.getKey());
            entryTag.putInt("Days", entry.getValue());
            counterList.add(entryTag);
        }
        tag.put("DaysSinceShowcased", counterList);

        return tag;
    }

    // ========== Getters ==========

    public UUID getCurrentShowcaseGymUUID() {
        return currentShowcaseGymUUID;
    }

    public boolean isShowcased(UUID gymUUID) {
        return gymUUID != null && gymUUID.equals(currentShowcaseGymUUID);
    }

    public long getShowcaseStartTimestamp() {
        return showcaseStartTimestamp;
    }

    /**
     * Gets the remaining time in the current showcase rotation.
     * @return Remaining milliseconds, or 0 if expired or no showcase
     */
    public long getRemainingShowcaseTime() {
        if (showcaseStartTimestamp == 0) {
            return 0;
        }
        // Clamped so a clock that moved backwards cannot raise the remaining time above the full
        // 86,400,000 ms period.
        long elapsed = Math.max(0L, System.currentTimeMillis() - showcaseStartTimestamp);
        return Math.max(0L, SHOWCASE_DURATION_MS - elapsed);
    }

    /**
     * Checks if the current showcase period has expired.
     * @return true if a new showcase should be selected
     */
    public boolean shouldRotate() {
        if (currentShowcaseGymUUID == null || showcaseStartTimestamp == 0) {
            return true;
        }
        // Rotates once 86,400,000 ms (24 hours) have passed since the start.
        return System.currentTimeMillis() - showcaseStartTimestamp >= SHOWCASE_DURATION_MS;
    }

    // ========== Mutators ==========

    /**
     * Sets the showcased gym and starts a new showcase period.
     * @param gymUUID The gym to showcase
     */
    public void setShowcasedGym(UUID gymUUID) {
        if (gymUUID == null) {
            clearShowcase();
            return;
        }

        // Store previous showcased gym in history.
        if (currentShowcaseGymUUID != null && showcaseStartTimestamp > 0) {
            // The map holds one start per gym, so an earlier past showcase of the same gym is
            // overwritten.
            showcaseHistory.put(currentShowcaseGymUUID, showcaseStartTimestamp);
        }

        // Set new showcase
        this.currentShowcaseGymUUID = gymUUID;
        this.showcaseStartTimestamp = System.currentTimeMillis();

        // Reset the bad luck counter for the new showcase
        daysSinceShowcased.put(gymUUID, 0);

        // Increment all other gyms' days since showcased
        incrementBadLuckCounters(gymUUID);

        // Prune old history
        pruneOldHistory();

        // The counter reset for the new gym comes before the increment, which skips that gym, so
        // it ends at 0 while every other tracked gym gains one day.
        setDirty();
    }

    /**
     * Clears the current showcase.
     */
    public void clearShowcase() {
        // Already clear: returns without marking the data dirty.
        if (currentShowcaseGymUUID == null && showcaseStartTimestamp == 0) {
            return;
        }
        this.currentShowcaseGymUUID = null;
        this.showcaseStartTimestamp = 0;
        setDirty();
    }

    /**
     * Checks if a gym was recently showcased (within retention period).
     * @param gymUUID The gym to check
     * @return true if showcased within the last 30 days
     */
    public boolean wasShowcasedRecently(UUID gymUUID) {
        Long timestamp = showcaseHistory.get(gymUUID);
        if (timestamp == null) {
            return false;
        }
        // Recent means under 2,592,000,000 ms (30 days) since the stored start; untracked gyms are
        // never recent.
        return System.currentTimeMillis() - timestamp < HISTORY_RETENTION_MS;
    }

    /**
     * Gets the number of days since a gym was last showcased (for bad luck system).
     * @param gymUUID The gym to check
     * @return Number of days, or 0 if currently showcased or not tracked
     */
    public int getDaysSinceShowcased(UUID gymUUID) {
        // Untracked gyms report 0, the same as the current showcase.
        return daysSinceShowcased.getOrDefault(gymUUID, 0);
    }

    /**
     * Gets all gyms that have been showcased.
     * @return Set of gym UUIDs in history
     */
    public Set<UUID> getShowcaseHistory() {
        // Returns a copy; changes to it do not affect the stored history.
        return new HashSet<>(showcaseHistory.keySet());
    }

    // ========== Internal Helpers ==========

    /**
     * Increments the bad luck counters for all gyms except the newly showcased one.
     */
    private void incrementBadLuckCounters(UUID excludeGymUUID) {
        // Iterates a copy of the keys; only gyms already tracked are incremented, and a counter at
        // Integer.MAX_VALUE stays there instead of overflowing.
        for (UUID gymUUID : new HashSet<>(daysSinceShowcased.keySet())) {
            if (!gymUUID.equals(excludeGymUUID)) {
                int current = daysSinceShowcased.getOrDefault(gymUUID, 0);
                daysSinceShowcased.put(gymUUID, current == Integer.MAX_VALUE ? Integer.MAX_VALUE : current + 1);
            }
        }
    }

    /**
     * Registers a gym for bad luck tracking.
     */
    public void registerGym(UUID gymUUID) {
        if (gymUUID == null) return;
        // An already tracked gym keeps its counter.
        if (!daysSinceShowcased.containsKey(gymUUID)) {
            daysSinceShowcased.put(gymUUID, 0);
            setDirty();
        }
    }

    /**
     * Unregisters a gym and clears it from showcase if needed.
     * @param gymUUID The gym to unregister
     */
    public void unregisterGym(UUID gymUUID) {
        if (gymUUID == null) return;

        // Remove from bad luck tracking
        if (daysSinceShowcased.remove(gymUUID) != null) {
            setDirty();
        }

        // Clear showcase if this gym was currently showcased
        if (gymUUID.equals(currentShowcaseGymUUID)) {
            clearShowcase();
            Constants.LOG.info("[ShowcaseSavedData] Cleared showcase - gym {} was deleted", gymUUID);
        }
    }

    /**
     * Prunes stale gym entries from bad luck tracking.
     * This cleans up gyms that are not in the given active set.
     * @param activeGyms Set of currently active gym UUIDs
     * @return Number of entries pruned
     */
    public int pruneStaleGyms(Set<UUID> activeGyms) {
        if (activeGyms == null) return 0;

        int initialSize = daysSinceShowcased.size();
        // Removing through keySet removes the mapping from the map itself.
        daysSinceShowcased.keySet().removeIf(gymUUID -> !activeGyms.contains(gymUUID));
        int pruned = initialSize - daysSinceShowcased.size();

        // The current showcase is checked against the active set even if it has no bad-luck
        // counter.
        boolean showcaseCleared = currentShowcaseGymUUID != null && !activeGyms.contains(currentShowcaseGymUUID);
        if (showcaseCleared) {
            Constants.LOG.info("[ShowcaseSavedData] Cleared showcase - gym {} is no longer eligible", currentShowcaseGymUUID);
            clearShowcase();
        }

        // clearShowcase already marks dirty; this also covers pruning with no showcase change.
        if (pruned > 0 || showcaseCleared) {
            setDirty();
            if (pruned > 0) {
                Constants.LOG.debug("[ShowcaseSavedData] Pruned {} stale gym entries from bad luck tracking", pruned);
            }
        }

        return pruned;
    }

    /**
     * Removes old history entries that are outside the retention period.
     * @return true if any entry was removed
     */
    private boolean pruneOldHistory() {
        // Strictly older than the cutoff is removed; an entry exactly 30 days old stays.
        long cutoff = System.currentTimeMillis() - HISTORY_RETENTION_MS;
        boolean changed = showcaseHistory.entrySet().removeIf(entry -> entry.getValue() < cutoff);

        // Warn if bad luck tracking is getting too large
        if (daysSinceShowcased.size() > MAX_BAD_LUCK_ENTRIES) {
            Constants.LOG.warn("[ShowcaseSavedData] Bad luck tracking has {} entries (max {}). " +
                "Consider running /gym admin showcase prune to clean up.",
                daysSinceShowcased.size(), MAX_BAD_LUCK_ENTRIES);
        }
        return changed;
    }

    /**
     * Gets the current size of the bad luck tracking map.
     */
    public int getBadLuckTrackingCount() {
        return daysSinceShowcased.size();
    }
}
