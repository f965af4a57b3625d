package net.galvalor.brecher_trainers.event;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.config.SkinConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.data.LegacyGymStateSavedData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;
import net.galvalor.brecher_trainers.league.BlockLPAwarder;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.league.GymStateInvariantChecker;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.LeagueCatalogSync;
import net.galvalor.brecher_trainers.league.PlayerLeagueTier;
import net.galvalor.brecher_trainers.league.ShowcaseManager;
import net.galvalor.brecher_trainers.network.BadgeBoxDataHandler;
import net.galvalor.brecher_trainers.network.BadgeDefinitionSyncPacket;
import net.galvalor.brecher_trainers.network.BadgeLedgerSyncPacket;
import net.galvalor.brecher_trainers.network.CommonPacketHandlers;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.ShopConfig;
import net.galvalor.brecher_trainers.skin.api.SkinResolutionCache;
import net.galvalor.brecher_trainers.trainer.TrainerMigrationTracker;
import net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry;
import net.galvalor.brecher_trainers.util.DeferredTaskScheduler;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Common server lifecycle events for Brecher's Trainers.
 * <p>
 * Handles server start/stop, player login, and periodic tasks like session cleanup and showcase rotation.
 */
public final class CommonServerEvents {

    /**
     * All intervals are in server ticks at 20 ticks per second: 1200 is one minute, 6000 is five
     * minutes, 20 is one second, and 24000 is one game day (twenty real minutes).
     */
    private static final int CONTEXT_PRUNE_INTERVAL_TICKS = 1200;
    private static final int CLONE_PRUNE_INTERVAL_TICKS = 6000;
    private static final int AUTO_RESET_TICK_INTERVAL_TICKS = 20;
    private static final int SESSION_CLEANUP_INTERVAL_TICKS = 1200;
    private static final int SHOWCASE_CHECK_INTERVAL_TICKS = 1200;
    private static final int HOURLY_TRACKING_CLEANUP_INTERVAL_TICKS = 24000;

    private CommonServerEvents() {
    }

    // ========================================================================
    // SERVER LIFECYCLE
    // ========================================================================

    /**
     * Handle server starting.
     */
    public static void onServerStarting(MinecraftServer server) {
        // Configs load during server starting so they are in place before onServerStarted uses the
        // catalog and deployment settings.
        java.nio.file.Path configDir = Services.platform().getConfigDirectory()
                .resolve("brecher_trainers");
        LeagueConfig.load(configDir);
        LeagueCatalog.load(configDir);
        ShopConfig.load(configDir);
        SkinConfig.load(configDir);
        // Must follow SkinConfig.load so the cache picks up the freshly loaded settings.
        SkinResolutionCache.reconfigure(SkinConfig.get());
    }

    /**
     * Handle server started.
     */
    public static void onServerStarted(MinecraftServer server) {
        // Reset hourly tracking for new session
        BlockLPAwarder.resetHourlyTracking();
        // Gym session, registry, showcase and ranking state is loaded and maintained only on the
        // world authority.
        if (DeploymentPolicy.isWorldAuthority()) {
            // Initialize session manager with server reference for player lookups
            GymSessionManager.get().initialize(server);

            // Migrate legacy state into the gym registry
            GymRegistrySavedData registry = GymRegistrySavedData.get(server);
            LegacyGymStateSavedData legacyState = LegacyGymStateSavedData.get(server);
            registry.migrateLegacyState(legacyState);
            try {
                // Runs after the legacy migration so the memberships include migrated gyms. A
                // catalog that does not match the saved gyms stops startup instead of continuing
                // with inconsistent state.
                LeagueCatalog.finishStartup(registry.leagueMemberships());
            } catch (IOException | IllegalArgumentException invalid) {
                throw new IllegalStateException("League catalog does not match saved gyms", invalid);
            }

            // Clear any stale reset block flags
            registry.clearStaleResetFlags();

            // Prune orphaned gyms that were soft-deleted and past their expiration
            Set<UUID> prunedGyms = registry.pruneExpiredOrphansAndGetIds();
            // Pruned gyms are unregistered from the showcase before the invariant audit, so the
            // audit does not report them as invalid references.
            if (!prunedGyms.isEmpty()) {
                Constants.LOG.info("[GymRegistry] Pruned {} expired orphaned gyms on startup", prunedGyms.size());
                ShowcaseSavedData showcaseData = ShowcaseSavedData.get(server);
                for (UUID gymId : prunedGyms) {
                    showcaseData.unregisterGym(gymId);
                }
            }
            GymStateInvariantChecker.Report invariants = GymStateInvariantChecker.check(
                    registry, GymSessionSavedData.get(server), ShowcaseSavedData.get(server));
            // The audit only logs counts; nothing is repaired here.
            if (!invariants.valid()) {
                Constants.LOG.warn("[GymRegistry] Invariant audit found {} invalid showcase reference(s) and {} invalid session reference(s)",
                        invariants.invalidShowcaseIds().size(), invariants.invalidSessionReferences().size());
            }

            // Initialize gym rankings and showcase rotation (server-specific)
            GymRankingSystem.recalculateAllRankings(server);
            // Runs the rotation check once at startup instead of waiting for the first periodic
            // check in the tick handler.
            ShowcaseManager.checkAndRotate(server);
        } else {
            // Satellites finish the catalog startup without loading or maintaining
            // world-owned gym/session/reward/showcase state.
            try {
                // Satellites hold no gyms, so the catalog is finished against an empty membership
                // list. Only IOException is wrapped here.
                LeagueCatalog.finishStartup(java.util.List.of());
            } catch (IOException invalid) {
                throw new IllegalStateException("Cannot persist league catalog", invalid);
            }
            Constants.LOG.info("[Deployment] PROXY_SATELLITE startup omitted world-gym state loading and maintenance");
        }
    }

