/*
 * Checks player gym sessions: claiming and refunding block LP against the budget frozen at
 * creation, ending a session after a leader win with the hourly cap applied, and saving, reloading
 * and expiring sessions into pending rewards. Each test calls open with its config lines, which
 * builds a Tinker gym whose leader and trainer spawners are linked at LEADER and TRAINER and
 * initializes the session manager; close resets the manager and the hourly tracking so no state
 * reaches the next test.
 */
package net.galvalor.brecher_trainers.league;

import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData.PendingReward;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock.BlockType.*;
import static org.junit.jupiter.api.Assertions.*;

class GymSessionTest {
    @TempDir
    Path dir;

    /**
     * The two linked block positions whose LP a session can claim; any other position is unknown
     * to the budget.
     */
    private static final BlockPos LEADER = new BlockPos(0, 70, 0), TRAINER = new BlockPos(1, 70, 0);

    private GymWorld world;
    private GymControllerBlockEntity gym;

    private void open(String... config) throws Exception {
        GymWorld.config(dir, config);
        // The hourly tracking is static state in the awarder, so it is cleared before the world is
        // built as well as after each test.
        BlockLPAwarder.clearHourlyTracking();
        world = new GymWorld();
        gym = world.gym(BlockPos.ZERO, GymType.SANCTIONED, world.player("Owner"),
            LEADER, LEADER_SPAWNER, TRAINER, TRAINER_SPAWNER);
        GymSessionManager.get().initialize(world.server);
    }

    @AfterEach
    void close() {
        GymSessionManager.get().reset();
        BlockLPAwarder.clearHourlyTracking();
    }

    /** A session as getOrCreateSession makes it: the gym's budget frozen, stored in the saved data. */
    private PlayerGymSession session(UUID player, double completionBonus) {
        PlayerGymSession session = new PlayerGymSession(player, gym.getGymUUID(), LPBudgetCalculator.calculate(gym), completionBonus);
        GymSessionSavedData.get(world.server).storeSession(session);
        return session;
    }

    @Test
    void claimsPayOncePerBlockAndRefundsFollowTheFrozenBudget() throws Exception {
        open("tinker_base_reward: 100");
        PlayerGymSession session = session(UUID.randomUUID(), 1.0);
        int trainerLP = session.getFrozenBudget().getLP(TRAINER);

        // A first claim pays exactly the frozen budget's LP for that block; repeat claims and
        // unknown positions are not claimed.
        assertEquals(new PlayerGymSession.ClaimResult(true, trainerLP), session.tryClaimAndAward(TRAINER));
        assertFalse(session.tryClaimAndAward(TRAINER).claimed());
        assertFalse(session.tryClaimAndAward(new BlockPos(9, 9, 9)).claimed());

        // A partial refund keeps the block claimed and a second refund of it is refused.
        assertEquals(10, session.unclaim(TRAINER, 10));
        assertEquals(0, session.unclaim(TRAINER, 10));
        assertTrue(session.hasClaimed(TRAINER));
        // The accumulated total drops by the refunded 10 while the block stays claimed.
        assertEquals(trainerLP - 10, session.getAccumulatedLP());

        // A full refund frees the block to be claimed again; an ended session claims nothing.
        int leaderLP = session.tryClaimAndAward(LEADER).amount();
        // Asking to refund 1000 returns only the leader LP that was claimed, and that full refund
        // frees the block.
        assertEquals(leaderLP, session.unclaim(LEADER, 1000));
        assertTrue(session.tryClaimAndAward(LEADER).claimed());
        session.invalidate();
        // After invalidate even a refund of a claimed block returns 0.
        assertEquals(0, session.unclaim(LEADER, 5));
    }

