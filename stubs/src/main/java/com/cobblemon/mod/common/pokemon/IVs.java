// Stand-in for Cobblemon's IVs: individual values 0-31, with hyper-trained values kept apart from the raw ones.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class IVs extends PokemonStats {
    public static final int MAX_VALUE = 31;

    private final Map<Stat, Integer> hyperTrainedIVs = new HashMap<>();

    @Override
    public int getAcceptableRangeMax() { return MAX_VALUE; }

    public Map<Stat, Integer> getHyperTrainedIVs() { return hyperTrainedIVs; }

    public void setHyperTrainedIV(Stat stat, int value) {
        hyperTrainedIVs.put(stat, Math.max(0, Math.min(MAX_VALUE, value)));
    }

    /** The hyper-trained value where there is one, else the raw IV. */
    public int getEffectiveBattleIV(Stat stat) {
        Integer trained = hyperTrainedIVs.get(stat);
        if (trained != null) return trained;
        Integer raw = get(stat);
        return raw == null ? 0 : raw;
    }

    public IVs copy() {
        IVs copy = new IVs();
        forEach(entry -> copy.set(entry.getKey(), entry.getValue()));
        copy.hyperTrainedIVs.putAll(hyperTrainedIVs);
        return copy;
    }

    /**
     * Takes no count of guaranteed perfect IVs, unlike Cobblemon's createRandomIVs, which accepts
     * one.
     */
    public static IVs createRandomIVs() {
        Random random = new Random();
        IVs ivs = new IVs();
        for (Stats stat : Stats.values()) ivs.set(stat, random.nextInt(MAX_VALUE + 1));
        return ivs;
    }
}
