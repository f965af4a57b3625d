/*
 * Checks a challenger's party and an opposing trainer party against a GymBattleConfig, collecting
 * every failure as a translatable message instead of stopping at the first one. validate reads the
 * player's Cobblemon party, keeps only non-fainted members, then applies the size, type,
 * minimum-level and clause checks. The trainer side goes through validateTrainerParty for planned
 * entries or validateConstructedTrainerTeam for built Pokemon. All clause checks first turn each
 * Pokemon into a ClausePokemon with normalized ids, so names from different sources compare equal.
 * validateBattle runs both sides and lists challenger reasons before trainer reasons.
 */
package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;
import net.galvalor.brecher_trainers.trainer.TrainerSpecies;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Validates whether a player's Pokemon team meets gym battle requirements.
 *
 * <p>Performs comprehensive validation including:
 * <ul>
 *   <li>Team size (team size limit and format minimum)</li>
 *   <li>Minimum level compliance</li>
 *   <li>Type restriction compliance</li>
 *   <li>Enabled battle clauses</li>
 * </ul>
 *
 * <p>Uses the {@link GymBattleConfig} to determine validation rules.
 */
public class GymEligibilityValidator {

    /**
     * Validation result containing success status and failure reasons.
     */
    public record ValidationResult(boolean passed, List<Component> failureReasons) {

        /**
         * Creates a successful validation result.
         */
        public static ValidationResult success() {
            return new ValidationResult(true, List.of());
        }

        /**
         * Creates a failed validation result with the given reasons.
         *
         * @param reasons List of failure reason messages
         */
        public static ValidationResult failure(List<Component> reasons) {
            return new ValidationResult(false, reasons);
        }

        /**
         * Creates a failed validation result with a single reason.
         *
         * @param reason The failure reason message
         */
        public static ValidationResult failure(Component reason) {
            return new ValidationResult(false, List.of(reason));
        }
    }

    /**
     * Side-neutral snapshot used only by the clause checks; the compact constructor normalizes
     * every field, turns a null field into "", turns null moves into an empty list, and drops
     * moves that normalize to "".
     */
    record ClausePokemon(String species, String heldItem, String ability, List<String> moves) {
        ClausePokemon {
            species = normalizeId(species);
            heldItem = normalizeId(heldItem);
            ability = normalizeId(ability);
            moves = moves == null ? List.<String>of() : moves.stream()
                    .map(GymEligibilityValidator::normalizeId)
                    .filter(move -> !move.isEmpty())
                    .toList();
        }
    }

    /**
     * Entries are already in normalized form (lowercase, no namespace, letters and digits only),
     * because they are compared against ClausePokemon fields that went through normalizeId.
     */
    private static final java.util.Set<String> EVASION_ABILITIES = java.util.Set.of("sandveil", "snowcloak");
    private static final java.util.Set<String> EVASION_ITEMS = java.util.Set.of("brightpowder", "laxincense");
    private static final java.util.Set<String> EVASION_MOVES = java.util.Set.of("doubleteam", "minimize");
    private static final java.util.Set<String> OHKO_MOVES = java.util.Set.of(
            "fissure", "guillotine", "horndrill", "sheercold");

