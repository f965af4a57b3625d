// Stand-in for Cobblemon's ReviveItem: used in battle, asks which fainted Pokémon to revive, then forces that bag action.
package com.cobblemon.mod.common.item.interactive;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.callback.PartySelectCallbacks;
import com.cobblemon.mod.common.api.item.HealingSource;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

import kotlin.Unit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ReviveItem extends Item implements HealingSource {
    private final boolean max;
    private final BagItem bagItem;

    public ReviveItem(boolean max) {
        super(new Item.Properties());
        this.max = max;
        this.bagItem = new BagItem() {
            @Override
            public String getItemName() { return max ? "item_maxrevive" : "item_revive"; }

            @Override
            public boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target) { return target.getHealth() <= 0; }
        };
    }

    public boolean getMax() { return max; }

    public BagItem getBagItem() { return bagItem; }

    /** In battle: asks the player which fainted party member to revive; the answer runs {@code use$lambda$1}. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        if (!(user instanceof ServerPlayer player)) return InteractionResultHolder.success(stack);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        BattleActor actor = battle == null ? null : battle.getActor(player);
        // Outside a battle this stub passes and does nothing, unlike Cobblemon, where a revive can
        // also be used on a fainted party member.
        if (actor == null) return InteractionResultHolder.pass(stack);
        int turn = battle.getTurn();
        PartySelectCallbacks.createBattleSelect(player, actor.getPokemonList(), pokemon -> pokemon.getHealth() <= 0,
                pokemon -> use$lambda$1(actor, battle, turn, stack, player, this, pokemon));
        return InteractionResultHolder.success(stack);
    }

    /** Kotlin's name for the selection lambda in use(); the parameters are its captures, then the picked Pokémon. */
    private static Unit use$lambda$1(BattleActor actor, PokemonBattle battle, int turn, ItemStack stack, ServerPlayer player, ReviveItem item, BattlePokemon battlePokemon) {
        if (!battle.getEnded() && battle.getTurn() == turn && battlePokemon.getHealth() <= 0 && !stack.isEmpty()) {
            actor.forceChoose(new BagItemActionResponse(item.getBagItem(), battlePokemon, battlePokemon.getUuid().toString()));
            if (!player.isCreative()) stack.shrink(1);
        }
        return Unit.INSTANCE;
    }
}
