/*
 * Applies the same claim-then-submit rule to Cobblemon items that target a single battle Pokémon.
 * Just before applyToBattlePokemon calls forceChoose, BattleItemUsageMixinSupport.tryClaim
 * receives the Pokémon's actor and the player. A refusal cancels the void method, so nothing is
 * submitted. Otherwise the redirected call goes to BattleItemUsageMixinSupport.forceChoose with
 * the player's UUID.
 */
package net.galvalor.brecher_trainers.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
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

@Mixin(value = PokemonSelectingItem.class, remap = false)
public interface PokemonSelectingItemMixin {
    @Inject(
            method = "applyToBattlePokemon",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;forceChoose(Lcom/cobblemon/mod/common/battles/ShowdownActionResponse;)V"),
            cancellable = true
    )
    private void brecherTrainers$claimSpecificItem(
            ServerPlayer player,
            ItemStack stack,
            BattlePokemon battlePokemon,
            CallbackInfo ci
    ) {
        // The actor is taken from the targeted Pokémon, so the claim is made against that
        // Pokémon's side of the battle.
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
            BattlePokemon battlePokemon
    ) {
        // Extra parameters after the receiver and response must match applyToBattlePokemon's
        // arguments for Mixin to accept the redirect, even though only the player is used.
        BattleItemUsageMixinSupport.forceChoose(actor, response, player.getUUID());
    }
}
