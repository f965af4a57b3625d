// Stand-in for Cobblemon's BattleCloneProperty: the flag that marks a Pokémon as a temporary battle copy.
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;

public final class BattleCloneProperty {
    public static final BattleCloneProperty INSTANCE = new BattleCloneProperty();
    public static final String KEY = "battle_clone";

    private BattleCloneProperty() {}

    public FlagSpeciesFeature isBattleClone() { return new FlagSpeciesFeature(KEY, true); }
}
