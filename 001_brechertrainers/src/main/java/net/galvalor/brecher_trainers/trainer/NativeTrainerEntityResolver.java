/*
 * Recognises native trainers: an entity counts only if it is a BrecherTrainerEntity, which
 * fromEntity returns as its own ref and otherwise null.
 */
package net.galvalor.brecher_trainers.trainer;

import net.minecraft.world.entity.Entity;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityResolver;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;

import org.jetbrains.annotations.Nullable;

public final class NativeTrainerEntityResolver implements TrainerEntityResolver {
    @Override
    public @Nullable TrainerEntityRef fromEntity(Entity entity) {
        return entity instanceof BrecherTrainerEntity trainer ? trainer : null;
    }

    @Override
    public boolean isTrainerEntity(Entity entity) {
        return entity instanceof BrecherTrainerEntity;
    }
}
