package net.galvalor.brecher_trainers.league;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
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
 * Manages active player-gym sessions with budget freezing.
 * LP is accumulated during battles and only granted on gym completion.
 * Budget is frozen at session start.
 *
 * Sessions are keyed per player and per gym, so each player has their own
 * session with their own frozen budget.
 */
public class GymSessionManager {

    /**
     * Single shared instance, and public methods synchronize on it, so session changes are
     * serialized.
     */
    private static final GymSessionManager INSTANCE = new GymSessionManager();

    // Structure of the stored sessions: Player UUID -> (Gym UUID -> Session)
    private GymSessionSavedData savedData;
    private MinecraftServer server;

    private GymSessionManager() {
    }

    /**
     * {@return the mutable live map backing session lookup and persistence}
     */
    private Map<UUID, Map<UUID, PlayerGymSession>> sessions() {
        // Until initialize runs, and again after reset, every path through here throws. Public
        // methods that must tolerate that state check savedData themselves and return an empty
        // result.
        if (savedData == null) {
            throw new IllegalStateException("GymSessionManager not initialized");
        }
        return savedData.getSessions();
    }

    public static GymSessionManager get() {
        return INSTANCE;
    }

    /**
     * Initializes the session manager on server start.
     * Loads persisted state.
     *
     * @param server The MinecraftServer instance
     */
    public synchronized void initialize(MinecraftServer server) {
        this.server = server;
        this.savedData = GymSessionSavedData.get(server);
        Constants.LOG.info("[GymSessionManager] Initialized with {} active sessions", countActiveSessions());
    }

    /**
     * Gets or creates a session for a player at a gym.
     * If no valid session exists, creates one with budget calculated from the gym.
     * Budget is frozen at session start.
     *
     * @param player The player
     * @param gym    The gym being challenged
     * @return The player's session (existing or newly created)
     */
    public synchronized PlayerGymSession getOrCreateSession(class_3222 player, GymControllerBlockEntity gym) {
        UUID playerUUID = player.method_5667();
        UUID gymUUID = gym.getGymUUID();

        // Multiplying by 1000L makes the final product a long. For example, 30 minutes gives
        // 1,800,000 ms.
        long timeoutMs = LeagueConfig.get().sessionTimeoutMinutes * 60 * 1000L;

        // Get or create the player's session map
        Map<UUID, PlayerGymSession> playerSessions = sessions()
                .computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>());

        PlayerGymSession existing = playerSessions.get(gymUUID);

        if (existing != null) {
            if (existing.isExpired(timeoutMs)) {
                // Expired - end session and create new one
                Constants.LOG.debug("[GymSessionManager] Expiring session for {} at gym {}",
                        player.method_5477().getString(), gym.getLeagueDisplayName());
                // An expired session is settled and paid to this player before a fresh session is
                // created. It keeps its own completion flag.
                endSession(playerUUID, gymUUID, existing.hasCompletedLeader(), player);
                existing = null;
            } else if (existing.needsBudgetRecalculation()) {
                // Restored session from save - recalculate budget
                SessionRewardPolicy policy = calculateRewardPolicy(player, gym);
                existing.updateFrozenBudget(policy.budget(), policy.completionBonusMultiplier());
                Constants.LOG.info("[GymSessionManager] Recalculated budget for restored session: {} at gym {} (budget: {} LP)",
                        player.method_5477().getString(), gym.getLeagueDisplayName(), policy.budget().total());
                markDirty();
            }
        }

        if (existing == null) {
            // Calculate and freeze budget for this session
            SessionRewardPolicy policy = calculateRewardPolicy(player, gym);
            LPBudgetCalculator.LPBudget budget = policy.budget();
            existing = new PlayerGymSession(playerUUID, gymUUID, budget, policy.completionBonusMultiplier());
            savedData.storeSession(existing);
            Constants.LOG.debug("[GymSessionManager] Created session for {} at gym {} (budget: {} LP)",
                    player.method_5477().getString(), gym.getLeagueDisplayName(), budget.total());
        }

