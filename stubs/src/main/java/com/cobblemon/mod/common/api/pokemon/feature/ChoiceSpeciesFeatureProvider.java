// Stand-in for Cobblemon's ChoiceSpeciesFeatureProvider: a feature with one of several string choices, optionally shown as an aspect.
package com.cobblemon.mod.common.api.pokemon.feature;

import java.util.List;

public final class ChoiceSpeciesFeatureProvider implements SpeciesFeatureProvider<StringSpeciesFeature> {
    private final List<String> keys;
    private final List<String> choices;
    private final boolean isAspect;
    private final String aspectFormat;

    /** {@code aspectFormat} holds "{{choice}}" where the chosen value goes. */
    public ChoiceSpeciesFeatureProvider(List<String> keys, List<String> choices, boolean isAspect, String aspectFormat) {
        this.keys = List.copyOf(keys);
        this.choices = List.copyOf(choices);
        this.isAspect = isAspect;
        this.aspectFormat = aspectFormat;
    }

    public List<String> getKeys() { return keys; }

    public List<String> getChoices() { return choices; }

    public boolean isAspect() { return isAspect; }

    public String getAspectFormat() { return aspectFormat; }

    public String getAspect(StringSpeciesFeature feature) { return aspectFormat.replace("{{choice}}", feature.getValue()); }
}
