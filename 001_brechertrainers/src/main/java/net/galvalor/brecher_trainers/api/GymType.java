package net.galvalor.brecher_trainers.api;

import java.util.Locale;
import java.util.Optional;

import net.galvalor.brecher_trainers.config.LeagueConfig;

/**
 * Represents the type/tier of a gym, which determines all behavior.
 * 
 * <p>The type determines all gym behavior. New gyms default to {@link #UNREGISTERED}.</p>
 * 
 * @see LeagueType
 * @see GymActivityStatus
 */
public enum GymType {
    /** 
     * Unregistered gym - default state.
     * No stats tracking, no rewards.
     */
    UNREGISTERED("Unregistered", LeagueType.NONE),
    
    /** 
     * Gym in the Frontier League.
     * Stats tracked, rewards enabled.
     */
    REGISTERED("Registered", LeagueType.FRONTIER),
    
    /** 
     * Gym in the Tinker League.
     * Stats tracked, rewards enabled.
     */
    SANCTIONED("Sanctioned", LeagueType.TINKER);

    /** Default registered cooldown: 12 hours */
    private static final long DEFAULT_REGISTERED_COOLDOWN_MS = 12L * 60 * 60 * 1000;
    
    /** Default sanctioned cooldown: 7 days */
    private static final long DEFAULT_SANCTIONED_COOLDOWN_MS = 7L * 24 * 60 * 60 * 1000;

    private final String displayName;
    private final LeagueType leagueType;

    GymType(String displayName, LeagueType leagueType) {
        this.displayName = displayName;
        this.leagueType = leagueType;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Gets the associated league type.
     */
    public LeagueType getLeagueType() {
        return leagueType;
    }

    /**
     * Gets the base reward PP for this gym type.
     */
    public int getBaseReward() {
        return leagueType.getDefaultBaseReward();
    }

    /**
     * Gets the default cooldown in milliseconds for this gym type.
     * Uses configured values from config file, or built-in defaults if not loaded.
     */
    public long getDefaultCooldownMs() {
        // Built-in defaults before config loads: 12 hours is 43,200,000 ms and 7 days is
        // 604,800,000 ms.
        if (!LeagueConfig.isLoaded()) {
            // Fallback to built-in defaults before config is loaded
            return switch (this) {
                case UNREGISTERED -> 0;
                case REGISTERED -> DEFAULT_REGISTERED_COOLDOWN_MS;
                case SANCTIONED -> DEFAULT_SANCTIONED_COOLDOWN_MS;
            };
        }
        
        // Use configured values
        return switch (this) {
            // UNREGISTERED has no cooldown whether or not config is loaded.
            case UNREGISTERED -> 0;
            // 60L makes the multiplication long, so large hour values do not overflow int. For
            // example, 168 hours becomes 604,800,000 ms.
            case REGISTERED -> LeagueConfig.get().cooldownRegisteredHours * 60L * 60 * 1000;
            case SANCTIONED -> LeagueConfig.get().cooldownSanctionedHours * 60L * 60 * 1000;
        };
    }

    /**
     * Whether players can track stats and appear on leaderboards (FRONTIER and TINKER).
     */
    public boolean shouldTrackStats() {
        // Gives the same result as the league's own check, since UNREGISTERED is the only type
        // mapped to NONE.
        return this != UNREGISTERED;
    }

    /**
     * Whether players earn rewards for wins (FRONTIER and TINKER).
     * Note: TINKER uses fixed rewards; FRONTIER uses dynamic scaling.
     */
    public boolean areRewardsEnabled() {
        return this != UNREGISTERED;
    }

    /**
     * Safely parses a string to GymType, defaulting to UNREGISTERED if invalid or missing.
     */
    public static GymType fromString(String name) {
        return tryParse(name).orElse(UNREGISTERED);
    }

    /**
     * Tries to parse a string to GymType without defaulting.
     */
    public static Optional<GymType> tryParse(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        try {
            // Matching ignores case and surrounding whitespace, so " sanctioned " parses to
            // SANCTIONED. Unknown names give empty instead of throwing.
            return Optional.of(GymType.valueOf(name.strip().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
