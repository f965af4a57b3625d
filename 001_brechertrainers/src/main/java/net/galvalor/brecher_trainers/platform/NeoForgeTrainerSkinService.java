/*
 * Implements ITrainerSkinService by storing TrainerSkinData as an attachment on the trainer's mob
 * and delegating client sync to SkinSyncHelper. Reads treat a baseline-empty attachment as absent.
 */
package net.galvalor.brecher_trainers.platform;

import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.data.NeoForgeAttachments;
import net.galvalor.brecher_trainers.network.SkinSyncHelper;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.jetbrains.annotations.Nullable;

public class NeoForgeTrainerSkinService implements ITrainerSkinService {

    @Override
    @Nullable
    public TrainerSkinData getSkinData(TrainerEntityRef trainer) {
        // getExistingData does not create the attachment, so reading a trainer that never had a
        // skin leaves it without one.
        TrainerSkinData data = trainer.asMob()
                .getExistingData(NeoForgeAttachments.TRAINER_SKIN.get())
                .orElse(null);
        return data == null || data.isBaselineEmpty() ? null : data;
    }

    @Override
    public void setSkinData(TrainerEntityRef trainer, TrainerSkinData data) {
        trainer.asMob().setData(NeoForgeAttachments.TRAINER_SKIN.get(), data);
    }

    @Override
    public boolean hasSkinData(TrainerEntityRef trainer) {
        TrainerSkinData skin = getSkinData(trainer);
        // getSkinData already returns null for baseline-empty data, and isEmpty applies
        // TrainerSkinData's own emptiness test as well.
        return skin != null && !skin.isEmpty();
    }

    @Override
    public void syncSkinToPlayerAndTracking(ServerPlayer player, TrainerEntityRef trainer, TrainerSkinData data) {
        SkinSyncHelper.syncToPlayerAndTracking(player, trainer.asMob(), data);
    }

    @Override
    public void syncSkinToTrackingPlayers(TrainerEntityRef trainer, TrainerSkinData data) {
        SkinSyncHelper.syncToTrackingPlayers(trainer.asMob(), data);
    }
}
