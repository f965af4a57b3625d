// Stand-in for Fabric API's EntityTrackingEvents: a player starts seeing an entity (its client gets told about it).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class EntityTrackingEvents {
    private EntityTrackingEvents() {}

    public static final Event<StartTracking> START_TRACKING = EventFactory.createArrayBacked(StartTracking.class, listeners -> (trackedEntity, player) -> {
        for (StartTracking l : listeners) l.onStartTracking(trackedEntity, player);
    });

    @FunctionalInterface
    public interface StartTracking { void onStartTracking(Entity trackedEntity, ServerPlayer player); }
}