    @Test
    void offlineCompletionQueuesOneRewardWithTheBonusCutToTheHourlyCap() throws Exception {
        open("tinker_base_reward: 100", "max_lp_per_hour_per_gym: 120");
        ServerPlayer player = world.player("Challenger");
        UUID id = player.getUUID();
        PlayerGymSession session = session(id, 2.0);
        session.tryClaimAndAward(LEADER);
        session.tryClaimAndAward(TRAINER);
        // The awarder reserves each claim against the hourly cap: 100 of 120 is used.
        assertEquals(100, BlockLPAwarder.reserveHourlyBudget(id, gym.getGymUUID(), 100));
        assertTrue(GymSessionManager.get().markLeaderCompleted(player, gym));

        // Asking for an incomplete end cannot undo the leader win; the bonus of 100 is cut to 20.
        assertEquals(0, GymSessionManager.get().endSession(id, gym.getGymUUID(), false, null));
        assertEquals(0, GymSessionManager.get().endSession(id, gym.getGymUUID(), true, null));

        assertFalse(GymSessionManager.get().hasActiveSession(id, gym.getGymUUID()));
        List<PendingReward> rewards = GymSessionManager.get().consumeAllPendingRewards(id);
        assertEquals(1, rewards.size());
        // The expected 120 equals the 100 reserved under the cap plus the 20 of bonus the cap
        // leaves.
        assertEquals(120, rewards.get(0).lp());
        assertTrue(rewards.get(0).completed());
        assertEquals(BadgeDefinitionRegistry.TINKER_BADGE, rewards.get(0).badgeGrant().orElseThrow().badgeId());
        assertEquals("Challenger", rewards.get(0).badgeGrant().orElseThrow().playerName());
        assertFalse(GymSessionManager.get().hasPendingReward(id));
    }

    @Test
    void savedSessionsComeBackAndExpireIntoPendingRewardsForOfflinePlayers() throws Exception {
        open("tinker_base_reward: 100");
        UUID winner = world.player("Winner").getUUID(), quitter = UUID.randomUUID(), settled = UUID.randomUUID();
        PlayerGymSession won = session(winner, 1.0);
        int leaderLP = won.tryClaimAndAward(LEADER).amount();
        GymSessionManager.get().markLeaderCompleted((ServerPlayer) world.level.getEntity(winner), gym);
        int trainerLP = session(quitter, 1.0).tryClaimAndAward(TRAINER).amount();
        session(settled, 1.0);
        GymSessionSavedData saved = GymSessionSavedData.get(world.server);
        saved.queuePendingReward(settled, 5, false, gym.getGymUUID());
        saved.queuePendingReward(settled, 7, false, gym.getGymUUID());

        // Saved to NBT so the test can edit the timestamps before loading, as if the server had
        // been down.
        CompoundTag tag = saved.save(new CompoundTag(), RegistryAccess.EMPTY);
        // Two hours pass while the server is down.
        ListTag players = tag.getList("Sessions", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            ListTag sessions = players.getCompound(i).getList("GymSessions", Tag.TAG_COMPOUND);
            for (int j = 0; j < sessions.size(); j++) {
                // 7 200 000 ms is two hours, set on every session of every player.
                sessions.getCompound(j).putLong("LastActivity", System.currentTimeMillis() - 7_200_000L);
            }
        }
        GymSessionSavedData loaded = GymSessionSavedData.load(tag, RegistryAccess.EMPTY);

        // The session already settled into a pending reward is dropped; the duplicate reward was refused.
        assertNull(loaded.getSessions().get(settled));
        assertEquals(List.of(5), loaded.consumeAllPendingRewards(settled).stream().map(PendingReward::lp).toList());
        PlayerGymSession restored = loaded.getSessions().get(winner).get(gym.getGymUUID());
        assertTrue(restored.hasCompletedLeader());
        assertTrue(restored.hasClaimed(LEADER));
        // The restored winner's leader claim keeps its claimed state, so the leader cannot be
        // claimed a second time.
        assertFalse(restored.tryClaimAndAward(LEADER).claimed());

        // The server reads the file back into its data storage at start-up; nobody has joined yet.
        world.level.getDataStorage().set("brecher_trainers_gym_sessions", loaded);
        GymSessionManager.get().initialize(world.server);
        GymSessionManager.get().cleanupExpiredSessions(world.server);

        // Cleanup leaves no active session, since every restored session was two hours old.
        assertEquals(0, GymSessionManager.get().countActiveSessions());
        PendingReward win = GymSessionManager.get().consumeAllPendingRewards(winner).get(0);
        assertTrue(win.completed());
        // The winner's reward is its leader claim with the badge; the quitter's is its trainer
        // claim, not completed.
        assertEquals(leaderLP, win.lp());
        assertTrue(win.badgeGrant().isPresent());
        PendingReward quit = GymSessionManager.get().consumeAllPendingRewards(quitter).get(0);
        assertFalse(quit.completed());
        assertEquals(trainerLP, quit.lp());
    }
}
