/*
 * Maps a species string plus a set of aspect strings to a Cobblemon species, one of its forms, and
 * the full set of aspects that must be present. resolve first looks the string up as a registry
 * ID, adding a "cobblemon" namespace when none is given. If that fails, it scans every species and
 * form by normalized Showdown ID. It then tries aspects that are not real form aspects as form
 * aliases, and the first alias that matches picks the form. baseSpeciesId and previewId wrap
 * resolve and return the raw input whenever it throws.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.feature.ChoiceSpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/** Resolves editor species names to Cobblemon species and form data. */
public final class TrainerSpecies {
    private TrainerSpecies() {}

    /**
     * @param forcedAspects all aspects which must exist. Form aspects are included.
     */
    public record Resolved(Species species, FormData form, Set<String> forcedAspects) {
        /**
         * Identity comparison, so this is true only when the resolved form is the very object the
         * species reports as its standard form.
         */
        public boolean standardForm() {
            return form == species.getStandardForm();
        }

        /**
         * For each aspect-providing choice feature, the choice (keyed by the feature's first key)
         * whose aspect is among the forced aspects.
         */
        public List<StringSpeciesFeature> pinnedChoiceFeatures() {
            List<StringSpeciesFeature> pinned = new ArrayList<>();
            // Only choice providers that supply aspects and have at least one key are used; the
            // break pins at most one choice per provider, the first in choice order whose aspect
            // is forced.
            for (SpeciesFeatureProvider<?> provider : SpeciesFeatures.getFeaturesFor(species)) {
                if (!(provider instanceof ChoiceSpeciesFeatureProvider choiceProvider)
                        || !choiceProvider.isAspect() || choiceProvider.getKeys().isEmpty()) {
                    continue;
                }
                for (String choice : choiceProvider.getChoices()) {
                    StringSpeciesFeature feature = new StringSpeciesFeature(
                            choiceProvider.getKeys().get(0), choice);
                    if (forcedAspects.contains(choiceProvider.getAspect(feature))) {
                        pinned.add(feature);
                        break;
                    }
                }
            }
            return pinned;
        }
    }

    /**
     * Accepts both Cobblemon registry IDs and Showdown IDs. Aspects naming a form of the species
     * select that form unless a form was already chosen.
     *
     * @throws IllegalArgumentException if the ID is invalid or names no known species or form
     */
    public static Resolved resolve(String speciesId, Set<String> aspects) {
        // A bare name gets the "cobblemon:" prefix, so "pikachu" is parsed as "cobblemon:pikachu";
        // a null result means the string is not a valid id.
        class_2960 id = class_2960.method_12829(speciesId.indexOf(':') < 0
                ? "cobblemon:" + speciesId
                : speciesId);
        if (id == null) {
            throw new IllegalArgumentException("Invalid trainer Pokemon species: " + speciesId);
        }
        Species species = PokemonSpecies.getByIdentifier(id);
        FormData form = null;
        if (species == null) {
            // The namespace is passed only when the input had a colon, so bare names are searched
            // across species of every namespace.
            form = formByShowdownId(speciesId.indexOf(':') < 0 ? null : id.method_12836(),
                    id.method_12832());
            if (form == null) {
                throw new IllegalArgumentException("Unknown trainer Pokemon species: " + speciesId);
            }
            species = form.getSpecies();
        }
        // Aspects that are literally some form's aspect stay forced as given; only the remaining
        // ones are tried as aliases.
        Set<String> formAspects = new HashSet<>();
        for (FormData candidate : species.getForms()) {
            formAspects.addAll(candidate.getAspects());
        }
        Set<String> forced = new TreeSet<>();
        for (String aspect : aspects) {
            // An alias that matches is consumed rather than forced; the first matching alias sets
            // the form, later ones are dropped, and a form already found by Showdown ID is never
            // replaced.
            FormData aliased = formAspects.contains(aspect) ? null : formByAlias(species, aspect);
            if (aliased == null) {
                forced.add(aspect);
            } else if (form == null) {
                form = aliased;
            }
        }
        if (form == null) {
            // With no form chosen yet, the species picks a form from the forced aspects.
            form = species.getForm(forced);
        }
        // Adding the form's own aspects ensures they are always forced; the TreeSet keeps the
        // result sorted and collapses duplicates.
        forced.addAll(form.getAspects());
        return new Resolved(species, form, Collections.unmodifiableSet(forced));
    }

    public static String baseSpeciesId(String speciesId, Set<String> aspects) {
        try {
            return resolve(speciesId, aspects).species().getResourceIdentifier().toString();
        } catch (IllegalArgumentException ignored) {
            return speciesId;
        }
    }

    /** Id for previewing the Pokemon, with a form suffix for non-standard forms. */
    public static String previewId(TrainerPokemon pokemon) {
        try {
            Resolved resolved = resolve(pokemon.species(), pokemon.aspects());
            String species = resolved.species().getResourceIdentifier().toString();
            // Standard forms preview as the plain species id; other forms get a suffix built from
            // the form name.
            return resolved.standardForm() ? species : previewId(species, resolved.form().getName());
        } catch (IllegalArgumentException ignored) {
            return pokemon.species();
        }
    }

    static String previewId(String species, String formName) {
        // Runs of characters other than lowercase letters, digits and underscores become one
        // underscore, and edge underscores are trimmed, so "Form B!" becomes "form_b".
        String suffix = formName == null ? "" : formName.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("^_+|_+$", "");
        String id = species + "_" + suffix;
        // Fall back to the base species id when the form name gives no suffix or the id gets
        // longer than 128 characters.
        return suffix.isEmpty() || id.length() > 128 ? species : id;
    }

    private static @Nullable FormData formByAlias(Species species, String aspect) {
        // An aspect made only of punctuation normalizes to empty and never selects a form.
        String alias = normalize(aspect);
        if (alias.isEmpty()) {
            return null;
        }
        for (FormData candidate : species.getForms()) {
            // A form matches by its name, its form-only Showdown ID or any of its own aspects; the
            // first match in the species' form order wins.
            if (alias.equals(normalize(candidate.getName()))
                    || alias.equals(normalize(candidate.formOnlyShowdownId()))
                    || candidate.getAspects().stream().anyMatch(own -> alias.equals(normalize(own)))) {
                return candidate;
            }
        }
        return null;
    }

    private static @Nullable FormData formByShowdownId(@Nullable String namespace, String path) {
        String wanted = normalize(path);
        for (Species species : PokemonSpecies.getSpecies()) {
            if (namespace != null
                    && !species.getResourceIdentifier().method_12836().equals(namespace)) {
                continue;
            }
            // The species' own Showdown ID is checked before its forms and maps to the standard
            // form; the first match in species iteration order wins.
            if (normalize(species.showdownId()).equals(wanted)) {
                return species.getStandardForm();
            }
            for (FormData form : species.getForms()) {
                if (normalize(form.showdownId()).equals(wanted)) {
                    return form;
                }
            }
        }
        return null;
    }

    private static String normalize(String value) {
        // Null becomes "", and only lowercase letters and digits are kept, so "Mr. Mime" and
        // "mrmime" compare equal.
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
    }
}
