/*
 * Keeps each player's gym sessions and pending gym rewards in saved world data, keyed by player
 * UUID and then by gym UUID. get obtains the instance through GlobalSavedDataHelper, which uses
 * the constructor or load, and save writes both maps back to NBT. Callers record sessions through
 * storeSession, queue rewards through queuePendingReward and drain them through
 * consumeAllPendingRewards, and these methods call setDirty when they change something. Loading
 * skips bad entries one at a time and drops any session whose player and gym already have a
 * pending reward. Both maps are concurrent, and each player's reward list is copy-on-write.
 */
package net.galvalor.brecher_trainers.data;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;
import net.galvalor.brecher_trainers.league.PlayerGymSession;
import net.galvalor.brecher_trainers.util.GlobalSavedDataHelper;

/**
 * Persistent saved data for player gym sessions.
 * Stores all active gym sessions that survive server restarts.
 *
 * Thread-safe using ConcurrentHashMap for concurrent player access.
 */
public class GymSessionSavedData extends SavedData {

    /**
     * Passed to GlobalSavedDataHelper.get, together with the constructor and load, as the name of
     * this data.
     */
    private static final String DATA_NAME = "brecher_trainers_gym_sessions";
    // NBT keys for the session sets
    private static final String TAG_SESSIONS = "Sessions";
    /**
     * Session entries write this key with putUUID and read it with getUUID. Pending reward entries
     * use the same key name but store the UUID as a string, so the two encodings differ.
     */
    private static final String TAG_PLAYER_UUID = "PlayerUUID";
    private static final String TAG_GYM_SESSIONS = "GymSessions";

    // Map: playerUUID -> (gymUUID -> PlayerGymSession)
    private final Map<UUID, Map<UUID, PlayerGymSession>> sessions = new ConcurrentHashMap<>();

    // Pending reward entries awaiting pickup
    // Map: playerUUID -> list of pending rewards
    private final Map<UUID, List<PendingReward>> pendingRewards = new ConcurrentHashMap<>();

    /**
     * A reward waiting for pickup: League Points, whether the gym was completed, the gym, a
     * millisecond timestamp and an optional badge snapshot.
     */
    public record PendingReward(
            int lp,
            boolean completed,
            UUID gymUUID,
            long timestamp,
            Optional<BadgeGrantSnapshot> badgeGrant) {

        /**
         * Invariants enforced for every instance: LP is zero or more, gymUUID is non-null, a
         * negative timestamp is clamped to 0, and a null badgeGrant becomes empty. A badge is only
         * allowed on a completed reward for the same gym. The player is not checked here;
         * matchingBadgeGrant checks it before construction.
         */
        public PendingReward {
            if (lp < 0) {
                throw new IllegalArgumentException("pending reward LP cannot be negative");
            }
            Objects.requireNonNull(gymUUID, "gymUUID");
            timestamp = Math.max(0L, timestamp);
            badgeGrant = badgeGrant == null ? Optional.empty() : badgeGrant;
            if (badgeGrant.isPresent() && (!completed
                    || !gymUUID.equals(badgeGrant.orElseThrow().gymUUID()))) {
                throw new IllegalArgumentException("pending badge grant does not match its completed gym reward");
            }
        }

        /**
         * Builds a reward with no badge snapshot.
         */
        public PendingReward(int lp, boolean completed, UUID gymUUID, long timestamp) {
            this(lp, completed, gymUUID, timestamp, Optional.empty());
        }
    }

    /**
     * Used only during load to detect a second reward for the same player and gym; record equality
     * compares both UUIDs.
     */
    private record PendingRewardKey(UUID playerUUID, UUID gymUUID) {}

    /**
     * Get or create the gym session data for the server.
     */
    public static GymSessionSavedData get(MinecraftServer server) {
        return GlobalSavedDataHelper.get(server, DATA_NAME,
                GymSessionSavedData::new,
                GymSessionSavedData::load);
    }

    /**
     * Get the map of player sessions.
     */
    public Map<UUID, Map<UUID, PlayerGymSession>> getSessions() {
        // Returns the live map, not a copy. Changes made through it do not call setDirty, unlike
        // storeSession.
        return sessions;
    }

    /**
     * Persist the current authoritative owner of a player/gym session.
     */
    public void storeSession(PlayerGymSession session) {
        if (session == null) {
            return;
        }
        // The put replaces any earlier session for the same gym, so each player and gym pair has
        // at most one stored session.
        sessions.computeIfAbsent(session.getPlayerUUID(), ignored -> new ConcurrentHashMap<>())
                .put(session.getGymUUID(), session);
        setDirty();
    }

