// Stand-in for Cobblemon's Moves: the loaded moves by Showdown id; a host registers them as data would.
package com.cobblemon.mod.common.api.moves;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Moves {
    public static final Moves INSTANCE = new Moves();

    private static final Map<String, MoveTemplate> MOVES = new LinkedHashMap<>();

    private Moves() {}

    public static MoveTemplate register(MoveTemplate move) {
        MOVES.put(move.getName().toLowerCase(Locale.ROOT), move);
        return move;
    }

    public static MoveTemplate getByName(String name) { return MOVES.get(name.toLowerCase(Locale.ROOT)); }

    public static int count() { return MOVES.size(); }

    public static Iterable<MoveTemplate> all() { return MOVES.values(); }
}
