// Stand-in for Cobblemon's ShowdownMoveset: the moves an active Pokémon may choose this turn.
package com.cobblemon.mod.common.battles;

import java.util.List;

public final class ShowdownMoveset {
    private final List<InBattleMove> moves;

    public ShowdownMoveset(List<InBattleMove> moves) { this.moves = List.copyOf(moves); }

    public List<InBattleMove> getMoves() { return moves; }
}
