package net.galvalor.brecher_trainers.host.fabric;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.mixin.MixinRuntime;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trainer battles whose handling lives in the mod's mixins (Showdown's tie, the battle-item limit). As ./run-fabric.sh
 * does, the host runs through the Mixin runtime: MixinScenarios and everything it reaches load through its
 * transforming class loader, so the mixins apply; results come back as printed lines.
 */
class TrainerBattleMixinsHostTest {
    @TempDir
    static Path runDir;
    static Class<?> scenarios;

    @BeforeAll
    static void launchThroughMixin() throws ReflectiveOperationException {
        ClassLoader loader = MixinRuntime.createLoader(MixinRuntime.Side.CLIENT, List.of("brecher_trainers.mixins.json"));
        scenarios = Class.forName("net.galvalor.brecher_trainers.host.fabric.MixinScenarios", true, loader);
    }

    @SuppressWarnings("unchecked")
    private static List<String> play(String scenario, String world) throws ReflectiveOperationException {
        return (List<String>) scenarios.getMethod(scenario, Path.class).invoke(null, runDir.resolve(world));
    }

    @Test
    void aTieEndsTheGymBattleWithoutADefeat() throws ReflectiveOperationException {
        List<String> out = play("tie", "tie");
        assertTrue(out.containsAll(List.of("[chat] The battle ended in a tie.", "powered=false", "battling=false")), out::toString);
        assertTrue(out.stream().noneMatch(line -> line.contains("brecher_trainers:brecher_trainer")), "the trainer is freed");
    }

    @Test
    void aBagItemOverTheGymsLimitIsRefused() throws ReflectiveOperationException {
        List<String> out = play("fourPotionsUnderMaxThree", "bag");
        assertEquals(List.of("[chat] This battle allows at most 3 battle item uses.", "potions=2"), out);
    }
}
