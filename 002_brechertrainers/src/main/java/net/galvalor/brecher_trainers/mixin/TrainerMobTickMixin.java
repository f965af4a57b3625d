package net.galvalor.brecher_trainers.mixin;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.galvalor.brecher_trainers.event.CommonEntityEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to hook into TrainerMob.tick() for per-tick trainer entity and persistence handling.
 *
 * Injects at TAIL and forwards each tick to CommonEntityEvents.
 */
@Mixin(TrainerMob.class)
public abstract class TrainerMobTickMixin {

    /**
     * TAIL runs after TrainerMob's own tick logic, so both handlers see this tick's updated state.
     */
    @Inject(method = "tick()V", at = @At("TAIL"))
    private void brecher_trainers$onTick(CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a TrainerMob subtype at compile
        // time.
        TrainerMob self = (TrainerMob) (Object) this;
        // Entity handling runs before persistence handling on every tick.
        CommonEntityEvents.onTrainerEntityTick(self);
        CommonEntityEvents.onTrainerPersistenceTick(self);
    }
}
