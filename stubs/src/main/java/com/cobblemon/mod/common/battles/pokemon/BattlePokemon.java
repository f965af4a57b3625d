// Stand-in for Cobblemon's BattlePokemon: a Pokémon taking part in a battle, either the party Pokémon itself or a copy of it.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;

import java.util.UUID;

public class BattlePokemon {
    public static final Companion Companion = new Companion();

    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;
    private BattleActor actor;
    private boolean gone;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public static final class Companion {
        private Companion() {}

        /** Battles a flagged copy, so the original is left untouched. */
        public BattlePokemon safeCopyOf(Pokemon pokemon) {
            Pokemon copy = pokemon.clone(true, null);
            BattleCloneProperty.INSTANCE.isBattleClone().apply(copy);
            return new BattlePokemon(pokemon, copy);
        }

        /** Battles the player's own Pokémon. */
        public BattlePokemon playerOwned(Pokemon pokemon) { return new BattlePokemon(pokemon, pokemon); }
    }

    public Pokemon getOriginalPokemon() { return originalPokemon; }

    public Pokemon getEffectedPokemon() { return effectedPokemon; }

    public UUID getUuid() { return effectedPokemon.getUuid(); }

    public int getHealth() { return effectedPokemon.getCurrentHealth(); }

    public int getMaxHealth() { return effectedPokemon.getMaxHealth(); }

    public MoveSet getMoveSet() { return effectedPokemon.getMoveSet(); }

    public BattleActor getActor() { return actor; }

    public void setActor(BattleActor actor) { this.actor = actor; }

    /** Whether the Pokémon has left the field. */
    public boolean getGone() { return gone; }

    public void setGone(boolean gone) { this.gone = gone; }
}