    /**
     * Validates a player's team against gym battle configuration requirements.
     *
     * @param player The player to validate
     * @param config The gym battle configuration
     * @return ValidationResult indicating success or failure with reasons
     */
    public static ValidationResult validate(ServerPlayer player, GymBattleConfig config) {
        // Every check below appends to this list, so a player with several problems sees all of
        // them in one response.
        List<Component> failures = new ArrayList<>();

        // Get player's party from Cobblemon storage
        var party = Cobblemon.INSTANCE.getStorage().getParty(player);
        List<com.cobblemon.mod.common.pokemon.Pokemon> partyPokemon = new ArrayList<>();
        int storedPokemon = 0;

        // Empty slots come back as null and are skipped; storedPokemon counts every occupied slot,
        // fainted or not, while partyPokemon keeps only those that can battle.
        for (int i = 0; i < party.size(); i++) {
            var pokemon = party.get(i);
            if (pokemon != null) {
                storedPokemon++;
                // Exclude fainted Pokemon from the team used for battle validation.
                // A team consisting only of fainted Pokemon should not pass validation.
                if (!pokemon.isFainted()) {
                    partyPokemon.add(pokemon);
                }
            }
        }

        // If player has Pokemon but all are fainted, return specific error
        if (storedPokemon > 0 && partyPokemon.isEmpty()) {
            failures.add(Component.translatable("message.brecher_trainers.gym_challenge.no_usable_pokemon_fail"));
        } else {
            failures.addAll(validatePartySize(partyPokemon.size(), config));
        }

        // Type restriction (check each usable Pokemon)
        if (!config.typeRestriction().isAny()) {
            String requiredType = config.typeRestriction().getCobblemonTypeId();
            List<String> invalidPokemon = new ArrayList<>();

            for (var pokemon : partyPokemon) {
                if (!hasType(pokemon, requiredType)) {
                    invalidPokemon.add(pokemon.getSpecies().getName());
                }
            }

            if (!invalidPokemon.isEmpty()) {
                MutableComponent msg = Component.translatable(
                        "message.brecher_trainers.gym_challenge.type_restriction",
                        config.typeRestriction().getDisplayName());
                failures.add(msg);

                MutableComponent invalidMsg = Component.translatable(
                        "message.brecher_trainers.gym_challenge.invalid_pokemon",
                        String.join(", ", invalidPokemon));
                failures.add(invalidMsg);
            }
        }

        // Minimum level requirement
        if (config.minLevelEnabled()) {
            int requiredMin = config.minLevel();
            List<String> underLeveledPokemon = new ArrayList<>();

            for (var pokemon : partyPokemon) {
                // Strictly below the minimum fails, so with a minimum of 30 a level-29 Pokemon is
                // listed and a level-30 one passes.
                if (pokemon.getLevel() < requiredMin) {
                    underLeveledPokemon.add(pokemon.getSpecies().getName());
                }
            }

            if (!underLeveledPokemon.isEmpty()) {
                failures.add(Component.translatable(
                        "message.brecher_trainers.gym_challenge.min_level_fail",
                        requiredMin,
                        String.join(", ", underLeveledPokemon)));
            }
        }

        // Clauses see only the usable party, and trainerSide false selects the challenger variant
        // of each clause message key.
        failures.addAll(validateClauses(
                partyPokemon.stream().map(GymEligibilityValidator::clausePokemon).toList(),
                config,
                false));

        if (failures.isEmpty()) {
            return ValidationResult.success();
        }

        return ValidationResult.failure(failures);
    }

    /**
     * Validates challenger and generated/server trainer team size as one battle contract.
     */
    public static ValidationResult validateBattle(
            ServerPlayer player,
            GymBattleConfig config,
            List<TrainerPokemon> trainerParty) {
        // Both sides are always validated, with no short-circuit, so a failure on one side does
        // not hide failures on the other.
        ValidationResult challenger = validate(player, config);
        ValidationResult trainer = validateTrainerParty(trainerParty, config);
        if (challenger.passed() && trainer.passed()) {
            return ValidationResult.success();
        }
        List<Component> failures = new ArrayList<>(challenger.failureReasons());
        failures.addAll(trainer.failureReasons());
        // List.copyOf gives the combined reasons as an unmodifiable list.
        return ValidationResult.failure(List.copyOf(failures));
    }

    /**
     * Applies the same size and clause contract to the server's generated opposing party.
     */
    public static ValidationResult validateTrainerParty(
            List<TrainerPokemon> trainerParty, GymBattleConfig config) {
        // Binds the overload below to the item registry for held-item resolution and to
        // TrainerSpecies.baseSpeciesId for the species compared by the species clause.
        return validateTrainerParty(
                trainerParty,
                config,
                BuiltInRegistries.ITEM::containsKey,
                entry -> TrainerSpecies.baseSpeciesId(entry.species(), entry.aspects()));
    }

    /**
     * Unlike the challenger check, the trainer party is held only to the format minimum, not the
     * team-size maximum; a null party is treated as empty and therefore fails that minimum.
     */
    static ValidationResult validateTrainerParty(
            List<TrainerPokemon> trainerParty, GymBattleConfig config,
            Predicate<ResourceLocation> registeredItem,
            Function<TrainerPokemon, String> baseSpecies) {
        // A held item that cannot be resolved becomes null, which ClausePokemon normalizes to "",
        // so it never counts toward the item or evasion clauses.
        List<ClausePokemon> party = trainerParty == null ? List.of() : trainerParty.stream()
                .map(entry -> new ClausePokemon(
                        baseSpecies.apply(entry),
                        entry.resolveHeldItem(registeredItem).map(ResourceLocation::toString).orElse(null),
                        entry.ability(),
                        entry.moves()))
                .toList();
        // Clause failures come first and the size failure is appended after them, fixing the order
        // of messages.
        List<Component> failures = new ArrayList<>(validateClauses(party, config, true));
        int requiredSize = config.format().getActivePokemonPerSide();
        // For a format needing 2 active Pokemon per side and a one-entry party, this adds
        // trainer_format_minimum with the format name, 2 and 1.
        if (party.size() < requiredSize) {
            failures.add(Component.translatable(
                    "message.brecher_trainers.gym_challenge.trainer_format_minimum",
                    config.format().getDisplayName(), requiredSize, party.size()));
        }
        return result(failures);
    }

