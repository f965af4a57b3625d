/*
 * Turns a standalone server into a proxy satellite of another catalog by editing league.yaml and
 * restarting. Then checks that breaking a gym block, or using a gym block item, is refused with a
 * chat message and leaves the world unchanged. It also checks that a player whose data was saved
 * under the old catalog is disconnected on join.
 */
package net.galvalor.brecher_trainers.host.fabric;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A server started as a proxy satellite (league.yaml's deployment_mode) owns no gym world: gym blocks stay unbroken and gym block items unused; a player of another catalog is kicked. */
class GymSatelliteHostTest {
    @TempDir
    Path runDir;

    @Test
    void aSatelliteRefusesBreakingAGymBlockAndPlacingOne() throws IOException {
        MixinConsole console = new MixinConsole(runDir);
        // Kim joins once before the switch, so Kim's league data is saved under the standalone
        // catalog.
        console.run("join Kim", "leave");
        Path league = runDir.resolve("config/brecher_trainers/league.yaml");
        Files.writeString(league, Files.readString(league).replace("deployment_mode: STANDALONE", "deployment_mode: PROXY_SATELLITE")
            .replace("catalog_identity: \"default\"", "catalog_identity: \"kanto\""));
        String refused = "[chat] This action can only be done on the server that owns this world.";
        // The restart makes the server read the edited league.yaml.
        List<String> out = console.run("restart", "join Rita", "place brecher_trainers:gym_controller 0 64 5", "break 0 64 5");
        assertTrue(out.containsAll(List.of("[host] break: refused", refused)), out::toString);
        assertEquals(refused, console.last("[chat]", "give brecher_trainers:gym_puzzle_block", "hold brecher_trainers:gym_puzzle_block", "use 0 64 5"));
        // Nothing appears on top of the controller, so the puzzle block was not placed at 0 65 5.
        assertTrue(console.last("[host]", "block 0 65 5").endsWith("Block{minecraft:air}"), "nothing is placed");
        List<String> kicked = console.run("join Kim", "inventory");
        assertTrue(kicked.stream().anyMatch(l -> l.startsWith("[disconnected] Your league data (")), "Kim's data was stamped with the standalone catalog: " + kicked);
        // After the disconnect the console acts as no player, so "inventory" prints this error.
        assertEquals("[error] No player has joined (join <name>)", kicked.get(kicked.size() - 1), "the console no longer acts as Kim");
        console.run("stop");
    }
}
