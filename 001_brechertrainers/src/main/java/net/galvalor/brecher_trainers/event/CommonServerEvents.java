package net.galvalor.brecher_trainers.event;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeAwardService;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.config.DeploymentMode;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.config.SkinConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.LegacyGymStateSavedData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;
import net.galvalor.brecher_trainers.league.BlockLPAwarder;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.league.GymStateInvariantChecker;
import net.galvalor.brecher_trainers.league.PlayerLeagueTier;
import net.galvalor.brecher_trainers.league.ShowcaseManager;
import net.galvalor.brecher_trainers.network.BadgeBoxDataHandler;
import net.galvalor.brecher_trainers.network.BadgeDefinitionSyncPacket;
import net.galvalor.brecher_trainers.network.BadgeLedgerSyncPacket;
import net.galvalor.brecher_trainers.network.CommonPacketHandlers;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.network.TeleportRequestPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.ShopConfig;
import net.galvalor.brecher_trainers.skin.api.SkinResolutionCache;
import net.galvalor.brecher_trainers.teleport.PendingTeleportManager;
import net.galvalor.brecher_trainers.trainer.PreviewedChallenges;
import net.galvalor.brecher_trainers.trainer.TrainerMigrationTracker;
import net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry;
import net.galvalor.brecher_trainers.util.DeferredTaskScheduler;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Server lifecycle, connection, and tick events shared across all platforms.
 */
public final class CommonServerEvents {

    private CommonServerEvents() {}

    // ---- Periodic tick intervals ----
    private static final int CONTEXT_PRUNE_INTERVAL_TICKS = 1200;
    /**
     * Intervals assume 20 ticks per second: 20 is one second, 1200 one minute, 6000 five minutes
     * and 24000 twenty minutes.
     */
    private static final int CLONE_PRUNE_INTERVAL_TICKS = 6000;
    private static final int AUTO_RESET_TICK_INTERVAL_TICKS = 20;
    private static final int SESSION_CLEANUP_INTERVAL_TICKS = 1200;
    private static final int SHOWCASE_CHECK_INTERVAL_TICKS = 1200;
    private static final int HOURLY_TRACKING_CLEANUP_INTERVAL_TICKS = 24000;

    // ---- Server Lifecycle ----

    /**
     * Called when the server is starting.
     * Loads the league, shop and skin configuration.
     */
    public static void onServerStarting(MinecraftServer server) {
        // All three config files load from the brecher_trainers folder under the platform config
        // directory.
        Path configDir = Services.platform().getConfigDirectory()
            .resolve("brecher_trainers");

        // Load league config
        LeagueConfig.load(configDir);

        // Load shop config
        ShopConfig.load(configDir);

        // Load skin config
        SkinConfig.load(configDir);

        // Must follow SkinConfig.load so the cache is rebuilt from the values just loaded.
        SkinResolutionCache.reconfigure(SkinConfig.get());
    }

    /**
     * Called when the server has started.
     * Initializes the session manager and loads saved data.
     */
    public static void onServerStarted(MinecraftServer server) {
        // Reset hourly tracking on server start
        BlockLPAwarder.resetHourlyTracking();

        // Only the world authority loads and maintains gym state. Other nodes skip every step in
        // this block.
        if (DeploymentPolicy.isWorldAuthority()) {
            // Initialize the session manager with persisted data
            GymSessionManager.get().initialize(server);

            GymRegistrySavedData registry = GymRegistrySavedData.get(server);
            // Legacy state is migrated first, so flag clearing and orphan pruning also cover gyms
            // brought over from the legacy store.
            registry.migrateLegacyState(LegacyGymStateSavedData.get(server));
            registry.clearStaleResetFlags();

            // Drop expired orphaned gyms and their showcase entries
            Set<UUID> prunedGyms = registry.pruneExpiredOrphansAndGetIds();
            if (!prunedGyms.isEmpty()) {
                Constants.LOG.info("[GymRegistry] Pruned {} expired orphaned gyms on startup", prunedGyms.size());
                // Showcase entries for pruned gyms are unregistered so the showcase keeps no
                // reference to a removed gym.
                ShowcaseSavedData showcaseData = ShowcaseSavedData.get(server);
                for (UUID gymId : prunedGyms) {
                    showcaseData.unregisterGym(gymId);
                }
            }

            // Run invariant checks to catch cross-store orphan issues early.
            GymStateInvariantChecker.Report invariants = GymStateInvariantChecker.check(
                registry,
                GymSessionSavedData.get(server),
                ShowcaseSavedData.get(server)
            );
            // The audit only logs the counts; nothing is repaired here.
            if (!invariants.valid()) {
                Constants.LOG.warn("[GymRegistry] Invariant audit found {} invalid showcase reference(s) and {} invalid session reference(s)",
                    invariants.invalidShowcaseIds().size(), invariants.invalidSessionReferences().size());
            }

            // Recalculate gym rankings
            GymRankingSystem.recalculateAllRankings(server);

            // Check if showcase needs rotation
            ShowcaseManager.checkAndRotate(server);
        } else {
            Constants.LOG.info("[Deployment] PROXY_SATELLITE startup omitted world-gym state loading and maintenance");
        }
    }

