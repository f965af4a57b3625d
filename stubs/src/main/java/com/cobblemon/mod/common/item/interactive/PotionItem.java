// Stand-in for Cobblemon's PotionItem: heals a Pokémon that is not fainted (a Full Restore also cures status).
package com.cobblemon.mod.common.item.interactive;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.callback.PartySelectCallbacks;
import com.cobblemon.mod.common.api.item.HealingSource;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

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

    /** In battle: asks the player which active Pokémon to use it on; the answer applies it. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        return PartySelectCallbacks.createActiveBattleSelect(user, stack, bagItem, pokemon -> applyToBattlePokemon((ServerPlayer) user, stack, pokemon));
    }
}
