package net.galvalor.brecher_trainers.league;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.util.ActionBarHelper;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Session-based LP award logic.
 *
 * All LP is awarded through PlayerGymSession, which provides:
 * - Session-per-entry model (one session per player per gym run)
 * - Block-level claim tracking
 * - Duplicate award prevention
 *
 * Puzzle LP is blocked until the player has enough trainer engagement
 * (MIN_ENGAGEMENT_RATIO) or elapsed time (MIN_ENGAGEMENT_TIME_MS).
 */
public class BlockLPAwarder {

    /**
     * Result of an LP award attempt.
     *
     * @param awarded Whether LP was granted
     * @param amount The actual LP amount awarded
     * @param reason Description of the result
     */
    public record AwardResult(boolean awarded, int amount, String reason) {
        /** Create a successful award result */
        public static AwardResult success(int amount, String source) {
            // The block type is stored in the reason field, so a successful result names the kind
            // of objective that paid out.
            return new AwardResult(true, amount, source);
        }

        /** Create a failed award result */
        public static AwardResult failure(String reason) {
            // A failure always reports an amount of 0, whatever was requested.
            return new AwardResult(false, 0, reason);
        }
    }

    /**
     * Tracks LP earned per player per gym per hour for cap enforcement.
     * Key: player UUID -> Gym UUID -> Hour timestamp -> LP earned
     */
    private static final Map<UUID, Map<UUID, Map<Long, Integer>>> hourlyLPTracking =
        new ConcurrentHashMap<>();

    /** Minimum elapsed time before puzzle LP is awarded (1 minute) */
    private static final long MIN_ENGAGEMENT_TIME_MS = 60_000L;

    /** Minimum fraction of trainers that must be defeated for puzzle LP */
    private static final float MIN_ENGAGEMENT_RATIO = 0.5f;

    /** Failure reason when the hourly cap is reached; a leader defeat still counts in that case. */
    static final String CAP_REACHED_REASON = "Hourly LP cap reached";

    // ========== TRAINER LP ==========

    /**
     * Award LP for defeating a gym trainer via the session system.
     *
     * @param player The player who defeated the trainer
     * @param gym The gym controller
     * @param trainerPos The position of the defeated trainer
     * @return AwardResult with success status and LP amount
     */
    public static AwardResult awardTrainerLP(ServerPlayer player, GymControllerBlockEntity gym, BlockPos trainerPos) {
        return awardBlockLP(player, gym, trainerPos, "Trainer", false);
    }

    /**
     * Award LP for completing a gym puzzle via the session system.
     * Respects minimum engagement gate.
     *
     * @param player The player who completed the puzzle
     * @param gym The gym controller
     * @param puzzlePos The position of the completed puzzle
     * @return AwardResult with success status and LP amount
     */
    public static AwardResult awardPuzzleLP(ServerPlayer player, GymControllerBlockEntity gym, BlockPos puzzlePos) {
        // Null inputs fail before any session is created.
        if (player == null || gym == null || puzzlePos == null) {
            return AwardResult.failure("Invalid parameters");
        }

        // Check minimum engagement before awarding puzzle LP
        if (gym.getGymType() != GymType.UNREGISTERED) {
            // The engagement gate applies only to registered gyms, and unregistered gyms are then
            // rejected by awardBlockLP anyway. The session is created here, before the claim, so
            // its age counts toward the time gate.
            PlayerGymSession session = GymSessionManager.get().getOrCreateSession(player, gym);
            // While the session needs budget recalculation, the gate is skipped and the award goes
            // straight to awardBlockLP.
            if (!session.needsBudgetRecalculation()) {
                GymStructureSnapshot snapshot = gym.getOrCreateSnapshot();
                int totalTrainers = snapshot.totalTrainers();
                int claimedTrainers = countClaimedTrainers(session, snapshot);
                long sessionDuration = session.getSessionAgeMs();

                // A gym with zero trainers never passes the gate, so its puzzles never pay and
                // this warning is logged on every attempt.
                if (totalTrainers == 0) {
                    Constants.LOG.warn("Gym {} has no trainers configured - LP award blocked", gym.getGymUUID());
                }

                // For example, 3 of 6 trainers claimed gives 0.5, which meets the ratio. With 2 of
                // 6 (0.33), the award waits until the session is 60 seconds old.
                float engagementRatio = totalTrainers > 0
                    ? (float) claimedTrainers / (float) totalTrainers
                    : 0.0f;
                boolean hasMinEngagement = totalTrainers > 0
                    && (engagementRatio >= MIN_ENGAGEMENT_RATIO
                        || sessionDuration >= MIN_ENGAGEMENT_TIME_MS);

                if (!hasMinEngagement) {
                    // The warning shows 50 percent and 60 seconds, derived from the constants so
                    // the message stays in step with the gate.
                    ActionBarHelper.sendMinEngagementWarning(
                        player,
                        Math.round(MIN_ENGAGEMENT_RATIO * 100),
                        MIN_ENGAGEMENT_TIME_MS / 1000L
                    );
                    return AwardResult.failure("Minimum engagement not met");
                }
            }
        }

        return awardBlockLP(player, gym, puzzlePos, "Puzzle", false);
    }

