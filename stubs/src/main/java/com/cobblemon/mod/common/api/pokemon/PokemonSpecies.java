// Stand-in for Cobblemon's PokemonSpecies: the loaded species by id; a host registers them as data would.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private static final Map<ResourceLocation, Species> SPECIES = new LinkedHashMap<>();

    private PokemonSpecies() {}

    /**
     * Species enter only through this call, unlike Cobblemon, which fills the registry by loading
     * species from data packs.
     */
    public static Species register(Species species) {
        SPECIES.put(species.getResourceIdentifier(), species);
        return species;
    }

    public static Species getByIdentifier(ResourceLocation id) { return SPECIES.get(id); }

    /** A name is the path of a Cobblemon species id. */
    public static Species getByName(String name) {
        return getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", name));
    }

    public static Collection<Species> getSpecies() { return SPECIES.values(); }

    public static int count() { return SPECIES.size(); }

    public static Species random() {
        List<Species> all = new ArrayList<>(SPECIES.values());
        if (all.isEmpty()) throw new IllegalStateException("No species are loaded");
        return all.get(new Random().nextInt(all.size()));
    }
}
