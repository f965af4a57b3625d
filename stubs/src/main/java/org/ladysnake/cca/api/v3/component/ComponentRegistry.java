// Stand-in for Cardinal Components' ComponentRegistry: one key per component id.
package org.ladysnake.cca.api.v3.component;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ComponentRegistry {
    private static final Map<ResourceLocation, ComponentKey<?>> KEYS = new ConcurrentHashMap<>();

    private ComponentRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static <C extends Component> ComponentKey<C> getOrCreate(ResourceLocation id, Class<C> componentClass) {
        ComponentKey<?> key = KEYS.computeIfAbsent(id, k -> new ComponentKey<>(id, componentClass));
        if (key.getComponentClass() != componentClass) throw new IllegalStateException("Component " + id + " already registered with " + key.getComponentClass());
        return (ComponentKey<C>) key;
    }

    public static ComponentKey<?> get(ResourceLocation id) { return KEYS.get(id); }

    /** Every key made so far. */
    public static java.util.stream.Stream<ComponentKey<?>> stream() { return java.util.List.copyOf(KEYS.values()).stream(); }
}
