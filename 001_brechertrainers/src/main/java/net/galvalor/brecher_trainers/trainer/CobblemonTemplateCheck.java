/*
 * Checks a trainer template against Cobblemon's live registries and returns a list of readable
 * problem strings, one or more per bad roster entry or bag item. Unresolvable species, moves, tera
 * types and pokeballs are always reported. A gmax flag the species line cannot use, an unknown
 * ability or nature, and an unusable bag item go through lenient instead. Under legacy loading,
 * lenient logs a warning with the outcome instead of adding a problem. Callers should check
 * available() first, since every lookup here reads registries that must already be populated.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.BagItemEntry;

/** The Cobblemon-backed {@link TemplateCheck}, reading the live registries. */
public final class CobblemonTemplateCheck implements TemplateCheck {

    /**
     * Shared stateless instance; the private constructor below keeps it the only one.
     */
    public static final CobblemonTemplateCheck INSTANCE = new CobblemonTemplateCheck();

    /** Outcome logged for an unknown ability or nature under legacy loading. */
    private static final String RANDOM_AS_UNDER_RCT = "Cobblemon picks one at random, as under RCT";
    /** Outcome logged for an unusable bag item under legacy loading. */
    private static final String NEVER_USED = "the trainer never uses it";

    private CobblemonTemplateCheck() {}

    @Override
    public boolean available() {
        // True only once the species, move and ability registries each hold at least one entry.
        return PokemonSpecies.count() > 0 && Moves.count() > 0 && Abilities.count() > 0;
    }

    @Override
    public List<String> problems(TrainerTemplate template, boolean legacy) {
        List<String> problems = new ArrayList<>();
        for (int i = 0; i < template.roster().size(); i++) {
            TrainerPokemon entry = template.roster().get(i);
            // Prefix for every message about this entry, e.g. "roster entry 2 (pikachu)".
            String where = "roster entry " + i + " (" + entry.species() + ")";
            Species species;
            try {
                species = TrainerSpecies.resolve(entry.species(), entry.aspects()).species();
            } catch (IllegalArgumentException bad) {
                problems.add(where + ": " + bad.getMessage());
                // A failed species leaves species null, which skips only the gmax check; the move,
                // ability, nature, tera and pokeball checks still run, so one entry can add
                // several problems.
                species = null;
            }
            // gmax_factor is accepted if the species or one of its direct
            // evolutions has a Gigantamax form.
            if (species != null && Boolean.TRUE.equals(entry.gmaxFactor()) && !canCarryGmax(species)) {
                lenient(problems, legacy, template,
                        where + ": gmax_factor on a species with no Gigantamax form in its line",
                        "Cobblemon ignores it");
            }
            for (String move : entry.moves()) {
                // Unknown moves are never lenient, so they are reported even under legacy loading.
                if (Moves.getByName(TrainerPokemon.showdownId(move)) == null) {
                    problems.add(where + ": unknown move " + move);
                }
            }
            if (entry.ability() != null
                    && Abilities.get(TrainerPokemon.showdownId(entry.ability())) == null) {
                lenient(problems, legacy, template, where + ": unknown ability " + entry.ability(),
                        RANDOM_AS_UNDER_RCT);
            }
            if (entry.nature() != null && Natures.getNature(cobblemonId(entry.nature())) == null) {
                lenient(problems, legacy, template, where + ": unknown nature " + entry.nature(),
                        RANDOM_AS_UNDER_RCT);
            }
            if (entry.teraType() != null && TeraTypes.get(cobblemonId(entry.teraType())) == null) {
                problems.add(where + ": unknown tera type " + entry.teraType());
            }
            if (entry.pokeball() != null
                    && PokeBalls.getPokeBall(cobblemonId(entry.pokeball())) == null) {
                problems.add(where + ": unknown pokeball " + entry.pokeball());
            }
        }
        // A bag item must both exist and be one the battle AI can actually use.
        for (BagItemEntry bagItem : template.battleRules().bagItems()) {
            // Uses the same test as usableBagItem below, so a missing item and a non-battle item
            // get one message.
            if (!usableBagItem(bagItem.itemId())) {
                lenient(problems, legacy, template,
                        "bag item " + bagItem.itemId() + " is unknown or not a battle item",
                        NEVER_USED);
            }
        }
        return problems;
    }

    @Override
    public boolean usableBagItem(String itemId) {
        // tryParse yields null for a malformed id, so a bad string returns false rather than
        // throwing.
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return false;
        Item item = BuiltInRegistries.ITEM.get(id);
        // The same classification the battle AI uses at turn time.
        return SimpleJavaBattleAi.bagItem(item, new ItemStack(item)) != null;
    }

    /**
     * Whether this species, or one of the direct evolutions of its standard
     * form, has a Gigantamax form.
     */
    private static boolean canCarryGmax(Species species) {
        if (species.canGmax()) return true;
        // Only direct evolutions are checked, so a Gigantamax form two stages away does not count.
        for (Evolution evo : species.getStandardForm().getEvolutions()) {
            String id = evo.getResult().getSpecies();
            // An evolution result with no species id, or an id the registry does not know, is
            // skipped.
            Species next = id == null ? null : PokemonSpecies.getByName(id);
            if (next != null && next.canGmax()) return true;
        }
        return false;
    }

    private static void lenient(List<String> problems, boolean legacy, TrainerTemplate template,
                                String problem, String legacyOutcome) {
        // In legacy mode the problem is only logged with its outcome and the returned list stays
        // unchanged.
        if (legacy) {
            Constants.LOG.warn("Trainer template {}: {}; {}", template.id(), problem, legacyOutcome);
        } else {
            problems.add(problem);
        }
    }

    /**
     * Adds the cobblemon namespace to a bare id, e.g. "poke_ball" becomes "cobblemon:poke_ball",
     * while "minecraft:stone" is left as given.
     */
    private static ResourceLocation cobblemonId(String id) {
        // A bare id is implicitly Cobblemon's.
        return ResourceLocation.parse(id.indexOf(':') < 0 ? "cobblemon:" + id : id);
    }
}
