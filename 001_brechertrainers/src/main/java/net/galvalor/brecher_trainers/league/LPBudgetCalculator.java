package net.galvalor.brecher_trainers.league;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;

/**
 * Calculates LP budget for a gym based on LEAGUE type and ranking.
 * 
 * <p>Budget system:</p>
 * <ul>
 *   <li>NONE: 0 LP</li>
 *   <li>TINKER: configured base reward</li>
 *   <li>FRONTIER: configured base reward × ranking multiplier</li>
 * </ul>
 * 
 * <p>Distribution strategy:</p>
 * <ul>
 *   <li>40% to Leader</li>
 *   <li>45% split among Trainers</li>
 *   <li>15% split among Puzzles</li>
 * </ul>
 * 
 * <p>Rounding drift goes to Leader first, then Trainer, then Puzzle.</p>
 */
public class LPBudgetCalculator {

    // Budget distribution percentages
    private static final double LEADER_PERCENT = 0.40;   // 40%
    private static final double TRAINER_PERCENT = 0.45;  // 45%
    private static final double PUZZLE_PERCENT = 0.15;   // 15%
    
    /**
     * Result of LP budget calculation containing per-category and per-block allocations.
     */
    public record LPBudget(
        int total,
        Map<BlockPos, Integer> allocations,
        int leaderLP,
        int trainerLP,      // per trainer
        int puzzleLP        // per puzzle
    ) {
        /**
         * Get the LP budget for a specific block position.
         */
        public int getLP(BlockPos pos) {
            return allocations.getOrDefault(pos, 0);
        }
        
        /**
         * Check if a position has any allocation.
         */
        public boolean hasAllocation(BlockPos pos) {
            // An entry can exist with value 0 when a per-block share floors to nothing. This
            // therefore differs from getLP(pos) > 0.
            return allocations.containsKey(pos);
        }
    }
    
    /**
     * Calculate LP allocations for a gym.
     *
     * @param gym The gym controller
     * @return LP budget with per-block allocations
     */
    public static LPBudget calculate(GymControllerBlockEntity gym) {
        GymStructureSnapshot snapshot = gym.getOrCreateSnapshot();
        // The public overloads never apply the first-clear boost.
        return calculate(gym, snapshot, false);
    }
    
    /**
     * Calculate LP allocations for a gym using a pre-built snapshot.
     *
     * @param gym The gym controller
     * @param snapshot The locked structure snapshot
     * @return LP budget with per-block allocations
     */
    public static LPBudget calculate(GymControllerBlockEntity gym, GymStructureSnapshot snapshot) {
        return calculate(gym, snapshot, false);
    }

    /**
     * Calculate the optional first-clear multiplier.
     *
     * @param gym The gym controller
     * @param firstClear Whether this completion is a first-clear completion
     * @return Reward multiplier to apply to completion bonuses
     */
    public static double calculateCompletionBonusMultiplier(GymControllerBlockEntity gym, boolean firstClear) {
        if (!firstClear || gym.getGymType().getLeagueType() != LeagueType.FRONTIER) {
            return 1.0;
        }

        float rankingMultiplier = GymRankingSystem.getGymMultiplier(gym);
        // With no level or server, the gym counts as not showcased.
        boolean showcased = gym.getLevel() != null
            && gym.getLevel().getServer() != null
            && ShowcaseManager.isShowcased(gym.getGymUUID(), gym.getLevel().getServer());
        int normal = calculateRewardPool(LeagueType.FRONTIER, rankingMultiplier, showcased, false);
        int boosted = calculateRewardPool(LeagueType.FRONTIER, rankingMultiplier, showcased, true);

        // The cap applied in calculateRewardPool can shrink the boost, so this ratio may be below
        // the configured first-clear multiplier. With base 100, ranking 1.5, first-clear 2 and cap
        // 2.5: normal is 150 and boosted is min(300, 250) = 250, so the ratio is about 1.67. It is
        // 1.0 when the cap removes the boost or the normal pool is 0.
        return normal > 0 && boosted > normal ? (double) boosted / normal : 1.0;
    }
    
