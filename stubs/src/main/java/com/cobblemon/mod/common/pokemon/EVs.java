// Stand-in for Cobblemon's EVs: effort values 0-252 per stat.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;

/**
 * Only each stat is capped at 252; Cobblemon's EVs also cap the total at 510.
 */
public final class EVs extends PokemonStats {
    public static final int MAX_STAT_VALUE = 252;

    @Override
    public int getAcceptableRangeMax() { return MAX_STAT_VALUE; }

    public EVs copy() {
        EVs copy = new EVs();
        forEach(entry -> copy.set(entry.getKey(), entry.getValue()));
        return copy;
    }

    public static EVs createEmpty() {
        EVs evs = new EVs();
        for (Stats stat : Stats.values()) evs.set(stat, 0);
        return evs;
    }
}