    /** Applies active clauses to constructed server Pokémon. */
    public static ValidationResult validateConstructedTrainerTeam(
            List<Pokemon> trainerTeam, GymBattleConfig config) {
        // Applies clauses only, with no size check, and uses the trainer variant of each message.
        return result(validateClauses(
                trainerTeam.stream().map(GymEligibilityValidator::clausePokemon).toList(),
                config, true));
    }

    private static ValidationResult result(List<Component> failures) {
        return failures.isEmpty() ? ValidationResult.success()
                : ValidationResult.failure(failures);
    }

    /**
     * Each enabled clause adds at most one message, checked in the fixed order species, item,
     * evasion, OHKO; the result is an unmodifiable copy.
     */
    static List<Component> validateClauses(
            List<ClausePokemon> party, GymBattleConfig config, boolean trainerSide) {
        List<Component> failures = new ArrayList<>();
        if (config.enabledClauses().contains(BattleClause.SPECIES)) {
            // Species are compared after normalization, so two entries whose ids both reduce to
            // "pikachu" count as a duplicate even if the ids differ in namespace or case.
            Set<String> duplicates = duplicates(party.stream().map(ClausePokemon::species).toList());
            if (!duplicates.isEmpty()) {
                failures.add(clauseFailure("species", trainerSide, duplicates));
            }
        }
        if (config.enabledClauses().contains(BattleClause.ITEM)) {
            // Itemless Pokemon carry "", and filtering them out keeps two Pokemon without items
            // from counting as a duplicate.
            Set<String> duplicates = duplicates(party.stream().map(ClausePokemon::heldItem)
                    .filter(item -> !item.isEmpty())
                    .toList());
            if (!duplicates.isEmpty()) {
                failures.add(clauseFailure("item", trainerSide, duplicates));
            }
        }
        if (config.enabledClauses().contains(BattleClause.EVASION)) {
            // Insertion order makes the message list banned names in party order, each only once.
            Set<String> banned = new java.util.LinkedHashSet<>();
            for (ClausePokemon pokemon : party) {
                if (EVASION_ABILITIES.contains(pokemon.ability())) {
                    banned.add(pokemon.ability());
                }
                if (EVASION_ITEMS.contains(pokemon.heldItem())) {
                    banned.add(pokemon.heldItem());
                }
            }
            // Evasion moves are added after all abilities and items, so they appear at the end of
            // the detail list.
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
     * Builds the clause view of a live Pokemon: the held item id comes from the item registry (""
     * when nothing is held), move slots with no move or no template are skipped, and a missing
     * ability becomes "".
     */
    private static ClausePokemon clausePokemon(
            com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
        String heldItem = "";
        if (!pokemon.heldItem().isEmpty()) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(pokemon.heldItem().getItem());
            heldItem = itemId == null ? "" : itemId.toString();
        }
        List<String> moves = new ArrayList<>();
        for (com.cobblemon.mod.common.api.moves.Move move : pokemon.getMoveSet()) {
            if (move != null && move.getTemplate() != null) {
                moves.add(move.getTemplate().getName());
            }
        }
        String ability = pokemon.getAbility() != null
                && pokemon.getAbility().getTemplate() != null
                ? pokemon.getAbility().getTemplate().getName()
                : "";
        // The species identifier is passed whole; ClausePokemon strips its namespace during
        // normalization.
        return new ClausePokemon(
                pokemon.getSpecies().getResourceIdentifier().toString(),
                heldItem,
                ability,
                moves);
    }

    /**
     * Returns each non-empty value that appears more than once, listed once in the order it was
     * first repeated; for [a, b, a, a, c, b] the result is {a, b}.
     */
    private static Set<String> duplicates(List<String> values) {
        Set<String> seen = new java.util.LinkedHashSet<>();
        Set<String> duplicates = new java.util.LinkedHashSet<>();
        for (String value : values) {
            if (!value.isEmpty() && !seen.add(value)) {
                duplicates.add(value);
            }
        }
        return duplicates;
    }

    /**
     * Union of prohibited moves across the whole party, each reported once however many Pokemon
     * know it.
     */
    private static Set<String> matchingMoves(List<ClausePokemon> party, Set<String> prohibited) {
        Set<String> matches = new java.util.LinkedHashSet<>();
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
     * The key is built from the clause name and side, for example
     * message.brecher_trainers.gym_challenge.clause.ohko.challenger, with the offending ids joined
     * by ", " as its argument.
     */
    private static Component clauseFailure(String clause, boolean trainerSide, Set<String> details) {
        return Component.translatable(
                "message.brecher_trainers.gym_challenge.clause." + clause
                        + "." + (trainerSide ? "trainer" : "challenger"),
                String.join(", ", details));
    }

    /**
     * Null or blank gives "". Otherwise the value is lowercased, everything up to and including
     * the first colon is removed if something follows it, and any character other than a-z or 0-9
     * is dropped, so "cobblemon:Horn-Drill" becomes "horndrill" and "abc:" becomes "abc".
     */
    private static String normalizeId(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        if (namespace >= 0 && namespace + 1 < normalized.length()) {
            normalized = normalized.substring(namespace + 1);
        }
        return normalized.replaceAll("[^a-z0-9]", "");
    }

    /**
     * Validates party size against the configured team size limit.
     *
     * @param partySize Number of non-fainted Pokemon
     * @param config    Gym battle configuration
     * @return List of failure messages (empty if valid)
     */
    static List<Component> validatePartySize(int partySize, GymBattleConfig config) {
        // Zero returns only the no-Pokemon message and skips both size comparisons.
        if (partySize == 0) {
            return List.of(Component.translatable(
                    "message.brecher_trainers.gym_challenge.no_pokemon_fail"));
        }

        List<Component> failures = new ArrayList<>();

        int maxSize = config.teamSize().getCount();
        // With a team-size count of 3 and 4 usable Pokemon, this adds team_size with arguments 3
        // and 4.
        if (partySize > maxSize) {
            failures.add(Component.translatable(
                    "message.brecher_trainers.gym_challenge.team_size",
                    maxSize, partySize));
        }

        int requiredSize = config.format().getActivePokemonPerSide();
        // The format minimum is checked on its own, so a party can fail both the maximum and the
        // minimum if the configured values allow it.
        if (partySize < requiredSize) {
            failures.add(Component.translatable(
                    "message.brecher_trainers.gym_challenge.format_minimum",
                    config.format().getDisplayName(), requiredSize, partySize));
        }

        return failures;
    }

    /**
     * Checks if a Pokemon has the specified type.
     * Uses Cobblemon's form data to get the primary/secondary element dynamically.
     *
     * @param pokemon  The Pokemon to check
     * @param typeName The type name to check for (e.g., "fire", "water")
     * @return true if the Pokemon has the specified type
     */
    private static boolean hasType(com.cobblemon.mod.common.pokemon.Pokemon pokemon, String typeName) {
        // A missing species or form counts as not matching, so such a Pokemon is reported as
        // breaking the type restriction.
        var species = pokemon.getSpecies();
        if (species == null) {
            return false;
        }

        var form = pokemon.getForm();
        if (form == null) {
            return false;
        }

        var primaryType = form.getPrimaryType();
        // Names are compared ignoring case against the restriction's Cobblemon type id; a
        // single-type form has no secondary type, so only the primary can match.
        if (primaryType != null && primaryType.getName().equalsIgnoreCase(typeName)) {
            return true;
        }

        var secondaryType = form.getSecondaryType();
        if (secondaryType != null && secondaryType.getName().equalsIgnoreCase(typeName)) {
            return true;
        }

        return false;
    }

    /**
     * Sends formatted failure messages to the player.
     *
     * @param player The player to notify
     * @param result The validation result containing failure reasons
     */
    public static void sendFailureMessages(ServerPlayer player, ValidationResult result) {
        // A passing result sends nothing; otherwise a general header comes first, then one error
        // message per reason in list order.
        if (result.passed()) {
            return;
        }

        // Send main failure header
        MessageHelper.sendError(player, "message.brecher_trainers.gym_challenge.failed");

        // Send each failure reason as a separate message
        for (Component reason : result.failureReasons()) {
            MessageHelper.sendError(player, reason);
        }
    }
}
