// Stand-in for Cardinal Components' EntityComponentFactoryRegistry: where an initializer registers its entity and player component factories.
package org.ladysnake.cca.api.v3.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.ladysnake.cca.api.v3.component.Component;
import org.ladysnake.cca.api.v3.component.ComponentFactory;
import org.ladysnake.cca.api.v3.component.ComponentKey;

public interface EntityComponentFactoryRegistry {
    <C extends Component, E extends Entity> void registerFor(Class<E> target, ComponentKey<C> key, ComponentFactory<E, ? extends C> factory);

    <C extends Component> void registerForPlayers(ComponentKey<? super C> key, ComponentFactory<Player, C> factory, RespawnCopyStrategy<? super C> respawnStrategy);
}
