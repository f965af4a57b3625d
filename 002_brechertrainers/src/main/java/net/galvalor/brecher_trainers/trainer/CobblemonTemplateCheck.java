/*
 * Checks trainer templates against the loaded Cobblemon registries and returns readable problem
 * strings, each prefixed with its roster site. Unknown species, moves, tera types and pokéballs
 * are always listed. A gmax flag no form can use, an unknown ability or nature, and an unusable
 * bag item go through lenient(): with the legacy flag set, each of these is logged as a warning
 * with its runtime outcome and left off the list. available() reports whether the species, move
 * and ability registries hold any entries.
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

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.BagItemEntry;

/** Validates templates against the live Cobblemon registries and roster capability. */
public final class CobblemonTemplateCheck implements TemplateCheck {

    /**
     * The private constructor makes this the only instance.
     */
    public static final CobblemonTemplateCheck INSTANCE = new CobblemonTemplateCheck();

    /**
     * Legacy outcome text shared by the ability and nature checks.
     */
    private static final String RANDOM_AS_UNDER_RCT = "Cobblemon picks one at random, as under RCT";
    private static final String NEVER_USED = "the trainer never uses it";

    private CobblemonTemplateCheck() {}

    @Override
    public boolean available() {
        // Only these three registries are counted, and each must be non-empty.
        return PokemonSpecies.count() > 0 && Moves.count() > 0 && Abilities.count() > 0;
    }

    @Override
    public List<String> problems(TrainerTemplate template, boolean legacy) {
        List<String> problems = new ArrayList<>();
        for (int i = 0; i < template.roster().size(); i++) {
            TrainerPokemon p = template.roster().get(i);
            // The index is zero-based; the third entry with species x is labelled "roster entry 2
            // (x)".
            String site = "roster entry " + i + " (" + p.species() + ")";

            Species species = null;
            // If the species fails to resolve, the message is recorded and species stays null,
            // which skips the gmax check while the remaining checks still run.
            try {
                species = TrainerSpecies.resolve(p.species(), p.aspects()).species();
            } catch (IllegalArgumentException e) {
                problems.add(site + ": " + e.getMessage());
            }

            // Only an explicit TRUE is checked; null and false pass.
            if (species != null && Boolean.TRUE.equals(p.gmaxFactor()) && !canCarryGmax(species)) {
                lenient(problems, legacy, template,
                        site + ": gmax_factor on a species with no Gigantamax form in its line",
                        "Cobblemon ignores it");
            }

            for (String move : p.moves()) {
                // A move is looked up by its showdown id, and an unknown move is always a hard
                // problem, whatever the legacy flag.
                if (Moves.getByName(TrainerPokemon.showdownId(move)) == null) {
                    problems.add(site + ": unknown move " + move);
                }
            }

            // A missing ability is not a problem; only a named one that does not resolve is.
            if (p.ability() != null
                    && Abilities.get(TrainerPokemon.showdownId(p.ability())) == null) {
                lenient(problems, legacy, template,
                        site + ": unknown ability " + p.ability(), RANDOM_AS_UNDER_RCT);
            }

            // The nature name is looked up under the cobblemon namespace when it has none.
            if (p.nature() != null && Natures.getNature(cobblemonId(p.nature())) == null) {
                lenient(problems, legacy, template,
                        site + ": unknown nature " + p.nature(), RANDOM_AS_UNDER_RCT);
            }

            if (p.teraType() != null
                    && TeraTypes.get(cobblemonId(p.teraType())) == null) {
                problems.add(site + ": unknown tera type " + p.teraType());
            }

            if (p.pokeball() != null
                    && PokeBalls.getPokeBall(cobblemonId(p.pokeball())) == null) {
                problems.add(site + ": unknown pokeball " + p.pokeball());
            }
        }

        // Bag items are checked after the whole roster, so their problems come last in the list.
        for (BagItemEntry bagItem : template.battleRules().bagItems()) {
            if (!usableBagItem(bagItem.itemId())) {
                lenient(problems, legacy, template,
                        "bag item " + bagItem.itemId()
                                + " is unknown or not a battle item", NEVER_USED);
            }
        }

        return problems;
    }

    /**
     * A bag item is usable when it resolves to a registered item AND
     * {@link SimpleJavaBattleAi} has a use for it.
     */
    @Override
    public boolean usableBagItem(String itemId) {
        // An id that does not parse, or is not registered, counts as unusable.
        class_2960 id = class_2960.method_12829(itemId);
        if (id == null || !class_7923.field_41178.method_10250(id)) return false;
        class_1792 item = class_7923.field_41178.method_10223(id);
        // Builds a one-item stack only to ask the battle AI; a non-null answer means the AI can
        // use the item.
        return SimpleJavaBattleAi.bagItem(item, new class_1799(item)) != null;
    }

    private static boolean canCarryGmax(Species species) {
        if (species.canGmax()) return true;
        // Looks one evolution step ahead: a species that cannot Gigantamax itself still passes if
        // a direct evolution of its standard form can.
        for (Evolution evolution : species.getStandardForm().getEvolutions()) {
            String result = evolution.getResult().getSpecies();
            // Evolutions with no result species, or a name that does not resolve, are skipped.
            Species evolved = result == null ? null : PokemonSpecies.getByName(result);
            if (evolved != null && evolved.canGmax()) return true;
        }
        return false;
    }

    private static void lenient(List<String> problems, boolean legacy,
                                TrainerTemplate template, String problem, String legacyOutcome) {
        // In legacy mode, the problem is logged with the template id and its runtime outcome, and
        // the list is left unchanged.
        if (legacy) Constants.LOG.warn("Trainer template {}: {}; {}", template.id(), problem, legacyOutcome);
        else problems.add(problem);
    }

    /** Ids without a namespace get the cobblemon one. */
    private static class_2960 cobblemonId(String id) {
        // For example, adamant becomes cobblemon:adamant, while an id that already has a colon is
        // passed through unchanged.
        return class_2960.method_60654(id.indexOf(':') < 0 ? "cobblemon:" + id : id);
    }
}
