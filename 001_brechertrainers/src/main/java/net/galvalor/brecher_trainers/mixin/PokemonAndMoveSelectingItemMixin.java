/*
 * Adds a claim check to Cobblemon items that target a battle Pokémon and one of its moves, before
 * the choice is submitted. At the forceChoose call inside applyToBattlePokemon,
 * BattleItemUsageMixinSupport.tryClaim is asked with the Pokémon's actor and the player. A refusal
 * cancels the method, so no choice is sent. When the claim holds, the forceChoose call is
 * redirected to BattleItemUsageMixinSupport.forceChoose with the player's UUID.
 */
package net.galvalor.brecher_trainers.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.item.PokemonAndMoveSelectingItem;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.trainer.BattleItemUsageMixinSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonAndMoveSelectingItem.class, remap = false)
public interface PokemonAndMoveSelectingItemMixin {
    @Inject(
            method = "applyToBattlePokemon",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;forceChoose(Lcom/cobblemon/mod/common/battles/ShowdownActionResponse;)V"),
            cancellable = true
    )
    private void brecherTrainers$claimSpecificMoveItem(
            ServerPlayer player,
            ItemStack stack,
            BattlePokemon battlePokemon,
            Move move,
            CallbackInfo ci
    ) {
        // applyToBattlePokemon returns void, so cancelling just returns from it early and the
        // forceChoose call below the hook is skipped.
        if (!BattleItemUsageMixinSupport.tryClaim(battlePokemon.getActor(), player)) {
            ci.cancel();
        }
    }

    @Redirect(
            method = "applyToBattlePokemon",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;forceChoose(Lcom/cobblemon/mod/common/battles/ShowdownActionResponse;)V")
    )
    private static void brecherTrainers$forceChooseClaimed(
            BattleActor actor,
            ShowdownActionResponse response,
            ServerPlayer player,
            ItemStack stack,
            BattlePokemon battlePokemon,
            Move move
    ) {
        // The trailing parameters mirror applyToBattlePokemon's arguments in order (player, stack,
        // Pokémon, move). Only the player's UUID is forwarded; the stack and move are there just
        // to match the signature Mixin requires.
        BattleItemUsageMixinSupport.forceChoose(actor, response, player.getUUID());
    }
}
