/*
 * Renders trainer entities with a player model and switches between the wide-arm and slim-arm
 * model on each draw to match the trainer's skin. Both render and getTextureLocation look up skin
 * data on their own: the platform skin service supplies it, and SkinDataClientCache.latest, keyed
 * by entity id, passes it through. render swaps the inherited model field before handing off to
 * the superclass, so that draw uses the chosen model.
 */
package net.galvalor.brecher_trainers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.client.SkinDataClientCache;
import net.galvalor.brecher_trainers.client.SkinTextureManager;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

public final class BrecherTrainerRenderer extends HumanoidMobRenderer<BrecherTrainerEntity, PlayerModel<BrecherTrainerEntity>> {
    /**
     * Holds the model the superclass constructor stored, so it can be put back after a slim draw;
     * field initializers run after super() returns, so the model is set by then.
     */
    private final PlayerModel<BrecherTrainerEntity> wideModel = model;
    private final PlayerModel<BrecherTrainerEntity> slimModel;

    public BrecherTrainerRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        slimModel = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public void render(BrecherTrainerEntity trainer, float yaw, float partialTick,
                       PoseStack poses, MultiBufferSource buffers, int light) {
        TrainerSkinData skinData = skinData(trainer);
        // Slim is chosen only when skin data exists, has a remote skin and the manager reports
        // slim; every other case, including null data, resets to wide, so an earlier slim draw
        // never carries over to the next trainer.
        model = skinData != null && skinData.hasRemoteSkin() && SkinTextureManager.usesSlimModel(skinData)
                ? slimModel
                : wideModel;
        super.render(trainer, yaw, partialTick, poses, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(BrecherTrainerEntity trainer) {
        TrainerSkinData skinData = skinData(trainer);
        // Null or empty skin data falls back to the default Steve texture instead of asking the
        // manager.
        return skinData == null || skinData.isEmpty()
                ? SkinTextureManager.FALLBACK_STEVE
                : SkinTextureManager.getTexture(skinData);
    }

    private static TrainerSkinData skinData(BrecherTrainerEntity trainer) {
        TrainerSkinData attached = Services.trainerSkin().getSkinData(trainer);
        return SkinDataClientCache.latest(trainer.getId(), attached);
    }
}
