/*
 * Holds one gym entry of the Badge Box menu and moves it across the network. write puts the fields
 * into a buffer, and read takes them back in the same order and passes them through the canonical
 * constructor, so wire data meets the same checks as data built locally. Those checks are non-null
 * fields, string length caps, a league id present exactly when the gym type is not UNREGISTERED,
 * matching gym and league types, non-negative counters, and a cooldown flag that agrees with its
 * remaining seconds. The Builder fills defaults for missing values, and the shorter constructor
 * derives the league id from the gym type.
 */
package net.galvalor.brecher_trainers.network.data;

import io.netty.handler.codec.EncoderException;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.league.LeagueCatalog;

/**
 * Data transfer object for Badge Box gym menu information.
 * Used to send gym list data from server to client.
 * 
 * Note: All object components except leagueId must be non-null. Use the Builder for
 * safer construction.
 */
public record BadgeBoxGymData(
        UUID gymUUID,
        String displayName,
        String ownerName,
        GymType gymType,
        LeagueType leagueType,
        class_2960 dimension,
        class_2338 controllerPos,
        // Teleportation data
        boolean hasAnchor,
        class_2338 anchorPos,
        int teleportCost,
        long teleportCooldownRemainingMs,
        // Challenge data
        boolean isOnGymCooldown,
        long gymCooldownRemainingSeconds,
        boolean isShowcased,
        // Rewards data
        int baseLP,
        int effectiveLP,
        boolean isFirstClear,
        int playerCompletions,
        class_2960 leagueId) {

    /**
     * These caps are checked in the constructor and again in write, and read passes the same
     * values when taking each string; MAX_DIMENSION_ID_LENGTH also bounds the league id string on
     * the wire.
     */
    public static final int MAX_DISPLAY_NAME_LENGTH = 128;
    public static final int MAX_OWNER_NAME_LENGTH = 64;
    public static final int MAX_DIMENSION_ID_LENGTH = 128;

    /**
     * Takes every field except the league id and fills it with LeagueCatalog.defaultId(gymType),
     * so this form succeeds only when that call returns null for UNREGISTERED and non-null for any
     * other gym type, as the membership check requires.
     */
    public BadgeBoxGymData(UUID gymUUID, String displayName, String ownerName, GymType gymType, LeagueType leagueType,
            class_2960 dimension, class_2338 controllerPos, boolean hasAnchor, class_2338 anchorPos,
            int teleportCost, long teleportCooldownRemainingMs, boolean isOnGymCooldown,
            long gymCooldownRemainingSeconds, boolean isShowcased, int baseLP, int effectiveLP,
            boolean isFirstClear, int playerCompletions) {
        this(gymUUID, displayName, ownerName, gymType, leagueType, dimension, controllerPos, hasAnchor,
                anchorPos, teleportCost, teleportCooldownRemainingMs, isOnGymCooldown, gymCooldownRemainingSeconds,
                isShowcased, baseLP, effectiveLP, isFirstClear, playerCompletions,
                LeagueCatalog.defaultId(gymType));
    }

    /**
     * Canonical constructor: it runs every check before assigning anything, so a failed check
     * throws NullPointerException or IllegalArgumentException and no instance with broken
     * invariants is created.
     */
    public BadgeBoxGymData(
            UUID gymUUID,
            String displayName,
            String ownerName,
            GymType gymType,
            LeagueType leagueType,
            class_2960 dimension,
            class_2338 controllerPos,
            // Teleportation data
            boolean hasAnchor,
            class_2338 anchorPos,
            int teleportCost,
            long teleportCooldownRemainingMs,
            // Challenge data
            boolean isOnGymCooldown,
            long gymCooldownRemainingSeconds,
            boolean isShowcased,
            // Rewards data
            int baseLP,
            int effectiveLP,
            boolean isFirstClear,
            int playerCompletions,
            class_2960 leagueId) {
        Objects.requireNonNull(gymUUID, "gymUUID");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(ownerName, "ownerName");
        Objects.requireNonNull(gymType, "gymType");
        Objects.requireNonNull(leagueType, "leagueType");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(controllerPos, "controllerPos");
        // anchorPos is required even when hasAnchor is false; read and the Builder supply a
        // constant position in that case.
        Objects.requireNonNull(anchorPos, "anchorPos");
        if (displayName.length() > MAX_DISPLAY_NAME_LENGTH)
            throw new IllegalArgumentException("Badge Box display name exceeds " + MAX_DISPLAY_NAME_LENGTH);
        if (ownerName.length() > MAX_OWNER_NAME_LENGTH)
            throw new IllegalArgumentException("Badge Box owner name exceeds " + MAX_OWNER_NAME_LENGTH);
        if (dimension.toString().length() > MAX_DIMENSION_ID_LENGTH)
            throw new IllegalArgumentException("Badge Box dimension id exceeds " + MAX_DIMENSION_ID_LENGTH);
        // The league id shares the 128-character cap that write and read apply to it through
        // MAX_DIMENSION_ID_LENGTH.
        if (leagueId != null && leagueId.toString().length() > 128)
            throw new IllegalArgumentException("League ID too long");
        // League membership is tied to registration: an UNREGISTERED gym must have a null leagueId
        // and every other type must have one, so UNREGISTERED with an id, or a registered type
        // without one, is rejected.
        if ((gymType == GymType.UNREGISTERED) != (leagueId == null))
            throw new IllegalArgumentException("Missing league membership");
        // The gym type decides its league type, so leagueType must agree with
        // gymType.getLeagueType().
        if (gymType.getLeagueType() != leagueType)
            throw new IllegalArgumentException("Badge Box gym/league type mismatch");
        if (teleportCost < 0 || teleportCooldownRemainingMs < 0 || gymCooldownRemainingSeconds < 0
                || baseLP < 0 || effectiveLP < 0 || playerCompletions < 0)
            throw new IllegalArgumentException("Badge Box gym contains a negative counter");
        // The flag must match the remaining time: true with 30 seconds or false with 0 passes,
        // while true with 0 or false with 30 throws.
        if (isOnGymCooldown != (gymCooldownRemainingSeconds > 0))
            throw new IllegalArgumentException("Badge Box gym cooldown metadata is inconsistent");
        this.gymUUID = gymUUID;
        this.displayName = displayName;
        this.ownerName = ownerName;
        this.gymType = gymType;
        this.leagueType = leagueType;
        this.dimension = dimension;
        this.controllerPos = controllerPos;
        this.hasAnchor = hasAnchor;
        this.anchorPos = anchorPos;
        this.teleportCost = teleportCost;
        this.teleportCooldownRemainingMs = teleportCooldownRemainingMs;
        this.isOnGymCooldown = isOnGymCooldown;
        this.gymCooldownRemainingSeconds = gymCooldownRemainingSeconds;
        this.isShowcased = isShowcased;
        this.baseLP = baseLP;
        this.effectiveLP = effectiveLP;
        this.isFirstClear = isFirstClear;
        this.playerCompletions = playerCompletions;
        this.leagueId = leagueId;
    }

    /**
     * Serializes in a fixed order that read consumes field for field; any reordering here must be
     * mirrored there, or every later field is misread.
     */
    public void write(class_2540 buf) {
        // Repeats the constructor's length checks and reports a violation as EncoderException.
        if (displayName.length() > MAX_DISPLAY_NAME_LENGTH || ownerName.length() > MAX_OWNER_NAME_LENGTH
                || dimension.toString().length() > MAX_DIMENSION_ID_LENGTH)
            throw new EncoderException("Badge Box gym contains an oversized string");
        buf.method_10797(gymUUID);
        buf.method_10788(displayName, MAX_DISPLAY_NAME_LENGTH);
        buf.method_10788(ownerName, MAX_OWNER_NAME_LENGTH);
        buf.method_10817(gymType);
        buf.method_10817(leagueType);
        buf.method_10788(dimension.toString(), MAX_DIMENSION_ID_LENGTH);
        buf.method_10807(controllerPos);
        buf.method_52964(hasAnchor);
        // Anchor position, teleport cost and teleport cooldown are written only when hasAnchor is
        // true; for an anchorless gym they are not sent, and read restores cost and cooldown as 0.
        if (hasAnchor) {
            buf.method_10807(anchorPos);
            buf.method_53002(teleportCost);
            buf.method_52974(teleportCooldownRemainingMs);
        }
        buf.method_52964(isOnGymCooldown);
        buf.method_52974(gymCooldownRemainingSeconds);
        buf.method_52964(isShowcased);
        buf.method_53002(baseLP);
        buf.method_53002(effectiveLP);
        buf.method_52964(isFirstClear);
        buf.method_53002(playerCompletions);
        // A null league id is sent as an empty string, which read maps back to null.
        buf.method_10788(leagueId == null ? "" : leagueId.toString(), MAX_DIMENSION_ID_LENGTH);
    }

    /**
     * Reads fields in exactly the order write emits them and builds the record through the
     * canonical constructor, so inconsistent input, such as a cooldown flag that disagrees with
     * its seconds, throws instead of producing an instance.
     */
    public static BadgeBoxGymData read(class_2540 buf) {
        UUID gymUUID = buf.method_10790();
        String displayName = buf.method_10800(MAX_DISPLAY_NAME_LENGTH);
        String ownerName = buf.method_10800(MAX_OWNER_NAME_LENGTH);
        GymType gymType = buf.method_10818(GymType.class);
        LeagueType leagueType = buf.method_10818(LeagueType.class);
        class_2960 dimension = class_2960.method_60654(buf.method_10800(MAX_DIMENSION_ID_LENGTH));
        class_2338 controllerPos = buf.method_10811();
        boolean hasAnchor = buf.readBoolean();
        // Defaults for when no anchor data follows; they satisfy the constructor for an anchorless
        // gym, since anchorPos must be non-null and the counters non-negative.
        class_2338 anchorPos = class_2338.field_10980;
        int teleportCost = 0;
        long teleportCooldownRemainingMs = 0;
        if (hasAnchor) {
            anchorPos = buf.method_10811();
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
        String league = buf.method_10800(MAX_DIMENSION_ID_LENGTH);
        // An empty string means no league, and the constructor then insists that the gym type is
        // UNREGISTERED.
        class_2960 leagueId = league.isEmpty() ? null : class_2960.method_60654(league);
        return new BadgeBoxGymData(gymUUID, displayName, ownerName, gymType, leagueType, dimension,
                controllerPos, hasAnchor, anchorPos, teleportCost, teleportCooldownRemainingMs,
                isOnGymCooldown, gymCooldownRemainingSeconds, isShowcased,
                baseLP, effectiveLP, isFirstClear, playerCompletions, leagueId);
    }

    /**
     * Builder for BadgeBoxGymData with nullable field support and validation.
     * Use this when building gym data from external sources that may have null
     * values.
     *
     * Defaults: String fields -> "", Enums -> sensible default, UUID -> must be
     * set, dimension -> Overworld,
     * positions -> origin
     */
    public static class Builder {
        /**
         * Has no default; build throws IllegalStateException while it is unset.
         */
        private UUID gymUUID;
        private String displayName = "";
        private String ownerName = "";
        /**
         * With these defaults and no leagueId set, build asks
         * LeagueCatalog.defaultId(UNREGISTERED) for the id, and the constructor accepts the result
         * only if it is null and UNREGISTERED maps to LeagueType.NONE.
         */
        private GymType gymType = GymType.UNREGISTERED;
        private LeagueType leagueType = LeagueType.NONE;
        /**
         * Left null unless set; build then falls back to LeagueCatalog.defaultId for the chosen
         * gym type.
         */
        private class_2960 leagueId;

        /**
         * An explicit id overrides the default but must still agree with the gym type: passing one
         * for an UNREGISTERED gym makes build throw.
         */
        public Builder leagueId(class_2960 id) {
            this.leagueId = id;
            return this;
        }

        private boolean hasAnchor = false;
        private int teleportCost = 0;
        private long teleportCooldownRemainingMs = 0;
        private boolean isOnGymCooldown = false;
        private long gymCooldownRemainingSeconds = 0;
        private boolean isShowcased = false;
        private int baseLP = 0;
        private int effectiveLP = 0;
        /**
         * A fresh entry counts as a first clear unless the caller says otherwise, while every
         * counter starts at 0.
         */
        private boolean isFirstClear = true;
        private int playerCompletions = 0;

        public Builder gymUUID(UUID gymUUID) {
            this.gymUUID = gymUUID;
            return this;
        }

        /**
         * Null already becomes an empty string here, so the string fields are never null by the
         * time build runs.
         */
        public Builder displayName(String displayName) {
            this.displayName = displayName != null ? displayName : "";
            return this;
        }

        public Builder ownerName(String ownerName) {
            this.ownerName = ownerName != null ? ownerName : "";
            return this;
        }

        /**
         * Null is stored as given and replaced with UNREGISTERED only in build, and leagueType
         * null is likewise replaced with NONE there.
         */
        public Builder gymType(GymType gymType) {
            this.gymType = gymType;
            return this;
        }

        public Builder leagueType(LeagueType leagueType) {
            this.leagueType = leagueType;
            return this;
        }

        /**
         * Only the flag can be set; the anchor position has no setter and is always the fixed
         * constant in build.
         */
        public Builder hasAnchor(boolean hasAnchor) {
            this.hasAnchor = hasAnchor;
            return this;
        }

        public Builder teleportCost(int teleportCost) {
            this.teleportCost = teleportCost;
            return this;
        }

        public Builder teleportCooldownRemainingMs(long ms) {
            this.teleportCooldownRemainingMs = ms;
            return this;
        }

        /**
         * The flag and gymCooldownRemainingSeconds are set independently, and build throws
         * IllegalArgumentException unless the flag is true exactly when the seconds exceed 0; for
         * example, isOnGymCooldown(true) with 0 seconds fails.
         */
        public Builder isOnGymCooldown(boolean isOnGymCooldown) {
            this.isOnGymCooldown = isOnGymCooldown;
            return this;
        }

        public Builder gymCooldownRemainingSeconds(long seconds) {
            this.gymCooldownRemainingSeconds = seconds;
            return this;
        }

        public Builder isShowcased(boolean isShowcased) {
            this.isShowcased = isShowcased;
            return this;
        }

        public Builder baseLP(int baseLP) {
            this.baseLP = baseLP;
            return this;
        }

        public Builder effectiveLP(int effectiveLP) {
            this.effectiveLP = effectiveLP;
            return this;
        }

        public Builder isFirstClear(boolean isFirstClear) {
            this.isFirstClear = isFirstClear;
            return this;
        }

        public Builder playerCompletions(int playerCompletions) {
            this.playerCompletions = playerCompletions;
            return this;
        }

        /**
         * Build the immutable BadgeBoxGymData record.
         * Null values for strings/enums are converted to defaults.
         * Dimension and positions are filled with fixed defaults.
         * 
         * @throws IllegalStateException if gymUUID is null (required field)
         */
        public BadgeBoxGymData build() {
            // gymUUID is required - cannot have a default
            if (gymUUID == null) {
                throw new IllegalStateException("BadgeBoxGymData.Builder: gymUUID is required and cannot be null");
            }

            // Apply safe defaults for nullable fields
            if (displayName == null)
                displayName = "";
            if (ownerName == null)
                ownerName = "";
            // Null enums are defaulted here; gymType must be settled before the league id fallback
            // below reads it.
            if (gymType == null)
                gymType = GymType.UNREGISTERED;
            if (leagueType == null)
                leagueType = LeagueType.NONE;

            // Dimension and both positions have no setters, so every built entry carries these
            // fixed values; the canonical constructor still runs its checks, so negative counters
            // or mismatched types throw IllegalArgumentException.
            return new BadgeBoxGymData(
                    gymUUID,
                    displayName,
                    ownerName,
                    gymType,
                    leagueType,
                    class_1937.field_25179.method_29177(), // Default dimension
                    class_2338.field_10980, // Default controller position
                    hasAnchor,
                    class_2338.field_10980, // Default anchor position
                    teleportCost,
                    teleportCooldownRemainingMs,
                    isOnGymCooldown,
                    gymCooldownRemainingSeconds,
                    isShowcased,
                    baseLP,
                    effectiveLP,
                    isFirstClear,
                    playerCompletions,
                    leagueId != null ? leagueId : LeagueCatalog.defaultId(gymType));
        }
    }

    /**
     * Create a new builder for BadgeBoxGymData.
     */
    public static Builder builder() {
        // Each call returns a separate Builder with all defaults, so one builder's settings never
        // carry over into another.
        return new Builder();
    }
}
