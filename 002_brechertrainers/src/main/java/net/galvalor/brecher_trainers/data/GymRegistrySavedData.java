/*
 * Keeps one server-wide registry of gym controllers, keyed by gym UUID, together with everything
 * stored per gym: owner and type indexes, anchors, weekly metrics, creator earnings, pending
 * player rewards and a mutable GymOperationalState that holds the orphan flag, cooldowns, linked
 * blocks, auto-reset timers, reset epochs and badge data. Every change to gymsByUUID goes through
 * removeFromIndexes and addToIndexes so that gymsByOwner and gymsByType stay in step with it.
 * Mutators call method_80 after they change stored data. method_75 writes each map as an NBT list,
 * and load rebuilds the maps in dependency order, dropping side records whose gym is unknown and
 * giving every gym an operational state. tickAutoResets, resolveGym and the reset-epoch methods
 * connect this stored state to live controller block entities in loaded levels.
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

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4208;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.battle.GymBattleActivity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.league.GymMetrics;
import net.galvalor.brecher_trainers.league.GymMetricsCalculator;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.util.GlobalSavedDataHelper;

/**
 * Global registry of all Gym Controller blocks.
 */
public class GymRegistrySavedData extends class_18 {
    /**
     * Key under which get passes this data to GlobalSavedDataHelper.
     */
    private static final String DATA_NAME = "brecher_trainers_gym_registry";
    /**
     * Published through getSearchRadius; its square, 2500, is the distance cutoff used by
     * getNearestOwnedGym.
     */
    private static final int SEARCH_RADIUS = 50;
    /**
     * Buffer passed to GymOperationalState.claimRadius when findOrphanedGymNear decides whether a
     * new controller may take over an orphaned gym.
     */
    private static final int DEFAULT_ORPHAN_RADIUS_BUFFER = 5;
    /**
     * Longer names are cut to this length by canonicalDisplayName and are rejected by
     * isValidDisplayName.
     */
    public static final int MAX_DISPLAY_NAME_LENGTH = 128;
    /**
     * getBadgeGeneration clamps stored values to the range 1 to this value, and
     * tryBumpBadgeGeneration reports AT_MAX instead of going past it.
     */
    public static final int MAX_BADGE_GENERATION = 1_000_000;

    /**
     * Immutable identity of one gym. Invariant enforced below: leagueId is null exactly when
     * gymType is UNREGISTERED, and ownerUUID may be null for an ownerless gym.
     */
    public static record GymEntry(UUID gymUUID, UUID ownerUUID, String displayName, GymType gymType,
            class_2960 dimension, class_2338 position, class_2960 leagueId) {
        /**
         * Fills leagueId from LeagueCatalog.defaultId for the type, so it only succeeds when that
         * method returns null for UNREGISTERED and non-null for every other type; otherwise the
         * compact constructor throws.
         */
        public GymEntry(UUID gymUUID, UUID ownerUUID, String displayName, GymType gymType,
                class_2960 dimension, class_2338 position) {
            this(gymUUID, ownerUUID, displayName, gymType, dimension, position,
                    LeagueCatalog.defaultId(gymType));
        }

        /**
         * Display names are canonicalised here, so every stored name is already stripped and
         * bounded: "  Iron Gym  " becomes "Iron Gym", and a null or blank name becomes "Gym "
         * followed by the first 8 characters of the UUID.
         */
        public GymEntry {
            Objects.requireNonNull(gymUUID, "gymUUID");
            Objects.requireNonNull(gymType, "gymType");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(position, "position");
            displayName = canonicalDisplayName(gymUUID, displayName);
            position = position.method_10062();
            // Example: a REGISTERED gym with a null leagueId, or an UNREGISTERED gym with any
            // leagueId, throws IllegalArgumentException; load catches this and may keep the raw
            // tag in rejectedLeagueEntries.
            if ((gymType == GymType.UNREGISTERED) != (leagueId == null)) {
                throw new IllegalArgumentException("Gym classification/membership mismatch");
            }
        }

        /**
         * Owner and LeagueId are written only when non-null, which is why fromNbt tests for their
         * presence before reading them.
         */
        public class_2487 toNbt() {
            class_2487 tag = new class_2487();
            tag.method_25927("GymUUID", this.gymUUID);
            if (this.ownerUUID != null) {
                tag.method_25927("Owner", this.ownerUUID);
            }
            tag.method_10582("Name", this.displayName);
            tag.method_10582("Type", this.gymType.name());
            if (this.leagueId != null) {
                tag.method_10582("LeagueId", this.leagueId.toString());
            }
            tag.method_10582("Dimension", this.dimension.toString());
            tag.method_10544("Pos", this.position.method_10063());
            return tag;
        }

        /**
         * A tag without LeagueId falls back to the default league of its stored type. Any parse
         * failure or classification mismatch throws out of this method, and load decides what to
         * do with the tag.
         */
        public static GymEntry fromNbt(class_2487 tag) {
            return new GymEntry(
                    tag.method_25926("GymUUID"),
                    tag.method_25928("Owner") ? tag.method_25926("Owner") : null,
                    tag.method_10558("Name"),
                    GymType.fromString(tag.method_10558("Type")),
                    class_2960.method_60654(tag.method_10558("Dimension")),
                    class_2338.method_10092(tag.method_10537("Pos")),
                    tag.method_10545("LeagueId")
                            ? class_2960.method_60654(tag.method_10558("LeagueId"))
                            : LeagueCatalog.defaultId(GymType.fromString(tag.method_10558("Type"))));
        }
    }

    /**
     * Primary map; gymsByOwner and gymsByType are derived from it and must be updated in the same
     * step whenever an entry is replaced or removed.
     */
    private final Map<UUID, GymEntry> gymsByUUID = new ConcurrentHashMap<>();
    /**
     * Copies of gym tags that failed to load but carried an explicit LeagueId. method_75 writes
     * them back unchanged, and leagueMemberships refuses to answer while any are present.
     */
    private final List<class_2487> rejectedLeagueEntries = new ArrayList<>();
    /**
     * Owner to gym ids. Sets are removed once empty, so a missing key means the owner has no
     * indexed gyms.
     */
    private final Map<UUID, Set<UUID>> gymsByOwner = new ConcurrentHashMap<>();
    /**
     * Pre-filled with one set for every GymType by the constructor, so get(type) on this map never
     * returns null.
     */
    private final Map<GymType, Set<UUID>> gymsByType = new ConcurrentHashMap<>();

    /**
     * Points owed to each player until claimPendingRewards removes them; additions saturate at
     * Integer.MAX_VALUE.
     */
    private final Map<UUID, Integer> pendingRewards = new ConcurrentHashMap<>();
    /**
     * At most one anchor per gym; load ignores anchors whose gym is not registered.
     */
    private final Map<UUID, AnchorInfo> gymAnchors = new ConcurrentHashMap<>();
    /**
     * Latest metrics per gym; entries from an earlier week are rolled over when read or updated.
     */
    private final Map<UUID, GymMetrics> gymMetrics = new ConcurrentHashMap<>();
    /**
     * Players already counted in the current week's unique-player figure; the set is dropped on
     * week rollover so the same player counts again in the next week.
     */
    private final Map<UUID, Set<UUID>> metricWeekPlayers = new ConcurrentHashMap<>();
    /**
     * Running creator earnings per gym; only persisted inside that gym's metrics tag.
     */
    private final Map<UUID, Integer> creatorEarningsGenerated = new ConcurrentHashMap<>();
    /**
     * Mutable per-gym state. Most lookups treat a missing state as "nothing stored", and load
     * gives every registered gym one.
     */
    private final Map<UUID, GymOperationalState> operationalStates = new ConcurrentHashMap<>();
    /**
     * migrateLegacyState does nothing once the stored version has reached this value.
     */
    private static final int LEGACY_STATE_MIGRATION_VERSION = 2;
    private int legacyStateMigrationVersion;
    /**
     * Persisted flag read and written only through hasBlockEntityDataMigrated and
     * setBlockEntityDataMigrated.
     */
    private boolean blockEntityDataMigrated;

    /**
     * Teleport anchor of a gym; a negative cost is clamped, so -5 becomes 0.
     */
    public static record AnchorInfo(class_2960 dimension, class_2338 position, int teleportCost) {
        public AnchorInfo {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(position, "position");
            position = position.method_10062();
            teleportCost = Math.max(0, teleportCost);
        }

        public class_2487 toNbt() {
            class_2487 tag = new class_2487();
            tag.method_10582("Dimension", this.dimension.toString());
            tag.method_10544("Pos", this.position.method_10063());
            tag.method_10569("Cost", this.teleportCost);
            return tag;
        }

        public static AnchorInfo fromNbt(class_2487 tag) {
            return new AnchorInfo(
                    class_2960.method_60654(tag.method_10558("Dimension")),
                    class_2338.method_10092(tag.method_10537("Pos")),
                    tag.method_10550("Cost"));
        }
    }

    /**
     * Seeding every type set up front lets addToIndexes, removeFromIndexes and getGymCountByType
     * call gymsByType.get without a null check.
     */
    public GymRegistrySavedData() {
        for (GymType type : GymType.values()) {
            this.gymsByType.put(type, ConcurrentHashMap.newKeySet());
        }
    }

