// Stand-in for FML's ModContainer: a loaded mod, its metadata and its own event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    protected final String modId;
    protected final String namespace;
    protected final IModInfo modInfo;

    protected ModContainer(IModInfo info) {
        this.modId = info.getModId();
        this.namespace = info.getNamespace();
        this.modInfo = info;
    }

    public final String getModId() { return modId; }

    public final String getNamespace() { return namespace; }

    public IModInfo getModInfo() { return modInfo; }

    /** The mod's bus, or null for a mod that has none. */
    public abstract IEventBus getEventBus();
}
