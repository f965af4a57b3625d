package net.galvalor.brecher_trainers.mixin;

import com.gitlab.srcmc.rctmod.client.renderer.TrainerRenderer;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.class_2960;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.client.SkinDataClientCache;
import net.galvalor.brecher_trainers.client.SkinTextureManager;
import net.galvalor.brecher_trainers.impl.rct.RctTrainerEntityRef;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MIXIN: Injects our custom skin texture resolution into RctMod's TrainerRenderer.
 *
 * Resolution chain:
 * 1. RCT trainer type skin — resolved via SkinTextureManager
 * 2. Resource location skin — resolved via SkinTextureManager
 * 3. Remote skin (player/UUID) — texture from SkinTextureManager, or a fallback while pending or failed
 *
 * Without custom skin data, RctMod's own texture lookup is used.
 */
@Mixin(value = TrainerRenderer.class, remap = false)
public class TrainerRendererMixin {

    /**
     * Injects at HEAD of getTextureLocation to intercept and provide custom textures.
     *
     * @param mob The TrainerMob being rendered
     * @param cir Allows us to cancel and return a custom texture
     */
    @Inject(method = "getTextureLocation", at = @At("HEAD"), cancellable = true)
    private void brecher_injectCustomTexture(TrainerMob mob, CallbackInfoReturnable<class_2960> cir) {
        // Look up skin data: primary storage (platform service) with client cache fallback
        TrainerSkinData skinData = Services.trainerSkin().getSkinData(new RctTrainerEntityRef(mob));
        // Platform storage takes priority. The client cache, keyed by entity id, is used only when
        // storage has nothing for this mob.
        if (skinData == null) {
            skinData = SkinDataClientCache.get(mob.method_5628());
        }

        // No skin data or no custom skin — use RctMod's own texture lookup
        if (skinData == null || (!skinData.hasRemoteSkin() && !skinData.isRct()
                && !skinData.isResourceLocation())) {
            // Returning without setting a value lets RctMod's getTextureLocation run unchanged.
            return;
        }

        // RCT trainer type skin
        if (skinData.isRct()) {
            // RCT is checked before resource location, so if both flags were set, the RCT path
            // would win.
            class_2960 textureLocation = SkinTextureManager.resolveRctTexture(skinData.skinValue());
            Constants.LOG.debug("Trainer {} texture: RCT type '{}' -> {}",
                mob.method_5628(), skinData.skinValue(), textureLocation);
            // Setting a return value on this cancellable HEAD inject also cancels the original
            // method.
            cir.setReturnValue(textureLocation);
            return;
        }

        // Resource location skin — use directly
        if (skinData.isResourceLocation()) {
            class_2960 textureLocation = SkinTextureManager.resolveResourceLocation(skinData.skinValue());
            Constants.LOG.debug("Trainer {} texture: RESOURCE_LOCATION '{}' -> {}",
                mob.method_5628(), skinData.skinValue(), textureLocation);
            cir.setReturnValue(textureLocation);
            return;
        }

        // Remote skin (player/uuid) — resolve via SkinTextureManager
        Constants.LOG.debug("Trainer {} texture: source={}, key={}",
            mob.method_5628(),
            skinData.isPending() ? "pending" : (skinData.hasFailed() ? "failed" : "resolved"),
            SkinTextureManager.getCacheKey(skinData));

        // If still loading or failed, use fallback
        if (skinData.isPending() || skinData.hasFailed()) {
            // A slim skin gets the Alex fallback and any other gets Steve. This keeps the arm
            // model consistent while the remote texture is unavailable.
            cir.setReturnValue(skinData.slim()
                    ? SkinTextureManager.FALLBACK_ALEX
                    : SkinTextureManager.FALLBACK_STEVE);
            return;
        }

        // Get the texture from SkinTextureManager
        class_2960 customTex = SkinTextureManager.getTexture(skinData);

        // Always return our texture location
        cir.setReturnValue(customTex);
    }
}
