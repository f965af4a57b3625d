/*
 * Immutable snapshot of one gym's state in the legacy storage layout, with toNbt and fromNbt as a
 * mirrored pair over the same NBT keys. fromNbt rebuilds linked block positions and player
 * cooldowns from compound lists, drops cooldowns already expired at load time, clamps counters,
 * timestamps and scores to non-negative values, and wraps collections in immutable copies. Parse
 * failures, such as invalid dimension text given to ResourceLocation.parse, are not caught here
 * and surface to the caller.
 */
package net.galvalor.brecher_trainers.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.api.LeagueType;

public record LegacyGymRecord(
        UUID gymUUID,
        BlockPos position,
        ResourceKey<Level> dimension,
        boolean orphaned,
        long orphanedTimestamp,
        Set<BlockPos> linkedBlockPositions,
        Map<UUID, Long> cooldowns,
        LeagueType leagueType,
        UUID ownerUUID,
        int weeklyCompletions,
        int uniquePlayers,
        float completionRate,
        float engagementScore,
        float dampedScore,
        long lastUpdated,
        long autoResetDueAt,
        long lastActivityAt,
        boolean pendingAutoReset,
        long resetEpoch,
        boolean resetInProgress) {

    CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // Required fields are written unconditionally; only the owner is optional.
        tag.putUUID("GymUUID", this.gymUUID);
        // Positions are packed into a long with BlockPos.asLong and unpacked with BlockPos.of.
        tag.putLong("Position", this.position.asLong());
        tag.putString("Dimension", this.dimension.location().toString());
        tag.putBoolean("IsOrphaned", this.orphaned);
        tag.putLong("OrphanedTimestamp", this.orphanedTimestamp);
        // League type is stored by enum name and read back through LeagueType.fromString.
        tag.putString("LeagueType", this.leagueType.name());
        // The owner key is written only when present, matching the hasUUID check in fromNbt that
        // restores null.
        if (this.ownerUUID != null) {
            tag.putUUID("OwnerUUID", this.ownerUUID);
        }

        ListTag linked = new ListTag();
        this.linkedBlockPositions.forEach(pos -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", pos.asLong());
            linked.add(entry);
        });
        tag.put("LinkedBlocks", linked);

        ListTag cooldowns = new ListTag();
        this.cooldowns.forEach((playerUUID, expiry) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", playerUUID);
            entry.putLong("Expiry", expiry);
            cooldowns.add(entry);
        });
        tag.put("Cooldowns", cooldowns);

        // Scores and counters follow the lists as flat keys; fromNbt clamps each on the way back
        // in.
        tag.putInt("WeeklyCompletions", this.weeklyCompletions);
        tag.putInt("UniquePlayers", this.uniquePlayers);
        tag.putFloat("CompletionRate", this.completionRate);
        tag.putFloat("EngagementScore", this.engagementScore);
        tag.putFloat("DampedScore", this.dampedScore);
        tag.putLong("LastUpdated", this.lastUpdated);
        tag.putLong("AutoResetDueAt", this.autoResetDueAt);
        tag.putLong("LastActivityAt", this.lastActivityAt);
        tag.putBoolean("PendingAutoReset", this.pendingAutoReset);
        tag.putLong("ResetEpoch", this.resetEpoch);
        tag.putBoolean("ResetInProgress", this.resetInProgress);
        return tag;
    }

    static LegacyGymRecord fromNbt(CompoundTag tag) {
        Set<BlockPos> linked = new HashSet<>();
        ListTag linkedList = tag.getList("LinkedBlocks", ListTag.TAG_COMPOUND);
        for (int i = 0; i < linkedList.size(); i++) {
            linked.add(BlockPos.of(linkedList.getCompound(i).getLong("Pos")));
        }

        Map<UUID, Long> cooldowns = new HashMap<>();
        ListTag cooldownList = tag.getList("Cooldowns", ListTag.TAG_COMPOUND);
        // Cooldowns are checked against the wall clock at load, so entries expiring at or before
        // now, or lacking a player UUID, are dropped, and time that passed between save and load
        // counts as elapsed.
        long now = System.currentTimeMillis();
        for (int i = 0; i < cooldownList.size(); i++) {
            CompoundTag entry = cooldownList.getCompound(i);
            long expiry = entry.getLong("Expiry");
            if (entry.hasUUID("Player") && expiry > now) {
                cooldowns.put(entry.getUUID("Player"), expiry);
            }
        }

        // The Set.copyOf and Map.copyOf copies are immutable, so the record cannot be changed
        // through its collections.
        return new LegacyGymRecord(
                tag.getUUID("GymUUID"),
                BlockPos.of(tag.getLong("Position")),
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension"))),
                tag.getBoolean("IsOrphaned"),
                Math.max(0L, tag.getLong("OrphanedTimestamp")),
                Set.copyOf(linked),
                Map.copyOf(cooldowns),
                LeagueType.fromString(tag.getString("LeagueType")),
                tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null,
                Math.max(0, tag.getInt("WeeklyCompletions")),
                Math.max(0, tag.getInt("UniquePlayers")),
                finiteNonNegative(tag.getFloat("CompletionRate")),
                finiteNonNegative(tag.getFloat("EngagementScore")),
                finiteNonNegative(tag.getFloat("DampedScore")),
                Math.max(0L, tag.getLong("LastUpdated")),
                Math.max(0L, tag.getLong("AutoResetDueAt")),
                Math.max(0L, tag.getLong("LastActivityAt")),
                tag.getBoolean("PendingAutoReset"),
                Math.max(0L, tag.getLong("ResetEpoch")),
                tag.getBoolean("ResetInProgress"));
    }

    /**
     * NaN and infinities become 0 and negatives become 0: -1.5 gives 0, NaN gives 0, 2.5 stays
     * 2.5.
     */
    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0f, value) : 0f;
    }
}
