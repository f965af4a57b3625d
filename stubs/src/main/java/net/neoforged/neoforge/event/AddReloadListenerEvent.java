// Stand-in for NeoForge's AddReloadListenerEvent: mods add reload listeners to the server's data reload (at start and on /reload).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    /** The listeners added, in order; the loader runs them after the game's own. */
    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }
}
