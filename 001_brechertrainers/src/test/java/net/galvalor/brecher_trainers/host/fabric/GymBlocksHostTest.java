/*
 * Builds one gym through a console in @BeforeAll and shares it across every test. Each test runs
 * console lines and asserts on the printed lines, matched by prefixes such as "[host]", "[chat]",
 * "[actionbar]" and "[screen]". World state carries over between tests, so tests give and hold a
 * fresh linker before relinking. A test that switches to a second player joins the owner again at
 * its end.
 */
package net.galvalor.brecher_trainers.host.fabric;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A gym built in the Fabric host's console from its blocks: placing, linking, menus, redstone, resets, ownership, breaking. */
class GymBlocksHostTest {
    @TempDir
    static Path runDir;
    /**
     * One console and world serve all tests, so blocks, links and modes changed by one test are
     * visible to the next.
     */
    static MixinConsole console;

    /** Steve builds a controller, three gym spawners, a standalone spawner, a puzzle, a reset emitter and trigger, a completion trigger and a dispenser. */
    @BeforeAll
    static void build() {
        console = new MixinConsole(runDir);
        // Every block sits at y 64 and is addressed by these coordinates in the tests below.
        console.run("join Steve",
            "place brecher_trainers:gym_controller 0 64 0",
            "place brecher_trainers:gym_trainer_spawner 3 64 0",
            "place brecher_trainers:locked_gym_trainer_spawner 5 64 0",
            "place brecher_trainers:gym_leader_spawner 7 64 0",
            "place brecher_trainers:trainer_spawner 9 64 0",
            "place brecher_trainers:completion_trigger 3 64 5",
            "place brecher_trainers:gym_puzzle_block 5 64 5",
            "place brecher_trainers:gym_reset_block 7 64 5",
            "place brecher_trainers:gym_reset_trigger 9 64 5",
            "place brecher_trainers:gym_reward_dispenser 11 64 5",
            "give brecher_trainers:gym_linker", "hold brecher_trainers:gym_linker");
    }

    /**
     * Returns the latest "[host]" line printed for the "block x y z" query; tests search it for
     * property text such as "linked=true" or "power=15".
     */
    private static String block(int x, int y, int z) { return console.last("[host]", "block " + x + " " + y + " " + z); }

