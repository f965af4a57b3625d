/*
 * Keeps one player's league progress in memory: a spendable point balance with lifetime earned and
 * spent totals, battle tallies, a notified-tier high-water mark, a catalog stamp, and per-gym
 * first clears, completion counts, incomplete runs and earned badges. Counters grow through
 * saturatingAdd, which stops at Integer.MAX_VALUE instead of wrapping. serializeNBT writes every
 * field to a CompoundTag, and deserializeNBT reads it back: it clamps negatives, drops malformed
 * entries, raises the earned total to cover balance plus spent, and ends by reconciling first
 * clears with completion counts. Badge writes go through the synchronized recordBadgeResult, which
 * asks BadgeAwardDecision first and then enforces the MAX_EARNED_BADGES cap on distinct gyms.
 */
package net.galvalor.brecher_trainers.data;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeAwardDecision;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;

/**
 * Tracks an individual player's league progress.
 */
public class LeaguePlayerData {
    /**
     * Outcome of recordBadgeResult; recordBadge reduces it to true only for RECORDED.
     */
    public enum BadgeRecordResult {
        RECORDED,
        ALREADY_RECORDED,
        LEDGER_FULL
    }

    /**
     * Cap on distinct gyms in the badge ledger: a badge for a gym not yet present is refused with
     * LEDGER_FULL once this many exist, while replacing an existing gym's badge still succeeds,
     * and loading skips and counts entries beyond it.
     */
    public static final int MAX_EARNED_BADGES = 1024;

    /**
     * The compact constructor rejects a null id or name, an id longer than
     * BadgeDefinition.MAX_ID_LENGTH or not parseable by ResourceLocation.tryParse, a generation
     * outside 1..MAX_BADGE_GENERATION and a negative award time.
     */
    public record EarnedBadge(String badgeId, int generation, long awardedAtMs, String gymName) {
        public EarnedBadge {
            Objects.requireNonNull(badgeId, "badgeId");
            Objects.requireNonNull(gymName, "gymName");
            if (badgeId.length() > BadgeDefinition.MAX_ID_LENGTH
                    || ResourceLocation.tryParse(badgeId) == null) {
                throw new IllegalArgumentException("Invalid earned badge id: " + badgeId);
            }
            if (generation < 1 || generation > GymRegistrySavedData.MAX_BADGE_GENERATION) {
                throw new IllegalArgumentException("Invalid earned badge generation: " + generation);
            }
            if (awardedAtMs < 0) {
                throw new IllegalArgumentException("Invalid earned badge award time");
            }
            // The name is stripped before the checks, so "  Rock  " is stored as "Rock" and an
            // all-whitespace name throws.
            gymName = gymName.strip();
            if (gymName.isEmpty()
                    || gymName.length() > GymRegistrySavedData.MAX_DISPLAY_NAME_LENGTH) {
                throw new IllegalArgumentException("Invalid earned badge gym name");
            }
        }
    }

    /**
     * Spendable balance; spendPoints never takes it below zero, and addPoints mirrors each
     * increase into totalPointsEarned.
     */
    private int leaguePoints = 0;
    private int totalPointsEarned = 0;
    private int totalPointsSpent = 0;
    private int totalGymsCompleted = 0;

    private int battlesWon = 0;
    private int battlesLost = 0;

    /** Highest league tier the player has been notified of (-1 = none). */
    private int highestTierNotified = -1;

    /**
     * The catalog schema version + hash the player's completion progress
     * was earned against. {@code 0} / blank = never stamped.
     */
    private int catalogSchemaVersion = 0;
    private String catalogHash = "";

    /**
     * Gyms cleared at least once; its size is the unique-gym count reported by
     * getUniqueGymsCompleted.
     */
    private final Set<UUID> firstClears = ConcurrentHashMap.newKeySet();

    private final Map<UUID, Integer> gymCompletionCounts = new ConcurrentHashMap<>();

    /**
     * Incomplete runs per gym, feeding getIncompleteRunPenalty; resetIncompleteRuns removes the
     * key rather than storing zero.
     */
    private final Map<UUID, Integer> incompleteRunCounts = new ConcurrentHashMap<>();