    /**
     * Skips controllers whose method_10997 is null or whose gym UUID is not set; otherwise it
     * rebuilds the entry from the controller's current owner, name, type, position and league,
     * keeping any existing operational state.
     */
    public void registerGym(GymControllerBlockEntity controller) {
        if (controller.method_10997() == null) {
            return;
        }
        UUID gymUUID = controller.getGymUUID();
        if (gymUUID == null) {
            Constants.LOG.warn("[GymRegistry] Skipped registration for controller at {} — gymUUID not initialized",
                    controller.method_11016());
            return;
        }
        // The old entry must leave the indexes first, because its owner or type may differ from
        // the new one and would otherwise leave a stale id behind.
        GymEntry oldEntry = this.gymsByUUID.get(gymUUID);
        if (oldEntry != null) {
            removeFromIndexes(oldEntry);
        }

        GymEntry newEntry = new GymEntry(
                gymUUID,
                controller.getOwnerUUID(),
                controller.getLeagueDisplayName(),
                controller.getGymType(),
                controller.method_10997().method_27983().method_29177(),
                controller.method_11016(),
                controller.getLeagueId());

        this.gymsByUUID.put(gymUUID, newEntry);
        // Reusing the existing state keeps cooldowns, badge data, timers and reset epoch across
        // re-registration.
        GymOperationalState operational = this.operationalStates.computeIfAbsent(
                gymUUID, ignored -> new GymOperationalState());
        // Cooldowns are cleared only when the owner actually changes; an old owner of null and a
        // new non-null owner also counts as a change.
        clearCooldownsOnOwnerChange(gymUUID, operational,
                oldEntry != null ? oldEntry.ownerUUID() : null, newEntry.ownerUUID());
        long now = System.currentTimeMillis();
        // createdAt is set once, on the first registration that finds it still at zero.
        if (operational.createdAt == 0L) {
            operational.createdAt = now;
        }
        // The classification timestamp moves on first registration or when the type differs from
        // the previous entry.
        if (oldEntry == null || oldEntry.gymType() != newEntry.gymType()) {
            operational.classificationChangedAt = now;
        }
        // Registering a gym clears any orphan mark, so a gym orphaned by resolveGym becomes
        // visible again in owner and name queries.
        operational.orphaned = false;
        operational.orphanedTimestamp = 0L;
        addToIndexes(newEntry);

        this.method_80();
        Constants.LOG.debug("Registered gym {} at {}", newEntry.displayName(), newEntry.position());
    }

    /**
     * Removes the gym and every record keyed by its UUID: indexes, anchor, metrics, weekly
     * players, earnings and operational state. Pending rewards are keyed by player and stay
     * untouched, and nothing happens for an unknown UUID.
     */
    public void unregisterGym(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        GymEntry entry = this.gymsByUUID.remove(gymUUID);
        if (entry != null) {
            removeFromIndexes(entry);

            // unregisterAnchor calls method_80 itself when an anchor existed; the call below
            // covers the remaining removals.
            this.unregisterAnchor(gymUUID);
            this.gymMetrics.remove(gymUUID);
            this.metricWeekPlayers.remove(gymUUID);
            this.creatorEarningsGenerated.remove(gymUUID);
            this.operationalStates.remove(gymUUID);
            this.method_80();
            Constants.LOG.debug("Unregistered gym {} from registry", entry.displayName());
        }
    }

    /**
     * Replaces any earlier anchor of the gym; this does not check that the gym is registered,
     * though load later drops anchors of unknown gyms.
     */
    public void registerAnchor(UUID gymUUID, AnchorInfo anchor) {
        if (gymUUID == null || anchor == null) {
            return;
        }
        this.gymAnchors.put(gymUUID, anchor);
        this.method_80();
        Constants.LOG.debug("Registered anchor for gym {} at {}", gymUUID, anchor.position());
    }

    public void unregisterAnchor(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        AnchorInfo removed = this.gymAnchors.remove(gymUUID);
        if (removed != null) {
            this.method_80();
            Constants.LOG.debug("Unregistered anchor for gym {} at {}", gymUUID, removed.position());
        }
    }

    /**
     * Removes the anchor only if it is still the one at the given dimension and position, for
     * example when a specific anchor block is broken after the gym has moved its anchor elsewhere.
     * The two-argument remove also fails if another thread replaced the anchor between the get and
     * the remove; the method then returns false.
     */
    public boolean unregisterAnchor(UUID gymUUID, class_2960 dimension, class_2338 position) {
        if (gymUUID == null || dimension == null || position == null) {
            return false;
        }
        AnchorInfo current = this.gymAnchors.get(gymUUID);
        if (current == null || !current.dimension().equals(dimension)
                || !current.position().equals(position)
                || !this.gymAnchors.remove(gymUUID, current)) {
            return false;
        }
        this.method_80();
        Constants.LOG.debug("Unregistered anchor for gym {} at {}", gymUUID, position);
        return true;
    }

    public AnchorInfo getAnchorForGym(UUID gymUUID) {
        if (gymUUID == null) {
            return null;
        }
        return this.gymAnchors.get(gymUUID);
    }

    public boolean hasAnchor(UUID gymUUID) {
        return gymUUID != null && this.gymAnchors.containsKey(gymUUID);
    }

    /**
     * Produces one Membership per registered gym, including UNREGISTERED gyms whose leagueId is
     * null. It throws while any gym tag was rejected during load, so memberships are never built
     * from a partial set.
     */
    public List<LeagueCatalog.Membership> leagueMemberships() {
        if (!rejectedLeagueEntries.isEmpty()) {
            throw new IllegalStateException(
                    "Registry contains " + rejectedLeagueEntries.size()
                            + " invalid explicit league memberships; repair saved data before startup");
        }
        return this.gymsByUUID.values().stream()
                .map(entry -> new LeagueCatalog.Membership(entry.gymType(), entry.leagueId()))
                .toList();
    }

    /**
     * Throws for an unknown gym. The replacement entry is built first, so an invalid type and
     * league pair throws before anything changes; updateGymMetadata then refreshes indexes and
     * timestamps, and the final put stores the entry carrying the requested leagueId.
     */
    public void assignLeague(UUID gymUUID, class_2960 leagueId, GymType type) {
        GymEntry old = this.gymsByUUID.get(gymUUID);
        if (old == null) {
            throw new IllegalArgumentException("Gym is missing from registry");
        }
        GymEntry replacement = new GymEntry(
                gymUUID, old.ownerUUID(), old.displayName(), type,
                old.dimension(), old.position(), leagueId);
        this.updateGymMetadata(
                gymUUID, old.ownerUUID(), old.displayName(), type,
                old.dimension(), old.position());
        this.gymsByUUID.put(gymUUID, replacement);
        this.method_80();
    }

    /**
     * Does nothing for a null or unknown UUID or when the type is unchanged. The new entry comes
     * from the six-argument constructor, so its league becomes the default for newType; the owner
     * index needs no change because the owner stays the same.
     */
    public void updateGymType(UUID gymUUID, GymType newType) {
        if (gymUUID == null) {
            return;
        }
        GymEntry oldEntry = this.gymsByUUID.get(gymUUID);
        if (oldEntry != null && oldEntry.gymType() != newType) {
            // Only the type index is touched here, because owner and UUID are unchanged.
            this.gymsByType.get(oldEntry.gymType()).remove(gymUUID);
            GymEntry newEntry = new GymEntry(
                    oldEntry.gymUUID(),
                    oldEntry.ownerUUID(),
                    oldEntry.displayName(),
                    newType,
                    oldEntry.dimension(),
                    oldEntry.position());

            this.gymsByUUID.put(gymUUID, newEntry);
            this.gymsByType.get(newType).add(gymUUID);
            GymOperationalState operational = this.operationalStates.computeIfAbsent(
                    gymUUID, ignored -> new GymOperationalState());
            long now = System.currentTimeMillis();
            if (operational.createdAt == 0L) {
                operational.createdAt = now;
            }
            operational.classificationChangedAt = now;
            this.method_80();
        }
    }

    /**
     * Returns silently when any argument except ownerUUID is null. The existing league is kept
     * only if the type is unchanged; a type change resets it to the default league of the new
     * type.
     */
    public void updateGymMetadata(UUID gymUUID, UUID ownerUUID, String displayName,
            GymType gymType, class_2960 dimension, class_2338 position) {
        if (gymUUID == null || displayName == null || gymType == null
                || dimension == null || position == null) {
            return;
        }
        GymEntry oldEntry = this.gymsByUUID.get(gymUUID);
        if (oldEntry != null) {
            removeFromIndexes(oldEntry);
        }
        GymEntry updated = new GymEntry(
                gymUUID, ownerUUID, displayName, gymType, dimension, position.method_10062(),
                oldEntry != null && oldEntry.gymType() == gymType
                        ? oldEntry.leagueId()
                        : LeagueCatalog.defaultId(gymType));

        this.gymsByUUID.put(gymUUID, updated);
        GymOperationalState operational = this.operationalStates.computeIfAbsent(
                gymUUID, ignored -> new GymOperationalState());
        clearCooldownsOnOwnerChange(gymUUID, operational,
                oldEntry != null ? oldEntry.ownerUUID() : null, ownerUUID);
        long now = System.currentTimeMillis();
        if (operational.createdAt == 0L) {
            operational.createdAt = now;
        }
        if (oldEntry == null || oldEntry.gymType() != gymType) {
            operational.classificationChangedAt = now;
        }
        addToIndexes(updated);
        this.method_80();
    }

