/*
 * Keeps the server-wide gym registry as one SavedData object that is written to and read back from
 * NBT. Each gym has an identity entry, kept with owner and type indexes, plus optional side data
 * in parallel maps keyed by gym UUID: anchors, weekly metrics, creator earnings and operational
 * state (cooldowns, orphan flag, linked blocks, auto-reset timers, reset epochs), with pending
 * rewards kept per player. Gyms come in through controller registration, through creation or
 * reclaiming near a position, or through legacy migration. resolveGym and the auto-reset tick
 * check entries against the loaded world, and orphans are pruned once their cooldowns run out.
 * Every change calls setDirty so the next save writes it, and load drops side data whose gym is
 * not in the registry.
 */
package net.galvalor.brecher_trainers.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.battle.GymBattleActivity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.league.GymMetrics;
import net.galvalor.brecher_trainers.league.GymMetricsCalculator;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.util.GlobalSavedDataHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * World-level registry of all gyms.
 * 
 * This is the authoritative source for gym ownership and metadata, together with
 * anchors, metrics, pending rewards and per-gym operational state.
 */
public class GymRegistrySavedData extends SavedData {
    
    /**
     * Key under which GlobalSavedDataHelper stores and finds this registry in the world save.
     */
    private static final String DATA_NAME = "brecher_trainers_gym_registry";
    /**
     * Returned by getSearchRadius; its square, 2500, is the distance bound hard-coded in
     * getNearestOwnedGym.
     */
    private static final int SEARCH_RADIUS = 50;
    /**
     * Buffer passed to the operational state's claimRadius when deciding whether a new controller
     * position may reclaim an orphaned gym.
     */
    private static final int DEFAULT_ORPHAN_RADIUS_BUFFER = 5;
    /**
     * Upper bound on the stripped display name, enforced by isValidDisplayName and by truncation
     * in canonicalDisplayName.
     */
    public static final int MAX_DISPLAY_NAME_LENGTH = 128;
    /**
     * Ceiling for a gym's badge generation; getBadgeGeneration clamps stored values to this and
     * tryBumpBadgeGeneration reports AT_MAX once it is reached.
     */
    public static final int MAX_BADGE_GENERATION = 1000000;
    
    /**
     * Map of gym UUID -> gym entry.
     */
    private final Map<UUID, GymEntry> gymsByUUID = new ConcurrentHashMap<>();
    
    /**
     * Index: owner UUID -> set of gym UUIDs owned by that player.
     */
    private final Map<UUID, Set<UUID>> gymsByOwner = new ConcurrentHashMap<>();
    
    /**
     * Index: gym type -> set of gym UUIDs.
     * Enables quick filtering by type.
     */
    private final Map<GymType, Set<UUID>> gymsByType = new ConcurrentHashMap<>();

    /**
     * Player UUID to queued reward points, merged with saturatingAdd so repeated additions stop at
     * Integer.MAX_VALUE and do not wrap negative.
     */
    private final Map<UUID, Integer> pendingRewards = new ConcurrentHashMap<>();
    
    /**
     * Map of gym UUID -> anchor info.
     * Using a Map handles concurrent updates safely and prevents duplicates.
     */
    private final Map<UUID, AnchorInfo> gymAnchors = new ConcurrentHashMap<>();

    /**
     * Current-week metrics per gym; a record whose week start is stale is rolled over lazily by
     * getMetrics or metricsForCurrentWeek.
     */
    private final Map<UUID, GymMetrics> gymMetrics = new ConcurrentHashMap<>();
    /**
     * Players who completed each gym during the current metric week; a successful add is what
     * raises the weekly unique-player count, and the set is dropped on week rollover.
     */
    private final Map<UUID, Set<UUID>> metricWeekPlayers = new ConcurrentHashMap<>();
    /**
     * Creator earnings per gym; saved inside the gym's metrics record, so it only persists for
     * gyms that also have a metrics entry.
     */
    private final Map<UUID, Integer> creatorEarningsGenerated = new ConcurrentHashMap<>();
    /**
     * Per-gym mutable state; many methods here return early when a gym has no entry, so load and
     * registration make sure each registered gym gets one.
     */
    private final Map<UUID, GymOperationalState> operationalStates = new ConcurrentHashMap<>();
    /**
     * Target version of legacy migration; a stored value at or above this makes migrateLegacyState
     * a no-op.
     */
    private static final int LEGACY_STATE_MIGRATION_VERSION = 2;
    /**
     * Loaded from "LegacyStateMigrationVersion" and raised to LEGACY_STATE_MIGRATION_VERSION only
     * after a migration pass with zero rejected records.
     */
    private int legacyStateMigrationVersion;
    /**
     * Persisted flag read and written through hasBlockEntityDataMigrated and
     * setBlockEntityDataMigrated; this class itself does not act on it.
     */
    private boolean blockEntityDataMigrated;
    
    /**
     * Represents a registered gym entry.
     */
    public record GymEntry(
        @NotNull UUID gymUUID,
        @Nullable UUID ownerUUID,
        @NotNull String displayName,
        @NotNull GymType gymType,
        @NotNull ResourceLocation dimension,
        @NotNull BlockPos position
    ) {
        /**
         * Compact constructor: all fields except ownerUUID are required, so an entry with a null
         * owner is valid and simply stays out of the owner index.
         */
        public GymEntry {
            Objects.requireNonNull(gymUUID, "gymUUID");
            Objects.requireNonNull(gymType, "gymType");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(position, "position");
            // Every entry gets a stripped, non-blank name of at most 128 characters; a blank name
            // becomes "Gym " plus the first 8 characters of the gym UUID.
            displayName = GymRegistrySavedData.canonicalDisplayName(gymUUID, displayName);
            // Stores an immutable copy so later changes to a mutable BlockPos passed in cannot
            // move the registered position.
            position = position.immutable();
        }

        /**
         * Converts to NBT for persistence.
         */
        public CompoundTag toNbt() {
            // Position is packed into one long with BlockPos.asLong and the type is written by
            // enum name; fromNbt reverses both.
            CompoundTag tag = new CompoundTag();
            tag.putUUID("GymUUID", gymUUID);
            // The Owner key is left out for unowned gyms, which fromNbt reads back as a null
            // owner.
            if (ownerUUID != null) {
                tag.putUUID("Owner", ownerUUID);
            }
            tag.putString("Name", displayName);
            tag.putString("Type", gymType.name());
            tag.putString("Dimension", dimension.toString());
            tag.putLong("Pos", position.asLong());
            return tag;
        }
        
        /**
         * Creates from NBT.
         */
        public static GymEntry fromNbt(CompoundTag tag) {
            // Goes through the canonical constructor, so a blank or over-long stored name comes
            // back normalized; missing required keys or unparsable values throw, and load catches
            // that per entry.
            return new GymEntry(
                tag.getUUID("GymUUID"),
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                tag.getString("Name"),
                GymType.fromString(tag.getString("Type")),
                ResourceLocation.parse(tag.getString("Dimension")),
                BlockPos.of(tag.getLong("Pos"))
            );
        }
    }
    
    /**
     * Represents anchor point information for a gym.
     */
    public record AnchorInfo(
        @NotNull ResourceLocation dimension,
        @NotNull BlockPos position,
        int teleportCost
    ) {
        /**
         * Dimension and position are required; the position is copied to an immutable one.
         */
        public AnchorInfo {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(position, "position");
            position = position.immutable();
            // Negative teleport costs are clamped to zero, for example a cost of -5 is stored as
            // 0.
            teleportCost = Math.max(0, teleportCost);
        }

        /**
         * Converts to NBT for persistence.
         */
        public CompoundTag toNbt() {
            // Same packed-long position encoding as GymEntry, plus the clamped cost under "Cost".
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", dimension.toString());
            tag.putLong("Pos", position.asLong());
            tag.putInt("Cost", teleportCost);
            return tag;
        }
        
        /**
         * Creates from NBT.
         */
        public static AnchorInfo fromNbt(CompoundTag tag) {
            // The cost goes back through the constructor, so a negative stored cost loads as 0.
            return new AnchorInfo(
                ResourceLocation.parse(tag.getString("Dimension")),
                BlockPos.of(tag.getLong("Pos")),
                tag.getInt("Cost")
            );
        }
    }
    
    /**
     * Creates an empty registry; load also starts from this constructor before filling the maps.
     */
    public GymRegistrySavedData() {
        // Initialize type index
        for (GymType type : GymType.values()) {
            // Pre-fills one concurrent set per GymType so gymsByType.get(type) returns a set for
            // every type and the index methods need no null checks.
            gymsByType.put(type, ConcurrentHashMap.newKeySet());
        }
    }
    
    /**
     * Registers a gym in the registry.
     */
    public void registerGym(GymControllerBlockEntity controller) {
        // A controller not yet placed in a level has no dimension to record, so registration is
        // skipped without logging.
        if (controller.getLevel() == null) {
            return;
        }

        UUID gymUUID = controller.getGymUUID();
        if (gymUUID == null) {
            Constants.LOG.warn("[GymRegistry] Skipped registration for controller at {} \u2014 gymUUID not initialized",
                controller.getBlockPos());
            return;
        }

        // If the gym is already registered, its old index entries are removed first because owner
        // and type may differ in the new entry.
        GymEntry oldEntry = gymsByUUID.get(gymUUID);
        if (oldEntry != null) {
            removeFromIndexes(oldEntry);
        }

        GymEntry newEntry = new GymEntry(
            gymUUID,
            controller.getOwnerUUID(),
            controller.getLeagueDisplayName(),
            controller.getGymType(),
            controller.getLevel().dimension().location(),
            controller.getBlockPos()
        );

        // The new entry replaces the old one under the same UUID; indexes are rebuilt from it
        // after the operational state is updated.
        gymsByUUID.put(gymUUID, newEntry);

        // Creates operational state on first registration so later cooldown, reset and badge
        // calls, which return early without state, have something to work on.
        GymOperationalState operational = operationalStates.computeIfAbsent(gymUUID, ignored -> new GymOperationalState());
        // Cooldowns belong to the previous owner's gym; when the owner changes they are cleared,
        // and a first registration compares against a null previous owner.
        clearCooldownsOnOwnerChange(gymUUID, operational, oldEntry != null ? oldEntry.ownerUUID() : null, newEntry.ownerUUID());
        long now = System.currentTimeMillis();
        // createdAt is set only once; a zero value marks state that has never been stamped.
        if (operational.createdAt == 0L) {
            operational.createdAt = now;
        }
        // The classification timestamp moves only for a new gym or when the type changed, so
        // re-registering with the same type keeps its age.
        if (oldEntry == null || oldEntry.gymType() != newEntry.gymType()) {
            operational.classificationChangedAt = now;
        }
        // A controller registering itself shows the gym is present again, so any orphan mark and
        // its timestamp are cleared.
        operational.orphaned = false;
        operational.orphanedTimestamp = 0L;

        addToIndexes(newEntry);
        setDirty();

        Constants.LOG.debug("Registered gym {} at {}", newEntry.displayName(), newEntry.position());
    }
    
