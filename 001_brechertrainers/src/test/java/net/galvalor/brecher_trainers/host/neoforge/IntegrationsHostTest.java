/*
 * Boots NeoForge once on the client dist with game tests enabled, then checks config files, the
 * Jade tooltip, persistence of attachments, a trainer skin and a gym block, and the game-test run
 * from the console. Tests that need a world start their own Game over the shared run directory
 * through started(), whose printed lines all land in one shared list, and stop it in a finally
 * block. The last test instead runs the real launcher entry point in a separate launch directory,
 * feeding it console input through the Fabric test's runConsole helper.
 */
package net.galvalor.brecher_trainers.host.neoforge;

import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.SkinConfig;
import net.galvalor.brecher_trainers.gametest.GymGameTestsNeoForge;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.ShopConfig;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.SkinProviderRegistry;
import net.galvalor.brecher_trainers.skin.SkinSpec;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.console.Console;
import standin.host.game.Game;
import standin.host.neoforge.NeoForgeHost;
import standin.host.neoforge.NeoForgeModLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static net.galvalor.brecher_trainers.host.fabric.IntegrationsHostTest.runConsole;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NeoForge (a development launch with game tests enabled, the client as in single player): the default configs, Jade's tooltip, attachments and a gym block over logout and restart, the game tests from the console. */
class IntegrationsHostTest {
    /**
     * Static because the loader is booted once for the class and all its games share this
     * directory, including the config folder; the config test deletes its edited files so later
     * starts write defaults again.
     */
    @TempDir
    static Path runDir;
    /**
     * Kept so the game-test test can compare the loader's registered game tests with the annotated
     * methods.
     */
    static NeoForgeModLoader loader;
    /**
     * Every game's printed lines go here; tests clear it right before the command whose output
     * they compare as a whole.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        // Set before the boot so the loader it creates starts with game tests enabled, which the
        // last test counts.
        System.setProperty("neoforge.enableGameTest", "true");
        loader = NeoForgeHost.boot(Dist.CLIENT, runDir);
    }

    private static Game started() {
        // Each call starts a new server over the same run directory and the test class's loader,
        // so any world or config left by an earlier start is picked up.
        Game game = new Game(runDir, IntegrationsHostTest.class.getClassLoader(), printed::add);
        game.startServer();
        return game;
    }

    @Test
    void configsAreWrittenWithDefaultsAndReadBackOnTheNextStart() throws Exception {
        Path dir = runDir.resolve("config/brecher_trainers");
        // The first start only writes the default YAML files; it is stopped straight away so they
        // can be edited before the next start.
        started().stopServer();
        Path league = dir.resolve("league.yaml"), shop = dir.resolve("shop.yaml"), skins = dir.resolve("skins.yaml");
        // String.replace changes nothing if the default text differs, in which case the assertion
        // below fails showing the default value.
        Files.writeString(league, Files.readString(league).replace("min_trainers: 2", "min_trainers: 5"));
        Files.writeString(shop, Files.readString(shop).replace("shops_enabled: true", "shops_enabled: false"));
        Files.writeString(skins, Files.readString(skins).replace("profile_cache_minutes: 5", "profile_cache_minutes: 9"));
        Game game = started();
        try {
            assertEquals(5, LeagueConfig.get().minTrainers);
            assertFalse(ShopConfig.get().shopsEnabled);
            assertEquals(9, SkinConfig.get().profileCacheMinutes());
        } finally {
            game.stopServer();
            Files.delete(league);
            Files.delete(shop);
            Files.delete(skins);
        }
    }

    @Test
    void lookShowsJadesTooltipForAGymSpawner() {
        Console console = NeoForgeHost.console(started());
        try {
            console.execute("join Steve");
            console.execute("place brecher_trainers:gym_trainer_spawner 2 64 2");
            // Cleared just before look so the comparison sees only the tooltip line.
            printed.clear();
            console.execute("look 2 64 2");
            assertEquals(List.of("[jade] Standard Rules"), printed);
        } finally {
            console.execute("stop");
        }
    }

    @Test
    void playerAndTrainerAttachmentsAndAGymBlockSurviveLogoutLoginAndRestart() {
        Game game = started();
        Console console = new Console(game);
        SkinSpec spec = SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RCT).parse("kept");
        try {
            Services.playerData().getLeagueData(game.join("Alex")).addPoints(7);
            game.leave();
            assertEquals(7, Services.playerData().getLeagueData(game.join("Alex")).getLeaguePoints());
            console.execute("place brecher_trainers:gym_trainer_spawner 6 64 6");
            TrainerEntityRef trainer = Services.platform().createTrainerEntity(game.server().overworld());
            trainer.asMob().setPos(5.5, 64, 3.5);
            SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, spec);
            game.server().overworld().addFreshEntity(trainer.asMob());
            console.execute("restart");
            assertEquals(7, Services.playerData().getLeagueData(game.join("Alex")).getLeaguePoints());
            ServerLevel level = game.server().overworld();
            // The trainer is found again after the restart by its UUID, since the entity object
            // itself is new.
            TrainerEntityRef reloaded = Services.trainerEntities().fromEntity(level.getEntity(trainer.getUuid()));
            assertEquals(spec, Services.trainerSkin().getSkinData(reloaded).spec());
            assertTrue(level.getBlockEntity(new BlockPos(6, 64, 6)) instanceof GymTrainerSpawnerBlockEntity);
        } finally {
            console.execute("stop");
        }
    }

    @Test
    void theGameTestsRunFromTheConsoleWithTheirResultsPrinted() throws Throwable {
        // Counts the methods annotated @GameTest by reflection, so adding a game test needs no
        // change here.
        long registered = Arrays.stream(GymGameTestsNeoForge.class.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(GameTest.class)).count();
        assertEquals(registered, loader.gameTests().size());
        // as ./run-neoforge.sh does: the launcher starts Mixin and runs FML and the server in its own class loader
        List<String> lines = runConsole(() -> NeoForgeHost.main(new String[] { "--run-dir", runDir.resolve("launched").toString(), "--dist", "server" }),
            "gametest\nstop\n");
        // Each failure line starts with the 16 characters "[gametest] FAIL "; the name runs to the
        // first colon and loses everything up to its first dot, so "suite.someTest" becomes
        // "someTest".
        Set<String> failed = lines.stream().filter(l -> l.startsWith("[gametest] FAIL ")).map(l -> l.substring(16, l.indexOf(':')))
            .map(name -> name.substring(name.indexOf('.') + 1)).collect(Collectors.toSet());
        // Comparing with an empty set puts the failing names in the assertion message.
        assertEquals(Set.of(), failed);
        assertTrue(lines.contains("[gametest] " + registered + " tests: " + registered + " passed, 0 failed"), lines.toString());
    }
}
