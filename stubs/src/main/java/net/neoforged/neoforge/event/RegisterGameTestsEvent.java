// Stand-in for NeoForge's RegisterGameTestsEvent: on the mod bus, mods name the classes that hold their game tests.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Set<Class<?>> holders = new LinkedHashSet<>();

    public void register(Class<?> testClass) { holders.add(testClass); }

    /** The registered classes, in order. */
    public Set<Class<?>> getHolders() { return Collections.unmodifiableSet(holders); }
}
