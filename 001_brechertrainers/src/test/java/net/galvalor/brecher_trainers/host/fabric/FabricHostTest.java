/*
 * Boots the Fabric host once for the class, then checks four things. The mod's entrypoints fill
 * the registries, payload registries, reload listeners and block providers. A joining client gets
 * the login sync payloads and ticks drive the scheduler. Gym saved data outlives a server restart
 * on the same world folder. A client answering the protocol query with another version is
 * disconnected. Every line the host and its games print goes into one shared list, and each test
 * that starts a server stops it in a finally block.
 */
package net.galvalor.brecher_trainers.host.fabric;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.network.FabricProtocolGate;
import net.galvalor.brecher_trainers.util.DeferredTaskScheduler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.console.Console;
import standin.host.fabric.FabricHostMain;
import standin.host.game.Game;
import standin.host.game.GameServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Fabric host runs the mod as Fabric would: entrypoints, events, payloads, saved data, the protocol gate. */
class FabricHostTest {
    /**
     * Static, so JUnit creates one directory for the whole class; boot and every game share it,
     * except the restart test, which uses a subfolder.
     */
    @TempDir
    static Path runDir;
    static FabricHostMain host;
    /**
     * Collects the printed lines of the host and of every game made from it; a copy-on-write list
     * allows appends while another thread iterates.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        // Booting in @BeforeAll means every test sees the registrations this single boot
        // performed.
        host = FabricHostMain.boot(runDir, printed::add);
    }

    /**
     * Counts only entries in the brecher_trainers namespace, so vanilla or other content in the
     * same registry does not change the expected totals.
     */
    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("brecher_trainers")).count();
    }

    /**
     * The payload type registry exposes ids() rather than keySet(), hence a second overload with
     * the same namespace filter.
     */
    private static long ours(PayloadTypeRegistryImpl payloads) {
        return payloads.ids().stream().filter(id -> id.getNamespace().equals("brecher_trainers")).count();
    }

    @Test
    void entrypointsRegisterTheModsContent() {
        // The counts are exact, so adding or removing any block, item, entity, block entity or
        // menu means updating the matching number here.
        assertEquals(11, ours(BuiltInRegistries.BLOCK));
        assertEquals(21, ours(BuiltInRegistries.ITEM));
        assertEquals(2, ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(8, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(4, ours(BuiltInRegistries.MENU));
        // 12 and 9 game payloads, plus the protocol gate's reply and query
        assertEquals(13, ours(PayloadTypeRegistryImpl.PLAY_C2S));
        assertEquals(10, ours(PayloadTypeRegistryImpl.PLAY_S2C));
        // List equality checks order and completeness, so the skin cache listener must be
        // registered before the guide book one, and any further listener would fail it.
        assertEquals(List.of("brecher_trainers:skin_cache_reload", "brecher_trainers:guide_book_content"),
            ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getListeners().stream()
                .map(IdentifiableResourceReloadListener::getFabricId).map(ResourceLocation::toString).toList());
        assertEquals(1, host.jade().blockProviderCount());
    }

    @Test
    void joiningSendsTheLoginSyncToTheClientAndTicksRunTheTickHandlers() {
        // Each test makes its own game, so server state from one test is not carried into another.
        Game game = host.newGame(runDir, printed::add);
        game.startServer();
        try {
            game.join("Steve");
            // containsAll ignores order and any other payloads, so only the presence of the two
            // syncs and the version query is required.
            assertTrue(game.client().receivedPayloads().containsAll(List.of(
                "brecher_trainers:league_data_sync", "brecher_trainers:badge_definition_sync", "brecher_trainers:protocol_version_query")));

            AtomicBoolean ran = new AtomicBoolean();
            // The condition always returns true, so only the scheduler's own timing decides when
            // the task runs; 25 ticks leave it room.
            DeferredTaskScheduler.schedule("host-test", () -> true, () -> ran.set(true), 1, 1);
            game.tick(25);
            assertTrue(ran.get());
            assertTrue(game.client().isConnected(), "a client of the same protocol version stays");
        } finally {
            game.stopServer();
        }
    }

    @Test
    void aRestartFindsTheSavedData() {
        // A dedicated subfolder lets both games below open the same world while keeping it apart
        // from the other tests' worlds.
        Path world = runDir.resolve("restart");
        Game first = host.newGame(world, printed::add);
        first.startServer();
        Console console = host.console(first);
        console.execute("join Alex");
        console.execute("place brecher_trainers:gym_controller 3 64 3");
        assertEquals(1, GymRegistrySavedData.get(first.server()).getGymCount());
        // Stopping through the console is what writes the saved data the second game must read
        // back.
        console.execute("stop");

        Game second = host.newGame(world, printed::add);
        second.startServer();
        try {
            GymRegistrySavedData gyms = GymRegistrySavedData.get(second.server());
            assertEquals(1, gyms.getGymCount());
            // The offline profile's id is derived from the name alone, so "Alex" gets the same id
            // in both runs and the owner lookup can match.
            List<GymRegistrySavedData.GymEntry> owned = gyms.getGymsByOwner(GameServer.offlineProfile("Alex").getId());
            assertEquals(List.of(new BlockPos(3, 64, 3)), owned.stream().map(GymRegistrySavedData.GymEntry::position).toList());
            // Besides the registry entry, the controller's block entity must also have kept its
            // owner name across the restart.
            assertEquals("Alex", ((GymControllerBlockEntity) second.server().overworld().getBlockEntity(new BlockPos(3, 64, 3))).getOwnerName());
        } finally {
            second.stopServer();
        }
    }

    @Test
    void aClientOfAnotherProtocolVersionIsRefused() {
        ResourceLocation query = FabricProtocolGate.VersionQuery.TYPE.id();
        // The real version query receiver is swapped for one that always answers "9", while the
        // server uses protocol 10, so the gate must refuse the client.
        ClientPlayNetworking.unregisterGlobalReceiver(query);
        ClientPlayNetworking.registerGlobalReceiver(FabricProtocolGate.VersionQuery.TYPE,
            (payload, context) -> context.responseSender().sendPacket(new FabricProtocolGate.VersionReply("9")));
        Game game = host.newGame(runDir, printed::add);
        game.startServer();
        try {
            game.join("Steve");
            assertFalse(game.client().isConnected());
            assertEquals("Brecher Trainers version mismatch: the server uses network protocol 10, your client uses 9. "
                + "Install the same mod version as the server.", game.client().disconnectReason().getString());
            // The refusal must also remove the player on the server side, not just disconnect the
            // client.
            assertTrue(game.server().getPlayerList().getPlayers().isEmpty());
        } finally {
            game.stopServer();
            // The receivers are global to ClientPlayNetworking, so the fake one is removed and
            // initClient re-registers the real one; otherwise later games would also be refused.
            ClientPlayNetworking.unregisterGlobalReceiver(query);
            FabricProtocolGate.initClient();
        }
    }
}
