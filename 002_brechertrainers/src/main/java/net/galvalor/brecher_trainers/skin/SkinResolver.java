package net.galvalor.brecher_trainers.skin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_3218;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.api.SkinData;
import net.galvalor.brecher_trainers.skin.api.SkinResolutionCache;

/**
 * Resolves remote skin data to trainer entities on the server.
 */
public final class SkinResolver {

    private SkinResolver() {
        // Utility class
    }

    /**
     * Resolve skin data and sync to trainer mob and its tracking players.
     * Uses the centralized SkinResolutionCache for request coalescing.
     * Runs asynchronously to avoid blocking game thread.
     *
     * <p>Safety: checks mob validity before sync,
     * and verifies entity's chunk is loaded before updating.
     *
     * @param level  The server level
     * @param mob    The TrainerEntityRef to apply skin to
     * @param type   The skin type
     * @param value  The skin value
     */
    public static void resolveAndSyncAsync(class_3218 level,
                                           TrainerEntityRef mob, SkinType type, String value) {
        // Requests for the same type and value share one future from the cache, not separate
        // lookups.
        CompletableFuture<Optional<SkinData>> future =
                SkinResolutionCache.getOrResolve(type, value);

        // The callback runs on the level's server executor, so entity checks, storage and sync
        // happen on the server thread rather than on the thread that completed the lookup.
        future.thenAcceptAsync(result -> {
            // Safety: verify mob is still valid and chunk is loaded
            if (mob == null) {
                Constants.LOG.debug("[SkinResolver] Mob is null, skipping");
                return;
            }
            // The mob may have been removed or died while the lookup was pending.
            if (mob.isRemoved() || !mob.isAlive()) {
                Constants.LOG.debug("[SkinResolver] Mob no longer valid (removed={}, alive={}), skipping for '{}'",
                    mob.isRemoved(), mob.isAlive(), value);
                return;
            }
            // This skips the update when the mob's block position is not loaded.
            if (level == null || !level.method_8477(mob.blockPosition())) {
                Constants.LOG.debug("[SkinResolver] Level null or chunk unloaded, skipping skin update for '{}'", value);
                return;
            }

            // Create resolved skin data
            TrainerSkinData newData;
            if (result.isPresent()) {
                SkinData skin = result.get();
                newData = TrainerSkinData.resolved(type, value, skin.skinUrl(), skin.slim());
                Constants.LOG.info("Resolved skin for '{}': url={}, slim={}",
                    value, skin.skinUrl(), skin.slim());
            } else {
                // An empty result is stored as a failed state. The renderer then shows the Steve
                // or Alex fallback for it.
                newData = TrainerSkinData.failed(type, value);
                Constants.LOG.warn("Failed to resolve skin for '{}' (type={})", value, type);
            }

            // Store via platform service and sync to tracking players
            Services.trainerSkin().setSkinData(mob, newData);
            // The data is stored first, so the platform service already holds it when tracking
            // players receive the sync.
            Services.trainerSkin().syncSkinToTrackingPlayers(mob, newData);

        }, level.method_8503());
    }
}
