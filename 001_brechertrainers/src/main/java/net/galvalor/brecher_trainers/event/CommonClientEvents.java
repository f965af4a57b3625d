package net.galvalor.brecher_trainers.event;

import net.minecraft.world.entity.Entity;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.client.BadgeBoxClientCache;
import net.galvalor.brecher_trainers.client.SkinDataClientCache;
import net.galvalor.brecher_trainers.client.SkinTextureManager;
import net.galvalor.brecher_trainers.network.ClientBadgeData;
import net.galvalor.brecher_trainers.network.ClientLeagueData;
import net.galvalor.brecher_trainers.network.ClientShopData;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Client-side event handlers — platform-agnostic.
 * <p>
 * Each platform's {@code @EventBusSubscriber(value = Dist.CLIENT)} listener
 * delegates to these static methods.
 */
public final class CommonClientEvents {

    private CommonClientEvents() {}

    // ---- Entity Tracking ----

    /**
     * Called when an entity leaves the client level. Cleans up skin
     * cache and decrements texture reference count for trainers.
     */
    public static void onEntityLeaveClientLevel(Entity entity) {
        // Non-trainer entities hold no skin cache or texture references.
        if (Services.trainerEntities().fromEntity(entity) == null) {
            return;
        }

        int entityId = entity.getId();
        // Read the skin data before removing it. Without it the cache key for the reference
        // decrement would be lost.
        TrainerSkinData skinData = SkinDataClientCache.get(entityId);

        // Remove from skin data cache
        SkinDataClientCache.remove(entityId);

        // Decrement texture reference if this was a remote skin
        if (skinData != null && skinData.hasRemoteSkin()) {
            // Only remote skins are decremented here. Skin data with no remote skin skips the
            // texture reference step.
            String cacheKey = SkinTextureManager.getCacheKey(skinData);
            SkinTextureManager.decrementReference(cacheKey);
            Constants.LOG.debug("Trainer {} left client world, decremented ref count for skin key {}",
                entityId, cacheKey);
        }
    }

    // ---- Connection Lifecycle ----

    /**
     * Called when the client disconnects from a server.
     * Clears skin, Badge Box, league, badge and shop caches.
     */
    public static void onClientDisconnect() {
        // Clear all cached skin data
        SkinDataClientCache.clear();
        // Clear all texture state
        SkinTextureManager.clearAll();
        Constants.LOG.debug("Cleared all skin caches on disconnect");

        // Clear Badge Box cache to prevent stale data across sessions
        BadgeBoxClientCache.get().resetForDisconnect();
        Constants.LOG.debug("Cleared Badge Box cache on disconnect");

        // Clear league data and shop data on disconnect so stale data from one
        // server doesn't persist when connecting to another server.
        ClientLeagueData.reset();
        // Badge data is reset alongside league and shop data, so none of it carries over to the
        // next server.
        ClientBadgeData.reset();
        ClientShopData.reset();
        Constants.LOG.debug("Cleared league and shop caches on disconnect");
    }

    // ---- Client Tick ----

    /**
     * Called on each client tick. Processes skin texture cleanup.
     */
    public static void onClientTick() {
        // Runs every client tick; any pacing of the cleanup happens inside the texture manager.
        SkinTextureManager.tickCleanup();
    }
}
