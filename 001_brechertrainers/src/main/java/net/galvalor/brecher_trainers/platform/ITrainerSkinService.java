/*
 * Declares how trainer skin data is read from and written to a trainer entity and pushed to
 * clients. getSkinData may return null, and both sync methods are given the data to send rather
 * than reading it from the entity.
 */
package net.galvalor.brecher_trainers.platform;

import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.jetbrains.annotations.Nullable;

/**
 * Trainer skin attachment access and client sync.
 */
public interface ITrainerSkinService {

    @Nullable
    TrainerSkinData getSkinData(TrainerEntityRef trainer);

    void setSkinData(TrainerEntityRef trainer, TrainerSkinData data);

    boolean hasSkinData(TrainerEntityRef trainer);

    void syncSkinToPlayerAndTracking(ServerPlayer player, TrainerEntityRef trainer, TrainerSkinData data);

    void syncSkinToTrackingPlayers(TrainerEntityRef trainer, TrainerSkinData data);
}
