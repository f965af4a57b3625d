/*
 * Attaches the mod's server lifecycle, connection, tick, chunk and command hooks, most of which
 * forward to CommonServerEvents and CommonChunkEvents. Trainer templates and badge definitions are
 * read from resources after start-up and again after each successful data-pack reload. Listeners
 * on one event run in registration order, so onServerStarted runs before the registry reload and
 * onServerStopping runs before the watchdog is cleared.
 */
package net.galvalor.brecher_trainers.event;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.command.GymCommands;
import net.galvalor.brecher_trainers.command.LeagueCommands;
import net.galvalor.brecher_trainers.command.SkinCommands;
import net.galvalor.brecher_trainers.command.TrainerCommands;
import net.galvalor.brecher_trainers.command.VendorCommands;
import net.galvalor.brecher_trainers.network.BadgeDefinitionSyncPacket;
import net.galvalor.brecher_trainers.network.FabricProtocolGate;
import net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry;

public final class FabricServerEvents {
    private FabricServerEvents() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(CommonServerEvents::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(CommonServerEvents::onServerStarted);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            TrainerTemplateRegistry.reload(server.getResourceManager());
            // Badge definitions load after trainer templates on both paths that reload them.
            BadgeDefinitionRegistry.reload(server.getResourceManager());
        });
        // On a failed reload neither registry is touched and nothing is broadcast. On success the
        // reload's own resourceManager is used, not the server's.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            if (success) {
                TrainerTemplateRegistry.reload(resourceManager);
                BadgeDefinitionRegistry.reload(resourceManager);
                // The broadcast comes after both reloads, so it runs only once the new badge
                // definitions are in place.
                BadgeDefinitionSyncPacket.broadcast(server);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(CommonServerEvents::onServerStopping);
        ServerLifecycleEvents.SERVER_STOPPED.register(CommonServerEvents::onServerStopped);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                CommonServerEvents.onPlayerLogin(handler.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> CommonServerEvents.onPlayerLogout(handler.getPlayer()));
        ServerTickEvents.END_SERVER_TICK.register(CommonServerEvents::onServerTick);
        ServerChunkEvents.CHUNK_LOAD.register(CommonChunkEvents::onChunkLoadServer);
        // Watchdog runs once every 20 ticks
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // For example, ticks 20, 40 and 60 call tickWatchdog while tick 21 does not; at the
            // normal 20 ticks per second that is about once a second.
            if (server.getTickCount() % 20 == 0) FabricProtocolGate.tickWatchdog();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> FabricProtocolGate.clearWatchdog());
        // Registry access and environment are ignored, so all five command trees go into the same
        // dispatcher in every environment.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            GymCommands.register(dispatcher);
            VendorCommands.register(dispatcher);
            SkinCommands.register(dispatcher);
            LeagueCommands.register(dispatcher);
            TrainerCommands.register(dispatcher);
        });
    }
}
