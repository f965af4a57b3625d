// Stand-in for Cobblemon's Evolution: one way a form evolves, into the Pokémon its result describes.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;

public interface Evolution {
    String getId();

    PokemonProperties getResult();
}
