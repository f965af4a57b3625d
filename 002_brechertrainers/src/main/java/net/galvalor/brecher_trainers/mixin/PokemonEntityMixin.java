/*
 * Blocks player interaction with Pokemon entities that TemporaryBattlePokemon flags: a hook at the
 * start of PokemonEntity's mobInteract checks the shadowed Pokemon and, for temporary ones, sets
 * the return value to class_1269.field_5814, which on a cancellable injection skips the original
 * method.
 */
package net.galvalor.brecher_trainers.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.galvalor.brecher_trainers.trainer.TemporaryBattlePokemon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PokemonEntity.class)
public abstract class PokemonEntityMixin {
    @Shadow(remap = false)
    public abstract Pokemon getPokemon();

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void brecherTrainers$blockTemporaryInteraction(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> callback) {
        // Non-temporary Pokemon fall through to the normal interaction code.
        if (TemporaryBattlePokemon.isTemporary(getPokemon())) {
            callback.setReturnValue(class_1269.field_5814);
        }
    }
}