    /**
     * Latest badge per gym UUID; the key count is what MAX_EARNED_BADGES limits.
     */
    private final Map<UUID, EarnedBadge> earnedBadges = new ConcurrentHashMap<>();

    public int getLeaguePoints() {
        return leaguePoints;
    }

    public int getTotalPointsEarned() {
        return totalPointsEarned;
    }

    public int getTotalPointsSpent() {
        return totalPointsSpent;
    }

    /**
     * Zero and negative amounts are ignored, so this can never lower the balance; both fields
     * saturate, e.g. a balance of MAX_VALUE - 5 plus 10 stays MAX_VALUE.
     */
    public void addPoints(int amount) {
        if (amount > 0) {
            leaguePoints = saturatingAdd(leaguePoints, amount);
            totalPointsEarned = saturatingAdd(totalPointsEarned, amount);
        }
    }

    /**
     * Rejects non-positive amounts and overdrafts without touching state; the subtraction cannot
     * go negative because leaguePoints >= amount > 0 at that point.
     */
    public boolean spendPoints(int amount) {
        if (amount <= 0 || leaguePoints < amount) {
            return false;
        }
        leaguePoints -= amount;
        totalPointsSpent = saturatingAdd(totalPointsSpent, amount);
        return true;
    }

    public int getBattlesWon() {
        return battlesWon;
    }

    public int getBattlesLost() {
        return battlesLost;
    }

    public void recordBattleWin() {
        battlesWon = saturatingAdd(battlesWon, 1);
    }

    public void recordBattleLoss() {
        battlesLost = saturatingAdd(battlesLost, 1);
    }

    public int getHighestTierNotified() {
        return highestTierNotified;
    }

    /**
     * Only raises the mark: setting 2 after 4 leaves 4.
     */
    public void setHighestTierNotified(int tier) {
        this.highestTierNotified = Math.max(this.highestTierNotified, tier);
    }

    /**
     * Unlike setHighestTierNotified this can lower the mark; anything below -1 becomes -1, meaning
     * none.
     */
    public void reseedHighestTierNotified(int tier) {
        this.highestTierNotified = Math.max(-1, tier);
    }

    /** The catalog schema version progress was earned against (0 = never stamped). */
    public int getCatalogSchemaVersion() {
        return catalogSchemaVersion;
    }

    /** The catalog hash progress was earned against (blank = never stamped). */
    public String getCatalogHash() {
        return catalogHash;
    }

    /**
     * How this player's stamped catalog compares with
     * {@code expectedSchemaVersion} + {@code expectedCatalogHash}.
     *
     * @return {@code UNSTAMPED} when no catalog has ever been stamped;
     *         {@code MATCH} when the stamp equals the expectation;
     *         {@code MISMATCH} otherwise.
     */
    public CatalogMatch compareCatalog(int expectedSchemaVersion, String expectedCatalogHash) {
        // UNSTAMPED only when both parts are unset; a half-set stamp falls through to the exact
        // comparison below.
        if (catalogSchemaVersion <= 0 && catalogHash.isBlank()) {
            return CatalogMatch.UNSTAMPED;
        }
        return catalogSchemaVersion == expectedSchemaVersion && catalogHash.equals(expectedCatalogHash)
                ? CatalogMatch.MATCH
                : CatalogMatch.MISMATCH;
    }

    /**
     * Stamps this player's progress with the catalog it is being earned against.
     */
    public void stampCatalog(int schemaVersion, String catalogHash) {
        // A partial stamp is refused, so a stamp written here never reads back as UNSTAMPED.
        if (schemaVersion <= 0 || catalogHash == null || catalogHash.isBlank()) {
            throw new IllegalArgumentException("catalog schema/hash must be populated");
        }
        this.catalogSchemaVersion = schemaVersion;
        this.catalogHash = catalogHash;
    }

    public enum CatalogMatch {
        UNSTAMPED,
        MATCH,
        MISMATCH
    }

    /**
     * A null gym always reports as a first clear, because markFirstClear ignores null and never
     * records it.
     */
    public boolean isFirstClear(UUID gymUUID) {
        if (gymUUID == null) {
            return true;
        }
        return !firstClears.contains(gymUUID);
    }

    public void markFirstClear(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        firstClears.add(gymUUID);
    }

