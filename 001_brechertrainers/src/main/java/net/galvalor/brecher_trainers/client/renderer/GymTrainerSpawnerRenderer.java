package net.galvalor.brecher_trainers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.client.SkinTextureManager;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Block entity renderer — renders a small, spinning standing player hologram using the
 * wide or slim player model that matches the trainer's skin.
 */
public class GymTrainerSpawnerRenderer implements BlockEntityRenderer<GymTrainerSpawnerBlockEntity> {

    /**
     * Both models are baked once here. Each render picks one of them and does not allocate.
     */
    private final PlayerModel<LivingEntity> playerModelWide;
    private final PlayerModel<LivingEntity> playerModelSlim;

    public GymTrainerSpawnerRenderer(BlockEntityRendererProvider.Context context) {
        // Create BOTH wide and slim player models for proper skin rendering
        ModelPart wideModelPart = context.bakeLayer(ModelLayers.PLAYER);
        ModelPart slimModelPart = context.bakeLayer(ModelLayers.PLAYER_SLIM);

        this.playerModelWide = new PlayerModel<>(wideModelPart, false);
        this.playerModelSlim = new PlayerModel<>(slimModelPart, true);
        setupStandingPose(this.playerModelWide);
        setupStandingPose(this.playerModelSlim);
    }

    /**
     * Zeroes every limb rotation and clears the crouch, riding, baby and attack flags. This is
     * reapplied before each draw, so the shared model always draws in this neutral pose, whatever
     * last changed it.
     */
    private void setupStandingPose(net.minecraft.client.model.HumanoidModel<?> model) {
        model.head.xRot   = 0;
        model.head.yRot   = 0;
        model.head.zRot   = 0;
        model.body.xRot   = 0;
        model.body.yRot   = 0;
        model.body.zRot   = 0;
        model.rightArm.xRot   = 0;
        model.rightArm.yRot   = 0;
        model.rightArm.zRot   = 0;
        model.leftArm.xRot    = 0;
        model.leftArm.yRot    = 0;
        model.leftArm.zRot    = 0;
        model.rightLeg.xRot   = 0;
        model.rightLeg.yRot   = 0;
        model.rightLeg.zRot   = 0;
        model.leftLeg.xRot    = 0;
        model.leftLeg.yRot    = 0;
        model.leftLeg.zRot    = 0;
        model.crouching   = false;
        model.riding      = false;
        model.young       = false;
        model.attackTime  = 0;
    }

    @Override
    public void render(GymTrainerSpawnerBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        Level level = blockEntity.getLevel();
        // A block entity that is not yet in a level has no game time to drive the spin.
        if (level == null) return;

        // Don't render a trainer body if it has been defeated
        if (blockEntity.isTrainerDefeated()) return;

        // Get trainer skin data for texture resolution
        ResourceLocation texture;
        // Only the remote-skin branch can set this, so RCT, resource-location and fallback
        // textures always draw on the wide model.
        boolean usesSlimModelForRendering = false;
        
        TrainerSkinData trainerData = blockEntity.toSkinData();
        
        // First match wins: RCT, then resource location, then remote skin, then fallback.
        if (trainerData.isRct()) {
            texture = SkinTextureManager.resolveRctTexture(trainerData.localTextureKey());
        } else if (trainerData.isResourceLocation()) {
            texture = SkinTextureManager.resolveResourceLocation(trainerData.localTextureKey());
        } else if (trainerData.hasRemoteSkin()) {
            PlayerSkin skin = SkinTextureManager.resolvePlayerSkin(trainerData);
            texture = skin.texture();
            usesSlimModelForRendering = skin.model() == PlayerSkin.Model.SLIM;
        } else {
            texture = SkinTextureManager.FALLBACK_STEVE;
        }

        // Select the appropriate model based on skin variant (wide vs slim)
        PlayerModel<LivingEntity> playerModel = usesSlimModelForRendering ? playerModelSlim : playerModelWide;
        setupStandingPose(playerModel);

        poseStack.pushPose();

        // Anchor the trainer hologram at the centre of the block.
        poseStack.translate(0.5, 0.5, 0.5);

        // Spin the hologram over time (10 degrees per tick).
        float rotationTime = (level.getGameTime() + partialTick) * 10.0f;
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationTime));

        // Flip right-side up
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0f));

        // Slight static tilt
        poseStack.mulPose(Axis.XP.rotationDegrees(-5.0f));

        // Use a scale of 0.2 to render the trainer character as a small hologram.
        float scale = 0.20f;
        // Transforms apply to vertices in reverse order. The model is scaled, tilted, flipped and
        // spun, then moved to the block centre. At 0.2 the 32-pixel-tall player model is 0.4
        // blocks tall, with the neck at the centre. The figure spans roughly 0.2 to 0.6 blocks up.
        poseStack.scale(scale, scale, scale);

        // Cutout drops transparent skin pixels, and no-cull keeps back faces visible while the
        // figure spins. The colour -1 is 0xFFFFFFFF, which is opaque white, so no tint is applied.
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
        playerModel.renderToBuffer(poseStack, vertexConsumer, combinedLight, combinedOverlay, -1);

        // Must pair with the pushPose above, or the hologram's transforms leak into the block
        // entities drawn after it.
        poseStack.popPose();
    }

    public int getViewDistance() {
        // Allow rendering at long distances (80 blocks)
        return 80;
    }

    @Override
    public boolean shouldRenderOffScreen(GymTrainerSpawnerBlockEntity blockEntity) {
        // The figure stays inside the block's bounds, so culling it with the block is enough.
        return false;
    }
}
