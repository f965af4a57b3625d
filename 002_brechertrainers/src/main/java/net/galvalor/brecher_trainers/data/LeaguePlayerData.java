/*
 * Holds one player's league progress and round-trips it through a tag: the point balance and
 * lifetime totals, the battle record, a tier notification watermark, a catalog stamp, per-gym
 * clear, completion and incomplete-run counters, and a bounded ledger of earned badges. Counters
 * grow through saturatingAdd, so they stop at Integer.MAX_VALUE instead of wrapping. Per-gym state
 * lives in concurrent collections, and recordBadgeResult is synchronized so its check-then-put
 * runs as one step. deserializeNBT clears and rebuilds every collection, clamps or skips bad
 * values, then calls reconcileCompletionState so first clears, completion counts and the total
 * agree.
 */
package net.galvalor.brecher_trainers.data;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_7225;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeAwardDecision;
import net.galvalor.brecher_trainers.badge.BadgeLeagueNames;

public class LeaguePlayerData {
    
    /**
     * Caps the number of distinct gyms in the badge ledger. It only blocks new gym keys, so an
     * existing entry can still be replaced when the ledger is full. Loading applies the same cap.
     */
    public static final int MAX_EARNED_BADGES = 1024;

    /**
     * One badge award for a gym. The canonical constructor validates and normalizes each
     * component, so any instance that exists is within the limits checked there.
     */
    public record EarnedBadge(String badgeId, int generation, long awardedAtMs, String gymName,
            class_2960 leagueId) {
        /**
         * Builds leagueId from the badge id through BadgeLeagueNames.legacyLeague, then delegates
         * to the validating constructor.
         */
        public EarnedBadge(String badgeId, int generation, long awardedAtMs, String gymName) {
            this(badgeId, generation, awardedAtMs, gymName,
                    BadgeLeagueNames.legacyLeague(class_2960.method_12829(badgeId)));
        }

        public EarnedBadge(String badgeId, int generation, long awardedAtMs, String gymName, class_2960 leagueId) {
            // leagueId is passed through BadgeLeagueNames.validate first, and the value it returns
            // is the one stored.
            leagueId = BadgeLeagueNames.validate(leagueId);
            Objects.requireNonNull(badgeId, "badgeId");
            Objects.requireNonNull(gymName, "gymName");
            // The id must be at most 256 characters and must parse through
            // class_2960.method_12829; a null result means it did not parse.
            if (badgeId.length() > 256 || class_2960.method_12829(badgeId) == null) {
                throw new IllegalArgumentException("Invalid earned badge id: " + badgeId);
            }
            // Generation must be within 1..1,000,000, the same range deserializeNBT clamps to
            // before constructing.
            if (generation < 1 || generation > 1_000_000) {
                throw new IllegalArgumentException("Invalid earned badge generation: " + generation);
            }
            if (awardedAtMs < 0L) {
                throw new IllegalArgumentException("Invalid earned badge award time");
            }
            // Whitespace is stripped before the length check, so a name made only of spaces is
            // rejected as empty and the stored name never has surrounding blanks.
            gymName = gymName.strip();
            if (gymName.isEmpty() || gymName.length() > 128) {
                throw new IllegalArgumentException("Invalid earned badge gym name");
            }
            this.badgeId = badgeId;
            this.generation = generation;
            this.awardedAtMs = awardedAtMs;
            this.gymName = gymName;
            this.leagueId = leagueId;
        }
    }
    
    /**
     * leaguePoints is the spendable balance, while the next two are lifetime counters;
     * deserializeNBT enforces earned >= balance + spent.
     */
    private int leaguePoints = 0;
    private int totalPointsEarned = 0;
    private int totalPointsSpent = 0;
    private int totalGymsCompleted = 0;
    private int battlesWon = 0;
    private int battlesLost = 0;
    /**
     * -1 means nothing has been shown yet; setHighestTierNotified can only raise it.
     */
    private int highestTierNotified = -1; // Highest tier for which level-up was shown
    /**
     * A version of 0 together with a blank hash is what compareCatalog reads as unstamped.
     */
    private int catalogSchemaVersion = 0; // Last gym catalog schema seen
    private String catalogHash = "";      // Last gym catalog hash seen

    /**
     * Gyms cleared at least once; its size is the unique-gym count, and reconcileCompletionState
     * keeps it aligned with the keys of gymCompletionCounts.
     */
    private final Set<UUID> firstClears = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> gymCompletionCounts = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> incompleteRunCounts = new ConcurrentHashMap<>();
    /**
     * Keyed by gym UUID, so each gym has at most one badge; bounded by MAX_EARNED_BADGES.
     */
    private final Map<UUID, EarnedBadge> earnedBadges = new ConcurrentHashMap<>();
    
