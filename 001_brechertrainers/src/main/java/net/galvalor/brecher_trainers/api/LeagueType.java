package net.galvalor.brecher_trainers.api;

import net.galvalor.brecher_trainers.config.LeagueConfig;

/**
 * Represents the reward tier of a gym determined by the league association.
 * 
 * @see GymType
 */
public enum LeagueType {
    /** 
     * No league association - no rewards, no stat tracking.
     */
    NONE("None", 0x808080),
    
    /** 
     * Frontier League - dynamic scaling rewards.
     */
    FRONTIER("Frontier", 0xC0C0C0),
    
    /** 
     * Tinker League - fixed rewards.
     */
    TINKER("Tinker", 0xFFD700);

    private final String displayName;
    private final int color;

    LeagueType(String displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getColor() {
        return color;
    }

    /**
     * Whether this league uses fixed rewards regardless of difficulty (TINKER).
     */
    public boolean usesFixedRewards() {
        // Exactly one league answers true here and one to usesDynamicScaling. NONE answers false
        // to both.
        return this == TINKER;
    }

    /**
     * Whether this league uses dynamic scaled rewards (FRONTIER).
     */
    public boolean usesDynamicScaling() {
        return this == FRONTIER;
    }

    /**
     * Gets the base PP reward for this league type, from config if loaded,
     * otherwise from built-in defaults.
     * 
     * @return Base PP reward (defaults: 100 for FRONTIER, 1000 for TINKER, 0 for NONE)
     */
    public int getDefaultBaseReward() {
        // Checked on every call, so values switch from built-in defaults to configured ones as
        // soon as config loads. NONE stays 0 either way.
        if (LeagueConfig.isLoaded()) {
            return switch (this) {
                case NONE -> 0; // Never configurable
                case FRONTIER -> LeagueConfig.get().frontierBaseReward;
                case TINKER -> LeagueConfig.get().tinkerBaseReward;
            };
        }
        // Fallback defaults if config not loaded
        return switch (this) {
            case NONE -> 0;
            case FRONTIER -> 100;
            case TINKER -> 1000;
        };
    }

    /**
     * Whether rewards are enabled for this league.
     */
    public boolean areRewardsEnabled() {
        return this != NONE;
    }

    /**
     * Whether this league tracks stats and appears on leaderboards.
     */
    public boolean shouldTrackStats() {
        return this != NONE;
    }

    /**
     * Safely parses a string to LeagueType, defaulting to NONE if invalid or missing.
     */
    public static LeagueType fromString(String name) {
        // Only null and the empty string return here. Input such as " " or " tinker" is uppercased
        // but not stripped, so valueOf throws and the catch returns NONE.
        if (name == null || name.isEmpty()) {
            return NONE;
        }
        try {
            return LeagueType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
