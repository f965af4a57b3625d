// Stand-in for Cardinal Components' internal entity registry: the component factories registered by initializers.
package org.ladysnake.cca.internal.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.ladysnake.cca.api.v3.component.Component;
import org.ladysnake.cca.api.v3.component.ComponentFactory;
import org.ladysnake.cca.api.v3.component.ComponentKey;
import org.ladysnake.cca.api.v3.entity.EntityComponentFactoryRegistry;
import org.ladysnake.cca.api.v3.entity.EntityComponentInitializer;
import org.ladysnake.cca.api.v3.entity.RespawnCopyStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityComponents implements EntityComponentFactoryRegistry {
    private static final EntityComponents INSTANCE = new EntityComponents();

    private record Registration(Class<?> target, ComponentFactory<Object, ? extends Component> factory) {
    }

    private final Map<ComponentKey<?>, List<Registration>> registrations = new ConcurrentHashMap<>();

    private EntityComponents() {
    }

    /** Runs an initializer, as the loader does for each mod's "cardinal-components" entry point. */
    public static void initialize(EntityComponentInitializer initializer) { initializer.registerEntityComponentFactories(INSTANCE); }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends Component, E extends Entity> void registerFor(Class<E> target, ComponentKey<C> key, ComponentFactory<E, ? extends C> factory) {
        add(key, new Registration(target, (ComponentFactory<Object, ? extends Component>) (ComponentFactory<?, ?>) factory));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends Component> void registerForPlayers(ComponentKey<? super C> key, ComponentFactory<Player, C> factory, RespawnCopyStrategy<? super C> respawnStrategy) {
        // This stub keeps no respawnStrategy, so nothing here copies a player's component on
        // respawn; Cardinal Components keeps the strategy and applies it when a player respawns.
        add(key, new Registration(Player.class, (ComponentFactory<Object, ? extends Component>) (ComponentFactory<?, ?>) factory));
    }

    private void add(ComponentKey<?> key, Registration registration) {
        registrations.computeIfAbsent(key, k -> new ArrayList<>()).add(registration);
    }

    /** A new component for the provider, from the factory registered for its class, or null if none applies. */
    public static Component create(Object provider, ComponentKey<?> key) {
        for (Registration registration : INSTANCE.registrations.getOrDefault(key, List.of())) {
            if (registration.target().isInstance(provider)) return registration.factory().createComponent(provider);
        }
        return null;
    }
}
