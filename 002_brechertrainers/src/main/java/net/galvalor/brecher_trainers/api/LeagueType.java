package net.galvalor.brecher_trainers.api;

import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.league.LeagueCatalog;

/**
 * <b>LeagueType Enum</b>
 * <p>Centralized enum for league types with behavior for reward/tracking decisions.
 */
public enum LeagueType {
    /**
     * No league - no rewards, no stats tracking
     */
    NONE("None", 0x808080),

    /**
     * Unofficial League - dynamic rewards, stats tracked, named after the unofficial league
     */
    FRONTIER("Unofficial League", 0xC0C0C0),

    /**
     * Official League - fixed rewards, stats tracked, named after the official league
     */
    TINKER("Official League", 0xFFD700);

    private final String displayName;
    private final int color;

    LeagueType(String displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    /**
     * NONE uses its stored label. The other two ask LeagueCatalog on every call, so their stored
     * labels are never shown and catalog renames appear at once.
     */
    public String getDisplayName() {
        return switch (this) {
            case NONE -> displayName;
            case FRONTIER -> LeagueCatalog.name(LeagueCatalog.UNOFFICIAL);
            case TINKER -> LeagueCatalog.name(LeagueCatalog.OFFICIAL);
        };
    }

    public int getColor() {
        return color;
    }

    /**
     * Whether this league uses fixed rewards (no diminishing returns)
     */
    public boolean usesFixedRewards() {
        return this == TINKER;
    }

    /**
     * Whether this league uses dynamic reward scaling
     */
    public boolean usesDynamicScaling() {
        return this == FRONTIER;
    }

    /**
     * Get default base reward for this league type
     */
    public int getDefaultBaseReward() {
        // Before the config loads, the fixed values below apply: TINKER gives 1000, FRONTIER 100
        // and NONE 0. Once loaded, both non-zero values come from LeagueConfig.
        if (LeagueConfig.isLoaded()) {
            return switch (this) {
                case NONE -> 0; // No rewards for NONE type
                case FRONTIER -> LeagueConfig.get().frontierBaseReward;
                case TINKER -> LeagueConfig.get().tinkerBaseReward;
            };
        }
        // Fallback defaults used before the config is loaded
        return switch (this) {
            case NONE -> 0;
            case FRONTIER -> 100;
            case TINKER -> 1000;
        };
    }

    /**
     * Whether this league type should award league currency
     */
    public boolean areRewardsEnabled() {
        return this != NONE;
    }

    /**
     * Whether this league type should track stats and leaderboards
     */
    public boolean shouldTrackStats() {
        return this != NONE;
    }

    /**
     * Parse league type from string
     */
    public static LeagueType fromString(String type) {
        if (type == null || type.isEmpty()) {
            return NONE;
        }

        try {
            // Matches constant names regardless of case, so "tinker" works. A display name such as
            // "Official League" falls to NONE, which turns off rewards and stats tracking.
            return LeagueType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Invalid type string - return NONE as safe default
            return NONE;
        }
    }
}