    public int getLeaguePoints() { return leaguePoints; }
    public int getTotalPointsEarned() { return totalPointsEarned; }
    public int getTotalPointsSpent() { return totalPointsSpent; }
    
    /**
     * Non-positive amounts are ignored, so this method never lowers the balance. Both the balance
     * and the lifetime total saturate: 2,147,483,000 + 1,000 stays at 2,147,483,647.
     */
    public void addPoints(int points) {
        if (points > 0) {
            leaguePoints = saturatingAdd(leaguePoints, points);
            totalPointsEarned = saturatingAdd(totalPointsEarned, points);
        }
    }
    
    /**
     * Returns false without changing state for zero, negative or unaffordable amounts. On success,
     * the balance check keeps the plain subtraction from going below zero.
     */
    public boolean spendPoints(int points) {
        if (points > 0 && leaguePoints >= points) {
            leaguePoints -= points;
            totalPointsSpent = saturatingAdd(totalPointsSpent, points);
            return true;
        }
        return false;
    }
    
    public int getBattlesWon() { return battlesWon; }
    public int getBattlesLost() { return battlesLost; }
    public void recordBattleWin() { battlesWon = saturatingAdd(battlesWon, 1); }
    public void recordBattleLoss() { battlesLost = saturatingAdd(battlesLost, 1); }
    
    public int getHighestTierNotified() { return highestTierNotified; }
    public void setHighestTierNotified(int tier) {
        // The watermark only ratchets upward: with 3 stored, a call with 2 leaves 3.
        this.highestTierNotified = Math.max(this.highestTierNotified, tier);
    }

    /**
     * Set the notification watermark directly.
     * Unlike setHighestTierNotified(), this MAY lower the watermark. Clamped at -1 (= "show nothing yet").
     */
    public void reseedHighestTierNotified(int tier) {
        this.highestTierNotified = Math.max(-1, tier);
    }
    
    public int getCatalogSchemaVersion() { return catalogSchemaVersion; }
    public String getCatalogHash() { return catalogHash; }

    public enum CatalogMatch { UNSTAMPED, MATCH, MISMATCH }

    /**
     * Compare this player's stamped catalog binding against the live registry.
     * Returns UNSTAMPED when no binding has been stamped yet (0 / blank).
     */
    public CatalogMatch compareCatalog(int liveSchemaVersion, String liveHash) {
        // Unstamped requires both parts to be empty. A positive version with a blank hash, or a
        // hash with version 0, counts as stamped and then compares as a mismatch.
        if (this.catalogSchemaVersion <= 0 && this.catalogHash.isBlank()) {
            return CatalogMatch.UNSTAMPED;
        }
        boolean match = this.catalogSchemaVersion == liveSchemaVersion
                && this.catalogHash.equals(liveHash);
        return match ? CatalogMatch.MATCH : CatalogMatch.MISMATCH;
    }

    /** Stamp the binding to the live catalog. */
    public void stampCatalog(int liveSchemaVersion, String liveHash) {
        // Refuses empty values, so a stamped record can never look UNSTAMPED to compareCatalog.
        if (liveSchemaVersion <= 0 || liveHash == null || liveHash.isBlank()) {
            throw new IllegalArgumentException("catalog schema/hash must be populated");
        }
        this.catalogSchemaVersion = liveSchemaVersion;
        this.catalogHash = liveHash;
    }
    
    public boolean isFirstClear(UUID gymUUID) {
        // A null gym always reads as a first clear, and markFirstClear ignores null, so null never
        // enters the set.
        if (gymUUID == null) return true;
        return !firstClears.contains(gymUUID);
    }
    
    public void markFirstClear(UUID gymUUID) {
        if (gymUUID == null) return;
        firstClears.add(gymUUID);
    }
    
    public void recordCompletion(UUID gymUUID) {
        // The total rises even for a null gym, but the per-gym count only rises for a known one.
        // firstClears is not touched here, so callers mark first clears separately.
        totalGymsCompleted = saturatingAdd(totalGymsCompleted, 1);
        if (gymUUID != null) {
            gymCompletionCounts.merge(gymUUID, 1, LeaguePlayerData::saturatingAdd);
        }
    }
    
    public int getTotalGymsCompleted() {
        return totalGymsCompleted;
    }
    
    /**
     * Counts firstClears rather than gymCompletionCounts; after a load, reconcileCompletionState
     * makes the two key sets agree.
     */
    public int getUniqueGymsCompleted() {        return firstClears.size();
    }
    
