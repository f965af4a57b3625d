// Stand-in for Cardinal Components' ComponentKey: finds a component on a provider, creating it from the registered entity factories on first use.
package org.ladysnake.cca.api.v3.component;

import net.minecraft.resources.ResourceLocation;
import org.ladysnake.cca.internal.entity.EntityComponents;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.WeakHashMap;

/**
 * Unlike Cardinal Components, which gives an entity its components when the entity is built, this
 * stub makes a component on first lookup and caches it per provider; a provider with no component
 * is asked again on each lookup.
 */
public final class ComponentKey<C extends Component> {
    /** The components of each provider, as the mod's mixin into entities would hold them. */
    private static final Map<Object, Map<ComponentKey<?>, Component>> ATTACHED = Collections.synchronizedMap(new WeakHashMap<>());

    private final ResourceLocation id;
    private final Class<C> componentClass;

    ComponentKey(ResourceLocation id, Class<C> componentClass) {
        this.id = id;
        this.componentClass = componentClass;
    }

    public ResourceLocation getId() { return id; }

    public Class<C> getComponentClass() { return componentClass; }

    public C getNullable(Object provider) {
        synchronized (ATTACHED) {
            Map<ComponentKey<?>, Component> components = ATTACHED.computeIfAbsent(provider, p -> new HashMap<>());
            Component component = components.get(this);
            if (component == null) {
                component = EntityComponents.create(provider, this);
                if (component != null) components.put(this, component);
            }
            return componentClass.cast(component);
        }
    }

    public C get(Object provider) {
        C component = getNullable(provider);
        if (component == null) throw new NoSuchElementException(provider + " provides no component of type " + id);
        return component;
    }

    public Optional<C> maybeGet(Object provider) { return Optional.ofNullable(getNullable(provider)); }

    public boolean isProvidedBy(Object provider) { return getNullable(provider) != null; }

    @Override
    public String toString() { return "ComponentKey[" + id + "]"; }
}
