// Stand-in for Cobblemon's PlayerBattleActor: a player in a battle, found online through the server Cobblemon knows.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerBattleActor extends BattleActor implements EntityBackedBattleActor<ServerPlayer> {
    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
    }

    /** The online player with this actor's UUID, or null. */
    @Override
    public ServerPlayer getEntity() {
        MinecraftServer server = Cobblemon.INSTANCE.getServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUuid());
    }

    @Override
    public List<UUID> getPlayerUUIDs() { return List.of(getUuid()); }

    @Override
    public ActorType getType() { return ActorType.PLAYER; }

    @Override
    public MutableComponent getName() {
        ServerPlayer player = getEntity();
        return player != null ? player.getName().copy() : Component.literal(getUuid().toString());
    }

    @Override
    public MutableComponent nameOwned(String name) {
        return Component.translatable("cobblemon.battle.owned_pokemon", getName(), name);
    }
}