    private static LPBudget calculate(GymControllerBlockEntity gym, GymStructureSnapshot snapshot, boolean firstClear) {
        if (!snapshot.hasLPBlocks()) {
            // Gyms without LP-bearing blocks get an empty budget regardless of league.
            return new LPBudget(0, Map.of(), 0, 0, 0);
        }
        
        LeagueType leagueType = gym.getGymType().getLeagueType();
        // Only FRONTIER uses ranking, and applyRewardMultipliers ignores the multiplier for other
        // leagues anyway.
        float rankingMultiplier = leagueType == LeagueType.FRONTIER
            ? GymRankingSystem.getGymMultiplier(gym)
            : 1.0f;
        boolean showcased = gym.getLevel() != null
            && gym.getLevel().getServer() != null
            && ShowcaseManager.isShowcased(gym.getGymUUID(), gym.getLevel().getServer());

        int baseReward = calculateRewardPool(leagueType, rankingMultiplier, showcased, firstClear);
        
        // Calculate distribution percentages
        double leaderPct = snapshot.hasLeader() ? LEADER_PERCENT : 0;
        double trainerPct = snapshot.totalTrainers() > 0 ? TRAINER_PERCENT : 0;
        double puzzlePct = snapshot.puzzlePositions().size() > 0 ? PUZZLE_PERCENT : 0;
        
        // Redistribute if categories are missing
        double totalPct = leaderPct + trainerPct + puzzlePct;
        if (totalPct == 0) {
            return new LPBudget(0, Map.of(), 0, 0, 0);
        }
        
        // Normalize percentages
        leaderPct /= totalPct;
        trainerPct /= totalPct;
        puzzlePct /= totalPct;
        
        // Calculate base allocations
        int leaderLP = snapshot.hasLeader() ? (int) (baseReward * leaderPct) : 0;
        int trainerPoolLP = (int) (baseReward * trainerPct);
        int puzzlePoolLP = (int) (baseReward * puzzlePct);
        
        // Distribute trainer pool
        int trainerCount = snapshot.totalTrainers();
        int puzzleCount = snapshot.puzzlePositions().size();
        
        int perTrainerLP = trainerCount > 0 ? trainerPoolLP / trainerCount : 0;
        int perPuzzleLP = puzzleCount > 0 ? puzzlePoolLP / puzzleCount : 0;
        
        // Calculate rounding drift
        int allocated = leaderLP + (perTrainerLP * trainerCount) + (perPuzzleLP * puzzleCount);
        // Flooring leaves drift of 0 up to about one less than each block count. With 100 LP, a
        // leader, 3 trainers and 2 puzzles: 40 + 3×15 + 2×7 = 99, so the drift is 1 and the leader
        // gets 41.
        int drift = baseReward - allocated;
        
        // Build allocations map - drift goes to leader first, then trainer, then puzzle
        Map<BlockPos, Integer> allocations = new HashMap<>();
        
        // Leader gets drift priority
        if (snapshot.hasLeader()) {
            // Only non-negative drift is added. Without a leader, the drift falls to the first
            // trainer, then to the first puzzle.
            allocations.put(snapshot.leaderPosition(), leaderLP + Math.max(0, drift));
            if (drift > 0) drift = 0; // Drift absorbed
        }
        
        // Distribute trainer LP (active trainers first, then locked trainers)
        boolean addedDriftToTrainer = false;
        for (BlockPos pos : snapshot.trainerPositions()) {
            if (drift > 0 && !addedDriftToTrainer) {
                // Only the first trainer visited takes the drift. Active trainers are visited
                // before locked ones, so an active trainer gets it when there is one.
                allocations.put(pos, perTrainerLP + drift);
                addedDriftToTrainer = true;
                drift = 0;
            } else {
                allocations.put(pos, perTrainerLP);
            }
        }
        
        // Also give LP to locked trainers
        for (BlockPos pos : snapshot.lockedTrainerPositions()) {
            if (drift > 0 && !addedDriftToTrainer) {
                allocations.put(pos, perTrainerLP + drift);
                addedDriftToTrainer = true;
                drift = 0;
            } else {
                allocations.put(pos, perTrainerLP);
            }
        }
        
        // Distribute puzzle LP
        boolean addedDriftToPuzzle = false;
        for (BlockPos pos : snapshot.puzzlePositions()) {
            if (drift > 0 && !addedDriftToPuzzle) {
                allocations.put(pos, perPuzzleLP + drift);
                addedDriftToPuzzle = true;
                drift = 0;
            } else {
                allocations.put(pos, perPuzzleLP);
            }
        }
        
        // Calculate actual total
        int total = allocations.values().stream().mapToInt(Integer::intValue).sum();
        
        // The leaderLP field excludes any drift, but the leader's map entry includes it. The total
        // is summed from the map, so it reflects what was actually handed out.
        return new LPBudget(total, Map.copyOf(allocations), leaderLP, perTrainerLP, perPuzzleLP);
    }
    
