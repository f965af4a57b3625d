// Stand-in for Fabric API's ClientTickEvents: the end of each client tick and of each client level tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    /**
     * This stub has only end-of-tick events, whereas Fabric API also has START_CLIENT_TICK and
     * START_WORLD_TICK.
     */
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class, listeners -> client -> {
        for (EndTick l : listeners) l.onEndTick(client);
    });
    public static final Event<EndWorldTick> END_WORLD_TICK = EventFactory.createArrayBacked(EndWorldTick.class, listeners -> world -> {
        for (EndWorldTick l : listeners) l.onEndTick(world);
    });

    @FunctionalInterface
    public interface EndTick { void onEndTick(Minecraft client); }

    @FunctionalInterface
    public interface EndWorldTick { void onEndTick(ClientLevel world); }
}
