package net.galvalor.brecher_trainers.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.util.GlobalSavedDataHelper;

/**
 * Global gym registry - persists gym metadata and cooldowns across the entire server.
 *
 * <p>Stores all gyms by UUID with position, dimension, linked blocks, and per-player cooldowns.
 * Supports orphan detection when gym structures are broken and reclaim logic when rebuilt.
 *
 * <p>Also holds league metrics (weeklyCompletions, engagementScore, leagueType, etc.)
 */
public class GymGlobalManager extends SavedData {

    private static final String DATA_NAME = "brecher_trainers_gyms";
    private static final int DEFAULT_ORPHAN_RADIUS_BUFFER = 5;

    /**
     * Data class representing a single gym's persistent state.
     */
    public static class GymData {
        private UUID gymUUID;
        private BlockPos position;           // Controller block position
        private ResourceKey<Level> dimension;
        private boolean isOrphaned;          // True if structure broken
        private long orphanedTimestamp;      // When orphaned

        // Linked blocks in the gym structure
        private final Set<BlockPos> linkedBlockPositions = ConcurrentHashMap.newKeySet();

        // Player cooldowns: playerUUID -> expiry timestamp (epoch ms)
        private Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

        // League metrics
        private LeagueType leagueType = LeagueType.NONE;
        private UUID ownerUUID;
        private int weeklyCompletions;
        private int uniquePlayers;
        private float completionRate;
        private float engagementScore;
        private float dampedScore;           // Smoothed score for high-stakes decisions
        private long lastUpdated;

        // Gym auto-reset state
        private long autoResetDueAt;         // When next auto-reset should occur (epoch ms, 0 = disabled)
        private long lastActivityAt;         // Last time a player used the gym (epoch ms)
        private boolean pendingAutoReset;    // True if reset was deferred due to unloaded chunk

        // Reset coordination epoch + in-progress flag.
        // Bumped at the START of every reset; only the holder of the most recent epoch
        // is allowed to clear the in-progress flag.
        private long resetEpoch;             // Monotonically increasing per gym (survives NBT)
        private boolean resetInProgress;     // True between beginReset() and endReset(); persisted

        // Getters
        public UUID getGymUUID() { return gymUUID; }
        public BlockPos getPosition() { return position; }
        public ResourceKey<Level> getDimension() { return dimension; }
        public boolean isOrphaned() { return isOrphaned; }
        public long getOrphanedTimestamp() { return orphanedTimestamp; }
        public Set<BlockPos> getLinkedBlockPositions() { return Collections.unmodifiableSet(linkedBlockPositions); }
        public Map<UUID, Long> getCooldowns() { return Collections.unmodifiableMap(cooldowns); }

        // Metrics getters
        public LeagueType getLeagueType() { return leagueType; }
        public UUID getOwnerUUID() { return ownerUUID; }
        public int getWeeklyCompletions() { return weeklyCompletions; }
        public int getUniquePlayers() { return uniquePlayers; }
        public float getCompletionRate() { return completionRate; }
        public float getEngagementScore() { return engagementScore; }
        public float getDampedScore() { return dampedScore; }
        public long getLastUpdated() { return lastUpdated; }

        // Auto-reset getters
        public long getAutoResetDueAt() { return autoResetDueAt; }
        public long getLastActivityAt() { return lastActivityAt; }
        public boolean isPendingAutoReset() { return pendingAutoReset; }
        public long getResetEpoch() { return resetEpoch; }
        public boolean isResetInProgress() { return resetInProgress; }

        // Auto-reset setters
        void setAutoResetDueAt(long timestamp) { this.autoResetDueAt = timestamp; }
        void setLastActivityAt(long timestamp) { this.lastActivityAt = timestamp; }
        void setPendingAutoReset(boolean pending) { this.pendingAutoReset = pending; }

        /**
         * Gets the claim radius (max distance from controller to any linked block + buffer).
         * Computed on-the-fly since linked blocks are already loaded in memory.
         *
         * @param bufferBlocks Extra blocks to add beyond furthest structure block
         * @return Radius in blocks from controller position
         */
        public double getClaimRadius(int bufferBlocks) {
            if (linkedBlockPositions.isEmpty()) {
                return bufferBlocks;
            }
            double maxDistSq = linkedBlockPositions.stream()
                .mapToDouble(linked -> linked.distSqr(position))
                .max()
                .orElse(0);
            return Math.sqrt(maxDistSq) + bufferBlocks;
        }