    /**
     * Load data from NBT.
     * Reads the session sets and the pending rewards lists.
     */
    public static GymSessionSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        GymSessionSavedData data = new GymSessionSavedData();

        // Load player session sets. A corrupted player/session entry must not discard unrelated players.
        if (tag.contains(TAG_SESSIONS)) {
            ListTag sessionsList = tag.getList(TAG_SESSIONS, Tag.TAG_COMPOUND);
            for (int i = 0; i < sessionsList.size(); i++) {
                CompoundTag playerEntry = sessionsList.getCompound(i);
                // A failure here, such as an unreadable player UUID, skips only this player's
                // entry and keeps the other players.
                try {
                    UUID playerUUID = playerEntry.getUUID(TAG_PLAYER_UUID);
                    Map<UUID, PlayerGymSession> gymSessions = new ConcurrentHashMap<>();

                    // If the key is missing, getList yields an empty list, so this player adds no
                    // sessions.
                    ListTag gymSessionsList = playerEntry.getList(TAG_GYM_SESSIONS, Tag.TAG_COMPOUND);
                    for (int j = 0; j < gymSessionsList.size(); j++) {
                        CompoundTag sessionTag = gymSessionsList.getCompound(j);
                        try {
                            PlayerGymSession session = PlayerGymSession.fromNbt(sessionTag);
                            // A session whose own player differs from the enclosing entry is
                            // skipped, so a session never sits under another player's key.
                            if (!playerUUID.equals(session.getPlayerUUID())) {
                                Constants.LOG.warn(
                                        "[GymSessionSavedData] Skipped session for player {} stored under {}",
                                        session.getPlayerUUID(), playerUUID);
                            } else {
                                gymSessions.put(session.getGymUUID(), session);
                            }
                        } catch (Exception e) {
                            Constants.LOG.warn("[GymSessionSavedData] Failed to load session: {}", e.getMessage());
                        }
                    }

                    // Empty sets are not stored. computeIfAbsent plus putAll merges a player who
                    // appears twice in the list, and later sessions for the same gym overwrite
                    // earlier ones.
                    if (!gymSessions.isEmpty()) {
                        data.sessions.computeIfAbsent(playerUUID, ignored -> new ConcurrentHashMap<>())
                                .putAll(gymSessions);
                    }
                } catch (Exception e) {
                    Constants.LOG.warn("[GymSessionSavedData] Failed to load player session set at index {}: {}",
                            i, e.getMessage());
                }
            }
            Constants.LOG.info("[GymSessionSavedData] Loaded {} player session sets", data.sessions.size());
        }

        // Load pending rewards
        if (tag.contains("PendingRewards")) {
            ListTag pendingRewardsList = tag.getList("PendingRewards", Tag.TAG_COMPOUND);
            int loadedRewards = 0;
            Set<PendingRewardKey> loadedKeys = new HashSet<>();
            for (int i = 0; i < pendingRewardsList.size(); i++) {
                CompoundTag rewardTag = pendingRewardsList.getCompound(i);
                try {
                    // A missing or malformed UUID string makes UUID.fromString throw, and the
                    // catch below skips only this reward.
                    UUID playerUUID = UUID.fromString(rewardTag.getString("PlayerUUID"));
                    int lp = rewardTag.getInt("LP");
                    // Negative LP is rejected here with its own message; the PendingReward
                    // constructor would otherwise throw.
                    if (lp < 0) {
                        Constants.LOG.warn(
                                "[GymSessionSavedData] Skipped negative pending reward for player {}: {} LP",
                                playerUUID, lp);
                        continue;
                    }
                    UUID gymUUID = UUID.fromString(rewardTag.getString("GymUUID"));
                    PendingRewardKey key = new PendingRewardKey(playerUUID, gymUUID);
                    // The first reward for a player and gym wins and later duplicates are skipped.
                    // This matches queuePendingReward, which refuses a second reward for the same
                    // gym.
                    if (!loadedKeys.add(key)) {
                        Constants.LOG.warn(
                                "[GymSessionSavedData] Skipped duplicate pending reward for player {} at gym {}",
                                playerUUID, gymUUID);
                        continue;
                    }
                    boolean completed = rewardTag.getBoolean("Completed");
                    Optional<BadgeGrantSnapshot> badgeGrant = rewardTag.contains("BadgeGrant", Tag.TAG_COMPOUND)
                            ? BadgeGrantSnapshot.fromNbt(rewardTag.getCompound("BadgeGrant"))
                            : Optional.empty();
                    // An inconsistent badge is dropped but the reward is kept, which also keeps
                    // the record constructor from throwing on a mismatched gym.
                    badgeGrant = matchingBadgeGrant(badgeGrant, playerUUID, gymUUID, completed, "persisted");
                    PendingReward reward = new PendingReward(lp, completed, gymUUID,
                            Math.max(0L, rewardTag.getLong("Timestamp")), badgeGrant);
                    // Copy-on-write lists are used, the same type that queuePendingReward creates.
                    data.pendingRewards.computeIfAbsent(playerUUID, k -> new CopyOnWriteArrayList<>())
                            .add(reward);
                    loadedRewards++;
                } catch (Exception e) {
                    Constants.LOG.warn("[GymSessionSavedData] Failed to load pending reward: {}", e.getMessage());
                }
            }

            Constants.LOG.info("[GymSessionSavedData] Loaded {} pending reward entries for {} players",
                    loadedRewards, data.pendingRewards.size());
        }

