/*
 * Captures what is needed to rebuild a badge grant later: gym id and name, badge id, generation,
 * player id and name, and completion time. The compact constructor strips names and rejects nulls,
 * empty or over-long names, an over-long badge id, and a generation outside 1 to the saved-data
 * maximum. It clamps a negative time to 0. toNbt writes each field under a fixed key, and fromNbt
 * reverses this, returning empty instead of throwing on any bad input.
 */
package net.galvalor.brecher_trainers.badge;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;

/** Durable data needed to reissue a badge after the automatic grant. */
public record BadgeGrantSnapshot(
    UUID gymUUID,
    String gymName,
    ResourceLocation badgeId,
    int generation,
    UUID playerUUID,
    String playerName,
    long completedAtMs) {
    public static final int MAX_PLAYER_NAME_LENGTH = 64;

    public BadgeGrantSnapshot {
        Objects.requireNonNull(gymUUID, "gymUUID");
        Objects.requireNonNull(gymName, "gymName");
        Objects.requireNonNull(badgeId, "badgeId");
        Objects.requireNonNull(playerUUID, "playerUUID");
        Objects.requireNonNull(playerName, "playerName");
        gymName = gymName.strip();
        playerName = playerName.strip();
        if (gymName.isEmpty() || gymName.length() > GymRegistrySavedData.MAX_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid gym name in badge grant");
        }
        if (playerName.isEmpty() || playerName.length() > MAX_PLAYER_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid player name in badge grant");
        }
        if (badgeId.toString().length() > BadgeDefinition.MAX_ID_LENGTH) {
            throw new IllegalArgumentException("Invalid badge id in badge grant");
        }
        if (generation < 1 || generation > GymRegistrySavedData.MAX_BADGE_GENERATION) {
            throw new IllegalArgumentException("Invalid badge generation " + generation);
        }
        // Negative times are clamped, so -5 becomes 0; zero and positive values are kept as they
        // are.
        completedAtMs = Math.max(0L, completedAtMs);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("GymUUID", gymUUID);
        tag.putString("GymName", gymName);
        tag.putString("BadgeId", badgeId.toString());
        tag.putInt("Generation", generation);
        tag.putUUID("PlayerUUID", playerUUID);
        tag.putString("PlayerName", playerName);
        tag.putLong("CompletedAt", completedAtMs);
        return tag;
    }

    public static Optional<BadgeGrantSnapshot> fromNbt(CompoundTag tag) {
        try {
            // Every key is type-checked first, so the getters below never fall back to default
            // values for missing entries.
            if (!tag.hasUUID("GymUUID") || !tag.hasUUID("PlayerUUID")
                || !tag.contains("GymName", Tag.TAG_STRING)
                || !tag.contains("BadgeId", Tag.TAG_STRING)
                || !tag.contains("Generation", Tag.TAG_INT)
                || !tag.contains("PlayerName", Tag.TAG_STRING)
                || !tag.contains("CompletedAt", Tag.TAG_LONG)) {
                return Optional.empty();
            }
            // tryParse returns null instead of throwing on a malformed id.
            ResourceLocation badgeId = ResourceLocation.tryParse(tag.getString("BadgeId"));
            if (badgeId == null) {
                return Optional.empty();
            }
            return Optional.of(new BadgeGrantSnapshot(tag.getUUID("GymUUID"), tag.getString("GymName"),
                badgeId, tag.getInt("Generation"), tag.getUUID("PlayerUUID"), tag.getString("PlayerName"),
                tag.getLong("CompletedAt")));
        } catch (RuntimeException invalid) {
            // Catches, among others, the constructor's IllegalArgumentException for out-of-range
            // values, so a bad tag simply yields empty.
            return Optional.empty();
        }
    }
}
