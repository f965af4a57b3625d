// Stand-in for Cobblemon's AIBattleActor: an actor whose choices come from a BattleAI.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    protected AIBattleActor(UUID gameId, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(gameId, pokemonList);
        this.battleAI = battleAI;
    }

    public BattleAI getBattleAI() { return battleAI; }
}
