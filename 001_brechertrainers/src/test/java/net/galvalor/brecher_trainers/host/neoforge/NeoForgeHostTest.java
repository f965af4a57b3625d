/*
 * Boots the NeoForge host once on the client dist and checks that the mod loads like a real
 * NeoForge mod: exact counts of its registry entries and payloads, login sync payloads,
 * tick-driven scheduled tasks, saved gyms and league attachments over a restart, and the
 * controller screen with a logout mid-session. Tests that need a world start a Game through
 * game(dir); each of them except the join test uses its own subdirectory of the run directory so
 * their saved worlds stay apart. Every game prints into the shared printed list, which tests clear
 * before the output they compare.
 */
package net.galvalor.brecher_trainers.host.neoforge;

import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.DeferredTaskScheduler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.console.Console;
import standin.host.game.Game;
import standin.host.neoforge.NeoForgeHost;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The NeoForge host runs the mod as FML and NeoForge would: the @Mod class, subscribers, deferred registers, payloads, attachments. */
class NeoForgeHostTest {
    @TempDir
    static Path runDir;
    /**
     * Shared by all games; cleared just before each screen command so the checks see only that
     * command's output.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        // The client side, as in single player: the mod's client setup registers its menu screens.
        NeoForgeHost.boot(Dist.CLIENT, runDir);
    }

    private static long ours(Registry<?> registry) { return ours(registry.keySet()); }

    /**
     * Counts ids in the mod's namespace; any other mod or vanilla entry is ignored.
     */
    private static long ours(Collection<ResourceLocation> ids) { return ids.stream().filter(id -> id.getNamespace().equals("brecher_trainers")).count(); }

    private static Game game(Path dir) {
        Game game = new Game(dir, NeoForgeHostTest.class.getClassLoader(), printed::add);
        game.startServer();
        return game;
    }

    @Test
    void loadingRegistersTheModsContent() {
        // Exact counts: adding or removing a block, item, entity, menu, attachment or payload type
        // changes one of these numbers.
        assertEquals(11, ours(BuiltInRegistries.BLOCK));
        assertEquals(21, ours(BuiltInRegistries.ITEM));
        assertEquals(2, ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(8, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(4, ours(BuiltInRegistries.MENU));
        assertEquals(1, ours(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(3, ours(NeoForgeRegistries.ATTACHMENT_TYPES));
        // Payloads are counted per direction, client to server and server to client.
        assertEquals(12, ours(NetworkRegistry.registrations(NetworkRegistry.Flow.TO_SERVER).keySet()));
        assertEquals(9, ours(NetworkRegistry.registrations(NetworkRegistry.Flow.TO_CLIENT).keySet()));
        assertEquals("NeoForge", Services.platform().getPlatformName());
        assertEquals("1.0.0", Services.platform().getModVersion("brecher_trainers"));
    }

    @Test
    void joiningSendsTheLoginSyncAndTicksRunTheTickHandlers() {
        Game game = game(runDir);
        try {
            // The server start ran the reload listener the mod added (two default badge definitions).
            assertEquals(2, BadgeDefinitionRegistry.all().size());
            game.join("Steve");
            assertTrue(game.client().receivedPayloads().containsAll(List.of(
                "brecher_trainers:league_data_sync", "brecher_trainers:badge_definition_sync")), game.client().receivedPayloads().toString());
            AtomicBoolean ran = new AtomicBoolean();
            // The test only checks that the task runs at some point within 25 ticks, which shows
            // the mod's tick handler drives the scheduler.
            DeferredTaskScheduler.schedule("host-test", () -> true, () -> ran.set(true), 1, 1);
            game.tick(25);
            assertTrue(ran.get());
        } finally {
            game.stopServer();
        }
    }

    @Test
    void aRestartFindsTheSavedGymAndThePlayersLeagueAttachment() {
        Path world = runDir.resolve("restart");
        // The first game is stopped through the console's stop command, and the second starts over
        // the same world folder, so only what was saved to disk can carry over.
        Game first = game(world);
        Console console = new Console(first);
        console.execute("join Alex");
        console.execute("place brecher_trainers:gym_controller 3 64 3");
        assertEquals(1, GymRegistrySavedData.get(first.server()).getGymCount());
        Services.playerData().getLeagueData(first.player()).addPoints(7);
        console.execute("stop");

        Game second = game(world);
        try {
            assertEquals(1, GymRegistrySavedData.get(second.server()).getGymCount());
            ServerPlayer alex = second.join("Alex");
            assertEquals(7, Services.playerData().getLeagueData(alex).getLeaguePoints());
        } finally {
            second.stopServer();
        }
    }

    @Test
    void usingAGymControllerOpensItsScreenAndALogoutMidSessionSettlesTheSession() {
        Game game = game(runDir.resolve("session"));
        Console console = new Console(game);
        try {
            console.execute("join Steve");
            console.execute("place brecher_trainers:gym_controller 3 64 3");
            // back as a non-operator, the owner may change the badge: the chunk brought the client the controller's owner (handleUpdateTag)
            for (String line : List.of("deop Steve", "leave", "join Steve", "use 3 64 3")) console.execute(line);
            printed.clear();
            console.execute("screen");
            assertTrue(printed.contains("[screen] == Gym Controller =="), printed.toString());
            assertTrue(printed.contains("[screen] Badge  <Gym Badge>  Unavailable  [2] Change"), printed.toString());

            ServerPlayer steve = game.player();
            GymControllerBlockEntity controller = (GymControllerBlockEntity) steve.level().getBlockEntity(new BlockPos(3, 64, 3));
            UUID gym = controller.getGymUUID();
            GymSessionManager.get().getOrCreateSession(steve, controller);
            console.execute("leave");
            // The logout settled the session as an incomplete run, before the player's data was saved.
            assertEquals(Map.of(), GymSessionManager.get().getPlayerSessions(steve.getUUID()));
            printed.clear();
            console.execute("screen");
            assertEquals(List.of("[error] No screen is open"), printed);
            assertEquals(1, Services.playerData().getLeagueData(game.join("Steve")).getIncompleteRunCount(gym));
        } finally {
            game.stopServer();
        }
    }
}
