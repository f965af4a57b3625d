// Host part: ends the running Cobblemon battle as Cobblemon's battle engine would report it: a winner, a flight, or a tie line from Showdown.
package standin.host.game;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.interpreter.instructions.UnknownInstruction;
import net.minecraft.server.level.ServerPlayer;

import java.util.List;

public final class BattleControl {
    private BattleControl() {}

    public static PokemonBattle battleOf(ServerPlayer player) { return BattleRegistry.getBattleByParticipatingPlayer(player); }

    /** The player's side wins (playerWins) or loses: the victory event, then the battle ends. */
    public static void win(PokemonBattle battle, ServerPlayer player, boolean playerWins) {
        BattleSide mine = battle.getActor(player).getSide();
        BattleSide winning = playerWins ? mine : mine.getOppositeSide();
        List<BattleActor> winners = List.of(winning.getActors());
        List<BattleActor> losers = List.of(winning.getOppositeSide().getActors());
        CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, winners, losers, false));
        battle.end();
    }

    /** The player runs: the fled event, then the battle ends. */
    public static void flee(PokemonBattle battle, ServerPlayer player) {
        BattleActor actor = battle.getActor(player);
        if (actor instanceof PlayerBattleActor playerActor) CobblemonEvents.BATTLE_FLED.post(new BattleFledEvent(battle, playerActor));
        battle.end();
    }

    /** Showdown reports a tie: Cobblemon has no instruction for "|tie", so it goes to its unknown-instruction handler. */
    public static void tie(PokemonBattle battle) {
        new UnknownInstruction(new BattleMessage("|tie")).invoke(battle);
    }
}
