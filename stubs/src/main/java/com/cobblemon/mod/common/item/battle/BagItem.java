// Stand-in for Cobblemon's BagItem: what a battle item does as a bag action, and whether it can be used on a target now.
package com.cobblemon.mod.common.item.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.minecraft.world.item.ItemStack;

public interface BagItem {
    String getItemName();

    boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target);
}