        // A pending reward outranks any active session for the same player and gym,
        // so such sessions are dropped.
        int supersededSessions = 0;
        // Example: player P has an active session for gym G and a pending reward for G. The
        // session is removed and counted, and if P has no sessions left, P's empty map is removed
        // too. remove(key, value) only removes the map that was just emptied.
        for (Map.Entry<UUID, List<PendingReward>> playerEntry : data.pendingRewards.entrySet()) {
            Map<UUID, PlayerGymSession> playerSessions = data.sessions.get(playerEntry.getKey());
            if (playerSessions == null) {
                continue;
            }
            for (PendingReward reward : playerEntry.getValue()) {
                if (playerSessions.remove(reward.gymUUID()) != null) {
                    supersededSessions++;
                }
            }
            if (playerSessions.isEmpty()) {
                data.sessions.remove(playerEntry.getKey(), playerSessions);
            }
        }
        // The pruned state differs from what is on disk, so it is marked dirty to be written out.
        if (supersededSessions > 0) {
            data.setDirty();
            Constants.LOG.warn(
                    "[GymSessionSavedData] Removed {} active session(s) already represented by terminal pending rewards",
                    supersededSessions);
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Save all player session sets in their restart recovery shape.
        ListTag sessionsList = new ListTag();
        // Each player becomes one compound holding that player's UUID and a list of session tags,
        // the shape load reads back.
        for (Map.Entry<UUID, Map<UUID, PlayerGymSession>> playerEntry : sessions.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID(TAG_PLAYER_UUID, playerEntry.getKey());

            ListTag gymSessionsList = new ListTag();
            for (PlayerGymSession session : playerEntry.getValue().values()) {
                gymSessionsList.add(session.toNbt());
            }
            playerTag.put(TAG_GYM_SESSIONS, gymSessionsList);

            sessionsList.add(playerTag);
        }
        tag.put(TAG_SESSIONS, sessionsList);

        // Save pending rewards waiting to be picked up
        ListTag pendingRewardsList = new ListTag();
        // Pending rewards are written flat, one compound per reward, each carrying its player's
        // UUID as a string.
        for (Map.Entry<UUID, List<PendingReward>> entry : pendingRewards.entrySet()) {
            UUID playerUUID = entry.getKey();
            for (PendingReward reward : entry.getValue()) {
                CompoundTag rewardTag = new CompoundTag();
                rewardTag.putString("PlayerUUID", playerUUID.toString());
                rewardTag.putInt("LP", reward.lp());
                rewardTag.putBoolean("Completed", reward.completed());
                rewardTag.putString("GymUUID", reward.gymUUID().toString());
                rewardTag.putLong("Timestamp", reward.timestamp());
                // BadgeGrant is written only when present; load treats a missing tag as no badge.
                reward.badgeGrant().ifPresent(snapshot -> rewardTag.put("BadgeGrant", snapshot.toNbt()));
                pendingRewardsList.add(rewardTag);
            }
        }
        tag.put("PendingRewards", pendingRewardsList);

        // The second count is the number of players with pending rewards, not the number of reward
        // entries.
        Constants.LOG.debug("[GymSessionSavedData] Saved {} player session sets and {} pending rewards",
                sessions.size(), pendingRewards.size());
        return tag;
    }

