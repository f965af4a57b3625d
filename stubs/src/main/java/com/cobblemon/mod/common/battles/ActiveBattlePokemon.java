// Stand-in for Cobblemon's ActiveBattlePokemon: one of an actor's on-field slots and the Pokémon in it.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public final class ActiveBattlePokemon {
    private final BattleActor actor;
    private BattlePokemon battlePokemon;

    public ActiveBattlePokemon(BattleActor actor, BattlePokemon battlePokemon) {
        this.actor = actor;
        this.battlePokemon = battlePokemon;
    }

    public BattleActor getActor() { return actor; }

    public BattlePokemon getBattlePokemon() { return battlePokemon; }

    public void setBattlePokemon(BattlePokemon battlePokemon) { this.battlePokemon = battlePokemon; }

    /** True for an empty slot or one whose Pokémon has left the field. */
    public boolean isGone() { return battlePokemon == null || battlePokemon.getGone(); }
}
