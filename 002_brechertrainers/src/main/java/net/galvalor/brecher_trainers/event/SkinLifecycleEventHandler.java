/*
 * Client-only handlers that release skin state for trainer entities. When a trainer leaves a
 * client level, its cached skin data is dropped, and for a remote skin the texture manager's
 * reference count for that skin's cache key goes down by one. On logout both the data cache and
 * the texture manager are cleared at once. After every client tick the texture manager runs its
 * cleanup step.
 */
package net.galvalor.brecher_trainers.event;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.client.SkinDataClientCache;
import net.galvalor.brecher_trainers.client.SkinTextureManager;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Handles skin texture lifecycle on the client side:
 * - Decrements ref counts when trainer entities leave the client world
 * - Clears all caches on disconnect
 * - Drives the texture manager's cleanup tick
 */
@EventBusSubscriber(modid = "brecher_trainers", value = Dist.CLIENT)
public class SkinLifecycleEventHandler {

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Server-side leave events are ignored.
        if (!event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof TrainerMob)) return;

        int entityId = event.getEntity().getId();
        // Read before the removal below, because the cache key for the decrement is derived from
        // this data.
        TrainerSkinData skinData = SkinDataClientCache.get(entityId);
        SkinDataClientCache.remove(entityId);

        // Null when nothing was cached for this id; then there is nothing to decrement.
        if (skinData != null && skinData.hasRemoteSkin()) {
            String cacheKey = SkinTextureManager.getCacheKey(skinData);
            SkinTextureManager.decrementReference(cacheKey);
            BrecherTrainersMod.LOGGER.debug("Trainer {} left client world, decremented ref count for skin key {}",
                    entityId, cacheKey);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        SkinDataClientCache.clear();
        SkinTextureManager.clearAll();
        BrecherTrainersMod.LOGGER.debug("Cleared all skin caches on disconnect");
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        SkinTextureManager.tickCleanup();
    }
}
