package net.galvalor.brecher_trainers.host.fabric;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trainer battles whose handling lives in the mod's mixins (Showdown's tie, the battle-item limit) or its battle AI, played in the
 * console of the Fabric host as ./run-fabric.sh starts it: through the Mixin runtime, so the mixins apply.
 */
class TrainerBattleMixinsHostTest {
    @TempDir
    static Path runDir;
    static MixinConsole console;

    /**
     * GymConsole's gym, whose first trainer allows three bag items a battle (the owner's Gym Settings: "Bag item use: Max 3")
     * and carries five Potions ("Edit items…", "Add battle item", Potion, quantity 5); Challenger joins with a Pikachu.
     */
    @BeforeAll
    static void build() {
        console = new MixinConsole(runDir);
        console.run(GymConsole.BUILD.toArray(String[]::new));
        console.run("join Owner", "sneak on", "use 4 64 0", "tick 2", "press 42", "tick 2",
            "press 44", "tick 2", "press 1", "tick 1", "press 6", "tick 1", "type 0 5", "press 3", "tick 2", "press 45", "sneak off",
            "join Challenger", "pokemon clear", "pokemon pikachu 40");
    }

    /** Spawns a spawner's trainer (once the trainer of a battle ended before has left, a tick later) and right-clicks it (the newest entity); the battle starts on the next tick. */
    private static void challenge(String spawner) {
        List<String> out = console.run("tick 1", "use " + spawner, "entities");
        console.run("useentity " + out.get(out.size() - 1).split(" ")[1], "tick 1");
    }

    @Test
    void aTieEndsTheGymBattleWithoutADefeat() {
        challenge("4 64 3");
        List<String> out = console.run("battle tie", "tick 5", "entities");
        assertTrue(out.contains("[chat] The battle ended in a tie."), out::toString);
        assertTrue(out.stream().noneMatch(line -> line.contains("brecher_trainers:brecher_trainer")), "the trainer is freed");
        assertTrue(console.last("[host]", "block 4 64 3").contains("powered=false"));
        assertEquals("[error] The player is in no battle", console.last("[error]", "battle win"));
    }

    @Test
    void aBagItemOverTheGymsLimitIsRefused() {
        challenge("4 64 0");
        console.run("give cobblemon:x_attack 5", "hold cobblemon:x_attack", "useitem", "useitem", "useitem");
        assertEquals("[chat] This battle allows at most 3 battle item uses.", console.last("[chat]", "useitem"));
        assertEquals("[host] *0: 2 cobblemon:x_attack", console.last("[host]", "inventory"));
        console.run("battle flee");
    }

    @Test
    void theTrainerUsesAPotionOnItsLowPokemonUntilTheGymsCap() {
        challenge("4 64 0");
        List<String> out = console.run("battle hp trainer 5", "battle turn", "battle hp trainer 5", "battle turn",
            "battle hp trainer 5", "battle turn", "battle hp trainer 5", "battle turn", "battle flee");
        assertEquals(3, out.stream().filter(line -> line.matches("\\[host] .*'s Charmander: HP 5 -> 25/\\d+")).count(), out::toString);
        assertEquals(1, out.stream().filter(line -> line.matches("\\[host] .*Trainer: Charmander uses \\w+")).count(), out::toString);
    }
}
