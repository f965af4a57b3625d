// Stand-in for Cobblemon's ElixirItem: restores the PP of every move of a Pokémon.
package com.cobblemon.mod.common.item.interactive;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ElixirItem extends Item implements PokemonSelectingItem {
    private final boolean max;
    private final BagItem bagItem;

    public ElixirItem(boolean max) {
        super(new Item.Properties());
        this.max = max;
        this.bagItem = new BagItem() {
            @Override
            public String getItemName() { return max ? "item_maxelixir" : "item_elixir"; }

            @Override
            public boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target) {
                for (Move move : target.getMoveSet()) if (move.getCurrentPp() < move.getMaxPp()) return true;
                return false;
            }
        };
    }

    public boolean getMax() { return max; }

    @Override
    public BagItem getBagItem() { return bagItem; }
}
