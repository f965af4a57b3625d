/*
 * Decides whether an entity is an RCT TrainerMob; a matching entity is wrapped in a new
 * RctTrainerEntityRef on each call.
 */
package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.class_1297;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityResolver;

import org.jetbrains.annotations.Nullable;

/**
 * Recognizes RCT {@code TrainerMob} entities and wraps them as {@link TrainerEntityRef}s.
 */
public final class RctTrainerEntityResolver implements TrainerEntityResolver {

    @Override
    @Nullable
    public TrainerEntityRef fromEntity(class_1297 entity) {
        // Null or any other entity type yields null.
        return entity instanceof TrainerMob tm ? new RctTrainerEntityRef(tm) : null;
    }

    @Override
    public boolean isTrainerEntity(class_1297 entity) {
        // True exactly when fromEntity would return a non-null ref.
        return entity instanceof TrainerMob;
    }
}
