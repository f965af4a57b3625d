/*
 * Puts revive items under the same claim check as other battle items. The hooks target the
 * ReviveItem method named use$lambda$1, whose parameters include the acting BattleActor, the
 * battle, a slot, the item stack, the player, the item and the chosen Pokémon. Before that lambda
 * calls forceChoose, BattleItemUsageMixinSupport.tryClaim is checked with the lambda's actor and
 * the player. A refusal makes the lambda return early. When the claim holds, the call goes to
 * BattleItemUsageMixinSupport.forceChoose with the player's UUID.
 */
package net.galvalor.brecher_trainers.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.interactive.ReviveItem;

import kotlin.Unit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.trainer.BattleItemUsageMixinSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ReviveItem.class, remap = false)
public abstract class ReviveItemMixin {
    @Inject(
            method = "use$lambda$1",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;forceChoose(Lcom/cobblemon/mod/common/battles/ShowdownActionResponse;)V"
            ),
            cancellable = true
    )
    private static void brecherTrainers$claimRevive(
            BattleActor actor,
            PokemonBattle battle,
            int slot,
            ItemStack itemStack,
            ServerPlayer player,
            ReviveItem item,
            BattlePokemon battlePokemon,
            CallbackInfoReturnable<Unit> cir
    ) {
        // The lambda's return type is Kotlin's Unit, so cancelling means returning Unit.INSTANCE,
        // its only value. Returning it here skips the forceChoose call.
        if (!BattleItemUsageMixinSupport.tryClaim(actor, player)) {
            cir.setReturnValue(Unit.INSTANCE);
        }
    }

    @Redirect(
            method = "use$lambda$1",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;forceChoose(Lcom/cobblemon/mod/common/battles/ShowdownActionResponse;)V"
            )
    )
    private static void brecherTrainers$forceChooseClaimed(
            BattleActor actor,
            ShowdownActionResponse response,
            BattleActor selectedActor,
            PokemonBattle battle,
            int slot,
            ItemStack itemStack,
            ServerPlayer player,
            ReviveItem item,
            BattlePokemon battlePokemon
    ) {
        // The redirect handler sees both the receiver of the original call (actor) and the
        // lambda's own actor argument (selectedActor). The receiver is the one forwarded, matching
        // the object the call was made on.
        BattleItemUsageMixinSupport.forceChoose(actor, response, player.getUUID());
    }
}
