package net.galvalor.brecher_trainers.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.battle.PokemonScaler;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to intercept TrainerPlayer.getTeam() and apply level scaling.
 */
@Mixin(value = TrainerPlayer.class, remap = false)
public abstract class TrainerPlayerMixin {

    /**
     * Bound to TrainerPlayer's own getPlayer; it can return null, which the hook below checks.
     */
    @Shadow
    public abstract class_3222 getPlayer();

    /**
     * Intercept the team getter and apply scaling based on player's level cap.
     */
    @Inject(method = "getTeam", at = @At("RETURN"), cancellable = true)
    private void brecher_interceptGetTeam(CallbackInfoReturnable<Pokemon[]> cir) {
        // This runs after every getTeam call. Each early return leaves the original team
        // unchanged: when there is no player, no gym battle context, scaling is disabled, or the
        // team is empty.
        class_3222 player = getPlayer();
        if (player == null) {
            return;
        }

        // Check if player is in an active gym battle with scaling enabled
        GymBattleContext.GymBattleInfo context = GymBattleContext.get(player.method_5667());
        if (context == null) {
            return; // Not in gym battle
        }

        if (!context.scaleEnabled()) {
            return; // Scaling disabled for this battle
        }

        // Get the original team
        Pokemon[] originalTeam = cir.getReturnValue();
        if (originalTeam == null || originalTeam.length == 0) {
            return;
        }

        // Check if any Pokemon need scaling
        if (!PokemonScaler.wouldScaleTeam(originalTeam, context.levelCap())) {
            // When wouldScaleTeam is false, the log treats the team as having nothing above the
            // cap, so no clones are made.
            Constants.LOG.debug("[TrainerPlayerMixin] No Pokemon above Lv{} for {}, using original team",
                context.levelCap(), player.method_5477().getString());
            return;
        }

        Constants.LOG.info("[TrainerPlayerMixin] Scaling team for {} to Lv{} cap",
            player.method_5477().getString(), context.levelCap());

        // Apply scaling - create scaled clones
        Pokemon[] scaledTeam = PokemonScaler.scaleTeam(originalTeam, context.levelCap(),
            player.method_37908().method_30349());

        // Register created clones for cleanup tracking
        Set<UUID> cloneUUIDs = new HashSet<>();
        // Both bounds keep indexing safe if scaleTeam returns an array of a different length. Only
        // slots whose reference differs from the original count as clones, so members reused as-is
        // are never tracked.
        for (int i = 0; i < scaledTeam.length && i < originalTeam.length; i++) {
            if (scaledTeam[i] != originalTeam[i] && scaledTeam[i] != null) {
                // This is a clone, track its UUID for cleanup
                cloneUUIDs.add(scaledTeam[i].getUuid());
            }
        }

        if (!cloneUUIDs.isEmpty()) {
            // Clones are registered under the player's UUID, and only when at least one was
            // created.
            CommonCobblemonEvents.registerClones(player.method_5667(), cloneUUIDs);
            Constants.LOG.debug("[TrainerPlayerMixin] Registered {} clone UUID(s) for cleanup tracking",
                cloneUUIDs.size());
        }

        // Replace the return value with the scaled team
        cir.setReturnValue(scaledTeam);

        Constants.LOG.info("[TrainerPlayerMixin] Team scaling complete for {} - {} Pokemon processed, {} clones created",
            player.method_5477().getString(), scaledTeam.length, cloneUUIDs.size());
    }
}
