// Stand-in for Cobblemon's AIBattleActor: an actor whose choices come from a BattleAI.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    protected AIBattleActor(UUID gameId, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(gameId, pokemonList);
        this.battleAI = battleAI;
    }

    public BattleAI getBattleAI() { return battleAI; }

    /** The AI answers at once: its choice for each active slot, with that slot's moves and whether it must switch. */
    @Override
    public void receiveRequest(ShowdownActionRequest request) {
        super.receiveRequest(request);
        List<ActiveBattlePokemon> active = getActivePokemon();
        List<ShowdownActionResponse> choices = new ArrayList<>();
        for (int slot = 0; slot < active.size(); slot++) {
            choices.add(battleAI.choose(active.get(slot), getBattle(), getSide(), request.getActive().get(slot), request.getForceSwitch().get(slot)));
        }
        setActionResponses(choices);
    }
}
