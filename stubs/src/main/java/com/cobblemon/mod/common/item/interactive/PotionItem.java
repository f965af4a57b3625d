// Stand-in for Cobblemon's PotionItem: heals a Pokémon that is not fainted (a Full Restore also cures status).
package com.cobblemon.mod.common.item.interactive;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.item.HealingSource;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PotionItem extends Item implements PokemonSelectingItem, HealingSource {
    private final PotionType type;
    private final BagItem bagItem;

    public PotionItem(PotionType type) {
        super(new Item.Properties());
        this.type = type;
        String name = "item_" + type.name().toLowerCase(Locale.ROOT);
        this.bagItem = new BagItem() {
            @Override
            public String getItemName() { return name; }

            @Override
            public boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target) {
                boolean hurt = target.getHealth() < target.getMaxHealth();
                boolean curable = type.getCuresStatus() && target.getEffectedPokemon().getStatus() != null;
                return target.getHealth() > 0 && (hurt || curable);
            }
        };
    }

    public PotionType getType() { return type; }

    @Override
    public BagItem getBagItem() { return bagItem; }
}
