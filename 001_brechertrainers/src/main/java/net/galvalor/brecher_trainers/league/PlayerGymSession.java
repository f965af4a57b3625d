package net.galvalor.brecher_trainers.league;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;

/**
 * Tracks a player's current gym battle session.
 * Records who challenged, which gym, and what blocks have been claimed.
 */
public class PlayerGymSession {

    private final UUID playerUUID;
    private final UUID gymUUID;
    private final Set<BlockPos> claimedBlocks;
    private final Set<BlockPos> unclaimedPositions = new HashSet<>();
    private int accumulatedLP;
    private final long sessionStartTime;
    private long lastActivityMs;
    private volatile boolean completedLeader;
    private boolean completionBadgeGrantCaptured;
    private BadgeGrantSnapshot completionBadgeGrant;
    private LPBudgetCalculator.LPBudget frozenBudget; // Frozen budget that can be updated on reloads
    private double completionBonusMultiplier;
    private boolean completionBonusApplied;

    // Flag to indicate session needs budget recalculation (set when a loaded session lacks budget data)
    private boolean needsBudgetRecalculation = false;
    // Flag for validation during teardown - prevents zombie sessions from processing
    private boolean valid = true;

    // NBT keys
    private static final String TAG_PLAYER_UUID = "PlayerUUID";
    private static final String TAG_GYM_UUID = "GymUUID";
    private static final String TAG_CLAIMED_BLOCKS = "ClaimedBlocks";
    private static final String TAG_UNCLAIMED_POSITIONS = "UnclaimedPositions";
    private static final String TAG_ACCUMULATED_LP = "AccumulatedLP";
    private static final String TAG_SESSION_START = "SessionStart";
    private static final String TAG_LAST_ACTIVITY = "LastActivity";
    private static final String TAG_COMPLETED_LEADER = "CompletedLeader";
    private static final String TAG_COMPLETION_BADGE_GRANT_CAPTURED = "CompletionBadgeGrantCaptured";
    private static final String TAG_COMPLETION_BADGE_GRANT = "CompletionBadgeGrant";
    private static final String TAG_COMPLETION_BONUS = "CompletionBonusMultiplier";
    private static final String TAG_COMPLETION_BONUS_APPLIED = "CompletionBonusApplied";
    private static final String TAG_FROZEN_BUDGET_TOTAL = "FrozenBudgetTotal";
    private static final String TAG_SESSION_VERSION = "SessionVersion";
    private static final String TAG_BUDGET_ALLOCATIONS = "BudgetAllocations";
    private static final String TAG_BUDGET_LEADER_LP = "BudgetLeaderLP";
    private static final String TAG_BUDGET_TRAINER_LP = "BudgetTrainerLP";
    private static final String TAG_BUDGET_PUZZLE_LP = "BudgetPuzzleLP";

    /**
     * Session format version written by {@link #toNbt()}.
     * <ul>
     *   <li>0 (or absent) - Legacy format without budget allocations; the budget is
     *       marked for recalculation on load.</li>
     *   <li>2 - Full budget persistence (total, per-position allocations,
     *       leaderLP/trainerLP/puzzleLP split).</li>
     *   <li>3 - Adds the completion-bonus multiplier and its one-shot applied flag.</li>
     * </ul>
     */
    private static final int CURRENT_SESSION_VERSION = 3;

    /**
     * Create a new session with frozen budget.
     */
    public PlayerGymSession(UUID playerUUID, UUID gymUUID, LPBudgetCalculator.LPBudget frozenBudget) {
        this(playerUUID, gymUUID, frozenBudget, 1.0D);
    }

    public PlayerGymSession(UUID playerUUID, UUID gymUUID, LPBudgetCalculator.LPBudget frozenBudget,
                            double completionBonusMultiplier) {
        this.playerUUID = playerUUID;
        this.gymUUID = gymUUID;
        this.claimedBlocks = new HashSet<>();
        this.accumulatedLP = 0;
        this.sessionStartTime = System.currentTimeMillis();
        this.lastActivityMs = this.sessionStartTime;
        this.completedLeader = false;
        this.completionBadgeGrantCaptured = false;
        this.completionBadgeGrant = null;
        this.frozenBudget = frozenBudget;
        this.completionBonusMultiplier = sanitizeCompletionBonus(completionBonusMultiplier);
        this.completionBonusApplied = false;
    }

