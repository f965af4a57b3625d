/*
 * Lets ManagedBattleTies handle battle instructions that Cobblemon's interpreter could not
 * recognise. At the start of invoke, the battle and the instruction's raw message text are passed
 * to ManagedBattleTies.handle. When that returns true, invoke is cancelled and its default
 * handling is skipped. Otherwise it runs unchanged.
 */
package net.galvalor.brecher_trainers.mixin;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.UnknownInstruction;

import net.galvalor.brecher_trainers.trainer.ManagedBattleTies;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = UnknownInstruction.class, remap = false)
public abstract class UnknownInstructionMixin {
    /**
     * The message is a final field of the target class, shadowed here so the hook can read the raw
     * text without it being passed to invoke.
     */
    @Shadow @Final private BattleMessage battleMessage;

    @Inject(method = "invoke", at = @At("HEAD"), cancellable = true)
    private void brecherTrainers$endManagedTie(PokemonBattle battle, CallbackInfo ci) {
        if (ManagedBattleTies.handle(battle, battleMessage.getRawMessage())) {
            ci.cancel();
        }
    }
}
