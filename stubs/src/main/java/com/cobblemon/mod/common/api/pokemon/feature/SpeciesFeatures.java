// Stand-in for Cobblemon's SpeciesFeatures: feature providers by name; a species uses the ones it names.
package com.cobblemon.mod.common.api.pokemon.feature;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SpeciesFeatures {
    public static final SpeciesFeatures INSTANCE = new SpeciesFeatures();

    private static final Map<String, SpeciesFeatureProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private SpeciesFeatures() {}

    public static void register(String name, SpeciesFeatureProvider<?> provider) { PROVIDERS.put(name, provider); }

    public static SpeciesFeatureProvider<?> getFeature(String name) { return PROVIDERS.get(name); }

    public static List<SpeciesFeatureProvider<?>> getFeaturesFor(Species species) {
        List<SpeciesFeatureProvider<?>> found = new ArrayList<>();
        for (String name : species.getFeatures()) {
            SpeciesFeatureProvider<?> provider = PROVIDERS.get(name);
            if (provider != null) found.add(provider);
        }
        return found;
    }
}
