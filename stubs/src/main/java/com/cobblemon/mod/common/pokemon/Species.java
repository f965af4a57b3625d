// Stand-in for Cobblemon's Species: a species as loaded from data; a host builds them and registers them in PokemonSpecies.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class Species {
    private final ResourceLocation resourceIdentifier;
    private final String name;
    private ElementalType primaryType;
    private ElementalType secondaryType;
    private final Map<Stat, Integer> baseStats = new HashMap<>();
    /** Chance of a male, or -1 for a genderless species. */
    private float maleRatio = 0.5F;
    private final List<AbilityTemplate> abilities = new ArrayList<>();
    private final Learnset moves = new Learnset();
    private final FormData standardForm;
    private final List<FormData> forms = new ArrayList<>();
    private final Set<String> features = new LinkedHashSet<>();

    /**
     * Cobblemon reads species from data files rather than through a constructor like this one.
     */
    public Species(ResourceLocation resourceIdentifier, String name, ElementalType primaryType) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = name;
        this.primaryType = primaryType;
        this.standardForm = new FormData("Normal", List.of()).initialize(this);
    }

    public ResourceLocation getResourceIdentifier() { return resourceIdentifier; }

    public String getName() { return name; }

    public ElementalType getPrimaryType() { return primaryType; }

    public ElementalType getSecondaryType() { return secondaryType; }

    public void setSecondaryType(ElementalType secondaryType) { this.secondaryType = secondaryType; }

    public Map<Stat, Integer> getBaseStats() { return baseStats; }

    public float getMaleRatio() { return maleRatio; }

    public void setMaleRatio(float maleRatio) { this.maleRatio = maleRatio; }

    public List<AbilityTemplate> getAbilities() { return abilities; }

    public Learnset getMoves() { return moves; }

    public Set<String> getFeatures() { return features; }

    public FormData getStandardForm() { return standardForm; }

    /** The alternate forms, in data order; the standard form is not among them. */
    public List<FormData> getForms() { return forms; }

    public Species addForm(FormData form) {
        forms.add(form.initialize(this));
        return this;
    }

    /** The last form whose aspects the Pokémon all has, else the standard form. */
    public FormData getForm(Set<String> aspects) {
        FormData found = standardForm;
        for (FormData form : forms) {
            if (!form.getAspects().isEmpty() && aspects.containsAll(form.getAspects())) found = form;
        }
        return found;
    }

    public FormData getFormByShowdownId(String id) {
        for (FormData form : forms) if (form.formOnlyShowdownId().equals(id)) return form;
        return standardForm;
    }

    public boolean canGmax() {
        return forms.stream().anyMatch(form -> form.formOnlyShowdownId().equals("gmax"));
    }

    public String showdownId() { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    @Override
    public String toString() { return name; }
}
