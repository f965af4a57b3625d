// Stand-in for Cobblemon's MoveSet: up to four moves; iterating skips empty slots.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class MoveSet implements Iterable<Move> {
    public static final int MOVE_COUNT = 4;

    private final Move[] moves = new Move[MOVE_COUNT];

    public Move get(int index) { return index >= 0 && index < MOVE_COUNT ? moves[index] : null; }

    public List<Move> getMoves() {
        List<Move> list = new ArrayList<>();
        for (Move move : moves) if (move != null) list.add(move);
        return list;
    }

    public void setMove(int index, Move move) { moves[index] = move; }

    /** Puts the move in the first empty slot; a full move set is left unchanged. */
    public void add(Move move) {
        for (int i = 0; i < MOVE_COUNT; i++) {
            if (moves[i] == null) {
                moves[i] = move;
                return;
            }
        }
    }

    public void clear() { java.util.Arrays.fill(moves, null); }

    public boolean hasSpace() { return getMoves().size() < MOVE_COUNT; }

    public void copyFrom(MoveSet other) {
        for (int i = 0; i < MOVE_COUNT; i++) moves[i] = other.moves[i] == null ? null : other.moves[i].copy();
    }

    public void heal() {
        for (Move move : moves) if (move != null) move.setCurrentPp(move.getMaxPp());
    }

    @Override
    public Iterator<Move> iterator() { return getMoves().iterator(); }

    @Override
    public String toString() { return getMoves().stream().map(Objects::toString).toList().toString(); }
}
