// Stand-in for Cobblemon's PokemonAndMoveSelectingItem: an item used on one chosen move of a chosen Pokémon, such as an Ether.
package com.cobblemon.mod.common.api.item;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface PokemonAndMoveSelectingItem {
    BagItem getBagItem();

    /** Called once the player picked the battling Pokémon and its move; the move's name is the action's data. */
    default void applyToBattlePokemon(ServerPlayer player, ItemStack stack, BattlePokemon battlePokemon, Move move) {
        BagItem bagItem = getBagItem();
        if (bagItem == null) return;
        BattleActor actor = battlePokemon.getActor();
        if (!bagItem.canUse(stack, actor.getBattle(), battlePokemon)) return;
        actor.forceChoose(new BagItemActionResponse(bagItem, battlePokemon, move.getName()));
        if (!player.isCreative()) stack.shrink(1);
    }
}