    /**
     * Award LP for defeating the gym leader via the session system,
     * then finalize the session once the leader is marked completed.
     *
     * @param player The player who defeated the leader
     * @param gym The gym controller
     * @param leaderPos The position of the defeated leader
     * @return AwardResult with success status and LP amount
     */
    public static AwardResult awardLeaderLP(ServerPlayer player, GymControllerBlockEntity gym, BlockPos leaderPos) {
        AwardResult result = awardBlockLP(player, gym, leaderPos, "Leader", true);

        // A leader defeat counts when LP was awarded, and also when only the
        // hourly cap withheld it.
        boolean leaderDefeated = result.awarded() || CAP_REACHED_REASON.equals(result.reason());
        if (leaderDefeated && player != null && gym != null) {
            if (GymSessionManager.get().markLeaderCompleted(player, gym)) {
                finalizeSession(player, gym);
            }
        }

        return result;
    }

    /**
     * Award puzzle LP to all nearby players when a puzzle is solved.
     * This handles cooperative puzzle-solving by giving LP to anyone within range.
     *
     * @param gym The gym controller
     * @param puzzlePos The position of the completed puzzle
     * @param level The server level
     * @param maxDistance Maximum distance to award LP
     * @return Number of players who received LP
     */
    public static int awardPuzzleLPToNearbyPlayers(GymControllerBlockEntity gym, BlockPos puzzlePos,
                                                    ServerLevel level, double maxDistance) {
        if (gym == null || puzzlePos == null || level == null) {
            return 0;
        }

        int awarded = 0;
        UUID gymUUID = gym.getGymUUID();

        for (ServerPlayer player : level.players()) {
            // Check distance from puzzle
            double distance = Math.sqrt(player.blockPosition().distSqr(puzzlePos));
            if (distance > maxDistance) {
                continue;
            }

            // Check if player has a session (must be in the gym)
            var session = GymSessionManager.get().getSession(player.getUUID(), gymUUID);
            // Players without an existing session are skipped, so this path never opens a session
            // for bystanders.
            if (session == null) {
                continue;
            }

            // Attempt to award - session handles dedupe
            AwardResult result = awardPuzzleLP(player, gym, puzzlePos);
            if (result.awarded()) {
                awarded++;
            }
        }

        if (awarded > 0) {
            Constants.LOG.debug("[BlockLPAwarder] Awarded puzzle LP to {} players at {}", awarded, puzzlePos.toShortString());
        }

        return awarded;
    }

    /**
     * Award puzzle LP to all players within default range (64 blocks).
     *
     * @param gym The gym controller
     * @param puzzlePos The position of the completed puzzle
     * @param level The server level
     * @return Number of players who received LP
     */
    public static int awardPuzzleLPToNearbyPlayers(GymControllerBlockEntity gym, BlockPos puzzlePos, ServerLevel level) {
        // Default radius is 64 blocks.
        return awardPuzzleLPToNearbyPlayers(gym, puzzlePos, level, 64.0);
    }

    // ========== INTERNAL: Session-based LP Award ==========

