// Stand-in for NeoForge's RegisterClientReloadListenersEvent: on the mod bus at client start, mods add listeners to the client's resource reload.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

    /** The listeners registered, in order; the client runs them on each resource reload. */
    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }
}
