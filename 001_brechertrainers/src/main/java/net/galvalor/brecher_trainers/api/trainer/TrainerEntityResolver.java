/*
 * Declares conversion of any entity to a trainer reference, which may be null, plus a boolean
 * trainer check.
 */
package net.galvalor.brecher_trainers.api.trainer;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves entities to trainer references.
 */
public interface TrainerEntityResolver {
    @Nullable
    TrainerEntityRef fromEntity(Entity entity);

    boolean isTrainerEntity(Entity entity);
}
