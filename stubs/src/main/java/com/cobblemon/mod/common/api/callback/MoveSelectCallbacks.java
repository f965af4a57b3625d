// Stand-in for Cobblemon's MoveSelectCallbacks: a pending "pick one of this Pokémon's moves" question per player, answered later.
package com.cobblemon.mod.common.api.callback;

import com.cobblemon.mod.common.api.moves.Move;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

public final class MoveSelectCallbacks {
    private record Pending(List<Move> moves, Predicate<Move> canSelect, Consumer<Move> handler) {}

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private MoveSelectCallbacks() {}

    /** Asks the player to pick one of these moves; replaces any question still open. */
    public static void create(ServerPlayer player, List<Move> moves, Predicate<Move> canSelect, Consumer<Move> handler) {
        PENDING.put(player.getUUID(), new Pending(List.copyOf(moves), canSelect, handler));
    }

    /** The moves offered, with null for those that can't be picked (empty when nothing is asked). */
    public static List<Move> options(ServerPlayer player) {
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null) return List.of();
        return pending.moves().stream().map(move -> pending.canSelect().test(move) ? move : null).toList();
    }

    /** Stands for the player's answer arriving from the client: picks the move at {@code index}. False if nothing ran. */
    public static boolean handleCallback(ServerPlayer player, int index) {
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null || index < 0 || index >= pending.moves().size() || !pending.canSelect().test(pending.moves().get(index))) return false;
        pending.handler().accept(pending.moves().get(index));
        return true;
    }
}
