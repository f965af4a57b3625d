// Stand-in for Cobblemon's EtherItem: restores the PP of one move (in battle, used from the hand on a Pokémon and move the player picks).
package com.cobblemon.mod.common.item.interactive;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.callback.MoveSelectCallbacks;
import com.cobblemon.mod.common.api.callback.PartySelectCallbacks;
import com.cobblemon.mod.common.api.item.PokemonAndMoveSelectingItem;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EtherItem extends Item implements PokemonAndMoveSelectingItem {
    private final boolean max;
    private final BagItem bagItem;

    public EtherItem(boolean max) {
        super(new Item.Properties());
        this.max = max;
        this.bagItem = new BagItem() {
            @Override
            public String getItemName() { return max ? "item_maxether" : "item_ether"; }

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

    /** In battle: asks the player which active Pokémon, then which of its moves missing PP; the answers apply it. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        return PartySelectCallbacks.createActiveBattleSelect(user, stack, bagItem, pokemon -> MoveSelectCallbacks.create((ServerPlayer) user, pokemon.getMoveSet().getMoves(),
                move -> move.getCurrentPp() < move.getMaxPp(), move -> applyToBattlePokemon((ServerPlayer) user, stack, pokemon, move)));
    }
}