    public int getGymCompletionCount(UUID gymUUID) {
        if (gymUUID == null) return 0;
        return gymCompletionCounts.getOrDefault(gymUUID, 0);
    }
    
    public int getIncompleteRunCount(UUID gymUUID) {
        if (gymUUID == null) return 0;
        return incompleteRunCounts.getOrDefault(gymUUID, 0);
    }
    
    public void incrementIncompleteRuns(UUID gymUUID) {
        if (gymUUID == null) return;
        incompleteRunCounts.merge(gymUUID, 1, LeaguePlayerData::saturatingAdd);
    }
    
    public void resetIncompleteRuns(UUID gymUUID) {
        if (gymUUID == null) return;
        // Removing the key instead of storing 0 keeps zero entries out of the saved IncompleteRuns
        // list.
        incompleteRunCounts.remove(gymUUID);
    }
    
    
    public float getIncompleteRunPenalty(UUID gymUUID) {
        int incompleteRuns = getIncompleteRunCount(gymUUID);
        if (incompleteRuns <= 0) {
            return 1.0f;
        }
        // The multiplier is 0.9^n with n capped at 5. One run gives 0.9, three give about 0.729,
        // and five or more give about 0.59; no runs gives 1.0.
        int capped = Math.min(incompleteRuns, 5);
        return (float) Math.pow(0.9, capped);
    }

    public Map<UUID, EarnedBadge> getEarnedBadges() {
        // Returns an unmodifiable snapshot, so callers cannot change the ledger and later awards
        // do not show up in it.
        return Map.copyOf(this.earnedBadges);
    }

    public EarnedBadge getEarnedBadge(UUID gymUUID) {
        return gymUUID == null ? null : this.earnedBadges.get(gymUUID);
    }

    public enum BadgeRecordResult {
        RECORDED,
        ALREADY_RECORDED,
        LEDGER_FULL
    }

    /**
     * Synchronized so reading the existing entry, the size check and the put act together against
     * other recorders. BadgeAwardDecision.shouldAward decides from the existing entry and the new
     * generation. A refusal reports ALREADY_RECORDED before capacity is checked, and LEDGER_FULL
     * applies only when adding a new gym.
     */
    public synchronized BadgeRecordResult recordBadgeResult(UUID gymUUID, EarnedBadge earnedBadge) {
        Objects.requireNonNull(gymUUID, "gymUUID");
        Objects.requireNonNull(earnedBadge, "earnedBadge");
        EarnedBadge existing = this.earnedBadges.get(gymUUID);
        if (!BadgeAwardDecision.shouldAward(existing, earnedBadge.generation())) {
            return BadgeRecordResult.ALREADY_RECORDED;
        }
        if (existing == null && this.earnedBadges.size() >= MAX_EARNED_BADGES) {
            return BadgeRecordResult.LEDGER_FULL;
        }
        this.earnedBadges.put(gymUUID, earnedBadge);
        return BadgeRecordResult.RECORDED;
    }

    public boolean recordBadge(UUID gymUUID, EarnedBadge earnedBadge) {
        // Collapses the result to a boolean, so ALREADY_RECORDED and LEDGER_FULL both become
        // false.
        return recordBadgeResult(gymUUID, earnedBadge) == BadgeRecordResult.RECORDED;
    }