    /**
     * Core LP awarding method using session system.
     *
     * Flow:
     * 1. Get or create session for player (session-per-entry)
     * 2. Claim the block for duplicate prevention
     * 3. Check hourly cap (prevent farming via reset)
     * 4. Award and broadcast
     *
     * @param player The player receiving LP
     * @param gym The gym controller
     * @param blockPos Position of the completed objective
     * @param blockType Type of block (for display/logs)
     * @param isLeader Whether this is the gym leader
     * @return AwardResult describing the award or failure reason
     */
    private static AwardResult awardBlockLP(ServerPlayer player, GymControllerBlockEntity gym,
                                            BlockPos blockPos, String blockType, boolean isLeader) {
        if (player == null || gym == null || blockPos == null) {
            return AwardResult.failure("Invalid parameters");
        }

        if (gym.getGymType() == GymType.UNREGISTERED) {
            return AwardResult.failure("Gym not registered");
        }

        // Record LP-path contact on any existing session
        GymSessionManager.get().touchSession(player.getUUID(), gym.getGymUUID());

        // Get or create session - this handles session-per-entry model
        PlayerGymSession session = GymSessionManager.get().getOrCreateSession(player, gym);

        // An invalid session fails before anything is claimed.
        if (!session.isValid()) {
            return AwardResult.failure("Session expired, please try again");
        }

        // The claim is taken before the hourly cap is checked, so any shortfall from the cap must
        // be released below.
        PlayerGymSession.ClaimResult claim = session.tryClaimAndAward(blockPos);
        if (!claim.claimed()) {
            // Already claimed (duplicate) OR not part of LP economy
            if (session.hasClaimed(blockPos)) {
                return AwardResult.failure("Already claimed");
            }
            return AwardResult.failure("No LP allocation for this block");
        }

        int lpAmount = claim.amount();

        // A zero-LP claim counts as success without touching the hourly budget or showing a
        // message.
        if (lpAmount == 0) {
            return AwardResult.success(0, blockType);
        }

        // Enforce per-hour anti-farming cap, then release any portion that exceeds quota.
        int grantedLP = reserveHourlyBudget(player.getUUID(), gym.getGymUUID(), lpAmount);
        // For example, with a claim of 30 and only 10 left under the cap, 10 is granted and 20 is
        // released so the session matches the reservation.
        if (grantedLP < lpAmount) {
            session.unclaim(blockPos, lpAmount - grantedLP);
        }

        // When nothing is granted, the whole amount has been released. awardLeaderLP matches this
        // reason to still count the leader defeat.
        if (grantedLP <= 0) {
            ActionBarHelper.sendLPCapWarning(player);
            return AwardResult.failure(CAP_REACHED_REASON);
        }

        // Broadcast with cumulative session total
        int sessionTotal = session.getAccumulatedLP();
        ActionBarHelper.sendLPGainWithTotal(player, grantedLP, blockType, sessionTotal);

        Constants.LOG.debug("[BlockLPAwarder] {} earned {} LP (of {} requested) from {} at {}",
            player.getName().getString(), grantedLP, lpAmount, blockType, blockPos.toShortString());

        return AwardResult.success(grantedLP, blockType);
    }

    /**
     * Finalize a player's session at this gym: apply the fast-clear check,
     * end the session and, when the leader was defeated, record the completion.
     */
    public static void finalizeSession(ServerPlayer player, GymControllerBlockEntity gym) {
        if (player == null || gym == null) return;

        UUID gymUUID = gym.getGymUUID();
        PlayerGymSession session = GymSessionManager.get().getSession(player.getUUID(), gymUUID);
        if (session == null) return;

        // Anti-exploit: check for impossibly fast clear times
        long runMs = gym.getRunDurationMs(player.getUUID());
        // A negative run duration skips the fast-clear check.
        if (runMs >= 0) {
            AntiExploitChecker.Result exploitResult = AntiExploitChecker.check(player, gym, runMs);
            // Only multipliers below 1 are applied, so this check never raises LP. Scaling happens
            // before endSession, so the reduced total feeds the dividend and the summary.
            if (exploitResult.multiplier() < 1.0f) {
                session.scaleAccumulatedLP(exploitResult.multiplier());
                MessageHelper.sendWarning(player,
                    "message.brecher_trainers.gym.fast_clear_reduced");
            }
        }

        // Completion comes from the session, so finalizing without a leader defeat ends the
        // session without recording a completion.
        boolean completed = session.hasCompletedLeader();
        int totalLP = GymSessionManager.get().endSession(player.getUUID(), gymUUID, completed, player);

        // Completion, the creator dividend and the sync happen only on the server side and only
        // for a gym with a UUID.
        if (completed && gymUUID != null && gym.getLevel() != null && !gym.getLevel().isClientSide()) {
            gym.recordPlayerCompletion(player.getUUID());
            CreatorDividendAwarder.award(player.server, gym, player.getUUID(), totalLP);
            // Send fresh league data to the completing player
            LeagueDataSyncPacket.sendToPlayer(player);
        }

        // Send completion summary only when leader was defeated
        if (completed && totalLP > 0) {
            ActionBarHelper.sendSessionComplete(player, totalLP, gym.getLeagueDisplayName());
        }
    }

    /**
     * Count how many trainers a player has claimed.
     * Uses GymStructureSnapshot.isTrainer() to ensure only actual trainer blocks
     * are counted, not all objectives (trainers + puzzles).
     */
    private static int countClaimedTrainers(PlayerGymSession session, GymStructureSnapshot snapshot) {
        int count = 0;
        // Only trainer positions count; puzzle claims do not raise the ratio.
        for (BlockPos pos : session.getClaimedBlocks()) {
            if (snapshot.isTrainer(pos)) {
                count++;
            }
        }
        return count;
    }

