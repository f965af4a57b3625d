/*
 * Stores and reads trainer skin data in a Fabric component attached to the trainer's mob, and
 * sends skin updates to clients through the shared skin sync helper.
 */
package net.galvalor.brecher_trainers.platform;

import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.data.FabricComponentRegistry;
import net.galvalor.brecher_trainers.data.TrainerSkinComponent;
import net.galvalor.brecher_trainers.network.SkinSyncHelper;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.jetbrains.annotations.Nullable;

/** Fabric trainer skin component access. */
public class FabricTrainerSkinService implements ITrainerSkinService {

    @Override
    public @Nullable TrainerSkinData getSkinData(TrainerEntityRef trainer) {
        // The component is looked up on the mob behind the trainer reference.
        TrainerSkinComponent component = FabricComponentRegistry.TRAINER_SKIN.get(trainer.asMob());
        TrainerSkinData data = component.getData();
        // Data that reports an empty baseline is returned as null, so callers get either null or
        // usable data.
        return data.isBaselineEmpty() ? null : data;
    }

    @Override
    public void setSkinData(TrainerEntityRef trainer, TrainerSkinData data) {
        FabricComponentRegistry.TRAINER_SKIN.get(trainer.asMob()).setData(data);
    }

    @Override
    public boolean hasSkinData(TrainerEntityRef trainer) {
        // This uses a different emptiness check than the getter, so both methods can disagree on
        // the same data.
        TrainerSkinData data = FabricComponentRegistry.TRAINER_SKIN.get(trainer.asMob()).getData();
        return data != null && !data.isEmpty();
    }

    @Override
    public void syncSkinToPlayerAndTracking(ServerPlayer player, TrainerEntityRef trainer, TrainerSkinData skinData) {
        // The sync helper receives the mob and the skin data, covering the given player and any
        // players tracking the mob.
        SkinSyncHelper.syncToPlayerAndTracking(player, trainer.asMob(), skinData);
    }

    @Override
    public void syncSkinToTrackingPlayers(TrainerEntityRef trainer, TrainerSkinData skinData) {
        SkinSyncHelper.syncToTrackingPlayers(trainer.asMob(), skinData);
    }
}
