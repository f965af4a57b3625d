// Stand-in for Cobblemon's CustomPokemonProperty: an extra property that PokemonProperties applies to a Pokémon.
package com.cobblemon.mod.common.api.properties;

import com.cobblemon.mod.common.pokemon.Pokemon;

public interface CustomPokemonProperty {
    void apply(Pokemon pokemon);

    String asString();
}