    /**
     * Private constructor for NBT-loaded sessions.
     */
    private PlayerGymSession(UUID playerUUID, UUID gymUUID, Set<BlockPos> claimedBlocks,
                             Set<BlockPos> unclaimedPositions, int accumulatedLP,
                             long sessionStartTime, boolean completedLeader,
                             boolean completionBadgeGrantCaptured,
                             BadgeGrantSnapshot completionBadgeGrant,
                             LPBudgetCalculator.LPBudget frozenBudget, boolean needsBudgetRecalculation,
                             double completionBonusMultiplier, boolean completionBonusApplied) {
        this.playerUUID = playerUUID;
        this.gymUUID = gymUUID;
        this.claimedBlocks = claimedBlocks;
        // The unclaimed set is copied into this session's own set, while the claimed set passed in
        // is adopted directly. fromNbt passes a fresh set each time.
        this.unclaimedPositions.addAll(unclaimedPositions);
        this.accumulatedLP = accumulatedLP;
        this.sessionStartTime = sessionStartTime;
        this.lastActivityMs = sessionStartTime;
        this.completedLeader = completedLeader;
        this.completionBadgeGrantCaptured = completionBadgeGrantCaptured;
        this.completionBadgeGrant = completionBadgeGrant;
        this.frozenBudget = frozenBudget;
        this.needsBudgetRecalculation = needsBudgetRecalculation;
        this.completionBonusMultiplier = sanitizeCompletionBonus(completionBonusMultiplier);
        this.completionBonusApplied = completionBonusApplied;
    }

    /**
     * Get the player's UUID.
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Get the gym's UUID.
     */
    public UUID getGymUUID() {
        return gymUUID;
    }

    /**
     * Get the accumulated LP from all claimed blocks.
     */
    public int getAccumulatedLP() {
        return accumulatedLP;
    }

    /**
     * Get the session start time (epoch millis).
     */
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * Check if the player has defeated the gym leader.
     */
    public boolean hasCompletedLeader() {
        return completedLeader;
    }

    public Optional<BadgeGrantSnapshot> getCompletionBadgeGrant() {
        return Optional.ofNullable(completionBadgeGrant);
    }

    public boolean hasCapturedCompletionBadgeGrant() {
        return completionBadgeGrantCaptured;
    }

    /**
     * Get the current frozen budget.
     * Note: This budget was calculated at session creation but may be replaced later
     * via {@link #updateFrozenBudget}.
     */
    public LPBudgetCalculator.LPBudget getFrozenBudget() {
        return frozenBudget;
    }

    /**
     * Get the number of claimed blocks.
     */
    public int getClaimedBlockCount() {
        return claimedBlocks.size();
    }

    /**
     * Immutable snapshot of the currently claimed blocks.
     */
    public Set<BlockPos> getClaimedBlocks() {
        // Returns a copy, so callers cannot change the claimed set without going through the claim
        // and unclaim methods.
        return Set.copyOf(claimedBlocks);
    }

    /**
     * Check if this session needs budget recalculation.
     * Set when a loaded session has no usable budget allocations.
     */
    public boolean needsBudgetRecalculation() {
        return needsBudgetRecalculation;
    }

    /**
     * Update the frozen budget during active session.
     * This does NOT reset the session - claimed blocks and accumulated LP remain intact.
     *
     * <p>If the new budget's total is less than already accumulated LP, a warning is logged
     * but the session continues (player keeps their accumulated LP).
     *
     * @param newBudget The updated budget
     */
    public void updateFrozenBudget(LPBudgetCalculator.LPBudget newBudget, double completionBonusMultiplier) {
        if (newBudget == null) {
            return;
        }

        // Check for budget conflict (accumulated LP exceeds new total)
        if (newBudget.total() < this.accumulatedLP) {
            Constants.LOG.warn(
                "[PlayerGymSession] Budget conflict for player {} at gym {}: " +
                "accumulated LP ({}) exceeds new budget ({}). Session continues.",
                this.playerUUID, this.gymUUID, this.accumulatedLP, newBudget.total()
            );
            // Continue with the update anyway - player keeps their LP
        }

        // The completion-bonus applied flag is left as is, so a bonus already paid is not paid
        // again under the new multiplier.
        this.frozenBudget = newBudget;
        this.completionBonusMultiplier = sanitizeCompletionBonus(completionBonusMultiplier);
        // A supplied budget ends the post-load recalculation state, even if it is itself empty.
        this.needsBudgetRecalculation = false;
    }