        return existing;
    }

    /**
     * Holds the LP budget and completion bonus multiplier for one session.
     */
    private record SessionRewardPolicy(LPBudgetCalculator.LPBudget budget,
                                       double completionBonusMultiplier) {
    }

    /**
     * Snapshots LP and first-clear reward policy for one session.
     */
    private static SessionRewardPolicy calculateRewardPolicy(class_3222 player, GymControllerBlockEntity gym) {
        LeaguePlayerData data = Services.playerData().getLeagueData(player);
        // First-clear status is read at session start and frozen into the bonus multiplier.
        // Clearing the gym elsewhere during the session does not change it.
        boolean firstClear = data.isFirstClear(gym.getGymUUID());
        return new SessionRewardPolicy(
                LPBudgetCalculator.calculate(gym),
                LPBudgetCalculator.calculateCompletionBonusMultiplier(gym, firstClear));
    }

    /**
     * Gets a session for a player at a specific gym without creating one.
     *
     * @param playerUUID The player's UUID
     * @param gymUUID    The gym's UUID
     * @return The session, or null if none
     */
    public synchronized PlayerGymSession getSession(UUID playerUUID, UUID gymUUID) {
        Map<UUID, PlayerGymSession> playerSessions = sessions().get(playerUUID);
        if (playerSessions == null) {
            return null;
        }
        return playerSessions.get(gymUUID);
    }

    /**
     * Checks if a player has a session at a gym.
     *
     * @param playerUUID The player's UUID
     * @param gymUUID    The gym's UUID
     * @return true if a session exists
     */
    public synchronized boolean hasActiveSession(UUID playerUUID, UUID gymUUID) {
        return getSession(playerUUID, gymUUID) != null;
    }

    /**
     * Updates the activity timestamp for a valid session.
     *
     * @param playerUUID The player's UUID
     * @param gymUUID    The gym's UUID
     */
    public synchronized void touchSession(UUID playerUUID, UUID gymUUID) {
        PlayerGymSession session = getSession(playerUUID, gymUUID);
        // Only valid sessions get their activity refreshed. An invalidated session is left to age
        // out.
        if (session != null && session.isValid()) {
            session.recordActivity();
            markDirty();
        }
    }

    /**
     * Marks the leader as defeated in the player's session and captures the
     * completion-time badge grant, without settling the session.
     *
     * @return true if a valid session was marked
     */
    public synchronized boolean markLeaderCompleted(class_3222 player, GymControllerBlockEntity gym) {
        // A null player, gym or gym UUID simply reports that nothing was marked.
        if (player == null || gym == null || gym.getGymUUID() == null) {
            return false;
        }
        PlayerGymSession session = getSession(player.method_5667(), gym.getGymUUID());
        if (session == null || !session.isValid()) {
            return false;
        }
        // The badge grant is captured at the moment the leader is defeated. Settlement later uses
        // this snapshot instead of rebuilding the grant.
        session.markLeaderCompleted(createBadgeGrant(player.method_5667(), gym.getGymUUID(), player));
        markDirty();
        return true;
    }

    /**
     * Ends a player's session at a specific gym and grants or queues reward.
     * Called when gym is completed or session is abandoned.
     *
     * @param playerUUID      The player's UUID
     * @param gymUUID         The gym's UUID
     * @param completed       Whether the gym was completed
     * @param onlineRecipient The online player receiving the reward, or null to queue it
     * @return The LP awarded to the online player, or 0 if the reward was queued or nothing was settled
     */
    public synchronized int endSession(UUID playerUUID, UUID gymUUID,
                                       boolean completed,
                                       class_3222 onlineRecipient) {
        // Rewards given directly must go to the session's own player. A mismatched recipient is
        // rejected before any state changes.
        if (onlineRecipient != null && !playerUUID.equals(onlineRecipient.method_5667())) {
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

        // A session whose leader was already beaten is always settled as completed, even when it
        // ends through expiry or abandonment with completed false. Without this the defeat would
        // be paid out under the incomplete-run penalty.
        if (session.hasCompletedLeader() && !completed) {
            Constants.LOG.warn("[GymSessionManager] Preserving terminal leader completion for player {} at gym {}",
                    playerUUID, gymUUID);
            completed = true;
        }

        // A session that was already invalidated is not settled again.
        if (!session.invalidate()) {
            return 0;
        }

        if (completed) {
            int requestedBonus = session.getCompletionBonusLP();
            // The approved bonus can be lower than requested once the hourly cap is reached. Only
            // the approved amount is added, so the cap is charged for what is actually paid.
            int approvedBonus = BlockLPAwarder.reserveHourlyBudget(playerUUID, gymUUID, requestedBonus);
            session.applyCompletionBonus(approvedBonus);
            // The cap warning only goes to an online player. A queued reward carries the reduced
            // amount without a warning.
            if (onlineRecipient != null && approvedBonus < requestedBonus) {
                ActionBarHelper.sendLPCapWarning(onlineRecipient);
            }
        }

        // This is read after the completion bonus is applied, so it already includes the approved
        // bonus.
        int lp = session.getAccumulatedLP();
        int awardedLP = 0;
        BadgeGrantSnapshot badgeGrant = null;
        if (completed) {
            badgeGrant = session.getCompletionBadgeGrant().orElse(null);
            // This fallback only runs when no grant was captured at leader defeat. The grant is
            // then built from the current registry state and may be null if the gym or its badge
            // no longer resolves. In that case no badge is awarded.
            if (!session.hasCapturedCompletionBadgeGrant()) {
                Constants.LOG.warn(
                        "[BadgeAward] Completed session for player {} at gym {} has no completion-time grant; resolving at settlement",
                        playerUUID,
                        gymUUID);
                badgeGrant = createBadgeGrant(playerUUID, gymUUID, onlineRecipient);
            }
        }

        // Offline players get the reward queued; online players are rewarded below.
        if (onlineRecipient == null) {
            // The queued amount is clamped at zero. The online path adds points only when they are
            // positive, so neither path takes points away.
            savedData.queuePendingReward(playerUUID, Math.max(0, lp), completed,
                    gymUUID, badgeGrant);
        }

        playerSessions.remove(gymUUID);

        if (onlineRecipient != null) {
            LeaguePlayerData data = Services.playerData().getLeagueData(onlineRecipient);

            if (completed) {
                // Reset incomplete runs on successful completion
                data.resetIncompleteRuns(gymUUID);
                data.recordCompletion(gymUUID);
                // Mark first clear
                boolean firstClear = data.isFirstClear(gymUUID);
                if (firstClear) {
                    data.markFirstClear(gymUUID);
                }

                // Sync the badge ledger only when the badge was awarded
                if (badgeGrant != null && BadgeAwardService.award(onlineRecipient, badgeGrant)) {
                    BadgeLedgerSyncPacket.sendToPlayer(onlineRecipient);
                }

                if (lp > 0) {
                    data.addPoints(lp);
                }
                awardedLP = lp;

                Constants.LOG.info("[GymSessionManager] Session completed for {} at gym: {} LP",
                        onlineRecipient.method_5477().getString(), lp);
            } else {
                // Track incomplete run
                data.incrementIncompleteRuns(gymUUID);
                float penalty = data.getIncompleteRunPenalty(gymUUID);
                // For example, 40 LP with a 0.5 penalty gives 20. Math.round rounds halves up, so
                // 5 LP at 0.5 gives 3.
                int penalizedLP = Math.round(lp * penalty);

                // A penalized reward that rounds to zero gives neither points nor a message.
                if (penalizedLP > 0) {
                    data.addPoints(penalizedLP);
                    MessageHelper.sendSuccess(onlineRecipient,
                            "message.brecher_trainers.pending_reward_partial", penalizedLP);
                }
                awardedLP = penalizedLP;

                int incompleteCount = data.getIncompleteRunCount(gymUUID);
                Constants.LOG.info("[GymSessionManager] Incomplete session for {} at gym: {} LP (penalty: {}x, incomplete runs: {})",
                        onlineRecipient.method_5477().getString(), penalizedLP, penalty, incompleteCount);
            }

            // The tier check and client sync run after all point changes for this settlement.
            PlayerLeagueTier.checkAndNotify(onlineRecipient, data);
            LeagueDataSyncPacket.sendToPlayer(onlineRecipient);
        } else {
            // Player is offline - reward queued for login
            Constants.LOG.info("[GymSessionManager] Queued {} LP for offline player {} (gym: {}, completed: {})",
                    lp, playerUUID, gymUUID, completed);
        }

        // Clean up empty player session map
        if (playerSessions.isEmpty()) {
            // The outer entry is dropped once a player has no sessions left, so lookups return
            // null instead of an empty map.
            sessions().remove(playerUUID);
        }

        markDirty();
        return awardedLP;
    }

    /**
     * Settles every live session the player holds.
     *
     * @return The number of sessions settled
     */
    public synchronized int settleAllSessionsForPlayer(class_3222 player) {
        if (savedData == null) {
            return 0;
        }
        Map<UUID, PlayerGymSession> playerSessions = sessions().get(player.method_5667());
        if (playerSessions == null || playerSessions.isEmpty()) {
            return 0;
        }

        // The keys are copied because endSession removes entries from this map while the loop
        // runs. The local map reference stays usable even after endSession drops the player's
        // outer entry.
        List<UUID> gymIds = new ArrayList<>(playerSessions.keySet());
        int settled = 0;
        for (UUID gymUUID : gymIds) {
            PlayerGymSession session = playerSessions.get(gymUUID);
            if (session == null) {
                continue;
            }
            // The leader-completed flag is passed through so a finished run is settled as a
            // completion.
            endSession(player.method_5667(), gymUUID, session.hasCompletedLeader(), player);
            settled++;
        }
        return settled;
    }

    /**
     * One player-gym settlement target captured before any session is retired.
     */
    private record SessionSettlementKey(UUID playerUUID, UUID gymUUID,
                                        boolean completedLeader) {
    }

    /**
     * Cleans up all expired sessions across all players.
     *
     * @param server The MinecraftServer for player lookups
     */
    public synchronized void cleanupExpiredSessions(MinecraftServer server) {
        if (savedData == null) return;

        long timeoutMs = LeagueConfig.get().sessionTimeoutMinutes * 60 * 1000L;

        // Collect the exact player-gym pairs first; endSession mutates the maps.
        List<SessionSettlementKey> expiredKeys = new ArrayList<>();
        for (Map.Entry<UUID, Map<UUID, PlayerGymSession>> playerEntry : sessions().entrySet()) {
            UUID playerUUID = playerEntry.getKey();
            for (Map.Entry<UUID, PlayerGymSession> gymEntry : playerEntry.getValue().entrySet()) {
                if (gymEntry.getValue().isExpired(timeoutMs)) {
                    // Expiry alone does not end a session. A player who is online and still
                    // battling in that gym has their activity refreshed instead of being settled.
                    class_3222 online = server != null
                            ? server.method_3760().method_14602(playerUUID) : null;
                    // Players still battling in the gym keep their session alive
                    if (online != null && isBattlingGym(server, online, gymEntry.getKey())) {
                        gymEntry.getValue().recordActivity();
                        markDirty();
                        continue;
                    }
                    expiredKeys.add(new SessionSettlementKey(
                            playerUUID,
                            gymEntry.getKey(),
                            gymEntry.getValue().hasCompletedLeader()));
                }
            }
        }

        // endSession mutates the outer map and queues offline rewards.
        int expired = 0;
        for (SessionSettlementKey key : expiredKeys) {
            // The online lookup is repeated at settlement time, so a player who is online then
            // receives the reward directly. Otherwise it is queued.
            class_3222 online = server != null
                    ? server.method_3760().method_14602(key.playerUUID()) : null;
            endSession(key.playerUUID(), key.gymUUID(), key.completedLeader(), online);
            expired++;
        }

        if (expired > 0) {
            Constants.LOG.debug("[GymSessionManager] Cleaned up {} expired sessions (queued offline rewards)", expired);
        }
    }

    /**
     * Checks whether the player is currently battling in the given gym.
     */
    private static boolean isBattlingGym(MinecraftServer server,
                                         class_3222 player, UUID gymUUID) {
        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        GymRegistrySavedData.GymEntry gym = registry.getGym(gymUUID);
        if (gym == null) {
            return false;
        }
        return GymBattleActivity.isPlayerBattlingGym(player,
                class_5321.method_29179(class_7924.field_41223, gym.dimension()),
                registry.getLinkedBlockPositions(gymUUID));
    }

    /**
     * Marks session data as dirty for persistence.
     */
    private void markDirty() {
        if (savedData != null) {
            savedData.method_80();
        }
    }

    private BadgeGrantSnapshot createBadgeGrant(UUID playerUUID, UUID gymUUID,
                                                class_3222 onlinePlayer) {
        // Without an initialized server no grant can be resolved, and callers treat null as "no
        // badge".
        if (server == null) {
            return null;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        GymRegistrySavedData.GymEntry gym = registry.getGym(gymUUID);
        if (gym == null) {
            Constants.LOG.warn("[BadgeAward] Skipping completion badge because gym {} no longer exists", gymUUID);
            return null;
        }

        class_2960 badgeId = BadgeDefinitionRegistry.resolveLogicalId(
                registry.getGymBadgeId(gymUUID),
                gym.gymType());
        if (badgeId == null) {
            return null;
        }

        // For offline players the name comes from the server's profile lookup. It falls back to
        // the UUID string when no profile is found.
        String playerName = onlinePlayer != null
                ? onlinePlayer.method_7334().getName()
                : server.method_3793()
                .method_14512(playerUUID)
                .map(profile -> profile.getName())
                .orElse(playerUUID.toString());

        return new BadgeGrantSnapshot(
                gymUUID,
                gym.displayName(),
                badgeId,
                registry.getBadgeGeneration(gymUUID),
                playerUUID,
                playerName,
                System.currentTimeMillis(),
                gym.leagueId()
        );
    }

    /**
     * Gets the count of active sessions.
     *
     * @return Count of active sessions across all players and gyms
     */
    public synchronized int countActiveSessions() {
        return sessions().values().stream().mapToInt(Map::size).sum();
    }

    /**
     * Gets all active sessions for a player.
     *
     * @param playerUUID The player's UUID
     * @return Read-only copy of player's sessions (Gym UUID -> Session)
     */
    public synchronized Map<UUID, PlayerGymSession> getPlayerSessions(UUID playerUUID) {
        Map<UUID, PlayerGymSession> sessions = sessions().get(playerUUID);
        // A copy is returned so callers cannot change the live session map.
        return sessions != null ? Map.copyOf(sessions) : Map.of();
    }

    /**
     * Gets all player UUIDs with active sessions at a specific gym.
     *
     * @param gymUUID The gym UUID
     * @return Set of player UUIDs with active sessions at this gym
     */
    public synchronized Set<UUID> getPlayerUUIDsForGym(UUID gymUUID) {
        Set<UUID> playerUUIDs = new HashSet<>();

        for (Map.Entry<UUID, Map<UUID, PlayerGymSession>> entry : sessions().entrySet()) {
            if (entry.getValue().containsKey(gymUUID)) {
                playerUUIDs.add(entry.getKey());
            }
        }

        return playerUUIDs;
    }

    /**
     * Gets and clears all pending rewards for a player.
     *
     * @param playerUUID The player's UUID
     * @return List of pending rewards (may be empty)
     */
    public synchronized List<GymSessionSavedData.PendingReward> consumeAllPendingRewards(UUID playerUUID) {
        if (savedData == null) return List.of();
        return savedData.consumeAllPendingRewards(playerUUID);
    }

    /**
     * Checks if a player has any pending rewards.
     *
     * @param playerUUID The player's UUID
     * @return true if there are pending rewards
     */
    public synchronized boolean hasPendingReward(UUID playerUUID) {
        if (savedData == null) return false;
        return savedData.hasPendingReward(playerUUID);
    }

    /**
     * Resets the manager state.
     */
    public synchronized void reset() {
        // Sessions live in the saved data, so we just clear references
        savedData = null;
        server = null;
    }

    /**
     * Settles every session at a gym that no longer exists through
     * {@link #endSession}, rewarding online players directly and queuing
     * rewards for offline players.
     */
    public synchronized void notifyGymAbandoned(UUID gymUUID, MinecraftServer server) {
        if (savedData == null) return;
        List<SessionSettlementKey> affected = new ArrayList<>();
        for (var playerEntry : sessions().entrySet()) {
            PlayerGymSession session = playerEntry.getValue().get(gymUUID);
            if (session != null) {
                affected.add(new SessionSettlementKey(
                        playerEntry.getKey(),
                        gymUUID,
                        session.hasCompletedLeader()));
            }
        }
        for (SessionSettlementKey key : affected) {
            endSession(
                    key.playerUUID(),
                    key.gymUUID(),
                    key.completedLeader(),
                    server.method_3760().method_14602(key.playerUUID()));
        }
        if (!affected.isEmpty()) {
            Constants.LOG.info("[GymSessionManager] Settled {} abandoned session(s) for gym {}",
                    affected.size(), gymUUID);
        }
    }
}
