// Stand-in for Cobblemon's Learnset: the moves a species learns by level.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.moves.MoveTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Learnset {
    private final Map<Integer, List<MoveTemplate>> levelUpMoves = new TreeMap<>();

    public Map<Integer, List<MoveTemplate>> getLevelUpMoves() { return levelUpMoves; }

    /** Every move learnt at or below the level, in learning order. */
    public List<MoveTemplate> getLevelUpMovesUpTo(int level) {
        List<MoveTemplate> moves = new ArrayList<>();
        levelUpMoves.forEach((at, templates) -> {
            if (at <= level) templates.stream().filter(move -> !moves.contains(move)).forEach(moves::add);
        });
        return moves;
    }
}