    /**
     * Unregisters a gym from the registry.
     * 
     * Also removes any associated anchor.
     */
    public void unregisterGym(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        // Removing the entry first makes the cleanup below run at most once per gym; an unknown
        // UUID changes nothing and does not mark the data dirty.
        GymEntry entry = gymsByUUID.remove(gymUUID);
        if (entry != null) {
            removeFromIndexes(entry);
            // All per-gym side data goes with the entry, so save never writes anchors, metrics or
            // state for a gym that no longer exists; pending rewards are per player and stay.
            unregisterAnchor(gymUUID);
            gymMetrics.remove(gymUUID);
            metricWeekPlayers.remove(gymUUID);
            creatorEarningsGenerated.remove(gymUUID);
            operationalStates.remove(gymUUID);
            setDirty();
            
            Constants.LOG.debug("Unregistered gym {} from registry", entry.displayName());
        }
    }
    
    /**
     * Registers an anchor for a gym.
     * 
     * Uses a Map to prevent duplicates and handle concurrent updates.
     */
    public void registerAnchor(UUID gymUUID, AnchorInfo anchor) {
        // A null gym UUID or anchor is ignored; otherwise any previous anchor for the gym is
        // replaced.
        if (gymUUID != null && anchor != null) {
            gymAnchors.put(gymUUID, anchor);
            setDirty();
            Constants.LOG.debug("Registered anchor for gym {} at {}", gymUUID, anchor.position());
        }
    }
    
    /**
     * Unregisters the anchor for a gym.
     */
    public void unregisterAnchor(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        AnchorInfo removed = gymAnchors.remove(gymUUID);
        if (removed != null) {
            setDirty();
            Constants.LOG.debug("Unregistered anchor for gym {} at {}", gymUUID, removed.position());
        }
    }

    /**
     * Atomically removes a gym anchor only when it still matches the given location.
     */
    public boolean unregisterAnchor(UUID gymUUID, ResourceLocation dimension, BlockPos position) {
        // Conditional removal: the caller passes the location it expects, so a anchor that has
        // already been moved elsewhere is left in place.
        if (gymUUID == null || dimension == null || position == null) {
            return false;
        }

        // The location check compares dimension and position only; the teleport cost is not part
        // of the match.
        AnchorInfo current = gymAnchors.get(gymUUID);
        if (current == null || !current.dimension().equals(dimension) || !current.position().equals(position)) {
            return false;
        }

        // Removes only if the map still holds the exact record read above, so an anchor replaced
        // between the get and this call survives and false is returned.
        if (!gymAnchors.remove(gymUUID, current)) {
            return false;
        }
        setDirty();
        Constants.LOG.debug("Unregistered anchor for gym {} at {}", gymUUID, position);
        return true;
    }
    
    /**
     * Gets the anchor information for a gym.
     */
    @Nullable
    public AnchorInfo getAnchorForGym(UUID gymUUID) {
        // Returns null both for a null UUID and for a gym without an anchor.
        if (gymUUID == null) {
            return null;
        }
        return gymAnchors.get(gymUUID);
    }
    
    /**
     * Checks if a gym has a registered anchor.
     */
    public boolean hasAnchor(UUID gymUUID) {
        // Null-safe presence check without building a copy of the anchor.
        return gymUUID != null && gymAnchors.containsKey(gymUUID);
    }
    
    /**
     * Updates the gym type.
     */
    public void updateGymType(UUID gymUUID, GymType newType) {
        if (gymUUID == null) {
            return;
        }
        // Nothing happens for an unknown gym or when the type is unchanged, so
        // classificationChangedAt only moves on a real change.
        GymEntry oldEntry = gymsByUUID.get(gymUUID);
        if (oldEntry != null && oldEntry.gymType() != newType) {
            // Only the type index moves here; the owner index stays valid because owner and gym
            // UUID are copied unchanged.
            gymsByType.get(oldEntry.gymType()).remove(gymUUID);

            GymEntry newEntry = new GymEntry(
                oldEntry.gymUUID(),
                oldEntry.ownerUUID(),
                oldEntry.displayName(),
                newType,
                oldEntry.dimension(),
                oldEntry.position()
            );

            // The replacement entry keeps every other field, including the already-canonical
            // display name.
            gymsByUUID.put(gymUUID, newEntry);
            gymsByType.get(newType).add(gymUUID);
            // State is created if missing so the classification timestamp has somewhere to be
            // recorded.
            GymOperationalState operational = operationalStates.computeIfAbsent(gymUUID, ignored -> new GymOperationalState());
            long now = System.currentTimeMillis();
            if (operational.createdAt == 0L) {
                operational.createdAt = now;
            }
            // Unlike registerGym, the timestamp is set unconditionally here because the type
            // change was already checked above.
            operational.classificationChangedAt = now;
            setDirty();
        }
    }

    /**
     * Replaces a gym's complete registry metadata.
     * Owner/display name/position can change, and the ownership and type indexes move with it.
     */
    public void updateGymMetadata(UUID gymUUID, @Nullable UUID ownerUUID, String displayName,
                                  GymType gymType, ResourceLocation dimension, BlockPos position) {
        // A null required argument makes the whole update a no-op instead of a partial change;
        // ownerUUID alone may be null.
        if (gymUUID == null || displayName == null || gymType == null
                || dimension == null || position == null) {
            return;
        }

        // Works both for an existing gym and for a UUID not yet registered, in which case it acts
        // as an insert.
        GymEntry oldEntry = gymsByUUID.get(gymUUID);
        if (oldEntry != null) {
            removeFromIndexes(oldEntry);
        }

        // The display name is canonicalized by the GymEntry constructor, so callers may pass
        // untrimmed text.
        GymEntry updated = new GymEntry(gymUUID, ownerUUID, displayName, gymType,
            dimension, position.immutable());
        gymsByUUID.put(gymUUID, updated);
        GymOperationalState operational = operationalStates.computeIfAbsent(gymUUID, ignored -> new GymOperationalState());
        // As in registerGym, an owner change wipes inherited cooldowns; orphan state is left as it
        // was.
        clearCooldownsOnOwnerChange(gymUUID, operational, oldEntry != null ? oldEntry.ownerUUID() : null, ownerUUID);
        long now = System.currentTimeMillis();
        if (operational.createdAt == 0L) {
            operational.createdAt = now;
        }
        // The classification timestamp moves only for a new entry or a real type change.
        if (oldEntry == null || oldEntry.gymType() != gymType) {
            operational.classificationChangedAt = now;
        }
        // Indexes are added after the state update, mirroring registerGym.
        addToIndexes(updated);
        setDirty();
    }

    /**
     * Clears all cooldowns of a gym when its owner changes.
     */
    private static void clearCooldownsOnOwnerChange(UUID gymUUID, GymOperationalState state,
                                                    @Nullable UUID previousOwner, @Nullable UUID newOwner) {
        // Equal owners, including both null, or no cooldowns means nothing to clear and nothing to
        // log.
        if (Objects.equals(previousOwner, newOwner) || state.cooldowns.isEmpty()) {
            return;
        }
        int cleared = state.cooldowns.size();
        state.cooldowns.clear();
        Constants.LOG.info("[GymRegistry] Ownership change on gym {} (prev={} new={}); cleared {} inherited cooldowns",
            gymUUID, previousOwner, newOwner, cleared);
    }

    /**
     * The owner index only holds owned gyms; every gym goes into the type index, whose sets exist
     * from the constructor.
     */
    private void addToIndexes(GymEntry entry) {
        if (entry.ownerUUID() != null) {
            gymsByOwner.computeIfAbsent(entry.ownerUUID(), k -> ConcurrentHashMap.newKeySet())
                .add(entry.gymUUID());
        }
        gymsByType.get(entry.gymType()).add(entry.gymUUID());
    }
    
    /**
     * Removes a gym entry from indexes.
     */
    private void removeFromIndexes(GymEntry entry) {
        // Owner sets that become empty are removed, so gymsByOwner holds no keys for players
        // without gyms.
        if (entry.ownerUUID() != null) {
            Set<UUID> ownerGyms = gymsByOwner.get(entry.ownerUUID());
            if (ownerGyms != null) {
                ownerGyms.remove(entry.gymUUID());
                if (ownerGyms.isEmpty()) {
                    gymsByOwner.remove(entry.ownerUUID());
                }
            }
        }
        // Must be given the entry as it was indexed; passing an entry with a different type would
        // leave a stale UUID in the old type set.
        gymsByType.get(entry.gymType()).remove(entry.gymUUID());
    }
    
