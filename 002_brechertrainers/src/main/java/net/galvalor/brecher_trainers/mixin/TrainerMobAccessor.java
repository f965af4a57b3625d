/*
 * Mixin interface applied to TrainerMob with remap off, so other code can cast a trainer mob to it
 * and call setOpponent.
 */
package net.galvalor.brecher_trainers.mixin;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for the setOpponent method in TrainerMob.
 */
@Mixin(value = TrainerMob.class, remap = false)
public interface TrainerMobAccessor {

    /**
     * Mixin generates this body at load time to forward the given player straight to the mob's
     * setOpponent method.
     */
    @Invoker("setOpponent")
    void brecher_invokeSetOpponent(class_1657 opponent);
}
