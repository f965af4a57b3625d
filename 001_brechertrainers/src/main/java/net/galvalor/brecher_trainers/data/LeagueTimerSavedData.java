package net.galvalor.brecher_trainers.data;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * SavedData to track the League Season's week number.
 * The week number increments every Monday at 00:00 UTC.
 * 
 * This data is server-wide (single instance) and persists across restarts.
 */
public class LeagueTimerSavedData extends SavedData {

    private static final String DATA_NAME = "brecher_trainers_league_timer";

    /**
     * Zero until updateToCurrentWeek runs. When the computed week is also 0, the check at the end
     * of that method sees no change, so weekStartTimestamp stays 0 and nothing is marked dirty.
     */
    private int currentLeagueWeek = 0;
    private long weekStartTimestamp = 0;

    public LeagueTimerSavedData() {
        // The constructor already computes the current week, so a fresh instance is current before
        // anything reads it.
        updateToCurrentWeek();
    }

    /**
     * Updates the league week based on current UTC time.
     * Each week starts on Monday at 00:00 UTC.
     */
    private void updateToCurrentWeek() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        
        // Find the most recent Monday (or today if it's Monday)
        ZonedDateTime weekStart = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);

        // Calculate weeks since a known reference point (2024-01-01 Monday)
        ZonedDateTime epoch = ZonedDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
        // weekStart and the reference point are both Monday midnight UTC, so the day count is
        // always a multiple of 7. A Monday 14 days after the reference gives week 2, and weeks
        // before the reference come out negative.
        long daysSinceEpoch = Duration.between(epoch, weekStart).toDays();
        int newWeek = (int) (daysSinceEpoch / 7);

        // setDirty only runs when the week changes, so the data is written back only after a
        // rollover.
        if (newWeek != this.currentLeagueWeek) {
            this.currentLeagueWeek = newWeek;
            this.weekStartTimestamp = weekStart.toInstant().toEpochMilli();
            setDirty();
        }
    }

    /**
     * Gets the current league week number.
     * This automatically updates if a new week has started.
     * 
     * @return The current league week (starts at 0, increments weekly)
     */
    public int getCurrentWeek() {
        // Refreshing on every read means a rollover takes effect without any scheduled task.
        updateToCurrentWeek();
        return currentLeagueWeek;
    }

    /**
     * Gets the timestamp when the current week started.
     * 
     * @return Unix timestamp in milliseconds
     */
    public long getWeekStartTimestamp() {
        // Does not refresh, so this can lag behind the real week until getCurrentWeek or load
        // runs.
        return weekStartTimestamp;
    }

    /**
     * Gets milliseconds until the next reset (next Monday 00:00 UTC).
     * 
     * @return Milliseconds until next reset
     */
    public long getMillisUntilReset() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // next() is strictly after today, so on a Monday this targets the following Monday, and
        // the result is between 0 and 7 days but never exactly 0.
        ZonedDateTime nextMonday = now.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);
        
        return Duration.between(now, nextMonday).toMillis();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("LeagueWeek", currentLeagueWeek);
        tag.putLong("WeekStart", weekStartTimestamp);
        return tag;
    }

    public static LeagueTimerSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // The constructor computes the week, and the stored values then overwrite it, so the
        // refresh below compares the saved week against the current one.
        LeagueTimerSavedData data = new LeagueTimerSavedData();
        data.currentLeagueWeek = tag.getInt("LeagueWeek");
        data.weekStartTimestamp = tag.getLong("WeekStart");
        // If the saved week is stale, this replaces it and marks the data dirty.
        data.updateToCurrentWeek(); // Ensure we're current even on load
        return data;
    }

    public static LeagueTimerSavedData get(MinecraftServer server) {
        // Always stored in the overworld's data storage, so every dimension shares one instance.
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        LeagueTimerSavedData::new,
                        LeagueTimerSavedData::load,
                        null),
                DATA_NAME);
    }

    /**
     * Convenience method to get from a Level (works on server-side levels).
     */
    public static LeagueTimerSavedData get(Level level) {
        // Client levels and levels without a server throw instead of returning a local copy.
        if (!level.isClientSide && level.getServer() != null) {
            return get(level.getServer());
        }
        throw new IllegalStateException("LeagueTimer is server-side only");
    }
}
