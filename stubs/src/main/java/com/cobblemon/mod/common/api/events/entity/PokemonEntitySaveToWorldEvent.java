// Stand-in for Cobblemon's PokemonEntitySaveToWorldEvent: a Pokémon entity is about to be written to the world; cancel to skip it.
package com.cobblemon.mod.common.api.events.entity;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.nbt.CompoundTag;

public final class PokemonEntitySaveToWorldEvent extends Cancelable {
    private final PokemonEntity pokemonEntity;
    private final CompoundTag nbt;

    public PokemonEntitySaveToWorldEvent(PokemonEntity pokemonEntity, CompoundTag nbt) {
        this.pokemonEntity = pokemonEntity;
        this.nbt = nbt;
    }

    public PokemonEntity getPokemonEntity() { return pokemonEntity; }

    public CompoundTag getNbt() { return nbt; }
}
