/*
 * Checks how LPBudgetCalculator splits a gym's LP pool over the linked leader, trainer and puzzle
 * blocks, and when the completion multiplier goes above 1. Each test writes league.yaml into its
 * own temp dir through GymWorld.config before building a fresh world, so the values in force are
 * the ones just written. The worked numbers show the split: with a leader the shares are 40, 15
 * per trainer and 7 per puzzle of a 100 pool, and points lost to rounding are handed out so the
 * total always equals the pool.
 */
package net.galvalor.brecher_trainers.league;

import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock.BlockType.*;
import static org.junit.jupiter.api.Assertions.*;

class LPBudgetCalculatorTest {
    /**
     * A fresh directory per test keeps one test's league.yaml from reaching the next.
     */
    @TempDir
    Path dir;

    /**
     * Linked block positions only need to differ from each other and from the controller at y 64.
     */
    private static final BlockPos LEADER = new BlockPos(0, 70, 0);
    private static final BlockPos T1 = new BlockPos(1, 70, 0), T2 = new BlockPos(2, 70, 0), T3 = new BlockPos(3, 70, 0);
    private static final BlockPos P1 = new BlockPos(4, 70, 0), P2 = new BlockPos(5, 70, 0);

    @Test
    void roundingDriftGoesToTheLeaderAndTheWholePoolIsHandedOut() throws Exception {
        GymWorld.config(dir, "tinker_base_reward: 100");
        GymWorld world = new GymWorld();
        GymControllerBlockEntity gym = world.gym(new BlockPos(0, 64, 0), GymType.SANCTIONED, world.player("Owner"),
            LEADER, LEADER_SPAWNER, T1, TRAINER_SPAWNER, T2, TRAINER_SPAWNER, T3, LOCKED_TRAINER_SPAWNER,
            P1, PUZZLE_BLOCK, P2, PUZZLE_BLOCK);

        LPBudgetCalculator.LPBudget budget = LPBudgetCalculator.calculate(gym);

        // 40 + 3 x 15 + 2 x 7 = 99: the one point left over goes to the leader.
        assertEquals(41, budget.getLP(LEADER));
        // T3 is a locked trainer spawner yet gets the same 15 as the plain trainers.
        assertEquals(15, budget.getLP(T3));
        assertEquals(7, budget.getLP(P2));
        assertEquals(100, budget.total());
        // An unlinked position reads as 0 instead of failing.
        assertEquals(0, budget.getLP(new BlockPos(9, 9, 9)));
    }

    @Test
    void withoutLeaderTheSharesAreRenormalisedAndDriftGoesToOneTrainer() throws Exception {
        GymWorld.config(dir, "tinker_base_reward: 100");
        GymWorld world = new GymWorld();
        GymControllerBlockEntity gym = world.gym(new BlockPos(0, 64, 0), GymType.SANCTIONED, world.player("Owner"),
            T1, TRAINER_SPAWNER, T2, TRAINER_SPAWNER, T3, TRAINER_SPAWNER, P1, PUZZLE_BLOCK, P2, PUZZLE_BLOCK);

        LPBudgetCalculator.LPBudget budget = LPBudgetCalculator.calculate(gym);

        // Trainers 75% (25 each), puzzles 25% (12 each); the 1 LP left goes to a single trainer.
        assertEquals(100, budget.total());
        // 75 over three trainers is exactly 25 each, and 25 over two puzzles is 12.5, rounded down
        // to 12 each, so 75 + 24 = 99 and the one missing point goes to a trainer, making 76.
        assertEquals(76, budget.getLP(T1) + budget.getLP(T2) + budget.getLP(T3));
        // Which trainer gets the extra point is not pinned down, only that exactly one has 26.
        assertEquals(1, java.util.stream.Stream.of(T1, T2, T3).filter(t -> budget.getLP(t) == 26).count());
        assertEquals(12, budget.getLP(P1));
    }

    @Test
    void unregisteredGymKeepsItsBlocksButPaysNothing() throws Exception {
        // No lines means plain defaults.
        GymWorld.config(dir);
        GymWorld world = new GymWorld();
        GymControllerBlockEntity gym = world.gym(new BlockPos(0, 64, 0), GymType.UNREGISTERED, world.player("Owner"),
            LEADER, LEADER_SPAWNER, T1, TRAINER_SPAWNER);

        LPBudgetCalculator.LPBudget budget = LPBudgetCalculator.calculate(gym);

        assertEquals(0, budget.total());
        // The unregistered gym still has its linked trainer in the budget, just at zero LP.
        assertTrue(budget.hasAllocation(T1));
        assertEquals(0, budget.getLP(T1));
    }

    @Test
    void firstClearBoostIsFrontierOnlyAndShrunkByTheCap() throws Exception {
        // A base of 100 with a x2.0 first-clear boost, capped at x1.5.
        GymWorld.config(dir, "frontier_base_reward: 100", "first_clear_multiplier: 2.0", "max_multiplier: 1.5");
        GymWorld world = new GymWorld();
        GymControllerBlockEntity frontier = world.gym(new BlockPos(0, 64, 0), GymType.REGISTERED, world.player("A"),
            LEADER, LEADER_SPAWNER);
        GymControllerBlockEntity tinker = world.gym(new BlockPos(50, 64, 0), GymType.SANCTIONED, world.player("B"),
            T1, TRAINER_SPAWNER);

        // A lone Frontier gym ranks in the middle (x1.0): normal 100, boosted min(200, 150) = 150.
        assertEquals(1.5, LPBudgetCalculator.calculateCompletionBonusMultiplier(frontier, true), 1e-9);
        assertEquals(1.0, LPBudgetCalculator.calculateCompletionBonusMultiplier(frontier, false));
        // A SANCTIONED gym gets no boost even on its first clear.
        assertEquals(1.0, LPBudgetCalculator.calculateCompletionBonusMultiplier(tinker, true));
        // Without the boost the whole 100 goes to the lone leader.
        assertEquals(100, LPBudgetCalculator.calculate(frontier).getLP(LEADER));
    }
}
