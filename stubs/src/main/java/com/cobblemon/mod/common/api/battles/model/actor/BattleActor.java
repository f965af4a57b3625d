// Stand-in for Cobblemon's BattleActor: one participant of a battle with its Pokémon, on-field slots, current request and chosen actions.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.MutableComponent;

public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private PokemonBattle battle;
    private BattleSide side;
    private List<ActiveBattlePokemon> activePokemon;
    private ShowdownActionRequest request;
    private final List<ShowdownActionResponse> forcedActions = new ArrayList<>();
    private List<ShowdownActionResponse> responses = List.of();

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = new ArrayList<>(pokemonList);
        for (BattlePokemon pokemon : this.pokemonList) pokemon.setActor(this);
    }

    public UUID getUuid() { return uuid; }

    public List<BattlePokemon> getPokemonList() { return pokemonList; }

    /** The on-field slots, one per slot of the battle's format, first holding the leading Pokémon (a switch changes a slot's Pokémon). */
    public List<ActiveBattlePokemon> getActivePokemon() {
        if (activePokemon == null) {
            activePokemon = new ArrayList<>();
            for (BattlePokemon pokemon : pokemonList.subList(0, Math.min(pokemonList.size(), getBattle().getFormat().getBattleType().getSlotsPerActor()))) {
                activePokemon.add(new ActiveBattlePokemon(this, pokemon));
            }
        }
        return activePokemon;
    }

    /** The players this actor stands for; none unless it is a player. */
    public List<UUID> getPlayerUUIDs() { return List.of(); }

    public PokemonBattle getBattle() {
        if (battle == null) throw new IllegalStateException("Actor " + uuid + " is not in a battle yet");
        return battle;
    }

    public void setBattle(PokemonBattle battle) { this.battle = battle; }

    public BattleSide getSide() { return side; }

    public void setSide(BattleSide side) { this.side = side; }

    public ShowdownActionRequest getRequest() { return request; }

    public void setRequest(ShowdownActionRequest request) { this.request = request; }

    /** Showdown asks for this turn's choices; the player's answer comes from their client (setActionResponses). */
    public void receiveRequest(ShowdownActionRequest request) { setRequest(request); }

    /** The actions chosen for the current request, one per active slot. */
    public List<ShowdownActionResponse> getResponses() { return responses; }

    public void setActionResponses(List<ShowdownActionResponse> responses) { this.responses = List.copyOf(responses); }

    /** The actions submitted outside the normal choice this turn, in order. */
    public List<ShowdownActionResponse> getForcedActions() { return forcedActions; }

    /** Submits an action outside the normal choice, as items do. Refused once the battle has ended. */
    public void forceChoose(ShowdownActionResponse response) {
        if (getBattle().getEnded()) throw new IllegalStateException("Battle " + battle.getBattleId() + " has ended");
        forcedActions.add(response);
    }

    /** Once the turn's actions went to Showdown, the choices are forgotten. */
    public void clearChoices() {
        forcedActions.clear();
        responses = List.of();
    }

    public abstract ActorType getType();

    public abstract MutableComponent getName();

    public abstract MutableComponent nameOwned(String name);
}