    /**
     * Called when the server is stopping.
     */
    public static void onServerStopping(MinecraftServer server) {
        // Settle sessions and clean up runtime state for every online player
        for (var player : server.getPlayerList().getPlayers()) {
            // Transient cleanup runs immediately here instead of being deferred as on logout,
            // since the deferred task queue is cleared further down.
            settlePlayerSessionsForLogout(player);
            cleanupTransientPlayerRuntimeNow(player);
        }

        // Log if there are active contexts being cleaned up
        int activeCount = GymBattleContext.getActiveContextCount();
        if (activeCount > 0) {
            Constants.LOG.info("[GymBattleContext] Clearing {} active contexts on server shutdown", activeCount);
        }
        // Runs after the per-player cleanup, which may still read a player's context.
        GymBattleContext.clearAll();
        SkinResolutionCache.clearForServerStop();

        // Clear pending teleports and previewed challenges
        PendingTeleportManager.get().reset();
        PreviewedChallenges.clearAll();

        // Clear rate limiter state
        TeleportRequestPacket.clearRateLimits();
        CommonPacketHandlers.clearRateLimits();
        BadgeBoxDataHandler.clearQueries();

        // Clear hourly tracking on server shutdown
        BlockLPAwarder.clearHourlyTracking();

        // Clear scheduled deferred tasks on shutdown
        DeferredTaskScheduler.clear();

        // Persistent session data is reset in onServerStopped
    }

    /**
     * Performs shared registry/cache cleanup after the server has stopped,
     * including resetting the gym session manager.
     */
    public static void onServerStopped(MinecraftServer server) {
        // Clear tracking, tasks, registries and runtime state
        CommonCobblemonEvents.clearAllTracking();
        // Cleared again after the clear in onServerStopping, so any task scheduled in between does
        // not survive into the next server start.
        DeferredTaskScheduler.clear();
        Services.trainerRegistry().clear();
        TrainerTemplateRegistry.clearForServerStop();
        BadgeDefinitionRegistry.clearForServerStop();
        TrainerMigrationTracker.clearForServerStop();
        Services.trainerBattle().clearRuntimeState();

        // Clear gym session manager
        GymSessionManager.get().reset();
    }

    // ---- Player Connection ----

