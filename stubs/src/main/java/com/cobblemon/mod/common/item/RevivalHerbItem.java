// Stand-in for Cobblemon's RevivalHerbItem: revives a fainted Pokémon (the real item also plants the herb, which is left out).
package com.cobblemon.mod.common.item;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RevivalHerbItem extends Item implements PokemonSelectingItem {
    private final BagItem bagItem = new BagItem() {
        @Override
        public String getItemName() { return "item_revivalherb"; }

        @Override
        public boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target) { return target.getHealth() <= 0; }
    };

    public RevivalHerbItem() { super(new Item.Properties()); }

    @Override
    public BagItem getBagItem() { return bagItem; }
}
