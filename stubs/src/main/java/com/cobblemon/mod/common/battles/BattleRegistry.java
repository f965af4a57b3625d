// Stand-in for Cobblemon's BattleRegistry: starts battles and keeps the running ones by id and by participating player.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();

    private static final Map<UUID, PokemonBattle> BATTLES = new ConcurrentHashMap<>();

    private BattleRegistry() {}

    /** Refuses when a player is already battling or an actor has no Pokémon; otherwise registers a new battle and sends its leads out. */
    public static BattleStartResult startBattle(BattleFormat battleFormat, BattleSide side1, BattleSide side2, boolean silent) {
        Set<String> errors = new LinkedHashSet<>();
        for (BattleSide side : List.of(side1, side2)) {
            for (BattleActor actor : side.getActors()) {
                for (UUID player : actor.getPlayerUUIDs()) {
                    if (getBattleByParticipatingPlayerId(player) != null) errors.add("already_in_battle:" + player);
                }
                if (actor.getPokemonList().isEmpty()) errors.add("no_pokemon:" + actor.getUuid());
            }
        }
        if (!errors.isEmpty()) return new ErroredBattleStart(errors);
        PokemonBattle battle = new PokemonBattle(battleFormat, side1, side2);
        BATTLES.put(battle.getBattleId(), battle);
        battle.sendOutLeads();
        return new SuccessfulBattleStart(battle);
    }

    public static PokemonBattle getBattle(UUID id) { return BATTLES.get(id); }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : BATTLES.values()) {
            if (battle.getPlayerUUIDs().contains(playerId)) return battle;
        }
        return null;
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return getBattleByParticipatingPlayerId(player.getUUID());
    }

    /** Forgets the battle; it does not end it. */
    public static void closeBattle(PokemonBattle battle) { BATTLES.remove(battle.getBattleId(), battle); }

    public static Collection<PokemonBattle> getBattles() { return new ArrayList<>(BATTLES.values()); }

    /** Called each server tick: runs every battle's queued dispatches. */
    public static void tick() {
        for (PokemonBattle battle : getBattles()) battle.tick();
    }
}
