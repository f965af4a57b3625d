// Stand-in for Fabric API's ClientEntityEvents: an entity left the client's level.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientEntityEvents {
    private ClientEntityEvents() {}

    /**
     * This stub has only the unload event, whereas Fabric API also offers ENTITY_LOAD.
     */
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class, listeners -> (entity, world) -> {
        for (Unload l : listeners) l.onUnload(entity, world);
    });

    @FunctionalInterface
    public interface Unload { void onUnload(Entity entity, ClientLevel world); }
}
