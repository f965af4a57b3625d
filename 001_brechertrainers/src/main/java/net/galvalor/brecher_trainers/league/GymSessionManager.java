package net.galvalor.brecher_trainers.league;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeAwardService;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;
import net.galvalor.brecher_trainers.battle.GymBattleActivity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.network.BadgeLedgerSyncPacket;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.ActionBarHelper;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Singleton manager for all gym sessions.
 *
 * Handles LP earning lifecycle, session creation, and completion.
 * Data is persisted via GymSessionSavedData, keyed by Player UUID.
 */
public class GymSessionManager {

    // Persistent storage (initialized from server)
    private GymSessionSavedData savedData;

    // Server reference for badge grant resolution
    private MinecraftServer server;

    // Singleton instance
    private static final GymSessionManager INSTANCE = new GymSessionManager();

    private GymSessionManager() {
        // Private constructor for singleton
    }

    /**
     * This throws before initialize or after reset. Public methods that call it without their own
     * savedData check fail in that state.
     */
    private Map<UUID, Map<UUID, PlayerGymSession>> sessions() {
        if (savedData == null) {
            throw new IllegalStateException("GymSessionManager not initialized");
        }
        return savedData.getSessions();
    }

    /**
     * Get the singleton instance.
     */
    public static GymSessionManager get() {
        return INSTANCE;
    }

    /**
     * Initialize the manager with server reference.
     * Must be called before sessions are accessed.
     */
    public synchronized void initialize(MinecraftServer server) {
        this.server = server;
        this.savedData = GymSessionSavedData.get(server);
        // savedData must be assigned before this line, because countActiveSessions goes through
        // sessions().
        Constants.LOG.info("[GymSessionManager] Initialized with {} active sessions", countActiveSessions());
    }

    // ==================== SESSION MANAGEMENT ====================

    /**
     * Get the player's session at a gym, creating a new one if none exists.
     * An expired session is settled first and replaced by a new one.
     * @return the active PlayerGymSession
     */
    public synchronized PlayerGymSession getOrCreateSession(ServerPlayer player, GymControllerBlockEntity gym) {
        UUID playerUUID = player.getUUID();
        UUID gymUUID = gym.getGymUUID();
        // The timeout is converted from minutes to milliseconds. For example, 30 minutes gives 30
        // * 60 * 1000 = 1,800,000 ms, which is compared against the time since the session's last
        // activity.
        long timeoutMs = LeagueConfig.get().sessionTimeoutMinutes * 60 * 1000L;

        Map<UUID, PlayerGymSession> playerSessions = sessions()
                .computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>());

        PlayerGymSession existing = playerSessions.get(gymUUID);
        if (existing != null) {
            // Check if session has expired based on last activity
            if (existing.isExpired(timeoutMs)) {
                Constants.LOG.debug("[GymSessionManager] Expiring session for {} at gym {}",
                                  player.getName().getString(), gym.getLeagueDisplayName());
                // An expired session is settled using its own leader-completion flag, so a leader
                // win that happened before the timeout still pays out as a completed run.
                // endSession runs under the same monitor this method already holds.
                endSession(playerUUID, gymUUID, existing.hasCompletedLeader(), player);
                existing = null; // Fall through to create new session
            } else if (existing.needsBudgetRecalculation()) {
                // Session has no frozen budget yet; recalculate it from the gym
                SessionRewardPolicy policy = calculateRewardPolicy(player, gym);
                existing.updateFrozenBudget(policy.budget(), policy.completionBonusMultiplier());
                Constants.LOG.info("[GymSessionManager] Recalculated budget for restored session: {} at gym {} (budget: {} LP)",
                        player.getName().getString(), gym.getLeagueDisplayName(), policy.budget().total());
                markDirty();
            }
        }

        if (existing == null) {
            // Create new session with frozen budget and completion bonus policy
            SessionRewardPolicy policy = calculateRewardPolicy(player, gym);
            LPBudgetCalculator.LPBudget budget = policy.budget();

            existing = new PlayerGymSession(playerUUID, gymUUID, budget, policy.completionBonusMultiplier());
            // The new session is stored through savedData rather than through playerSessions.
            // endSession may have removed that inner map from sessions() when it became empty, so
            // putting into it could leave the session unreachable.
            savedData.storeSession(existing);

            Constants.LOG.debug("[GymSessionManager] Created session for {} at gym {} (budget: {} LP)",
                              player.getName().getString(), gym.getLeagueDisplayName(), budget.total());
        }

