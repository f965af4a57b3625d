/*
 * Exercises the mod's items and the league vendor through a console on a gym built once in
 * @BeforeAll: a controller and two trainer spawners owned by the first player. The helper use
 * gives and holds an item, then returns the last bracketed line printed. slotOf finds the hotbar
 * slot of a named item by searching the inventory listing. Tests share the world, so some restore
 * what they change, for example switching back to survival or back to operator. The last test
 * follows a vendor tick by tick through the entity listing to check her wandering.
 */
package net.galvalor.brecher_trainers.host.fabric;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's items and the league vendor used in the Fabric host's console on Steve's gym. */
class GymItemsHostTest {
    @TempDir
    static Path runDir;
    /**
     * Shared by all tests, so items given and blocks placed by one test stay in the world for the
     * others.
     */
    static MixinConsole console;

    @BeforeAll
    static void build() {
        console = new MixinConsole(runDir);
        console.run("join Steve", "place brecher_trainers:gym_controller 0 64 0",
            "place brecher_trainers:gym_trainer_spawner 3 64 0", "place brecher_trainers:gym_trainer_spawner 5 64 0");
    }

    /**
     * Gives and holds the item, then runs the lines and returns the last printed line starting
     * with "[", whatever its channel.
     */
    private static String use(String item, String... lines) {
        console.run("give " + item, "hold " + item);
        return console.last("[", lines);
    }

    /** The hotbar slot of the item whose inventory line ends with the text (e.g. its name). */
    private static String slotOf(String end) {
        // The regex keeps only the digits after "[host] ", one character and before the colon. For
        // a line "[host] #4: … "Brock"" it returns "4". orElseThrow fails the test if no line ends
        // with the text.
        return console.run("inventory").stream().filter(l -> l.endsWith(end)).findFirst().orElseThrow().replaceAll("\\[host] .(\\d+):.*", "$1");
    }

    @Test
    void theLeagueWandCyclesTheGymTypeForTheOwner() {
        // The wand steps through three gym types in a fixed cycle, and the third click returns to
        // Unregistered.
        assertEquals("[chat] Gym type changed: Unregistered -> Registered (Frontier League)", use("brecher_trainers:league_wand", "use 0 64 0"));
        assertEquals("[chat] Gym type changed: Registered -> Sanctioned (Tinker League)", console.last("[chat]", "use 0 64 0"));
        assertEquals("[chat] Gym type changed: Sanctioned -> Unregistered (None League)", console.last("[chat]", "use 0 64 0"));
    }

    @Test
    void theConfigWandCopiesOneSpawnerAndPastesOnAnother() {
        // Places a third spawner and saves a two-Pokémon party into it, so the copied settings
        // below have a team of 2.
        console.run("place brecher_trainers:gym_trainer_spawner 7 64 0", "pokemon clear", "pokemon charmander 35", "pokemon squirtle 35", "hold 8", "use 7 64 0");
        use("brecher_trainers:config_wand");
        // A sneaking click copies; the tooltip then shows what the wand holds.
        assertEquals("[actionbar] Settings copied.", console.last("[actionbar]", "sneak on", "use 7 64 0", "sneak off"));
        List<String> tooltip = console.run("tooltip");
        assertTrue(tooltip.containsAll(List.of("[tooltip] Format: Singles", "[tooltip] Team: 2 Pokemon")), tooltip::toString);
        assertEquals("[actionbar] Settings pasted.", console.last("[actionbar]", "use 5 64 0"));
        // the spawner's refusal ends the click: the wand does not tell again
        List<String> refused = console.run("deop Steve", "use 5 64 0", "op Steve");
        // Only one actionbar line may appear, so the spawner's refusal must stop the wand from
        // adding its own message.
        assertEquals(List.of("[actionbar] You need creative mode or operator rights to use the Config Wand."),
            refused.stream().filter(l -> l.startsWith("[actionbar]")).toList());
    }

    @Test
    void spawnerHeldItemsAskTheOwnerAndRefuseAVisitor() {
        assertEquals("[chat] Nothing to reset.", use("brecher_trainers:reset_wand", "use 3 64 0"));
        // An unrenamed name tag is refused with a hint instead of naming the trainer.
        assertEquals("[chat] Rename the name tag in an anvil first. Use \"reset\" to clear the name.", use("minecraft:name_tag", "use 3 64 0"));
        assertEquals("[chat] Trainer skin set to your own skin.", use("brecher_trainers:ogrepon_mask", "use 3 64 0"));
        assertTrue(console.run("inventory").stream().noneMatch(l -> l.contains("ogrepon_mask")), "the mask is used up");
        // A creative owner wearing the visor is a visitor to his own gym.
        assertEquals("[chat] You do not own this.", use("brecher_trainers:masquerade_visor", "gamemode creative", "place brecher_trainers:completion_trigger 3 64 5", "use 3 64 5"));
        // Back in survival without the visor, the owner is recognised again and the trigger
        // toggles.
        console.run("gamemode survival");
        assertEquals("[chat] Completion trigger mode: all sources", console.last("[chat]", "hold 8", "use 3 64 5"));
    }