    /**
     * Handle server stopping.
     */
    public static void onServerStopping(MinecraftServer server) {
        // Final cleanup for any players who didn't trigger logout event
        for (class_3222 player : server.method_3760().method_14571()) {
            // Settlement and transient cleanup run inline here rather than through the scheduler,
            // because the scheduler is cleared at the end of this method and a deferred cleanup
            // would never run.
            settlePlayerSessionsForLogout(player);
            cleanupTransientPlayerRuntimeNow(player);
        }

        // Clear all active battle contexts (server restart = all battles are void)
        int activeCount = GymBattleContext.getActiveContextCount();
        if (activeCount > 0) {
            Constants.LOG.info("[GymBattleContext] Clearing {} active contexts on server shutdown", activeCount);
        }
        // Any battle still active at shutdown is void; its context is dropped rather than kept for
        // the next start.
        GymBattleContext.clearAll();
        SkinResolutionCache.clearForServerStop();
        net.galvalor.brecher_trainers.teleport.PendingTeleportManager.get().reset();

        // Clear all rate limiters safely
        net.galvalor.brecher_trainers.trainer.PreviewedChallenges.clearAll();
        net.galvalor.brecher_trainers.network.TeleportRequestPacket.clearRateLimits();
        CommonPacketHandlers.clearRateLimits();
        BadgeBoxDataHandler.clearQueries();

        // Clear block LP hourly tracking
        BlockLPAwarder.clearHourlyTracking();

        // Drop any deferred tasks before the server stops.
        DeferredTaskScheduler.clear();
    }

    /**
     * Handle server stopped.
     */
    public static void onServerStopped(MinecraftServer server) {
        CommonCobblemonEvents.clearAllTracking();
        // Cleared again because tasks can still be scheduled between stopping and stopped.
        DeferredTaskScheduler.clear();

        // Clear trainer manager and registry to prevent stale references
        Services.trainerRegistry().clear();
        TrainerTemplateRegistry.clearForServerStop();
        BadgeDefinitionRegistry.clearForServerStop();
        LeagueCatalog.reset();
        TrainerMigrationTracker.clearForServerStop();
        Services.trainerBattle().clearRuntimeState();

        GymSessionManager.get().reset();
    }

    // ========================================================================
    // PLAYER EVENTS
    // ========================================================================

    /**
     * Handle player login.
     */
    public static void onPlayerLogin(class_3222 player) {
        // A rejected player has already been disconnected, so no pending rewards are applied and
        // no league or badge data is sent.
        if (!validateAndStampPlayerCatalog(player)) {
            return;
        }

        // Check for any pending session rewards from disconnect during gym battle
        applyPendingSessionRewards(player);
        if (DeploymentPolicy.isWorldAuthority()) {
            // Creator dividends live in the world gym registry, so satellites do not apply them.
            applyPendingCreatorRewards(player);
        }

        // Safety check: clear any orphaned battle contexts (server crashed during battle)
        checkForOrphanedBattleContexts(player);

        // Push the authoritative catalog and complete league UI state. Catalog validation
        // happens first so a rejected player is disconnected before any league data is sent.
        LeagueCatalogSync.send(player);
        LeagueDataSyncPacket.sendFullSync(player);

        // Sync badge definitions and per-player ledgers to the client for the badge box screen.
        BadgeDefinitionSyncPacket.sendToPlayer(player);
        BadgeLedgerSyncPacket.sendToPlayer(player);

        // Check for new tier and notify
        PlayerLeagueTier.checkAndNotify(player);
    }