    /**
     * Clears all player cooldowns of a gym when its owner changes, so the new
     * owner does not inherit them.
     */
    private static void clearCooldownsOnOwnerChange(UUID gymUUID, GymOperationalState state,
            UUID previousOwner, UUID newOwner) {
        if (Objects.equals(previousOwner, newOwner) || state.cooldowns.isEmpty()) {
            return;
        }
        int cleared = state.cooldowns.size();
        state.cooldowns.clear();
        Constants.LOG.info("[GymRegistry] Ownership change on gym {} (prev={} new={}); "
                + "cleared {} inherited cooldowns", gymUUID, previousOwner, newOwner, cleared);
    }

    /**
     * Ownerless gyms are tracked only in the type index.
     */
    private void addToIndexes(GymEntry entry) {
        if (entry.ownerUUID() != null) {
            this.gymsByOwner.computeIfAbsent(entry.ownerUUID(), k -> ConcurrentHashMap.newKeySet())
                    .add(entry.gymUUID());
        }
        this.gymsByType.get(entry.gymType()).add(entry.gymUUID());
    }

    /**
     * Drops the owner's set when it becomes empty, keeping the rule that gymsByOwner holds no
     * empty sets.
     */
    private void removeFromIndexes(GymEntry entry) {
        if (entry.ownerUUID() != null) {
            Set<UUID> ownerGyms = this.gymsByOwner.get(entry.ownerUUID());
            if (ownerGyms != null) {
                ownerGyms.remove(entry.gymUUID());
                if (ownerGyms.isEmpty()) {
                    this.gymsByOwner.remove(entry.ownerUUID());
                }
            }
        }
        this.gymsByType.get(entry.gymType()).remove(entry.gymUUID());
    }

    /**
     * Returns the owner's non-orphaned gyms in no defined order; ids whose entry is no longer in
     * gymsByUUID are filtered out instead of producing null elements.
     */
    public List<GymEntry> getGymsByOwner(UUID ownerUUID) {
        Set<UUID> gymIds = this.gymsByOwner.get(ownerUUID);
        if (gymIds == null || gymIds.isEmpty()) {
            return Collections.emptyList();
        }
        return gymIds.stream()
                .filter(gymUUID -> !this.isOrphaned(gymUUID))
                .map(this.gymsByUUID::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Returns the owned, non-orphaned gym in the given dimension with the smallest method_10262
     * value to pos, as long as that value does not exceed 2500.0. Ties are broken by the smaller
     * UUID; with two gyms at 16.0, the one whose UUID compares lower is returned.
     */
    public GymEntry getNearestOwnedGym(UUID ownerUUID, class_2960 dimension, class_2338 pos) {
        List<GymEntry> owned = this.getGymsByOwner(ownerUUID);
        if (owned.isEmpty()) {
            return null;
        }
        GymEntry nearest = null;
        // 2500.0 is SEARCH_RADIUS squared (50 × 50); values above it never replace the starting
        // bound.
        double nearestDist = 2500.0;
        for (GymEntry entry : owned) {
            if (!entry.dimension().equals(dimension)) {
                continue;
            }
            double dist = entry.position().method_10262(pos);
            // A value of exactly 2500.0 is accepted through the tie branch while nearest is still
            // null, so the cutoff is inclusive.
            if (dist < nearestDist
                    || (dist == nearestDist && (nearest == null
                            || entry.gymUUID().compareTo(nearest.gymUUID()) < 0))) {
                nearestDist = dist;
                nearest = entry;
            }
        }
        return nearest;
    }

    /**
     * Lists non-orphaned REGISTERED gyms first, then SANCTIONED ones; the order inside each group
     * follows set iteration and is not defined. UNREGISTERED gyms are never included.
     */
    public List<GymEntry> getRegisteredGyms() {
        List<GymEntry> result = new ArrayList<>();
        for (UUID gymId : this.gymsByType.get(GymType.REGISTERED)) {
            GymEntry entry = this.gymsByUUID.get(gymId);
            if (entry != null && !this.isOrphaned(gymId)) {
                result.add(entry);
            }
        }
        for (UUID gymId : this.gymsByType.get(GymType.SANCTIONED)) {
            GymEntry entry = this.gymsByUUID.get(gymId);
            if (entry != null && !this.isOrphaned(gymId)) {
                result.add(entry);
            }
        }
        return result;
    }

    public GymEntry getGym(UUID gymUUID) {
        if (gymUUID == null) {
            return null;
        }
        return this.gymsByUUID.get(gymUUID);
    }

    /** Returns the badge id assigned to the gym, or null if none is set. */
    public class_2960 getGymBadgeId(UUID gymUUID) {
        // An empty badgeId string is the stored form of "no badge", so blank values and missing
        // states both yield null.
        if (gymUUID == null) {
            return null;
        }
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null || state.badgeId.isBlank()) {
            return null;
        }
        return class_2960.method_12829(state.badgeId);
    }

    /** Stores the badge assignment; null unsets it. */
    public void setGymBadgeId(UUID gymUUID, class_2960 badgeId) {
        // Does nothing when the gym has no operational state. Ids longer than 256 characters
        // throw, a null id stores the empty string, and method_80 runs only when the stored value
        // changes.
        if (gymUUID == null) {
            return;
        }
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null) {
            return;
        }

        if (badgeId != null && badgeId.toString().length() > 256) {
            throw new IllegalArgumentException("badge id must not exceed 256 characters");
        }

        String next = badgeId == null ? "" : badgeId.toString();
        if (state.badgeId.equals(next)) {
            return;
        }
        state.badgeId = next;
        this.method_80();
    }

    /**
     * Missing UUIDs and states report generation 1, and stored values are clamped: 0 reads as 1,
     * and 2,000,000 reads as 1,000,000.
     */
    public int getBadgeGeneration(UUID gymUUID) {
        if (gymUUID == null) {
            return 1;
        }
        GymOperationalState state = this.operationalStates.get(gymUUID);
        return state == null ? 1 : Math.max(1, Math.min(MAX_BADGE_GENERATION, state.badgeGeneration));
    }

    /**
     * Compare-and-increment, synchronized with the other epoch-style methods. Example: with
     * generation 3, expected 3 gives BUMPED with 4, expected 2 gives STALE with 3, and at
     * 1,000,000 it gives AT_MAX without change. A missing gym or state is always STALE.
     */
    public synchronized BadgeGenerationBump tryBumpBadgeGeneration(
            UUID gymUUID, int expectedGeneration) {
        if (gymUUID == null) {
            return new BadgeGenerationBump(BadgeGenerationBumpStatus.STALE, 1);
        }
        GymOperationalState state = this.operationalStates.get(gymUUID);
        // The comparison uses the clamped value, so a stored out-of-range generation is matched as
        // 1 or MAX_BADGE_GENERATION.
        int current = state == null ? 1 : this.getBadgeGeneration(gymUUID);
        if (state == null || current != expectedGeneration) {
            return new BadgeGenerationBump(BadgeGenerationBumpStatus.STALE, current);
        }
        if (current >= MAX_BADGE_GENERATION) {
            return new BadgeGenerationBump(BadgeGenerationBumpStatus.AT_MAX, current);
        }
        state.badgeGeneration = current + 1;
        this.method_80();
        return new BadgeGenerationBump(BadgeGenerationBumpStatus.BUMPED, state.badgeGeneration);
    }

    public enum BadgeGenerationBumpStatus {
        BUMPED, STALE, AT_MAX
    }

    public record BadgeGenerationBump(BadgeGenerationBumpStatus status, int generation) {}

    /**
     * Display names are compared trimmed and case-insensitively against every
     * gym except the excluded one.
     */
    public boolean isDisplayNameAvailable(String displayName, UUID excludedGymUUID) {
        // An invalid name is never available. Orphaned gyms still hold their names here, and a
        // null excludedGymUUID excludes no gym because equals(null) is false.
        if (!isValidDisplayName(displayName)) {
            return false;
        }
        String normalized = displayName.strip();
        return this.gymsByUUID.values().stream()
                .noneMatch(entry -> !entry.gymUUID().equals(excludedGymUUID)
                        && entry.displayName().equalsIgnoreCase(normalized));
    }

    /**
     * Example: "   " strips to empty and is invalid, and a name of 129 characters after stripping
     * is invalid, while surrounding spaces alone do not count toward the limit.
     */
    public static boolean isValidDisplayName(String displayName) {
        if (displayName == null) {
            return false;
        }
        String normalized = displayName.strip();
        return !normalized.isEmpty() && normalized.length() <= MAX_DISPLAY_NAME_LENGTH;
    }

    public static int getSearchRadius() {
        return SEARCH_RADIUS;
    }

    public boolean hasGym(UUID gymUUID) {
        if (gymUUID == null) {
            return false;
        }
        return this.gymsByUUID.containsKey(gymUUID);
    }

    public int getGymCount() {
        return this.gymsByUUID.size();
    }

    public int getGymCountByType(GymType type) {
        return this.gymsByType.get(type).size();
    }

