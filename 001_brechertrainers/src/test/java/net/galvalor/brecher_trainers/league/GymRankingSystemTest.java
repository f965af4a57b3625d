/*
 * Checks the ranking of Frontier gyms by damped score: tied scores share a percentile, Tinker gyms
 * are left out, leaving the Frontier league re-ranks the rest, and multipliers stay within the
 * configured range. Each test writes its config into a temporary directory through GymWorld.config
 * before creating the world, then builds gyms through gyms(), which stores one metrics record per
 * gym and runs a single ranking pass.
 */
package net.galvalor.brecher_trainers.league;

import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GymRankingSystemTest {
    @TempDir
    Path dir;

    /** Frontier gyms with the given damped scores, plus one Tinker gym scoring higher than all. */
    private static List<GymControllerBlockEntity> gyms(GymWorld world, float... scores) {
        GymRegistrySavedData registry = GymRegistrySavedData.get(world.server);
        List<GymControllerBlockEntity> gyms = new ArrayList<>();
        // The inclusive bound adds one more gym at index scores.length, the Tinker one; gyms stand
        // 100 blocks apart on x, each with its own owner.
        for (int i = 0; i <= scores.length; i++) {
            GymType type = i < scores.length ? GymType.REGISTERED : GymType.SANCTIONED;
            GymControllerBlockEntity gym = world.gym(new BlockPos(i * 100, 64, 0), type, world.player("Owner" + i));
            float score = i < scores.length ? scores[i] : 50f;
            // Only the score varies between gyms; the other metric fields are the same for all, so
            // they cannot affect the order.
            registry.updateMetrics(new GymMetrics(gym.getGymUUID(), 0.5f, 4, 2, 0.5f, score, System.currentTimeMillis()));
            gyms.add(gym);
        }
        // One ranking pass after all metrics are stored; the tests query the results afterwards.
        GymRankingSystem.recalculateAllRankings(world.server);
        return gyms;
    }

    @Test
    void tiedFrontierGymsShareTheirAveragePositionAndTinkerGymsAreNotRanked() throws Exception {
        GymWorld.config(dir);
        GymWorld world = new GymWorld();
        List<GymControllerBlockEntity> gyms = gyms(world, 10f, 8f, 8f, 2f, Float.NaN);

        // Five Frontier gyms, NaN ranking as 0: percentiles 1.0, 0.625, 0.625, 0.25, 0.0.
        assertEquals(1.0f, GymRankingSystem.getPercentileRank(gyms.get(0).getGymUUID(), world.server));
        // The expected values fit a tie-averaged position counted from the bottom divided by count
        // minus one: 0 is position 0, 2 is 1, the two 8s share (2+3)/2 = 2.5, and 10 is 4, giving
        // 0, 0.25, 0.625 and 1.0.
        assertEquals(0.625f, GymRankingSystem.getPercentileRank(gyms.get(1).getGymUUID(), world.server));
        assertEquals(0.625f, GymRankingSystem.getPercentileRank(gyms.get(2).getGymUUID(), world.server));
        assertEquals(1.2f, GymRankingSystem.getGymMultiplier(gyms.get(0)));
        assertEquals(1.1f, GymRankingSystem.getGymMultiplier(gyms.get(1)));
        assertEquals(0.9f, GymRankingSystem.getGymMultiplier(gyms.get(3)));
        assertEquals(0.8f, GymRankingSystem.getGymMultiplier(gyms.get(4)));
        assertEquals(1.0f, GymRankingSystem.getGymMultiplier(gyms.get(5)));
        assertFalse(GymRankingSystem.getRankingDescription(gyms.get(5)).startsWith("Frontier"));

        // Leaving the Frontier league drops the gym and re-ranks the rest: 8, 8, 2, 0.
        gyms.get(0).setGymType(GymType.SANCTIONED);
        assertEquals(1.0f, GymRankingSystem.getGymMultiplier(gyms.get(0)));
        // The same fit with four gyms left: the two 8s share position 2.5 of 3, which is 5/6; the
        // tolerance covers the float division.
        assertEquals(5f / 6f, GymRankingSystem.getPercentileRank(gyms.get(1).getGymUUID(), world.server), 1e-6);
        assertEquals(1.2f, GymRankingSystem.getGymMultiplier(gyms.get(1)));
    }

    @Test
    void multipliersAreHeldInsideTheConfiguredFrontierRange() throws Exception {
        // The narrowed range 0.95 to 1.05 must clamp the top, middle and bottom gyms to 1.05, 1.0
        // and 0.95.
        GymWorld.config(dir, "frontier_min_multiplier: 0.95", "frontier_max_multiplier: 1.05");
        GymWorld world = new GymWorld();
        List<GymControllerBlockEntity> gyms = gyms(world, 9f, 5f, 1f);

        assertEquals(1.05f, GymRankingSystem.getGymMultiplier(gyms.get(0)));
        assertEquals(1.0f, GymRankingSystem.getGymMultiplier(gyms.get(1)));
        assertEquals(0.95f, GymRankingSystem.getGymMultiplier(gyms.get(2)));
    }
}
