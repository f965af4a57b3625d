/*
 * Plays a built gym's trainer battles on the Fabric host through console commands, checking the
 * chat, action-bar, screen, entity and block-state lines each scenario prints. Each test builds a
 * fresh gym in its own temporary run directory through gym(), drives it with run and challenge,
 * and sends "stop" in a finally block so a failed assertion still shuts the game down. Where the
 * console prints nothing useful, tests read the server's level, the gym registry, the saved region
 * file or the client skin cache directly. Positions are "x y z" strings: trainer spawners at 4 64
 * 0 and 4 64 3, the leader's spawner at -4 64 0 and the controller at 0 64 5.
 */
package net.galvalor.brecher_trainers.host.fabric;

import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.client.SkinDataClientCache;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.game.BattleControl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Trainer battles on the Fabric host, played through the console: a built gym challenged, won, fled, refused, left mid-run, saved mid-battle, its trainer killed (its skin dropped by the client), its preview dropped by a dimension change; templates and standalone trainers. */
class TrainerBattlesHostTest {
    /**
     * An instance field, so with JUnit's default per-method lifecycle every test gets its own
     * empty directory and no world or saved data carries over between tests.
     */
    @TempDir
    Path runDir;

    /**
     * Fails at once, with the whole build output as the message, if the registration line is
     * missing, so later assertions never run against a half-built gym. The caller owns the
     * returned console and must stop it.
     */
    private GymConsole gym() {
        GymConsole console = new GymConsole(runDir);
        List<String> built = console.buildGymAndJoin();
        assertTrue(built.contains("[chat] Gym \"Rock Gym\" registered!"), built::toString);
        return console;
    }

    @Test
    void aChallengerBeatsTheTrainersAndTheLeaderAndGetsTheLpTheBadgeAndTheRanking() {
        GymConsole gym = gym();
        try {
            assertTrue(gym.challenge("4 64 0").contains("[chat] Challenger's Trainer: Let's battle!"));
            assertTrue(gym.run("battle win").contains("[actionbar] +26 LP (Trainer) - session total: 26 LP"));
            // A won battle leaves the spawner block powered; the flee test expects the opposite
            // state.
            assertTrue(gym.game.server().overworld().getBlockState(new BlockPos(4, 64, 0)).getValue(BlockStateProperties.POWERED));
            List<String> frame = gym.run("tick", "draw");
            // Looks for a dust particle whose position starts at x 4 in the frame drawn one tick
            // after the win.
            assertTrue(frame.stream().anyMatch(line -> line.startsWith("[particle] dust ") && line.contains(" at 4.")), "the beaten spawner sparkles: " + frame);
            gym.challenge("4 64 3");
            assertTrue(gym.run("battle win").contains("[actionbar] +26 LP (Trainer) - session total: 52 LP"));
            gym.run("power -4 64 0");
            gym.challenge("-4 64 0");
            List<String> won = gym.run("battle win", "tick 5");
            assertTrue(won.containsAll(List.of("[actionbar] +48 LP (Leader) - session total: 100 LP",
                "[chat] You earned the Frontier Badge from Rock Gym!", "[chat] Gym complete! You earned 200 LP at Rock Gym.")), won::toString);
            List<String> after = gym.run("/gym points", "inventory");
            // The gym badge is expected in inventory slot 0 with a count of 1, next to the points
            // and completion count.
            assertTrue(after.containsAll(List.of("[chat] Current: 200 LP", "[chat] Gyms Completed: 1 (1 unique)", "[host] *0: 1 brecher_trainers:gym_badge")), after::toString);
            List<String> ranking = gym.run("/gym debug ranking");
            assertTrue(ranking.stream().anyMatch(line -> line.contains("Rock Gym")), ranking::toString);
            // the owner was offline: the creator dividend waits for the login
            assertTrue(gym.run("join Owner").contains("[chat] You received 20 LP from players clearing your gyms while you were away."));
            // the completion armed the auto-reset; a reset by hand disarms it
            UUID gymId = ((GymControllerBlockEntity) gym.game.server().overworld().getBlockEntity(new BlockPos(0, 64, 5))).getGymUUID();
            // The registry is read straight from the server because the reset timer is not printed
            // anywhere; a positive time means the completion armed it.
            GymRegistrySavedData registry = GymRegistrySavedData.get(gym.game.server());
            assertTrue(registry.getTimeUntilReset(gymId) > 0);
            // Holding slot 8, opening the controller at 0 64 5 and pressing 1 then 0 on its screen
            // is the manual reset; the timer must then read 0.
            assertTrue(gym.run("hold 8", "use 0 64 5", "tick", "press 1", "press 0").contains("[chat] Gym reset."));
            assertEquals(0, registry.getTimeUntilReset(gymId));
        } finally {
            gym.run("stop");
        }
    }