    /**
     * Outside STANDALONE, a stored catalog schema/hash that differs from the config disconnects
     * the player and returns false, unless the config lists that exact previous pair. In
     * STANDALONE any mismatch is accepted. Every accepted login restamps the current schema and
     * hash, so a migrated player matches on the next login.
     */
    private static boolean validateAndStampPlayerCatalog(class_3222 player) {
        LeagueConfigSnapshot config = LeagueConfig.get();
        net.galvalor.brecher_trainers.data.LeaguePlayerData data =
                Services.playerData().getLeagueData(player);
        String expectedHash = config.tierCatalogHash();
        net.galvalor.brecher_trainers.data.LeaguePlayerData.CatalogMatch match =
                data.compareCatalog(config.schemaVersion, expectedHash);
        // A mismatching catalog is still accepted when the config explicitly lists the
        // player's previous schema/hash; any other mismatch outside STANDALONE is rejected.
        boolean acceptedMigration = match == net.galvalor.brecher_trainers.data.LeaguePlayerData.CatalogMatch.MISMATCH
                && config.acceptsPreviousCatalog(data.getCatalogSchemaVersion(), data.getCatalogHash());
        if (config.deploymentMode != net.galvalor.brecher_trainers.config.DeploymentMode.STANDALONE
                && match == net.galvalor.brecher_trainers.data.LeaguePlayerData.CatalogMatch.MISMATCH
                && !acceptedMigration) {
            Constants.LOG.error("[LeagueCatalog] Rejecting {} on {}: attachment schema/hash {}/{} != {}/{}",
                    player.method_7334().getName(),
                    config.deploymentMode,
                    data.getCatalogSchemaVersion(), data.getCatalogHash(),
                    config.schemaVersion, expectedHash);
            player.field_13987.method_52396(class_2561.method_43469(
                    "disconnect.brecher_trainers.catalog_mismatch",
                    data.getCatalogSchemaVersion() + "/" + data.getCatalogHash(),
                    config.schemaVersion + "/" + expectedHash));
            return false;
        }
        if (config.deploymentMode != net.galvalor.brecher_trainers.config.DeploymentMode.STANDALONE
                && acceptedMigration) {
            Constants.LOG.warn("[LeagueCatalog] Migrating {} on {} from explicitly accepted hash {} to {}",
                    player.method_7334().getName(), config.deploymentMode, data.getCatalogHash(), expectedHash);
        }
        data.stampCatalog(config.schemaVersion, expectedHash);
        return true;
    }

