// Stand-in for Cobblemon's PokemonStats: a value per stat (the base of IVs and EVs).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PokemonStats implements Iterable<Map.Entry<Stat, Integer>> {
    private final Map<Stat, Integer> values = new LinkedHashMap<>();

    public abstract int getAcceptableRangeMax();

    /** Null for a stat that was never set. */
    public Integer get(Stat stat) { return values.get(stat); }

    public void set(Stat stat, int value) {
        values.put(stat, Math.max(0, Math.min(getAcceptableRangeMax(), value)));
    }

    @Override
    public Iterator<Map.Entry<Stat, Integer>> iterator() { return values.entrySet().iterator(); }

    @Override
    public String toString() { return values.toString(); }
}
