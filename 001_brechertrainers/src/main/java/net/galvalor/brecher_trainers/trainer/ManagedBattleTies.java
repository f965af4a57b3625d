/*
 * Turns a raw "|tie" battle message into a settled end for battles that have at least one
 * BrecherTrainerBattleActor. handle filters the message and schedules the work through dispatchGo,
 * and returns at once. settle tells each player about the tie, settles each one without a defeat,
 * and then ends the battle.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.List;

import kotlin.Unit;

import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.util.MessageHelper;

public final class ManagedBattleTies {
    private ManagedBattleTies() {}

    public static boolean handle(PokemonBattle battle, String rawMessage) {
        // Returns false for any other message, for an ended battle or for a battle with no
        // BrecherTrainerBattleActor, so other handling still gets the message; true means the tie
        // was claimed and settlement is queued.
        if (!"|tie".equals(rawMessage) || battle.getEnded() || !isManaged(battle)) {
            return false;
        }
        battle.dispatchGo(() -> { settle(battle); return Unit.INSTANCE; });
        return true;
    }

    private static boolean isManaged(PokemonBattle battle) {
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof BrecherTrainerBattleActor) return true;
        }
        return false;
    }

    private static void settle(PokemonBattle battle) {
        // Checked again because the battle can end between scheduling and running.
        if (battle.getEnded()) return;
        try {
            // Copied once so both loops walk the same players, even if settlement changes the
            // battle.
            List<ServerPlayer> players = List.copyOf(battle.getPlayers());
            for (ServerPlayer player : players) {
                MessageHelper.sendInfo(player, "message.brecher_trainers.battle_tied");
            }
            for (ServerPlayer player : players) {
                CommonCobblemonEvents.settleManagedBattleWithoutDefeat(battle, player);
            }
        } catch (RuntimeException settlementFailure) {
            Constants.LOG.error("Could not settle tied battle {}", battle.getBattleId(), settlementFailure);
        } finally {
            // Runs even when a player's settlement throws, so the tied battle is still ended after
            // the error is logged.
            battle.end();
        }
    }
}