    /**
     * Called when a player logs in.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        // A rejected player has already been disconnected and gets no rewards or sync packets.
        if (!validateAndStampPlayerCatalog(player)) {
            return;
        }

        // Session rewards apply on every node; queued creator rewards are paid only by the world
        // authority.
        applyPendingSessionRewards(player);
        if (DeploymentPolicy.isWorldAuthority()) {
            applyPendingCreatorRewards(player);
        }

        checkForOrphanedBattleContexts(player);

        // Send league data to client for GUI display
        LeagueDataSyncPacket.sendFullSync(player);

        // Send badge definitions so client can display proper names
        BadgeDefinitionSyncPacket.sendToPlayer(player);

        // Send badge ledger
        BadgeLedgerSyncPacket.sendToPlayer(player);

        // Notify player if they've reached a new tier
        PlayerLeagueTier.checkAndNotify(player);
    }

    /**
     * Checks the player's stored tier catalog against the configured one, disconnecting
     * on an unaccepted mismatch outside standalone mode; otherwise stamps the current catalog.
     */
    private static boolean validateAndStampPlayerCatalog(ServerPlayer player) {
        LeagueConfigSnapshot config = LeagueConfig.get();
        LeaguePlayerData data = Services.playerData().getLeagueData(player);
        String expectedHash = config.tierCatalogHash();
        // acceptedMigration can only be true when the catalogs mismatch and the config lists the
        // player's stored schema and hash as an accepted previous catalog.
        LeaguePlayerData.CatalogMatch match = data.compareCatalog(config.schemaVersion, expectedHash);
        boolean acceptedMigration = match == LeaguePlayerData.CatalogMatch.MISMATCH
            && config.acceptsPreviousCatalog(data.getCatalogSchemaVersion(), data.getCatalogHash());

        // Standalone mode never rejects. A mismatch there falls through and is restamped below.
        if (config.deploymentMode != DeploymentMode.STANDALONE
            && match == LeaguePlayerData.CatalogMatch.MISMATCH
            && !acceptedMigration) {
            Constants.LOG.error(
                "[LeagueCatalog] Rejecting {} on {}: attachment schema/hash {}/{} != {}/{}",
                player.getGameProfile().getName(), config.deploymentMode,
                data.getCatalogSchemaVersion(), data.getCatalogHash(), config.schemaVersion, expectedHash);
            player.connection.disconnect(Component.translatable("disconnect.brecher_trainers.catalog_mismatch",
                data.getCatalogSchemaVersion() + "/" + data.getCatalogHash(),
                config.schemaVersion + "/" + expectedHash));
            return false;
        }

        // The migration warning is logged only outside standalone mode; standalone migrations are
        // stamped silently.
        if (config.deploymentMode != DeploymentMode.STANDALONE && acceptedMigration) {
            Constants.LOG.warn(
                "[LeagueCatalog] Migrating {} on {} from explicitly accepted hash {} to {}",
                player.getGameProfile().getName(), config.deploymentMode, data.getCatalogHash(), expectedHash);
        }
        // Reached on a match, on an accepted migration, and on any standalone mismatch. The stored
        // catalog then equals the current one for the next login.
        data.stampCatalog(config.schemaVersion, expectedHash);
        return true;
    }

    /**
     * Applies any pending gym session rewards when a player logs in.
     *
     * <p>This ensures players receive their LP and badges even if they disconnected
     * during the battle.
     */
    private static void applyPendingSessionRewards(ServerPlayer player) {
        // Claim all queued reward entries for this player
        List<GymSessionSavedData.PendingReward> rewards =
            GymSessionManager.get().consumeAllPendingRewards(player.getUUID());

        // Consuming removes the rewards from the queue, so an empty list means nothing is owed.
        if (rewards.isEmpty()) {
            return;
        }

        LeaguePlayerData leagueData = Services.playerData().getLeagueData(player);
        // The total is a long so summing many int rewards cannot overflow.
        long totalLP = 0;
        int completedCount = 0;
        int partialCount = 0;

        for (GymSessionSavedData.PendingReward reward : rewards) {
            int appliedLP;

            if (reward.completed()) {
                // Full victory - award full LP and badge
                appliedLP = Math.max(0, reward.lp());
                if (appliedLP > 0) {
                    leagueData.addPoints(appliedLP);
                }

                // Reset incomplete runs and record completion
                if (reward.gymUUID() != null) {
                    // With a null gym UUID, LP and any badge still apply, but no per-gym
                    // completion stats are recorded.
                    leagueData.resetIncompleteRuns(reward.gymUUID());
                    leagueData.recordCompletion(reward.gymUUID());
                    if (leagueData.isFirstClear(reward.gymUUID())) {
                        leagueData.markFirstClear(reward.gymUUID());
                    }
                }

                // Apply badge grant if present
                if (reward.badgeGrant().isPresent()) {
                    BadgeAwardService.award(player, reward.badgeGrant().orElseThrow());
                }

                completedCount++;
                if (appliedLP > 0) {
                    MessageHelper.sendSuccess(player, "message.brecher_trainers.pending_reward_complete", appliedLP);
                }
            } else {
                // Partial progress - apply reduced LP (incomplete run penalty)
                if (reward.gymUUID() != null) {
                    // The incomplete run is counted before the penalty is read, so the multiplier
                    // includes this run. For example, 100 LP at a 0.75 multiplier gives 75 LP.
                    leagueData.incrementIncompleteRuns(reward.gymUUID());
                    float penaltyMultiplier = leagueData.getIncompleteRunPenalty(reward.gymUUID());
                    appliedLP = Math.max(0, Math.round(reward.lp() * penaltyMultiplier));
                } else {
                    // Without a gym UUID there is no per-gym penalty, so the full LP applies,
                    // clamped to zero.
                    appliedLP = Math.max(0, reward.lp());
                }

                if (appliedLP > 0) {
                    leagueData.addPoints(appliedLP);
                }
                partialCount++;
                if (appliedLP > 0) {
                    MessageHelper.sendInfo(player, "message.brecher_trainers.pending_reward_partial", appliedLP);
                }
            }

            totalLP += appliedLP;
            Constants.LOG.info("Applied pending gym session reward of {} LP to {} (gym: {}, completed: {})",
                appliedLP, player.getName().getString(), reward.gymUUID(), reward.completed());
        }

        // The summary is logged only when LP was applied. A reward with a badge and no LP is
        // logged only per entry.
        if (totalLP > 0) {
            Constants.LOG.info("[CommonServerEvents] Applied {} pending rewards ({} complete, {} partial; {} LP total) to {}",
                rewards.size(), completedCount, partialCount, totalLP, player.getName().getString());
        }
    }

