/*
 * Turns a species id plus a set of aspect strings into a concrete Cobblemon species, form and
 * aspect set, and derives base ids and preview ids from that result. resolve first looks the id up
 * in the species registry, then falls back to a Showdown-id search across all species, and finally
 * lets aliasing aspects choose the form. The private helpers normalize strings so that case and
 * punctuation do not matter when matching. baseSpeciesId and the TrainerPokemon previewId catch
 * resolution failures and return the input species id instead.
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

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Validates and resolves effective Pokemon forms for trainer teams.
 *
 * <p>Species may be given by registry id or by Showdown-style form id such as
 * {@code cobblemon:raichu_alola}; aspects may name a form by its name,
 * Showdown id or aspect.</p>
 */
public final class TrainerSpecies {

    private TrainerSpecies() {}

    /**
     * Resolved species form and the complete aspect set that identifies it.
     */
    public record Resolved(Species species, FormData form, Set<String> forcedAspects) {
        /**
         * Identity comparison: this is true only when the resolved form is the very object the
         * species reports as its standard form.
         */
        public boolean standardForm() {
            return form == species.getStandardForm();
        }

        /**
         * For each aspect-type choice feature of the species that has at least one key, builds a
         * feature from its first key and the first choice whose aspect is already in
         * forcedAspects. Each provider therefore pins at most one feature, and a provider with no
         * matching choice contributes nothing.
         */
        public List<StringSpeciesFeature> pinnedChoiceFeatures() {
            List<StringSpeciesFeature> pinned = new ArrayList<>();
            for (SpeciesFeatureProvider<?> provider : SpeciesFeatures.getFeaturesFor(species)) {
                if (!(provider instanceof ChoiceSpeciesFeatureProvider choice)
                        || !choice.isAspect()
                        || choice.getKeys().isEmpty()) {
                    continue;
                }
                for (String option : choice.getChoices()) {
                    StringSpeciesFeature feature = new StringSpeciesFeature(choice.getKeys().get(0), option);
                    if (forcedAspects.contains(choice.getAspect(feature))) {
                        pinned.add(feature);
                        break;
                    }
                }
            }
            return pinned;
        }
    }

    /**
     * Resolve a trainer Pokemon species and aspect list.
     *
     * @throws IllegalArgumentException when the species id cannot be parsed
     *     or found in the loaded Cobblemon registry
     */
    public static Resolved resolve(String speciesId, Set<String> aspects) {
        // Bare ids get the cobblemon namespace, so "pikachu" is parsed as cobblemon:pikachu; a
        // string that is not a valid resource location yields null and is rejected.
        ResourceLocation id = ResourceLocation.tryParse(
                speciesId.indexOf(':') < 0 ? "cobblemon:" + speciesId : speciesId);
        if (id == null) {
            throw new IllegalArgumentException("Invalid trainer Pokemon species: " + speciesId);
        }

        Species species = PokemonSpecies.getByIdentifier(id);
        FormData form = null;
        if (species == null) {
            // The namespace filter applies only when the caller wrote a namespace. For
            // "raichu_alola", every species is searched for a Showdown id that normalizes to
            // "raichualola", and a form found here takes precedence over the aliases below.
            form = formByShowdownId(speciesId.indexOf(':') < 0 ? null : id.getNamespace(), id.getPath());
            if (form == null) {
                throw new IllegalArgumentException("Unknown trainer Pokemon species: " + speciesId);
            }
            species = form.getSpecies();
        }

        Set<String> formAspects = new HashSet<>();
        for (FormData candidate : species.getForms()) {
            formAspects.addAll(candidate.getAspects());
        }

        // The TreeSet keeps the forced aspects sorted and free of duplicates. An aspect that is
        // literally some form's aspect is kept as is. Any other aspect that names a form by name,
        // Showdown id or aspect is consumed, and it selects that form if none is chosen yet;
        // unmatched aspects are kept.
        Set<String> forced = new TreeSet<>();
        for (String aspect : aspects) {
            FormData aliased = formAspects.contains(aspect) ? null
                    : formByAlias(species, aspect);
            if (aliased == null) {
                forced.add(aspect);
            } else if (form == null) {
                form = aliased;
            }
        }
        if (form == null) {
            // When neither the id nor an alias picked a form, the species chooses the form from
            // the remaining aspects.
            form = species.getForm(forced);
        }
        // Adding the form's own aspects makes the set identify the chosen form, even when that
        // form was picked through an alias.
        forced.addAll(form.getAspects());

        return new Resolved(species, form, Collections.unmodifiableSet(forced));
    }

    /**
     * Base species id for the given species and aspects, or the input id if
     * it cannot be resolved.
     */
    public static String baseSpeciesId(String speciesId, Set<String> aspects) {
        try {
            return resolve(speciesId, aspects).species().getResourceIdentifier().toString();
        } catch (IllegalArgumentException unknown) {
            return speciesId;
        }
    }

    /**
     * Preview id: the species id, suffixed with the form name for
     * non-standard forms.
     */
    public static String previewId(TrainerPokemon pokemon) {
        try {
            Resolved resolved = resolve(pokemon.species(), pokemon.aspects());
            String species = resolved.species().getResourceIdentifier().toString();
            return resolved.standardForm() ? species
                    : previewId(species, resolved.form().getName());
        } catch (IllegalArgumentException unknown) {
            return pokemon.species();
        }
    }

    static String previewId(String speciesId, String formName) {
        // Example: the form name "Galar-Zen" becomes the slug "galar_zen", giving
        // "cobblemon:darmanitan_galar_zen". A null or all-symbol name, or a result over 128
        // characters, falls back to the bare species id.
        String slug = formName == null ? "" : formName.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("^_+|_+$", "");
        String id = speciesId + "_" + slug;
        return slug.isEmpty() || id.length() > 128 ? speciesId : id;
    }

    @Nullable
    private static FormData formByAlias(Species species, String aspect) {
        String alias = normalize(aspect);
        if (alias.isEmpty()) {
            return null;
        }
        // Returns the first form, in species order, whose normalized name, form-only Showdown id
        // or any aspect equals the normalized input. A blank or punctuation-only input matches
        // nothing.
        for (FormData candidate : species.getForms()) {
            if (alias.equals(normalize(candidate.getName()))
                    || alias.equals(normalize(candidate.formOnlyShowdownId()))
                    || candidate.getAspects().stream().anyMatch(own -> alias.equals(normalize(own)))) {
                return candidate;
            }
        }
        return null;
    }

    @Nullable
    private static FormData formByShowdownId(@Nullable String namespace, String path) {
        String wanted = normalize(path);
        for (Species species : PokemonSpecies.getSpecies()) {
            if (namespace != null
                    && !species.getResourceIdentifier().getNamespace().equals(namespace)) {
                continue;
            }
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
        // Null becomes empty; otherwise the value is lowercased and every character outside a-z
        // and 0-9 is dropped, so "Alola-Form" and "alola_form" both become "alolaform".
        return value == null ? ""
                : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
