// Stand-in for Cobblemon's SpeciesFeatureProvider: defines a kind of species feature.
package com.cobblemon.mod.common.api.pokemon.feature;

public interface SpeciesFeatureProvider<T extends SpeciesFeature> {
}
