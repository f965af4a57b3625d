// Stand-in for Fabric API's Event: listeners registered in order, called through one invoker.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /** The listener that calls every registered one. */
    public final T invoker() { return invoker; }

    public abstract void register(T listener);
}