    public class_2487 serializeNBT(class_7225.class_7874 provider) {
        // Scalars go under fixed keys that deserializeNBT reads back; the provider argument is not
        // used in this method.
        class_2487 tag = new class_2487();
        tag.method_10569("LeaguePoints", leaguePoints);
        tag.method_10569("TotalEarned", totalPointsEarned);
        tag.method_10569("TotalSpent", totalPointsSpent);
        tag.method_10569("TotalCompleted", totalGymsCompleted);
        tag.method_10569("BattlesWon", battlesWon);
        tag.method_10569("BattlesLost", battlesLost);
        tag.method_10569("HighestTierNotified", highestTierNotified);
        tag.method_10569("CatalogSchemaVersion", catalogSchemaVersion);
        tag.method_10582("CatalogHash", catalogHash);
        
        class_2499 firstClearList = new class_2499();
        // Each collection becomes a list of small tags keyed by Gym. The iteration order of the
        // concurrent collections is not fixed, so list order may differ between saves.
        firstClears.forEach(uuid -> {
            class_2487 entry = new class_2487();
            entry.method_25927("Gym", uuid);
            firstClearList.add(entry);
        });
        tag.method_10566("FirstClears", firstClearList);

        class_2499 completionList = new class_2499();
        gymCompletionCounts.forEach((uuid, count) -> {
            class_2487 entry = new class_2487();
            entry.method_25927("Gym", uuid);
            entry.method_10569("Count", count);
            completionList.add(entry);
        });
        tag.method_10566("CompletionCounts", completionList);

        class_2499 incompleteList = new class_2499();
        incompleteRunCounts.forEach((uuid, count) -> {
            class_2487 entry = new class_2487();
            entry.method_25927("Gym", uuid);
            entry.method_10569("Count", count);
            incompleteList.add(entry);
        });
        tag.method_10566("IncompleteRuns", incompleteList);

        class_2499 earnedBadgeList = new class_2499();
        earnedBadges.forEach((gymUUID, badge) -> {
            class_2487 entry = new class_2487();
            entry.method_25927("Gym", gymUUID);
            entry.method_10582("BadgeId", badge.badgeId());
            entry.method_10569("Generation", badge.generation());
            entry.method_10544("AwardedAt", badge.awardedAtMs());
            entry.method_10582("GymName", badge.gymName());
            // LeagueId is written only when present; when it is absent, loading derives it from
            // the badge id instead.
            if (badge.leagueId() != null) {
                entry.method_10582("LeagueId", badge.leagueId().toString());
            }
            earnedBadgeList.add(entry);
        });
        tag.method_10566("EarnedBadges", earnedBadgeList);
        
        return tag;
    }
    
    public void deserializeNBT(class_7225.class_7874 provider, class_2487 tag) {
        // Negative stored values are clamped to 0. The battle counters check for presence
        // explicitly and default to 0.
        leaguePoints = Math.max(0, tag.method_10550("LeaguePoints"));
        totalPointsEarned = Math.max(0, tag.method_10550("TotalEarned"));
        totalPointsSpent = Math.max(0, tag.method_10550("TotalSpent"));
        totalGymsCompleted = Math.max(0, tag.method_10550("TotalCompleted"));
        battlesWon = Math.max(0, tag.method_10545("BattlesWon") ? tag.method_10550("BattlesWon") : 0);
        battlesLost = Math.max(0, tag.method_10545("BattlesLost") ? tag.method_10550("BattlesLost") : 0);
        // A missing watermark means -1 (nothing shown yet); stored values below -1 are raised to
        // -1.
        highestTierNotified = tag.method_10545("HighestTierNotified") ? Math.max(-1, tag.method_10550("HighestTierNotified")) : -1;
        catalogSchemaVersion = Math.max(0, tag.method_10550("CatalogSchemaVersion"));
        catalogHash = tag.method_10545("CatalogHash") ? tag.method_10558("CatalogHash") : "";

        // Validate data integrity: earned >= spent + current (all saturating)
        int minimumEarned = (int) Math.min(Integer.MAX_VALUE, (long) leaguePoints + totalPointsSpent);
        // Repairs the invariant with long arithmetic capped at Integer.MAX_VALUE. For example,
        // with a balance of 50, 30 spent and 60 earned, earned becomes 80.
        if (totalPointsEarned < minimumEarned) {
            Constants.LOG.warn("[LeaguePlayerData] Data corruption detected: earned ({}) < current ({}) + spent ({}). Adjusting.",
                totalPointsEarned, leaguePoints, totalPointsSpent);
            totalPointsEarned = minimumEarned;
        }

        // Each collection is cleared first, so loading replaces prior state rather than merging
        // into it.
        firstClears.clear();
        class_2499 firstClearList = tag.method_10554("FirstClears", 10);
        for (int i = 0; i < firstClearList.size(); i++) {
            class_2487 entry = firstClearList.method_10602(i);
            // Entries without a Gym UUID are dropped without a log.
            if (entry.method_25928("Gym")) {
                firstClears.add(entry.method_25926("Gym"));
            }
        }

        gymCompletionCounts.clear();
        class_2499 completionList = tag.method_10554("CompletionCounts", 10);
        for (int i = 0; i < completionList.size(); i++) {
            class_2487 entry = completionList.method_10602(i);
            int count = entry.method_10550("Count");
            // Non-positive counts are skipped and duplicate gym entries are summed with
            // saturation, so the map never holds zero or negative values.
            if (entry.method_25928("Gym") && count > 0) {
                gymCompletionCounts.merge(entry.method_25926("Gym"), count, LeaguePlayerData::saturatingAdd);
            }
        }

        incompleteRunCounts.clear();
        class_2499 incompleteList = tag.method_10554("IncompleteRuns", 10);
        for (int i = 0; i < incompleteList.size(); i++) {
            class_2487 entry = incompleteList.method_10602(i);
            int count = entry.method_10550("Count");
            if (entry.method_25928("Gym") && count > 0) {
                incompleteRunCounts.merge(entry.method_25926("Gym"), count, LeaguePlayerData::saturatingAdd);
            }
        }

        earnedBadges.clear();
        // The whole badge block is skipped when EarnedBadges is absent or has another tag type,
        // leaving the ledger empty.
        if (tag.method_10573("EarnedBadges", 9)) {
            class_2499 earnedBadgeList = tag.method_10554("EarnedBadges", 10);
            int overLimitEntries = 0;
            for (int i = 0; i < earnedBadgeList.size(); i++) {
                // Each entry is parsed inside its own try, so a malformed entry is logged and
                // skipped without aborting the rest of the load.
                try {
                    class_2487 entry = earnedBadgeList.method_10602(i);
                    if (!entry.method_25928("Gym") || !entry.method_10573("BadgeId", 8)
                            || !entry.method_10573("GymName", 8)) {
                        throw new IllegalArgumentException("missing required fields");
                    }
                    // Generation and award time are clamped before construction, so out-of-range
                    // stored numbers still load instead of failing validation. If they are
                    // missing, they default to 1 and 0.
                    EarnedBadge badge = new EarnedBadge(
                            entry.method_10558("BadgeId"),
                            entry.method_10573("Generation", 3) ? Math.max(1, Math.min(1_000_000, entry.method_10550("Generation"))) : 1,
                            entry.method_10573("AwardedAt", 4) ? Math.max(0L, entry.method_10537("AwardedAt")) : 0L,
                            entry.method_10558("GymName"),
                            entry.method_10545("LeagueId")
                                    ? class_2960.method_60654(entry.method_10558("LeagueId"))
                                    : BadgeLeagueNames.legacyLeague(class_2960.method_12829(entry.method_10558("BadgeId"))));
                    UUID gymUUID = entry.method_25926("Gym");
                    EarnedBadge existing = earnedBadges.get(gymUUID);
                    // For duplicate gym entries, newerEarnedBadge picks which badge to keep; a
                    // duplicate never counts toward the limit.
                    if (existing != null) {
                        earnedBadges.put(gymUUID, newerEarnedBadge(existing, badge));
                    } else if (earnedBadges.size() < MAX_EARNED_BADGES) {
                        earnedBadges.put(gymUUID, badge);
                    } else {
                        // New gyms past MAX_EARNED_BADGES are counted here and reported in a
                        // single warning after the loop.
                        overLimitEntries++;
                    }
                } catch (RuntimeException invalid) {
                    Constants.LOG.warn("[LeaguePlayerData] Skipping malformed earned badge entry {}: {}", i, invalid.getMessage());
                }
            }
            if (overLimitEntries > 0) {
                Constants.LOG.warn(
                        "[LeaguePlayerData] Skipped {} earned badge entr{} beyond the {}-entry ledger limit",
                        overLimitEntries, overLimitEntries == 1 ? "y" : "ies", MAX_EARNED_BADGES);
            }
        }

        // Runs last so it sees the fully loaded collections.
        reconcileCompletionState();
    }

