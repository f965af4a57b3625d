package net.galvalor.brecher_trainers.event;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionReloadListener;
import net.galvalor.brecher_trainers.network.BadgeDefinitionSyncPacket;

/**
 * Server-lifecycle, player-session, chunk, and command/datapack event
 * handlers for the trainers mod on the NeoForge load path.
 *
 * <p>Subscribers forward into the shared
 * {@link net.galvalor.brecher_trainers.event.CommonServerEvents}/
 * {@link net.galvalor.brecher_trainers.event.CommonChunkEvents} logic.
 *
 * <p>Covered events:
 * <ul>
 *     <li>{@link ServerAboutToStartEvent}/{@link ServerStartedEvent} —
 *         server start handling and trainer template reload</li>
 *     <li>{@link AddReloadListenerEvent} — registers the
 *         {@link BadgeDefinitionReloadListener}</li>
 *     <li>{@link OnDatapackSyncEvent} — reloads trainer templates and
 *         re-broadcasts badge definitions after a server-wide datapack sync</li>
 *     <li>{@link RegisterCommandsEvent} — registers all mod commands</li>
 *     <li>{@link PlayerEvent.PlayerLoggedInEvent}/
 *         {@link PlayerEvent.PlayerLoggedOutEvent}/
 *         {@link PlayerEvent.PlayerChangedDimensionEvent} — session
 *         lifecycle</li>
 *     <li>{@link ServerTickEvent.Post} — per-tick server work</li>
 *     <li>{@link ChunkEvent.Load} — server-side chunk loads</li>
 * </ul>
 */
@EventBusSubscriber(modid = "brecher_trainers")
public final class NeoForgeServerEvents {

    /**
     * Holds only static handlers, so it is never created.
     */
    private NeoForgeServerEvents() {}

    /**
     * Runs the shared server-starting logic before the server starts.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // AboutToStart fires before NeoForge's ServerStartingEvent and before the levels load,
        // despite the shared method's name.
        CommonServerEvents.onServerStarting(event.getServer());
    }

    /**
     * Runs the shared server-started logic, then reloads trainer templates
     * from the server resource manager.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        CommonServerEvents.onServerStarted(event.getServer());
        // This runs after the shared started logic. Templates come from the server's loaded
        // resources, so they are only present once the server has fully started.
        net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry
                .reload(event.getServer().getResourceManager());
    }

    /**
     * Registers the {@link BadgeDefinitionReloadListener} on the server
     * resource-reload path.
     */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // The listener joins the server datapack reload, so it runs at startup and on each
        // /reload.
        event.addListener(new BadgeDefinitionReloadListener());
    }

    /**
     * Reloads trainer templates after a datapack sync with no single target
     * player, and re-broadcasts badge definitions to the server.
     */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means the sync goes to the whole player list, as after /reload. A single
        // player joining also fires this event with that player set. Skipping that case keeps
        // logins from reloading templates and rebroadcasting to everyone.
        if (event.getPlayer() == null) {
            net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry
                    .reload(event.getPlayerList().getServer().getResourceManager());
            // Broadcast follows the template reload. Every connected client receives the badge
            // definitions that the reload listener has just rebuilt.
            BadgeDefinitionSyncPacket.broadcast(event.getPlayerList().getServer());
        }
    }

    /** Forwards server stopping to the shared handler. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CommonServerEvents.onServerStopping(event.getServer());
    }

    /** Forwards server stopped to the shared handler. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CommonServerEvents.onServerStopped(event.getServer());
    }

    /** Forwards server player logins to the shared handler. */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            CommonServerEvents.onPlayerLogin(player);
        }
    }

    /** Forwards server player logouts to the shared handler at highest priority. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGHEST lets the shared logout logic run before any lower-priority listener sees the
        // logout.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            CommonServerEvents.onPlayerLogout(player);
        }
    }

    /** Forwards server player dimension changes to the shared handler. */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            CommonServerEvents.onPlayerChangedDimension(player);
        }
    }

    /** Runs the shared per-tick logic at the end of each server tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Post runs after the tick's level and entity updates.
        CommonServerEvents.onServerTick(event.getServer());
    }

    /** Forwards server-side level chunk loads to the shared chunk handler. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only full LevelChunks in a ServerLevel are forwarded. Client-side loads and other chunk
        // types are ignored.
        if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel serverLevel
                && event.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk) {
            CommonChunkEvents.onChunkLoadServer(serverLevel, chunk);
        }
    }

    /** Registers all mod commands. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // This event fires again on each datapack reload with a fresh dispatcher. Every register
        // call must cope with running more than once.
        net.galvalor.brecher_trainers.command.GymCommands.register(event.getDispatcher());
        net.galvalor.brecher_trainers.command.VendorCommands.register(event.getDispatcher());
        net.galvalor.brecher_trainers.command.SkinCommands.register(event.getDispatcher());
        net.galvalor.brecher_trainers.command.LeagueCommands.register(event.getDispatcher());
        net.galvalor.brecher_trainers.command.TrainerCommands.register(event.getDispatcher());
    }
}
