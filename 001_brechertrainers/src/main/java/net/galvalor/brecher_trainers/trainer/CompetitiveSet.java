/*
 * Immutable build of nature, ability, moves, EVs and held item, checked in full when constructed
 * so an invalid set cannot be created.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record CompetitiveSet(String nature, String ability, List<String> moves, Map<String, Integer> evs, String heldItem) {

    public CompetitiveSet {
        nature = requireText(nature, "nature");
        ability = requireText(ability, "ability");
        heldItem = requireText(heldItem, "heldItem");
        // Defensive copies keep the record immutable; List.copyOf and Map.copyOf also reject null
        // elements, keys or values.
        moves = java.util.List.copyOf(Objects.requireNonNull(moves, "moves"));
        evs = java.util.Map.copyOf(Objects.requireNonNull(evs, "evs"));
        if (moves.size() != TrainerPokemon.MAX_MOVES) {
            throw new IllegalArgumentException("Competitive sets must define exactly four moves");
        }
        // The throwaway level-100 TrainerPokemon runs that class's own checks on these exact
        // values; any exception it throws rejects the set.
        new TrainerPokemon("cobblemon:validation", 100, nature, ability, moves, evs, heldItem);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Competitive set " + field + " is required");
        }
        return value;
    }
}
