/*
 * Checks a gym challenger's party, and a gym trainer's party, against a GymBattleConfig and
 * returns a pass flag with translatable failure messages. validate collects the player's
 * non-fainted party members and runs the size, type, minimum-level and clause checks on them.
 * validateTrainerParty and validateConstructedTrainerTeam turn trainer entries or built Pokemon
 * into the same normalized ClausePokemon form, so one clause checker serves both sides.
 * validateBattle runs the challenger and trainer checks and merges their reasons, and
 * sendFailureMessages sends a result to the player as a header plus one line per reason.
 */
package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;
import net.galvalor.brecher_trainers.trainer.TrainerSpecies;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Validates whether a player's team meets the requirements for a gym challenge.
 *
 * <p>This validator checks:
 * <ul>
 *   <li>Team size limits and the battle format's minimum party size</li>
 *   <li>Type restrictions (e.g., all Pokemon must be Bug type)</li>
 *   <li>Minimum level requirements</li>
 *   <li>Battle clauses (Species, Item, Evasion and OHKO Clause)</li>
 * </ul>
 *
 * <p>All validation failures produce user-friendly error messages that can be
 * sent back to the player.
 *
 * @see GymBattleConfig
 */
public class GymEligibilityValidator {
    /**
     * These ban lists are matched against ids that normalizeId has already lowercased and stripped
     * of namespace and punctuation, so each entry must be written in that form to ever match.
     */
    private static final Set<String> EVASION_ABILITIES = Set.of("sandveil", "snowcloak");
    private static final Set<String> EVASION_ITEMS = Set.of("brightpowder", "laxincense");
    private static final Set<String> EVASION_MOVES = Set.of("doubleteam", "minimize");
    private static final Set<String> OHKO_MOVES = Set.of("fissure", "guillotine", "horndrill", "sheercold");

    /**
     * The compact constructor normalizes every field, so clause checks compare plain ids such as
     * "doubleteam" whatever form the source used; null strings become "" and a null move list
     * becomes empty.
     */
    record ClausePokemon(String species, String heldItem, String ability, List<String> moves) {
        ClausePokemon {
            species = normalizeId(species);
            heldItem = normalizeId(heldItem);
            ability = normalizeId(ability);
            // Moves that normalize to "" are dropped here, so blank move names can never match a
            // ban list.
            moves = moves == null ? List.of() : moves.stream()
                    .map(GymEligibilityValidator::normalizeId)
                    .filter(value -> !value.isEmpty())
                    .toList();
        }
    }

    /**
     * Result of a team eligibility validation.
     */
    public record ValidationResult(boolean passed, List<class_2561> failureReasons) {
        public static ValidationResult success() {
            return new ValidationResult(true, List.of());
        }

        public static ValidationResult failure(List<class_2561> reasons) {
            return new ValidationResult(false, reasons);
        }

        public static ValidationResult failure(class_2561 reason) {
            return new ValidationResult(false, List.of(reason));
        }
    }

    /**
     * Validate that a player's team meets the gym challenge requirements.
     *
     * @param player The player to validate
     * @param config The gym battle configuration
     * @return ValidationResult indicating pass/fail and any error messages
     */
    public static ValidationResult validate(class_3222 player, GymBattleConfig config) {
        List<class_2561> failures = new ArrayList<>();

        // Get player's party
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);