    /**
     * Gets all gyms owned by a player.
     */
    @NotNull
    public List<GymEntry> getGymsByOwner(UUID ownerUUID) {
        // Reads the owner index, then keeps only non-orphaned gyms whose entry still exists; the
        // result is an unmodifiable list with no particular order.
        Set<UUID> gymIds = gymsByOwner.get(ownerUUID);
        if (gymIds == null || gymIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The nonNull filter drops UUIDs left in the index without an entry, so the list holds
        // only live entries.
        return gymIds.stream()
            .filter(gymUUID -> !isOrphaned(gymUUID))
            .map(gymsByUUID::get)
            .filter(Objects::nonNull)
            .toList();
    }
    
    /**
     * Gets the nearest owned gym from a position.
     * Returns null if no gym is within 50 blocks in the same dimension.
     */
    @Nullable
    public GymEntry getNearestOwnedGym(UUID ownerUUID, ResourceLocation dimension, BlockPos pos) {
        // Orphaned gyms are already excluded by getGymsByOwner.
        List<GymEntry> owned = getGymsByOwner(ownerUUID);
        if (owned.isEmpty()) {
            return null;
        }
        
        GymEntry nearest = null;
        // Squared distance bound: distSqr is compared against 50 squared, so a gym exactly 50
        // blocks away, e.g. offset (30, 0, 40) giving 900 + 1600 = 2500, is accepted only through
        // the tie branch while nothing nearer has been found.
        double nearestDist = 2500.0; // 50 * 50
        
        for (GymEntry entry : owned) {
            if (!entry.dimension().equals(dimension)) {
                continue;
            }
            
            // distSqr avoids a square root; the comparison is done in squared units throughout.
            double dist = entry.position().distSqr(pos);
            // Ties at the same distance go to the smaller gym UUID so the result does not depend
            // on set iteration order.
            if (dist < nearestDist
                || (dist == nearestDist && (nearest == null || entry.gymUUID().compareTo(nearest.gymUUID()) < 0))) {
                nearest = entry;
                nearestDist = dist;
            }
        }
        
        return nearest;
    }
    
    /**
     * Gets all REGISTERED and SANCTIONED gyms, excluding orphaned ones.
     */
    @NotNull
    public List<GymEntry> getRegisteredGyms() {
        // Builds a new list: REGISTERED gyms first, then SANCTIONED, each group in the index set's
        // iteration order.
        List<GymEntry> result = new ArrayList<>();
        
        // The type set may hold a UUID whose entry has been removed, so a null entry is skipped as
        // well as orphans.
        for (UUID gymId : gymsByType.get(GymType.REGISTERED)) {
            GymEntry entry = gymsByUUID.get(gymId);
            if (entry != null && !isOrphaned(gymId)) {
                result.add(entry);
            }
        }
        
        for (UUID gymId : gymsByType.get(GymType.SANCTIONED)) {
            GymEntry entry = gymsByUUID.get(gymId);
            if (entry != null && !isOrphaned(gymId)) {
                result.add(entry);
            }
        }
        
        return result;
    }
    
    /**
     * Gets a gym by UUID.
     */
    public GymEntry getGym(UUID gymUUID) {
        // Returns null for a null or unknown UUID.
        if (gymUUID == null) {
            return null;
        }
        return gymsByUUID.get(gymUUID);
    }

    /** Returns a gym's badge override, if configured. */
    @Nullable
    public ResourceLocation getGymBadgeId(UUID gymUUID) {
        // Reads the override from operational state, where an empty string stands for no override.
        if (gymUUID == null) {
            return null;
        }
        GymOperationalState state = operationalStates.get(gymUUID);
        // No state or a blank stored id both mean no override.
        if (state == null || state.badgeId.isBlank()) {
            return null;
        }
        // tryParse returns null instead of throwing when the stored text is not a valid resource
        // location.
        return ResourceLocation.tryParse(state.badgeId);
    }

    /** Persists or clears (null) the gym's badge override. */
    public void setGymBadgeId(UUID gymUUID, @Nullable ResourceLocation badgeId) {
        // A null gym UUID or a gym without operational state is silently ignored, so the override
        // is never stored for unregistered gyms.
        if (gymUUID == null) {
            return;
        }
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null) {
            return;
        }
        // Length is checked on the full namespace:path text against BadgeDefinition.MAX_ID_LENGTH
        // before anything is stored.
        if (badgeId != null && badgeId.toString().length() > BadgeDefinition.MAX_ID_LENGTH) {
            throw new IllegalArgumentException("badge id must not exceed 256 characters");
        }
        // Clearing is stored as an empty string, matching the blank check in getGymBadgeId.
        String next = badgeId == null ? "" : badgeId.toString();
        // Writing the same value again does not mark the data dirty.
        if (state.badgeId.equals(next)) {
            return;
        }
        state.badgeId = next;
        setDirty();
    }

    /**
     * Returns the current badge generation, clamped to 1..MAX_BADGE_GENERATION; a null UUID,
     * missing state or a stored 0 reads as 1, and a stored 2000000 reads as 1000000.
     */
    public int getBadgeGeneration(@Nullable UUID gymUUID) {
        if (gymUUID == null) {
            return 1;
        }
        GymOperationalState state = operationalStates.get(gymUUID);
        return state == null ? 1 : Math.max(1, Math.min(MAX_BADGE_GENERATION, state.badgeGeneration));
    }

    /**
     * Compare-and-increment under this object's lock: the caller passes the generation it last
     * saw, e.g. expected 3 with current 3 gives BUMPED with 4, while expected 2 gives STALE with
     * 3; at 1000000 it returns AT_MAX.
     */
    public synchronized BadgeGenerationBump tryBumpBadgeGeneration(@Nullable UUID gymUUID, int expectedGeneration) {
        if (gymUUID == null) {
            return new BadgeGenerationBump(BadgeGenerationBumpStatus.STALE, 1);
        }
        GymOperationalState state = operationalStates.get(gymUUID);
        // Current is read through getBadgeGeneration so the comparison uses the clamped value, not
        // the raw stored one.
        int current = state == null ? 1 : getBadgeGeneration(gymUUID);
        if (state == null || current != expectedGeneration) {
            return new BadgeGenerationBump(BadgeGenerationBumpStatus.STALE, current);
        }
        // Checked after the staleness test, so a caller with an outdated expectation gets STALE
        // even when the gym is at the cap.
        if (current >= MAX_BADGE_GENERATION) {
            return new BadgeGenerationBump(BadgeGenerationBumpStatus.AT_MAX, current);
        }
        // The increment is written only on success; both failure results leave state and dirty
        // flag untouched.
        state.badgeGeneration = current + 1;
        setDirty();
        return new BadgeGenerationBump(BadgeGenerationBumpStatus.BUMPED, state.badgeGeneration);
    }

    /**
     * BUMPED means the increment happened, STALE that the expected generation did not match or the
     * gym has no state, AT_MAX that the cap blocked the increment.
     */
    public enum BadgeGenerationBumpStatus { BUMPED, STALE, AT_MAX }

    /**
     * Result of tryBumpBadgeGeneration: the status plus the generation after the call, which is
     * the unchanged current value for STALE and AT_MAX.
     */
    public record BadgeGenerationBump(BadgeGenerationBumpStatus status, int generation) {}

    /**
     * A name is available when it is valid and no other gym, orphans included, has the same
     * stripped name ignoring case; excludedGymUUID lets a gym keep its own name on rename.
     */
    public boolean isDisplayNameAvailable(String displayName, @Nullable UUID excludedGymUUID) {
        if (!isValidDisplayName(displayName)) return false;
        // Stored names are already stripped by canonicalDisplayName, so stripping the candidate
        // makes "  Fire  " collide with a stored "fire".
        String normalized = displayName.strip();
        // With a null excludedGymUUID the equals check is false for every entry, so every gym
        // counts against the name.
        return gymsByUUID.values().stream()
            .noneMatch(entry -> !entry.gymUUID().equals(excludedGymUUID)
                && entry.displayName().equalsIgnoreCase(normalized));
    }
    /**
     * Validity is judged on the stripped text: null, blank and more than 128 characters after
     * stripping are all rejected.
     */
    public static boolean isValidDisplayName(@Nullable String displayName) {
        if (displayName == null) return false;
        String normalized = displayName.strip();
        return !normalized.isEmpty() && normalized.length() <= MAX_DISPLAY_NAME_LENGTH;
    }

    /**
     * Checks if a gym is registered.
     */
    public boolean hasGym(UUID gymUUID) {
        if (gymUUID == null) {
            return false;
        }
        return gymsByUUID.containsKey(gymUUID);
    }
    
    /**
     * Gets the total number of registered gyms.
     */
    public int getGymCount() {
        // Counts every entry, orphaned gyms included.
        return gymsByUUID.size();
    }
    
    /**
     * Gets the count of gyms by type.
     */
    public int getGymCountByType(GymType type) {
        // Counts the type index, which also includes orphaned gyms of that type.
        return gymsByType.get(type).size();
    }
    
    /**
     * Registers a new gym or reclaims an orphaned one near the given position.
     * 
     * @param position The block position of the gym controller
     * @param dimension The dimension the gym is in
     * @param ownerUUID The owner of the gym
     * @return The gym UUID (existing if reclaimed, new if created)
     */
    public UUID registerOrReclaimGym(BlockPos position, ResourceKey<Level> dimension, UUID ownerUUID) {
        // Reclaim takes priority: if an orphaned gym lies within its claim radius in the same
        // dimension, its UUID is reused instead of creating a new gym.
        UUID existingId = findOrphanedGymNear(position, dimension);
        if (existingId != null) {
            // The orphan's entry supplies the previous owner and the name and type that carry over
            // to the reclaimed gym.
            GymEntry previous = gymsByUUID.get(existingId);
            GymOperationalState state = operationalStates.computeIfAbsent(existingId, ignored -> new GymOperationalState());
            UUID previousOwner = previous != null ? previous.ownerUUID() : null;
            // Cooldowns survive a reclaim by the same owner, including both owners being null, and
            // are cleared only when ownership changes.
            boolean ownerChanging = !Objects.equals(previousOwner, ownerUUID);
            if (ownerChanging && !state.cooldowns.isEmpty()) {
                int cleared = state.cooldowns.size();
                state.cooldowns.clear();
                Constants.LOG.info("[GymRegistry] Reclaim ownership change on gym {} (prev={} new={}); cleared {} inherited cooldowns",
                    existingId, previousOwner, ownerUUID, cleared);
            }
            // Indexes are rebuilt because both owner and position may differ; display name and
            // type are kept from the orphaned entry.
            if (previous != null) {
                removeFromIndexes(previous);
                // The reclaimed entry takes the new position and dimension, so a controller placed
                // a few blocks away moves the gym there.
                GymEntry reclaimed = new GymEntry(existingId, ownerUUID, previous.displayName(),
                    previous.gymType(), dimension.location(), position);
                gymsByUUID.put(existingId, reclaimed);
                addToIndexes(reclaimed);
            }
            // Clearing the orphan flag puts the gym back into owner lookups, name queries and
            // auto-reset ticks.
            state.orphaned = false;
            state.orphanedTimestamp = 0L;
            setDirty();
            
            Constants.LOG.info("[GymRegistry] Reclaimed orphaned gym {} at {}", existingId, position);
            return existingId;
        }

        // A new gym gets a random UUID, the UNREGISTERED type and a default name from the first 8
        // characters of that UUID.
        UUID gymUUID = UUID.randomUUID();
        GymEntry entry = new GymEntry(
            gymUUID,
            ownerUUID,
            "Gym " + gymUUID.toString().substring(0, 8),
            GymType.UNREGISTERED,
            dimension.location(),
            position
        );
        gymsByUUID.put(gymUUID, entry);
        // Both timestamps share one clock reading so a new gym's creation and classification times
        // are equal.
        GymOperationalState operational = new GymOperationalState();
        operational.createdAt = System.currentTimeMillis();
        operational.classificationChangedAt = operational.createdAt;
        operationalStates.put(gymUUID, operational);
        addToIndexes(entry);
        setDirty();

        Constants.LOG.info("[GymRegistry] Registered new gym {} at {}", gymUUID, position);
        return gymUUID;
    }
    
