/*
 * Server-side handler that pushes a trainer's skin data to a single player when that player starts
 * tracking the trainer entity. Only trainers whose attachment has a remote skin are synced. Other
 * tracking events, and non-server players, produce no packet.
 */
package net.galvalor.brecher_trainers.event;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.data.ModAttachments;
import net.galvalor.brecher_trainers.network.SkinSyncHelper;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Sends skin data to clients when they begin tracking a trainer entity.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class SkinSyncEventHandler {

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        Entity target = event.getTarget();
        if (!(target instanceof TrainerMob)) return;

        // Only a ServerPlayer can be sent data.
        if (event.getEntity() instanceof ServerPlayer player) {
            // getExistingData yields an empty Optional when no skin attachment is set, and it does
            // not create one, so untouched trainers stay without data.
            TrainerSkinData skinData = target.getExistingData(ModAttachments.TRAINER_SKIN.get())
                    .orElse(null);

            if (skinData != null && skinData.hasRemoteSkin()) {
                SkinSyncHelper.syncToPlayer(player, target, skinData);
                BrecherTrainersMod.LOGGER.debug("Sent skin data to player {} for trainer {}: type={}, resolved={}",
                        player.getName().getString(), target.getId(),
                        skinData.skinType(), skinData.resolvedUrl() != null);
            }
        }
    }
}
