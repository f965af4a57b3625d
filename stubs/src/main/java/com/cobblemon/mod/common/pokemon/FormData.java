// Stand-in for Cobblemon's FormData: one form of a species, picked by the aspects a Pokémon has.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FormData {
    private final String name;
    private final List<String> aspects;
    private ElementalType primaryType;
    private ElementalType secondaryType;
    private final Set<Evolution> evolutions = new LinkedHashSet<>();
    private Species species;

    public FormData(String name, List<String> aspects) {
        this.name = name;
        this.aspects = new ArrayList<>(aspects);
    }

    public FormData initialize(Species species) {
        this.species = species;
        return this;
    }

    public String getName() { return name; }

    public List<String> getAspects() { return aspects; }

    public Species getSpecies() { return species; }

    /** The form's own type, else the species'. */
    public ElementalType getPrimaryType() { return primaryType != null ? primaryType : species.getPrimaryType(); }

    public void setPrimaryType(ElementalType primaryType) { this.primaryType = primaryType; }

    public ElementalType getSecondaryType() { return primaryType != null ? secondaryType : species.getSecondaryType(); }

    public void setSecondaryType(ElementalType secondaryType) { this.secondaryType = secondaryType; }

    public Set<Evolution> getEvolutions() { return evolutions; }

    public String formOnlyShowdownId() { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** "Alola" of Vulpix gives "vulpixalola"; the standard form gives the species' id. */
    public String showdownId() {
        return this == species.getStandardForm() ? species.showdownId() : species.showdownId() + formOnlyShowdownId();
    }

    @Override
    public String toString() { return name; }
}
