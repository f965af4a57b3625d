// Stand-in for Cobblemon's PokemonEntityLoadEvent: a Pokémon entity is being read back from the world; cancel to drop it.
package com.cobblemon.mod.common.api.events.entity;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.nbt.CompoundTag;

public final class PokemonEntityLoadEvent extends Cancelable {
    private final PokemonEntity pokemonEntity;
    private final CompoundTag nbt;

    public PokemonEntityLoadEvent(PokemonEntity pokemonEntity, CompoundTag nbt) {
        this.pokemonEntity = pokemonEntity;
        this.nbt = nbt;
    }

    public PokemonEntity getPokemonEntity() { return pokemonEntity; }

    public CompoundTag getNbt() { return nbt; }
}