    /**
     * Apply any pending gym session rewards that occurred while the player was offline.
     * This handles the edge case where a player disconnected during a gym battle
     * and their session was settled by the server.
     */
    private static void applyPendingSessionRewards(class_3222 player) {
        // Rewards are taken out of the store as they are read, so each one is applied at most
        // once, on this login.
        List<GymSessionSavedData.PendingReward> rewards =
            GymSessionManager.get().consumeAllPendingRewards(player.method_5667());
        if (rewards.isEmpty()) {
            return;
        }

        net.galvalor.brecher_trainers.data.LeaguePlayerData leagueData =
            Services.playerData().getLeagueData(player);
        // A long total cannot overflow when many int rewards are summed.
        long totalLP = 0;
        int completedCount = 0;
        int partialCount = 0;

        for (GymSessionSavedData.PendingReward reward : rewards) {
            int applied;
            if (reward.completed()) {
                // Full clear victory: 100% reward (even if session was interrupted)
                applied = Math.max(0, reward.lp());
                if (applied > 0) {
                    leagueData.addPoints(applied);
                }

                // Reset incomplete runs and record completion
                if (reward.gymUUID() != null) {
                    // The incomplete-run count is reset before the completion is recorded, so
                    // later partial runs at this gym start from no penalty.
                    leagueData.resetIncompleteRuns(reward.gymUUID());
                    leagueData.recordCompletion(reward.gymUUID());

                    // Check first clear bonus flag
                    if (leagueData.isFirstClear(reward.gymUUID())) {
                        leagueData.markFirstClear(reward.gymUUID());
                    }
                }
                if (reward.badgeGrant().isPresent()) {
                    net.galvalor.brecher_trainers.badge.BadgeAwardService.award(
                            player, reward.badgeGrant().orElseThrow());
                }

                completedCount++;
                if (applied > 0) {
                    MessageHelper.sendSuccess(player, "message.brecher_trainers.pending_reward_complete", applied);
                }
            } else {
                // Partial progress: apply diminishing returns penalty
                if (reward.gymUUID() != null) {
                    // The counter is raised before the penalty is read, so the run being settled
                    // counts toward its own penalty.
                    leagueData.incrementIncompleteRuns(reward.gymUUID());
                    float penalty = leagueData.getIncompleteRunPenalty(reward.gymUUID());
                    // Example: 100 LP with a penalty of 0.5 applies 50. Math.round on a float
                    // gives an int, and negative results are clamped to 0.
                    applied = Math.max(0, Math.round(reward.lp() * penalty));
                } else {
                    // Without a gym id there is no run counter, so partial LP is applied without a
                    // penalty.
                    applied = Math.max(0, reward.lp());
                }

                if (applied > 0) {
                    leagueData.addPoints(applied);
                }

                partialCount++;
                if (applied > 0) {
                    MessageHelper.sendInfo(player, "message.brecher_trainers.pending_reward_partial", applied);
                }
            }
            totalLP += applied;

            Constants.LOG.info("Applied pending gym session reward of {} LP to {} (gym: {}, completed: {})",
                applied, player.method_5477().getString(), reward.gymUUID(), reward.completed());
        }

        // Rewards that applied 0 LP are still consumed and logged one by one above; the summary is
        // logged only when some LP was granted.
        if (totalLP > 0) {
            Constants.LOG.info("[CommonServerEvents] Applied {} pending rewards ({} complete, {} partial; {} LP total) to {}",
                rewards.size(), completedCount, partialCount, totalLP, player.method_5477().getString());
        }
    }

    /**
     * Apply queued LP dividends that the gym registry holds for this creator.
     */
    private static void applyPendingCreatorRewards(class_3222 player) {
        GymRegistrySavedData registry = GymRegistrySavedData.get(player.field_13995);
        // Claiming removes the queued dividend from the registry; 0 or less means nothing was
        // queued.
        int pending = registry.claimPendingRewards(player.method_5667());
        if (pending <= 0) return;
        Services.playerData().getLeagueData(player).addPoints(pending);
        MessageHelper.sendSuccess(player, "message.brecher_trainers.pending_creator_dividend", pending);
        Constants.LOG.info("[CreatorDividend] Applied {} queued LP to creator {}",
                pending, player.method_5477().getString());
    }

    /**
     * Check for orphaned battle contexts on player login.
     * This handles the edge case where the server crashed during a gym battle.
     */
    private static void checkForOrphanedBattleContexts(class_3222 player) {
        java.util.UUID playerUUID = player.method_5667();
        // On login, any existing context for this UUID is treated as left over from an earlier run
        // and cleared.
        if (GymBattleContext.has(playerUUID)) {
            Constants.LOG.warn("Player {} has orphaned GymBattleContext on login - cleaning up",
                player.method_5477().getString());
            GymBattleContext.clear(playerUUID);
        }
    }

    /**
     * Handle player logout.
     */
    public static void onPlayerLogout(class_3222 player) {
        // Logout can arrive with no player; nothing is cleaned up in that case.
        if (player == null) return;

        // Settle active sessions immediately. Transient trainer/NPC/context cleanup
        // is deferred through the task scheduler.
        settlePlayerSessionsForLogout(player);
        java.util.UUID playerUUID = player.method_5667();
        DeferredTaskScheduler.schedule(
                "player-logout-transient-cleanup-" + playerUUID,
                () -> true,
                () -> cleanupTransientPlayerRuntimeNow(player),
                1,
                1);

        // Clean up pending teleports
        net.galvalor.brecher_trainers.teleport.PendingTeleportManager.get().clear(player.method_5667());

        // Clean up previewed challenges
        net.galvalor.brecher_trainers.trainer.PreviewedChallenges.clear(player.method_5667());

        // Clean up rate limiters to prevent memory leaks
        net.galvalor.brecher_trainers.network.TeleportRequestPacket.cleanupPlayer(player.method_5667());
        CommonPacketHandlers.cleanupPlayer(player.method_5667());
        BadgeBoxDataHandler.cleanupPlayer(player.method_5667());
    }