    // ========== ANTI-FARMING: Hourly Cap ==========

    /**
     * Atomically reserve budget for an LP award against the per-hour cap.
     * Returns the amount actually granted — may be less than {@code requested}
     * when the cap would otherwise overshoot. Callers must release the delta
     * via {@link PlayerGymSession#unclaim} to keep claim and reservation
     * consistent.
     *
     * Tracking is per gym (not global).
     *
     * @param playerUUID The player
     * @param gymUUID    The gym where LP was earned
     * @param requested  Amount of LP being claimed
     * @return           Amount actually granted (0..requested)
     */
    static int reserveHourlyBudget(UUID playerUUID, UUID gymUUID, int requested) {
        // A cap of 0 or less disables it: everything is granted and nothing is tracked. A
        // non-positive request returns 0 without creating entries.
        int maxLP = LeagueConfig.get().maxLPPerHourPerGym;
        if (maxLP <= 0) return requested;
        if (requested <= 0) return 0;

        // Buckets are fixed clock hours, not a rolling window, so up to twice the cap can be
        // earned across an hour boundary.
        long hour = System.currentTimeMillis() / 3_600_000L;

        // Get or create player map for this gym
        Map<Long, Integer> hourMap = hourlyLPTracking
                .computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(gymUUID, k -> new ConcurrentHashMap<>());

        // A one-element array lets the lambda report the grant back.
        int[] granted = {0};
        // compute on a ConcurrentHashMap is atomic per key, so two concurrent awards cannot both
        // take the same remaining budget.
        hourMap.compute(hour, (h, current) -> {
            int curr = current == null ? 0 : current;
            // With a cap of 100, 90 used and 30 requested, 10 is allowed and 100 is stored. If
            // usage already exceeds the cap, the max with 0 grants nothing.
            int allow = Math.max(0, Math.min(requested, maxLP - curr));
            granted[0] = allow;
            return curr + allow;
        });
        return granted[0];
    }

    /**
     * Clear all tracking data.
     */
    public static void clearHourlyTracking() {
        // This clears the same data as resetHourlyTracking, without logging.
        hourlyLPTracking.clear();
    }

    /**
     * Reset all hourly LP tracking data.
     * Clears all player tracking data across all gyms.
     */
    public static void resetHourlyTracking() {
        // This counts player entries, not hour entries.
        int entries = hourlyLPTracking.size();
        hourlyLPTracking.clear();
        if (entries > 0) {
            Constants.LOG.info("[BlockLPAwarder] Reset hourly tracking ({} player entries cleared)", entries);
        }
    }

    /**
     * Periodic cleanup of stale tracking entries.
     * Removes hour entries older than the previous hour to prevent unbounded memory growth.
     */
    public static void periodicCleanup() {
        long currentHour = System.currentTimeMillis() / 3_600_000L;
        int entriesRemoved = 0;

        // Iterate all players and their gyms, removing stale hour entries
        var playerIter = hourlyLPTracking.entrySet().iterator();
        while (playerIter.hasNext()) {
            var playerEntry = playerIter.next();
            Map<UUID, Map<Long, Integer>> gymMap = playerEntry.getValue();

            var gymIter = gymMap.entrySet().iterator();
            while (gymIter.hasNext()) {
                var gymEntry = gymIter.next();
                Map<Long, Integer> hourMap = gymEntry.getValue();

                int sizeBefore = hourMap.size();
                // The current and previous hour are kept; anything older is dropped.
                hourMap.keySet().removeIf(hour -> hour < currentHour - 1);
                entriesRemoved += sizeBefore - hourMap.size();

                // Remove empty gym entries
                if (hourMap.isEmpty()) {
                    // Empty maps are removed; computeIfAbsent recreates them on the next award.
                    gymIter.remove();
                }
            }

            // Remove empty player entries
            if (gymMap.isEmpty()) {
                playerIter.remove();
            }
        }

        if (entriesRemoved > 0) {
            Constants.LOG.debug("[BlockLPAwarder] Periodic cleanup removed {} stale hour entries", entriesRemoved);
        }
    }

    /**
     * Get the total number of hour tracking entries.
     * Useful for monitoring and diagnostics.
     *
     * @return Total hour entry count across all players/gyms
     */
    public static int getTrackingEntryCount() {
        // Sums hour entries across every player and gym.
        return hourlyLPTracking.values().stream()
            .flatMap(gymMap -> gymMap.values().stream())
            .mapToInt(Map::size)
            .sum();
    }

    /**
     * Get the number of players being tracked.
     * Useful for monitoring and diagnostics.
     *
     * @return Number of unique players with LP tracking data
     */
    public static int getTrackedPlayerCount() {
        return hourlyLPTracking.size();
    }
}