    /**
     * Marks a gym as orphaned.
     * Active cooldowns are kept.
     */
    public void markOrphan(UUID gymUUID) {
        // Unknown gyms are ignored; orphaning never removes the entry itself.
        GymEntry entry = gymsByUUID.get(gymUUID);
        if (entry == null) return;
        
        // State is created if missing so the orphan flag can be recorded.
        GymOperationalState state = operationalStates.computeIfAbsent(gymUUID, ignored -> new GymOperationalState());
        state.orphaned = true;
        // Re-orphaning an already orphaned gym moves the timestamp forward.
        state.orphanedTimestamp = System.currentTimeMillis();
        setDirty();
        
        Constants.LOG.info("[GymRegistry] Gym {} orphaned at {} with {} active cooldown(s)",
            gymUUID, entry.position(), state.cooldowns.size());
    }
    
    /**
     * Checks if a gym is orphaned.
     */
    public boolean isOrphaned(UUID gymUUID) {
        // A gym without operational state counts as not orphaned.
        GymOperationalState state = operationalStates.get(gymUUID);
        return state != null && state.orphaned;
    }
    
    /**
     * Finds an orphaned gym near a position.
     */
    public UUID findOrphanedGymNear(BlockPos position, ResourceKey<Level> dimension) {
        // Scans every entry and picks the closest orphan in the same dimension whose claim radius
        // covers the position, ties going to the smaller UUID; returns null if none qualifies.
        GymEntry nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (GymEntry entry : gymsByUUID.values()) {
            if (!entry.dimension().equals(dimension.location())) continue;
            GymOperationalState state = operationalStates.get(entry.gymUUID());
            if (state == null || !state.orphaned) continue;

            // The radius comes from the gym's own state, given its position and the default
            // buffer, so the reach can differ per gym.
            double radius = state.claimRadius(entry.position(), DEFAULT_ORPHAN_RADIUS_BUFFER);
            double distance = position.distSqr(entry.position());
            // The radius is squared to match distSqr; for a radius of 12 a squared distance up to
            // 144 qualifies.
            if (distance <= radius * radius
                    && (nearest == null || Double.compare(distance, nearestDistance) < 0
                    || (Double.compare(distance, nearestDistance) == 0 && entry.gymUUID().compareTo(nearest.gymUUID()) < 0))) {
                nearest = entry;
                nearestDistance = distance;
            }
        }
        // Returns the UUID only, so callers go back through the maps for the entry and state.
        return nearest == null ? null : nearest.gymUUID();
    }

    // ============================================================================
    // Cooldown Management
    // ============================================================================
    