    private static void settlePlayerSessionsForLogout(class_3222 player) {
        int settled = GymSessionManager.get().settleAllSessionsForPlayer(player);
        if (settled > 0) {
            Constants.LOG.info("[GymSessionManager] Settled {} active session(s) for {} on logout",
                settled, player.method_5477().getString());
        }
    }

    private static void cleanupTransientPlayerRuntimeNow(class_3222 player) {
        java.util.UUID playerUUID = player.method_5667();
        CommonCobblemonEvents.onPlayerTransientTrainerCleanup(player);
        if (GymBattleContext.has(playerUUID)) {
            GymBattleContext.clear(playerUUID);
            Constants.LOG.info("[GymBattleContext] Cleared context for disconnected player: {}",
                player.method_5477().getString());
        }
        CommonCobblemonEvents.onPlayerTransientCloneCleanup(player);
    }

    /**
     * Handle player changing dimensions.
     * Clears any pending reset and preview markers to prevent stale state.
     */
    public static void onPlayerChangedDimension(class_3222 player) {
        if (player == null) return;

        // Read before the clear below, which removes the pending teleport this log line reports.
        boolean hadPendingTeleport =
                net.galvalor.brecher_trainers.teleport.PendingTeleportManager.get().hasPending(player.method_5667());

        clearTransientPlayerRuntime(player);

        if (hadPendingTeleport) {
            Constants.LOG.debug("[PendingTeleport] Cleared reset consent for {} after dimension change",
                player.method_5477().getString());
        }
    }

    /**
     * Handle player death.
     */
    public static void onPlayerDeath(class_1657 player) {
        if (player == null) return;
        clearTransientPlayerRuntime(player);
    }

    private static void clearTransientPlayerRuntime(class_1657 player) {
        // Trainer cleanup needs a server player; clone cleanup runs for any player.
        if (player instanceof class_3222 serverPlayer) {
            CommonCobblemonEvents.onPlayerTransientTrainerCleanup(serverPlayer);
        }
        CommonCobblemonEvents.onPlayerTransientCloneCleanup(player);

        // Clear pending teleports
        net.galvalor.brecher_trainers.teleport.PendingTeleportManager.get().clear(player.method_5667());

        // Clear previewed challenges
        net.galvalor.brecher_trainers.trainer.PreviewedChallenges.clear(player.method_5667());
    }

    // ========================================================================
    // SERVER TICK
    // ========================================================================

    /**
     * Handle server tick for periodic tasks.
     */
    public static void onServerTick(MinecraftServer server) {
        int tickCount = server.method_3780();
        // Deferred tasks run every tick on every deployment, before the periodic checks below.
        DeferredTaskScheduler.tick();

        // Auto-resets, session expiry, showcase rotation and cooldown pruning act on world-owned
        // gym state and run only on the world authority.
        if (DeploymentPolicy.isWorldAuthority()
                && tickCount % AUTO_RESET_TICK_INTERVAL_TICKS == 0) {
            GymRegistrySavedData.get(server).tickAutoResets(server);
        }

        // Cleanup expired sessions periodically
        if (DeploymentPolicy.isWorldAuthority()
                && tickCount % SESSION_CLEANUP_INTERVAL_TICKS == 0) {
            GymSessionManager.get().cleanupExpiredSessions(server);
        }

        // Check for showcase rotation periodically
        if (DeploymentPolicy.isWorldAuthority()
                && tickCount % SHOWCASE_CHECK_INTERVAL_TICKS == 0) {
            ShowcaseManager.checkAndRotate(server);
        }

        // Cleanup block LP hourly tracking (once per game day)
        if (tickCount % HOURLY_TRACKING_CLEANUP_INTERVAL_TICKS == 0) {
            BlockLPAwarder.periodicCleanup();
            if (DeploymentPolicy.isWorldAuthority()) {
                GymRegistrySavedData.get(server).pruneAllExpiredCooldowns();
            }
        }

        // Periodic prune of stale battle contexts (safety net for crashed battles)
        // Every 1 minute
        if (tickCount % CONTEXT_PRUNE_INTERVAL_TICKS == 0) {
            int pruned = GymBattleContext.pruneStaleContexts();
            if (pruned > 0) {
                Constants.LOG.warn("[GymBattleContext] Pruned {} stale contexts - this may indicate a bug in battle initiation", pruned);
            }
        }

        // Periodic prune of stale clone tracking (safety net)
        // Every 5 minutes - catches any entries that weren't cleaned up via death/dimension change
        if (tickCount % CLONE_PRUNE_INTERVAL_TICKS == 0) {
            CommonCobblemonEvents.pruneStaleCloneEntries(server);
        }
    }

}
