// Stand-in for Cobblemon's PokemonSelectingItem: an item used on one chosen Pokémon; in battle it becomes a forced bag action.
package com.cobblemon.mod.common.api.item;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface PokemonSelectingItem {
    BagItem getBagItem();

    /** Called once the player picked the battling Pokémon to use the item on. */
    default void applyToBattlePokemon(ServerPlayer player, ItemStack stack, BattlePokemon battlePokemon) {
        BagItem bagItem = getBagItem();
        if (bagItem == null) return;
        BattleActor actor = battlePokemon.getActor();
        if (!bagItem.canUse(stack, actor.getBattle(), battlePokemon)) return;
        actor.forceChoose(new BagItemActionResponse(bagItem, battlePokemon, battlePokemon.getUuid().toString()));
        if (!player.isCreative()) stack.shrink(1);
    }
}
