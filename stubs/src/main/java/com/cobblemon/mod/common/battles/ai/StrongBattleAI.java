// Stand-in for Cobblemon's StrongBattleAI: keeps its skill level; without a simulated battle to weigh, it chooses as the random AI does.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

public class StrongBattleAI implements BattleAI {
    private final int skill;
    private final RandomBattleAI fallback = new RandomBattleAI();

    public StrongBattleAI(int skill) { this.skill = skill; }

    public int getSkill() { return skill; }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon activeBattlePokemon, PokemonBattle battle, BattleSide aiSide, ShowdownMoveset moveset, boolean forceSwitch) {
        return fallback.choose(activeBattlePokemon, battle, aiSide, moveset, forceSwitch);
    }
}
