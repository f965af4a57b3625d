// Stand-in for Cobblemon's StringSpeciesFeature: a feature holding one chosen string value.
package com.cobblemon.mod.common.api.pokemon.feature;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.pokemon.Pokemon;

public final class StringSpeciesFeature implements SpeciesFeature, CustomPokemonProperty {
    private final String name;
    private final String value;

    public StringSpeciesFeature(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() { return name; }

    public String getValue() { return value; }

    /** Replaces the Pokémon's feature of the same name. */
    @Override
    public void apply(Pokemon pokemon) {
        pokemon.getFeatures().removeIf(feature -> feature.getName().equals(name));
        pokemon.getFeatures().add(this);
    }

    @Override
    public String asString() { return name + "=" + value; }
}
