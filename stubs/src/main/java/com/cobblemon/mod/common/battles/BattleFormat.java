// Stand-in for Cobblemon's BattleFormat: mod, battle type, Showdown rule set, generation and level adjustment of a battle.
package com.cobblemon.mod.common.battles;

import java.util.Objects;
import java.util.Set;

public final class BattleFormat {
    public static final Companion Companion = new Companion();

    private final String mod;
    private final BattleType battleType;
    private Set<String> ruleSet;
    private final int gen;
    private final int adjustLevel;

    public BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        this.mod = mod;
        this.battleType = battleType;
        this.ruleSet = ruleSet;
        this.gen = gen;
        this.adjustLevel = adjustLevel;
    }

    public static final class Companion {
        private final BattleFormat gen9Singles = new BattleFormat("cobblemon", BattleTypes.INSTANCE.getSINGLES(), Set.of(), 9, 0);
        private final BattleFormat gen9Doubles = new BattleFormat("cobblemon", BattleTypes.INSTANCE.getDOUBLES(), Set.of(), 9, 0);

        private Companion() {}

        public BattleFormat getGEN_9_SINGLES() { return gen9Singles; }

        public BattleFormat getGEN_9_DOUBLES() { return gen9Doubles; }
    }

    public String getMod() { return mod; }

    public BattleType getBattleType() { return battleType; }

    public Set<String> getRuleSet() { return ruleSet; }

    public void setRuleSet(Set<String> ruleSet) { this.ruleSet = ruleSet; }

    public int getGen() { return gen; }

    public int getAdjustLevel() { return adjustLevel; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BattleFormat other && mod.equals(other.mod) && battleType == other.battleType
                && ruleSet.equals(other.ruleSet) && gen == other.gen && adjustLevel == other.adjustLevel;
    }

    @Override
    public int hashCode() { return Objects.hash(mod, battleType, ruleSet, gen, adjustLevel); }

    @Override
    public String toString() { return "BattleFormat(" + mod + ", " + battleType + ", " + ruleSet + ", gen " + gen + ", adjustLevel " + adjustLevel + ")"; }
}
