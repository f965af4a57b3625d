// Stand-in for Cobblemon's UncatchableProperty: the flag that makes a Pokémon impossible to capture.
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;

public final class UncatchableProperty {
    public static final UncatchableProperty INSTANCE = new UncatchableProperty();
    public static final String KEY = "uncatchable";

    private UncatchableProperty() {}

    public FlagSpeciesFeature uncatchable() { return new FlagSpeciesFeature(KEY, true); }
}
