// Stand-in for Cobblemon's BattleTypes: the battle types Cobblemon defines.
package com.cobblemon.mod.common.battles;

public final class BattleTypes {
    public static final BattleTypes INSTANCE = new BattleTypes();

    private final BattleType singles = new BattleType("singles", 1);
    private final BattleType doubles = new BattleType("doubles", 2);
    private final BattleType triples = new BattleType("triples", 3);

    private BattleTypes() {}

    public BattleType getSINGLES() { return singles; }

    public BattleType getDOUBLES() { return doubles; }

    public BattleType getTRIPLES() { return triples; }
}
