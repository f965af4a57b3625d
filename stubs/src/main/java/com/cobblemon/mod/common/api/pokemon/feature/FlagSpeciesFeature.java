// Stand-in for Cobblemon's FlagSpeciesFeature: a feature that is on or off.
package com.cobblemon.mod.common.api.pokemon.feature;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.pokemon.Pokemon;

public final class FlagSpeciesFeature implements SpeciesFeature, CustomPokemonProperty {
    private final String name;
    private final boolean enabled;

    public FlagSpeciesFeature(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    @Override
    public String getName() { return name; }

    public boolean getEnabled() { return enabled; }

    /** Replaces the Pokémon's feature of the same name. */
    @Override
    public void apply(Pokemon pokemon) {
        pokemon.getFeatures().removeIf(feature -> feature.getName().equals(name));
        pokemon.getFeatures().add(this);
    }

    @Override
    public String asString() { return name + "=" + enabled; }
}
