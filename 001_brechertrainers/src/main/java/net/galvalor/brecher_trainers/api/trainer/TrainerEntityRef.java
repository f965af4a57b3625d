/*
 * Declares a platform-neutral handle over a trainer mob. It exposes identity (UUID, entity id,
 * display name), liveness checks, world and position, and a nullable trainer id. It also has
 * setters for trainer id, home position, persistence and opponent, and asMob to reach the
 * underlying Mob.
 */
package net.galvalor.brecher_trainers.api.trainer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Platform-neutral view of a trainer entity; {@link #asMob()} unwraps it to
 * the underlying {@link Mob}.
 */
public interface TrainerEntityRef {
    UUID getUuid();

    int getEntityId();

    Component getDisplayName();

    boolean isAlive();

    boolean isEntityRemoved();

    void discardEntity();

    Level level();

    BlockPos blockPosition();

    /**
     * May return null, so callers must handle a trainer with no id assigned.
     */
    @Nullable
    String getTrainerId();

    void setTrainerId(String trainerId);

    void setHomePos(BlockPos pos);

    void setPersistent(boolean persistent);

    void setOpponent(ServerPlayer opponent);

    Mob asMob();
}
