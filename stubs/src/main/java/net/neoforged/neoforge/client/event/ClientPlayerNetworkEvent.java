// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client's connection to a server; LoggingOut fires as the client leaves it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {}

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
