/*
 * Holds one gym's mutable bookkeeping: its orphan flag and timestamps, linked block positions,
 * per-player cooldown expiries, auto-reset scheduling, reset epoch, and badge ID and generation.
 * The fields are package-private with no accessors, so callers in this package read and write them
 * directly. toNbt and fromNbt round-trip the fields under fixed keys. Both drop cooldowns that
 * have already expired by the current wall-clock time, and fromNbt also sanitises loaded numbers
 * and strings. claimRadius turns the linked positions into a radius around the controller.
 */
package net.galvalor.brecher_trainers.data;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;

/**
 * Placement, cooldown, badge, and reset/activity bookkeeping for one gym.
 */
final class GymOperationalState {
    boolean orphaned;
    long orphanedTimestamp;
    long createdAt;
    long classificationChangedAt;
    /**
     * Concurrent collections let the set and map be iterated, as in claimRadius and toNbt, while
     * entries are added or removed without throwing ConcurrentModificationException.
     */
    final Set<BlockPos> linkedBlockPositions = ConcurrentHashMap.newKeySet();
    final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    long autoResetDueAt;
    long lastActivityAt;
    boolean pendingAutoReset;
    long resetEpoch;
    boolean resetInProgress;
    String badgeId = "";
    int badgeGeneration = 1;

    /**
     * Returns the distance to the farthest linked block plus the buffer, or just the buffer when
     * nothing is linked. Example: a farthest offset of (3, 4, 0) gives distSqr 25, sqrt 5, and
     * with a buffer of 2 the result is 7.0.
     */
    double claimRadius(BlockPos controllerPosition, int bufferBlocks) {
        if (linkedBlockPositions.isEmpty()) {
            return bufferBlocks;
        }
        double maxDistanceSquared = linkedBlockPositions.stream()
                .mapToDouble(linked -> linked.distSqr(controllerPosition))
                .max()
                .orElse(0.0);
        return Math.sqrt(maxDistanceSquared) + bufferBlocks;
    }

    /**
     * An expiry equal to now counts as expired here, matching the removal rule in
     * pruneExpiredCooldowns.
     */
    boolean hasActiveCooldowns(long now) {
        return cooldowns.values().stream().anyMatch(expiry -> expiry > now);
    }

    /**
     * Returns how many entries were removed; for example, five cooldowns with two at or before now
     * leave three and return 2.
     */
    int pruneExpiredCooldowns(long now) {
        int before = cooldowns.size();
        cooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        return before - cooldowns.size();
    }

    CompoundTag toNbt(UUID gymUUID) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("GymUUID", gymUUID);
        tag.putBoolean("IsOrphaned", orphaned);
        tag.putLong("OrphanedTimestamp", orphanedTimestamp);
        tag.putLong("CreatedAt", createdAt);
        tag.putLong("ClassificationChangedAt", classificationChangedAt);

        ListTag linked = new ListTag();
        for (BlockPos pos : linkedBlockPositions) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", pos.asLong());
            linked.add(entry);
        }
        tag.put("LinkedBlocks", linked);

        ListTag cooldownList = new ListTag();
        // Expiries are compared against System.currentTimeMillis, so they must be epoch
        // milliseconds; entries already past are not written at all.
        long now = System.currentTimeMillis();
        cooldowns.forEach((playerUUID, expiry) -> {
            if (expiry <= now) return;
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", playerUUID);
            entry.putLong("Expiry", expiry);
            cooldownList.add(entry);
        });
        tag.put("Cooldowns", cooldownList);
        tag.putLong("AutoResetDueAt", autoResetDueAt);
        tag.putLong("LastActivityAt", lastActivityAt);
        tag.putBoolean("PendingAutoReset", pendingAutoReset);
        tag.putLong("ResetEpoch", resetEpoch);
        tag.putBoolean("ResetInProgress", resetInProgress);
        tag.putString("BadgeId", badgeId);
        tag.putInt("BadgeGeneration", badgeGeneration);
        return tag;
    }

    static GymOperationalState fromNbt(CompoundTag tag) {
        GymOperationalState state = new GymOperationalState();
        state.orphaned = tag.getBoolean("IsOrphaned");
        // Absent keys read as 0, and negative stored timestamps are raised to 0.
        state.orphanedTimestamp = Math.max(0L, tag.getLong("OrphanedTimestamp"));
        state.createdAt = Math.max(0L, tag.getLong("CreatedAt"));
        state.classificationChangedAt = Math.max(0L, tag.getLong("ClassificationChangedAt"));

        ListTag linked = tag.getList("LinkedBlocks", ListTag.TAG_COMPOUND);
        for (int i = 0; i < linked.size(); i++) {
            state.linkedBlockPositions.add(BlockPos.of(linked.getCompound(i).getLong("Pos")));
        }

        ListTag cooldownList = tag.getList("Cooldowns", ListTag.TAG_COMPOUND);
        long now = System.currentTimeMillis();
        for (int i = 0; i < cooldownList.size(); i++) {
            try {
                CompoundTag entry = cooldownList.getCompound(i);
                long expiry = entry.getLong("Expiry");
                // Entries without a Player UUID or already expired are dropped, and a malformed
                // entry is logged and skipped so it cannot abort the whole load.
                if (entry.hasUUID("Player") && expiry > now) {
                    state.cooldowns.put(entry.getUUID("Player"), expiry);
                }
            } catch (RuntimeException exception) {
                Constants.LOG.warn("[GymRegistry] Skipping malformed cooldown entry {}", i, exception);
            }
        }
        state.autoResetDueAt = Math.max(0L, tag.getLong("AutoResetDueAt"));
        state.lastActivityAt = Math.max(0L, tag.getLong("LastActivityAt"));
        state.pendingAutoReset = tag.getBoolean("PendingAutoReset");
        state.resetEpoch = Math.max(0L, tag.getLong("ResetEpoch"));
        state.resetInProgress = tag.getBoolean("ResetInProgress");
        // A missing or non-string tag yields an empty ID. Because && binds tighter than ||, an
        // empty ID passes straight through, while a non-empty one must meet both the length limit
        // and the parse check.
        String loadedBadgeId = tag.contains("BadgeId", Tag.TAG_STRING)
                ? tag.getString("BadgeId").strip() : "";
        // Overlong or unparsable badge IDs fall back to none
        state.badgeId = loadedBadgeId.isEmpty()
                || loadedBadgeId.length() <= BadgeDefinition.MAX_ID_LENGTH
                && ResourceLocation.tryParse(loadedBadgeId) != null ? loadedBadgeId : "";
        // A missing or non-int generation defaults to 1, and the result is clamped to the range 1
        // to MAX_BADGE_GENERATION; for example, a stored 0 becomes 1.
        int loadedGeneration = tag.contains("BadgeGeneration", Tag.TAG_INT)
                ? tag.getInt("BadgeGeneration") : 1;
        state.badgeGeneration = Math.max(1,
                Math.min(GymRegistrySavedData.MAX_BADGE_GENERATION, loadedGeneration));
        return state;
    }
}
