// Host part: drives the running Cobblemon battle as Cobblemon's battle engine would: a turn's requests and actions, damage, and its end (a winner, a flight, or a tie line from Showdown).
package standin.host.game;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ForcePassActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.interpreter.instructions.UnknownInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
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

    /**
     * One turn: Showdown sends each actor a request (per active slot its Pokémon's moves with PP left, or a forced switch
     * once it has fainted); an AI actor answers through its BattleAI, the player as the console plays them. The forced
     * and chosen actions then apply, and the choices are cleared. Returns each choice and each HP and PP changed.
     */
    public static List<String> turn(PokemonBattle battle) {
        for (BattleActor actor : battle.getActors()) {
            List<ShowdownMoveset> moves = new ArrayList<>();
            List<Boolean> forceSwitch = new ArrayList<>();
            for (ActiveBattlePokemon slot : actor.getActivePokemon()) {
                BattlePokemon pokemon = slot.getBattlePokemon();
                forceSwitch.add(pokemon.getHealth() <= 0);
                moves.add(pokemon.getHealth() <= 0 ? null : new ShowdownMoveset(pokemon.getMoveSet().getMoves().stream().filter(move -> move.getCurrentPp() > 0)
                    .map(move -> new InBattleMove(move.getName(), move.getCurrentPp(), move.getMaxPp(), false)).toList()));
            }
            ShowdownActionRequest request = new ShowdownActionRequest(moves, forceSwitch, false);
            actor.receiveRequest(request);
            if (!(actor instanceof AIBattleActor)) actor.setActionResponses(playerChoices(actor, request));
        }
        List<String> out = new ArrayList<>(List.of("[host] turn " + battle.getTurn()));
        for (BattleActor actor : battle.getActors()) {
            for (ShowdownActionResponse forced : actor.getForcedActions()) apply(battle, actor, null, forced, out);
            for (int slot = 0; slot < actor.getResponses().size(); slot++) apply(battle, actor, actor.getActivePokemon().get(slot), actor.getResponses().get(slot), out);
            actor.clearChoices();
        }
        battle.setTurn(battle.getTurn() + 1);
        return out;
    }

    /** Showdown reports damage: the active Pokémon of the player's side (or the trainer's) has hp left, 0 faints it. */
    public static List<String> health(PokemonBattle battle, ServerPlayer player, boolean playerSide, int hp) {
        BattleSide mine = battle.getActor(player).getSide();
        List<String> out = new ArrayList<>();
        setHealth(battle, (playerSide ? mine : mine.getOppositeSide()).getActors()[0].getActivePokemon().get(0).getBattlePokemon(), hp, out);
        return out;
    }

    /** The console plays the player: an item used this turn takes the turn; else a fainted Pokémon is switched for the first healthy one, another uses its first move with PP left. */
    private static List<ShowdownActionResponse> playerChoices(BattleActor actor, ShowdownActionRequest request) {
        List<ShowdownActionResponse> choices = new ArrayList<>();
        for (int slot = 0; slot < request.getActive().size(); slot++) {
            List<InBattleMove> moves = request.getForceSwitch().get(slot) ? null : request.getActive().get(slot).getMoves();
            BattlePokemon healthy = actor.getPokemonList().stream().filter(pokemon -> pokemon.getHealth() > 0
                && actor.getActivePokemon().stream().noneMatch(active -> active.getBattlePokemon() == pokemon)).findFirst().orElse(null);
            if (!actor.getForcedActions().isEmpty() || moves == null && healthy == null) choices.add(new ForcePassActionResponse());
            else if (moves == null) choices.add(new SwitchActionResponse(healthy.getUuid()));
            else choices.add(new MoveActionResponse(moves.isEmpty() ? "struggle" : moves.get(0).getId()));
        }
        return choices;
    }

    /** What Showdown does with an action: a move costs its user a PP, a switch changes the slot's Pokémon, a bag item acts on its target. */
    private static void apply(PokemonBattle battle, BattleActor actor, ActiveBattlePokemon slot, ShowdownActionResponse action, List<String> out) {
        String who = "[host] " + actor.getName().getString() + ": ";
        if (action instanceof BagItemActionResponse item) {
            Move move = moveNamed(item.getTarget(), item.getData());
            out.add(who + item.getBagItem().getItemName() + " on " + species(item.getTarget()) + (move == null ? "" : "'s " + move.getName()));
            useItem(battle, item, move, out);
        } else if (action instanceof MoveActionResponse chosen) {
            BattlePokemon user = slot.getBattlePokemon();
            out.add(who + species(user) + " uses " + chosen.getMoveName());
            Move move = moveNamed(user, chosen.getMoveName());
            if (move != null) setPp(user, move, move.getCurrentPp() - 1, out);
        } else if (action instanceof SwitchActionResponse change) {
            BattlePokemon in = actor.getPokemonList().stream().filter(pokemon -> pokemon.getUuid().equals(change.getNewPokemonId())).findFirst().orElseThrow();
            out.add(who + species(slot.getBattlePokemon()) + " is switched for " + species(in));
            slot.setBattlePokemon(in);
        } else {
            out.add(who + "pass");
        }
    }

    /** A bag item by its Showdown name, as Showdown's item data has it: potions heal (a fainted Pokémon no longer), revives bring a fainted one back, ethers restore the move's PP; the X items' stat stages stay in Showdown. */
    private static void useItem(PokemonBattle battle, BagItemActionResponse item, Move move, List<String> out) {
        BattlePokemon target = item.getTarget();
        int hp = target.getHealth(), max = target.getMaxHealth();
        switch (item.getBagItem().getItemName()) {
            case "item_potion" -> { if (hp > 0) setHealth(battle, target, hp + 20, out); }
            case "item_super_potion" -> { if (hp > 0) setHealth(battle, target, hp + 60, out); }
            case "item_hyper_potion" -> { if (hp > 0) setHealth(battle, target, hp + 120, out); }
            case "item_max_potion", "item_full_restore" -> { if (hp > 0) setHealth(battle, target, max, out); }
            case "item_revive" -> { if (hp <= 0) setHealth(battle, target, max / 2, out); }
            case "item_maxrevive" -> { if (hp <= 0) setHealth(battle, target, max, out); }
            case "item_ether" -> { if (move != null) setPp(target, move, move.getCurrentPp() + 10, out); }
            case "item_maxether" -> { if (move != null) setPp(target, move, move.getMaxPp(), out); }
            default -> { }
        }
    }

    /** Sets a battler's HP; for an active one, Cobblemon tells each AI actor of the change as Showdown reports it (pnx: p1a is side 1's first slot). */
    private static void setHealth(PokemonBattle battle, BattlePokemon pokemon, int hp, List<String> out) {
        int was = pokemon.getHealth();
        pokemon.getEffectedPokemon().setCurrentHealth(hp);
        if (pokemon.getHealth() == was) return;
        out.add("[host] " + owned(pokemon) + ": HP " + was + " -> " + pokemon.getHealth() + "/" + pokemon.getMaxHealth());
        BattleActor owner = pokemon.getActor();
        int slot = owner.getActivePokemon().stream().map(ActiveBattlePokemon::getBattlePokemon).toList().indexOf(pokemon);
        if (slot < 0) return;
        BattleHealthChangePacket packet = new BattleHealthChangePacket("p" + (owner.getSide() == battle.getSide1() ? 1 : 2) + (char) ('a' + slot), pokemon.getHealth());
        for (BattleActor actor : battle.getActors()) if (actor instanceof AIBattleActor ai) ai.getBattleAI().onHealthChange(packet);
    }

    private static void setPp(BattlePokemon pokemon, Move move, int pp, List<String> out) {
        int was = move.getCurrentPp();
        move.setCurrentPp(pp);
        if (move.getCurrentPp() != was) out.add("[host] " + owned(pokemon) + ": PP " + move.getName() + " " + was + " -> " + move.getCurrentPp() + "/" + move.getMaxPp());
    }

    private static Move moveNamed(BattlePokemon pokemon, String name) {
        return pokemon.getMoveSet().getMoves().stream().filter(move -> move.getName().equals(name)).findFirst().orElse(null);
    }

    private static String species(BattlePokemon pokemon) { return pokemon.getEffectedPokemon().getSpecies().getName(); }

    private static String owned(BattlePokemon pokemon) { return pokemon.getActor().getName().getString() + "'s " + species(pokemon); }
}