    /** Exact additional LP still required for completing the sealed bonus. */
    public int getCompletionBonusLP() {
        // Returns 0 once the bonus is applied, when the multiplier gives no bonus, or when nothing
        // has been earned yet, since a zero base scales to nothing.
        if (completionBonusApplied || completionBonusMultiplier <= 1.0D || accumulatedLP <= 0) {
            return 0;
        }
        // Example: 200 LP at multiplier 1.25 gives a target of 250, so 50 is returned. The
        // multiplication is done in double, and a target at or above Integer.MAX_VALUE saturates
        // there instead of wrapping negative.
        double scaledTarget = (double) accumulatedLP * completionBonusMultiplier;
        int targetTotal = Double.isFinite(scaledTarget) && scaledTarget < Integer.MAX_VALUE
                ? (int) Math.round(scaledTarget)
                : Integer.MAX_VALUE;
        return Math.max(0, targetTotal - accumulatedLP);
    }

    /** Applies the sealed bonus at most once. Returns actual LP added. */
    public int applyCompletionBonus(int approvedBonus) {
        if (completionBonusApplied) {
            return 0;
        }
        // The bonus is capped both by what remains and by the approved amount, and a negative
        // approval counts as 0.
        int bonus = Math.min(getCompletionBonusLP(), Math.max(0, approvedBonus));
        accumulatedLP = saturatingAdd(accumulatedLP, bonus);
        // The applied flag is set even when the bonus is 0, so a single call uses up the bonus.
        // Any later call, and getCompletionBonusLP, return 0.
        completionBonusApplied = true;
        if (bonus > 0) {
            touch();
        }
        return bonus;
    }

    /**
     * Check if this session is still valid.
     * Sessions become invalid during gym teardown (reset/removal) to prevent zombie processing.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Invalidate this session, preventing further processing.
     * Called during gym teardown to prevent race conditions with pending tasks.
     * @return true only for the caller that performed the valid→invalid transition
     */
    public boolean invalidate() {
        if (!valid) {
            return false;
        }
        valid = false;
        return true;
    }

    /**
     * Check if a block has already been claimed.
     */
    public boolean hasClaimed(BlockPos pos) {
        return claimedBlocks.contains(pos);
    }

    /**
     * Mark a block as claimed without awarding LP.
     *
     * <p>Use this when the caller awards LP separately via {@link #addLP(int)}.
     *
     * @see #tryClaimAndAward(BlockPos) for the combined claim+award operation
     */
    public void markClaimed(BlockPos pos) {
        claimedBlocks.add(pos);
    }

    private void touch() {
        this.lastActivityMs = System.currentTimeMillis();
    }

    /**
     * Marks the session as active now, postponing expiry.
     */
    public void recordActivity() {
        touch();
    }

    /**
     * Add LP from a claimed block.
     */
    public void addLP(int amount) {
        if (amount > 0) {
            accumulatedLP = saturatingAdd(accumulatedLP, amount);
            touch();
        }
    }

    /**
     * Scales down already-accumulated LP without changing claimed coverage.
     * Multipliers at or above 1 are ignored; negative ones clamp to 0.
     */
    public void scaleAccumulatedLP(float multiplier) {
        if (multiplier >= 1f) {
            return;
        }
        // Example: 7 LP at multiplier 0.5 rounds to 4. Claimed blocks and the refund record are
        // left unchanged.
        accumulatedLP = Math.max(0, Math.round(accumulatedLP * Math.max(0f, multiplier)));
    }

    /**
     * Result of a claim-and-award operation.
     */
    public record ClaimResult(boolean claimed, int amount) {
        private static ClaimResult rejected() { return new ClaimResult(false, 0); }
    }