    @Test
    void theLinkerBuffersGymBlocksAndTheControllerLinksThemAndShowsThemInItsMenu() {
        // Seven blocks are clicked while sneaking, which buffers them in the linker. The
        // standalone spawner at 9 64 0 is refused, leaving six for the final unsneaking click on
        // the controller to link.
        List<String> out = console.run("give brecher_trainers:gym_linker", "hold brecher_trainers:gym_linker", "sneak on", "use 3 64 0", "use 5 64 0", "use 7 64 0", "use 9 64 0", "use 5 64 5", "use 7 64 5", "use 9 64 5",
            "sneak off", "use 0 64 0");
        assertTrue(out.contains("[actionbar] Added trainer spawner at (3, 64, 0)"), out::toString);
        assertTrue(out.contains("[chat] Standalone trainer spawners cannot be linked to a gym."), out::toString);
        // The controller's confirmation must be the very last line printed, after all the buffer
        // messages.
        assertEquals("[actionbar] Linked 6 blocks", out.get(out.size() - 1));
        assertTrue(block(3, 64, 0).contains("linked=true"));
        // a reset trigger links itself only to a buffered controller
        assertEquals("[actionbar] No gym controller selected. Shift-click a controller first.", console.last("[actionbar]", "use 9 64 5"));

        out = console.run("hold 8", "use 0 64 0", "tick 2", "screen");
        assertTrue(out.contains("[screen] Gym Controller"), out::toString);
        // The controller's menu must report the same six links that the linker produced.
        assertTrue(out.stream().anyMatch(l -> l.contains("«6 links»")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] Puzzle Block • 5, 64, 5")), out::toString);
        console.run("press 0");
    }

    @Test
    void aPuzzleSolvedFromBelowIsResetByTheControllerWhichPulsesItsEmitters() {
        // Relinks the puzzle and reset emitter first, so this test does not depend on the previous
        // test having run.
        console.run("give brecher_trainers:gym_linker", "hold brecher_trainers:gym_linker", "sneak on", "use 5 64 5", "use 7 64 5", "sneak off", "use 0 64 0");
        // Power goes to 5 62 5, two blocks below the puzzle at 5 64 5, which is the "from below"
        // case the test name refers to.
        console.run("power 5 62 5", "tick 2");
        assertTrue(block(5, 64, 5).contains("solved=true,power=15"));
        assertTrue(block(0, 64, 0).contains("gym_state=ACTIVE"));
        // Removing power from the puzzle's own position afterwards must not undo the solve.
        console.run("unpower 5 64 5", "tick");
        assertTrue(block(5, 64, 5).contains("solved=true,power=0"), "the puzzle stays solved");

        console.run("hold 8", "use 0 64 0", "tick", "press 1", "screen");
        assertEquals("[chat] Gym reset.", console.last("[chat]", "press 0"));
        // Right after the reset the emitter at 7 64 5 reads powered, and the puzzle and controller
        // state go back.
        assertTrue(block(7, 64, 5).contains("powered=true"), "the emitter pulses");
        assertTrue(block(5, 64, 5).contains("solved=false"));
        assertTrue(block(0, 64, 0).contains("gym_state=PRISTINE"));
        // Two more ticks are enough for the pulse to end, so the emitter is a short pulse, not a
        // latch.
        console.run("tick 2");
        assertTrue(block(7, 64, 5).contains("powered=false"), "for a moment only");
    }

    @Test
    void aCompletionTriggerTogglesItsModeAndAnotherPlayerIsRefusedEverywhere() {
        console.run("hold 8");
        assertEquals("[chat] Completion trigger mode: all sources", console.last("[chat]", "use 3 64 5"));
        // Each click on the completion trigger flips its mode, so two clicks return it to "all
        // sources".
        assertEquals("[chat] Completion trigger mode: any source", console.last("[chat]", "use 3 64 5"));

        // Deopping the second player means operator rights cannot bypass the ownership checks that
        // follow.
        console.run("join Alex", "deop Alex", "hold 8");
        assertEquals("[chat] You do not own this.", console.last("[chat]", "use 3 64 5"));
        List<String> out = console.run("use 11 64 5", "tick", "screen");
        // A visitor still opens the dispenser menu, but in the player role rather than the owner
        // role.
        assertTrue(out.contains("[screen] «PLAYER»  «READY»"), "a visitor gets the challenger's dispenser: " + out);
        assertEquals("[chat] You do not own this.", console.last("[chat]", "give brecher_trainers:gym_linker", "hold brecher_trainers:gym_linker", "sneak on", "use 3 64 0", "sneak off"));
        // Joining as the owner again restores the acting player for the rest of the tests.
        console.run("join Steve", "hold 8");
        out = console.run("use 11 64 5", "tick", "screen", "press 0");
        assertTrue(out.contains("[screen] «OWNER»  «READY»"), "the owner stocks it: " + out);
    }

    @Test
    void aLockedSpawnerUnlocksWhilePoweredAndRefusesAChallengerWhileLocked() {
        console.run("hold 8", "pokemon charmander 35", "use 5 64 0");
        // Redstone power on the locked spawner plus two ticks produces the unlock message.
        assertEquals("[chat] The trainer is unlocked!", console.last("[chat]", "power 5 64 0", "tick 2"));
        console.run("unpower 5 64 0", "tick 2");
        // The unlocked state follows the power, so it resets as soon as the signal is gone.
        assertTrue(block(5, 64, 0).contains("unlocked=false"), "losing power locks it again");
        console.run("join Alex", "deop Alex", "pokemon pikachu 40", "hold 8");
        assertEquals("[chat] This trainer is locked. It needs a redstone signal.", console.last("[chat]", "use 5 64 0"));
        // Switching back to the owner keeps later tests acting as the gym's builder.
        console.run("join Steve");
    }

    @Test
    void spawnersTickTheirRulesCardsAndBreakingTheControllerOrphansTheGym() {
        // A second controller and spawner at z -6 keep this test's gym apart from the shared one;
        // the 20 ticks give the spawner time to place its rules card.
        console.run("place brecher_trainers:gym_controller 0 64 -6", "place brecher_trainers:gym_trainer_spawner 3 64 -6",
            "give brecher_trainers:gym_linker", "hold brecher_trainers:gym_linker", "sneak on", "useitem", "use 3 64 -6", "sneak off", "use 0 64 -6", "tick 20");
        // Exactly one text display is expected, three blocks above the spawner at 3 64 -6, so
        // duplicates from repeated ticks would fail it.
        assertEquals(1, console.run("entities").stream().filter(l -> l.contains("minecraft:text_display") && l.endsWith("at 3, 67, -6")).count(),
            "a rules card floats above the spawner");
        assertTrue(block(3, 64, -6).contains("linked=true"));
        console.run("hold 8");
        assertEquals("[host] break: broken", console.last("[host]", "break 0 64 -6"));
        // Breaking the controller leaves the spawner and its block entity in place but sets
        // linked=false, which is the orphaned state.
        assertEquals("[host] 3, 64, -6: Block{brecher_trainers:gym_trainer_spawner}[powered=false,linked=false] with GymTrainerSpawnerBlockEntity", block(3, 64, -6));
    }
}
