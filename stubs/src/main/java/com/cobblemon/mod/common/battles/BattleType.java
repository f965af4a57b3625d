// Stand-in for Cobblemon's BattleType: singles, doubles and so on, by how many Pokémon each side has out.
package com.cobblemon.mod.common.battles;

public final class BattleType {
    private final String name;
    private final int slotsPerActor;

    public BattleType(String name, int slotsPerActor) {
        this.name = name;
        this.slotsPerActor = slotsPerActor;
    }

    public String getName() { return name; }

    public int getSlotsPerActor() { return slotsPerActor; }

    @Override
    public String toString() { return name; }
}