    /**
     * Mark a block as claimed and add its LP value (from frozen budget) in one step.
     * A block already claimed is never awarded twice.
     *
     * @param pos Block position to claim
     * @return ClaimResult with whether claim succeeded and the LP awarded
     */
    public ClaimResult tryClaimAndAward(BlockPos pos) {
        // Reject claims on invalid sessions (during gym teardown)
        if (!valid) {
            return ClaimResult.rejected();
        }
        // Already claimed -> no second award
        if (claimedBlocks.contains(pos)) {
            return ClaimResult.rejected();
        }

        // Get LP amount from frozen budget
        // Server-authoritative: block must have an explicit allocation in the frozen budget.
        // Positions without map entries are ineligible, causing the caller to reject the claim.
        if (frozenBudget != null && frozenBudget.hasAllocation(pos)) {
            // Negative allocations count as 0. A 0-LP block is still claimed, so it cannot be
            // claimed again.
            int lpAmount = Math.max(0, frozenBudget.getLP(pos));

            // Mark claimed and award LP in one operation
            claimedBlocks.add(pos);
            // Even 0 LP blocks add 0, but we still track them as claimed
            accumulatedLP = saturatingAdd(accumulatedLP, lpAmount);
            touch();

            return new ClaimResult(true, lpAmount);
        }

        // Server-authoritative: reject blocks with no explicit allocation in frozen budget.
        // This catches both missing-key blocks and null-budget sessions.
        return ClaimResult.rejected();
    }

    /**
     * Refunds LP for a claimed block. A full refund removes the block from the claimed set;
     * a partial refund keeps it claimed and blocks any further unclaim of that position.
     *
     * @param pos Block position to unclaim (must be in claimedBlocks)
     * @param amount LP amount to refund
     * @return Actual amount refunded (capped by accumulatedLP and the block's value)
     */
    public int unclaim(BlockPos pos, int amount) {
        if (!valid) {
            return 0;
        }
        // Block must be claimed to unclaim
        if (!claimedBlocks.contains(pos)) {
            return 0;
        }
        // A position refunded only in part is recorded here, and any further unclaim of it returns
        // 0. This check runs before the budget lookup, so a changed allocation cannot reopen the
        // position.
        if (unclaimedPositions.contains(pos)) {
            Constants.LOG.warn("Double partial unclaim suppressed for session player={} gym={} pos={}; second call would under-refund (refunds are path-dependent — fix the caller)",
                playerUUID, gymUUID, pos);
            return 0;
        }

        // Get the original LP value from frozen budget
        int originalLP = frozenBudget != null ? frozenBudget.getLP(pos) : 0;
        if (originalLP <= 0) {
            return 0;
        }

        // Cap the refund to what's actually in accumulatedLP (can't refund more than exists)
        int maxRefund = Math.min(originalLP, accumulatedLP);
        int requestedNonNegative = Math.max(0, amount);
        int refund = Math.min(requestedNonNegative, maxRefund);
        accumulatedLP -= refund;
        // A full refund removes the block from claimedBlocks, so tryClaimAndAward can claim it
        // again and award its allocation a second time.
        if (refund >= originalLP) {
            // Fully refunded: remove from claimed
            claimedBlocks.remove(pos);
        } else if (refund > 0) {
            // Partially refunded: add to unclaimedPositions
            unclaimedPositions.add(pos);
        }
        // refund == 0: No changes (no LP to refund)

        return refund;
    }

    /**
     * Mark the leader as completed, recording the badge grant if one is given.
     * A non-null grant must belong to this session's player and gym.
     */
    public void markLeaderCompleted(BadgeGrantSnapshot badgeGrant) {
        // A mismatched grant throws before any field changes, so the session keeps its earlier
        // completion state.
        if (badgeGrant != null
            && (!this.playerUUID.equals(badgeGrant.playerUUID())
            || !this.gymUUID.equals(badgeGrant.gymUUID()))) {
            throw new IllegalArgumentException("completion badge grant does not match session");
        }
        // A null grant still marks the grant as captured, recording completion with no badge.
        this.completionBadgeGrant = badgeGrant;
        this.completionBadgeGrantCaptured = true;
        this.completedLeader = true;
        touch();
    }

    /**
     * Sets the leader-completed flag; clearing it also drops any captured badge grant.
     */
    public void setCompletedLeader(boolean completed) {
        this.completedLeader = completed;
        if (completed) {
            touch();
        } else {
            // Clearing completion also drops the grant, so toNbt never writes a grant for an
            // uncompleted session.
            this.completionBadgeGrantCaptured = false;
            this.completionBadgeGrant = null;
        }
    }

