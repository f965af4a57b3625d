/*
 * Forwards NeoForge client events to the shared CommonClientEvents handlers and to the gym
 * particle handler. The annotation registers each static subscriber for the client only.
 * Entity-leave events are filtered to client levels, logging out clears the client caches, and the
 * post-tick hooks run skin texture cleanup and per-level particle updates.
 */
package net.galvalor.brecher_trainers.event;

import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.galvalor.brecher_trainers.client.GymTypeParticleHandler;

/**
 * NeoForge client event wiring for {@link CommonClientEvents}.
 */
@EventBusSubscriber(modid = "brecher_trainers", value = Dist.CLIENT)
public final class NeoForgeClientEvents {

    private NeoForgeClientEvents() {}

    // ---- Entity Tracking ----

    /**
     * Clean up trainer skin state when entities leave the client world.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Leave events also fire for server levels, so this check stops the skin caches from
        // reacting to them.
        if (!event.getLevel().isClientSide()) return;
        CommonClientEvents.onEntityLeaveClientLevel(event.getEntity());
    }

    // ---- Connection Lifecycle ----

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        CommonClientEvents.onClientDisconnect();
    }

    // ---- Client Tick ----

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        CommonClientEvents.onClientTick();
    }

    @SubscribeEvent
    public static void onClientLevelTick(LevelTickEvent.Post event) {
        // The pattern test also rejects a null level, and server-level ticks never reach the
        // particle handler.
        if (event.getLevel() instanceof Level level && level.isClientSide()) {
            GymTypeParticleHandler.onClientLevelTick(level);
        }
    }
}
