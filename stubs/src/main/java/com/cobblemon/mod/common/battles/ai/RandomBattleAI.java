// Stand-in for Cobblemon's RandomBattleAI: a random usable move, or a random healthy Pokémon when it must switch.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ForcePassActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.Random;

public class RandomBattleAI implements BattleAI {
    private final Random random = new Random();

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon activeBattlePokemon, PokemonBattle battle, BattleSide aiSide, ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch) {
            List<BattlePokemon> healthy = activeBattlePokemon.getActor().getPokemonList().stream()
                    .filter(pokemon -> pokemon.getHealth() > 0 && pokemon != activeBattlePokemon.getBattlePokemon())
                    .toList();
            return healthy.isEmpty() ? new ForcePassActionResponse() : new SwitchActionResponse(healthy.get(random.nextInt(healthy.size())).getUuid());
        }
        List<InBattleMove> usable = moveset == null ? List.of() : moveset.getMoves().stream().filter(InBattleMove::canBeUsed).toList();
        if (usable.isEmpty()) return new MoveActionResponse("struggle");
        return new MoveActionResponse(usable.get(random.nextInt(usable.size())).getId());
    }
}
