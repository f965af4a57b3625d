// Stand-in for NeoForge's NeoForge class: holds the game event bus (NeoForge.EVENT_BUS), built on the real event-bus library.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /**
     * Game events (server lifecycle, ticks, players, entities). It starts shut down: posts do nothing
     * until the loader calls start() once the mods are constructed. Mod-bus events are refused here.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .startShutdown()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType.getName() + " is a mod-bus event; it cannot go on NeoForge.EVENT_BUS");
                }
            })
            .build();

    private NeoForge() {}
}
