/*
 * Renders the league vendor entity as a player-shaped mob with a held-item layer and one fixed
 * texture, shrunk uniformly from player size. Before each draw, render switches on every model
 * part, including the outer overlay layers, and then hands off to the standard mob rendering,
 * which calls scale to apply the size change.
 */
package net.galvalor.brecher_trainers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;

/**
 * Renderer for League Vendor entity.
 * Slightly smaller than normal players.
 */
public class LeagueVendorRenderer extends MobRenderer<LeagueVendorEntity, PlayerModel<LeagueVendorEntity>> {
    
    /**
     * Every vendor uses this one texture, whatever the entity's state.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "brecher_trainers", "textures/entity/league_vendor.png"
    );
    
    public LeagueVendorRenderer(EntityRendererProvider.Context context) {
        // Always the wide-arm player model (slim flag false), with a 0.5 shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        
        // Add item in hand layer to show what the vendor is holding
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }
    
    @Override
    public ResourceLocation getTextureLocation(LeagueVendorEntity entity) {
        return TEXTURE;
    }
    
    @Override
    public void render(LeagueVendorEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Make the model "visible" - all body parts on
        this.model.setAllVisible(true);
        // Visibility is set again on every frame, so a part hidden anywhere else is shown again
        // for this draw; setAllVisible covers the base parts and these lines also switch on the
        // hat, jacket, pants and sleeve overlays.
        this.model.hat.visible = true;
        this.model.jacket.visible = true;
        this.model.leftPants.visible = true;
        this.model.rightPants.visible = true;
        this.model.leftSleeve.visible = true;
        this.model.rightSleeve.visible = true;
        
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
    
    @Override
    protected void scale(LeagueVendorEntity entity, PoseStack poseStack, float partialTickTime) {
        // Scale down slightly from normal player size
        float scale = 0.9375F;
        // 0.9375 is 15/16, so a vendor stands at 93.75% of player size on all three axes.
        poseStack.scale(scale, scale, scale);
    }
}