    /**
     * Makes the three completion views consistent: every gym with a count becomes a first clear,
     * every first clear gets a count of at least 1, and the total is raised to at least the
     * saturated sum. Example: firstClears {A}, counts {B:3} and total 2 become firstClears {A,B},
     * counts {A:1,B:3} and total 4.
     */
    private void reconcileCompletionState() {
        gymCompletionCounts.keySet().forEach(firstClears::add);
        firstClears.forEach(gymUUID -> gymCompletionCounts.putIfAbsent(gymUUID, 1));
        int countedCompletions = 0;
        for (int count : gymCompletionCounts.values()) {
            countedCompletions = saturatingAdd(countedCompletions, count);
        }
        totalGymsCompleted = Math.max(totalGymsCompleted, countedCompletions);
    }

    private static EarnedBadge newerEarnedBadge(EarnedBadge first, EarnedBadge second) {
        // The higher generation wins, and on a tie the later award time wins. On a full tie, the
        // first badge (the one already stored) stays.
        if (second.generation() > first.generation()) {
            return second;
        }
        if (second.generation() == first.generation() && second.awardedAtMs() > first.awardedAtMs()) {
            return second;
        }
        return first;
    }

    private static int saturatingAdd(int current, int increment) {
        // Widening to long before adding keeps the sum from wrapping, and the result is capped at
        // Integer.MAX_VALUE. Only the upper end is capped.
        return (int) Math.min(Integer.MAX_VALUE, (long) current + increment);
    }
    
}
