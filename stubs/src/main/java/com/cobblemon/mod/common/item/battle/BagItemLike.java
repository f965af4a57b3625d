// Stand-in for Cobblemon's BagItemLike: an item usable straight on a battling Pokémon; the interaction forces a bag action.
package com.cobblemon.mod.common.item.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface BagItemLike {
    BagItem getBagItem(ItemStack stack);

    /** Uses one of the stack on the Pokémon as its actor's forced action; false when the item does not apply. */
    default boolean handleInteraction(ServerPlayer player, BattlePokemon battlePokemon, ItemStack stack) {
        BagItem bagItem = getBagItem(stack);
        if (bagItem == null) return false;
        BattleActor actor = battlePokemon.getActor();
        PokemonBattle battle = actor.getBattle();
        if (!bagItem.canUse(stack, battle, battlePokemon)) return false;
        actor.forceChoose(new BagItemActionResponse(bagItem, battlePokemon, battlePokemon.getUuid().toString()));
        if (!player.isCreative()) stack.shrink(1);
        return true;
    }
}
