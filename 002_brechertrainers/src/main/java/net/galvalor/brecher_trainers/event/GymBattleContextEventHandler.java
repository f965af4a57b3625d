package net.galvalor.brecher_trainers.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.battle.GymBattleContext;

/**
 * Handles lifecycle events for GymBattleContext to prevent memory leaks.
 *
 * <p>Cleans up battle contexts when:
 * <ul>
 *   <li>Players disconnect mid-battle</li>
 *   <li>Server stops (clears all contexts)</li>
 *   <li>Periodically prunes stale contexts (safety net)</li>
 * </ul>
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class GymBattleContextEventHandler {

    /** Check for stale contexts every 60 seconds (1200 ticks) */
    private static final int PRUNE_INTERVAL_TICKS = 1200;

    /**
     * Clean up battle context when player disconnects.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        // Contexts live on the server only; the client side of the event has nothing to clear.
        if (player == null || player.level().isClientSide()) {
            return;
        }

        // The has check only decides whether to log; clearing an absent context is skipped
        // entirely.
        if (GymBattleContext.has(player.getUUID())) {
            GymBattleContext.clear(player.getUUID());
            BrecherTrainersMod.LOGGER.info(
                "[GymBattleContext] Cleared context for disconnected player: {}",
                player.getName().getString()
            );
        }
    }

    /**
     * Clear all battle contexts when server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Read the count before clearAll, which would leave it at zero.
        int activeCount = GymBattleContext.getActiveContextCount();
        if (activeCount > 0) {
            BrecherTrainersMod.LOGGER.info(
                "[GymBattleContext] Clearing {} active contexts on server shutdown",
                activeCount
            );
        }
        GymBattleContext.clearAll();
    }

    /**
     * Periodically prune stale battle contexts.
     * Safety net for contexts that weren't cleaned up elsewhere.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only check periodically to avoid performance impact
        if (event.getServer().getTickCount() % PRUNE_INTERVAL_TICKS != 0) {
            return;
        }

        // Reached only when the server tick count is a multiple of 1200, e.g. 1200 or 2400, which
        // is once per 60 seconds at 20 ticks per second.
        int pruned = GymBattleContext.pruneStaleContexts();
        if (pruned > 0) {
            // Logged as a warning because the logout and battle paths are expected to clear
            // contexts, so anything left here was missed by them.
            BrecherTrainersMod.LOGGER.warn(
                "[GymBattleContext] Pruned {} stale contexts - this may indicate a bug in battle initiation",
                pruned
            );
        }
    }
}