    /**
     * Reuses the nearest orphaned gym whose claim radius covers the position, keeping its UUID,
     * name, type, league and remaining state while taking the new owner and position. If none
     * covers it, a new UNREGISTERED gym named "Gym " plus the first 8 UUID characters is created.
     * The returned UUID is the one the controller should adopt.
     */
    public UUID registerOrReclaimGym(class_2338 position, class_5321<class_1937> dimension, UUID ownerUUID) {
        UUID existingId = this.findOrphanedGymNear(position, dimension);
        if (existingId != null) {
            GymEntry previous = this.gymsByUUID.get(existingId);
            GymOperationalState state = this.operationalStates.computeIfAbsent(
                    existingId, ignored -> new GymOperationalState());
            UUID previousOwner = previous != null ? previous.ownerUUID() : null;
            boolean ownerChanging = !java.util.Objects.equals(previousOwner, ownerUUID);
            // Same rule as clearCooldownsOnOwnerChange: players' cooldowns survive a reclaim only
            // when the owner stays the same.
            if (ownerChanging && !state.cooldowns.isEmpty()) {
                int cleared = state.cooldowns.size();
                state.cooldowns.clear();
                Constants.LOG.info("[GymRegistry] Reclaim ownership change on gym {} (prev={} new={}); "
                        + "cleared {} inherited cooldowns",
                        existingId, previousOwner, ownerUUID, cleared);
            }
            // previous can only be null if the entry disappeared after findOrphanedGymNear chose
            // it; the orphan flag is still cleared in that case.
            if (previous != null) {
                removeFromIndexes(previous);
                GymEntry reclaimed = new GymEntry(
                        existingId,
                        ownerUUID,
                        previous.displayName(),
                        previous.gymType(),
                        dimension.method_29177(),
                        position,
                        previous.leagueId());
                this.gymsByUUID.put(existingId, reclaimed);
                this.addToIndexes(reclaimed);
            }
            state.orphaned = false;
            state.orphanedTimestamp = 0L;
            this.method_80();
            Constants.LOG.info("[GymRegistry] Reclaimed orphaned gym {} at {}", (Object) existingId, (Object) position);
            return existingId;
        }
        // A fresh gym starts with createdAt and classificationChangedAt equal, and no league
        // because it is UNREGISTERED.
        UUID gymUUID = UUID.randomUUID();
        GymEntry entry = new GymEntry(
                gymUUID, ownerUUID, "Gym " + gymUUID.toString().substring(0, 8),
                GymType.UNREGISTERED, dimension.method_29177(), position);
        this.gymsByUUID.put(gymUUID, entry);
        GymOperationalState operational = new GymOperationalState();
        operational.createdAt = System.currentTimeMillis();
        operational.classificationChangedAt = operational.createdAt;
        this.operationalStates.put(gymUUID, operational);
        this.addToIndexes(entry);
        this.method_80();
        Constants.LOG.info("[GymRegistry] Registered new gym {} at {}", gymUUID, position);
        return gymUUID;
    }

    /**
     * Keeps the entry, anchor, metrics and cooldowns; only the orphan flag and its timestamp
     * change. Orphans are hidden from owner and name queries, skipped by tickAutoResets, and
     * either reclaimed by registerOrReclaimGym or removed by pruneExpiredOrphansAndGetIds.
     */
    public void markOrphan(UUID gymUUID) {
        GymEntry entry = this.gymsByUUID.get(gymUUID);
        if (entry == null) {
            return;
        }
        GymOperationalState state = this.operationalStates.computeIfAbsent(gymUUID, ignored -> new GymOperationalState());
        state.orphaned = true;
        state.orphanedTimestamp = System.currentTimeMillis();

        this.method_80();
        Constants.LOG.info("[GymRegistry] Gym {} orphaned at {} with {} active cooldown(s)",
                gymUUID, entry.position(), state.cooldowns.size());
    }

    public boolean isOrphaned(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        return state != null && state.orphaned;
    }

    /**
     * Searches orphaned gyms in the same dimension. Each gym's own claim radius, from claimRadius
     * with the default buffer, is squared and compared to method_10262; with a radius of 10,
     * values up to 100 qualify. The smallest value wins and ties go to the smaller UUID.
     */
    public UUID findOrphanedGymNear(class_2338 position, class_5321<class_1937> dimension) {
        GymEntry nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (GymEntry entry : this.gymsByUUID.values()) {
            if (!entry.dimension().equals(dimension.method_29177())) {
                continue;
            }
            GymOperationalState state = this.operationalStates.get(entry.gymUUID());
            if (state == null || !state.orphaned) {
                continue;
            }
            double radius = state.claimRadius(entry.position(), DEFAULT_ORPHAN_RADIUS_BUFFER);
            double distance = position.method_10262(entry.position());
            if (distance <= radius * radius
                    && (nearest == null || Double.compare(distance, nearestDistance) < 0
                            || (Double.compare(distance, nearestDistance) == 0
                                    && entry.gymUUID().compareTo(nearest.gymUUID()) < 0))) {
                nearest = entry;
                nearestDistance = distance;
            }
        }
        return nearest == null ? null : nearest.gymUUID();
    }

