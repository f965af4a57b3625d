package net.galvalor.brecher_trainers.battle;

import net.galvalor.brecher_trainers.config.AIDifficulty;

/**
 * Defines AI behavior presets for each difficulty level.
 *
 * These presets control how the AI selects Pokemon and moves
 * during battles.
 *
 * Key AI behaviors controlled:
 * - maxSelectMargin: How suboptimal team selection can be
 * - switchBias: Willingness to switch out Pokemon
 * - statusMoveBias: Preference for status moves
 */
public class AIPresets {

    /**
     * AI configuration values.
     */
    public record AIConfig(
        double maxSelectMargin,  // Max acceptable team selection margin (higher = worse choices OK)
        double switchBias,       // Willingness to switch (higher = prefers switching)
        double statusMoveBias    // Preference for status moves (higher = prefers)
    ) {}

    /**
     * Get the AI configuration for a specific difficulty level.
     *
     * EASY (Casual):
     * - Makes suboptimal team selections (40 margin)
     * - Rarely switches (0.2x bias)
     * - Avoids status moves (0.5x bias)
     *
     * NORMAL (Battle-Ready):
     * - Plays fairly well (15 margin)
     * - Switches moderately (0.8x bias)
     * - Neutral status move preference
     *
     * HARD (Champion):
     * - Always picks the best option (0 margin)
     * - Aggressively switches (1.5x bias)
     * - Prefers status moves (1.2x bias)
     */
    public static AIConfig getConfig(AIDifficulty difficulty) {
        // The switch has no default, so it must cover every AIDifficulty constant. Adding a
        // constant breaks compilation until a case is added here and in getDescription.
        return switch (difficulty) {
            // Arguments are positional: maxSelectMargin, switchBias, statusMoveBias. The margin is
            // an absolute value, while the two biases are multipliers where 1.0 is neutral.
            case EASY -> new AIConfig(
                40.0,  // makes bad choices fairly often
                0.2,   // Rarely switches
                0.5    // Prefers attacking moves
            );
            case NORMAL -> new AIConfig(
                15.0,  // fairly good choices
                0.8,   // Switches moderately
                1.0    // Neutral move selection
            );
            case HARD -> new AIConfig(
                0.0,   // always picks the best option
                1.5,   // Aggressively switches
                1.2    // Prefers status moves
            );
        };
    }

    /**
     * Get a human-readable description of the difficulty.
     */
    public static String getDescription(AIDifficulty difficulty) {
        // Keep these texts in step with the values in getConfig.
        return switch (difficulty) {
            case EASY -> "AI makes suboptimal choices, rarely switches";
            case NORMAL -> "AI plays moderately well, balanced switching";
            case HARD -> "AI always picks best moves, aggressive switching";
        };
    }
}
