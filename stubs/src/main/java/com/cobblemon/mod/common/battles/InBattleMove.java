// Stand-in for Cobblemon's InBattleMove: a move as Showdown offers it in a request.
package com.cobblemon.mod.common.battles;

public final class InBattleMove {
    private final String id;
    private final int pp;
    private final int maxpp;
    private final boolean disabled;

    public InBattleMove(String id, int pp, int maxpp, boolean disabled) {
        this.id = id;
        this.pp = pp;
        this.maxpp = maxpp;
        this.disabled = disabled;
    }

    public String getId() { return id; }

    public int getPp() { return pp; }

    public int getMaxpp() { return maxpp; }

    public boolean getDisabled() { return disabled; }

    public boolean canBeUsed() { return !disabled && pp > 0; }
}
