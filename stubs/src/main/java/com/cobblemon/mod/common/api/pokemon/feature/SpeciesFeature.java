// Stand-in for Cobblemon's SpeciesFeature: a named feature value a Pokémon carries.
package com.cobblemon.mod.common.api.pokemon.feature;

public interface SpeciesFeature {
    String getName();
}