        /**
         * Checks if this gym has any active cooldowns.
         */
        public boolean hasActiveCooldowns() {
            long now = System.currentTimeMillis();
            return cooldowns.values().stream().anyMatch(expiry -> expiry > now);
        }

        /**
         * Prunes expired cooldowns from this gym.
         */
        public void pruneExpiredCooldowns() {
            long now = System.currentTimeMillis();
            cooldowns.entrySet().removeIf(e -> e.getValue() <= now);
        }

        /**
         * Serializes this gym to NBT for persistence.
         */
        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("GymUUID", gymUUID);
            tag.putLong("Position", position.asLong());
            tag.putString("Dimension", dimension.location().toString());
            tag.putBoolean("IsOrphaned", isOrphaned);
            tag.putLong("OrphanedTimestamp", orphanedTimestamp);

            // Metrics fields
            tag.putString("LeagueType", leagueType.name());
            if (ownerUUID != null) {
                tag.putUUID("OwnerUUID", ownerUUID);
            }

            // Linked blocks
            ListTag linkedList = new ListTag();
            for (BlockPos pos : linkedBlockPositions) {
                CompoundTag posTag = new CompoundTag();
                posTag.putLong("Pos", pos.asLong());
                linkedList.add(posTag);
            }
            tag.put("LinkedBlocks", linkedList);

            // Cooldowns (only save non-expired)
            ListTag cooldownList = new ListTag();
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
                if (entry.getValue() > now) {
                    CompoundTag cdTag = new CompoundTag();
                    cdTag.putUUID("Player", entry.getKey());
                    cdTag.putLong("Expiry", entry.getValue());
                    cooldownList.add(cdTag);
                }
            }
            tag.put("Cooldowns", cooldownList);

            // Save metrics
            tag.putInt("WeeklyCompletions", weeklyCompletions);
            tag.putInt("UniquePlayers", uniquePlayers);
            tag.putFloat("CompletionRate", completionRate);
            tag.putFloat("EngagementScore", engagementScore);
            tag.putFloat("DampedScore", dampedScore);
            tag.putLong("LastUpdated", lastUpdated);

            // Auto-reset fields
            tag.putLong("AutoResetDueAt", autoResetDueAt);
            tag.putLong("LastActivityAt", lastActivityAt);
            tag.putBoolean("PendingAutoReset", pendingAutoReset);
            tag.putLong("ResetEpoch", resetEpoch);
            tag.putBoolean("ResetInProgress", resetInProgress);