    @Test
    void aTeamThatBreaksTheRulesIsRefusedAndShownTheRules() {
        GymConsole gym = gym();
        try {
            gym.run("pokemon clear");
            List<String> out = gym.challenge("4 64 0");
            assertTrue(out.contains("[actionbar] Your team does not meet this gym's rules."), out::toString);
            assertNull(BattleControl.battleOf(gym.game.player()));
            assertTrue(gym.run("screen").contains("[screen] «You have no Pokémon in your party.»"));
        } finally {
            gym.run("stop");
        }
    }

    @Test
    void aFledBattleFreesTheTrainerWithoutProgressAndAPlayerLeavingMidRunIsPaidTheIncompleteRun() {
        GymConsole gym = gym();
        try {
            gym.challenge("4 64 0");
            assertTrue(gym.run("battle flee").contains("[host] battle ended (flee)"));
            assertFalse(gym.game.server().overworld().getBlockState(new BlockPos(4, 64, 0)).getValue(BlockStateProperties.POWERED));
            List<String> entities = gym.run("tick 5", "entities");
            // Matches the bare "brecher_trainer" text, so any trainer entity still listed fails
            // the check.
            assertTrue(entities.stream().noneMatch(line -> line.contains("brecher_trainer")), entities::toString);

            gym.challenge("4 64 0");
            gym.run("battle win", "leave", "join Challenger");
            // 26 LP for the trainer, with the incomplete-run penalty
            assertTrue(gym.run("/gym points").contains("[chat] Current: 23 LP"));
        } finally {
            gym.run("stop");
        }
    }

    @Test
    void aTemplateTrainerAndAStandaloneTrainerBattleAndTheStandaloneOneCoolsDown() {
        GymConsole gym = gym();
        try {
            assertTrue(gym.run("/trainer spawn brecher_trainers:test_template").get(0).startsWith("[chat] Spawned trainer template brecher_trainers:test_template"));
            List<String> entities = gym.run("entities");
            assertTrue(entities.stream().anyMatch(line -> line.endsWith("\"Test Trainer\" at 0, 64, 0")), entities::toString);
            // The entity id is the second space-separated word of the "entities" line.
            String id = entities.stream().filter(line -> line.contains("Test Trainer")).findFirst().orElseThrow().split(" ")[1];
            assertTrue(gym.run("useentity " + id, "tick 1").contains("[chat] Test Trainer: Let's battle!"));
            assertNotNull(BattleControl.battleOf(gym.game.player()));
            gym.run("battle win");

            gym.run("place brecher_trainers:trainer_spawner 2 64 -3", "use 2 64 -3");
            List<String> standalone = gym.challenge("2 64 -3");
            standalone.addAll(gym.run("battle win", "use 2 64 -3"));
            assertTrue(standalone.contains("[chat] Challenger's Trainer: Let's battle!"));
            // Accepts 5:00 down to 4:50, since a few ticks may pass between the win and the second
            // right-click.
            assertTrue(standalone.stream().anyMatch(line -> line.matches("\\[actionbar] Trainer on cooldown: (5:00|4:5\\d)")), standalone::toString);
        } finally {
            gym.run("stop");
        }
    }

