// Stand-in for Cobblemon's PartySelectCallbacks: a pending "pick one of your Pokémon" question per player, answered later.
package com.cobblemon.mod.common.api.callback;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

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

    /**
     * A battle item used from the hand: in battle, asks the player which of their active Pokémon to use it on (those the
     * bag item can be used on may be picked), and the answer applies it; out of battle it does nothing here.
     */
    public static InteractionResultHolder<ItemStack> createActiveBattleSelect(Player user, ItemStack stack, BagItem bagItem, Consumer<BattlePokemon> apply) {
        if (!(user instanceof ServerPlayer player)) return InteractionResultHolder.success(stack);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        BattleActor actor = battle == null ? null : battle.getActor(player);
        if (actor == null || bagItem == null) return InteractionResultHolder.pass(stack);
        createBattleSelect(player, actor.getActivePokemon().stream().map(ActiveBattlePokemon::getBattlePokemon).toList(),
                pokemon -> bagItem.canUse(stack, battle, pokemon), pokemon -> {
                    apply.accept(pokemon);
                    return Unit.INSTANCE;
                });
        return InteractionResultHolder.success(stack);
    }

    /** What the player's client is shown of the open question: the Pokémon offered, with null for those that can't be picked (empty when nothing is asked). */
    public static List<BattlePokemon> options(ServerPlayer player) {
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null) return List.of();
        return pending.pokemon().stream().map(pokemon -> pending.canSelect().invoke(pokemon) ? pokemon : null).toList();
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