    /**
     * Check if this session has expired.
     *
     * @param timeoutMs Timeout in milliseconds
     * @return true if expired
     */
    public boolean isExpired(long timeoutMs) {
        // Expiry counts from the last activity, not from the session start. Claims, positive LP,
        // awarded bonuses and completion all reset the clock.
        return System.currentTimeMillis() - this.lastActivityMs > timeoutMs;
    }

    /**
     * Get the session age in milliseconds.
     */
    public long getSessionAgeMs() {
        return System.currentTimeMillis() - sessionStartTime;
    }

    /**
     * Get the session age in minutes.
     */
    public int getSessionAgeMinutes() {
        // Integer division, so 119 seconds reports 1 minute.
        return (int) (getSessionAgeMs() / 60000);
    }

    /**
     * Save session state to NBT, including frozen budget.
     *
     * @return CompoundTag containing complete session state
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(TAG_PLAYER_UUID, playerUUID);
        tag.putUUID(TAG_GYM_UUID, gymUUID);
        tag.putInt(TAG_ACCUMULATED_LP, accumulatedLP);
        tag.putLong(TAG_SESSION_START, sessionStartTime);
        tag.putLong(TAG_LAST_ACTIVITY, lastActivityMs);
        // Each field is read once into a local. The completed flag, the captured flag and the
        // grant block are then written from one consistent set of values, even if completedLeader
        // changes meanwhile.
        boolean completedSnapshot = completedLeader;
        boolean grantCaptured = completionBadgeGrantCaptured;
        BadgeGrantSnapshot grantSnapshot = completionBadgeGrant;
        tag.putBoolean(TAG_COMPLETED_LEADER, completedSnapshot);
        // The captured flag is persisted as true only together with completion. This matches the
        // rule applied in fromNbt.
        tag.putBoolean(TAG_COMPLETION_BADGE_GRANT_CAPTURED, completedSnapshot && grantCaptured);
        if (completedSnapshot && grantCaptured && grantSnapshot != null) {
            tag.put(TAG_COMPLETION_BADGE_GRANT, grantSnapshot.toNbt());
        }
        tag.putDouble(TAG_COMPLETION_BONUS, completionBonusMultiplier);
        tag.putBoolean(TAG_COMPLETION_BONUS_APPLIED, completionBonusApplied);

        // Save session version for migration detection
        tag.putInt(TAG_SESSION_VERSION, CURRENT_SESSION_VERSION);

        // Save claimed blocks
        ListTag blockList = new ListTag();
        for (BlockPos pos : claimedBlocks) {
            CompoundTag blockTag = new CompoundTag();
            blockTag.putInt("X", pos.getX());
            blockTag.putInt("Y", pos.getY());
            blockTag.putInt("Z", pos.getZ());
            blockList.add(blockTag);
        }
        tag.put(TAG_CLAIMED_BLOCKS, blockList);

        // Save unclaimed refund positions
        ListTag unclaimedList = new ListTag();
        for (BlockPos pos : unclaimedPositions) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("X", pos.getX());
            posTag.putInt("Y", pos.getY());
            posTag.putInt("Z", pos.getZ());
            unclaimedList.add(posTag);
        }
        tag.put(TAG_UNCLAIMED_POSITIONS, unclaimedList);

        // Save frozen budget - CRITICAL for server restart persistence
        if (frozenBudget != null) {
            tag.putInt(TAG_FROZEN_BUDGET_TOTAL, frozenBudget.total());
            tag.putInt(TAG_BUDGET_LEADER_LP, frozenBudget.leaderLP());
            tag.putInt(TAG_BUDGET_TRAINER_LP, frozenBudget.trainerLP());
            tag.putInt(TAG_BUDGET_PUZZLE_LP, frozenBudget.puzzleLP());

            if (!frozenBudget.allocations().isEmpty()) {
                ListTag allocList = new ListTag();
                for (Map.Entry<BlockPos, Integer> entry : frozenBudget.allocations().entrySet()) {
                    CompoundTag allocTag = new CompoundTag();
                    allocTag.putInt("X", entry.getKey().getX());
                    allocTag.putInt("Y", entry.getKey().getY());
                    allocTag.putInt("Z", entry.getKey().getZ());
                    allocTag.putInt("LP", entry.getValue());
                    allocList.add(allocTag);
                }
                tag.put(TAG_BUDGET_ALLOCATIONS, allocList);
            }
        }

        return tag;
    }

    /**
     * Load session state from NBT, including frozen budget.
     *
     * <p>Handles both:
     * <ul>
     *   <li>Current-format sessions (with full budget data) — loaded directly</li>
     *   <li>Legacy sessions (without allocation data) — restored with an empty budget
     *       and marked for recalculation</li>
     * </ul>
     */
    public static PlayerGymSession fromNbt(CompoundTag tag) {
        UUID playerUUID = tag.getUUID(TAG_PLAYER_UUID);
        UUID gymUUID = tag.getUUID(TAG_GYM_UUID);
        // Negative stored values load as 0, as do the budget fields below.
        int accumulatedLP = Math.max(0, tag.getInt(TAG_ACCUMULATED_LP));
        long now = System.currentTimeMillis();
        long sessionStartTime = sanitizeTimestamp(tag.getLong(TAG_SESSION_START), now);
        boolean completedLeader = tag.getBoolean(TAG_COMPLETED_LEADER);
        // A captured grant is only meaningful after completion. Without the completed flag it is
        // dropped.
        boolean completionBadgeGrantCaptured =
            completedLeader && tag.getBoolean(TAG_COMPLETION_BADGE_GRANT_CAPTURED);
        BadgeGrantSnapshot completionBadgeGrant = null;
        // A grant stored under another tag type is ignored.
        if (tag.contains(TAG_COMPLETION_BADGE_GRANT, Tag.TAG_COMPOUND)) {
            completionBadgeGrant = BadgeGrantSnapshot
                .fromNbt(tag.getCompound(TAG_COMPLETION_BADGE_GRANT)).orElse(null);
            // Mirrors markLeaderCompleted: a grant for another player or gym, or one without the
            // captured flag, is discarded. Captured set to true with a null grant stays valid and
            // means completion with no badge.
            if (completionBadgeGrant == null
                || !completionBadgeGrantCaptured
                || !playerUUID.equals(completionBadgeGrant.playerUUID())
                || !gymUUID.equals(completionBadgeGrant.gymUUID())) {
                Constants.LOG.warn("[PlayerGymSession] Discarded inconsistent completion badge grant "
                        + "for player {} at gym {}", playerUUID, gymUUID);
                completionBadgeGrant = null;
            }
        }

        // Version history:
        // - 0 (or absent): Legacy format, no budget data
        // - 2: Initial versioned format with full budget persistence
        // - 3: Adds CompletionBonusMultiplier/CompletionBonusApplied
        int sessionVersion = tag.getInt(TAG_SESSION_VERSION);

        // Load claimed blocks
        Set<BlockPos> claimedBlocks = new HashSet<>();
        ListTag blockList = tag.getList(TAG_CLAIMED_BLOCKS, Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag blockTag = blockList.getCompound(i);
            claimedBlocks.add(new BlockPos(
                blockTag.getInt("X"),
                blockTag.getInt("Y"),
                blockTag.getInt("Z")
            ));
        }

        Set<BlockPos> unclaimedPositions = new HashSet<>();
        if (tag.contains(TAG_UNCLAIMED_POSITIONS)) {
            ListTag unclaimedList = tag.getList(TAG_UNCLAIMED_POSITIONS, Tag.TAG_COMPOUND);
            for (int i = 0; i < unclaimedList.size(); i++) {
                CompoundTag posTag = unclaimedList.getCompound(i);
                unclaimedPositions.add(new BlockPos(
                    posTag.getInt("X"), posTag.getInt("Y"), posTag.getInt("Z")));
            }
        }

        // Load frozen budget or mark for recalculation
        int frozenTotal = Math.max(0, tag.getInt(TAG_FROZEN_BUDGET_TOTAL));
        Map<BlockPos, Integer> allocations = new HashMap<>();
        boolean needsRecalc;

        // Try to load current-version budget allocations
        if (tag.contains(TAG_BUDGET_ALLOCATIONS)) {
            ListTag allocList = tag.getList(TAG_BUDGET_ALLOCATIONS, Tag.TAG_COMPOUND);
            for (int i = 0; i < allocList.size(); i++) {
                CompoundTag allocTag = allocList.getCompound(i);
                BlockPos pos = new BlockPos(
                    allocTag.getInt("X"),
                    allocTag.getInt("Y"),
                    allocTag.getInt("Z")
                );
                allocations.put(pos, Math.max(0, allocTag.getInt("LP")));
            }

            // With no allocations and a total of 0, no recalculation is requested. The empty map
            // then rejects every claim until updateFrozenBudget replaces the budget.
            if (allocations.isEmpty() && frozenTotal > 0) {
                // Had a budget total but no allocation data - mark for recalculation
                needsRecalc = true;
            } else {
                // Normal case: budget loaded fine
                needsRecalc = false;
            }
        } else {
            Constants.LOG.info(
                "[PlayerGymSession] Loading legacy session (version {}) for player {} at gym {}. " +
                "Budget will be recalculated on next gym access.",
                sessionVersion, playerUUID, gymUUID
            );
            // Legacy format: no budget data. Mark for recalculation; until then the empty
            // allocation map makes hasAllocation(pos) false, so claims are rejected.
            needsRecalc = true;
        }

        // Load per-bucket LP breakdown (defaults to 0 for legacy sessions that lack these keys)
        int leaderLP = Math.max(0, tag.getInt(TAG_BUDGET_LEADER_LP));
        int trainerLP = Math.max(0, tag.getInt(TAG_BUDGET_TRAINER_LP));
        int puzzleLP = Math.max(0, tag.getInt(TAG_BUDGET_PUZZLE_LP));

        LPBudgetCalculator.LPBudget restoredBudget = new LPBudgetCalculator.LPBudget(
            frozenTotal, Map.copyOf(allocations), leaderLP, trainerLP, puzzleLP);
        // Sessions without the key load with multiplier 1.0, which makes getCompletionBonusLP
        // return 0.
        double completionBonus = tag.contains(TAG_COMPLETION_BONUS)
            ? tag.getDouble(TAG_COMPLETION_BONUS)
            : 1.0D;
        boolean completionBonusApplied = tag.getBoolean(TAG_COMPLETION_BONUS_APPLIED);

        PlayerGymSession session = new PlayerGymSession(playerUUID, gymUUID, claimedBlocks, unclaimedPositions,
            accumulatedLP, sessionStartTime, completedLeader, completionBadgeGrantCaptured,
            completionBadgeGrant, restoredBudget, needsRecalc,
            completionBonus, completionBonusApplied);
        // Restore persisted activity so idle/expiry semantics survive restarts.
        // Older sessions without the key use the session start time;
        // malformed or future timestamps are bounded to now.
        session.lastActivityMs = tag.contains(TAG_LAST_ACTIVITY)
            ? sanitizeTimestamp(tag.getLong(TAG_LAST_ACTIVITY), now)
            : sessionStartTime;
        return session;
    }