        return existing;
    }

    /** Effective LP budget and completion bonus multiplier for a session. */
    private record SessionRewardPolicy(LPBudgetCalculator.LPBudget budget, double completionBonusMultiplier) {}

    /**
     * The first-clear status is read when the session is created, so the completion bonus
     * multiplier is frozen then and not re-evaluated at settlement.
     */
    private static SessionRewardPolicy calculateRewardPolicy(ServerPlayer player, GymControllerBlockEntity gym) {
        LeaguePlayerData data = Services.playerData().getLeagueData(player);
        boolean firstClear = data.isFirstClear(gym.getGymUUID());
        return new SessionRewardPolicy(
                LPBudgetCalculator.calculate(gym),
                LPBudgetCalculator.calculateCompletionBonusMultiplier(gym, firstClear));
    }

    /**
     * Get session for a player at a gym.
     */
    public synchronized PlayerGymSession getSession(UUID playerUUID, UUID gymUUID) {
        Map<UUID, PlayerGymSession> playerSessions = sessions().get(playerUUID);
        if (playerSessions == null) {
            return null;
        }
        return playerSessions.get(gymUUID);
    }

    /**
     * Check if player has an active session at a gym.
     */
    public synchronized boolean hasActiveSession(UUID playerUUID, UUID gymUUID) {
        return getSession(playerUUID, gymUUID) != null;
    }

    /**
     * Touch the player's authoritative session after a valid server-side action.
     */
    public synchronized void touchSession(UUID playerUUID, UUID gymUUID) {
        PlayerGymSession session = getSession(playerUUID, gymUUID);
        if (session != null && session.isValid()) {
            session.recordActivity();
            markDirty();
        }
    }

    public synchronized boolean markLeaderCompleted(ServerPlayer player, GymControllerBlockEntity gym) {
        if (player == null || gym == null || gym.getGymUUID() == null) {
            return false;
        }

        PlayerGymSession session = getSession(player.getUUID(), gym.getGymUUID());
        if (session == null || !session.isValid()) {
            return false;
        }

        // The badge grant is snapshotted at the moment of victory. A later settlement, such as a
        // timeout, then awards the badge and generation that applied when the leader fell.
        session.markLeaderCompleted(createBadgeGrant(player.getUUID(), gym.getGymUUID(), player));
        markDirty();
        return true;
    }

    /**
     * End session for a player at a gym (explicit end).
     * If completed, applies the session's completion bonus on top of accumulated LP.
     *
     * @param player The player if online, null if offline
     */
    public synchronized int endSession(UUID playerUUID, UUID gymUUID, boolean completed, ServerPlayer player) {
        // This keeps one player's LP and badge from being applied to another player's data.
        if (player != null && !playerUUID.equals(player.getUUID())) {
            throw new IllegalArgumentException("Session player does not match the supplied online recipient");
        }

        Map<UUID, PlayerGymSession> playerSessions = sessions().get(playerUUID);
        if (playerSessions == null) {
            return 0;
        }

        PlayerGymSession session = playerSessions.get(gymUUID);
        if (session == null) {
            return 0;
        }

        // Leader completion is terminal. A caller asking for an incomplete end cannot downgrade a
        // session whose leader was already beaten.
        if (session.hasCompletedLeader() && !completed) {
            Constants.LOG.warn("[GymSessionManager] Preserving terminal leader completion for player {} at gym {}",
                    playerUUID, gymUUID);
            completed = true;
        }

        // Each session settles at most once. If invalidate() reports the session was already
        // invalid, nothing is paid and 0 is returned, so a repeated or concurrent end cannot award
        // LP twice.
        if (!session.invalidate()) {
            return 0;
        }

        if (completed) {
            int requestedBonus = session.getCompletionBonusLP();
            // The completion bonus is capped by the player's hourly LP budget. The approved amount
            // may be less than requested, down to 0, and only an online player is told about the
            // cap.
            int approvedBonus = BlockLPAwarder.reserveHourlyBudget(playerUUID, gymUUID, requestedBonus);
            session.applyCompletionBonus(approvedBonus);
            if (player != null && approvedBonus < requestedBonus) {
                ActionBarHelper.sendLPCapWarning(player);
            }
        }

        // This is read after applyCompletionBonus, so for a completed run it already includes the
        // approved bonus.
        int lp = session.getAccumulatedLP();
        int awardedLP = 0;
        BadgeGrantSnapshot badgeGrant = null;

        if (completed) {
            badgeGrant = session.getCompletionBadgeGrant().orElse(null);
            // This is a fallback for a completion that reached settlement without a grant captured
            // at victory. The badge is then resolved from the gym's current registry state.
            if (!session.hasCapturedCompletionBadgeGrant()) {
                Constants.LOG.warn("[BadgeAward] Completed session for player {} at gym {} has no completion-time grant; resolving at settlement",
                        playerUUID, gymUUID);
                badgeGrant = createBadgeGrant(playerUUID, gymUUID, player);
            }
        }

        // Handle offline player
        if (player == null) {
            // Offline rewards are queued with LP floored at 0. A completed run also carries its
            // badge grant, which may be null.
            savedData.queuePendingReward(playerUUID, Math.max(0, lp), completed, gymUUID, badgeGrant);
        }

        // Remove from active sessions
        playerSessions.remove(gymUUID);

        // Award LP to online player
        if (player != null) {
            LeaguePlayerData data = Services.playerData().getLeagueData(player);

            if (completed) {
                // Reset incomplete run counter
                data.resetIncompleteRuns(gymUUID);
                // Record per-player completion
                data.recordCompletion(gymUUID);
                // Mark first clear if this was the first completion
                if (data.isFirstClear(gymUUID)) {
                    data.markFirstClear(gymUUID);
                }

                if (badgeGrant != null && BadgeAwardService.award(player, badgeGrant)) {
                    BadgeLedgerSyncPacket.sendToPlayer(player);
                }
                if (lp > 0) {
                    data.addPoints(lp);
                }
                awardedLP = lp;
                Constants.LOG.info("[GymSessionManager] Session completed for {} at gym: {} LP",
                                 player.getName().getString(), lp);
            } else {
                // Incomplete run - apply the incomplete-run penalty
                data.incrementIncompleteRuns(gymUUID);
                float penalty = data.getIncompleteRunPenalty(gymUUID);
                // The incomplete-run penalty scales the LP and rounds to the nearest whole point.
                // For example, 45 LP with a 0.5 penalty gives 23 LP (22.5 rounded). Nothing is
                // added when the result is 0 or less.
                int penalizedLP = Math.round(lp * penalty);
                if (penalizedLP > 0) {
                    data.addPoints(penalizedLP);
                    MessageHelper.sendSuccess(player, "message.brecher_trainers.pending_reward_partial", penalizedLP);
                }
                awardedLP = penalizedLP;
                int incompleteCount = data.getIncompleteRunCount(gymUUID);
                Constants.LOG.info("[GymSessionManager] Incomplete session for {} at gym: {} LP (penalty: {}x, incomplete runs: {})",
                                 player.getName().getString(), penalizedLP, penalty, incompleteCount);
            }

            // Check for tier promotion after earning points
            PlayerLeagueTier.checkAndNotify(player, data);

            // Sync league data to client
            LeagueDataSyncPacket.sendToPlayer(player);
        } else {
            Constants.LOG.info("[GymSessionManager] Queued {} LP for offline player {} (gym: {}, completed: {})",
                    lp, playerUUID, gymUUID, completed);
        }

        // An empty inner map is dropped, so sessions() only holds players that still have at least
        // one session.
        if (playerSessions.isEmpty()) {
            sessions().remove(playerUUID);
        }

        markDirty();

        return awardedLP;
    }

    /**
     * Settle all sessions for a player.
     *
     * <p>Each session is ended as completed if its leader was already
     * completed, otherwise as an incomplete run.
     *
     * @return the number of sessions that were settled.
     */
    public synchronized int settleAllSessionsForPlayer(ServerPlayer player) {
        // Before initialize or after reset, this returns 0 instead of letting sessions() throw.
        if (savedData == null) {
            return 0;
        }

        Map<UUID, PlayerGymSession> playerSessions = sessions().get(player.getUUID());
        if (playerSessions == null || playerSessions.isEmpty()) {
            return 0;
        }

        // The gym ids are copied because endSession removes entries from playerSessions while this
        // loop runs.
        List<UUID> gymIds = new ArrayList<>(playerSessions.keySet());
        int settled = 0;

        for (UUID gymUUID : gymIds) {
            PlayerGymSession session = playerSessions.get(gymUUID);
            if (session == null) {
                continue;
            }

            endSession(player.getUUID(), gymUUID, session.hasCompletedLeader(), player);
            settled++;
        }

        return settled;
    }

    /**
     * The completion flag is captured during the scan, so settlement uses the state seen when the
     * session was selected.
     */
    private record SessionSettlementKey(UUID playerUUID, UUID gymUUID, boolean completedLeader) {}

    // ==================== CLEANUP ====================

    /**
     * Cleanup all expired sessions.
     * Called periodically by the server.
     *
     * @param server The server for looking up online players
     */
    public synchronized void cleanupExpiredSessions(MinecraftServer server) {
        if (savedData == null) {
            return;
        }

        long timeoutMs = LeagueConfig.get().sessionTimeoutMinutes * 60 * 1000L;
        // Expired keys are collected first and settled afterwards, because endSession mutates the
        // maps being iterated here.
        List<SessionSettlementKey> expiredKeys = new ArrayList<>();

        for (Map.Entry<UUID, Map<UUID, PlayerGymSession>> playerEntry : sessions().entrySet()) {
            UUID playerUUID = playerEntry.getKey();
            for (Map.Entry<UUID, PlayerGymSession> gymEntry : playerEntry.getValue().entrySet()) {
                if (gymEntry.getValue().isExpired(timeoutMs)) {
                    ServerPlayer online = server != null
                            ? server.getPlayerList().getPlayer(playerUUID)
                            : null;

                    // An online player still battling at this gym has the session's activity
                    // refreshed instead of being expired. Offline players are never kept alive
                    // this way.
                    if (online != null && isBattlingGym(server, online, gymEntry.getKey())) {
                        gymEntry.getValue().recordActivity();
                        markDirty();
                        continue;
                    }

                    expiredKeys.add(new SessionSettlementKey(playerUUID, gymEntry.getKey(),
                            gymEntry.getValue().hasCompletedLeader()));
                }
            }
        }

        // End expired sessions (including for offline players - rewards queued)
        int expired = 0;
        for (SessionSettlementKey key : expiredKeys) {
            // The player is looked up again at settlement time, so rewards go straight to players
            // online now and are queued for everyone else.
            ServerPlayer online = server != null ? server.getPlayerList().getPlayer(key.playerUUID()) : null;
            endSession(key.playerUUID(), key.gymUUID(), key.completedLeader(), online);
            expired++;
        }

        if (expired > 0) {
            Constants.LOG.debug("[GymSessionManager] Cleaned up {} expired sessions (queued offline rewards)", expired);
        }
    }

    /**
     * Whether the player is currently in a battle at this gym. An ongoing
     * battle keeps an otherwise expired session alive.
     */
    private static boolean isBattlingGym(MinecraftServer server, ServerPlayer player, UUID gymUUID) {
        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        GymRegistrySavedData.GymEntry gym =
                registry.getGym(gymUUID);
        if (gym == null) {
            return false;
        }
        // A battle counts only if it happens in the gym's registered dimension and involves one of
        // its linked block positions. A gym missing from the registry never keeps a session alive.
        return GymBattleActivity.isPlayerBattlingGym(player,
                ResourceKey.create(
                        Registries.DIMENSION, gym.dimension()),
                registry.getLinkedBlockPositions(gymUUID));
    }

    // ==================== PERSISTENCE ====================

    /**
     * Mark the saved data as dirty for persistence.
     */
    private void markDirty() {
        if (savedData != null) {
            savedData.setDirty();
        }
    }

    private BadgeGrantSnapshot createBadgeGrant(UUID playerUUID, UUID gymUUID, ServerPlayer onlinePlayer) {
        // Without a server reference (before initialize or after reset), no badge grant can be
        // built and the completion carries no badge.
        if (server == null) {
            return null;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        GymRegistrySavedData.GymEntry gym = registry.getGym(gymUUID);
        if (gym == null) {
            Constants.LOG.warn("[BadgeAward] Skipping completion badge because gym {} no longer exists", gymUUID);
            return null;
        }

        ResourceLocation badgeId = BadgeDefinitionRegistry
                .resolveLogicalId(registry.getGymBadgeId(gymUUID), gym.gymType());
        if (badgeId == null) {
            return null;
        }

        // The name comes from the online profile first, then from the server's profile cache. If
        // both are unavailable, the UUID string is used.
        String playerName = onlinePlayer != null
                ? onlinePlayer.getGameProfile().getName()
                : server.getProfileCache().get(playerUUID)
                        .map(GameProfile::getName)
                        .orElse(playerUUID.toString());

        return new BadgeGrantSnapshot(gymUUID, gym.displayName(), badgeId,
                registry.getBadgeGeneration(gymUUID), playerUUID, playerName,
                System.currentTimeMillis());
    }

    // ==================== QUERY METHODS ====================

    /**
     * Get the number of active sessions (for debugging/status).
     */
    public synchronized int countActiveSessions() {
        return sessions().values().stream()
                .mapToInt(Map::size)
                .sum();
    }

    /**
     * Get all active sessions for a player.
     */
    public synchronized Map<UUID, PlayerGymSession> getPlayerSessions(UUID playerUUID) {
        Map<UUID, PlayerGymSession> sessions = this.sessions().get(playerUUID);
        // The caller gets an immutable copy, so settling or removing sessions cannot be done
        // through the returned map.
        return sessions != null ? Map.copyOf(sessions) : Map.of();
    }

    /**
     * Get all player UUIDs with active sessions at a specific gym.
     */
    public synchronized Set<UUID> getPlayerUUIDsForGym(UUID gymUUID) {
        Set<UUID> playerUUIDs = new HashSet<>();
        for (Map.Entry<UUID, Map<UUID, PlayerGymSession>> entry : this.sessions().entrySet()) {
            if (entry.getValue().containsKey(gymUUID)) {
                playerUUIDs.add(entry.getKey());
            }
        }
        return playerUUIDs;
    }

    /**
     * Consume all pending rewards for a player.
     *
     * @param playerUUID The UUID of the player
     * @return List of pending rewards (empty if none)
     */
    public synchronized List<GymSessionSavedData.PendingReward> consumeAllPendingRewards(UUID playerUUID) {
        if (savedData == null) {
            return List.of();
        }
        return savedData.consumeAllPendingRewards(playerUUID);
    }

    /**
     * Check if a player has pending rewards queued while offline.
     *
     * @param playerUUID The UUID of the player
     * @return true if there are pending rewards
     */
    public synchronized boolean hasPendingReward(UUID playerUUID) {
        if (savedData == null) {
            return false;
        }
        return savedData.hasPendingReward(playerUUID);
    }

    // ==================== LIFECYCLE ====================

    /**
     * Reset the manager.
     * Clears session references but does not persist (SavedData handles that).
     */
    public synchronized void reset() {
        // After reset, methods that go through sessions() throw until initialize is called again.
        // Methods with their own savedData guard return empty results instead.
        savedData = null;
        server = null;
    }

    // ==================== GYM LINK INTEGRATION ====================

    /**
     * Settle all sessions at a gym that has been abandoned.
     *
     * <p>Each session is ended immediately; leader completion is preserved
     * and rewards for offline players are queued.
     */
    public synchronized void notifyGymAbandoned(UUID gymUUID, MinecraftServer server) {
        if (savedData == null) {
            return;
        }
        List<SessionSettlementKey> affected = new ArrayList<>();
        for (Map.Entry<UUID, Map<UUID, PlayerGymSession>> playerEntry : sessions().entrySet()) {
            PlayerGymSession session = playerEntry.getValue().get(gymUUID);
            if (session != null) {
                affected.add(new SessionSettlementKey(playerEntry.getKey(), gymUUID,
                        session.hasCompletedLeader()));
            }
        }
        for (SessionSettlementKey key : affected) {
            // This requires a non-null server, unlike cleanupExpiredSessions, which tolerates a
            // null one.
            endSession(key.playerUUID(), key.gymUUID(), key.completedLeader(),
                    server.getPlayerList().getPlayer(key.playerUUID()));
        }
        if (!affected.isEmpty()) {
            Constants.LOG.info("[GymSessionManager] Settled {} abandoned session(s) for gym {}",
                    affected.size(), gymUUID);
        }
    }

}