    /**
     * Ignored for gyms without state or a null player. A duration of zero or less removes the
     * cooldown; otherwise the expiry is now plus the duration, so 500 ms at time 1000 stores 1500.
     */
    public void setCooldown(UUID gymUUID, UUID playerUUID, long durationMs) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null || playerUUID == null) {
            return;
        }
        if (durationMs <= 0L) {
            if (state.cooldowns.remove(playerUUID) != null) {
                this.method_80();
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Saturates instead of overflowing: a duration near Long.MAX_VALUE stores Long.MAX_VALUE
        // rather than wrapping to a negative expiry.
        long expiry = durationMs > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + durationMs;
        state.cooldowns.put(playerUUID, expiry);

        this.method_80();
    }

    public boolean hasCooldown(UUID gymUUID, UUID playerUUID) {
        return this.getRemainingCooldownMs(gymUUID, playerUUID) > 0L;
    }

    /**
     * Remaining time is expiry minus now, floored at zero; expired entries stay in the map until a
     * prune removes them.
     */
    public long getRemainingCooldownMs(UUID gymUUID, UUID playerUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null || playerUUID == null) {
            return 0L;
        }
        Long expiry = state.cooldowns.get(playerUUID);
        return expiry == null ? 0L : Math.max(0L, expiry - System.currentTimeMillis());
    }

    public void clearCooldown(UUID gymUUID, UUID playerUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state != null && state.cooldowns.remove(playerUUID) != null) {
            this.method_80();
        }
    }

    /**
     * Prunes expired cooldowns before counting, so the number reflects only cooldowns still
     * running.
     */
    public int getCooldownCount(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null) {
            return 0;
        }
        if (state.pruneExpiredCooldowns(System.currentTimeMillis()) > 0) {
            this.method_80();
        }
        return state.cooldowns.size();
    }

    /**
     * Collects remaining milliseconds for every gym where the player has an unexpired cooldown,
     * orphaned gyms included; it reads without pruning.
     */
    public Map<UUID, Long> getPlayerCooldowns(UUID playerUUID) {
        Map<UUID, Long> result = new java.util.HashMap<>();
        long now = System.currentTimeMillis();
        this.operationalStates.forEach((gymUUID, state) -> {
            Long expiry = state.cooldowns.get(playerUUID);
            if (expiry != null && expiry > now) {
                result.put(gymUUID, expiry - now);
            }

        });
        return result;
    }

    public void pruneAllExpiredCooldowns() {
        this.pruneAllExpiredCooldowns(System.currentTimeMillis());
    }

    /**
     * Takes the clock value as a parameter and returns how many expired cooldowns were removed
     * across all gyms; method_80 runs only if at least one was removed.
     */
    int pruneAllExpiredCooldowns(long now) {
        int removed = this.operationalStates.values().stream()
                .mapToInt(state -> state.pruneExpiredCooldowns(now))
                .sum();
        if (removed > 0) {
            this.method_80();
        }
        return removed;
    }

    /**
     * Replaces the whole set; these positions are what hasBattleInProgress matches against busy
     * spawners.
     */
    public void updateLinkedBlocks(UUID gymUUID, Set<class_2338> linkedPositions) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null) {
            return;
        }
        state.linkedBlockPositions.clear();
        state.linkedBlockPositions.addAll(linkedPositions);
        this.method_80();
    }

    public Set<class_2338> getLinkedBlockPositions(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        // Returns an immutable copy, so callers cannot change the stored set and later updates do
        // not show through.
        return state == null ? Set.of() : Set.copyOf(state.linkedBlockPositions);
    }

    /**
     * Clears every resetInProgress flag without touching resetEpoch, so a later endReset carrying
     * the current epoch still matches.
     */
    public void clearStaleResetFlags() {
        int cleared = 0;
        for (GymOperationalState state : this.operationalStates.values()) {
            if (state.resetInProgress) {
                state.resetInProgress = false;
                cleared++;
            }
        }
        if (cleared > 0) {
            this.method_80();
            Constants.LOG.info("[GymRegistry] Cleared {} stale reset-in-progress flag(s)", (Object) cleared);
        }
    }

    /**
     * For each non-orphaned gym with a state, a reset is due when the armed timer has passed, a
     * pending retry is flagged, or the idle timeout has expired. Busy spawner positions are
     * fetched at most once per call and only when some gym is due; a gym whose linked blocks host
     * a running battle is skipped.
     */
    public void tickAutoResets(MinecraftServer server) {
        long now = System.currentTimeMillis();
        LeagueConfigSnapshot config = LeagueConfig.get();
        // Minutes to milliseconds: 30 minutes becomes 1,800,000 ms, and a value of 0 disables the
        // idle trigger through the check below.
        long idleTimeoutMs = config.getGymIdleTimeoutMinutes() * 60L * 1000L;
        Set<class_4208> busySpawners = null;

        for (Map.Entry<UUID, GymEntry> entry : this.gymsByUUID.entrySet()) {
            UUID gymUUID = entry.getKey();
            GymOperationalState state = this.operationalStates.get(gymUUID);
            if (state == null || state.orphaned) {
                continue;
            }

            boolean fixedTimerDue = state.autoResetDueAt > 0L && state.autoResetDueAt <= now;
            boolean pendingRetry = state.pendingAutoReset;
            // The idle trigger needs recorded activity and no armed fixed timer, so an armed timer
            // always takes precedence over idle resets.
            boolean idleTimeoutDue = config.isAutoResetOnIdle()
                    && idleTimeoutMs > 0L
                    && state.lastActivityAt > 0L
                    && state.autoResetDueAt == 0L
                    && now - state.lastActivityAt > idleTimeoutMs;
            if (!fixedTimerDue && !pendingRetry && !idleTimeoutDue) {
                continue;
            }

            if (busySpawners == null) {
                busySpawners = GymBattleActivity.busySpawnerPositions(server);
            }
            if (hasBattleInProgress(entry.getValue(), state, busySpawners)) {
                if (idleTimeoutDue) {
                    // A running battle counts as activity, so the idle timeout restarts.
                    state.lastActivityAt = now;
                    this.method_80();
                }
                continue;
            }

            // When several triggers hold, the reason follows this precedence: scheduled, then
            // pending, then idle.
            String reason = fixedTimerDue ? "scheduled" : pendingRetry ? "pending" : "idle";
            // Only a purely idle trigger refreshes activity here; scheduled and pending resets
            // leave their own flags for scheduleAutoReset and the controller to settle.
            if (idleTimeoutDue && !fixedTimerDue && !pendingRetry) {
                // Suppress repeats until a real interaction refreshes activity.
                state.lastActivityAt = now;
                this.method_80();
            }
            this.scheduleAutoReset(server, entry.getValue(), state, reason);
        }
    }

    /**
     * A battle counts only if a busy spawner is in the gym's dimension and at one of its linked
     * block positions.
     */
    private static boolean hasBattleInProgress(
            GymEntry entry,
            GymOperationalState state,
            Set<class_4208> busySpawners) {
        for (class_4208 bp : busySpawners) {
            if (bp.comp_2207().method_29177().equals(entry.dimension())
                    && state.linkedBlockPositions.contains(bp.comp_2208())) {
                return true;
            }
        }
        return false;
    }

    private void scheduleAutoReset(MinecraftServer server, GymEntry entry,
            GymOperationalState state, String reason) {
        // Rebuilds the level key from the stored dimension id; a dimension that is not available
        // logs a warning and leaves the timers as they are.
        class_5321<class_1937> dim = class_5321.method_29179(class_7924.field_41223,
                entry.dimension());
        class_3218 level = server.method_3847(dim);
        if (level == null) {
            Constants.LOG.warn("[AutoReset] Cannot reset gym {} - dimension unavailable", entry.gymUUID());
            return;
        }

        // When method_8477 is false for the controller position, the reset turns into a pending
        // retry with the timer cleared, so later ticks retry it with the reason "pending".
        if (!level.method_8477(entry.position())) {
            state.pendingAutoReset = true;
            state.autoResetDueAt = 0L;
            this.method_80();
            return;
        }
        class_2586 blockEntity = level.method_8321(entry.position());
        // Only a GymControllerBlockEntity at the stored position receives initiateAutoReset; the
        // pending flag and timer are not changed here in either branch.
        if (blockEntity instanceof GymControllerBlockEntity controller) {
            Constants.LOG.info("[AutoReset] Triggering {} reset for gym {} at {}",
                    reason, entry.gymUUID(), entry.position());
            controller.initiateAutoReset(reason);
        } else {
            Constants.LOG.warn("[AutoReset] Missing controller for gym {} at {}",
                    entry.gymUUID(), entry.position());
        }
    }

    /**
     * A negative delay is treated as zero, so the reset is due at once; a delay that would
     * overflow saturates at Long.MAX_VALUE. Arming also drops any pending retry.
     */
    public void armAutoReset(UUID gymUUID, long delayMs) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null) {
            return;
        }
        long now = System.currentTimeMillis();
        state.autoResetDueAt = delayMs > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + Math.max(0L, delayMs);
        state.pendingAutoReset = false;
        this.method_80();
    }

    /**
     * Clears both the fixed timer and any pending retry; the idle trigger stays possible while
     * lastActivityAt is set.
     */
    public void disarmAutoReset(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null) {
            return;
        }
        state.autoResetDueAt = 0L;
        state.pendingAutoReset = false;
        this.method_80();
    }

    /** Checks out a unique reset attempt, or returns -1 if a reset is already running. */
    public synchronized long beginReset(UUID gymUUID) {
        // Example: with epoch 4 and no reset running, the epoch becomes 5 and 5 is returned. A gym
        // without state also yields -1.
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null || state.resetInProgress) {
            return -1L;
        }
        state.resetEpoch++;
        state.resetInProgress = true;
        this.method_80();
        return state.resetEpoch;
    }

    /** Releases only the checkout created for the supplied reset attempt. */
    public synchronized void endReset(UUID gymUUID, long epoch) {
        // A mismatched epoch is ignored, so an older attempt can never release the flag held by a
        // newer one.
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state == null || state.resetEpoch != epoch) {
            return;
        }
        state.resetInProgress = false;
        this.method_80();
    }

    /**
     * True while no later beginReset has happened for the gym, whether or not the reset is still
     * marked in progress.
     */
    public synchronized boolean isResetCurrent(UUID gymUUID, long epoch) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        return state != null && state.resetEpoch == epoch;
    }

    public synchronized boolean isResetInProgress(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        return state != null && state.resetInProgress;
    }

    /**
     * Sets the timestamp that starts the idle countdown checked by tickAutoResets.
     */
    public void updateActivity(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state != null) {
            state.lastActivityAt = System.currentTimeMillis();

            this.method_80();
        }
    }

    /** Disarms idle timeout without changing the scheduled full-reset timer. */
    public void clearIdleActivity(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        // method_80 runs only when a timestamp was actually set.
        if (state != null && state.lastActivityAt != 0L) {
            state.lastActivityAt = 0L;
            this.method_80();
        }
    }

    /**
     * Returns zero both when no timer is armed and when the armed time has already passed.
     */
    public long getTimeUntilReset(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        return state == null || state.autoResetDueAt == 0L
                ? 0L
                : Math.max(0L, state.autoResetDueAt - System.currentTimeMillis());
    }

    public boolean hasPendingAutoReset(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        return state != null && state.pendingAutoReset;
    }

    public void clearPendingAutoReset(UUID gymUUID) {
        GymOperationalState state = this.operationalStates.get(gymUUID);
        if (state != null && state.pendingAutoReset) {
            state.pendingAutoReset = false;
            this.method_80();
        }
    }

    /**
     * Iterates a copy of the entries because unregisterGym removes from operationalStates during
     * the loop. An orphan is removed only once no cooldown is still running, so orphans with live
     * cooldowns stay reclaimable until those expire.
     */
    public Set<UUID> pruneExpiredOrphansAndGetIds() {
        Set<UUID> pruned = new HashSet<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, GymOperationalState> entry : List.copyOf(this.operationalStates.entrySet())) {
            GymOperationalState state = entry.getValue();
            if (!state.orphaned) {
                continue;
            }
            state.pruneExpiredCooldowns(now);
            if (!state.hasActiveCooldowns(now)) {
                this.unregisterGym(entry.getKey());
                pruned.add(entry.getKey());
            }
        }
        if (!pruned.isEmpty()) {
            this.method_80();
            Constants.LOG.info("[GymRegistry] Pruned {} expired orphan(s)", pruned.size());
        }
        return pruned;
    }

    /**
     * Returns whether the gym existed before unregisterGym removed it.
     */
    public boolean removeGym(UUID gymUUID) {
        if (!this.gymsByUUID.containsKey(gymUUID)) {
            return false;
        }
        this.unregisterGym(gymUUID);
        return true;
    }

    public boolean hasBlockEntityDataMigrated() {
        return blockEntityDataMigrated;
    }

    public void setBlockEntityDataMigrated(boolean migrated) {
        this.blockEntityDataMigrated = migrated;
        this.method_80();
    }

    /**
     * Reading metrics from an earlier week rolls them over to the current week, stores the rolled
     * value and calls method_80, so this getter can write.
     */
    public GymMetrics getMetrics(UUID gymUUID) {
        if (gymUUID == null) {
            return null;
        }
        GymMetrics current = this.gymMetrics.get(gymUUID);
        if (current == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (current.epochWeekStart() == GymMetricsCalculator.epochWeekStart(now)) {
            return current;
        }
        GymMetrics rolled = this.metricsForCurrentWeek(gymUUID, now);
        this.gymMetrics.put(gymUUID, rolled);
        this.method_80();
        return rolled;
    }

    public Map<UUID, GymMetrics> getAllMetrics() {
        Map<UUID, GymMetrics> result = new HashMap<>();
        // Each gym goes through getMetrics, so stale weeks are rolled over and stored as a side
        // effect; the returned map is immutable.
        this.gymMetrics.keySet().forEach(gymUUID -> result.put(gymUUID, this.getMetrics(gymUUID)));
        return Map.copyOf(result);
    }

    /**
     * Metrics for gyms not in the registry are refused. put returns the previous value, and
     * method_80 runs only when that previous value differs from the new metrics.
     */
    public void updateMetrics(GymMetrics metrics) {
        Objects.requireNonNull(metrics, "metrics");
        if (!this.gymsByUUID.containsKey(metrics.gymUUID())) {
            Constants.LOG.warn("[GymRegistry] Refusing metrics for missing gym {}", metrics.gymUUID());
            return;
        }
        if (!metrics.equals(this.gymMetrics.put(metrics.gymUUID(), metrics))) {
            this.method_80();
        }
    }

    /**
     * Removes metrics, the weekly player set and earnings together, calling method_80 only if any
     * of the three existed.
     */
    public void removeMetrics(UUID gymUUID) {
        if (gymUUID == null) {
            return;
        }
        boolean changed = this.gymMetrics.remove(gymUUID) != null;
        changed |= this.metricWeekPlayers.remove(gymUUID) != null;
        changed |= this.creatorEarningsGenerated.remove(gymUUID) != null;
        if (changed) {
            this.method_80();
        }
    }

    /**
     * Starts from the current week's metrics, rolled over if needed, and adds one attempt with
     * saturation; the other figures carry over unchanged.
     */
    public void recordAttempt(UUID gymUUID) {
        if (gymUUID == null || !this.gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        long now = System.currentTimeMillis();
        GymMetrics current = this.metricsForCurrentWeek(gymUUID, now);
        GymMetrics updated = GymMetricsCalculator.calculate(
                gymUUID, saturatingAdd(current.weeklyAttempts(), 1),
                current.weeklyCompletions(), current.weeklyUniquePlayers(),
                current.totalCompletions(), current.lastCompletionAt(),
                current.dampedRankingScore(), now);
        this.gymMetrics.put(gymUUID, updated);
        this.method_80();
    }

    /**
     * A player adds to the unique count only the first time in a week, and attempts are raised to
     * at least the completion count: attempts 2 and completions 2 become 3 and 3. lastCompletionAt
     * becomes now and totals grow by one, saturating at Integer.MAX_VALUE.
     */
    public void recordCompletion(UUID gymUUID, UUID playerUUID) {
        if (gymUUID == null || !this.gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        long now = System.currentTimeMillis();
        GymMetrics current = this.metricsForCurrentWeek(gymUUID, now);
        Set<UUID> uniquePlayers = this.metricWeekPlayers.computeIfAbsent(
                gymUUID, ignored -> ConcurrentHashMap.newKeySet());
        int uniqueCount = current.weeklyUniquePlayers();
        if (playerUUID != null && uniquePlayers.add(playerUUID)) {
            uniqueCount = saturatingAdd(uniqueCount, 1);
        }
        int completions = saturatingAdd(current.weeklyCompletions(), 1);
        int attempts = Math.max(current.weeklyAttempts(), completions);
        GymMetrics updated = GymMetricsCalculator.calculate(
                gymUUID, attempts, completions, uniqueCount,
                saturatingAdd(current.totalCompletions(), 1), now,
                current.dampedRankingScore(), now);
        this.gymMetrics.put(gymUUID, updated);
        this.method_80();
    }

    /**
     * When the stored week differs from the week containing now, weekly attempts, completions and
     * unique players restart at zero while total completions, last completion time and damped
     * score carry over. The weekly player set is dropped here even though the rolled metrics are
     * stored by the caller.
     */
    private GymMetrics metricsForCurrentWeek(UUID gymUUID, long now) {
        GymMetrics current = this.gymMetrics.getOrDefault(gymUUID, GymMetrics.empty(gymUUID));
        long week = GymMetricsCalculator.epochWeekStart(now);
        if (current.epochWeekStart() == week) {
            return current;
        }
        this.metricWeekPlayers.remove(gymUUID);
        return GymMetricsCalculator.calculate(gymUUID, 0, 0, 0,
                current.totalCompletions(), current.lastCompletionAt(),
                current.dampedRankingScore(), now);
    }

    /** Imports historical metrics and creator earnings stored in block entities. */
    public void importLegacyBlockMetrics(UUID gymUUID, int weeklyCompletions,
            int weeklyUniquePlayers, int totalCompletions, long lastCompletionAt,
            int creatorEarnings) {
        // Ignored for unknown gyms. Existing metrics are never overwritten, with attempts seeded
        // as the larger of completions and unique players; earnings are only raised, never
        // lowered.
        if (gymUUID == null || !this.gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        GymMetrics current = this.gymMetrics.get(gymUUID);
        boolean changed = false;
        if (current == null) {
            long now = System.currentTimeMillis();
            current = GymMetricsCalculator.calculate(
                    gymUUID, Math.max(weeklyCompletions, weeklyUniquePlayers),
                    weeklyCompletions, weeklyUniquePlayers, totalCompletions,
                    lastCompletionAt, 0.0F, now);
            this.gymMetrics.put(gymUUID, current);
            changed = true;
        }
        if (creatorEarnings > this.creatorEarningsGenerated.getOrDefault(gymUUID, 0)) {
            this.creatorEarningsGenerated.put(gymUUID, creatorEarnings);
            changed = true;
        }
        if (changed) {
            this.method_80();
        }
    }

    public int getCreatorEarningsGenerated(UUID gymUUID) {
        return gymUUID == null ? 0 : this.creatorEarningsGenerated.getOrDefault(gymUUID, 0);
    }

    /**
     * Creates an empty metrics entry if none exists, because method_75 writes earnings only inside
     * metric tags and would otherwise not persist them. Non-positive points and unknown gyms are
     * ignored.
     */
    public void addCreatorEarningsGenerated(UUID gymUUID, int points) {
        if (gymUUID == null || points <= 0 || !this.gymsByUUID.containsKey(gymUUID)) {
            return;
        }
        this.gymMetrics.computeIfAbsent(gymUUID, GymMetrics::empty);
        this.creatorEarningsGenerated.merge(
                gymUUID, points, GymRegistrySavedData::saturatingAdd);
        this.method_80();
    }

    /** Migrates legacy gym state; does nothing once a migration completed without rejections. */
    public int migrateLegacyState(LegacyGymStateSavedData legacyState) {
        Objects.requireNonNull(legacyState, "legacyState");
        return this.migrateLegacyState(
                legacyState.records(), legacyState.rejectedRecordCount());
    }

    public int migrateLegacyState(Collection<LegacyGymRecord> legacyGyms) {
        return this.migrateLegacyState(legacyGyms, 0);
    }

    /**
     * Fills only data that is missing, so existing registry entries, states and metrics are never
     * overwritten and a rerun skips records already migrated. Records that are invalid or throw
     * are counted and skipped; the version is recorded only when nothing was rejected, so any
     * rejection makes the next call process all records again.
     */
    private int migrateLegacyState(
            Collection<LegacyGymRecord> legacyGyms,
            int sourceRejectedRecords) {
        if (this.legacyStateMigrationVersion >= LEGACY_STATE_MIGRATION_VERSION) {
            return 0;
        }
        Objects.requireNonNull(legacyGyms, "legacyGyms");
        int migratedRecords = 0;
        int migratedMetrics = 0;
        int migratedOperational = 0;
        int rejectedRecords = Math.max(0, sourceRejectedRecords);
        int recordIndex = 0;

        for (LegacyGymRecord legacy : legacyGyms) {
            try {
                if (!isValidLegacyRecord(legacy)) {
                    rejectedRecords++;
                    Constants.LOG.warn(
                            "[GymRegistryMigration] Rejecting invalid parsed legacy gym record {}",
                            recordIndex);
                    continue;
                }
                UUID gymUUID = legacy.gymUUID();
                if (!this.gymsByUUID.containsKey(gymUUID)) {
                    // Legacy league types map onto classifications here; the resulting league id
                    // comes from the six-argument constructor's default.
                    GymType migratedType = switch (legacy.leagueType()) {
                        case TINKER -> GymType.SANCTIONED;
                        case FRONTIER -> GymType.REGISTERED;
                        case NONE -> GymType.UNREGISTERED;
                    };
                    GymEntry migrated = new GymEntry(
                            gymUUID, legacy.ownerUUID(),
                            "Migrated Gym " + gymUUID.toString().substring(0, 8),
                            migratedType, legacy.dimension().method_29177(), legacy.position());
                    this.gymsByUUID.put(gymUUID, migrated);
                    this.addToIndexes(migrated);
                    migratedRecords++;
                }

                if (!this.operationalStates.containsKey(gymUUID)) {
                    GymOperationalState state = new GymOperationalState();
                    state.orphaned = legacy.orphaned();
                    state.orphanedTimestamp = legacy.orphanedTimestamp();
                    // Negative legacy timestamps are floored at zero, and the classification
                    // timestamp starts equal to createdAt.
                    state.createdAt = Math.max(0L, legacy.lastUpdated());
                    state.classificationChangedAt = state.createdAt;
                    state.linkedBlockPositions.addAll(legacy.linkedBlockPositions());
                    state.cooldowns.putAll(legacy.cooldowns());
                    state.autoResetDueAt = legacy.autoResetDueAt();
                    state.lastActivityAt = legacy.lastActivityAt();
                    state.pendingAutoReset = legacy.pendingAutoReset();
                    state.resetEpoch = legacy.resetEpoch();
                    state.resetInProgress = legacy.resetInProgress();
                    this.operationalStates.put(gymUUID, state);
                    migratedOperational++;
                }

                if (!this.gymMetrics.containsKey(gymUUID)) {
                    // Legacy weekly completions also serve as the total completions, and
                    // lastUpdated is used both as last completion time and as the calculation
                    // time.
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
                    this.gymMetrics.put(gymUUID, metrics);
                    migratedMetrics++;
                }
            } catch (RuntimeException e) {
                rejectedRecords++;
                Constants.LOG.warn(
                        "[GymRegistryMigration] Failed to migrate parsed legacy gym record {}",
                        recordIndex, e);
            } finally {
                recordIndex++;
            }
        }
        if (rejectedRecords == 0) {
            this.legacyStateMigrationVersion = LEGACY_STATE_MIGRATION_VERSION;
        } else {
            Constants.LOG.warn(
                    "[GymRegistryMigration] Legacy state migration remains incomplete after {} rejected/malformed record indication(s)",
                    rejectedRecords);
        }
        // method_80 also runs when nothing was migrated but nothing was rejected, so the completed
        // migration version gets saved.
        if (migratedRecords > 0 || migratedOperational > 0 || migratedMetrics > 0 || rejectedRecords == 0) {
            this.method_80();
        }

        Constants.LOG.info(
                "[GymRegistry] Migrated {} identity, {} operational, and {} metric record(s) from legacy state",
                migratedRecords, migratedOperational, migratedMetrics);
        // Only the number of migrated metric records is returned; identity and operational counts
        // appear only in the log.
        return migratedMetrics;
    }

    private static boolean isValidLegacyRecord(LegacyGymRecord legacy) {
        // Rejects a record if any required field or any cooldown key or value is null, so putAll
        // on the new state never receives null entries.
        return legacy != null
                && legacy.gymUUID() != null
                && legacy.position() != null
                && legacy.dimension() != null
                && legacy.leagueType() != null
                && legacy.linkedBlockPositions() != null
                && legacy.cooldowns() != null
                && legacy.cooldowns().entrySet().stream().allMatch(
                        entry -> entry.getKey() != null && entry.getValue() != null);
    }

    public GymEntry getGymByName(String name) {
        // The gym with the smallest UUID wins when several share the name.
        List<GymEntry> matches = this.getGymsByName(name);
        return matches.isEmpty() ? null : matches.getFirst();
    }

    /** Returns every non-orphaned gym with the given name, sorted by UUID. */
    public List<GymEntry> getGymsByName(String name) {
        // A blank or null name matches nothing. Matching strips the query and ignores case, and
        // stored names are already stripped.
        if (name == null || name.isBlank()) {
            return List.of();
        }
        String searchName = name.strip();
        return this.gymsByUUID.values().stream()
                .filter(entry -> !this.isOrphaned(entry.gymUUID()))
                .filter(entry -> entry.displayName().equalsIgnoreCase(searchName))
                .sorted(Comparator.comparing(GymEntry::gymUUID))
                .toList();
    }

    /** Non-orphaned display names shared by more than one gym. */
    public Map<String, List<GymEntry>> getAmbiguousGymNames() {
        // The case-insensitive TreeMap groups "Iron" and "iron" under one key; because entries
        // arrive in UUID order, the key keeps the spelling of the gym with the smallest UUID.
        // Groups of one are removed and each list is made immutable.
        Map<String, List<GymEntry>> grouped =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.gymsByUUID.values().stream()
                .filter(entry -> !this.isOrphaned(entry.gymUUID()))
                .sorted(Comparator.comparing(GymEntry::gymUUID))
                .forEach(entry -> grouped
                        .computeIfAbsent(entry.displayName(), ignored -> new ArrayList<>())
                        .add(entry));
        grouped.entrySet().removeIf(entry -> entry.getValue().size() < 2);
        grouped.replaceAll((ignored, entries) -> List.copyOf(entries));
        return Collections.unmodifiableMap(grouped);
    }

    public List<String> getAllGymNames() {
        // Keeps one spelling per case-insensitive name, choosing the lexicographically smaller
        // one: "iron" and "Iron" yield "Iron", since uppercase letters sort first. The result is
        // sorted case-insensitively.
        Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.gymsByUUID.values().stream()
                .filter(entry -> !this.isOrphaned(entry.gymUUID()))
                .map(GymEntry::displayName)
                .forEach(name -> names.merge(name, name,
                        (left, right) -> left.compareTo(right) <= 0 ? left : right));
        return List.copyOf(names.values());
    }

    /**
     * Returns the controller only when its dimension is available, the position passes
     * method_8477, and the block entity there carries the same gym UUID. Missing dimensions or
     * positions failing method_8477 return null without changes; any other mismatch marks the gym
     * orphaned and removes it from the ranking system.
     */
    public GymControllerBlockEntity resolveGym(MinecraftServer server, GymEntry entry) {
        if (entry == null) {
            return null;
        }

        class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223,
                entry.dimension());
        class_3218 level = server.method_3847(dimension);
        if (level == null) {
            return null;
        }
        if (!level.method_8477(entry.position())) {
            return null;
        }
        class_2586 blockEntity = level.method_8321(entry.position());
        if (blockEntity instanceof GymControllerBlockEntity controller) {
            UUID controllerUUID = controller.getGymUUID();
            if (controllerUUID != null && controllerUUID.equals(entry.gymUUID())) {
                return controller;
            }
        }
        this.markOrphan(entry.gymUUID());
        GymRankingSystem.removeGym(entry.gymUUID(), server);
        return null;
    }

    public void addPendingReward(UUID playerUUID, int points) {
        // Null players and non-positive points are ignored; repeated rewards add up with
        // saturation.
        if (playerUUID == null || points <= 0) {
            return;
        }
        this.pendingRewards.merge(playerUUID, points, GymRegistrySavedData::saturatingAdd);
        this.method_80();
    }

    public int claimPendingRewards(UUID playerUUID) {
        if (playerUUID == null) {
            return 0;
        }
        // Removing the entry both reads and clears the balance in one map operation, so the same
        // points cannot be claimed twice.
        Integer rewards = this.pendingRewards.remove(playerUUID);
        if (rewards != null) {
            this.method_80();
            return Math.max(0, rewards);
        }
        return 0;
    }

    public int getPendingRewards(UUID playerUUID) {
        if (playerUUID == null) {
            return 0;
        }
        return Math.max(0, this.pendingRewards.getOrDefault(playerUUID, 0));
    }

    /**
     * Writes every map as its own list. Rejected gym tags are appended to the gym list unchanged,
     * non-positive pending rewards are skipped, earnings and weekly player ids are nested inside
     * each metric tag, and operational states are written only for registered gyms.
     */
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        class_2499 gymList = new class_2499();
        for (GymEntry entry : this.gymsByUUID.values()) {
            gymList.add(entry.toNbt());
        }
        dataPreservingRejectedMemberships(gymList);
        tag.method_10566("Gyms", gymList);

        class_2499 pendingList = new class_2499();
        this.pendingRewards.forEach((uuid, points) -> {
            if (points <= 0) {
                return;
            }
            class_2487 pendingTag = new class_2487();
            pendingTag.method_25927("Player", uuid);
            pendingTag.method_10569("Points", points);
            pendingList.add(pendingTag);
        });
        tag.method_10566("PendingRewards", pendingList);

        class_2499 anchorList = new class_2499();
        this.gymAnchors.forEach((gymUUID, anchorInfo) -> {
            class_2487 anchorTag = new class_2487();
            anchorTag.method_25927("GymUUID", gymUUID);
            anchorTag.method_10566("Anchor", anchorInfo.toNbt());
            anchorList.add(anchorTag);
        });
        tag.method_10566("GymAnchors", anchorList);
        class_2499 metricsList = new class_2499();
        gymMetrics.values().forEach(metrics -> {
            class_2487 metricTag = metrics.toNbt();
            metricTag.method_10569("CreatorEarningsGenerated",
                    creatorEarningsGenerated.getOrDefault(metrics.gymUUID(), 0));
            class_2499 players = new class_2499();
            metricWeekPlayers.getOrDefault(metrics.gymUUID(), Set.of()).forEach(playerUUID -> {
                class_2487 playerTag = new class_2487();
                playerTag.method_25927("Player", playerUUID);
                players.add(playerTag);
            });
            metricTag.method_10566("WeeklyUniquePlayerIds", players);
            metricsList.add(metricTag);
        });
        tag.method_10566("GymMetrics", metricsList);
        class_2499 operationalList = new class_2499();
        operationalStates.forEach((gymUUID, state) -> {
            if (this.gymsByUUID.containsKey(gymUUID)) {
                operationalList.add(state.toNbt(gymUUID));
            }
        });
        tag.method_10566("OperationalStates", operationalList);
        tag.method_10569("LegacyStateMigrationVersion", legacyStateMigrationVersion);
        tag.method_10556("BlockEntityDataMigrated", blockEntityDataMigrated);
        tag.method_10569("Version", 5);
        return tag;
    }

    private void dataPreservingRejectedMemberships(class_2499 gyms) {
        // Writes copies of the rejected tags, so the stored list is not shared with the outgoing
        // NBT.
        this.rejectedLeagueEntries.forEach(entry -> gyms.add(entry.method_10553()));
    }

    /**
     * Gyms load first because anchors, metrics and operational states are kept only for UUIDs
     * already present in gymsByUUID. Each list entry is parsed in its own try block, so one
     * malformed entry is logged and skipped without losing the rest.
     */
    public static GymRegistrySavedData load(class_2487 tag, class_7225.class_7874 registries) {
        GymRegistrySavedData data = new GymRegistrySavedData();
        class_2499 gymList = tag.method_10554("Gyms", 10);
        for (int i = 0; i < gymList.size(); ++i) {
            try {
                GymEntry entry = GymEntry.fromNbt(gymList.method_10602(i));
                // When a UUID appears twice, the earlier entry's index entries are removed before
                // the later entry's are added, so the last record wins in all three maps.
                GymEntry superseded = data.gymsByUUID.put(entry.gymUUID(), entry);
                if (superseded != null) {
                    // Keep every secondary index aligned when malformed input
                    // contains duplicate authoritative identities. The last
                    // complete record wins, and its exact index state is rebuilt.
                    data.removeFromIndexes(superseded);
                }
                data.addToIndexes(entry);
            } catch (Exception e) {
                // Only failed tags that carry an explicit LeagueId are kept for rewriting; other
                // failed tags are dropped after the warning.
                if (gymList.method_10602(i).method_10545("LeagueId")) {
                    data.rejectedLeagueEntries.add(gymList.method_10602(i).method_10553());
                }
                Constants.LOG.warn("Failed to load gym entry {}", i, e);
            }
        }
        class_2499 pendingList = tag.method_10554("PendingRewards", 10);
        for (int i = 0; i < pendingList.size(); ++i) {
            try {
                class_2487 entry = pendingList.method_10602(i);
                int points = entry.method_10550("Points");
                // Entries without a player or with non-positive points are skipped, and duplicate
                // player entries are summed with saturation.
                if (entry.method_25928("Player") && points > 0) {
                    data.pendingRewards.merge(entry.method_25926("Player"), points,
                            GymRegistrySavedData::saturatingAdd);
                }
            } catch (RuntimeException e) {
                Constants.LOG.warn("Failed to load pending creator reward {}", i, e);
            }
        }
        // Anchors are optional in the saved data; a missing list leaves the map empty.
        if (tag.method_10545("GymAnchors")) {
            class_2499 anchorList = tag.method_10554("GymAnchors", 10);
            for (int i = 0; i < anchorList.size(); ++i) {
                try {
                    class_2487 entry = anchorList.method_10602(i);
                    UUID gymUUID = entry.method_25926("GymUUID");
                    AnchorInfo anchorInfo = AnchorInfo.fromNbt(entry.method_10562("Anchor"));
                    if (data.gymsByUUID.containsKey(gymUUID)) {
                        data.gymAnchors.put(gymUUID, anchorInfo);
                    } else {
                        Constants.LOG.warn(
                                "[GymRegistry] Ignoring anchor for missing gym {}", gymUUID);
                    }
                } catch (Exception e) {
                    Constants.LOG.warn("Failed to load anchor entry {}", i, e);
                }
            }
        }
        class_2499 metricsList = tag.method_10554("GymMetrics", 10);
        for (int i = 0; i < metricsList.size(); ++i) {
            try {
                GymMetrics metrics = GymMetrics.fromNbt(metricsList.method_10602(i));
                if (data.gymsByUUID.containsKey(metrics.gymUUID())) {
                    data.gymMetrics.put(metrics.gymUUID(), metrics);
                    // Earlier earnings and player ids for the same gym are removed before filling,
                    // so a duplicate metric tag replaces rather than mixes with an earlier one.
                    data.creatorEarningsGenerated.remove(metrics.gymUUID());
                    data.metricWeekPlayers.remove(metrics.gymUUID());
                    class_2487 metricTag = metricsList.method_10602(i);
                    int earnings = Math.max(0, metricTag.method_10550("CreatorEarningsGenerated"));
                    if (earnings > 0) {
                        data.creatorEarningsGenerated.put(metrics.gymUUID(), earnings);
                    }
                    class_2499 players = metricTag.method_10554("WeeklyUniquePlayerIds", 10);
                    if (!players.isEmpty()) {
                        Set<UUID> playerIds = ConcurrentHashMap.newKeySet();
                        for (int playerIndex = 0; playerIndex < players.size(); playerIndex++) {
                            class_2487 playerTag = players.method_10602(playerIndex);
                            // Player tags without a Player UUID are skipped.
                            if (playerTag.method_25928("Player")) {
                                playerIds.add(playerTag.method_25926("Player"));
                            }
                        }
                        data.metricWeekPlayers.put(metrics.gymUUID(), playerIds);
                    }
                } else {
                    Constants.LOG.warn(
                            "[GymRegistry] Ignoring metrics for missing gym {}",
                            metrics.gymUUID());
                }
            } catch (RuntimeException e) {
                Constants.LOG.warn("Failed to load canonical gym metrics entry {}", i, e);
            }
        }
        class_2499 operationalList = tag.method_10554("OperationalStates", 10);
        for (int i = 0; i < operationalList.size(); ++i) {
            try {
                class_2487 entry = operationalList.method_10602(i);
                UUID gymUUID = entry.method_25926("GymUUID");
                if (data.gymsByUUID.containsKey(gymUUID)) {
                    data.operationalStates.put(
                            gymUUID, GymOperationalState.fromNbt(entry));
                } else {
                    Constants.LOG.warn(
                            "[GymRegistry] Ignoring operational state for missing gym {}",
                            gymUUID);
                }
            } catch (RuntimeException e) {
                Constants.LOG.warn("Failed to load canonical gym operational state {}", i, e);
            }
        }
        // Gives every registered gym a default state when none was saved, so later lookups find a
        // state for each known gym.
        data.gymsByUUID.keySet().forEach(trackedGymUUID ->
                data.operationalStates.computeIfAbsent(
                        trackedGymUUID, ignored -> new GymOperationalState()));
        // The explicit version key wins, with negatives floored at zero; otherwise the boolean
        // LegacyStateMigrated key maps to version 1, and its absence to 0.
        data.legacyStateMigrationVersion = tag.method_10545("LegacyStateMigrationVersion")
                ? Math.max(0, tag.method_10550("LegacyStateMigrationVersion"))
                : tag.method_10577("LegacyStateMigrated") ? 1 : 0;
        data.blockEntityDataMigrated = tag.method_10577("BlockEntityDataMigrated");
        // Saves written with a Version below 5 trigger method_80 immediately after loading.
        if (tag.method_10550("Version") < 5) {
            data.method_80();
        }
        Constants.LOG.info("Loaded {} gyms and {} anchors from registry",
                data.gymsByUUID.size(), data.gymAnchors.size());
        return data;
    }

    /**
     * Fetches the single registry through GlobalSavedDataHelper, using the no-argument constructor
     * for fresh data and load for saved data.
     */
    public static GymRegistrySavedData get(MinecraftServer server) {
        return GlobalSavedDataHelper.get(
                server,
                DATA_NAME,
                GymRegistrySavedData::new,
                GymRegistrySavedData::load);
    }

    public static GymRegistrySavedData get(class_1937 level) {
        // Throws unless field_9236 is false and method_8503 returns a server.
        if (!level.field_9236 && level.method_8503() != null) {
            return GymRegistrySavedData.get(level.method_8503());
        }
        throw new IllegalStateException("GymRegistry is server-side only");
    }

    /**
     * Adds in long arithmetic and caps the result: Integer.MAX_VALUE - 1 plus 5 returns
     * Integer.MAX_VALUE instead of wrapping negative.
     */
    private static int saturatingAdd(int current, int increment) {
        return (int) Math.min(Integer.MAX_VALUE, (long) current + increment);
    }

    private static String canonicalDisplayName(UUID gymUUID, String displayName) {
        // Example: null or "   " becomes "Gym " plus the first 8 UUID characters, and a
        // 200-character name is cut to its first 128 characters after stripping.
        String normalized = displayName == null ? "" : displayName.strip();
        if (normalized.isEmpty()) {
            normalized = "Gym " + gymUUID.toString().substring(0, 8);
        }
        return normalized.length() <= MAX_DISPLAY_NAME_LENGTH
                ? normalized
                : normalized.substring(0, MAX_DISPLAY_NAME_LENGTH);
    }

}