    private static int saturatingAdd(int current, int increment) {
        // The sum is computed in long and capped at Integer.MAX_VALUE. Example: MAX_VALUE minus
        // 10, plus 50, gives MAX_VALUE.
        return (int) Math.min((long) Integer.MAX_VALUE, (long) current + increment);
    }

    private static double sanitizeCompletionBonus(double multiplier) {
        // NaN or infinite values become 1.0, and values below 1.0 are raised to 1.0. The
        // multiplier therefore never shrinks accumulated LP.
        return Double.isFinite(multiplier) ? Math.max(1.0D, multiplier) : 1.0D;
    }

    private static long sanitizeTimestamp(long timestamp, long now) {
        // Example: a stored value of 0, a negative value, or one more than five minutes past now
        // is replaced by now. A slightly future timestamp within that skew is kept.
        final long maxFutureSkewMs = 5L * 60L * 1000L;
        return timestamp <= 0L || timestamp > now + maxFutureSkewMs ? now : timestamp;
    }

    @Override
    public String toString() {
        return String.format("PlayerGymSession[player=%s, gym=%s, claimed=%d, lp=%d, age=%dm, leader=%s]",
            playerUUID, gymUUID, claimedBlocks.size(), accumulatedLP, getSessionAgeMinutes(), completedLeader);
    }
}
