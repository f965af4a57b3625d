// Stand-in for Cobblemon's PartySelectCallbacks: a pending "pick one of your Pokémon" question per player, answered later.
package com.cobblemon.mod.common.api.callback;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.server.level.ServerPlayer;

public final class PartySelectCallbacks {
    public static final PartySelectCallbacks INSTANCE = new PartySelectCallbacks();

    private record Pending(List<BattlePokemon> pokemon, Function1<BattlePokemon, Boolean> canSelect, Function1<BattlePokemon, Unit> handler) {}

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private PartySelectCallbacks() {}

    /** Asks the player to pick one of these battlers; replaces any question still open. */
    public static void createBattleSelect(ServerPlayer player, List<BattlePokemon> pokemon,
                                          Function1<BattlePokemon, Boolean> canSelect, Function1<BattlePokemon, Unit> handler) {
        PENDING.put(player.getUUID(), new Pending(List.copyOf(pokemon), canSelect, handler));
    }

    /** Stands for the player's answer arriving from the client: picks the battler at {@code index}. False if nothing ran. */
    public static boolean handleCallback(ServerPlayer player, int index) {
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null || index < 0 || index >= pending.pokemon().size()) return false;
        BattlePokemon picked = pending.pokemon().get(index);
        if (!pending.canSelect().invoke(picked)) return false;
        pending.handler().invoke(picked);
        return true;
    }
}