    /**
     * Sets a cooldown for a player on a specific gym.
     */
    public void setCooldown(UUID gymUUID, UUID playerUUID, long durationMs) {
        // Cooldowns exist only for gyms with operational state; a null player is ignored.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null || playerUUID == null) {
            return;
        }
        // A zero or negative duration acts as clearing the player's cooldown, marking dirty only
        // when one was removed.
        if (durationMs <= 0L) {
            if (state.cooldowns.remove(playerUUID) != null) {
                setDirty();
            }
            return;
        }
        long now = System.currentTimeMillis();
        // The expiry is an absolute timestamp; with now = 1000 and a 500 ms duration it is 1500,
        // and a duration that would overflow past Long.MAX_VALUE is clamped to Long.MAX_VALUE.
        long expiry = durationMs > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + durationMs;
        state.cooldowns.put(playerUUID, expiry);
        setDirty();
    }
    
    /**
     * Checks if a player has an active cooldown on a gym.
     */
    public boolean hasCooldown(UUID gymUUID, UUID playerUUID) {
        // Expired entries count as no cooldown even when they have not been pruned yet.
        return getRemainingCooldownMs(gymUUID, playerUUID) > 0;
    }
    
    /**
     * Gets the remaining cooldown time in milliseconds.
     * Returns 0 if no active cooldown.
     */
    public long getRemainingCooldownMs(UUID gymUUID, UUID playerUUID) {
        // Missing state, a null player or no entry all give 0.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null || playerUUID == null) {
            return 0L;
        }

        Long expiry = state.cooldowns.get(playerUUID);
        if (expiry == null) {
            return 0L;
        }
        // Remaining time is expiry minus now, floored at 0; expiry 1500 at now 1200 gives 300, and
        // at now 1600 gives 0.
        return Math.max(0L, expiry - System.currentTimeMillis());
    }
    
    /**
     * Clears a player's cooldown on a gym.
     */
    public void clearCooldown(UUID gymUUID, UUID playerUUID) {
        // Only a removal that actually happened marks the data dirty.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state != null && state.cooldowns.remove(playerUUID) != null) {
            setDirty();
        }
    }

    /**
     * Returns how many cooldowns a gym holds after dropping expired ones, so the count covers only
     * live cooldowns.
     */
    public int getCooldownCount(UUID gymUUID) {
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null) {
            return 0;
        }
        // Pruning here has the side effect of changing saved state, hence the dirty mark when
        // anything was removed.
        if (state.pruneExpiredCooldowns(System.currentTimeMillis()) > 0) {
            setDirty();
        }
        return state.cooldowns.size();
    }

    /**
     * Collects one player's remaining cooldown per gym across all operational states, orphans
     * included, in milliseconds rather than as expiry timestamps.
     */
    public Map<UUID, Long> getPlayerCooldowns(UUID playerUUID) {
        Map<UUID, Long> result = new HashMap<>();
        long now = System.currentTimeMillis();
        operationalStates.forEach((gymUUID, state) -> {
            Long expiry = state.cooldowns.get(playerUUID);
            // Expired entries are skipped in the result but are not removed from state.
            if (expiry != null && expiry > now) {
                result.put(gymUUID, expiry - now);
            }
        });
        return result;
    }

    /**
     * Sweeps expired cooldowns across all gyms using the current clock.
     */
    public void pruneAllExpiredCooldowns() {
        pruneAllExpiredCooldowns(System.currentTimeMillis());
    }

    /**
     * Takes the clock as an argument and returns how many cooldowns the per-state prunes reported
     * removing in total.
     */
    int pruneAllExpiredCooldowns(long now) {
        int removed = operationalStates.values().stream()
            .mapToInt(state -> state.pruneExpiredCooldowns(now))
            .sum();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }
    
    // ============================================================================
    // Linked Block Management
    // ============================================================================
    
    /**
     * Updates the linked block positions for a gym controller.
     */
    public void updateLinkedBlocks(UUID gymUUID, Set<BlockPos> linkedPositions) {
        // Gyms without operational state are ignored, so unregistered gyms cannot hold linked
        // blocks.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null) {
            return;
        }
        // The stored set is replaced rather than merged, so positions left out of the argument are
        // dropped.
        state.linkedBlockPositions.clear();
        state.linkedBlockPositions.addAll(linkedPositions);
        setDirty();
    }
    
    /**
     * Gets all linked block positions for a gym.
     */
    public Set<BlockPos> getLinkedBlockPositions(UUID gymUUID) {
        // Returns an immutable snapshot; editing it does not change the stored positions.
        GymOperationalState state = operationalStates.get(gymUUID);
        return state == null ? Set.of() : Set.copyOf(state.linkedBlockPositions);
    }

    // ============================================================================
    // Auto-Reset Management
    // ============================================================================
    /** Clears all persisted reset-in-progress flags. */
    public void clearStaleResetFlags() {
        // beginReset refuses while resetInProgress is set, and the flag is saved with the gym, so
        // a flag left over from an interrupted reset would block further resets until this clears
        // it.
        int cleared = 0;
        for (GymOperationalState state : operationalStates.values()) {
            if (state.resetInProgress) {
                state.resetInProgress = false;
                cleared++;
            }
        }
        if (cleared > 0) {
            setDirty();
            Constants.LOG.info("[GymRegistry] Cleared {} stale reset-in-progress flag(s)", cleared);
        }
    }

    /** Triggers due scheduled, pending and idle auto-resets, skipping gyms with a battle in progress. */
    public void tickAutoResets(MinecraftServer server) {
        // One clock reading and one config snapshot are used for every gym in this pass.
        long now = System.currentTimeMillis();
        LeagueConfigSnapshot config = LeagueConfig.get();
        // The configured idle timeout is in minutes; 30 minutes becomes 1800000 ms.
        long idleTimeoutMs = config.getGymIdleTimeoutMinutes() * 60L * 1000L;
        // Busy spawner positions are fetched lazily, at most once per tick and only if some gym is
        // actually due.
        Set<GlobalPos> busySpawners = null;
        for (Map.Entry<UUID, GymEntry> entry : gymsByUUID.entrySet()) {
            UUID gymUUID = entry.getKey();
            GymOperationalState state = operationalStates.get(gymUUID);
            // Orphaned gyms and gyms without state are never auto-reset.
            if (state == null || state.orphaned) {
                continue;
            }
            // A fixed timer is due once its armed deadline has passed; 0 means not armed.
            boolean fixedTimerDue = state.autoResetDueAt > 0L && state.autoResetDueAt <= now;
            // A reset deferred by scheduleAutoReset because the chunk was unloaded is retried on
            // every tick until the flag is cleared.
            boolean pendingRetry = state.pendingAutoReset;
            // Idle reset needs idle reset enabled, a positive timeout, recorded activity and no
            // armed fixed timer, plus more than the timeout since the last activity.
            boolean idleTimeoutDue = config.isAutoResetOnIdle()
                && idleTimeoutMs > 0L && state.lastActivityAt > 0L
                && state.autoResetDueAt == 0L
                && now - state.lastActivityAt > idleTimeoutMs;
            if (!fixedTimerDue && !pendingRetry && !idleTimeoutDue) continue;
            if (busySpawners == null) {
                busySpawners = GymBattleActivity.busySpawnerPositions(server);
            }
            // A gym with a battle running on one of its linked spawners is skipped this tick
            // whatever the trigger.
            if (hasBattleInProgress(entry.getValue(), state, busySpawners)) {
                // For an idle trigger the idle clock restarts, so the gym needs a full new timeout
                // after the battle instead of resetting the moment it ends.
                if (idleTimeoutDue) {
                    state.lastActivityAt = now;
                    setDirty();
                }
                continue;
            }
            // When several triggers are due together the reason reported is scheduled first, then
            // pending, then idle.
            String reason = fixedTimerDue ? "scheduled" : pendingRetry ? "pending" : "idle";
            // Restarting the idle clock for an idle-only trigger stops the same gym from firing
            // again on the next tick.
            if (idleTimeoutDue && !fixedTimerDue && !pendingRetry) {
                state.lastActivityAt = now;
                setDirty();
            }
            // Scheduling may do nothing here besides setting the pending flag; clearing timers on
            // success is left to the controller or other callers.
            scheduleAutoReset(server, entry.getValue(), state, reason);
        }
    }

    /**
     * A battle counts as running when any busy spawner is in the gym's dimension and at one of its
     * linked block positions.
     */
    private static boolean hasBattleInProgress(GymEntry entry, GymOperationalState state,
                                               Set<GlobalPos> busySpawners) {
        for (GlobalPos position : busySpawners) {
            if (position.dimension().location().equals(entry.dimension())
                    && state.linkedBlockPositions.contains(position.pos())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the stored dimension id back into a level key; a level that is not available only logs
     * a warning and leaves all flags unchanged.
     */
    private void scheduleAutoReset(MinecraftServer server, GymEntry entry, GymOperationalState state, String reason) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, entry.dimension());
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            Constants.LOG.warn("[AutoReset] Cannot reset gym {} - dimension unavailable", entry.gymUUID());
            return;
        }
        // The chunk is not loaded here; instead the reset becomes pending and the fixed deadline
        // is cleared, so tickAutoResets retries it through the pending path.
        if (!level.isLoaded(entry.position())) {
            state.pendingAutoReset = true;
            state.autoResetDueAt = 0L;
            setDirty();
            return;
        }
        // Only a GymControllerBlockEntity at the recorded position is reset; anything else is
        // logged without orphaning the gym.
        BlockEntity blockEntity = level.getBlockEntity(entry.position());
        if (blockEntity instanceof GymControllerBlockEntity controller) {
            Constants.LOG.info("[AutoReset] Triggering {} reset for gym {} at {}",
                reason, entry.gymUUID(), entry.position());
            controller.initiateAutoReset(reason);
        } else {
            Constants.LOG.warn("[AutoReset] Missing controller for gym {} at {}", entry.gymUUID(), entry.position());
        }
    }
    
    /**
     * Arms automatic reset for a gym.
     */
    public void armAutoReset(UUID gymUUID, long delayMs) {
        // Arms a fixed deadline delayMs from now; gyms without state are ignored.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null) return;
        long now = System.currentTimeMillis();
        // A negative delay is treated as 0, so the reset becomes due at once; a delay that would
        // overflow clamps the deadline to Long.MAX_VALUE.
        state.autoResetDueAt = delayMs > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + Math.max(0L, delayMs);
        state.pendingAutoReset = false;
        setDirty();
    }
    
    /**
     * Disarms automatic reset for a gym.
     */
    public void disarmAutoReset(UUID gymUUID) {
        // Clears both the fixed deadline and any deferred pending reset; idle detection still runs
        // from lastActivityAt.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null) return;
        state.autoResetDueAt = 0L;
        state.pendingAutoReset = false;
        setDirty();
    }
    
    /**
     * Marks a reset as in-progress. Returns an epoch token, or -1 if a reset is already active.
     * The token keeps completions of older reset work apart from the current one.
     */
    public synchronized long beginReset(UUID gymUUID) {
        // Synchronized with endReset and the other epoch methods so checking and setting the flag
        // cannot interleave between threads.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null || state.resetInProgress) return -1L;
        // Each begin gets a new epoch; if the last reset returned 5, the next one returns 6.
        state.resetEpoch++;
        state.resetInProgress = true;
        setDirty();
        return state.resetEpoch;
    }
    
    /** Completes only the exact reset epoch returned by {@link #beginReset(UUID)}. */
    public synchronized void endReset(UUID gymUUID, long epoch) {
        // A completion carrying an older epoch is ignored, so late work from reset 5 cannot clear
        // the flag set by reset 6.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state == null || state.resetEpoch != epoch) return;
        state.resetInProgress = false;
        setDirty();
    }

    /**
     * Lets running reset work check whether its epoch is still the latest before going on.
     */
    public synchronized boolean isResetCurrent(UUID gymUUID, long epoch) {
        GymOperationalState state = operationalStates.get(gymUUID);
        return state != null && state.resetEpoch == epoch;
    }

    /**
     * Missing state reads as not in progress.
     */
    public synchronized boolean isResetInProgress(UUID gymUUID) {
        GymOperationalState state = operationalStates.get(gymUUID);
        return state != null && state.resetInProgress;
    }
    
    /**
     * Updates the last activity timestamp for a gym (for idle detection).
     */
    public void updateActivity(UUID gymUUID) {
        // Records activity so the idle timeout in tickAutoResets counts from now; unknown gyms are
        // ignored.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state != null) {
            state.lastActivityAt = System.currentTimeMillis();
            setDirty();
        }
    }

    /** Clears elapsed-idle state without changing an explicitly scheduled fixed deadline. */
    public void clearIdleActivity(UUID gymUUID) {
        // Setting lastActivityAt to 0 turns idle detection off for the gym until updateActivity
        // runs again, because the idle check needs a positive value.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state != null && state.lastActivityAt != 0L) {
            state.lastActivityAt = 0L;
            setDirty();
        }
    }
    
    /**
     * Gets the time until next reset in milliseconds.
     */
    public long getTimeUntilReset(UUID gymUUID) {
        // Returns 0 both when no fixed deadline is armed and when the deadline has already passed.
        GymOperationalState state = operationalStates.get(gymUUID);
        return state != null && state.autoResetDueAt != 0L
            ? Math.max(0L, state.autoResetDueAt - System.currentTimeMillis()) : 0L;
    }
    
    /**
     * Checks if a pending auto-reset was deferred.
     */
    public boolean hasPendingAutoReset(UUID gymUUID) {
        // True while a reset deferred by an unloaded chunk is waiting for retry.
        GymOperationalState state = operationalStates.get(gymUUID);
        return state != null && state.pendingAutoReset;
    }
    
    /**
     * Clears the pending auto-reset flag.
     */
    public void clearPendingAutoReset(UUID gymUUID) {
        // Marks dirty only when the flag was actually set.
        GymOperationalState state = operationalStates.get(gymUUID);
        if (state != null && state.pendingAutoReset) {
            state.pendingAutoReset = false;
            setDirty();
        }
    }

    /**
     * Removes orphaned gyms that no longer hold active cooldowns and returns their UUIDs; orphans
     * with live cooldowns are kept for a later pass.
     */
    public Set<UUID> pruneExpiredOrphansAndGetIds() {
        Set<UUID> pruned = new HashSet<>();
        long now = System.currentTimeMillis();
        // Iterates over a copy so that unregisterGym removing from operationalStates does not
        // change which entries this loop visits.
        for (Map.Entry<UUID, GymOperationalState> entry : List.copyOf(operationalStates.entrySet())) {
            GymOperationalState state = entry.getValue();
            if (!state.orphaned) {
                continue;
            }
            // Expired cooldowns are dropped before the check, so only live ones keep an orphan
            // alive.
            state.pruneExpiredCooldowns(now);
            if (!state.hasActiveCooldowns(now)) {
                UUID gymUUID = entry.getKey();
                // Full unregistration removes the entry, indexes, anchor, metrics and state
                // together.
                unregisterGym(gymUUID);
                pruned.add(gymUUID);
            }
        }
        if (!pruned.isEmpty()) {
            setDirty();
            Constants.LOG.info("[GymRegistry] Pruned {} expired orphan(s)", pruned.size());
        }
        return pruned;
    }

    /**
     * Returns false for an unknown gym; otherwise unregisters it and returns true.
     */
    public boolean removeGym(UUID gymUUID) {
        if (!gymsByUUID.containsKey(gymUUID)) {
            return false;
        }
        unregisterGym(gymUUID);
        return true;
    }

    public boolean hasBlockEntityDataMigrated() {
        return blockEntityDataMigrated;
    }

    /**
     * Always marks dirty, even when the value is unchanged.
     */
    public void setBlockEntityDataMigrated(boolean migrated) {
        this.blockEntityDataMigrated = migrated;
        setDirty();
    }

    /**
     * Returns null for a null UUID or a gym without metrics; a record from an earlier week is
     * rolled over, stored and marked dirty, so this read can change saved data.
     */
    public GymMetrics getMetrics(UUID gymUUID) {
        if (gymUUID == null) {
            return null;
        }
        GymMetrics current = gymMetrics.get(gymUUID);
        if (current == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Week boundaries come from GymMetricsCalculator.epochWeekStart; a matching week start
        // means the record is current.
        if (current.epochWeekStart() == GymMetricsCalculator.epochWeekStart(now)) {
            return current;
        }
        // Rolling over keeps totals and the damped score but zeroes weekly counters and drops the
        // weekly player set.
        GymMetrics rolled = metricsForCurrentWeek(gymUUID, now);
        gymMetrics.put(gymUUID, rolled);
        setDirty();
        return rolled;
    }

    /**
     * Goes through getMetrics per gym so every returned record is rolled to the current week; the
     * result is an immutable copy.
     */
    public Map<UUID, GymMetrics> getAllMetrics() {
        Map<UUID, GymMetrics> result = new HashMap<>();
        gymMetrics.keySet().forEach(gymUUID -> result.put(gymUUID, getMetrics(gymUUID)));
        return Map.copyOf(result);
    }

    /**
     * Metrics for a gym that is not registered are refused with a warning, keeping gymMetrics
     * keyed only by registered gyms.
     */
    public void updateMetrics(GymMetrics metrics) {
        Objects.requireNonNull(metrics, "metrics");
        if (!gymsByUUID.containsKey(metrics.gymUUID())) {
            Constants.LOG.warn("[GymRegistry] Refusing metrics for missing gym {}", metrics.gymUUID());
            return;
        }
        // put returns the previous value; the data is marked dirty only when the new record
        // differs, and a first record counts as different.
        if (!metrics.equals(gymMetrics.put(metrics.gymUUID(), metrics))) {
            setDirty();
        }
    }

    /**
     * Removes metrics, weekly players and creator earnings together, marking dirty if any of the
     * three existed.
     */
    public void removeMetrics(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        boolean changed = gymMetrics.remove(gymUUID) != null;
        // The non-short-circuit |= makes all three removals run even when an earlier one already
        // changed something.
        changed |= metricWeekPlayers.remove(gymUUID) != null;
        changed |= creatorEarningsGenerated.remove(gymUUID) != null;
        if (changed) {
            setDirty();
        }
    }

    /**
     * Unknown or null gyms are ignored so attempts are only counted for registered gyms.
     */
    public void recordAttempt(UUID gymUUID) {
        if (gymUUID == null || !gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Rolls to the current week first, so the first attempt of a new week starts from zero
        // weekly counters.
        GymMetrics current = metricsForCurrentWeek(gymUUID, now);
        // Only the weekly attempt count changes, saturating at Integer.MAX_VALUE; all other values
        // carry over and are recomputed with the current time.
        GymMetrics updated = GymMetricsCalculator.calculate(
            gymUUID,
            saturatingAdd(current.weeklyAttempts(), 1),
            current.weeklyCompletions(),
            current.weeklyUniquePlayers(),
            current.totalCompletions(),
            current.lastCompletionAt(),
            current.dampedRankingScore(),
            now
        );
        gymMetrics.put(gymUUID, updated);
        setDirty();
    }

    /**
     * Counts a completion; a null player still counts but cannot add to the unique-player tally.
     */
    public void recordCompletion(UUID gymUUID, @Nullable UUID playerUUID) {
        if (gymUUID == null || !gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        long now = System.currentTimeMillis();
        GymMetrics current = metricsForCurrentWeek(gymUUID, now);
        // The weekly player set is created on demand; after a rollover it was removed, so the week
        // starts with an empty set.
        Set<UUID> uniquePlayers = metricWeekPlayers.computeIfAbsent(gymUUID, ignored -> ConcurrentHashMap.newKeySet());
        int uniqueCount = current.weeklyUniquePlayers();
        // Only a player not yet seen this week raises the unique count, so repeat completions by
        // the same player add to completions only.
        if (playerUUID != null && uniquePlayers.add(playerUUID)) {
            uniqueCount = saturatingAdd(uniqueCount, 1);
        }
        int completions = saturatingAdd(current.weeklyCompletions(), 1);
        // Attempts are raised to at least the completion count, e.g. 2 attempts and a 3rd
        // completion stores 3 attempts, so completions never exceed attempts.
        int attempts = Math.max(current.weeklyAttempts(), completions);

        GymMetrics updated = GymMetricsCalculator.calculate(
            gymUUID,
            attempts,
            completions,
            uniqueCount,
            saturatingAdd(current.totalCompletions(), 1),
            now,
            current.dampedRankingScore(),
            now
        );
        gymMetrics.put(gymUUID, updated);
        setDirty();
    }

    /**
     * Returns the stored metrics if they are from the current week, otherwise a rolled-over record
     * that is not yet stored; a gym without metrics starts from GymMetrics.empty.
     */
    private GymMetrics metricsForCurrentWeek(UUID gymUUID, long now) {
        GymMetrics current = gymMetrics.getOrDefault(gymUUID, GymMetrics.empty(gymUUID));
        long week = GymMetricsCalculator.epochWeekStart(now);
        if (current.epochWeekStart() == week) {
            return current;
        }
        // Clearing the player set here keeps the unique-player count and the set in step when the
        // week changes.
        metricWeekPlayers.remove(gymUUID);
        // Weekly attempts, completions and unique players restart at 0, while total completions,
        // last completion time and damped score carry over.
        return GymMetricsCalculator.calculate(
            gymUUID,
            0,
            0,
            0,
            current.totalCompletions(),
            current.lastCompletionAt(),
            current.dampedRankingScore(),
            now
        );
    }

    /**
     * Imports metrics kept on a controller block; existing registry metrics are never replaced,
     * and earnings are only raised.
     */
    public void importLegacyBlockMetrics(UUID gymUUID, int weeklyCompletions, int weeklyUniquePlayers,
                                         int totalCompletions, long lastCompletionAt, int creatorEarnings) {
        if (gymUUID == null || !gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        GymMetrics current = gymMetrics.get(gymUUID);
        boolean changed = false;
        // Metrics are created only for a gym without any, with attempts seeded as the larger of
        // weekly completions and unique players.
        if (current == null) {
            long now = System.currentTimeMillis();
            current = GymMetricsCalculator.calculate(
                gymUUID,
                Math.max(weeklyCompletions, weeklyUniquePlayers),
                weeklyCompletions,
                weeklyUniquePlayers,
                totalCompletions,
                lastCompletionAt,
                0.0f,
                now);
            gymMetrics.put(gymUUID, current);
            changed = true;
        }
        // Earnings are kept at the higher value: stored 40 with an import of 25 stays 40, an
        // import of 60 becomes 60.
        if (creatorEarnings > creatorEarningsGenerated.getOrDefault(gymUUID, 0)) {
            creatorEarningsGenerated.put(gymUUID, creatorEarnings);
            changed = true;
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * A null or unknown gym reads as 0 earnings.
     */
    public int getCreatorEarningsGenerated(@Nullable UUID gymUUID) {
        return gymUUID == null ? 0 : creatorEarningsGenerated.getOrDefault(gymUUID, 0);
    }

    /**
     * Only positive amounts for registered gyms are added, saturating at Integer.MAX_VALUE.
     */
    public void addCreatorEarningsGenerated(UUID gymUUID, int points) {
        if (gymUUID == null || points <= 0 || !gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        // Earnings are saved inside the gym's metrics record, so an empty metrics record is
        // created first to make sure the earnings are persisted.
        gymMetrics.computeIfAbsent(gymUUID, GymMetrics::empty);
        creatorEarningsGenerated.merge(gymUUID, points, GymRegistrySavedData::saturatingAdd);
        setDirty();
    }

    /**
     * Migrates valid legacy records into the registry without overwriting existing data.
     * Returns the number of migrated metric records.
     */
    public int migrateLegacyState(LegacyGymStateSavedData legacyState) {
        // Passes on the count of records the legacy store already rejected, so those also keep the
        // migration open for retry.
        Objects.requireNonNull(legacyState, "legacyState");
        return migrateLegacyState(legacyState.records(), legacyState.rejectedRecordCount());
    }

    /**
     * Variant for plain record collections, where no records were rejected before this pass.
     */
    public int migrateLegacyState(Collection<LegacyGymRecord> legacyGyms) {
        return migrateLegacyState(legacyGyms, 0);
    }

    /**
     * Shared migration pass; returns only the number of metric records created, even though
     * identities and operational states are also migrated.
     */
    private int migrateLegacyState(Collection<LegacyGymRecord> legacyGyms, int sourceRejectedRecords) {
        // Checked before the null check, so a completed migration returns 0 even for a null
        // collection.
        if (legacyStateMigrationVersion >= LEGACY_STATE_MIGRATION_VERSION) {
            return 0;
        }
        Objects.requireNonNull(legacyGyms, "legacyGyms");
        int migratedRecords = 0;
        int migratedMetrics = 0;
        int migratedOperational = 0;
        // A negative rejected count from the source is treated as 0.
        int rejectedRecords = Math.max(0, sourceRejectedRecords);
        int recordIndex = 0;

        // Each record is migrated on its own; a bad record is counted as rejected and the loop
        // goes on with the next one.
        for (LegacyGymRecord legacy : legacyGyms) {
            try {
                // With three records where the second is invalid, the warning reports index 1 and
                // the pass counts one rejection.
                if (!isValidLegacyRecord(legacy)) {
                    rejectedRecords++;
                    Constants.LOG.warn("[GymRegistryMigration] Rejecting invalid parsed legacy gym record {}", recordIndex);
                    continue;
                }
                UUID gymUUID = legacy.gymUUID();
                // An existing registry entry wins; the legacy identity is only added when the gym
                // is missing.
                if (!gymsByUUID.containsKey(gymUUID)) {
                    // The legacy league type picks the gym type: FRONTIER becomes REGISTERED,
                    // TINKER becomes SANCTIONED and NONE becomes UNREGISTERED.
                    GymType migratedType = switch (legacy.leagueType()) {
                        case FRONTIER -> GymType.REGISTERED;
                        case TINKER -> GymType.SANCTIONED;
                        case NONE -> GymType.UNREGISTERED;
                    };
                    GymEntry migrated = new GymEntry(
                        gymUUID,
                        legacy.ownerUUID(),
                        "Migrated Gym " + gymUUID.toString().substring(0, 8),
                        migratedType,
                        legacy.dimension().location(),
                        legacy.position()
                    );
                    gymsByUUID.put(gymUUID, migrated);
                    addToIndexes(migrated);
                    migratedRecords++;
                }

                // Operational state is copied wholesale only when the gym has none, so state
                // created by a registration is never overwritten.
                if (!operationalStates.containsKey(gymUUID)) {
                    GymOperationalState state = new GymOperationalState();
                    state.orphaned = legacy.orphaned();
                    state.orphanedTimestamp = legacy.orphanedTimestamp();
                    // The legacy last-update time stands in for both creation and classification
                    // times, floored at 0.
                    state.createdAt = Math.max(0L, legacy.lastUpdated());
                    state.classificationChangedAt = state.createdAt;
                    state.linkedBlockPositions.addAll(legacy.linkedBlockPositions());
                    state.cooldowns.putAll(legacy.cooldowns());
                    state.autoResetDueAt = legacy.autoResetDueAt();
                    state.lastActivityAt = legacy.lastActivityAt();
                    state.pendingAutoReset = legacy.pendingAutoReset();
                    state.resetEpoch = legacy.resetEpoch();
                    state.resetInProgress = legacy.resetInProgress();
                    operationalStates.put(gymUUID, state);
                    migratedOperational++;
                }

                if (!gymMetrics.containsKey(gymUUID)) { // NEVER wholesale-overwrite canonical data
                    // Metrics are computed at the record's own last-update time rather than now,
                    // so they carry that record's week.
                    long historicalTimestamp = legacy.lastUpdated();
                    GymMetrics metrics = GymMetricsCalculator.calculate(
                        gymUUID,
                        Math.max(legacy.weeklyCompletions(), legacy.uniquePlayers()),
                        legacy.weeklyCompletions(),
                        legacy.uniquePlayers(),
                        legacy.weeklyCompletions(),
                        legacy.lastUpdated(),
                        legacy.dampedScore(),
                        historicalTimestamp);
                    gymMetrics.put(gymUUID, metrics);
                    migratedMetrics++;
                }
            } catch (RuntimeException e) {
                rejectedRecords++;
                Constants.LOG.warn("[GymRegistryMigration] Failed to migrate parsed legacy gym record {}",
                    recordIndex, e);
            } finally {
                // The index advances in finally so it stays matched to the input position after
                // continue and after exceptions.
                recordIndex++;
            }
        }

        // The migration stays retryable until a pass has no rejected record indications.
        if (rejectedRecords == 0) {
            // The version is raised only after a pass with no rejections, so a pass with any bad
            // record leaves the migration to run again on the next call.
            legacyStateMigrationVersion = LEGACY_STATE_MIGRATION_VERSION;
        } else {
            Constants.LOG.warn("[GymRegistryMigration] Legacy state migration remains incomplete after {} rejected/malformed record indication(s)",
                rejectedRecords);
        }
        // Dirty also when nothing was migrated but the pass completed, so the raised version is
        // saved.
        if (migratedRecords > 0 || migratedOperational > 0 || migratedMetrics > 0
                || rejectedRecords == 0) {
            setDirty();
        }
        Constants.LOG.info("[GymRegistry] Migrated {} identity, {} operational, and {} metric record(s) from legacy state",
            migratedRecords, migratedOperational, migratedMetrics);
        return migratedMetrics;
    }

    /**
     * A record is valid only when every field the migration reads is non-null and its cooldown map
     * has no null keys or values.
     */
    private static boolean isValidLegacyRecord(LegacyGymRecord legacy) {
        return legacy != null
            && legacy.gymUUID() != null
            && legacy.position() != null
            && legacy.dimension() != null
            && legacy.leagueType() != null
            && legacy.linkedBlockPositions() != null
            && legacy.cooldowns() != null
            && legacy.cooldowns().entrySet().stream()
                .allMatch(entry -> entry.getKey() != null && entry.getValue() != null);
    }
    
    /**
     * Gets a gym entry by name (case-insensitive).
     * Returns the first matching gym, or null if not found.
     */
    @Nullable
    public GymEntry getGymByName(String name) {
        // The first match is the one with the smallest UUID because getGymsByName sorts by UUID.
        List<GymEntry> matches = getGymsByName(name);
        return matches.isEmpty() ? null : matches.getFirst();
    }

    /** Returns every canonical gym whose display name matches, deterministically ordered by UUID. */
    public List<GymEntry> getGymsByName(String name) {
        // Null or blank queries match nothing; the query is stripped before comparing.
        if (name == null || name.isBlank()) {
            return List.of();
        }
        String searchName = name.strip();
        // Orphans are excluded and matching ignores case, so "fire gym" finds "Fire Gym".
        return gymsByUUID.values().stream()
            .filter(entry -> !isOrphaned(entry.gymUUID()))
            .filter(entry -> entry.displayName().equalsIgnoreCase(searchName))
            .sorted(Comparator.comparing(GymEntry::gymUUID))
            .toList();
    }

    /** Gym names are display labels, not unique identifiers; expose collisions instead of arbitrating. */
    public Map<String, List<GymEntry>> getAmbiguousGymNames() {
        // The case-insensitive TreeMap puts "Fire Gym" and "fire gym" in one group; the key is the
        // spelling of the first entry added, which is the one with the smallest UUID because
        // entries are sorted first.
        Map<String, List<GymEntry>> grouped = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        gymsByUUID.values().stream()
            .filter(entry -> !isOrphaned(entry.gymUUID()))
            .sorted(Comparator.comparing(GymEntry::gymUUID))
            .forEach(entry -> grouped.computeIfAbsent(entry.displayName(), ignored -> new ArrayList<>()).add(entry));
        // Only names shared by two or more live gyms stay in the result.
        grouped.entrySet().removeIf(entry -> entry.getValue().size() < 2);
        // Each group becomes an immutable list and the map itself is wrapped unmodifiable.
        grouped.replaceAll((ignored, entries) -> List.copyOf(entries));
        return Collections.unmodifiableMap(grouped);
    }

    /** Sorted unique live gym names, independent of arbitrary persistence/map iteration order. */
    public List<String> getAllGymNames() {
        // Names that differ only in case collapse to one entry, and the map keeps them in
        // case-insensitive order.
        Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        gymsByUUID.values().stream()
            .filter(entry -> !isOrphaned(entry.gymUUID()))
            .map(GymEntry::displayName)
            .forEach(name -> names.merge(name, name, (left, right) ->
                left.compareTo(right) <= 0 ? left : right));
        return List.copyOf(names.values());
    }
    
    /**
     * Resolves a gym entry to its controller block entity, or null if the gym
     * is invalid (deleted, chunk unloaded, UUID mismatch).
     * If the gym's chunk is loaded but the controller is missing or mismatched, marks it as an orphan.
     */
    @Nullable
    public GymControllerBlockEntity resolveGym(MinecraftServer server, GymEntry entry) {
        // Returns the controller only when its chunk is loaded and the block there carries this
        // gym's UUID.
        if (entry == null) return null;
        
        // The stored dimension id is turned back into a level key to look up the server level.
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimKey =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, entry.dimension());
        net.minecraft.server.level.ServerLevel level = server.getLevel(dimKey);
        
        // If dimension not loaded, return null but DON'T orphan
        // We just can't verify the gym right now.
        if (level == null) return null;
        
        // Check if chunk is loaded. Do not load it.
        if (!level.isLoaded(entry.position())) {
            // Returns without orphaning so an unloaded gym is not treated as deleted.
            return null;
        }
        
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(entry.position());
        
        // A controller is accepted only if its UUID matches the entry; a controller with a null
        // UUID or another gym's UUID counts as a mismatch.
        if (be instanceof GymControllerBlockEntity controller) {
            UUID controllerUUID = controller.getGymUUID();
            // Verify UUID match to detect stale references
            if (controllerUUID != null && controllerUUID.equals(entry.gymUUID())) {
                return controller;
            }
        }
        
        // If we are here, the block isn't there (broken), is a different block,
        // or has a different UUID. Since we just checked isLoaded(), this is a real deletion/replacement.
        markOrphan(entry.gymUUID());
        // In the mismatch case the gym is orphaned and also removed from the ranking system, so
        // one failed lookup in a loaded chunk takes it out of rankings.
        GymRankingSystem.removeGym(entry.gymUUID(), server);
        
        return null;
    }

    /**
     * Non-positive amounts and null players are ignored; repeated rewards add up, saturating at
     * Integer.MAX_VALUE.
     */
    public void addPendingReward(UUID playerUUID, int points) {
        if (playerUUID == null || points <= 0) return;
        // merge adds to an existing balance in one map operation, so concurrent additions are not
        // lost.
        pendingRewards.merge(playerUUID, points, GymRegistrySavedData::saturatingAdd);
        setDirty();
    }

    /**
     * Removes and returns the player's whole balance; a second claim returns 0 and marks nothing
     * dirty.
     */
    public int claimPendingRewards(UUID playerUUID) {
        if (playerUUID == null) return 0;
        // remove both reads and clears in one step, so two concurrent claims cannot both receive
        // the same points.
        Integer rewards = pendingRewards.remove(playerUUID);
        if (rewards == null) {
            return 0;
        }
        setDirty();
        return Math.max(0, rewards);
    }

    /**
     * Reads the balance without claiming it; negative stored values read as 0.
     */
    public int getPendingRewards(UUID playerUUID) {
        if (playerUUID == null) {
            return 0;
        }
        return Math.max(0, pendingRewards.getOrDefault(playerUUID, 0));
    }
    
    /**
     * Writes each map as its own list; metrics records also carry creator earnings and weekly
     * player ids, and operational states are written only for registered gyms.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag gymList = new ListTag();
        // Entries are written in map iteration order, which has no set order; load tolerates any
        // order.
        for (GymEntry entry : gymsByUUID.values()) {
            gymList.add(entry.toNbt());
        }
        tag.put("Gyms", gymList);

        ListTag pendingList = new ListTag();
        pendingRewards.forEach((uuid, points) -> {
            // Zero or negative balances are left out, matching load, which also skips them.
            if (points <= 0) return;
            CompoundTag pendingTag = new CompoundTag();
            pendingTag.putUUID("Player", uuid);
            pendingTag.putInt("Points", points);
            pendingList.add(pendingTag);
        });
        tag.put("PendingRewards", pendingList);
        
        // Save anchors
        ListTag anchorList = new ListTag();
        // Each anchor is wrapped with its gym UUID because AnchorInfo does not hold one.
        gymAnchors.forEach((gymUUID, anchorInfo) -> {
            CompoundTag anchorTag = new CompoundTag();
            anchorTag.putUUID("GymUUID", gymUUID);
            anchorTag.put("Anchor", anchorInfo.toNbt());
            anchorList.add(anchorTag);
        });
        tag.put("GymAnchors", anchorList);

        ListTag metricsList = new ListTag();
        // Creator earnings and weekly players are written only inside metrics records, so their
        // values for a gym without metrics are not saved.
        gymMetrics.values().forEach(metrics -> {
            CompoundTag metricTag = metrics.toNbt();
            // A missing earnings value is written as 0, which load treats as no entry.
            metricTag.putInt("CreatorEarningsGenerated", creatorEarningsGenerated.getOrDefault(metrics.gymUUID(), 0));
            ListTag players = new ListTag();
            // Weekly player ids are saved so the unique-player count keeps working across restarts
            // within the same week.
            metricWeekPlayers.getOrDefault(metrics.gymUUID(), Set.of()).forEach(playerUUID -> {
                CompoundTag playerTag = new CompoundTag();
                playerTag.putUUID("Player", playerUUID);
                players.add(playerTag);
            });
            metricTag.put("WeeklyUniquePlayerIds", players);
            metricsList.add(metricTag);
        });
        tag.put("GymMetrics", metricsList);

        ListTag operationalList = new ListTag();
        operationalStates.forEach((gymUUID, state) -> {
            // State for a gym that is no longer registered is dropped here rather than written.
            if (gymsByUUID.containsKey(gymUUID)) {
                operationalList.add(state.toNbt(gymUUID));
            }
        });
        tag.put("OperationalStates", operationalList);
        // Saved so a finished legacy migration is not run again after a restart.
        tag.putInt("LegacyStateMigrationVersion", legacyStateMigrationVersion);
        tag.putBoolean("BlockEntityDataMigrated", blockEntityDataMigrated);
        
        // Format version number written for this layout; load does not read it back.
        tag.putInt("Version", 4);
        return tag;
    }
    
    /**
     * Rebuilds the registry in order: gym entries first, because anchors, metrics and operational
     * states are kept only for gyms already loaded; each bad list element is logged and skipped.
     */
    public static GymRegistrySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        GymRegistrySavedData data = new GymRegistrySavedData();
        
        // getList with TAG_COMPOUND returns an empty list when the key is missing, so an older or
        // empty save loads as an empty registry.
        ListTag gymList = tag.getList("Gyms", Tag.TAG_COMPOUND);
        for (int i = 0; i < gymList.size(); i++) {
            try {
                GymEntry entry = GymEntry.fromNbt(gymList.getCompound(i));
                // Duplicate UUIDs resolve to the last entry, and the earlier entry's index entries
                // are removed first so no stale owner or type link remains.
                GymEntry superseded = data.gymsByUUID.put(entry.gymUUID(), entry);
                // A later entry with the same UUID replaces the earlier one.
                if (superseded != null) {
                    data.removeFromIndexes(superseded);
                }
                data.addToIndexes(entry);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to load gym entry {}", i, e);
            }
        }

        // Positive balances only; duplicate player entries are summed with saturation.
        ListTag pendingList = tag.getList("PendingRewards", Tag.TAG_COMPOUND);
        for (int i = 0; i < pendingList.size(); i++) {
            try {
                CompoundTag entry = pendingList.getCompound(i);
                int points = entry.getInt("Points");
                if (entry.hasUUID("Player") && points > 0) {
                    data.pendingRewards.merge(entry.getUUID("Player"), points, GymRegistrySavedData::saturatingAdd);
                }
            } catch (RuntimeException e) {
                Constants.LOG.warn("Failed to load pending creator reward {}", i, e);
            }
        }
        
        // Load anchors
        if (tag.contains("GymAnchors")) {
            // Anchors are read only for gyms loaded above; others are logged and dropped.
            ListTag anchorList = tag.getList("GymAnchors", Tag.TAG_COMPOUND);
            for (int i = 0; i < anchorList.size(); i++) {
                try {
                    CompoundTag entry = anchorList.getCompound(i);
                    UUID gymUUID = entry.getUUID("GymUUID");
                    AnchorInfo anchorInfo = AnchorInfo.fromNbt(entry.getCompound("Anchor"));
                    // An anchor for an unknown gym is not stored, keeping gymAnchors in step with
                    // gymsByUUID.
                    if (data.gymsByUUID.containsKey(gymUUID)) {
                        data.gymAnchors.put(gymUUID, anchorInfo);
                    } else {
                        Constants.LOG.warn("[GymRegistry] Ignoring anchor for missing gym {}", gymUUID);
                    }
                } catch (Exception e) {
                    Constants.LOG.warn("Failed to load anchor entry {}", i, e);
                }
            }
        }

        // Each metrics record is also read again below for the extra earnings and weekly player
        // fields stored alongside it.
        ListTag metricsList = tag.getList("GymMetrics", Tag.TAG_COMPOUND);
        for (int i = 0; i < metricsList.size(); i++) {
            try {
                GymMetrics metrics = GymMetrics.fromNbt(metricsList.getCompound(i));
                if (data.gymsByUUID.containsKey(metrics.gymUUID())) {
                    data.gymMetrics.put(metrics.gymUUID(), metrics);
                    // Clearing earlier values means a later duplicate record for the same gym
                    // fully replaces the earlier one instead of mixing fields.
                    data.creatorEarningsGenerated.remove(metrics.gymUUID());
                    data.metricWeekPlayers.remove(metrics.gymUUID());
                    CompoundTag metricTag = metricsList.getCompound(i);
                    // Negative earnings become 0, and 0 is not stored, matching the
                    // getOrDefault(…, 0) reads.
                    int earnings = Math.max(0, metricTag.getInt("CreatorEarningsGenerated"));
                    if (earnings > 0) {
                        data.creatorEarningsGenerated.put(metrics.gymUUID(), earnings);
                    }
                    // Player tags without a UUID are skipped; an empty list leaves the gym without
                    // a weekly player set.
                    ListTag players = metricTag.getList("WeeklyUniquePlayerIds", Tag.TAG_COMPOUND);
                    if (!players.isEmpty()) {
                        Set<UUID> playerIds = ConcurrentHashMap.newKeySet();
                        for (int playerIndex = 0; playerIndex < players.size(); playerIndex++) {
                            CompoundTag playerTag = players.getCompound(playerIndex);
                            if (playerTag.hasUUID("Player")) {
                                playerIds.add(playerTag.getUUID("Player"));
                            }
                        }
                        data.metricWeekPlayers.put(metrics.gymUUID(), playerIds);
                    }
                } else {
                    Constants.LOG.warn("[GymRegistry] Ignoring metrics for missing gym {}", metrics.gymUUID());
                }
            } catch (RuntimeException e) {
                Constants.LOG.warn("Failed to load canonical gym metrics entry {}", i, e);
            }
        }

        // Operational states are kept only for loaded gyms; a later duplicate for the same gym
        // replaces the earlier one.
        ListTag operationalList = tag.getList("OperationalStates", Tag.TAG_COMPOUND);
        for (int i = 0; i < operationalList.size(); i++) {
            try {
                CompoundTag entry = operationalList.getCompound(i);
                UUID gymUUID = entry.getUUID("GymUUID");
                // GymOperationalState.fromNbt failures are caught per element, so one bad state
                // leaves that gym to the default state created below.
                if (data.gymsByUUID.containsKey(gymUUID)) {
                    data.operationalStates.put(gymUUID, GymOperationalState.fromNbt(entry));
                } else {
                    Constants.LOG.warn("[GymRegistry] Ignoring operational state for missing gym {}", gymUUID);
                }
            } catch (RuntimeException e) {
                Constants.LOG.warn("Failed to load canonical gym operational state {}", i, e);
            }
        }
        // Every loaded gym ends up with operational state, since methods like setCooldown,
        // armAutoReset and setGymBadgeId do nothing for gyms without it.
        data.gymsByUUID.keySet().forEach(gymUUID ->
            data.operationalStates.computeIfAbsent(gymUUID, ignored -> new GymOperationalState()));
        // Older saves with only the boolean key map to version 1, which is below the current
        // version, so legacy migration still runs for them; no key at all gives 0.
        data.legacyStateMigrationVersion = tag.contains("LegacyStateMigrationVersion")
            ? Math.max(0, tag.getInt("LegacyStateMigrationVersion"))
            : tag.getBoolean("LegacyStateMigrated") ? 1 : 0;
        // A missing key reads as false.
        data.blockEntityDataMigrated = tag.getBoolean("BlockEntityDataMigrated");
        Constants.LOG.info("Loaded {} gyms and {} anchors from registry", data.gymsByUUID.size(), data.gymAnchors.size());
        return data;
    }
    
    /**
     * Gets the registry for a Minecraft server.
     */
    public static GymRegistrySavedData get(MinecraftServer server) {
        // Hands the name, constructor and loader to GlobalSavedDataHelper, which supplies the
        // registry instance for the server.
        return GlobalSavedDataHelper.get(
            server,
            DATA_NAME,
            GymRegistrySavedData::new,
            GymRegistrySavedData::load
        );
    }
    
    /**
     * Gets the registry from any server-side level.
     */
    public static GymRegistrySavedData get(Level level) {
        // Client levels and levels without a server have no registry, so this throws rather than
        // returning null.
        if (level.isClientSide || level.getServer() == null) {
            throw new IllegalStateException("GymRegistry is server-side only");
        }
        return get(level.getServer());
    }
    
    /**
     * Gets the search radius for nearest gym lookups.
     */
    public static int getSearchRadius() {
        // Same 50 blocks whose square, 2500, bounds getNearestOwnedGym.
        return SEARCH_RADIUS;
    }

    /**
     * Adds in long arithmetic and caps at Integer.MAX_VALUE, e.g. Integer.MAX_VALUE - 1 plus 5
     * gives Integer.MAX_VALUE instead of wrapping negative; a negative increment is not floored.
     */
    private static int saturatingAdd(int current, int increment) {
        return (int) Math.min(Integer.MAX_VALUE, (long) current + increment);
    }

    /**
     * Normalizes names for GymEntry: null or blank text becomes "Gym " plus the first 8 characters
     * of the gym UUID, and everything else is stripped.
     */
    private static String canonicalDisplayName(UUID gymUUID, @Nullable String displayName) {
        String normalized = displayName == null ? "" : displayName.strip();
        if (normalized.isEmpty()) {
            normalized = "Gym " + gymUUID.toString().substring(0, 8);
        }
        // A stripped name longer than 128 characters is cut to its first 128, so a 200-character
        // name keeps only its first 128.
        return normalized.length() <= MAX_DISPLAY_NAME_LENGTH
            ? normalized : normalized.substring(0, MAX_DISPLAY_NAME_LENGTH);
    }
}