    /**
     * Get the base LP reward for a LEAGUE type.
     */
    public static int getBaseReward(LeagueType leagueType) {
        LeagueConfigSnapshot config = LeagueConfig.get();
        return switch (leagueType) {
            case NONE -> 0;
            case TINKER -> config.tinkerBaseReward;
            case FRONTIER -> config.frontierBaseReward;
        };
    }

    /**
     * Calculate the final LP reward pool for a league and current live Gym modifiers.
     */
    public static int calculateRewardPool(LeagueType leagueType, float frontierRankingMultiplier, boolean showcased) {
        return calculateRewardPool(leagueType, frontierRankingMultiplier, showcased, false);
    }

    public static int calculateRewardPool(LeagueType leagueType, float frontierRankingMultiplier, boolean showcased,
            boolean firstClear) {
        LeagueConfigSnapshot config = LeagueConfig.get();
        return applyRewardMultipliers(
            getBaseReward(leagueType),
            leagueType,
            frontierRankingMultiplier,
            showcased,
            firstClear,
            config.firstClearMultiplier,
            config.maxMultiplier
        );
    }
    
    static int applyRewardMultipliers(int baseReward, LeagueType leagueType, float frontierRankingMultiplier, boolean showcased) {
        LeagueConfigSnapshot config = LeagueConfig.get();
        return applyRewardMultipliers(
            baseReward,
            leagueType,
            frontierRankingMultiplier,
            showcased,
            false,
            config.firstClearMultiplier,
            config.maxMultiplier
        );
    }

    static int applyRewardMultipliers(int baseReward, LeagueType leagueType, float frontierRankingMultiplier,
            boolean showcased, boolean firstClear, double firstClearMultiplier, double maxMultiplier) {
        if (baseReward <= 0 || leagueType == LeagueType.NONE) {
            return 0;
        }

        int reward = baseReward;

        if (leagueType == LeagueType.FRONTIER) {
            // A non-finite ranking multiplier falls back to 1×, and a negative one clamps to 0.
            float safeMultiplier = Float.isFinite(frontierRankingMultiplier)
                ? Math.max(0.0f, frontierRankingMultiplier)
                : 1.0f;
            // Each stage rounds separately: ranking, then showcase ×2, then first-clear. Changing
            // the order can shift the result by rounding.
            reward = multiplyAndRound(reward, safeMultiplier);
        }

        if (showcased) {
            reward = multiplyAndRound(reward, ShowcaseManager.SHOWCASE_MULTIPLIER);
        }

        // First-clear only boosts FRONTIER gyms, even if a caller passes true for another league.
        if (firstClear && leagueType == LeagueType.FRONTIER) {
            double safeMultiplier = Double.isFinite(firstClearMultiplier) ? Math.max(0.0, firstClearMultiplier) : 1.0;
            reward = multiplyAndRound(reward, safeMultiplier);
        }

        // The cap is taken from the unmultiplied base reward and is never below 1×. Ranking,
        // showcase and first-clear together can therefore never push the pool past base ×
        // maxMultiplier.
        double safeCap = Double.isFinite(maxMultiplier) ? Math.max(1.0, maxMultiplier) : 1.0;
        int cappedReward = multiplyAndRound(baseReward, safeCap);
        return Math.max(0, Math.min(reward, cappedReward));
    }

    private static int multiplyAndRound(int value, double multiplier) {
        double product = value * multiplier;
        // Saturates instead of letting the cast wrap or misbehave; a NaN product also maps to
        // MAX_VALUE here.
        if (!Double.isFinite(product) || product >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        // Zero or negative products yield 0, so a reward never goes negative.
        if (product <= 0) {
            return 0;
        }

        return (int) Math.round(product);
    }
    
    /**
     * Format budget summary for logging/display.
     */
    public static String formatBudget(LPBudget budget) {
        StringBuilder sb = new StringBuilder();
        sb.append("Total: ").append(budget.total()).append(" LP\n");
        sb.append("  Leader: ").append(budget.leaderLP()).append(" LP\n");
        sb.append("  Per Trainer: ").append(budget.trainerLP()).append(" LP\n");
        sb.append("  Per Puzzle: ").append(budget.puzzleLP()).append(" LP\n");
        sb.append("  Blocks: ").append(budget.allocations().size());
        return sb.toString();
    }
}