    /**
     * Pays a gym creator the LP queued for them in {@link GymRegistrySavedData}
     * and notifies them.
     */
    private static void applyPendingCreatorRewards(ServerPlayer player) {
        GymRegistrySavedData registry = GymRegistrySavedData.get(player.server);
        int pending = registry.claimPendingRewards(player.getUUID());
        // A zero or negative amount is ignored, and no points or message are sent.
        if (pending <= 0) return;

        LeaguePlayerData leagueData = Services.playerData().getLeagueData(player);
        leagueData.addPoints(pending);

        MessageHelper.sendSuccess(player, "message.brecher_trainers.pending_creator_dividend", pending);
        Constants.LOG.info("[CreatorDividend] Applied {} queued LP to creator {}",
            pending, player.getName().getString());
    }

    /**
     * Checks for and cleans up orphaned battle contexts for a player.
     *
     * <p>A context still present at login was left behind by an earlier session
     * and is stale.
     *
     * @param player The player logging in
     */
    private static void checkForOrphanedBattleContexts(ServerPlayer player) {
        UUID playerUUID = player.getUUID();

        // Check for orphaned battle contexts from incomplete sessions
        if (GymBattleContext.has(playerUUID)) {
            Constants.LOG.warn("Player {} has orphaned GymBattleContext on login - cleaning up",
                player.getName().getString());
            // A context present at login cannot belong to a live battle, so it is dropped before
            // any sync is sent.
            GymBattleContext.clear(playerUUID);
        }
    }