    /**
     * Add a pending reward entry for a player.
     *
     * @param playerUUID The player's UUID
     * @param lp         League Points amount (must not be negative)
     * @param completed  Whether the gym was completed (won the badge)
     * @param gymUUID    The gym's UUID for tracking completion state
     */
    public void queuePendingReward(UUID playerUUID, int lp, boolean completed, UUID gymUUID) {
        queuePendingReward(playerUUID, lp, completed, gymUUID, null);
    }

    /**
     * Add a pending reward and its atomic badge-presentation snapshot.
     */
    public void queuePendingReward(UUID playerUUID, int lp, boolean completed, UUID gymUUID,
            BadgeGrantSnapshot badgeGrant) {
        // Invalid input is logged and ignored rather than thrown, so nothing is queued.
        if (playerUUID == null || gymUUID == null || lp < 0) {
            Constants.LOG.warn("[GymSessionSavedData] Refused invalid pending reward: player={}, gym={}, lp={}",
                    playerUUID, gymUUID, lp);
            return;
        }
        // A badge that does not match the player, the gym or a completed reward is discarded, and
        // the reward is still queued without it.
        Optional<BadgeGrantSnapshot> validBadgeGrant = matchingBadgeGrant(Optional.ofNullable(badgeGrant),
                playerUUID, gymUUID, completed, "queued");
        // The lambda cannot assign a local variable, so this flag records whether a reward was
        // actually added.
        AtomicBoolean queued = new AtomicBoolean();
        // ConcurrentHashMap.compute runs atomically for this player key, so the duplicate check
        // and the add cannot interleave with another queue call for the same player.
        pendingRewards.compute(playerUUID, (ignored, rewards) -> {
            List<PendingReward> current = rewards != null ? rewards : new CopyOnWriteArrayList<>();
            // Allows at most one pending reward per player and gym. The existing reward is kept
            // and the new one is dropped.
            if (current.stream().anyMatch(reward -> reward.gymUUID().equals(gymUUID))) {
                Constants.LOG.warn(
                        "[GymSessionSavedData] Refused duplicate pending reward for player {} at gym {}",
                        playerUUID, gymUUID);
                return current;
            }
            current.add(new PendingReward(lp, completed, gymUUID, System.currentTimeMillis(), validBadgeGrant));
            queued.set(true);
            return current;
        });
        // A refused duplicate changes nothing, so setDirty is skipped.
        if (queued.get()) {
            setDirty();
        }
    }

    /**
     * Keeps a badge only if the reward is completed and the snapshot's player and gym both match.
     * Otherwise it logs the source, either persisted or queued, and returns empty.
     */
    private static Optional<BadgeGrantSnapshot> matchingBadgeGrant(
            Optional<BadgeGrantSnapshot> badgeGrant, UUID playerUUID, UUID gymUUID,
            boolean completed, String source) {
        if (badgeGrant.isEmpty()) {
            return Optional.empty();
        }
        BadgeGrantSnapshot snapshot = badgeGrant.orElseThrow();
        if (completed && snapshot.playerUUID().equals(playerUUID)
                && snapshot.gymUUID().equals(gymUUID)) {
            return badgeGrant;
        }
        Constants.LOG.warn(
                "[GymSessionSavedData] Discarded {} badge grant inconsistent with player {} gym {} completed={}",
                source, playerUUID, gymUUID, completed);
        return Optional.empty();
    }

    /**
     * Consume ALL pending rewards for a player.
     * Returns the list and removes it atomically.
     *
     * @param playerUUID The player's UUID
     * @return The list of pending rewards (may be empty, never null)
     */
    public List<PendingReward> consumeAllPendingRewards(UUID playerUUID) {
        // remove takes the list out in one step. A reward queued for this player afterwards lands
        // in a new list and is left for the next consume.
        List<PendingReward> list = pendingRewards.remove(playerUUID);
        if (list != null && !list.isEmpty()) {
            setDirty();
            // An unmodifiable copy is returned, so callers cannot change the stored data.
            return List.copyOf(list);
        }
        return List.of();
    }

    /**
     * Check if a player has any pending rewards waiting.
     */
    public boolean hasPendingReward(UUID playerUUID) {
        // A key is only ever stored with at least one reward, and consuming removes the key, so
        // presence means at least one reward is waiting.
        return pendingRewards.containsKey(playerUUID);
    }
}
