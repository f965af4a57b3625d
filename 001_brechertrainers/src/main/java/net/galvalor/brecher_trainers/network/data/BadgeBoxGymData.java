/*
 * Carries one Badge Box gym row from server to client, and rejects bad input in the compact
 * constructor: null fields, over-long strings, a gym type whose league differs from the given
 * league, negative counters, and a cooldown flag that disagrees with its remaining seconds. write
 * and read must keep the same field order. The anchor position, teleport cost and teleport
 * cooldown go on the wire only when hasAnchor is true, and read sets them to zero otherwise. read
 * ends by calling the constructor, so a malformed payload throws rather than giving an
 * inconsistent row. The Builder fills in defaults and always places the gym at the overworld
 * origin.
 */
package net.galvalor.brecher_trainers.network.data;

import io.netty.handler.codec.EncoderException;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.api.LeagueType;

/**
 * Bounded server-to-client row payload for a Badge Box gym.
 */
public record BadgeBoxGymData(UUID gymUUID, String displayName, String ownerName,
                              GymType gymType, LeagueType leagueType,
                              ResourceLocation dimension, BlockPos controllerPos,
                              boolean hasAnchor, BlockPos anchorPos,
                              int teleportCost, long teleportCooldownRemainingMs,
                              boolean isOnGymCooldown, long gymCooldownRemainingSeconds,
                              boolean isShowcased,
                              int baseLP, int effectiveLP, boolean isFirstClear,
                              int playerCompletions) {

    /**
     * The caps are counted in characters via length(), and the same values are passed as the
     * limits to writeUtf and readUtf.
     */
    public static final int MAX_DISPLAY_NAME_LENGTH = 128;
    public static final int MAX_OWNER_NAME_LENGTH = 64;
    public static final int MAX_DIMENSION_ID_LENGTH = 128;

    public BadgeBoxGymData {
        Objects.requireNonNull(gymUUID, "gymUUID");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(ownerName, "ownerName");
        Objects.requireNonNull(gymType, "gymType");
        Objects.requireNonNull(leagueType, "leagueType");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(controllerPos, "controllerPos");
        Objects.requireNonNull(anchorPos, "anchorPos");
        if (displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("Badge Box display name exceeds " + MAX_DISPLAY_NAME_LENGTH);
        }
        if (ownerName.length() > MAX_OWNER_NAME_LENGTH) {
            throw new IllegalArgumentException("Badge Box owner name exceeds " + MAX_OWNER_NAME_LENGTH);
        }
        // The check measures the namespace:path string from toString, which is the exact string
        // write sends.
        if (dimension.toString().length() > MAX_DIMENSION_ID_LENGTH) {
            throw new IllegalArgumentException("Badge Box dimension id exceeds " + MAX_DIMENSION_ID_LENGTH);
        }
        // The league implied by gymType must equal leagueType, so the two enums sent side by side
        // can never contradict each other.
        if (gymType.getLeagueType() != leagueType) {
            throw new IllegalArgumentException("Badge Box gym/league type mismatch");
        }
        if (teleportCost < 0 || teleportCooldownRemainingMs < 0L
                || gymCooldownRemainingSeconds < 0L || baseLP < 0 || effectiveLP < 0
                || playerCompletions < 0) {
            throw new IllegalArgumentException("Badge Box gym contains a negative counter");
        }
        // The flag must be true exactly when seconds > 0. For example, true with 0 seconds is
        // rejected, and so is false with 30 seconds.
        if (isOnGymCooldown != gymCooldownRemainingSeconds > 0L) {
            throw new IllegalArgumentException("Badge Box gym cooldown metadata is inconsistent");
        }
    }

    /**
     * The string bounds are checked again here, and an EncoderException is thrown before any byte
     * reaches the buffer.
     */
    public void write(FriendlyByteBuf buf) {
        if (displayName.length() > MAX_DISPLAY_NAME_LENGTH
                || ownerName.length() > MAX_OWNER_NAME_LENGTH
                || dimension.toString().length() > MAX_DIMENSION_ID_LENGTH) {
            throw new EncoderException("Badge Box gym contains an oversized string");
        }
        buf.writeUUID(gymUUID);
        buf.writeUtf(displayName, MAX_DISPLAY_NAME_LENGTH);
        buf.writeUtf(ownerName, MAX_OWNER_NAME_LENGTH);
        buf.writeEnum(gymType);
        buf.writeEnum(leagueType);
        buf.writeUtf(dimension.toString(), MAX_DIMENSION_ID_LENGTH);
        buf.writeBlockPos(controllerPos);
        buf.writeBoolean(hasAnchor);
        // Without an anchor the row is shorter by one BlockPos, one int and one long. The
        // constructor still needs a non-null anchorPos, so callers pass a placeholder.
        if (hasAnchor) {
            buf.writeBlockPos(anchorPos);
            buf.writeInt(teleportCost);
            buf.writeLong(teleportCooldownRemainingMs);
        }
        buf.writeBoolean(isOnGymCooldown);
        buf.writeLong(gymCooldownRemainingSeconds);
        buf.writeBoolean(isShowcased);
        buf.writeInt(baseLP);
        buf.writeInt(effectiveLP);
        buf.writeBoolean(isFirstClear);
        buf.writeInt(playerCompletions);
    }

    /**
     * Fields are read in the order write emits them. Moving one read would shift every field
     * decoded after it.
     */
    public static BadgeBoxGymData read(FriendlyByteBuf buf) {
        UUID gymUUID = buf.readUUID();
        String displayName = buf.readUtf(MAX_DISPLAY_NAME_LENGTH);
        String ownerName = buf.readUtf(MAX_OWNER_NAME_LENGTH);
        GymType gymType = buf.readEnum(GymType.class);
        LeagueType leagueType = buf.readEnum(LeagueType.class);
        // The id must parse as a ResourceLocation. A string that is not a valid id fails here,
        // before any constructor check runs.
        ResourceLocation dimension = ResourceLocation.parse(buf.readUtf(MAX_DIMENSION_ID_LENGTH));
        BlockPos controllerPos = buf.readBlockPos();
        boolean hasAnchor = buf.readBoolean();
        // These placeholders stand in when hasAnchor is false. They are non-null and non-negative,
        // so they pass the constructor checks.
        BlockPos anchorPos = BlockPos.ZERO;
        int teleportCost = 0;
        long teleportCooldownRemainingMs = 0L;
        if (hasAnchor) {
            anchorPos = buf.readBlockPos();
            teleportCost = buf.readInt();
            teleportCooldownRemainingMs = buf.readLong();
        }
        boolean isOnGymCooldown = buf.readBoolean();
        long gymCooldownRemainingSeconds = buf.readLong();
        boolean isShowcased = buf.readBoolean();
        int baseLP = buf.readInt();
        int effectiveLP = buf.readInt();
        boolean isFirstClear = buf.readBoolean();
        int playerCompletions = buf.readInt();
        // The constructor runs its validation again on the decoded values. A payload with a
        // negative counter or a mismatched cooldown flag throws IllegalArgumentException here.
        return new BadgeBoxGymData(gymUUID, displayName, ownerName, gymType, leagueType,
                dimension, controllerPos, hasAnchor, anchorPos, teleportCost,
                teleportCooldownRemainingMs, isOnGymCooldown, gymCooldownRemainingSeconds,
                isShowcased, baseLP, effectiveLP, isFirstClear, playerCompletions);
    }

    /** Builder for simplified construction with defaults. */
    public static class Builder {
        /**
         * There is no default for the UUID; build refuses to continue while it is null.
         */
        private UUID gymUUID;
        private String displayName = "";
        private String ownerName = "";
        private GymType gymType = GymType.UNREGISTERED;
        private LeagueType leagueType = LeagueType.NONE;
        private boolean hasAnchor = false;
        private int teleportCost = 0;
        private long teleportCooldownRemainingMs = 0L;
        private boolean isOnGymCooldown = false;
        private long gymCooldownRemainingSeconds = 0L;
        private boolean isShowcased = false;
        private int baseLP = 0;
        private int effectiveLP = 0;
        /**
         * This flag starts true, unlike every other boolean in the builder.
         */
        private boolean isFirstClear = true;
        private int playerCompletions = 0;

        public Builder gymUUID(UUID uuid) { this.gymUUID = uuid; return this; }
        /**
         * A null name becomes an empty string. An over-long name is not trimmed and fails later in
         * the constructor.
         */
        public Builder displayName(String name) { this.displayName = name != null ? name : ""; return this; }
        public Builder ownerName(String name) { this.ownerName = name != null ? name : ""; return this; }
        /**
         * These setters accept null; build swaps a null type for UNREGISTERED or NONE.
         */
        public Builder gymType(GymType type) { this.gymType = type; return this; }
        public Builder leagueType(LeagueType type) { this.leagueType = type; return this; }
        public Builder hasAnchor(boolean has) { this.hasAnchor = has; return this; }
        /**
         * None of the numeric setters check sign. A negative value is only rejected as an
         * IllegalArgumentException when build calls the constructor.
         */
        public Builder teleportCost(int cost) { this.teleportCost = cost; return this; }
        public Builder teleportCooldownRemainingMs(long ms) { this.teleportCooldownRemainingMs = ms; return this; }
        public Builder isOnGymCooldown(boolean onCooldown) { this.isOnGymCooldown = onCooldown; return this; }
        public Builder gymCooldownRemainingSeconds(long seconds) { this.gymCooldownRemainingSeconds = seconds; return this; }
        public Builder isShowcased(boolean showcased) { this.isShowcased = showcased; return this; }
        public Builder baseLP(int lp) { this.baseLP = lp; return this; }
        public Builder effectiveLP(int lp) { this.effectiveLP = lp; return this; }
        public Builder isFirstClear(boolean firstClear) { this.isFirstClear = firstClear; return this; }
        public Builder playerCompletions(int count) { this.playerCompletions = count; return this; }

        /**
         * Only gymUUID is required. Every other field falls back to its default, and the record
         * constructor still applies all of its checks.
         */
        public BadgeBoxGymData build() {
            // Validate required fields
            if (gymUUID == null) {
                throw new IllegalStateException("BadgeBoxGymData.Builder: gymUUID is required and cannot be null");
            }
            // Apply defaults for any null fields to prevent NPEs
            if (displayName == null) displayName = "";
            if (ownerName == null) ownerName = "";
            if (gymType == null) gymType = GymType.UNREGISTERED;
            if (leagueType == null) leagueType = LeagueType.NONE;
            
            // The dimension, controller position and anchor position are fixed to the overworld
            // and BlockPos.ZERO, and the builder has no setters for them. With hasAnchor true,
            // write therefore sends ZERO as the anchor.
            return new BadgeBoxGymData(
                gymUUID, displayName, ownerName, gymType, leagueType,
                Level.OVERWORLD.location(), BlockPos.ZERO,
                hasAnchor, BlockPos.ZERO, teleportCost, teleportCooldownRemainingMs,
                isOnGymCooldown, gymCooldownRemainingSeconds, isShowcased,
                baseLP, effectiveLP, isFirstClear, playerCompletions);
        }
    }

    /**
     * Each call returns a new builder with the defaults above.
     */
    public static Builder builder() {
        return new Builder();
    }
}