    @Test
    void aNamedNameTagNamesTheTrainerAndNamedPaperStillSetsASkinWithAWarning() {
        // Each item is given with count 1 and a custom name, which slotOf later finds through the
        // quoted name.
        console.run("give minecraft:name_tag 1 Brock", "give minecraft:paper 1 youngster");
        assertEquals("[chat] Trainer name set to Brock.", console.last("[chat]", "hold " + slotOf("\"Brock\""), "use 5 64 0"));
        List<String> out = console.run("hold " + slotOf("\"youngster\""), "use 5 64 0");
        assertTrue(out.containsAll(List.of("[chat] Trainer appearance set to Youngster.", "[chat] Named paper is deprecated. Use an Ogrepon Mask instead.")), out::toString);
        // No inventory line contains a quote, so neither named item is left.
        assertTrue(console.run("inventory").stream().noneMatch(l -> l.contains("\"")), "both are used up");
    }

    @Test
    void aGymBlocksItemShowsItsDescriptionInTheTooltip() {
        assertEquals(List.of("[tooltip] Gym Controller", "[tooltip] The main hub of a Gym."),
            console.run("give brecher_trainers:gym_controller", "hold brecher_trainers:gym_controller", "tooltip").stream().filter(l -> l.startsWith("[tooltip]")).toList());
    }

    @Test
    void theSpawnEggPlacesAVendorWhoseShopListsItsTradesAndTheirLpPrice() {
        use("brecher_trainers:league_vendor_spawn_egg", "use 0 63 3");
        List<String> entities = console.run("entities");
        // The second space-separated token of this entity line is used as the entity id for
        // useentity below.
        String vendor = entities.stream().filter(l -> l.contains("brecher_trainers:league_vendor \"League Vendor\" at 0, 63, 3")).findFirst().orElseThrow();
        assertTrue(console.run("inventory").stream().noneMatch(l -> l.contains("spawn_egg")), "one egg is used");
        List<String> out = console.run("hold 8", "useentity " + vendor.split(" ")[1], "tick 2", "screen");
        assertTrue(out.contains("[screen] League Vendor"), out::toString);
        assertTrue(out.contains("[screen] «0 LP»"), out::toString);
        // With 0 LP, the first trade is listed as disabled.
        assertTrue(out.stream().anyMatch(l -> l.contains("[1] Need LP (disabled)")), "with no LP nothing can be bought: " + out);
        console.run("press 0");
    }

    /** Where Wanda is after the next tick, as x and z blocks from her home (40, 64, 40). */
    private static int[] wandaAfterTick() {
        // Each call advances one tick and reads Wanda's position from the entity listing.
        String line = console.run("tick", "entities").stream().filter(l -> l.contains("\"Wanda\" at ")).findFirst().orElseThrow();
        // Everything up to " at " is stripped, leaving "x, y, z". A line ending in "at 43, 64, 38"
        // gives {3, -2}; y is ignored.
        String[] at = line.replaceAll(".* at ", "").split(", ");
        return new int[] {Integer.parseInt(at[0]) - 40, Integer.parseInt(at[2]) - 40};
    }

    @Test
    void aVendorPastItsWanderRadiusStrollsTowardsHomeAndWithRadiusZeroStaysThere() {
        // The radius is appended to this command, first 3 and later 0.
        String modify = "/vendor modify @e[type=brecher_trainers:league_vendor,name=Wanda,limit=1] wander ";
        console.run("/vendor spawn 40 64 40 basic_shop Wanda", modify + "3");
        // A stroll she starts from a standstill (12 ticks in one block: walking crosses one sooner) 4 blocks out or more, so
        // over 3 from home, first steps towards home.
        int[] was = {0, 0};
        // still counts consecutive ticks without a move, and checked counts the strolls verified
        // so far; three are required.
        int still = 0, checked = 0;
        for (int ticks = 0; checked < 3; ticks++) {
            // Bounds the loop so a vendor that never moves fails the test instead of hanging it.
            assertTrue(ticks < 20_000, "Wanda stopped strolling");
            int[] now = wandaAfterTick();
            if (Arrays.equals(now, was)) {
                still++;
                continue;
            }
            // A move is checked only if it follows at least 12 still ticks, meaning a fresh
            // stroll, from 4 or more blocks out on either axis, which is past the radius of 3.
            if (still >= 12 && Math.max(Math.abs(was[0]), Math.abs(was[1])) >= 4) {
                checked++;
                // Neither axis distance may grow; from {5, -2} a step to {4, -2} passes, one to
                // {6, -2} fails.
                assertTrue(Math.abs(now[0]) <= Math.abs(was[0]) && Math.abs(now[1]) <= Math.abs(was[1]), "strolled from " + Arrays.toString(was) + " to " + Arrays.toString(now));
            }
            was = now;
            still = 0;
        }
        console.run(modify + "0");
        // With radius 0 she must reach {0, 0} within the same tick bound.
        for (int ticks = 0; !Arrays.equals(wandaAfterTick(), new int[2]); ticks++) assertTrue(ticks < 20_000, "Wanda did not come home");
        console.run("tick 400");
        // After 400 more ticks she must still be home, so radius 0 allows no wandering at all.
        assertArrayEquals(new int[2], wandaAfterTick(), "Wanda left home with radius 0");
    }
}
