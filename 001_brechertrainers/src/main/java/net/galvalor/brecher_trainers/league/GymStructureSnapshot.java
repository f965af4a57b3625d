package net.galvalor.brecher_trainers.league;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;

/**
 * Immutable snapshot of a gym's LP-earning structure.
 *
 * @param gymUUID Stable gym UUID
 * @param trainerPositions Immutable set of trainer spawner positions
 * @param lockedTrainerPositions Immutable set of locked trainer spawner positions
 * @param puzzlePositions Immutable set of puzzle block positions
 * @param leaderPosition Leader spawner position (may be null)
 * @param totalBlocks Total LP-earning blocks at snapshot time
 * @param snapshotTimestamp When the snapshot was taken (epoch millis)
 */
public record GymStructureSnapshot(
        UUID gymUUID,
        Set<BlockPos> trainerPositions,
        Set<BlockPos> lockedTrainerPositions,
        Set<BlockPos> puzzlePositions,
        BlockPos leaderPosition,
        int totalBlocks,
        long snapshotTimestamp
) {
    /**
     * Create a new gym structure snapshot from current gym state.
     * Captures all LP-earning block positions at this moment in time.
     *
     * @param gym The gym controller block entity
     * @return Immutable snapshot of the gym structure
     */
    public static GymStructureSnapshot capture(GymControllerBlockEntity gym) {
        Set<BlockPos> trainers = new HashSet<>();
        Set<BlockPos> lockedTrainers = new HashSet<>();
        Set<BlockPos> puzzles = new HashSet<>();
        BlockPos leader = null;

        // Iterate through all linked blocks and categorize by type
        for (GymControllerBlockEntity.LinkedBlock block : gym.getLinkedBlocks()) {
            switch (block.type) {
                case TRAINER_SPAWNER -> trainers.add(block.pos);
                case LOCKED_TRAINER_SPAWNER -> lockedTrainers.add(block.pos);
                case PUZZLE_BLOCK -> puzzles.add(block.pos);
                // If several leader spawners are linked, the last one iterated wins, and the total
                // still counts only one leader.
                case LEADER_SPAWNER -> leader = block.pos;
                default -> {} // Ignore other block types
            }
        }

        // The total is the sum of distinct positions per type plus one for a leader. For example,
        // 3 trainers, 1 locked trainer, 2 puzzles and a leader give 7. A position listed under two
        // types is counted once for each.
        int total = trainers.size() + lockedTrainers.size() + puzzles.size() + (leader != null ? 1 : 0);

        return new GymStructureSnapshot(
            gym.getGymUUID(),
            Collections.unmodifiableSet(trainers),
            Collections.unmodifiableSet(lockedTrainers),
            Collections.unmodifiableSet(puzzles),
            leader,
            total,
            System.currentTimeMillis()
        );
    }

    /**
     * Check if this snapshot contains any LP-earning blocks.
     *
     * @return true if the gym has at least one trainer, locked trainer, puzzle, or leader
     */
    public boolean hasLPBlocks() {
        // This reads the stored count instead of recomputing it from the position sets.
        return totalBlocks > 0;
    }

    /**
     * Check if this snapshot has a leader block.
     *
     * @return true if leader position is set (non-null)
     */
    public boolean hasLeader() {
        return leaderPosition != null;
    }

    /**
     * Get the number of trainers (including locked).
     *
     * @return Count of trainer and locked trainer spawner positions
     */
    public int totalTrainers() {
        return trainerPositions.size() + lockedTrainerPositions.size();
    }

    /**
     * Get all trainer positions (including locked).
     *
     * @return Combined set of all trainer positions
     */
    public Set<BlockPos> allTrainerPositions() {
        Set<BlockPos> all = new HashSet<>(trainerPositions);
        all.addAll(lockedTrainerPositions);
        // A new combined set is built on every call. A position present in both sets appears once.
        return Collections.unmodifiableSet(all);
    }

    /**
     * Check if a position is a valid trainer block in this snapshot.
     *
     * @param pos Position to check
     * @return true if position was a trainer (locked or unlocked) at snapshot time
     */
    public boolean isTrainer(BlockPos pos) {
        return trainerPositions.contains(pos) || lockedTrainerPositions.contains(pos);
    }

    /**
     * Check if a position is the leader block in this snapshot.
     *
     * @param pos Position to check
     * @return true if position was the leader at snapshot time
     */
    public boolean isLeader(BlockPos pos) {
        // This returns false when there is no leader, and also for a null position.
        return leaderPosition != null && leaderPosition.equals(pos);
    }

    /**
     * Check if a position is a puzzle block in this snapshot.
     *
     * @param pos Position to check
     * @return true if position was a puzzle block at snapshot time
     */
    public boolean isPuzzle(BlockPos pos) {
        return puzzlePositions.contains(pos);
    }

    /**
     * Check if a position is any LP-earning block in this snapshot.
     *
     * @param pos Position to check
     * @return true if position is any LP-earning block type at snapshot time
     */
    public boolean isLPBlock(BlockPos pos) {
        return isTrainer(pos) || isLeader(pos) || isPuzzle(pos);
    }
}