        // Only non-fainted Pokemon are kept, so the type, level and clause checks below all ignore
        // fainted party members.
        List<Pokemon> partyPokemon = new ArrayList<>();
        // Counts every filled slot, fainted or not, so a party that exists but is entirely fainted
        // can be told apart from an empty party.
        int storedPokemon = 0;
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            if (pokemon != null) {
                storedPokemon++;
                if (!pokemon.isFainted()) {
                    partyPokemon.add(pokemon);
                }
            }
        }

        // An all-fainted party gets its own message and skips the size checks; an empty party
        // falls through with size 0, and validatePartySize then reports no_pokemon_fail.
        if (storedPokemon > 0 && partyPokemon.isEmpty()) {
            failures.add(class_2561.method_43471(
                    "message.brecher_trainers.gym_challenge.no_usable_pokemon_fail"));
        } else {
            failures.addAll(validatePartySize(partyPokemon.size(), config));
        }

        // Type restriction
        if (!config.typeRestriction().isAny()) {
            // getCobblemonTypeId gives the id that hasType compares case-insensitively with each
            // form's primary and secondary type names.
            String requiredType = config.typeRestriction().getCobblemonTypeId();
            List<String> invalidPokemon = new ArrayList<>();

            for (Pokemon pokemon : partyPokemon) {
                if (!hasType(pokemon, requiredType)) {
                    invalidPokemon.add(pokemon.getSpecies().getName());
                }
            }

            // Two messages are added for one type failure: the required type, then a
            // comma-separated list of the offending species names.
            if (!invalidPokemon.isEmpty()) {
                // Type restriction failure
                class_5250 msg = class_2561.method_43469(
                        "message.brecher_trainers.gym_challenge.type_restriction",
                        config.typeRestriction().getDisplayName()
                );
                failures.add(msg);

                // List invalid Pokemon
                class_5250 invalidMsg = class_2561.method_43469(
                        "message.brecher_trainers.gym_challenge.invalid_pokemon",
                        String.join(", ", invalidPokemon)
                );
                failures.add(invalidMsg);
            }
        }

        // Minimum level
        if (config.minLevelEnabled()) {
            int requiredMin = config.minLevel();
            List<String> underLeveledPokemon = new ArrayList<>();

            for (Pokemon pokemon : partyPokemon) {
                // The check is strictly less than, so a Pokemon exactly at the minimum passes;
                // with a minimum of 30, a level 29 Pokemon is listed and a level 30 one is not.
                if (pokemon.getLevel() < requiredMin) {
                    underLeveledPokemon.add(pokemon.getSpecies().getName());
                }
            }

            if (!underLeveledPokemon.isEmpty()) {
                failures.add(class_2561.method_43469(
                        "message.brecher_trainers.gym_challenge.min_level_fail",
                        requiredMin,
                        String.join(", ", underLeveledPokemon)
                ));
            }
        }

        // trainerSide is false, so clause messages use the ".challenger" key suffix; only the
        // usable, non-fainted Pokemon are checked.
        failures.addAll(validateClauses(partyPokemon.stream().map(GymEligibilityValidator::clausePokemon).toList(), config, false));

        if (failures.isEmpty()) {
            return ValidationResult.success();
        }

        return ValidationResult.failure(failures);
    }

    /**
     * Validate a challenger's team and the trainer's battle party together.
     */
    public static ValidationResult validateBattle(class_3222 player, GymBattleConfig config,
                                                  List<TrainerPokemon> trainerParty) {
        // Both checks always run even if the first fails, so the player sees every problem at
        // once.
        ValidationResult challenger = validate(player, config);
        ValidationResult trainer = validateTrainerParty(trainerParty, config);
        if (challenger.passed() && trainer.passed()) {
            return ValidationResult.success();
        }
        // Challenger reasons come first, followed by trainer reasons.
        List<class_2561> failures = new ArrayList<>(challenger.failureReasons());
        failures.addAll(trainer.failureReasons());
        return ValidationResult.failure(List.copyOf(failures));
    }

    /**
     * Validate a trainer team against configured battle clauses and the format's minimum party size.
     */
    public static ValidationResult validateTrainerParty(List<TrainerPokemon> trainerParty,
                                                        GymBattleConfig config) {
        // The public overload supplies a lookup on class_7923.field_41178 as the item predicate
        // and TrainerSpecies.baseSpeciesId for the species; the package-private overload takes
        // both as parameters.
        return validateTrainerParty(trainerParty, config, class_7923.field_41178::method_10250,
                entry -> TrainerSpecies.baseSpeciesId(entry.species(), entry.aspects()));
    }

    static ValidationResult validateTrainerParty(List<TrainerPokemon> trainerParty,
                                                 GymBattleConfig config,
                                                 Predicate<class_2960> registeredItem,
                                                 Function<TrainerPokemon, String> baseSpecies) {
        // A null party is treated as empty, which then fails the format minimum whenever the
        // format needs at least one active Pokemon; a held item that does not resolve becomes null
        // and normalizes to "".
        List<ClausePokemon> party = trainerParty == null ? List.of() : trainerParty.stream()
                .map(entry -> new ClausePokemon(
                        baseSpecies.apply(entry),
                        entry.resolveHeldItem(registeredItem).map(class_2960::toString).orElse(null),
                        entry.ability(),
                        entry.moves()))
                .toList();
        // validateClauses returns an immutable list, so it is copied into an ArrayList before the
        // format failure can be appended.
        List<class_2561> failures = new ArrayList<>(validateClauses(party, config, true));
        int requiredSize = config.format().getActivePokemonPerSide();
        // For example, a format with two active Pokemon per side and a one-entry trainer party
        // adds trainer_format_minimum with arguments (format name, 2, 1).
        if (party.size() < requiredSize) {
            failures.add(class_2561.method_43469(
                    "message.brecher_trainers.gym_challenge.trainer_format_minimum",
                    config.format().getDisplayName(), requiredSize, party.size()));
        }
        return result(failures);
    }

    /**
     * Validate a constructed trainer team against configured battle clauses.
     */
    public static ValidationResult validateConstructedTrainerTeam(List<Pokemon> trainerTeam,
                                                                  GymBattleConfig config) {
        // Only the clauses are checked here; unlike validateTrainerParty, there is no
        // format-minimum check.
        return result(validateClauses(trainerTeam.stream().map(GymEligibilityValidator::clausePokemon).toList(),
                config, true));
    }

    private static ValidationResult result(List<class_2561> failures) {
        return failures.isEmpty() ? ValidationResult.success() : ValidationResult.failure(failures);
    }

    /**
     * Each enabled clause adds at most one message, in the fixed order species, item, evasion,
     * OHKO; trainerSide only picks the message key suffix.
     */
    static List<class_2561> validateClauses(List<ClausePokemon> party, GymBattleConfig config,
                                            boolean trainerSide) {
        List<class_2561> failures = new ArrayList<>();
        if (config.enabledClauses().contains(BattleClause.SPECIES)) {
            Set<String> duplicates = duplicates(party.stream().map(ClausePokemon::species).toList());
            if (!duplicates.isEmpty()) {
                failures.add(clauseFailure("species", trainerSide, duplicates));
            }
        }
        if (config.enabledClauses().contains(BattleClause.ITEM)) {
            // Pokemon with no held item have "" and are filtered out, so two Pokemon without items
            // never count as a duplicate item.
            Set<String> duplicates = duplicates(party.stream()
                    .map(ClausePokemon::heldItem)
                    .filter(value -> !value.isEmpty())
                    .toList());
            if (!duplicates.isEmpty()) {
                failures.add(clauseFailure("item", trainerSide, duplicates));
            }
        }
        if (config.enabledClauses().contains(BattleClause.EVASION)) {
            // A LinkedHashSet keeps each banned id once, in first-seen order: abilities and items
            // in party order, then any evasion moves.
            Set<String> banned = new LinkedHashSet<>();
            for (ClausePokemon pokemon : party) {
                if (EVASION_ABILITIES.contains(pokemon.ability())) {
                    banned.add(pokemon.ability());
                }
                if (EVASION_ITEMS.contains(pokemon.heldItem())) {
                    banned.add(pokemon.heldItem());
                }
            }
            banned.addAll(matchingMoves(party, EVASION_MOVES));
            if (!banned.isEmpty()) {
                failures.add(clauseFailure("evasion", trainerSide, banned));
            }
        }
        if (config.enabledClauses().contains(BattleClause.OHKO)) {
            Set<String> banned = matchingMoves(party, OHKO_MOVES);
            if (!banned.isEmpty()) {
                failures.add(clauseFailure("ohko", trainerSide, banned));
            }
        }
        return List.copyOf(failures);
    }

    /**
     * Converts a live Pokemon into the clause form: the item id from the registry, or "" for an
     * empty stack or an unknown id; the names of the move and ability templates; and the species
     * resource identifier, whose namespace normalizeId later strips.
     */
    private static ClausePokemon clausePokemon(Pokemon pokemon) {
        String heldItem = "";
        // An empty item stack is skipped, so heldItem stays "" and is ignored by the item clause.
        if (!pokemon.heldItem().method_7960()) {
            class_2960 itemId = class_7923.field_41178.method_10221(pokemon.heldItem().method_7909());
            heldItem = itemId == null ? "" : itemId.toString();
        }
        List<String> moves = new ArrayList<>();
        for (Move move : pokemon.getMoveSet()) {
            if (move != null && move.getTemplate() != null) {
                moves.add(move.getTemplate().getName());
            }
        }
        String ability = pokemon.getAbility() != null && pokemon.getAbility().getTemplate() != null
                ? pokemon.getAbility().getTemplate().getName() : "";
        return new ClausePokemon(pokemon.getSpecies().getResourceIdentifier().toString(),
                heldItem, ability, moves);
    }

    /**
     * Returns each value that appears more than once, listed a single time in the order its second
     * copy is seen; for ["pikachu", "eevee", "pikachu", "pikachu"] the result is {pikachu}, and
     * empty strings are never reported.
     */
    private static Set<String> duplicates(List<String> values) {
        Set<String> seen = new LinkedHashSet<>();
        Set<String> duplicates = new LinkedHashSet<>();
        for (String value : values) {
            if (!value.isEmpty() && !seen.add(value)) {
                duplicates.add(value);
            }
        }
        return duplicates;
    }

    /**
     * Collects banned moves across the whole party, each once; for a party where two Pokemon know
     * "fissure" the result is {fissure}.
     */
    private static Set<String> matchingMoves(List<ClausePokemon> party, Set<String> prohibited) {
        Set<String> matches = new LinkedHashSet<>();
        for (ClausePokemon pokemon : party) {
            for (String move : pokemon.moves()) {
                if (prohibited.contains(move)) {
                    matches.add(move);
                }
            }
        }
        return matches;
    }

    /**
     * Builds a key of the form
     * message.brecher_trainers.gym_challenge.clause.<clause>.<trainer|challenger>, with the
     * comma-joined details as its only argument.
     */
    private static class_2561 clauseFailure(String clause, boolean trainerSide, Set<String> details) {
        return class_2561.method_43469(
                "message.brecher_trainers.gym_challenge.clause." + clause + "."
                        + (trainerSide ? "trainer" : "challenger"),
                String.join(", ", details));
    }

    /**
     * Normalizes an id for clause matching: "cobblemon:Double_Team" lowercases to
     * "cobblemon:double_team", loses the text up to the first colon, and drops the underscore to
     * give "doubleteam".
     */
    private static String normalizeId(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        // The prefix is stripped only when text follows the colon, so "minecraft:" keeps its colon
        // here, and then the regex removes it, giving "minecraft".
        if (namespace >= 0 && namespace + 1 < normalized.length()) {
            normalized = normalized.substring(namespace + 1);
        }
        return normalized.replaceAll("[^a-z0-9]", "");
    }

    /**
     * Validates the party size against the team size limit and the format's minimum.
     */
    static List<class_2561> validatePartySize(int partySize, GymBattleConfig config) {
        // An empty party returns only this message, so the size and format messages never appear
        // alongside it.
        if (partySize == 0) {
            return List.of(class_2561.method_43471(
                    "message.brecher_trainers.gym_challenge.no_pokemon_fail"));
        }

        List<class_2561> failures = new ArrayList<>();
        int maxSize = config.teamSize().getCount();
        // With a team size of 6, a party of 7 adds team_size with arguments (6, 7).
        if (partySize > maxSize) {
            failures.add(class_2561.method_43469(
                    "message.brecher_trainers.gym_challenge.team_size",
                    maxSize,
                    partySize
            ));
        }

        // Both size messages can be added together when the configured team size is smaller than
        // the format's active count.
        int requiredSize = config.format().getActivePokemonPerSide();
        if (partySize < requiredSize) {
            failures.add(class_2561.method_43469(
                    "message.brecher_trainers.gym_challenge.format_minimum",
                    config.format().getDisplayName(),
                    requiredSize,
                    partySize
            ));
        }
        return failures;
    }

    /**
     * Check if a Pokemon has a specific type.
     *
     * @param pokemon Pokemon to check
     * @param typeName Cobblemon type name (e.g., "bug", "fire")
     * @return true if the Pokemon has the type (primary or secondary)
     */
    private static boolean hasType(Pokemon pokemon, String typeName) {
        Species species = pokemon.getSpecies();
        // A missing species or form counts as not having the type, so that Pokemon is listed as
        // invalid.
        if (species == null) {
            return false;
        }

        FormData form = pokemon.getForm();
        if (form == null) {
            return false;
        }

        // Check primary type
        ElementalType primaryType = form.getPrimaryType();
        // Matching ignores case, so a type named "Bug" matches the id "bug".
        if (primaryType != null && primaryType.getName().equalsIgnoreCase(typeName)) {
            return true;
        }

        // Check secondary type
        ElementalType secondaryType = form.getSecondaryType();
        return secondaryType != null && secondaryType.getName().equalsIgnoreCase(typeName);
    }

    /**
     * Send all validation failure messages to a player.
     *
     * @param player The player to notify
     * @param result The validation result
     */
    public static void sendFailureMessages(class_3222 player, ValidationResult result) {
        // A passing result sends nothing, not even the header.
        if (result.passed()) {
            return;
        }

        // Main error message
        MessageHelper.sendError(player,
                "message.brecher_trainers.gym_challenge.failed"
        );

        // Detailed reasons
        for (class_2561 reason : result.failureReasons()) {
            // Reasons are sent in the order they were collected, each as its own error line after
            // the header.
            MessageHelper.sendError(player, reason);
        }
    }
}
