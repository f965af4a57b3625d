// Stand-in for NeoForge's RegisterPayloadHandlersEvent: on the mod bus, mods register their payload types through registrars.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** A registrar for the given channel version (the peers' versions must match). */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
