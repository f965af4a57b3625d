/*
 * Routes bag-item use in Cobblemon battles through a claim check before the battle choice is
 * submitted. When handleInteraction reaches its call to BattleActor.forceChoose, the injected
 * check passes the Pokémon's actor and the player to BattleItemUsageMixinSupport.tryClaim. If that
 * returns false, handleInteraction returns false and forceChoose is never called. If the claim
 * succeeds, the call is redirected to BattleItemUsageMixinSupport.forceChoose along with the
 * player's UUID. Both handlers hook the same call site, so the claim is decided just before the
 * choice would be sent.
 */
package net.galvalor.brecher_trainers.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItemLike;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.trainer.BattleItemUsageMixinSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BagItemLike.class, remap = false)
public interface BagItemLikeMixin {
    @Inject(
            method = "handleInteraction",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;forceChoose(Lcom/cobblemon/mod/common/battles/ShowdownActionResponse;)V"),
            cancellable = true
    )
    private void brecherTrainers$claimItem(
            ServerPlayer player,
            BattlePokemon battlePokemon,
            ItemStack stack,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // The actor comes from the battle Pokémon itself, not from the player, so the check is
        // tied to the side that owns the Pokémon.
        if (!BattleItemUsageMixinSupport.tryClaim(battlePokemon.getActor(), player)) {
            cir.setReturnValue(false);
        }
    }

    @Redirect(
            method = "handleInteraction",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;forceChoose(Lcom/cobblemon/mod/common/battles/ShowdownActionResponse;)V")
    )
    private static void brecherTrainers$forceChooseClaimed(
            BattleActor actor,
            ShowdownActionResponse response,
            ServerPlayer player,
            BattlePokemon battlePokemon,
            ItemStack stack
    ) {
        // A redirect handler receives the original call's receiver and response first, then
        // handleInteraction's own arguments; those supply the player for the UUID.
        BattleItemUsageMixinSupport.forceChoose(actor, response, player.getUUID());
    }
}