            return tag;
        }

        /**
         * Deserializes a GymData from NBT.
         */
        public static GymData fromNbt(CompoundTag tag) {
            GymData data = new GymData();
            data.gymUUID = tag.getUUID("GymUUID");
            data.position = BlockPos.of(tag.getLong("Position"));
            data.dimension = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("Dimension")));
            data.isOrphaned = tag.getBoolean("IsOrphaned");
            data.orphanedTimestamp = tag.getLong("OrphanedTimestamp");

            // Load metrics fields
            data.leagueType = LeagueType.fromString(tag.getString("LeagueType"));
            if (tag.hasUUID("OwnerUUID")) {
                data.ownerUUID = tag.getUUID("OwnerUUID");
            }

            // Load linked blocks
            ListTag linkedList = tag.getList("LinkedBlocks", ListTag.TAG_COMPOUND);
            for (int i = 0; i < linkedList.size(); i++) {
                CompoundTag posTag = linkedList.getCompound(i);
                data.linkedBlockPositions.add(BlockPos.of(posTag.getLong("Pos")));
            }

            // Load cooldowns (filter out expired during load)
            ListTag cooldownList = tag.getList("Cooldowns", ListTag.TAG_COMPOUND);
            long now = System.currentTimeMillis();
            for (int i = 0; i < cooldownList.size(); i++) {
                CompoundTag cdTag = cooldownList.getCompound(i);
                long expiry = cdTag.getLong("Expiry");
                if (expiry > now) {
                    data.cooldowns.put(cdTag.getUUID("Player"), expiry);
                }
            }

            // Load metrics
            data.weeklyCompletions = tag.getInt("WeeklyCompletions");
            data.uniquePlayers = tag.getInt("UniquePlayers");
            data.completionRate = tag.getFloat("CompletionRate");
            data.engagementScore = tag.getFloat("EngagementScore");
            data.dampedScore = tag.getFloat("DampedScore");
            data.lastUpdated = tag.getLong("LastUpdated");

            // Auto-reset fields
            data.autoResetDueAt = tag.getLong("AutoResetDueAt");
            data.lastActivityAt = tag.getLong("LastActivityAt");
            data.pendingAutoReset = tag.getBoolean("PendingAutoReset");
            // Defaults handle gracefully when these tags are absent (older saves).
            data.resetEpoch = tag.getLong("ResetEpoch");
            data.resetInProgress = tag.getBoolean("ResetInProgress");

            return data;
        }
    }

    private final Map<UUID, GymData> gyms = new ConcurrentHashMap<>();
    private final Map<ResourceKey<Level>, List<UUID>> spatialIndex = new ConcurrentHashMap<>();
    private boolean hasMigrated = false;

    /**
     * Gets the GymGlobalManager instance for the given server.
     */
    public static GymGlobalManager get(MinecraftServer server) {
        return GlobalSavedDataHelper.get(server, DATA_NAME, GymGlobalManager::new, GymGlobalManager::load);
    }

    /**
     * Gets the GymGlobalManager instance for the given level.
     * Returns null on the client side.
     */
    public static GymGlobalManager get(Level level) {
        if (level.isClientSide()) {
            return null;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        return get(serverLevel.getServer());
    }

    /**
     * Loads the gym manager from NBT.
     */
    public static GymGlobalManager load(CompoundTag tag, HolderLookup.Provider registries) {
        GymGlobalManager manager = new GymGlobalManager();

        // Load gyms
        if (tag.contains("Gyms")) {
            ListTag gymsList = tag.getList("Gyms", ListTag.TAG_COMPOUND);
            for (int i = 0; i < gymsList.size(); i++) {
                GymData gym = GymData.fromNbt(gymsList.getCompound(i));
                manager.gyms.put(gym.gymUUID, gym);
                manager.addToSpatialIndex(gym.gymUUID, gym.dimension);
            }
        }

        manager.hasMigrated = tag.getBoolean("HasMigrated");
        Constants.LOG.info("[GymGlobalManager] Loaded {} gyms", manager.gyms.size());
        return manager;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Save gyms
        ListTag gymsList = new ListTag();
        for (GymData gym : gyms.values()) {
            gymsList.add(gym.toNbt());
        }
        tag.put("Gyms", gymsList);
        tag.putBoolean("HasMigrated", hasMigrated);

        Constants.LOG.debug("[GymGlobalManager] Saved {} gyms", gyms.size());
        return tag;
    }

    // ===== Gym Registration Methods =====

    /**
     * Registers a new gym or reclaims an orphaned gym.
     *
     * <p>If an orphaned gym exists near the given position (within its claim radius),
     * it will be reclaimed. Otherwise, a new gym is registered.
     *
     * <p>When an orphaned gym is reclaimed and the ownerUUID changes, all inherited cooldowns
     * are cleared to prevent cross-owner cooldown inheritance.
     *
     * @param controllerPos Position of the gym controller block
     * @param dimension Dimension the gym is in
     * @param ownerUUID Entity UUID who placed the controller
     * @return UUID of the gym (new or reclaimed)
     */
    public UUID registerOrReclaimGym(BlockPos controllerPos, ResourceKey<Level> dimension, UUID ownerUUID) {
        // Check for orphaned gym that could be reclaimed
        UUID existingId = findOrphanedGymNear(controllerPos, dimension);
        if (existingId != null) {
            GymData gym = gyms.get(existingId);
            gym.isOrphaned = false;
            gym.orphanedTimestamp = 0;
            gym.position = controllerPos;

            // Inherited cooldowns from the orphaned gym must not transfer across owner changes.
            UUID previousOwner = gym.ownerUUID;
            boolean ownerChanging = previousOwner == null
                || ownerUUID == null
                || !previousOwner.equals(ownerUUID);
            if (ownerChanging && !gym.cooldowns.isEmpty()) {
                int cleared = gym.cooldowns.size();
                gym.cooldowns.clear();
                Constants.LOG.info(
                    "[GymGlobalManager] Reclaim ownership change on gym {} (prev={} new={}); cleared {} inherited cooldowns",
                    existingId, previousOwner, ownerUUID, cleared);
            }
            gym.ownerUUID = ownerUUID;
            setDirty();
            Constants.LOG.info("[GymGlobalManager] Reclaimed orphaned gym {} at {}", existingId, controllerPos);
            return existingId;
        }

        // Register new gym
        UUID newId = UUID.randomUUID();
        GymData gym = new GymData();
        gym.gymUUID = newId;
        gym.position = controllerPos;
        gym.dimension = dimension;
        gym.isOrphaned = false;
        gym.ownerUUID = ownerUUID;
        gyms.put(newId, gym);
        addToSpatialIndex(newId, dimension);
        setDirty();
        Constants.LOG.info("[GymGlobalManager] Registered new gym {} at {}", newId, controllerPos);
        return newId;
    }

    /**
     * Marks a gym as orphaned (structure broken).
     *
     * <p>Orphaned gyms can be reclaimed by rebuilding nearby, or pruned once they have no active cooldowns.
     */
    public void markOrphan(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return;

        gym.isOrphaned = true;
        gym.orphanedTimestamp = System.currentTimeMillis();
        setDirty();
        Constants.LOG.info("[GymGlobalManager] Gym {} orphaned at {} - {} active cooldowns",
            gymUUID, gym.position, gym.cooldowns.size());
    }

    /**
     * Finds an orphaned gym near the given position.
     *
     * <p>Searches all orphaned gyms in the same dimension, checking if position falls
     * within the gym's claim radius.
     *
     * @param pos Position to search near
     * @param dimension Dimension to search in
     * @return UUID of the orphaned gym, or null if none found
     */
    public UUID findOrphanedGymNear(BlockPos pos, ResourceKey<Level> dimension) {
        List<UUID> candidates = spatialIndex.get(dimension);

        if (candidates == null || candidates.isEmpty()) {
            return null;
        }

        for (UUID gymId : candidates) {
            GymData gym = gyms.get(gymId);
            if (gym == null || !gym.isOrphaned) continue;

            // Compute radius on-the-fly from linked positions (already in memory)
            double radius = gym.getClaimRadius(DEFAULT_ORPHAN_RADIUS_BUFFER);
            if (pos.distSqr(gym.position) <= radius * radius) {
                return gymId;
            }
        }

        return null;
    }

    // ===== Data Access Methods =====

    /**
     * Gets a gym by UUID.
     */
    public GymData getGym(UUID gymUUID) {
        return gyms.get(gymUUID);
    }

    /**
     * Gets all gyms (unmodifiable view).
     */
    public Collection<GymData> getAllGyms() {
        return Collections.unmodifiableCollection(gyms.values());
    }

    /**
     * Gets the total number of registered gyms.
     */
    public int getGymCount() {
        return gyms.size();
    }

    // ===== Cooldown Methods =====

    /**
     * Sets a cooldown for a player at a specific gym.
     *
     * @param gymUUID The gym's UUID
     * @param playerUUID The player's UUID
     * @param durationMs Duration of cooldown in milliseconds
     */
    public void setCooldown(UUID gymUUID, UUID playerUUID, long durationMs) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return;

        gym.cooldowns.put(playerUUID, System.currentTimeMillis() + durationMs);
        setDirty();
    }

    /**
     * Checks if a player has an active cooldown for a gym.
     */
    public boolean hasCooldown(UUID gymUUID, UUID playerUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return false;

        Long expiry = gym.cooldowns.get(playerUUID);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /**
     * Gets the remaining cooldown time in milliseconds.
     * Returns 0 if no active cooldown.
     */
    public long getRemainingCooldownMs(UUID gymUUID, UUID playerUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return 0;

        Long expiry = gym.cooldowns.get(playerUUID);
        if (expiry == null) return 0;

        long remaining = expiry - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    /**
     * Clears a cooldown for a player at a specific gym.
     */
    public void clearCooldown(UUID gymUUID, UUID playerUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return;

        gym.cooldowns.remove(playerUUID);
        setDirty();
    }

    /**
     * Gets all active cooldowns for a specific player across all gyms.
     *
     * @param playerUUID The player to query
     * @return Map of Gym UUID -> Remaining time in MS
     */
    public Map<UUID, Long> getPlayerCooldowns(UUID playerUUID) {
        Map<UUID, Long> result = new HashMap<>();
        long now = System.currentTimeMillis();

        for (GymData gym : gyms.values()) {
            Long expiry = gym.cooldowns.get(playerUUID);
            if (expiry != null) {
                long remaining = expiry - now;
                if (remaining > 0) {
                    result.put(gym.gymUUID, remaining);
                }
            }
        }

        return result;
    }

    // ===== Maintenance Methods =====

    /**
     * Prunes expired cooldowns from all gyms.
     */
    public void pruneAllExpiredCooldowns() {
        boolean anyRemoved = false;
        for (GymData gym : gyms.values()) {
            int before = gym.cooldowns.size();
            gym.pruneExpiredCooldowns();
            if (gym.cooldowns.size() < before) {
                anyRemoved = true;
            }
        }
        if (anyRemoved) {
            setDirty();
        }
    }

    /**
     * Clears stale resetInProgress flags from all gyms. A flag left over from the prior
     * session indicates a mid-reset crash, so it is cleared unconditionally.
     */
    public synchronized void clearStaleResetFlags() {
        int cleared = 0;
        for (GymData gym : gyms.values()) {
            if (gym.resetInProgress) {
                Constants.LOG.warn("[GymGlobalManager] Clearing stale resetInProgress flag for gym {} (likely from prior crash; epoch={})",
                    gym.gymUUID, gym.resetEpoch);
                gym.resetInProgress = false;
                cleared++;
            }
        }
        if (cleared > 0) {
            setDirty();
            Constants.LOG.info("[GymGlobalManager] Cleared {} stale resetInProgress flags on startup", cleared);
        }
    }

    /**
     * Updates linked blocks for a gym (re-scan after structure change).
     */
    public void updateLinkedBlocks(UUID gymUUID, Set<BlockPos> linkedPositions) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return;

        gym.linkedBlockPositions.clear();
        gym.linkedBlockPositions.addAll(linkedPositions);
        setDirty();
    }

    /**
     * Updates a gym's league type.
     *
     * @param gymUUID The gym's UUID
     * @param leagueType The new league type
     */
    public void updateLeagueType(UUID gymUUID, LeagueType leagueType) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return;

        gym.leagueType = leagueType;
        setDirty();
    }

    /**
     * Updates a gym's metrics.
     *
     * @param gymUUID The gym's UUID
     * @param weeklyCompletions Completions this week
     * @param uniquePlayers Unique players this week
     * @param completionRate Completion rate
     * @param engagementScore Raw engagement score
     * @param dampedScore Smoothed engagement score
     */
    public void updateMetrics(UUID gymUUID, int weeklyCompletions, int uniquePlayers,
                              float completionRate, float engagementScore, float dampedScore) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return;

        gym.weeklyCompletions = weeklyCompletions;
        gym.uniquePlayers = uniquePlayers;
        gym.completionRate = completionRate;
        gym.engagementScore = engagementScore;
        gym.dampedScore = dampedScore;
        gym.lastUpdated = System.currentTimeMillis();
        setDirty();
    }

    // ===== Auto-Reset Methods =====

    /**
     * Processes all gyms for auto-reset timing and triggers resets as needed.
     *
     * <p>Evaluates each non-orphaned gym using three strategies (each acts independently):
     * <ul>
     *   <li><strong>Fixed timer:</strong> {@code autoResetDueAt} has elapsed</li>
     *   <li><strong>Idle timeout:</strong> No player activity for {@code gymIdleTimeoutMinutes}</li>
     *   <li><strong>Pending retry:</strong> Previous reset was deferred due to unloaded chunk</li>
     * </ul>
     *
     * <p>For eligible gyms, the chunk is checked:
     * <ul>
     *   <li>If chunk loaded: triggers reset via {@code initiateAutoReset(reason)}</li>
     *   <li>If chunk not loaded: sets {@code pendingAutoReset=true} for retry later</li>
     * </ul>
     *
     * @param server The Minecraft server instance
     */
    public void tickAutoResets(MinecraftServer server) {
        long now = System.currentTimeMillis();
        LeagueConfigSnapshot config = LeagueConfig.get();
        long idleTimeoutMs = config.getGymIdleTimeoutMinutes() * 60 * 1000L;

        for (Map.Entry<UUID, GymData> entry : gyms.entrySet()) {
            UUID gymUUID = entry.getKey();
            GymData gym = entry.getValue();

            // Skip orphaned gyms
            if (gym.isOrphaned()) {
                continue;
            }

            // Check if any reset strategy is active for this gym
            boolean fixedTimerDue = gym.getAutoResetDueAt() > 0 && gym.getAutoResetDueAt() <= now;
            boolean pendingRetry = gym.isPendingAutoReset();

            // Idle timeout: reset if no activity for configured duration
            boolean idleTimeoutDue = config.isAutoResetOnIdle()
                && idleTimeoutMs > 0
                && gym.getLastActivityAt() > 0  // Must have had activity at least once
                && gym.getAutoResetDueAt() == 0 // Not already using fixed timer
                && (now - gym.getLastActivityAt()) > idleTimeoutMs;

            if (!fixedTimerDue && !pendingRetry && !idleTimeoutDue) {
                continue; // No reset needed for this gym
            }

            // Determine trigger reason for logging
            String reason = fixedTimerDue ? "scheduled"
                : pendingRetry ? "pending"
                : "idle";

            scheduleAutoReset(server, gymUUID, gym, reason);
        }
    }

    /**
     * Attempts to schedule an auto-reset for a gym because its timer expired,
     * it was flagged pending, or it has been idle for too long.
     */
    private void scheduleAutoReset(MinecraftServer server, UUID gymUUID, GymData gym, String reason) {
        // Get the dimension level
        ServerLevel level = server.getLevel(gym.getDimension());
        if (level == null) {
            Constants.LOG.warn("[AutoReset] Cannot reset gym {} - dimension unavailable", gymUUID);
            return;
        }

        // Check if gym's chunk is loaded
        BlockPos pos = gym.getPosition();
        if (!level.isLoaded(pos)) {
            // Chunk not loaded - set pending flag for retry
            gym.setPendingAutoReset(true);
            gym.setAutoResetDueAt(0); // Clear timer, will use pending flag instead
            setDirty();
            Constants.LOG.info("[AutoReset] Deferred {} reset for gym {} - chunk unloaded", reason, gymUUID);
            return;
        }

        // Chunk is loaded - trigger the reset
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof GymControllerBlockEntity controller) {
            Constants.LOG.info("[AutoReset] Triggering {} reset for gym {} at {}", reason, gymUUID, pos);
            controller.initiateAutoReset(reason);
        } else if (be != null) {
            Constants.LOG.warn("[AutoReset] BlockEntity at {} is not a GymController for gym {}", pos, gymUUID);
        } else {
            Constants.LOG.warn("[AutoReset] No BlockEntity at {} for gym {}", pos, gymUUID);
        }
    }

    /**
     * Sets the auto-reset due time for a gym.
     *
     * @param gymUUID The gym's UUID
     * @param delayMs Milliseconds from now when reset should occur
     */
    public void armAutoReset(UUID gymUUID, long delayMs) {
        GymData gym = gyms.get(gymUUID);
        if (gym != null) {
            gym.setAutoResetDueAt(System.currentTimeMillis() + delayMs);
            gym.setPendingAutoReset(false);
            setDirty();
        }
    }

    /**
     * Clears the auto-reset timer for a gym.
     *
     * @param gymUUID The gym's UUID
     */
    public void disarmAutoReset(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym != null) {
            gym.setAutoResetDueAt(0);
            gym.setPendingAutoReset(false);
            setDirty();
        }
    }

    /**
     * Marks a reset as starting. Bumps the per-gym epoch and sets the in-progress flag.
     * Returns the new epoch which the caller MUST pass to {@link #endReset} when done.
     *
     * <p>If another reset is already in progress for the same gym, this returns -1 and
     * leaves state untouched. The caller can treat that as "lost the race" and skip.
     *
     * @return The new epoch, or -1 if the gym is unknown or a reset is already in progress for it.
     */
    public synchronized long beginReset(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return -1L;
        if (gym.resetInProgress) return -1L;
        gym.resetEpoch = gym.resetEpoch + 1;
        gym.resetInProgress = true;
        setDirty();
        return gym.resetEpoch;
    }

    /**
     * Marks a reset as finished. Only the holder of the most recent epoch is allowed to
     * clear the in-progress flag, protecting against out-of-order finalization.
     */
    public synchronized void endReset(UUID gymUUID, long epoch) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return;
        if (gym.resetEpoch != epoch) return; // Stale finalize; ignore
        gym.resetInProgress = false;
        setDirty();
    }

    /**
     * Returns true if the given epoch is still current, i.e. this reset has not been
     * preempted by a newer reset.
     */
    public synchronized boolean isResetCurrent(UUID gymUUID, long epoch) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null) return false;
        return gym.resetEpoch == epoch;
    }

    /**
     * Returns true if this gym is currently mid-reset.
     */
    public synchronized boolean isResetInProgress(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        return gym != null && gym.resetInProgress;
    }

    /**
     * Updates the last activity timestamp for a gym.
     *
     * @param gymUUID The gym's UUID
     */
    public void updateActivity(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym != null) {
            gym.setLastActivityAt(System.currentTimeMillis());
            setDirty();
        }
    }

    /**
     * Gets time remaining until scheduled auto-reset.
     *
     * @param gymUUID The gym's UUID
     * @return Milliseconds until reset, or 0 if no reset scheduled
     */
    public long getTimeUntilReset(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym == null || gym.getAutoResetDueAt() == 0) {
            return 0;
        }
        return Math.max(0, gym.getAutoResetDueAt() - System.currentTimeMillis());
    }

    /**
     * Checks if a gym has a pending auto-reset (deferred due to unloaded chunk).
     *
     * @param gymUUID The gym's UUID
     * @return true if pending reset exists
     */
    public boolean hasPendingAutoReset(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        return gym != null && gym.isPendingAutoReset();
    }

    /**
     * Clears the pending auto-reset flag for a gym.
     *
     * @param gymUUID The gym's UUID
     */
    public void clearPendingAutoReset(UUID gymUUID) {
        GymData gym = gyms.get(gymUUID);
        if (gym != null) {
            gym.setPendingAutoReset(false);
            setDirty();
        }
    }

    /**
     * Prunes orphaned gyms that have no active cooldowns.
     * Also removes them from the spatial index.
     *
     * @return Set of pruned gym UUIDs (for cleanup by caller)
     */
    public Set<UUID> pruneExpiredOrphansAndGetIds() {
        Set<UUID> prunedIds = new HashSet<>();
        Iterator<Map.Entry<UUID, GymData>> iter = gyms.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<UUID, GymData> entry = iter.next();
            GymData gym = entry.getValue();

            if (gym.isOrphaned) {
                gym.pruneExpiredCooldowns();

                if (!gym.hasActiveCooldowns()) {
                    removeFromSpatialIndex(entry.getKey(), gym.dimension);
                    iter.remove();
                    prunedIds.add(entry.getKey());
                }
            }
        }

        if (!prunedIds.isEmpty()) {
            setDirty();
            Constants.LOG.info("[GymGlobalManager] Pruned {} expired orphans", prunedIds.size());
        }
        return prunedIds;
    }

    /**
     * Legacy method that returns count only. Use pruneExpiredOrphansAndGetIds() for full cleanup.
     * @deprecated Use pruneExpiredOrphansAndGetIds() for complete cleanup coordination.
     */
    @Deprecated
    public int pruneExpiredOrphans() {
        return pruneExpiredOrphansAndGetIds().size();
    }

    /**
     * Removes a gym entirely.
     */
    public boolean removeGym(UUID gymUUID) {
        GymData gym = gyms.remove(gymUUID);
        if (gym != null) {
            removeFromSpatialIndex(gymUUID, gym.dimension);
            setDirty();
            return true;
        }
        return false;
    }

    // ===== Internal Helpers =====

    private void addToSpatialIndex(UUID gymUUID, ResourceKey<Level> dimension) {
        spatialIndex.computeIfAbsent(dimension, k -> new CopyOnWriteArrayList<>()).add(gymUUID);
    }

    private void removeFromSpatialIndex(UUID gymUUID, ResourceKey<Level> dimension) {
        List<UUID> list = spatialIndex.get(dimension);
        if (list != null) {
            list.remove(gymUUID);
        }
    }

    /**
     * Returns whether this data has been migrated.
     */
    public boolean hasMigrated() {
        return hasMigrated;
    }

    /**
     * Sets the migration flag.
     */
    public void setMigrated(boolean migrated) {
        this.hasMigrated = migrated;
        setDirty();
    }
}
