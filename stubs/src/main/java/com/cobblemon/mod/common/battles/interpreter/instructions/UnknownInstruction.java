// Stand-in for Cobblemon's UnknownInstruction: a Showdown line no other instruction claims; invoking it does nothing here.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public final class UnknownInstruction {
    private final BattleMessage battleMessage;

    public UnknownInstruction(BattleMessage battleMessage) { this.battleMessage = battleMessage; }

    /** Cobblemon only logs an unknown line; the stand-in has no log to write. */
    public void invoke(PokemonBattle battle) {
    }
}
