// Stand-in for Cobblemon's MoveTemplate: a move as loaded from data, with its Showdown id and base PP.
package com.cobblemon.mod.common.api.moves;

public final class MoveTemplate {
    private final String name;
    private final int pp;

    public MoveTemplate(String name, int pp) {
        this.name = name;
        this.pp = pp;
    }

    public String getName() { return name; }

    public int getPp() { return pp; }

    /** A fresh move with full PP and no PP Ups. */
    public Move create() { return new Move(this, pp, 0); }

    @Override
    public String toString() { return name; }
}