    @Test
    void aWorldSavedMidBattleLeavesOutTheChallengersBattleCloneButKeepsTheTrainersPokemon() throws IOException {
        GymConsole gym = gym();
        try {
            // the owner turns on the first trainer's level cap (50): the challenger's Pikachu 60 battles as a Lv50 battle clone
            gym.run("join Owner", "sneak on", "use 4 64 0", "tick 2", "press 33", "tick 2", "press 45", "sneak off", "join Challenger", "pokemon clear", "pokemon pikachu 60");
            assertTrue(gym.challenge("4 64 0").contains("[actionbar] Battle started: Lv50 Cap"));
            List<String> out = gym.run("entities", "save");
            assertTrue(out.stream().anyMatch(line -> line.contains("cobblemon:pokemon \"Pikachu\"")), out::toString);
            assertTrue(out.stream().anyMatch(line -> line.contains("cobblemon:pokemon \"Charmander\"")), out::toString);
            List<String> saved = new ArrayList<>();
            // Reads the saved entity list straight from the world folder's compressed NBT file,
            // pairing each entity's id with its Pokemon compound's Species; entities without that
            // compound still get a line, so the list covers everything saved.
            for (Tag entity : NbtIo.readCompressed(gym.game.worldFolder().resolve("region/chunks.dat")).getList("Entities", Tag.TAG_COMPOUND)) {
                saved.add(((CompoundTag) entity).getString("id") + " " + ((CompoundTag) entity).getCompound("Pokemon").getString("Species"));
            }
            assertTrue(saved.contains("cobblemon:pokemon cobblemon:charmander") && !saved.contains("cobblemon:pokemon cobblemon:pikachu"), saved::toString);

            List<String> restarted = gym.run("restart", "join Challenger", "entities");
            assertTrue(restarted.stream().noneMatch(line -> line.contains("cobblemon:pokemon")), restarted::toString);
        } finally {
            gym.run("stop");
        }
    }

    @Test
    void aTrainerKilledMidBattleStopsItAndFreesItsSpawnerWithoutADefeat() {
        GymConsole gym = gym();
        try {
            // The owner uses the mask item on the first spawner before the challenger comes back;
            // two ticks pass so the change is in place before the challenge.
            gym.run("join Owner", "give brecher_trainers:ogrepon_mask", "hold brecher_trainers:ogrepon_mask", "use 4 64 0", "join Challenger", "tick 2");
            gym.challenge("4 64 0");
            List<String> entities = gym.run("entities");
            String trainer = entities.stream().filter(line -> line.contains("brecher_trainers:brecher_trainer")).findFirst().orElseThrow().split(" ")[1];
            // The client-side skin cache is keyed by the entity's integer id, hence the parse of
            // the id word.
            assertTrue(SkinDataClientCache.contains(Integer.parseInt(trainer)), "the client has the trainer's skin");
            assertTrue(gym.run("kill " + trainer).contains("[host] Challenger's Trainer died"));
            assertFalse(SkinDataClientCache.contains(Integer.parseInt(trainer)), "and drops it as the trainer leaves its level");
            assertNull(BattleControl.battleOf(gym.game.player()));
            assertFalse(gym.game.server().overworld().getBlockState(new BlockPos(4, 64, 0)).getValue(BlockStateProperties.POWERED));
            // Right-clicking the spawner again must spawn a new trainer, proving the killed
            // trainer no longer holds it.
            assertTrue(gym.run("use 4 64 0").contains("[chat] A trainer appeared!"), "the spawner is free for a new trainer");
        } finally {
            gym.run("stop");
        }
    }

    @Test
    void aDimensionChangeDropsTheTeamPreviewsChallenge() {
        GymConsole gym = gym();
        try {
            // the owner turns on "Show team preview": right-clicking the trainer shows its team, and the rules screen's Challenge then starts that battle
            gym.run("join Owner", "sneak on", "use 4 64 0", "tick 2", "press 34", "tick 2", "press 45", "sneak off", "join Challenger", "pokemon clear", "pokemon pikachu 40");
            gym.challenge("4 64 0");
            gym.run("dimension minecraft:the_nether", "dimension minecraft:overworld", "sneak on", "use 4 64 0", "sneak off");
            assertTrue(gym.run("press 3").contains("[actionbar] A trainer from this spawner is already battling."));
            assertNull(BattleControl.battleOf(gym.game.player()));
        } finally {
            gym.run("stop");
        }
    }

    @Test
    void theRulesScreensChallengeButtonSendsTheChallenge() {
        GymConsole gym = gym();
        try {
            gym.run("sneak on", "use 4 64 3", "sneak off");
            assertTrue(gym.run("screen").contains("[screen] [2] Close  [3] Challenge"));
            assertTrue(gym.run("press 3").contains("[chat] A trainer appeared!"));
        } finally {
            gym.run("stop");
        }
    }
}