    /**
     * Called when a player logs out.
     */
    public static void onPlayerLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }

        settlePlayerSessionsForLogout(player);

        // Defer transient cleanup to a later tick
        UUID playerUUID = player.getUUID();
        // The readiness check is always true, so the cleanup runs on a later scheduler tick. The
        // task keeps the logged-out player object and uses it then. The id includes the player's
        // UUID.
        DeferredTaskScheduler.schedule(
            "player-logout-transient-cleanup-" + playerUUID,
            () -> true,
            () -> cleanupTransientPlayerRuntimeNow(player),
            1,
            1
        );

        // Clear pending teleport state
        PendingTeleportManager.get().clear(player.getUUID());

        // Clear previewed challenges
        PreviewedChallenges.clear(player.getUUID());

        // Clean up rate limiter tracking for this player
        TeleportRequestPacket.cleanupPlayer(player.getUUID());
        CommonPacketHandlers.cleanupPlayer(player.getUUID());
        BadgeBoxDataHandler.cleanupPlayer(player.getUUID());
    }

    private static void settlePlayerSessionsForLogout(ServerPlayer player) {
        // Settle the leaving player's active gym sessions
        int settled = GymSessionManager.get().settleAllSessionsForPlayer(player);
        // Logged only when at least one session was settled.
        if (settled > 0) {
            Constants.LOG.info("[GymSessionManager] Settled {} active session(s) for {} on logout",
                settled, player.getName().getString());
        }
    }

    /**
     * Order matters. Trainer cleanup comes before the battle context is cleared, and clone cleanup
     * comes last.
     */
    private static void cleanupTransientPlayerRuntimeNow(ServerPlayer player) {
        UUID playerUUID = player.getUUID();

        // Clean up transient trainer state before clearing the battle context.
        CommonCobblemonEvents.onPlayerTransientTrainerCleanup(player);

        // Clear battle context if the player left mid-battle.
        if (GymBattleContext.has(playerUUID)) {
            GymBattleContext.clear(playerUUID);
            Constants.LOG.info("[GymBattleContext] Cleared context for disconnected player: {}",
                player.getName().getString());
        }

        // Drop any remaining clone runtime entry for this player.
        CommonCobblemonEvents.onPlayerTransientCloneCleanup(player);
    }

    /**
     * Called when a player changes dimensions.
     */
    public static void onPlayerChangedDimension(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Pending reset consent does not carry across a dimension change.
        boolean hadPendingTeleport = PendingTeleportManager.get().hasPending(player.getUUID());
        // hadPendingTeleport must be read before this call, because the call clears the pending
        // teleport.
        clearTransientPlayerRuntime(player);
        if (hadPendingTeleport) {
            Constants.LOG.debug("[PendingTeleport] Cleared reset consent for {} after dimension change",
                player.getName().getString());
        }
    }

    /**
     * Called when a player dies.
     */
    public static void onPlayerDeath(Player player) {
        if (player == null) {
            return;
        }
        clearTransientPlayerRuntime(player);
    }

    private static void clearTransientPlayerRuntime(Player player) {
        // Trainer cleanup needs a ServerPlayer. Any other Player only gets clone, teleport and
        // preview cleanup.
        if (player instanceof ServerPlayer serverPlayer) {
            // Trainer cleanup runs before clone cleanup.
            CommonCobblemonEvents.onPlayerTransientTrainerCleanup(serverPlayer);
        }
        CommonCobblemonEvents.onPlayerTransientCloneCleanup(player);
        PendingTeleportManager.get().clear(player.getUUID());
        PreviewedChallenges.clear(player.getUUID());
    }

    // ---- Server Tick ----

    /**
     * Called on each server tick. Handles periodic tasks like context pruning,
     * cooldown cleanup, session cleanup, and showcase rotation.
     */
    public static void onServerTick(MinecraftServer server) {
        // Each periodic task fires when the tick count is a multiple of its interval. All of them
        // fire together on tick 0 and on common multiples such as tick 24000.
        int tickCount = server.getTickCount();

        // Process scheduled deferred tasks (every tick)
        DeferredTaskScheduler.tick();

        // Tick gym auto resets (every second = 20 ticks)
        if (DeploymentPolicy.isWorldAuthority() && tickCount % AUTO_RESET_TICK_INTERVAL_TICKS == 0) {
            // Auto resets, session cleanup, showcase checks and cooldown pruning touch world gym
            // state, so they run only on the world authority.
            GymRegistrySavedData.get(server).tickAutoResets(server);
        }

        // Clean up expired gym sessions every minute
        if (DeploymentPolicy.isWorldAuthority() && tickCount % SESSION_CLEANUP_INTERVAL_TICKS == 0) {
            GymSessionManager.get().cleanupExpiredSessions(server);
        }

        // Periodically check showcase rotation
        if (DeploymentPolicy.isWorldAuthority() && tickCount % SHOWCASE_CHECK_INTERVAL_TICKS == 0) {
            ShowcaseManager.checkAndRotate(server);
        }

        // Clean up expired hourly tracking every ~20 minutes (24000 ticks)
        if (tickCount % HOURLY_TRACKING_CLEANUP_INTERVAL_TICKS == 0) {
            // Hourly tracking cleanup runs on every node, not only on the world authority.
            BlockLPAwarder.periodicCleanup();
            // Also prune all expired cooldown entries across all gyms
            if (DeploymentPolicy.isWorldAuthority()) {
                GymRegistrySavedData.get(server).pruneAllExpiredCooldowns();
            }
        }

        // Prune stale battle contexts every minute (1200 ticks)
        if (tickCount % CONTEXT_PRUNE_INTERVAL_TICKS == 0) {
            // Contexts should be cleared by battle flow, so any that need pruning are logged as a
            // warning.
            int pruned = GymBattleContext.pruneStaleContexts();
            if (pruned > 0) {
                Constants.LOG.warn("[GymBattleContext] Pruned {} stale contexts - this may indicate a bug in battle initiation",
                    pruned);
            }
        }

        // Prune stale clone tracking entries every 5 minutes (6000 ticks)
        if (tickCount % CLONE_PRUNE_INTERVAL_TICKS == 0) {
            CommonCobblemonEvents.pruneStaleCloneEntries(server);
        }
    }
}