    /**
     * The overall total counts a null gym too, which gets no per-gym entry;
     * reconcileCompletionState only raises the total, so such completions survive a reload.
     */
    public void recordCompletion(UUID gymUUID) {
        totalGymsCompleted = saturatingAdd(totalGymsCompleted, 1);
        if (gymUUID != null) {
            gymCompletionCounts.merge(gymUUID, 1, LeaguePlayerData::saturatingAdd);
        }
    }

    public int getTotalGymsCompleted() {
        return totalGymsCompleted;
    }

    public int getUniqueGymsCompleted() {
        return firstClears.size();
    }

    public int getGymCompletionCount(UUID gymUUID) {
        if (gymUUID == null) {
            return 0;
        }
        return gymCompletionCounts.getOrDefault(gymUUID, 0);
    }

    public int getIncompleteRunCount(UUID gymUUID) {
        if (gymUUID == null) {
            return 0;
        }
        return incompleteRunCounts.getOrDefault(gymUUID, 0);
    }

    public void incrementIncompleteRuns(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        incompleteRunCounts.merge(gymUUID, 1, LeaguePlayerData::saturatingAdd);
    }

    public void resetIncompleteRuns(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        incompleteRunCounts.remove(gymUUID);
    }

    /**
     * Multiplier 0.9^runs with runs capped at 5: 0 runs gives 1.0, 2 runs 0.81, and 7 runs the
     * same as 5, about 0.59.
     */
    public float getIncompleteRunPenalty(UUID gymUUID) {
        int runs = getIncompleteRunCount(gymUUID);
        if (runs <= 0)
            return 1.0f;

        int capped = Math.min(runs, 5);
        return (float) Math.pow(0.9, capped);
    }

    /**
     * Returns an immutable copy, so callers cannot edit the ledger and later awards do not show up
     * in it.
     */
    public Map<UUID, EarnedBadge> getEarnedBadges() {
        return Map.copyOf(earnedBadges);
    }

    public EarnedBadge getEarnedBadge(UUID gymUUID) {
        return gymUUID == null ? null : earnedBadges.get(gymUUID);
    }

    /**
     * Synchronized so two calls cannot both pass the size check and exceed the cap. The award
     * decision runs before the cap check, so a badge the decision refuses reports ALREADY_RECORDED
     * even on a full ledger, and an upgrade for a gym already present is stored even when full.
     */
    public synchronized BadgeRecordResult recordBadgeResult(UUID gymUUID, EarnedBadge badge) {
        Objects.requireNonNull(gymUUID, "gymUUID");
        Objects.requireNonNull(badge, "earnedBadge");
        EarnedBadge existing = earnedBadges.get(gymUUID);
        if (!BadgeAwardDecision.shouldAward(existing, badge.generation())) {
            return BadgeRecordResult.ALREADY_RECORDED;
        }
        if (existing == null && earnedBadges.size() >= MAX_EARNED_BADGES) {
            return BadgeRecordResult.LEDGER_FULL;
        }
        earnedBadges.put(gymUUID, badge);
        return BadgeRecordResult.RECORDED;
    }

    public boolean recordBadge(UUID gymUUID, EarnedBadge badge) {
        return recordBadgeResult(gymUUID, badge) == BadgeRecordResult.RECORDED;
    }

    // ==================== NBT PERSISTENCE ====================

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        // Every list entry carries its gym under "Gym"; the key names here must stay in step with
        // deserializeNBT.
        CompoundTag tag = new CompoundTag();

        tag.putInt("LeaguePoints", leaguePoints);
        tag.putInt("TotalEarned", totalPointsEarned);
        tag.putInt("TotalSpent", totalPointsSpent);
        tag.putInt("TotalCompleted", totalGymsCompleted);
        tag.putInt("BattlesWon", battlesWon);
        tag.putInt("BattlesLost", battlesLost);
        tag.putInt("HighestTierNotified", highestTierNotified);
        tag.putInt("CatalogSchemaVersion", catalogSchemaVersion);
        tag.putString("CatalogHash", catalogHash);

