/*
 * Adapts one RCT TrainerMob to the mod's TrainerEntityRef interface. Every query and mutation goes
 * straight to the wrapped mob, so the ref keeps no state of its own and always reflects the
 * entity's current state. Other RCT classes reach the raw mob through require and mob.
 */
package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.mixin.TrainerMobAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * RCT impl of {@link TrainerEntityRef} — a thin wrapper over the RCT {@code TrainerMob}.
 */
public final class RctTrainerEntityRef implements TrainerEntityRef {

    /**
     * Fixed at construction, so a ref never switches to another entity.
     */
    private final TrainerMob mob;

    public RctTrainerEntityRef(TrainerMob mob) {
        this.mob = mob;
    }

    /** The underlying RCT entity, for the RCT impl internals only. */
    TrainerMob mob() {
        return mob;
    }

    /** Checked downcast; throws when the ref is not an RCT impl. */
    static RctTrainerEntityRef require(TrainerEntityRef ref) {
        // A null ref fails the instanceof test, so null also ends in the exception, whose message
        // then says "null".
        if (ref instanceof RctTrainerEntityRef r) return r;
        throw new IllegalStateException("TrainerEntityRef impl mismatch: expected RctTrainerEntityRef, got "
            + (ref == null ? "null" : ref.getClass().getName()));
    }

    @Override
    public UUID getUuid() {
        return mob.method_5667();
    }

    @Override
    public int getEntityId() {
        return mob.method_5628();
    }

    @Override
    public class_2561 getDisplayName() {
        return mob.method_5476();
    }

    @Override
    public boolean isAlive() {
        return mob.method_5805();
    }

    @Override
    public boolean isRemoved() {
        return mob.method_31481();
    }

    @Override
    public void discard() {
        // Removes the mob from its world, but the ref keeps pointing at it afterwards.
        mob.method_31472();
    }

    @Override
    public class_1937 level() {
        return mob.method_37908();
    }

    @Override
    public class_2338 blockPosition() {
        return mob.method_24515();
    }

    @Override
    @Nullable
    public String getTrainerId() {
        // Can be null when the mob has no trainer id assigned.
        return mob.getTrainerId();
    }

    @Override
    public void setTrainerId(String trainerId) {
        mob.setTrainerId(trainerId);
    }

    @Override
    public void setHomePos(class_2338 pos) {
        mob.setHomePos(pos);
    }

    @Override
    public void setPersistent(boolean persistent) {
        mob.setPersistent(persistent);
    }

    @Override
    public void setOpponent(class_3222 player) {
        // invoked through the accessor mixin
        ((TrainerMobAccessor) mob).brecher_invokeSetOpponent(player);
    }

    @Override
    public class_1308 asMob() {
        // Returns the wrapped mob object itself, so changes made through the result affect the
        // live entity.
        return mob;
    }
}