        net.minecraft.nbt.ListTag firstClearList = new net.minecraft.nbt.ListTag();
        firstClears.forEach(uuid -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Gym", uuid);
            firstClearList.add(entry);
        });
        tag.put("FirstClears", firstClearList);

        net.minecraft.nbt.ListTag completionList = new net.minecraft.nbt.ListTag();
        gymCompletionCounts.forEach((uuid, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Gym", uuid);
            entry.putInt("Count", count);
            completionList.add(entry);
        });
        tag.put("CompletionCounts", completionList);

        net.minecraft.nbt.ListTag incompleteList = new net.minecraft.nbt.ListTag();
        incompleteRunCounts.forEach((uuid, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Gym", uuid);
            entry.putInt("Count", count);
            incompleteList.add(entry);
        });
        tag.put("IncompleteRuns", incompleteList);

        net.minecraft.nbt.ListTag earnedBadgeList = new net.minecraft.nbt.ListTag();
        // Badge fields are written one by one so deserializeNBT can validate each through the
        // EarnedBadge constructor.
        earnedBadges.forEach((uuid, badge) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Gym", uuid);
            entry.putString("BadgeId", badge.badgeId());
            entry.putInt("Generation", badge.generation());
            entry.putLong("AwardedAt", badge.awardedAtMs());
            entry.putString("GymName", badge.gymName());
            earnedBadgeList.add(entry);
        });
        tag.put("EarnedBadges", earnedBadgeList);

        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // getInt yields 0 for a missing key, and negatives are clamped to 0.
        leaguePoints = Math.max(0, tag.getInt("LeaguePoints"));
        totalPointsEarned = Math.max(0, tag.getInt("TotalEarned"));
        totalPointsSpent = Math.max(0, tag.getInt("TotalSpent"));
        totalGymsCompleted = Math.max(0, tag.getInt("TotalCompleted"));
        battlesWon = Math.max(0, tag.contains("BattlesWon") ? tag.getInt("BattlesWon") : 0);
        battlesLost = Math.max(0, tag.contains("BattlesLost") ? tag.getInt("BattlesLost") : 0);
        // A missing tier defaults to -1 rather than getInt's 0, which would mean tier 0 had
        // already been notified.
        highestTierNotified = tag.contains("HighestTierNotified") ? Math.max(-1, tag.getInt("HighestTierNotified")) : -1;
        catalogSchemaVersion = Math.max(0, tag.getInt("CatalogSchemaVersion"));
        catalogHash = tag.contains("CatalogHash") ? tag.getString("CatalogHash") : "";

        // Lifetime earned must cover balance plus spent; the sum is taken in long and capped. E.g.
        // balance 50, spent 30, earned 60 raises earned to 80.
        int minimumEarned = (int) Math.min(Integer.MAX_VALUE, (long) leaguePoints + totalPointsSpent);
        if (totalPointsEarned < minimumEarned) {
            Constants.LOG.warn(
                    "[LeaguePlayerData] Data corruption detected: earned ({}) < current ({}) + spent ({}). Adjusting.",
                    totalPointsEarned, leaguePoints, totalPointsSpent);
            totalPointsEarned = minimumEarned;
        }

        // Each collection is cleared first, so loading replaces existing state rather than merging
        // into it.
        firstClears.clear();
        // Entries without a Gym UUID are dropped.
        net.minecraft.nbt.ListTag firstClearList =
                tag.getList("FirstClears", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < firstClearList.size(); i++) {
            CompoundTag entry = firstClearList.getCompound(i);
            if (entry.hasUUID("Gym")) {
                firstClears.add(entry.getUUID("Gym"));
            }
        }

        gymCompletionCounts.clear();
        net.minecraft.nbt.ListTag completionList =
                tag.getList("CompletionCounts", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < completionList.size(); i++) {
            CompoundTag entry = completionList.getCompound(i);
            int count = entry.getInt("Count");
            // Entries without a gym UUID or with a count of zero or less are skipped; duplicate
            // entries for one gym are summed through a saturating merge.
            if (entry.hasUUID("Gym") && count > 0) {
                gymCompletionCounts.merge(entry.getUUID("Gym"), count, LeaguePlayerData::saturatingAdd);
            }
        }

        incompleteRunCounts.clear();
        net.minecraft.nbt.ListTag incompleteList =
                tag.getList("IncompleteRuns", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < incompleteList.size(); i++) {
            CompoundTag entry = incompleteList.getCompound(i);
            int count = entry.getInt("Count");
            if (entry.hasUUID("Gym") && count > 0) {
                incompleteRunCounts.merge(entry.getUUID("Gym"), count, LeaguePlayerData::saturatingAdd);
            }
        }

        earnedBadges.clear();
        // Only a list tag is read; any other value leaves the ledger empty.
        if (tag.contains("EarnedBadges", net.minecraft.nbt.Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag earnedBadgeList =
                    tag.getList("EarnedBadges", net.minecraft.nbt.Tag.TAG_COMPOUND);
            int overLimitEntries = 0;
            for (int i = 0; i < earnedBadgeList.size(); i++) {
                // Each entry has its own try, so one bad entry, whether it lacks fields or is
                // rejected by the EarnedBadge constructor, is logged and skipped while the rest
                // still load.
                try {
                    CompoundTag entry = earnedBadgeList.getCompound(i);
                    if (!entry.hasUUID("Gym") || !entry.contains("BadgeId", net.minecraft.nbt.Tag.TAG_STRING)
                            || !entry.contains("GymName", net.minecraft.nbt.Tag.TAG_STRING)) {
                        throw new IllegalArgumentException("missing required fields");
                    }
                    // Generation is clamped into 1..MAX_BADGE_GENERATION with 1 as the default,
                    // and award time defaults to 0, so only the id and name can make the
                    // constructor reject the entry.
                    EarnedBadge candidate = new EarnedBadge(
                            entry.getString("BadgeId"),
                            entry.contains("Generation", net.minecraft.nbt.Tag.TAG_INT)
                                    ? Math.max(1, Math.min(
                                            GymRegistrySavedData.MAX_BADGE_GENERATION,
                                            entry.getInt("Generation")))
                                    : 1,
                            entry.contains("AwardedAt", net.minecraft.nbt.Tag.TAG_LONG)
                                    ? Math.max(0L, entry.getLong("AwardedAt"))
                                    : 0L,
                            entry.getString("GymName"));
                    UUID gymUUID = entry.getUUID("Gym");
                    EarnedBadge existing = earnedBadges.get(gymUUID);
                    // Duplicate gym entries keep the newer badge; a replacement does not count
                    // against the cap.
                    if (existing != null) {
                        earnedBadges.put(gymUUID, newerEarnedBadge(existing, candidate));
                    } else if (earnedBadges.size() < MAX_EARNED_BADGES) {
                        earnedBadges.put(gymUUID, candidate);
                    } else {
                        overLimitEntries++;
                    }
                } catch (RuntimeException invalid) {
                    Constants.LOG.warn("[LeaguePlayerData] Skipping malformed earned badge entry {}: {}", i,
                            invalid.getMessage());
                }
            }
            if (overLimitEntries > 0) {
                Constants.LOG.warn("[LeaguePlayerData] Skipped {} earned badge entr{} beyond the {}-entry ledger limit",
                        overLimitEntries,
                        overLimitEntries == 1 ? "y" : "ies",
                        MAX_EARNED_BADGES);
            }
        }
        // Runs last because it needs both firstClears and gymCompletionCounts fully loaded.
        reconcileCompletionState();
    }

    /**
     * Makes the two views agree: each gym with a count becomes a first clear, each first clear
     * without a count gets 1, and the total is raised to at least the sum. E.g. first clears {A,
     * B} and counts {A: 3} become counts {A: 3, B: 1} and a total of at least 4.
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

    /**
     * Higher generation wins, then the later award time; on a full tie the first badge, the one
     * already loaded, is kept.
     */
    private static EarnedBadge newerEarnedBadge(EarnedBadge first, EarnedBadge second) {
        if (second.generation() > first.generation()) {
            return second;
        }
        if (second.generation() == first.generation() && second.awardedAtMs() > first.awardedAtMs()) {
            return second;
        }
        return first;
    }

    /**
     * Widening to long makes overflow clamp at MAX_VALUE; only the upper bound is clamped.
     */
    private static int saturatingAdd(int current, int increment) {
        return (int) Math.min(Integer.MAX_VALUE, (long) current + increment);
    }
}
